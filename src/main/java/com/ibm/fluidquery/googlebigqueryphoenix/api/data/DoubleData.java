/*
 * Holds a named primitive double and emits it as an unquoted JSON number, a name:Double:value
 * string, or a tag byte followed by the raw IEEE 754 bits.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.data;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ByteBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;

public class DoubleData extends DataValue implements ValueColumn {
    private double value;

    DoubleData(String name, double value) {
        super(name);
        this.value = value;
    }

    @Override
    public SqlType getType() {
        return SqlType.Double;
    }

    public Double getDouble() {
        return this.value;
    }

    @Override
    public StringBuilder appendJson(StringBuilder b, boolean nested) {
        if (nested) {
            appendNamedJson(b);
        }
        // StringBuilder.append(double) follows Double.toString, so 1e10 is written as 1.0E10 and 2
        // as 2.0.
        b.append(this.value);
        return b;
    }

    @Override
    public String toString() {
        return this.name + ":Double:" + this.value;
    }

    public static final void writeDouble(ByteBuilder b, double value) {
        b.appendByte((byte) 102);
        // doubleToRawLongBits keeps the exact bit pattern, including any NaN payload; 1.0 becomes
        // 0x3FF0000000000000.
        b.appendLong(Double.doubleToRawLongBits(value));
    }

    @Override
    public void writeTo(ByteBuilder b) {
        writeDouble(b, this.value);
    }

    @Override
    public Object getValue() {
        return getDouble();
    }
}
