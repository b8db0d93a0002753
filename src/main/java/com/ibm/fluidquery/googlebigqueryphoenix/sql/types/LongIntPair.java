package com.ibm.fluidquery.googlebigqueryphoenix.sql.types;

import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TimestampValue;

import org.hsqldb.types.TimestampData;

/**
 * A DATE or TIMESTAMP value: seconds since 1970-01-01, nanoseconds, and the zone offset in
 * seconds. The HSQLDB timestamp value it extends does the work.
 */
public class LongIntPair extends TimestampData implements TimestampValue
{
    public LongIntPair(long seconds) {
        super(seconds);
    }

    public LongIntPair(long seconds, int nanos, int zoneSeconds) {
        super(seconds, nanos, zoneSeconds);
    }

    /** The zone offset in seconds. */
    @Override
    public int getOffset() {
        return getZone();
    }

    @Override
    public int getZoneOffset() {
        return getZone();
    }

    @Override
    public long getEpochSeconds() {
        return getSeconds();
    }

    /** The value as text, in the time zone of this machine. */
    @Override
    public String getRawText() {
        // Text comes from the HSQLDB value, not from toString.
        return toText();
    }

    @Override
    public String toString() {
        // Nanoseconds print unpadded: seconds 86400, nanos 500000000 and zone 3600 give
        // 86400.500000000@3600; zone 0 drops the suffix.
        return getSeconds() + "." + getNanos() + (getZone() == 0 ? "" : "@" + getZone());
    }
}
