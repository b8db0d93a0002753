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

}
