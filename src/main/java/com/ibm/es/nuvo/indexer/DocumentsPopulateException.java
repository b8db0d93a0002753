package com.ibm.es.nuvo.indexer;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;

/**
 * This exception is thrown when a method fails to process the document or to
 * create a collection properly.
 */
public class DocumentsPopulateException extends ExtendedException {
    /** Copyright statement */
    private final static String copyright = "Example Corp Confidential OCO Source Materials \u00a9 Copyright Example Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
    /**
     * Fixed so that serialized forms stay compatible.
     */
    private static final long serialVersionUID = -8818296593578409427L;

    public DocumentsPopulateException(Message message, Throwable cause) {
        super(message, cause);
    }

    public DocumentsPopulateException(Message message) {
        super(message);
    }

    public DocumentsPopulateException(String message, Throwable cause) {
        super(message, cause);
    }

    public DocumentsPopulateException(String message) {
        super(message);
    }

}
