/*
 * Handles 8-bit integer column values, which are held as Integer but limited to the byte range
 * -128 to 127. parse trims an all-zero fraction, parses the text to a long and rejects values
 * outside that range. toText and formatValue repeat the range check before rendering. Parse
 * failures give null for ignore-errors or unsigned columns and raise a field syntax error
 * otherwise. asInt is overridden so a value is read through Number, whichever boxed integer type
 * holds it.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.TypedColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFormatter;

public class Int8Type extends BaseType<Integer> {
    public static final Int8Type INSTANCE = new Int8Type();

    /**
     * The bounds are long so the range test in parse compares the parsed long before it is
     * narrowed.
     */
    private static final long MIN_VALUE = Byte.MIN_VALUE; //-128L
    private static final long MAX_VALUE = Byte.MAX_VALUE; //127L

    @Override
    public Integer parse(Object value, TypedColumn column, RequestContext ctx) throws PhoenixException {
        // Trim all zeros in fraction
        String svalue = (String) value;
        // Example: "5.0" becomes "5", while a dot followed by a nonzero digit is left for
        // Long.valueOf to reject.
        int p = svalue.indexOf('.');
        if (p > -1) {
            for (p = svalue.length() - 1; p >= 0; p--) {
                if (svalue.charAt(p) != '0') break;
            }
            if (svalue.charAt(p) == '.') {
                svalue = svalue.substring(0, p);
            }
        }


        long l;
        try {
            l = Long.valueOf(svalue);
        } catch (NumberFormatException ignored) {
            // If ignore-errors or unsigned, return null on failure
            if (column.isIgnoreErrors() || column.getTypeInfo().isUnsigned()) {
                return null;
            }

            throw PhoenixError.fieldSyntaxError(ctx, column, ignored, null);
        }

        // Example: "200" parses fine but exceeds 127, so a range error reports the original input
        // and the bound.
        if (l < MIN_VALUE) {
            throw ctx.getErrorFactory().rangeError(value, MIN_VALUE);
        } else if (l > MAX_VALUE) {
            throw ctx.getErrorFactory().rangeError(value, MAX_VALUE);
        }
        return ValueFactory.toInteger(l);
    }

    @Override
    public Object toText(Integer value, TypedColumn column, RequestContext ctx) throws PhoenixException {
        if (value < MIN_VALUE) {
            throw ctx.getErrorFactory().rangeError(value, MIN_VALUE);
        } else if (value > MAX_VALUE) {
            throw ctx.getErrorFactory().rangeError(value, MAX_VALUE);
        }
        return Integer.toString(asInt(value, column, ctx));
    }

    @Override
    public Object formatValue(Integer value, TypedColumn column, RequestContext ctx) throws PhoenixException {
        if (value == null) {
            if (column.getTypeInfo().getProtocolVersion() == ColumnMetadata.ODATA2_MODE
                    || column.getTypeInfo().getProtocolVersion() == ColumnMetadata.ODATA4_MODE) {
            	return "null";
            }
            else if (column.getTypeInfo().getProtocolVersion() == ColumnMetadata.ELOQUA_MODE) {
                return "";
            }
        }
        // An Integer can hold values outside -128..127, so for example 300 is rejected here with a
        // range error instead of being written.
        if (value < MIN_VALUE) {
            throw ctx.getErrorFactory().rangeError(value, MIN_VALUE);
        } else if (value > MAX_VALUE) {
            throw ctx.getErrorFactory().rangeError(value, MAX_VALUE);
        }
        return Integer.toString(value);
    }

    @Override
    public String toLiteral(Integer value, TypedColumn column, RequestContext ctx) throws PhoenixException {
        return ValueFormatter.formatInteger(value);
    }

    /**
     * Anything that is not a Number fails the cast with a ClassCastException.
     */
    @Override
    public int asInt(Object value, TypedColumn column, RequestContext ctx) throws PhoenixException {
        // Values may arrive as Byte or as the Integer produced by parse
        return ((Number) value).intValue();
    }
}
