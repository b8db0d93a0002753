/*
 * Builds one log message at a time in a reusable StringBuilder and hands it to a java.util.logging
 * Logger. Callers chain the append and group methods to compose text, then call one of the flush
 * or level methods. Those methods publish the buffered text as a LogRecord and empty the buffer.
 * replaceText, enter, exit and appendElapsed discard whatever was buffered before. When the logger
 * is null, every level check answers false and publishing does nothing, but the buffer is still
 * cleared. The message buffer and the stack-trace writer are per-instance fields shared by every
 * call on the instance, so one instance carries one message in progress.
 */
package com.ibm.fluidquery.googlebigqueryutil.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 *
 * This abstract class supports the implementation of a logger that buffers
 * information in a StringBuilder, and once the operation is complete invokes
 * the log method to write it out.
 */
public abstract class BufferedJitLogger implements JitLogApi {

    private final StringBuilder messageBuffer = new StringBuilder(256);
    /**
     * May be null; every use below checks for that before touching it.
     */
    private final Logger logger;

    @Override
    public Logger getLogger() {
        return logger;
    }

    public BufferedJitLogger(Logger logger) {
        this.logger = logger;
    }

    @Override
    public BufferedJitLogger clearBuffer() {
        messageBuffer.setLength(0);
        return this;
    }

    @Override
    public BufferedJitLogger replaceText(String message) {
        messageBuffer.setLength(0);
        messageBuffer.append(message);
        return this;
    }

    @Override
    public JitLogApi enter() {
        // Replaces rather than appends, so any text buffered before is lost.
        return replaceText("Enter");
    }

    @Override
    public JitLogApi exit() {
        return replaceText("Exit");
    }

    @Override
    public BufferedJitLogger appendElapsed(boolean success, long startTime) {
        // Starts a fresh message: with a start time of 1000 and a clock reading of 1042, success
        // true yields [success=true][ms=42].
        messageBuffer.setLength(0);
        long current = System.currentTimeMillis();
        long elapsed = current - startTime;
        appendBoolean("success", success);
        appendField("ms", elapsed);
        return this;
    }

    @Override
    public BufferedJitLogger openGroup(String groupName) {
        messageBuffer.append(groupName);
        messageBuffer.append('{');
        return this;
    }

    @Override
    public BufferedJitLogger closeGroup() {
        messageBuffer.append('}');
        return this;
    }

    @Override
    public BufferedJitLogger appendThrowable(Throwable chain, boolean allowStacktrace) {
        messageBuffer.append('\n');
        appendThrowableChain(chain, 0, allowStacktrace);
        return this;
    }
    
    /**
     * Reused by appendThrowableChain to capture printStackTrace output; its buffer is reset before
     * each trace so earlier traces are not repeated.
     */
    StringWriter stringWriter = new StringWriter();
    PrintWriter printWriter = new PrintWriter(stringWriter);

    @Override
    public void appendThrowableChain(Throwable chain, int depth, boolean allowStacktrace) {
        // Each throwable opens a group named by its message (a null message prints as null), and
        // its cause is appended inside before the group closes, so A caused by B renders as A{
        // followed by B{ and then }}.
        openGroup(chain.getMessage()).appendChar('\n');

        if (allowStacktrace) {
            stringWriter.getBuffer().setLength(0);
            chain.printStackTrace(printWriter);
            messageBuffer.append(stringWriter.toString());
        }

        Throwable cause = chain.getCause();
        // Recursion stops at a null cause or at a throwable that is its own cause; depth is passed
        // through unchanged.
        if ((null != cause) && (cause != chain)) {
            appendThrowableChain(cause, depth, allowStacktrace);
        }

        closeGroup();
    }

    @Override
    public BufferedJitLogger appendField(String name, Object value) {
        messageBuffer.append('[').append(name).append('=').append(value).append(']');
        return this;
    }

    @Override
    public BufferedJitLogger appendBoolean(String name, boolean value) {
        messageBuffer.append('[').append(name)
                .append('=').append(value)
                .append(']');
        return this;
    }

    @Override
    public BufferedJitLogger appendString(String name, String value) {
        messageBuffer.append('[').append(name)
                .append('=').append(String.valueOf(value))
                .append(']');
        return this;
    }

    @Override
    public BufferedJitLogger appendArray(String name, String[] array) {
        messageBuffer.append('[').append(name).append('=');
        // A null array prints as [name=null] and an empty one as [name=].
        if (array == null) {
            messageBuffer.append("null]");
        } else {
            if (array.length == 0) {
                messageBuffer.append(']');
            } else {
                for (String item : array) {
                    messageBuffer.append(item);
                    messageBuffer.append(',');
                }

                // Overwrites the trailing comma with the closing bracket, so items a and b become
                // [name=a,b].
                messageBuffer.setCharAt(messageBuffer.length() - 1, ']');
            }
        }

        return this;
    }

    @Override
    public BufferedJitLogger appendChar(char ch) {
        messageBuffer.append(ch);
        return this;
    }

    @Override
    public BufferedJitLogger appendLong(long value) {
        messageBuffer.append(value);
        return this;
    }

    @Override
    public BufferedJitLogger appendSequence(CharSequence text) {
        messageBuffer.append(text);
        return this;
    }

