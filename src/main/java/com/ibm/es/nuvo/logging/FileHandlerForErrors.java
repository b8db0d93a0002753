/*
 * Adds no behaviour to FileHandler; each constructor forwards its arguments unchanged. FileHandler
 * reads its LogManager properties under the runtime class name, so this type can be configured
 * separately from other file handlers.
 */
package com.ibm.es.nuvo.logging;

import java.io.IOException;
import java.util.logging.FileHandler;

public class FileHandlerForErrors extends FileHandler
{
	public FileHandlerForErrors() throws IOException
	{
		super();
	}

	public FileHandlerForErrors(String pattern) throws IOException
	{
		super(pattern);
	}

	public FileHandlerForErrors(String pattern, boolean append) throws IOException
	{
		super(pattern, append);
	}

	public FileHandlerForErrors(String pattern, int limit, int count) throws IOException
	{
		super(pattern, limit, count);
	}

	public FileHandlerForErrors(String pattern, int limit, int count, boolean append)
			throws IOException
	{
		super(pattern, limit, count, append);
	}
}
