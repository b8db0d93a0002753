package com.ibm.es.nuvo.logging;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * 
 * Used by the custom log handler that logs queues size.
 *
 */
public class MonitorFormatter extends Formatter {

	@Override
	public String format(LogRecord logRecord) {
		// Writes the message as-is, one line per record, so the monitor file stays plain CSV
		// without timestamps or levels.
		return logRecord.getMessage() + "\n";
	}


}
