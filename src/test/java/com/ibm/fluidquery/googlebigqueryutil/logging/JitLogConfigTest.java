/*
 * Creates a just-in-time log from properties that enable it and set one alert error code, then
 * checks that the log's trace buffer is enabled.
 */
package com.ibm.fluidquery.googlebigqueryutil.logging;

import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;

/**
 * The just-in-time log that the connection properties configure.
 */
public class JitLogConfigTest
{
    @Test
    public void enabledLogKeepsItsTraceBufferOnWithoutEbcdic()
    {
        Properties props = new Properties();
        props.setProperty(JitLogConfig.ENABLE_PROPERTY, "true");
        props.setProperty(JitLogConfig.ALERT_ERROR_CODES_PROPERTY, "6050");
        JitLog log = JitLogConfig.createLog(props);
        try
        {
            assertTrue(log.getBuffer().isEnabled());
        }
        finally
        {
            // This runs in finally, so the created log is removed even when the assertion fails.
            JitLogConfig.removeLog(props.getProperty(JitLogConfig.LOGGER_PROPERTY));
        }
    }
}
