/*
 * Holds a named date as a TimestampValue. JSON gets the value's raw text in quotes, and the byte
 * form gets a tagged count of whole days. Only whole days survive in the byte form, so the time of
 * day is lost there.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.data;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ByteBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TimestampValue;

public class DateData extends DataValue implements ValueColumn {
    private TimestampValue value;

    DateData(String name, TimestampValue value) {
        super(name);
        this.value = value;
    }

    @Override
    public SqlType getType() {
        return SqlType.Date;
    }

    public TimestampValue getDate() {
        return this.value;
    }

    @Override
    public StringBuilder appendJson(StringBuilder b, boolean nested) {
        if (nested) {
            appendNamedJson(b);
        }
        // JSON uses getRawText, whereas the timestamp value uses getFormatted.
        b.append('\"').append(this.value.getRawText()).append('\"');
        return b;
    }

    @Override
    public String toString() {
        return this.name + ":Date:" + this.value;
    }

    public static final void writeDate(ByteBuilder b, TimestampValue date) {
        b.appendByte((byte) 100);
        // Seconds are divided by 86400 with integer division, which truncates toward zero: 172800
        // gives day 2, and -3600 gives day 0, not -1.
        b.appendInt((int) (date.getEpochSeconds() / 86400L));
    }

    @Override
    public void writeTo(ByteBuilder b) {
        writeDate(b, this.value);
    }

    @Override
    public Object getValue() {
        return getDate();
    }
}
