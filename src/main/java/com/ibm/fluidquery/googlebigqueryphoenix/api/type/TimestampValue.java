package com.ibm.fluidquery.googlebigqueryphoenix.api.type;

/**
 * Timestamp value with optional nanosecond value and optional time zone offset.
 *
 */
public interface TimestampValue extends ListType {

    /**
     * Get raw text form of timestamp value.
     */
    public String getRawText();

    /**
     * Return number of seconds since epoch of 1970-01-01 00:00:00.
     */
    public long getEpochSeconds();

    /** The zone offset in seconds. */
    public default int getOffset() {
        return getZoneOffset();
    }

    /** The value as text, as ValueFormatter writes it. */
    public default String toText() {
        return ValueFormatter.formatTimestamp(this);
    }

    public default String getFormatted() {
        return toText();
    }

    public default String toFormattedString() {
        return toText();
    }

}
