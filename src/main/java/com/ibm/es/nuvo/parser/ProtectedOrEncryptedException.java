package com.ibm.es.nuvo.parser;

import com.ibm.es.nuvo.common.Message;

/**
 * This exception is thrown when a parser processes an encrypted password protected document.
 *
 */
public class ProtectedOrEncryptedException extends ParserException {
    private static final long serialVersionUID = -7450655951707074345L;
    private static final String copyright =
        "Example Corp Confidential OCO Source Materials \u00A9 Copyright Example Corp. 2006, 2012.   " +
        "US Government Users Restricted Rights - Use, duplication or " +
        "disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

    private static final String MESSAGE_CODE = "P0031E.PROTECTED_OR_ENCRYPTED_DOCUMENT"; // $NON-NLS-1$

     /**
     * Creates the exception
     *
     * @param cause
     *          the root cause exception
     * @param messageArgs
     *          the message arguments for this exception
     */
    public ProtectedOrEncryptedException(Throwable cause, Object... messageArgs) {
        // Keeps the underlying exception as cause so the original failure stays visible.
        super(new Message(MESSAGE_CODE, messageArgs), cause);
    }

    public ProtectedOrEncryptedException(Object... messageArgs) {
        super(new Message(MESSAGE_CODE, messageArgs));
    }
}
