/*
 * Logging contract with two styles. newEntry and the with... methods return an AsyncLogBuilder, so
 * an entry can be built up piece by piece, while log and logError write at once. The is...Enabled
 * checks let callers skip building an entry whose level is switched off, with levels given as
 * java.util.logging.Level.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

import java.util.logging.Level;

public interface ApiLogger {

    AsyncLogBuilder newEntry();

    AsyncLogBuilder withName(String name);

    AsyncLogBuilder withTiming(boolean elapsed, long time);

    AsyncLogBuilder withTag(String tag);

    AsyncLogBuilder withStack();

    AsyncLogBuilder withError(Throwable error, boolean includeStack);

    void logError(Throwable error, int depth, boolean includeStack);

    AsyncLogBuilder withField(String name, Object value);

    AsyncLogBuilder withFlag(String name, boolean value);

    AsyncLogBuilder withPair(String name, String value);

    AsyncLogBuilder withArray(String name, String[] values);

    AsyncLogBuilder withChar(char c);

    AsyncLogBuilder withLong(long value);

    AsyncLogBuilder withText(CharSequence text);

    AsyncLogBuilder withTexts(CharSequence... texts);

    boolean isEnabledFor(Level level);

    boolean isDebugEnabled();

    boolean isInfoEnabled();

    boolean isWarnEnabled();

    boolean isErrorEnabled();

    boolean isFatalEnabled();

    boolean isTraceEnabled();

    void log(Level level, String message);

    void log(Level level, String message, Throwable error);

    void log(Level level, String message, CharSequence detail);
}
