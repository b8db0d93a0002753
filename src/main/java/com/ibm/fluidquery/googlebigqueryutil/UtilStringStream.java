/*
 * Declares parsing of a text string with a BaseConverter, allowing any Exception.
 */
package com.ibm.fluidquery.googlebigqueryutil;

public interface UtilStringStream
{
	static final String footprint = "$Revision$";
	public abstract void parse( final String text, final BaseConverter con)
			throws Exception;
}
