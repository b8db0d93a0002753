/*
 * Accepts every record except those logged under QueueSizeMonitorThread's or DocumentLevelLogger's
 * class name, which keeps their output away from this filter's handler.
 */
package com.ibm.es.nuvo.logging;

import com.ibm.es.nuvo.documentqueue.QueueSizeMonitorThread;

import java.util.logging.Filter;
import java.util.logging.LogRecord;

public class DefaultFilter implements Filter
{
	public DefaultFilter()
	{

	}

	@Override
	public boolean isLoggable(LogRecord logRecord)
	{
	    // A missing record or logger name is let through rather than dereferenced.
	    if(logRecord == null || logRecord.getLoggerName() == null){
	        return true;
	    }
		return 	!logRecord.getLoggerName().equals(QueueSizeMonitorThread.class.getName()) &&
		        !logRecord.getLoggerName().equals(DocumentLevelLogger.class.getName());
	}
}
