/*
 * Adds no behaviour to FileHandler; each constructor forwards its arguments unchanged. FileHandler
 * reads its LogManager properties under the runtime class name, so this class can be given its own
 * pattern, limits and filter.
 */
package com.ibm.es.nuvo.logging;

import java.io.IOException;
import java.util.logging.FileHandler;

public class FileHandlerForAudit extends FileHandler
{
	public FileHandlerForAudit() throws IOException
	{
		super();
	}

	public FileHandlerForAudit(String pattern) throws IOException
	{
		super(pattern);
	}

	public FileHandlerForAudit(String pattern, boolean append) throws IOException
	{
		super(pattern, append);
	}

	public FileHandlerForAudit(String pattern, int limit, int count) throws IOException
	{
		super(pattern, limit, count);
	}

	public FileHandlerForAudit(String pattern, int limit, int count, boolean append)
			throws IOException
	{
		super(pattern, limit, count, append);
	}
}
