package com.ibm.fluidquery.googlebigqueryphoenix.sql.types;

import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TimeValue;

import org.hsqldb.types.TimeData;

/**
 * A TIME value: seconds since midnight, nanoseconds, and the zone offset in seconds. The HSQLDB
 * time value it extends does the work.
 */
public class IntPair extends TimeData implements TimeValue
{
    public IntPair(int seconds, int nanos) {
        super(seconds, nanos);
    }

    public IntPair(int seconds, int nanos, int zoneSeconds) {
        super(seconds, nanos, zoneSeconds);
    }

    /** The zone offset in seconds. */
    public int getOffsetSeconds() {
        // Same value as getZoneOffset.
        return getZone();
    }

    @Override
    public int getZoneOffset() {
        return getZone();
    }

    @Override
    public int getSecondOfDay() {
        return getSeconds();
    }

    /** The time as HH:MM:SS with the fraction when there is one, e.g. 10:30:15.5. */
    public String toText() {
        int seconds = getSeconds();
        StringBuilder text = new StringBuilder(18);
        // E.g. 37815 seconds gives 10, 30 and 15, so 10:30:15.
        appendTwoDigits(text, seconds / 3600).append(':');
        appendTwoDigits(text, (seconds / 60) % 60).append(':');
        appendTwoDigits(text, seconds % 60);
        int nanos = getNanos();
        if (nanos != 0) {
            // Adding 1000000000 pads the nanoseconds to nine digits: 500000000 gives 1500000000,
            // then 500000000, then 5 once trailing zeros go. This needs nanos below 1000000000;
            // nanos not 0 means the loop always stops at a nonzero digit.
            String fraction = Integer.toString(1000000000 + nanos).substring(1);
            int end = fraction.length();
            while (fraction.charAt(end - 1) == '0') {
                end--;
            }
            text.append('.').append(fraction, 0, end);
        }
        return text.toString();
    }

    @Override
    public String toString() {
        return toText();
    }

    private static StringBuilder appendTwoDigits(StringBuilder text, int value) {
        // Hours stay two digits only while the seconds are under 86400.
        if (value < 10) {
            text.append('0');
        }
        return text.append(value);
    }
}