    @Override
    public BufferedJitLogger appendAll(CharSequence... parameters) {
        for (CharSequence cs : parameters) {
            messageBuffer.append(cs);
        }

        return this;
    }

    @Override
    public String toString() {
        return messageBuffer.toString();
    }

    @Override
    public boolean isLoggable(Level level) {
        // A logger-less instance reports every level as disabled, so callers can skip building
        // text for it.
        return (null != logger) && logger.isLoggable(level);
    }

    @Override
    public boolean isSevere() {
        return (null != logger) && logger.isLoggable(Level.SEVERE);
    }

    @Override
    public boolean isWarning() {
        return (null != logger) && logger.isLoggable(Level.WARNING);
    }

    @Override
    public boolean isInfo() {
        return (null != logger) && logger.isLoggable(Level.INFO);
    }

    @Override
    public boolean isConfig() {
        return (null != logger) && logger.isLoggable(Level.CONFIG);
    }

    @Override
    public boolean isFine() {
        return (null != logger) && logger.isLoggable(Level.FINE);
    }

    @Override
    public boolean isFiner() {
        return (null != logger) && logger.isLoggable(Level.FINER);
    }

    @Override
    public boolean isFinest() {
        return (null != logger) && logger.isLoggable(Level.FINEST);
    }

    @Override
    public void flush(Level level) {
        // The buffer is cleared only after publish, which has already copied its text into the
        // LogRecord as a String, so clearing cannot alter the published record.
        this.publish(level, null, messageBuffer, null);
        messageBuffer.setLength(0);
    }

    @Override
    public void log(Level level, String string) {
        // The string argument is not message text: publish routes it to the record's source method
        // name, while the buffer becomes the message.
        this.publish(level, string, messageBuffer, null);
        messageBuffer.setLength(0);
    }

    @Override
    public void log(Level level, String string, Throwable thrwbl) {
        this.publish(level, string, messageBuffer, thrwbl);
        messageBuffer.setLength(0);
    }

    @Override
    public void flushFinest() {
        flush(Level.FINEST);
    }

    @Override
    public void finest(String string) {
        log(Level.FINEST, string);
    }

    @Override
    public void finestThrowable(String string, Throwable thrwbl) {
        log(Level.FINEST, string, thrwbl);
    }

    @Override
    public void flushFiner() {
        flush(Level.FINER);
    }

    @Override
    public void finer(String string) {
        log(Level.FINER, string);
    }

    @Override
    public void finerThrowable(String string, Throwable thrwbl) {
        log(Level.FINER, string, thrwbl);
    }

    @Override
    public void flushFine() {
        flush(Level.FINE);
    }

    @Override
    public void fine(String string) {
        log(Level.FINE, string);
    }

    @Override
    public void fineThrowable(String string, Throwable thrwbl) {
        log(Level.FINE, string, thrwbl);
    }

    @Override
    public void flushConfig() {
        flush(Level.CONFIG);
    }

    @Override
    public void config(String string) {
        log(Level.CONFIG, string);
    }

    @Override
    public void configThrowable(String string, Throwable thrwbl) {
        log(Level.CONFIG, string, thrwbl);
    }

    @Override
    public void flushInfo() {
        flush(Level.INFO);
    }

    @Override
    public void info(String string) {
        log(Level.INFO, string);
    }

    @Override
    public void infoThrowable(String string, Throwable thrwbl) {
        log(Level.INFO, string, thrwbl);
    }

    @Override
    public void flushWarning() {
        flush(Level.WARNING);
    }

    @Override
    public void warning(String string) {
        log(Level.WARNING, string);
    }

    @Override
    public void warningThrowable(String string, Throwable thrwbl) {
        log(Level.WARNING, string, thrwbl);
    }

    @Override
    public void flushSevere() {
        flush(Level.SEVERE);
    }

    @Override
    public void severe(String string) {
        log(Level.SEVERE, string);
    }

    @Override
    public void severeThrowable(String string, Throwable thrwbl) {
        log(Level.SEVERE, string, thrwbl);
    }

    /**
     * Builds and logs a record only when a logger exists; the argument order places event in
     * PendingLogRecord's message slot and the buffered text in its eventText slot.
     */
    private void publish(Level level, String event, CharSequence message, Throwable error) {
        if (null != logger) {
            PendingLogRecord logRecord = new PendingLogRecord(logger, level, event, message, error);
            logRecord.publish();
        }
    }

    /**
     * Wraps a LogRecord prepared for a given logger so that it can be built now and sent later
     * with publish.
     */
    public static class PendingLogRecord {

        protected final Logger logger;
        protected final LogRecord record;

        public PendingLogRecord(Logger logger, Level level, String message, CharSequence eventText, Throwable thrown) {
            this.logger = logger;
            // Snapshots the text with toString, so later changes to a StringBuilder passed in do
            // not reach the record; the logger name is recorded as the source class.
            record = new LogRecord(level, eventText.toString());
            record.setSourceClassName(logger.getName());
            record.setSourceMethodName(message);
            record.setThrown(thrown);
        }

        protected void publish() {
            // Logger.log(LogRecord) applies the logger's level and filter, then passes the record
            // to its handlers.
            this.logger.log(record);
        }

    }
}
