/*
 * Extends the buffered logger with a trace ring buffer and an alert filter. A non-zero element
 * count creates a logger under a random UUID name, so each instance gets its own Logger. It also
 * attaches a handler that receives the ring buffer, the dump marker and the file name. A zero
 * count leaves the logger, buffer and filter null, so logging becomes a no-op. copy yields a
 * sibling that shares the logger but has its own message buffer and no ring buffer or filter.
 */
package com.ibm.fluidquery.googlebigqueryutil.logging;

import com.ibm.fluidquery.jdbcsnoopgooglebigquery.TracingSocket.TraceEvent;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * The JIT log is implemented as a java.util.logging.Logger object with an
 * extra handler attached to it that writes out the buffered trace data.
 */
public class JitLog extends BufferedJitLogger {

    private final TraceRingBuffer buffer;

    public TraceRingBuffer getBuffer() {
        return buffer;
    }

    public boolean matchesAlert(SQLException ex) {
        return this.alertFilter.matchesAlert(ex);
    }

    public JitLog(int maxElements, int maxStreams, AlertFilter alertFilter, String fileName) {
        super(0 != maxElements ? Logger.getLogger(UUID.randomUUID().toString()) : null);
        if (0 != maxElements) {
            this.buffer = new TraceRingBuffer(maxElements, maxStreams);
            this.alertFilter = alertFilter;
            getLogger().addHandler(new JitLogHandler(buffer, DUMP_ALERT_MARKER, fileName));
        } else {
            this.buffer = null;
            this.alertFilter = null;
        }
    }

    protected JitLog(Logger logger) {
        super(null);
        // Always throws; only the public constructor and copy create instances.
        throw new UnsupportedOperationException("Please use the constructor JitLogHandler(int maxElements, int maxStreamBytes) or JitLogBuilder(JitLogBuilder jitLogBuilder)");
    }

    protected JitLog() {
        super(null);
        throw new UnsupportedOperationException("Please use the constructor JitLogHandler(int maxElements, int maxStreamBytes)");
    }

    private JitLog(JitLog template) {
        super(template.getLogger());

        // Copies get no ring buffer or filter, so getBuffer returns null on them.
        this.buffer = null;
        this.alertFilter = null;
    }

    public static final String DUMP_ALERT_MARKER = "**DUMP_ALERT**";

    public JitLogApi copy() {
        return new JitLog(this);
    }

    static protected class ParameterLogRecord extends PendingLogRecord {

        public ParameterLogRecord(Logger logger, Level level, Object[] parms) {
            // Empty message text and no source method; the data travels only in the parameter
            // array set next.
            super(logger, level, null, "", null);
            record.setParameters(parms);
        }

    }

    public void logWithParameters(Level level, int locatorHandle, byte[] storageArray, int offset, int length, LinkedList<TraceEvent> locatorOpList) {
        Logger lgr = this.getLogger();
        if (null != lgr) {
            // Positions in this array are fixed: handle, storage array, offset, length, operation
            // list.
            Object[] parms = new Object[]{locatorHandle, storageArray, offset, length, locatorOpList};
            PendingLogRecord logRecord = new ParameterLogRecord(lgr, level, parms);
            logRecord.publish();
        }
    }

    private final AlertFilter alertFilter;

}
