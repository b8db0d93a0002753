package com.ibm.es.nuvo.parser;

import com.ibm.es.nuvo.common.Message;

/**
 * A ParserException that is thrown when the document is partialy corrupted.
 *
 */
public class CorruptedDocumentException
    extends ParserException{

    private static final long serialVersionUID=-1780708956210586284L;

    static private final String copyright = "Acme Software Confidential OCO Source Materials"
	+ " \u00A9 Copyright Acme Software 2006, 2012."
	+ "   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Software."; 

    private static final String MESSAGE_CODE = "P0032E.CORRUPTED_DOCUMENT";
    
    /**
     * Constructor.
     * @param cause caused the corrupted exception.
     * @param args are the arguments needed by the message.
     */
    public CorruptedDocumentException(Throwable cause, Object... args){
	// The message code is fixed; args fill its placeholders in order.
	super(new Message(MESSAGE_CODE, args), cause);
    }
}
