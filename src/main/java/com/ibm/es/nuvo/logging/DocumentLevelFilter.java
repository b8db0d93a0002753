/*
 * Accepts only records from the logger named after DocumentLevelLogger, the one its getLogger()
 * returns.
 */
package com.ibm.es.nuvo.logging;

import java.util.logging.Filter;
import java.util.logging.LogRecord;

public class DocumentLevelFilter implements Filter
{
	public DocumentLevelFilter()
	{

	}

	@Override
	public boolean isLoggable(LogRecord logRecord)
	{
	    return logRecord.getLoggerName().equals(DocumentLevelLogger.class.getName());
	}
}
