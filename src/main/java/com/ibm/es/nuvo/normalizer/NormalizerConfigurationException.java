/*
 * Signals that a normalizer's mapping data could not be set up. It carries a Message built from
 * one fixed key, with the failing path as its argument. MapNormalizer logs this exception's
 * formatted text instead of throwing it.
 */
package com.ibm.es.nuvo.normalizer;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;

/**
 * This exception is thrown when Normalizer is not configured properly.
 * 
 */
public class NormalizerConfigurationException extends ExtendedException {

	private static final String copyright =
		"Example Vendor Confidential " + 
		"Source Materials " + 
		"© Copyright Example Vendor 2006, 2012. " +  
		"  Restricted Rights - Use, duplication or disclosure " +
		"restricted by contract with Example Vendor.";

    private static final long serialVersionUID = -3405009174885612755L;
    /**
     * Both constructors use this same key; they differ only in the optional cause.
     */
    private static final String MSG_KEY = "P9000E.CANNOT_INITIALIZE_NORMALIZER";

    public NormalizerConfigurationException(String path) {
        super(new Message(MSG_KEY, path));
    }
    
    public NormalizerConfigurationException(String path, Throwable cause) {
        super(new Message(MSG_KEY, path), cause);
    }

}
