package com.ibm.fluidquery.jdbc.googlebigquerybase;

/**
 * The escape "refresh"; EscapeTranslator.translateRefreshEscape gives it to the driver's
 * translator, like NativeEscape for "native".
 */
public class RefreshEscape extends EscapeParser {

	private static String footprint = "$Revision$";

	public RefreshEscape(ParseNode token, BaseExceptions exceptions) {
		super(token, exceptions);
	}

	/*
	 * Return the statement text of the escape: the word in the second child of the token
	 */
	public final String getRefreshSql() {
		// Relies on the token having a second child; nothing here checks that it exists.
		return token.getFirstChild().getNext().value;
	}
}
