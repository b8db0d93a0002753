/*
 * Writes each record as one line: its time via Date.toString(), a comma, then the raw message
 * without parameter substitution.
 */
package com.ibm.es.nuvo.logging;

import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class AuditFormatter extends Formatter
{
	public AuditFormatter()
	{

	}

	@Override
	public String format(LogRecord record)
	{
		Date date = new Date(record.getMillis());
		return date.toString() + ", " + record.getMessage() + "\n";
	}
}
