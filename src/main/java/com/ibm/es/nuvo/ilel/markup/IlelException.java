/*
 * Checked exception for the markup code. Each of its four constructors passes its message and/or
 * cause straight to the matching Exception constructor, and it adds no instance state.
 */
package com.ibm.es.nuvo.ilel.markup;

public class IlelException extends Exception
{
   private static final String copyright = "Example Corp Confidential Source Materials \u00a9 Copyright Example Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
   
	public IlelException ()
	{
		super ();
	}

	public IlelException (String message)
	{
		super (message);
	}

	public IlelException (String message, Throwable cause)
	{
		super (message, cause);
	}

	public IlelException (Throwable cause)
	{
		super (cause);
	}
}
