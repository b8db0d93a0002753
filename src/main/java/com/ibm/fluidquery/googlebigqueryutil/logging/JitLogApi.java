/*
 * Contract for composing a log message piece by piece and emitting it at a java.util.logging
 * level. Every append method returns the API itself so calls can be chained, and the flush and
 * level methods end a message.
 */
package com.ibm.fluidquery.googlebigqueryutil.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public interface JitLogApi {

    Logger getLogger();

    JitLogApi clearBuffer();

    JitLogApi enter();

    JitLogApi exit();

    JitLogApi replaceText(String header);

    JitLogApi appendElapsed(boolean success, long startInstant);

    JitLogApi openGroup(String reason);

    JitLogApi closeGroup();

    JitLogApi appendThrowable(Throwable throwable, boolean stacktrace);

    /**
     * Returns void, unlike its neighbours, so it ends a chain; the buffered implementation passes
     * depth through unchanged.
     */
    void appendThrowableChain(Throwable chain, int depth, boolean allowStacktrace);

    JitLogApi appendField(String name, Object value);

    JitLogApi appendBoolean(String name, boolean value);

    JitLogApi appendString(String name, String value);

    JitLogApi appendArray(String name, String[] array);

    JitLogApi appendChar(char ch);

    JitLogApi appendLong(long value);

    JitLogApi appendSequence(CharSequence text);

    JitLogApi appendAll(CharSequence... parameters);

    /**
     * Level checks let callers avoid composing text that would be dropped.
     */
    boolean isLoggable(Level level);

    boolean isSevere();

    boolean isWarning();

    boolean isInfo();

    boolean isConfig();

    boolean isFine();

    boolean isFiner();

    boolean isFinest();

    /**
     * Emits the buffered text with no event name, whereas log also supplies an event string and
     * optionally a throwable.
     */
    void flush(Level level);

    void log(Level level, String string);

    void log(Level level, String string, Throwable thrwbl);

    void flushFinest();

    void finest(String string);

    void finestThrowable(String string, Throwable thrwbl);

    void flushFiner();

    void finer(String string);

    void finerThrowable(String string, Throwable thrwbl);

    void flushFine();

    void fine(String string);

    void fineThrowable(String string, Throwable thrwbl);

    void flushConfig();

    void config(String string);

    void configThrowable(String string, Throwable thrwbl);

    void flushInfo();

    void info(String string);

    void infoThrowable(String string, Throwable thrwbl);

    void flushWarning();

    void warning(String string);

    void warningThrowable(String string, Throwable thrwbl);

    void flushSevere();

    void severe(String string);

    void severeThrowable(String string, Throwable thrwbl);

}
