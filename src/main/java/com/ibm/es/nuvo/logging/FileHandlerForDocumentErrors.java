/*
 * FileHandler with nothing added: every constructor passes its arguments straight through. Because
 * FileHandler looks up its LogManager properties by runtime class name, this type gets a pattern,
 * limit, count and filter of its own.
 */
package com.ibm.es.nuvo.logging;

import java.io.IOException;
import java.util.logging.FileHandler;

public class FileHandlerForDocumentErrors extends FileHandler
{
	public FileHandlerForDocumentErrors() throws IOException
	{
		super();
	}

	public FileHandlerForDocumentErrors(String pattern) throws IOException
	{
		super(pattern);
	}

	public FileHandlerForDocumentErrors(String pattern, boolean append) throws IOException
	{
		super(pattern, append);
	}

	public FileHandlerForDocumentErrors(String pattern, int limit, int count) throws IOException
	{
		super(pattern, limit, count);
	}

	public FileHandlerForDocumentErrors(String pattern, int limit, int count, boolean append)
			throws IOException
	{
		super(pattern, limit, count, append);
	}
}
