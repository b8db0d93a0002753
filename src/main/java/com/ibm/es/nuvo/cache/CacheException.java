package com.ibm.es.nuvo.cache;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;

/** 
 * Extended exception class for cache errors
 * 
 */
public class CacheException extends ExtendedException {

	/**
	 * A fixed serialVersionUID keeps the serialized form stable across builds of this class.
	 */
	private static final long serialVersionUID = -5907807973199637973L;

	/**
	 * @param msg
	 *          Message 
	 */
	public CacheException(Message msg) {
		// The message text is handled entirely by ExtendedException.
		super(msg);
	}

	/**
	 * @param msg
	 * 						Message
	 * @param t
	 * 						original exception
	 */
	public CacheException(Message msg, Throwable t) {
		super(msg,t);
	}
}
