/*
 * Holds a named TimestampValue and writes it as its formatted text in quotes for JSON, or as a tag
 * byte, epoch seconds and nanos for the byte form. Seconds and nanos are kept separate, which
 * preserves the sub-second precision that the date value's whole-day form drops.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.data;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ByteBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TimestampValue;

public class TimestampData extends DataValue implements ValueColumn {
    private TimestampValue value;

    TimestampData(String name, TimestampValue value) {
        super(name);
        this.value = value;
    }

    @Override
    public SqlType getType() {
        return SqlType.Timestamp;
    }

    public TimestampValue getTimestamp() {
        return this.value;
    }

    @Override
    public StringBuilder appendJson(StringBuilder b, boolean nested) {
        if (nested) {
            appendNamedJson(b);
        }
        b.append('\"').append(this.value.getFormatted()).append('\"');
        return b;
    }

    @Override
    public String toString() {
        return this.name + ":Timestamp:" + this.value;
    }

    /**
     * The layout is the tag byte, a long of epoch seconds, then an int of nanos, in that order.
     */
    public static final void writeTimestamp(ByteBuilder b, TimestampValue ts) {
        b.appendByte((byte) 109);
        b.appendLong(ts.getEpochSeconds());
        b.appendInt(ts.getNanos());
    }

    @Override
    public void writeTo(ByteBuilder b) {
        writeTimestamp(b, this.value);
    }

    @Override
    public Object getValue() {
        return getTimestamp();
    }
}
