/*
 * Holds a named BigDecimal and writes it as an unquoted JSON number, a name:Decimal:text string,
 * or a tagged, length-prefixed text form for the byte builder. All three forms use toPlainString,
 * so no output carries exponent notation.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.data;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ByteBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;

import java.math.BigDecimal;

public class DecimalData extends DataValue implements ValueColumn {
    private BigDecimal value;

    DecimalData(String name, BigDecimal value) {
        super(name);
        this.value = value;
    }

    @Override
    public SqlType getType() {
        return SqlType.Decimal;
    }

    public BigDecimal getDecimal() {
        return this.value;
    }

    @Override
    public StringBuilder appendJson(StringBuilder b, boolean nested) {
        if (nested) {
            appendNamedJson(b);
        }
        // The number is unquoted, and toPlainString turns 1E+3 into 1000.
        b.append(this.value.toPlainString());
        return b;
    }

    @Override
    public String toString() {
        return this.name + ":Decimal:" + this.value.toPlainString();
    }

    /**
     * The layout is a tag byte, the text length in chars, then the text, so 1E+3 is written as the
     * length 4 followed by 1000.
     */
    public static final void writeDecimal(ByteBuilder b, BigDecimal value) {
        b.appendByte((byte) 110);
        String str = value.toPlainString();
        b.appendInt(str.length());
        b.appendText(str);
    }

    @Override
    public void writeTo(ByteBuilder b) {
        writeDecimal(b, this.value);
    }

    @Override
    public Object getValue() {
        return getDecimal();
    }
}
