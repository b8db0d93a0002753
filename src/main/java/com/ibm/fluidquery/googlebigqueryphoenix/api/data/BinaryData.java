/*
 * Holds one named binary column value together with a SQL type chosen by the caller, and renders
 * it three ways. JSON gets quoted Base64 text, toString gets name:type:Base64, and ByteBuilder
 * gets a tagged, length-prefixed byte form. writeTo and the static writers share that byte layout,
 * so other code can emit the same encoding without an instance.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.data;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ByteBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.Base64Codec;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;

public class BinaryData extends DataValue implements ValueColumn {
    private com.ibm.fluidquery.googlebigqueryphoenix.api.type.BinaryData value;
    /**
     * Unlike the other value classes here, the type is not fixed by the class; it is set in the
     * constructor and returned by getType.
     */
    private SqlType type;

    BinaryData(String name, SqlType type, com.ibm.fluidquery.googlebigqueryphoenix.api.type.BinaryData value) {
        super(name);
        this.value = value;
        this.type = type;
    }

    @Override
    public SqlType getType() {
        return this.type;
    }

    public com.ibm.fluidquery.googlebigqueryphoenix.api.type.BinaryData getBinary() {
        return this.value;
    }

    @Override
    public StringBuilder appendJson(StringBuilder b, boolean nested) {
        if (nested) {
            appendNamedJson(b);
        }
        byte[] bytes = ((com.ibm.fluidquery.googlebigqueryphoenix.sql.types.BinaryData) this.value).getBytes();
        b.append('\"').append(Base64Codec.encode(bytes)).append('\"');
        return b;
    }

    @Override
    public String toString() {
        return this.name + ":" + this.type.name() + ":" + Base64Codec.encode(((com.ibm.fluidquery.googlebigqueryphoenix.sql.types.BinaryData) this.value).getBytes());
    }

    /**
     * getLength is narrowed to int before use, so the length written is the low 32 bits of the
     * reported length.
     */
    public static final void writeBinary(ByteBuilder b, com.ibm.fluidquery.googlebigqueryphoenix.api.type.BinaryData value) {
        writeBytes(b, (int) value.getLength(), value.getBytes());
    }

    /**
     * The layout is a tag byte, the int length, then bytes 0 to len-1. With len 3 and a 5-byte
     * array, only the first three bytes are written.
     */
    public static final void writeBytes(ByteBuilder b, int len, byte[] bytes) {
        b.appendByte((byte) 120);
        b.appendInt(len);
        b.appendBytesRange(bytes, 0, len);
    }

    @Override
    public void writeTo(ByteBuilder b) {
        writeBinary(b, this.value);
    }

    @Override
    public Object getValue() {
        return getBinary();
    }
}
