/*
 * Signals a failure to extract PDF text. Both URI constructors build a Message with code
 * P0032E.PDF_PARSER_FAILS and the URI as its one argument, with or without a cause. The Message
 * constructors pass straight through to ParserException.
 */
package com.ibm.es.nuvo.parser.pdf;

import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.parser.ParserException;

public class PDFParserException extends ParserException{
	
	private static final String copyright = "Example Co. Confidential OCO Source Materials "
		+ "© Copyright Example Co. 2006, 2012.   "
		+ "US Government Users Restricted Rights - Use, duplication or "
		+ "disclosure restricted by GSA ADP Schedule Contract with Example Co.";

	private static final long serialVersionUID = 7782314696822593407L;

	private static final String MESSAGE_CODE = "P0032E.PDF_PARSER_FAILS";
	
	public PDFParserException(String uri) {
				// Resolves to the protected varargs constructor, so uri becomes the message's
				// single argument.
				this(MESSAGE_CODE, uri);
	}
	
	public PDFParserException(String uri, Throwable cause) {
		this(MESSAGE_CODE, cause, new Object[]  {uri});
	}
	
	
	public PDFParserException(Message msg) {
		super(msg);
	}

	public PDFParserException(Message msg, Throwable e) {
		super(msg, e);
	}
	
	
	protected PDFParserException(String messageCode, Object... args) {
		this(new Message(messageCode, args));
	}

	protected PDFParserException(String messageCode, Throwable e,
			Object... args) {
		this(new Message(messageCode, args), e);
	}
	
}
