package com.ibm.es.nuvo.cache;

import com.ibm.es.nuvo.common.Message;

/**
 * Thrown when an object with the same name is already held by the cache.
 */
public class ObjectExistsException extends CacheException {  

    /**
     * Has the same meaning as its parent class; callers can catch this type to tell a duplicate
     * put apart from other cache failures.
     */
    private static final String copyright = "Example Corp Confidential OCO Source Materials \u00a9 Copyright Example Corp. 2006, 2012.   Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

    /**
	 * Serialization id.
	 */
	private static final long serialVersionUID = -3752348427517448453L;

	public ObjectExistsException(Message msg) {
        super(msg);
    }

    public ObjectExistsException(Message msg, Throwable t) {
        super(msg, t);
    }
}
