package com.ibm.fluidquery.jdbc.googlebigquerybase;

/**
 * Escape parser subclass.
 * 
 * 
 */
public class NativeEscape extends EscapeParser {

	private static String footprint = "$Revision$";

	public NativeEscape(ParseNode token, BaseExceptions exceptions) {
		super(token, exceptions);
	}

	/*
	 * Return the value stored in the third child of the token
	 */
	public final String getValue() {
		// Relies on the token having at least three children in sequence.
		return token.getFirstChild().getNext().getNext().value;
	}

}
