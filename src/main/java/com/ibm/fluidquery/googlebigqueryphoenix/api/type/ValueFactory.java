package com.ibm.fluidquery.googlebigqueryphoenix.api.type;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.BinaryData;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.IntPair;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.LongIntPair;

import java.math.BigDecimal;

/**
 * Creates the engine's value objects from Java values: boxed numbers (small ones from the JVM
 * caches), times as (second of day, nanos, zone), timestamps as (epoch seconds, nanos, zone) and
 * binary values.
 */
public final class ValueFactory {

    public static final Double ZERO_DOUBLE = Double.valueOf(0.0);
    /**
     * The same instance as ZERO_DOUBLE, so an identity check works with either name.
     */
    public static final Double DOUBLE_ZERO = ZERO_DOUBLE;
    public static final int FALSE_INTEGER = 0;
    public static final long FALSE_LONG = 0L;

    /**
     * 24 * 60 * 60 * 1000.
     */
    private static final long MILLIS_PER_DAY = 86400000L;

    private ValueFactory() {
    }

    public static Integer cachedInteger(int value) {
        // Values from -128 to 127 come from the Integer cache, so equal values there are the same
        // instance.
        return Integer.valueOf(value);
    }

    public static Integer integerOf(int value) {
        return Integer.valueOf(value);
    }

    /**
     * The value must already be checked to fit an int.
     */
    public static Integer integerOf(long value) {
        // The cast keeps the low 32 bits: 4294967297L gives 1.
        return Integer.valueOf((int) value);
    }

    public static Integer toInteger(long value) {
        return integerOf(value);
    }

    public static Integer narrowToInteger(long value) {
        return integerOf(value);
    }

    public static Integer longToInteger(long value) {
        return integerOf(value);
    }

    public static Integer wrapInteger(Integer value) {
        return value == null ? null : Integer.valueOf(value.intValue());
    }

    public static Long cachedLong(long value) {
        return Long.valueOf(value);
    }

    public static Long longOf(long value) {
        return Long.valueOf(value);
    }

    public static Long fromLong(long value) {
        return Long.valueOf(value);
    }

    public static Long toLong(long value) {
        return Long.valueOf(value);
    }

    public static Long widenToLong(Integer value) {
        return value == null ? null : Long.valueOf(value.longValue());
    }

    public static Boolean booleanOf(Boolean value) {
        return value == null ? null : Boolean.valueOf(value.booleanValue());
    }

    /**
     * A bit is held as the engine's one-bit binary value.
     */
    public static BinaryValue bitOf(Boolean value) {
        // Null stays null, so an unknown bit is not read as false.
        return value == null ? null : value.booleanValue() ? BinaryData.TRUE_BIT : BinaryData.FALSE_BIT;
    }

    public static BigDecimal decimalOf(BigDecimal value) {
        return value;
    }

    public static BigDecimal toDecimal(BigDecimal value) {
        return value;
    }

    /**
     * Drops trailing zeros of the fraction, but never gives a negative scale: 12.300 becomes 12.3
     * and 1200 stays 1200.
     */
    public static BigDecimal normalizeDecimal(BigDecimal value) {
        // Null and values with zero or negative scale pass unchanged: 1.2E+3 keeps its scale of
        // -2.
        if (value == null || value.scale() <= 0) {
            return value;
        }
        BigDecimal stripped = value.stripTrailingZeros();
        // stripTrailingZeros turns 1200.00 into 1.2E+3 with scale -2, and setScale(0) makes it
        // 1200 again.
        return stripped.scale() < 0 ? stripped.setScale(0) : stripped;
    }

    public static String stringOf(String value) {
        return value;
    }

    public static String toStringValue(String value) {
        return value;
    }

    public static BinaryValue binaryOf(byte[] bytes) {
        return new BinaryData(bytes, false);
    }

    public static BinaryValue fromBytes(byte[] bytes) {
        return binaryOf(bytes);
    }

    /**
     * A timestamp from epoch seconds, nanos and zone offset in seconds.
     */
    public static TimestampValue create(long seconds, int nanos, int zone) {
        return new LongIntPair(seconds, nanos, zone);
    }

    /**
     * A timestamp from epoch milliseconds plus extra nanos, in UTC.
     */
    public static TimestampValue createTimestamp(long millis, int nanos, int zone) {
        // floorDiv and floorMod keep the millisecond part from 0 to 999 for negative millis: -1500
        // gives -2 seconds and 500000000 nanos. The sum stays under one second only when the extra
        // nanos are below 1000000.
        return new LongIntPair(Math.floorDiv(millis, 1000L),
                (int) Math.floorMod(millis, 1000L) * 1000000 + nanos, zone);
    }

    public static TimestampValue fromMillis(long millis) {
        // Zone offset 0.
        return createTimestamp(millis, 0, 0);
    }

    public static TimestampValue millisToTimestampValue(long millis) {
        return fromMillis(millis);
    }

    public static TimestampValue toTimestamp(long millis) {
        return fromMillis(millis);
    }

    /**
     * A time from the second of the day, nanos and zone offset in seconds.
     */
    public static TimeValue createTime(int secondOfDay, int nanos, int zone) {
        return new IntPair(secondOfDay, nanos, zone);
    }

    /**
     * A time of day from milliseconds; whole days are dropped, so 90000000 gives 01:00:00.
     */
    public static TimeValue millisToTimeValue(long millis) {
        // floorMod wraps negative millis into the day: -1000 gives 23:59:59.
        long ofDay = Math.floorMod(millis, MILLIS_PER_DAY);
        // 1500 ms gives second 1 and 500000000 nanos; the zone is 0.
        return createTime((int) (ofDay / 1000L), (int) (ofDay % 1000L) * 1000000, 0);
    }
}
