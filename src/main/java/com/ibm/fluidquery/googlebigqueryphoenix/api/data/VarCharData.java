/*
 * Holds a named string and renders it three ways. JSON gets quoted text through appendQuoted,
 * toString gets name:VarChar: with the text between « and », and the byte form is tagged and
 * length-prefixed.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.data;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ByteBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;

public class VarCharData extends DataValue implements ValueColumn {
    private String value;

    VarCharData(String name, String value) {
        super(name);
        this.value = value;
    }

    @Override
    public SqlType getType() {
        return SqlType.VarChar;
    }

    public String getString() {
        return this.value;
    }

    @Override
    public StringBuilder appendJson(StringBuilder b, boolean nested) {
        if (nested) {
            appendNamedJson(b);
        }
        // The date and timestamp values put their text between bare quote characters, but here the
        // text goes through appendQuoted instead.
        appendQuoted(b, this.value);
        return b;
    }

    @Override
    public String toString() {
        // The « » delimiters make leading or trailing spaces and empty strings visible in the
        // output.
        return this.name + ":VarChar:«" + this.value + "»";
    }

    /**
     * The length is String.length(), counted in UTF-16 units rather than bytes, so "héllo" writes
     * 5 whatever encoding appendText uses.
     */
    public static final void writeString(ByteBuilder b, String value) {
        b.appendByte((byte) 115);
        b.appendInt(value.length());
        b.appendText(value);
    }

    @Override
    public void writeTo(ByteBuilder b) {
        writeString(b, this.value);
    }

    @Override
    public Object getValue() {
        return getString();
    }
}
