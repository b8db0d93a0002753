package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import java.util.Calendar;

/**
 * What conversions of values need from the session that runs them: the calendar of its time
 * zone.
 */
public interface SessionParams
{
    /**
     * The calendar carries the session's time zone into value conversions, such as those of
     * SqlValue.
     */
    Calendar getCalendar();
}
