package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The state of the statement an engine session runs: the rows it produced, and the profiler that
 * takes its rows in batches when one is attached.
 */
public class ConnectionState
{
    /**
     * Null when no profiler is attached; the profiler then receives no batches.
     */
    public SqlProfiler profiler;
    public int rowCount;

    /** The state of the session that runs a request in this thread, or null. */
    public static ConnectionState current() {
        Connection2 session = Connection2.current();
        // Null both outside a session and when the session holds no state.
        return session == null ? null : session.state;
    }

    /** The calendar of the session's time zone, or of the default one outside a session. */
    public Calendar calendar() {
        Connection2 session = Connection2.current();
        // Outside a session every call returns a fresh calendar in the default time zone.
        return session == null ? new GregorianCalendar() : session.getCalendar();
    }
}
