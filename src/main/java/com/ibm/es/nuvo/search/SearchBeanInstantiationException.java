/*
 * Checked exception, carrying a Message and an optional cause, that reports a failure to build the
 * search bean singleton.
 */
package com.ibm.es.nuvo.search;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;

/**
 * Exception class to capture any error raised while obtaining a reference
 * to an instance of SearchBean.
 */
public class SearchBeanInstantiationException 
	extends ExtendedException {

	private static final String copyright = 
		"Northwind Systems Confidential OCO Source Materials \u00a9 Copyright Northwind Systems 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Northwind Systems.";

	private static final long serialVersionUID = 2453366078648113961L;

	/**
	 * SearchBean's constructor uses this form, passing the init-failure message and the underlying
	 * exception.
	 */
	public SearchBeanInstantiationException(Message msg, Throwable obj) {
		super(msg, obj);
	}

	/**
	 * Constructor.
	 */
	public SearchBeanInstantiationException(Message msg) {
		super(msg);
	}
	
	public SearchBeanInstantiationException(Throwable cause) {
		super(cause);
	}
}
