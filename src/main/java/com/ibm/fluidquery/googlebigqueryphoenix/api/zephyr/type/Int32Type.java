/*
 * Converts 32-bit integer column values between text and Integer. parse drops an all-zero fraction
 * from the incoming string, parses it as a long and checks it against the int range before
 * narrowing; toText, formatValue and toLiteral turn an Integer back into text. Unparseable input
 * gives null when the column ignores errors or is unsigned, and a field syntax error otherwise.
 * Out-of-range numbers get a range error from the request context's error factory.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.TypedColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFormatter;

public class Int32Type extends BaseType<Integer> {
    public static final Int32Type INSTANCE = new Int32Type();

    /**
     * The bounds are long so the parsed long can be tested before it is narrowed to int.
     */
    private static final long MIN_VALUE = Integer.MIN_VALUE; //-2147483648L
    private static final long MAX_VALUE = Integer.MAX_VALUE; //2147483647L

    @Override
    public Integer parse(Object value, TypedColumn column, RequestContext ctx) throws PhoenixException {
        // Trim all zeros in fraction
        String svalue = (String) value;
        // Example: "42.000" becomes "42", while "42.5" is kept and then rejected by Long.valueOf.
        // Because a dot is present, the backward scan stops at the dot at the latest, so p never
        // goes below zero.
        int p = svalue.indexOf('.');
        if (p > -1) {
            for (p = svalue.length() - 1; p >= 0; p--) {
                if (svalue.charAt(p) != '0') break;
            }
            if (svalue.charAt(p) == '.') {
                svalue = svalue.substring(0, p);
            }
        }

        long lvalue;
        try {
            // Text beyond the long range fails here, so it takes the syntax-error path rather than
            // the range check.
            lvalue = Long.valueOf(svalue);
        } catch (NumberFormatException ignored) {
            // If ignore-errors or unsigned, return null on failure
            if (column.isIgnoreErrors() || column.getTypeInfo().isUnsigned()) {
                return null;
            }

            throw PhoenixError.fieldSyntaxError(ctx, column, ignored, null);
        }

        // Example: "3000000000" parses as a long but exceeds 2147483647, so a range error reports
        // the trimmed text and the bound.
        if (lvalue < MIN_VALUE) {
            throw ctx.getErrorFactory().rangeError(svalue, MIN_VALUE);
        } else if (lvalue > MAX_VALUE) {
            throw ctx.getErrorFactory().rangeError(svalue, MAX_VALUE);
        }
        return ValueFactory.toInteger(lvalue);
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
        // Null becomes "null" under OData 2 or 4 and an empty string under ELOQUA_MODE.
        if (value == null) {
            if (column.getTypeInfo().getProtocolVersion() == ColumnMetadata.ODATA2_MODE
                    || column.getTypeInfo().getProtocolVersion() == ColumnMetadata.ODATA4_MODE) {
                return "null";
            }
            else if (column.getTypeInfo().getProtocolVersion() == ColumnMetadata.ELOQUA_MODE) {
                return "";
            }
        }
        int ivalue = value;
        if (ivalue < MIN_VALUE) {
            throw ctx.getErrorFactory().rangeError(value, MIN_VALUE);
        } else if (ivalue > MAX_VALUE) {
            throw ctx.getErrorFactory().rangeError(value, MAX_VALUE);
        }
        return Integer.toString(value);

    }

    @Override
    public String toLiteral(Integer value, TypedColumn column, RequestContext ctx) throws PhoenixException {
        return ValueFormatter.formatInteger(value);
    }
}
