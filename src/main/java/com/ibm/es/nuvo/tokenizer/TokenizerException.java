/*
 * Checked tokenizer failure that carries a Message, built either by the caller or from a key and
 * arguments, with an optional cause.
 */
package com.ibm.es.nuvo.tokenizer;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;

public class TokenizerException extends ExtendedException {
	private static final String copyright = "Example Corp Confidential OCO Source Materials © Copyright Example Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

	private static final long serialVersionUID = 8745115278835019006L;

	public TokenizerException( Message msg ) {
		super( msg );
	}
	
	public TokenizerException( String key, Object... args ) {
		// Packs the key and varargs into a Message and passes it to the single-argument
		// constructor.
		this( new Message(key, args) );
	}
	
	public TokenizerException( Message msg, Throwable e ) {
		super( msg, e );
	}
}
