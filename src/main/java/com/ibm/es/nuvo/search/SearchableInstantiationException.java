/*
 * Checked exception declared by SearchableFactory.createSearchable for failures building a
 * searchable; each constructor passes its message and cause straight to ExtendedException.
 */
package com.ibm.es.nuvo.search;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;

public class SearchableInstantiationException extends ExtendedException
{
	private static final String copyright = "Examplesoft Confidential OCO Source Materials " +
	        "\u00A9 Copyright Examplesoft Inc. 2006, 2012."+
	        "   US Government Users Restricted Rights - Use, duplication or disclosure restricted by "+
	        "GSA ADP Schedule Contract with Examplesoft Inc.";

	/**
	 * A fixed serialization id keeps serialized instances compatible while the class shape stays
	 * the same.
	 */
	private static final long serialVersionUID = 3780895376733327675L;
	public SearchableInstantiationException(Message msg, Throwable cause)
	{
		super(msg, cause);
		
	}

	public SearchableInstantiationException(Message msg)
	{
		super(msg);
	}

	public SearchableInstantiationException(Throwable cause)
	{
		super(cause);
	}
}
