/*
 * Represents a named boolean value that is always true. The class stores no flag, so getBoolean,
 * the JSON output, toString and the byte form are all fixed. The byte form is a single tag byte
 * with no payload.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.data;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ByteBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;

public class BooleanData extends DataValue implements ValueColumn {
    BooleanData(String name) {
        super(name);
    }

    @Override
    public SqlType getType() {
        return SqlType.Boolean;
    }

    public Boolean getBoolean() {
        return true;
    }

    @Override
    public StringBuilder appendJson(StringBuilder b, boolean nested) {
        if (nested) {
            appendNamedJson(b);
        }
        b.append("true");
        return b;
    }

    @Override
    public String toString() {
        return this.name + ":Boolean:true";
    }

    /**
     * Only the tag is written, so a reader learns the value from the tag alone.
     */
    public static final void writeBoolean(ByteBuilder b) {
        b.appendByte((byte) 49);
    }

    @Override
    public final void writeTo(ByteBuilder b) {
        writeBoolean(b);
    }

    @Override
    public Object getValue() {
        return getBoolean();
    }
}
