/*
 * Buffers log records in a TraceRingBuffer and writes that buffer to a new numbered file when a
 * record carries the configured dump message. publish routes each record one of three ways.
 * Records with parameters become stream entries whose bytes go to the buffer. A record whose
 * message equals dumpMessage triggers a dump followed by a reset. Any other record becomes a text
 * entry built from the source method, the message and the chain of causes of any attached
 * throwable. Write failures are recorded in the buffer before they are rethrown.
 */
package com.ibm.fluidquery.googlebigqueryutil.logging;

import com.ibm.fluidquery.googlebigqueryutil.logging.LogEntry.StreamLogEntry;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

public class JitLogHandler
extends Handler {
        public static final int LEVEL_0 = 0;
        public static final int LEVEL_1 = 1;
        public static final int LEVEL_2 = 2;
        public static final int LEVEL_3 = 3;
        public static final int LEVEL_4 = 4;

        private final TraceRingBuffer queue;
        private final boolean enabled;
        /**
         * Grows by one for each file name tried and is never reset, so later dumps continue
         * numbering after the last name tried.
         */
        private int fileIndex = 0;
        public final String dumpMessage;
        private final String filePrefix;
        /**
         * Shared scratch buffer for stack traces; publish clears it before each use, so text from
         * an earlier record never leaks into the next one.
         */
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(this.stringWriter);

        JitLogHandler(TraceRingBuffer queue, String dumpMessage, String filePrefix) {
            this.queue = queue;
            // A null queue leaves the handler disabled, and publish then drops every record.
            this.enabled = null != queue ? true : false;
            this.dumpMessage = dumpMessage;
            this.filePrefix = filePrefix;
        }

        JitLogHandler() {
            // Always throws, so a handler can only be built through the three-argument
            // constructor.
            throw new UnsupportedOperationException("Please use JitLogHandler(CircularJitRecordQueue jitQueue)");
        }

        @Override
        public void publish(LogRecord record) {
            if (!this.enabled || null == record) {
                return;
            }
            // A parameter array marks a stream record, which publishStreamRecord expects to hold
            // the fields that StreamLogEntry and the byte buffer read.
            if (null != record.getParameters()) {
                this.publishStreamRecord(record);
                return;
            }
            StringBuilder message = new StringBuilder(256);
            String mtext = record.getMessage();
            // Only an exact match with dumpMessage writes the buffer to a file; every other
            // message is stored as an entry.
            if (mtext.equals(this.dumpMessage)) {
                FileWriter out = null;
                try {
                    out = this.createLogFile();
                    this.queue.dump(out);
                    // The buffer is cleared only after a full dump; if the dump fails, the reset
                    // is skipped and the error entry is added on top of the existing contents.
                    this.queue.reset();
                }
                catch (Exception ex) {
                    message.setLength(0);
                    message.append("JitLogHandler.publish - Error writing ").append(this.filePrefix).append(" - ").append(ex.toString());
                    this.queue.addRecord(new LogEntry(record.getMillis(), message.toString(), record.getThreadID()));
                    throw new RuntimeException(message.toString());
                }
                finally {
                    // The file is closed on both success and failure, and an error while closing
                    // is ignored so it cannot hide the dump result.
                    if (null != out) {
                        try {
                            out.close();
                        }
                        catch (IOException iOException) {}
                    }
                }
            } else {
                // Entry text has the form "method - message", for example "execute - query sent",
                // with any stack traces on the lines after it.
                message.append(record.getSourceMethodName()).append(" - ").append(mtext);
                Throwable t = record.getThrown();
                if (null != t) {
                    this.stringWriter.getBuffer().setLength(0);
                    this.writeStackTrace(t);
                    // The flush pushes everything printed through printWriter into stringWriter
                    // before its text is read.
                    this.printWriter.flush();
                    message.append('\n').append(this.stringWriter.toString());
                }
                this.queue.addRecord(new LogEntry(record.getMillis(), message.toString(), record.getThreadID()));
            }
        }

        /**
         * Prints t and then walks its cause chain by recursion, stopping at a null cause or at a
         * throwable that is its own cause.
         */
        void writeStackTrace(Throwable t) {
            t.printStackTrace(this.printWriter);
            Throwable other = t.getCause();
            if (null != other && other != t) {
                this.writeStackTrace(other);
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() throws SecurityException {
        }

        /**
         * Tries prefix + index + ".log" until createNewFile succeeds, which skips names that
         * already exist. For example, with prefix "trace" and index 0, if trace0.log exists then
         * trace1.log is created and the index ends at 2.
         */
        private FileWriter createLogFile() throws IOException {
            File file;
            do {
                StringBuilder fileBuilder = new StringBuilder(this.filePrefix).append(this.fileIndex++).append(".log");
                file = new File(fileBuilder.toString());
            } while (!file.createNewFile());
            return new FileWriter(file);
        }

        private void publishStreamRecord(LogRecord record) {
            try {
                StreamLogEntry sEntry = new StreamLogEntry(record);
                // Slot 1 of the parameters must hold the raw byte array; StreamLogEntry reads the
                // other slots.
                byte[] buffer = (byte[])record.getParameters()[1];
                this.queue.writeStream(sEntry, buffer);
            }
            catch (Exception ex) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("JitLogHandler.publish - Error writing ").append(this.filePrefix).append(" - ").append(ex.toString());
                // The failure is stored in the buffer as an ordinary text entry so it appears in
                // the next dump, and the RuntimeException still reports it to the caller.
                this.queue.addRecord(new LogEntry(record.getMillis(), stringBuilder.toString(), record.getThreadID()));
                throw new RuntimeException(stringBuilder.toString());
            }
        }
}
