/*
 * Wraps failures from the transformation package in an ExtendedException subtype, carrying a
 * cause, a localized Message, or both, so callers catch one checked type.
 */
package com.ibm.es.nuvo.parser.transform;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;

/**
 * Exception thrown by class in the transformation package.
 */
public class TransformationException extends ExtendedException {
	private static final String copyright = "Examplesoft Confidential OCO Source Materials \u00A9 Copyright Examplesoft 2006, 2012. "
			+ "  US Government Users Restricted Rights - Use, duplication or disclosure"
			+ " restricted by GSA ADP Schedule Contract with Examplesoft.";

	private static final long serialVersionUID = 1L;

	/**
	 * Used when only the underlying cause is available, as when TransformationService wraps a
	 * remote process failure.
	 */
	public TransformationException(Throwable causeIn) {
		super(causeIn);
	}

	public TransformationException(Message messageIn, Throwable causeIn) {
		super(messageIn, causeIn);
	}

	public TransformationException(Message messageIn) {
		super(messageIn);
	}
}
