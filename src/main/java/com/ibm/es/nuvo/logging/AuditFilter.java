/*
 * Accepts only records whose logger name equals CFG's class name, so its handler receives only
 * that logger's output.
 */
package com.ibm.es.nuvo.logging;

import com.ibm.ecmts.common.config.api.CFG;

import java.util.logging.Filter;
import java.util.logging.LogRecord;

public class AuditFilter implements Filter
{
	public AuditFilter()
	{

	}

	@Override
	public boolean isLoggable(LogRecord logRecord)
	{
		return logRecord.getLoggerName().equals(CFG.class.getName());
	}
}
