/*
 * FileHandler with nothing added: each constructor hands its arguments to the matching super
 * constructor. FileHandler reads its configuration under the runtime class name, so this type can
 * get its own pattern, limits and filter.
 */
package com.ibm.es.nuvo.logging;

import java.io.IOException;
import java.util.logging.FileHandler;

public class FileHandlerForMonitor extends FileHandler
{
	public FileHandlerForMonitor() throws IOException
	{
		super();
	}

	public FileHandlerForMonitor(String pattern) throws IOException
	{
		super(pattern);
	}

	public FileHandlerForMonitor(String pattern, boolean append) throws IOException
	{
		super(pattern, append);
	}

	public FileHandlerForMonitor(String pattern, int limit, int count) throws IOException
	{
		super(pattern, limit, count);
	}

	public FileHandlerForMonitor(String pattern, int limit, int count, boolean append)
			throws IOException
	{
		super(pattern, limit, count, append);
	}
}
