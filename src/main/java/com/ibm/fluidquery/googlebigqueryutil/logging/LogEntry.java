/*
 * Defines the entries held in the trace buffer. A plain LogEntry carries a timestamp, text, thread
 * id and origin. StreamLogEntry is built from a stream LogRecord's parameter array: it takes
 * flags, buffer position, byte count and annotations, and derives its origin from the flags.
 */
package com.ibm.fluidquery.googlebigqueryutil.logging;

import com.ibm.fluidquery.jdbcsnoopgooglebigquery.TracingSocket.TraceEvent;

import java.util.LinkedList;
import java.util.logging.LogRecord;

public class LogEntry {
    long timestamp;
    String context;
    EntryOrigin origin;
    int threadId;

    public LogEntry(long timestamp, String context, int threadId) {
        this.timestamp = timestamp;
        this.context = context;
        this.threadId = threadId;
        // Every entry starts as LOGGER; StreamLogEntry replaces this with an origin taken from its
        // flags.
        this.origin = EntryOrigin.LOGGER;
    }

    public static class StreamLogEntry
    extends LogEntry {
        public static final int TYPE_IN = 0;
        public static final int TYPE_OUT = 1;
        public static final int DIRECTION_IN = 0;
        public static final int DIRECTION_OUT = 1;
        public static final int FLAG_ATTEMPTING_READ = 16;
        public final int byteCount;
        /**
         * Left at zero by the constructor; StreamDumper treats byteCount minus this value as the
         * number of bytes no longer held in the cache.
         */
        public int bytesCompleted;
        public int position;
        public final int flags;
        protected final LinkedList<TraceEvent> annotations;

        public StreamLogEntry(LogRecord record) {
            // Stream entries carry no text; their content is the bytes at position in the shared
            // buffer.
            super(record.getMillis(), null, record.getThreadID());
            Object[] traceData = record.getParameters();
            this.timestamp = record.getMillis();
            // Parameter slots must be Integer at 0, 2 and 3 and a LinkedList or null at 4; slot 1
            // holds the byte array that JitLogHandler reads.
            this.flags = (Integer)traceData[0];
            this.position = (Integer)traceData[2];
            this.byteCount = (Integer)traceData[3];
            LinkedList list = (LinkedList)traceData[4];
            // The list is copied, so later changes to the record's list do not reach this entry;
            // an empty or missing list becomes null.
            this.annotations = null != list && !list.isEmpty() ? (LinkedList)list.clone() : null;
            // Bit 16 takes precedence over the direction bit. For example, flags 17 gives
            // ATTEMPTING_READ, 1 gives OUT_STREAM and 0 gives IN_STREAM.
            if (0 != (16 & this.flags)) {
                this.origin = EntryOrigin.ATTEMPTING_READ;
            } else {
                this.origin = (1 & this.flags) == 1 ? EntryOrigin.OUT_STREAM : EntryOrigin.IN_STREAM;
            }
        }
    }

    static enum EntryOrigin {
        LOGGER,
        IN_STREAM,
        OUT_STREAM,
        ATTEMPTING_READ;
            

        private EntryOrigin() {
        }
    }

}
