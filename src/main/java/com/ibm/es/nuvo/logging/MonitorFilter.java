package com.ibm.es.nuvo.logging;

import com.ibm.es.nuvo.documentqueue.QueueSizeMonitorThread;

import java.util.logging.Filter;
import java.util.logging.LogRecord;

/**
 * 
 * Used by the custom log handler that logs queues size.
 *
 */
public class MonitorFilter implements Filter {

	@Override
	public boolean isLoggable(LogRecord logRecord) {

		// Accept only CSVs that are taken from the Queue Size Monitor Thread
		if( logRecord.getLoggerName().equals( QueueSizeMonitorThread.class.getName() )  )
			return true;
		else
			return false;
	}


}
