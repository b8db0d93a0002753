/*
 * Converts time and timestamp values between text and milliseconds through DateTimeParser. Parsing
 * and formatting share one static GMT GregorianCalendar, and formatting also shares one 30-char
 * buffer. Every use of either is synchronized on the calendar, so concurrent callers take turns.
 * Formatting rounds nanoseconds to the nearest millisecond with roundToMillis, while toMillis
 * truncates.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.type;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.convert.DateTimeParser;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.IntPair;
import com.ibm.fluidquery.googlebigqueryutil.StringUtils;

import java.util.GregorianCalendar;

public class ValueAccess {
    private static GregorianCalendar calendar = new GregorianCalendar(TextUtils.GMT);
    private static char[] buffer = new char[30];

    private ValueAccess() { }

    public static TimestampValue parseTimestamp(String value) throws PhoenixException {
        return DateTimeParser.parseTimestampValue(value);
    }

    /**
     * Expects an eight-character time part; anything longer is read as a separator at index 8
     * followed by fraction digits. A fraction of up to nine digits is scaled to nanoseconds by
     * POWERS_OF_TEN, and a longer one keeps nine digits and looks at the tenth.
     */
    public static TimeValue parseTime(String value) {
        int daysIncrement = 0;
        String timePart;
        int nanos = 0;
        if (value.length() > 8) {
            timePart = value.substring(0, 8);
            String fractionPart = value.substring(9);
            final int digits = fractionPart.length();
            if (digits > 9) {
                nanos = Integer.parseInt(fractionPart.substring(0, 9));
                // The tenth digit rounds up by one nanosecond only when that leaves the
                // millisecond rounding unchanged: for fraction "1234567895", both 123456789 and
                // 123456790 round to 123 ms, so nanos becomes 123456790.
                if (fractionPart.charAt(9) >= '5'
                    && roundToMillis(nanos) == roundToMillis(nanos + 1)) {
                    nanos++;
                    // Rounding 999999999 up reaches a whole second, so nanos resets to 0 and one
                    // is added to the value parseDays returns.
                    if (nanos >= 1_000_000_000) {
                        nanos = 0;
                        daysIncrement = 1;
                    }
                }
            } else {
                nanos = Integer.parseInt(fractionPart);
                if (digits < 9) {
                    nanos *= StringUtils.POWERS_OF_TEN[9 - digits];
                }
            }
        } else {
            timePart = value;
        }
        int days;
        // parseDays uses the shared calendar, so the call holds its lock.
        synchronized (calendar) {
            days = DateTimeParser.parseDays(timePart, calendar);
        }

        return new IntPair(days + daysIncrement, nanos);
    }

    public static String formatTime(TimeValue value) {
        long millis = value.getSecondOfDay() * 1000L + roundToMillis(value.getNanos());
        synchronized (calendar) {
            return DateTimeParser.formatTimeMillis(millis, calendar, buffer);
        }
    }

    public static String formatTimestamp(TimestampValue value) {
        long millis = value.getEpochSeconds() * 1000L + roundToMillis(value.getNanos());
        synchronized (calendar) {
            return DateTimeParser.formatTimestampMillis(millis, calendar, buffer);
        }
    }

    public static final long toMillis(TimeValue value) {
        int nanos = value.getNanos();
        // Truncates to whole milliseconds: 1,999,999 nanos count as 1 ms, where roundToMillis
        // would give 2.
        nanos -= nanos % 1_000_000;
        return value.getSecondOfDay() * 1000L + nanos / 1_000_000;
    }

    public static final long toMillis(TimestampValue value) {
        int nanos = value.getNanos();
        nanos -= nanos % 1_000_000;
        return value.getEpochSeconds() * 1000L + nanos / 1_000_000;
    }

    /**
     * Rounds half up for non-negative input: 1,500,000 gives 2 and 1,499,999 gives 1.
     */
    public static int roundToMillis(int nanos) {
        return (nanos + 500_000) / 1_000_000;
    }
}
