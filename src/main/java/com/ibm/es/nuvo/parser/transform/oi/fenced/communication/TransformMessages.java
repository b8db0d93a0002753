package com.ibm.es.nuvo.parser.transform.oi.fenced.communication;

import com.ibm.es.nuvo.util.remoteprocess.communication.Messages;

public final class TransformMessages extends Messages {
	private static final String copyright = "Example Confidential OCO Source Materials \u00a9 Copyright Example Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

	/**
	 * Constructs a TransformMessages instance.
	 * This constructor is private to prevent instantiation of this class.
	 */
	private TransformMessages() {
	}

	/* message types */
	public static final int SEARCHML3_TRANSFORM = 3;
	public static final int SEARCHHTML_TRANSFORM = 4;
	public static final int HTML_TRANSFORM = 5;

}
