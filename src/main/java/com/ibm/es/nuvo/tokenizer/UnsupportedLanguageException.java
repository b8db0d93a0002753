/*
 * Signals an unsupported language as a TokenizerException with the fixed message code
 * I0060W.UNSUPPORTED_LANGUAGE, passing any caller arguments through with it.
 */
package com.ibm.es.nuvo.tokenizer;

public class UnsupportedLanguageException
extends TokenizerException
{
	static final private String copyright =
		"Example Corp Confidential " +
		"OCO Source Materials " +
		"\u00a9 Copyright Example Corp. 2006, 2012.  " +
		" US Government Users Restricted Rights" +
		" - Use, duplication or disclosure restricted" +
		" by GSA ADP Schedule Contract with Example Corp."
	;

	// Serialize version
	static private final long serialVersionUID = 5521776491425422365L;

	/** IDs */
	static private final String MESSAGE_CODE = "I0060W.UNSUPPORTED_LANGUAGE";

	
	/** Constructor */
	public UnsupportedLanguageException(Object... arguments)
	{
		// The code is fixed here, so callers supply only the message arguments.
		super(UnsupportedLanguageException.MESSAGE_CODE, arguments);
	}
}
