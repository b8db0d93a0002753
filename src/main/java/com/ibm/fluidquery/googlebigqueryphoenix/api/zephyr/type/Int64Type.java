/*
 * Converts 64-bit integer column values between text and Long. parse trims an all-zero fraction
 * before parsing. On failure it returns null for ignore-errors or unsigned columns and raises a
 * field syntax error otherwise. No range check is made beyond what Long.valueOf enforces.
 * formatValue chooses its output by protocol mode and adds an L suffix under OData 2.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.TypedColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFormatter;

public class Int64Type extends BaseType<Long> {
    public static final Int64Type INSTANCE = new Int64Type();

    @Override
    public Long parse(Object value, TypedColumn column, RequestContext ctx) throws PhoenixException {
        // Trim all zeros in fraction
        String svalue = (String) value;
        // This is the same trim as in the other integer types: "7.00" becomes "7", while "7.01" is
        // kept and rejected below.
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
            // Input outside the long range, such as "9223372036854775808", throws here and is
            // handled like any malformed text.
            l = Long.valueOf(svalue);
        } catch (NumberFormatException ignored) {
            // If ignore-errors or unsigned, return null on failure
            if (column.isIgnoreErrors() || column.getTypeInfo().isUnsigned()) {
                return null;
            }
            throw PhoenixError.fieldSyntaxError(ctx, column, ignored, null);
        }

        return ValueFactory.toLong(l);
    }

    @Override
    public Object toText(Long value, TypedColumn column, RequestContext ctx) throws PhoenixException {
        return Long.toString(asLong(value, column, ctx));
    }

    @Override
    public String formatValue(Long value, TypedColumn column, RequestContext ctx) throws PhoenixException {
        // OData 2 is checked before the null test, so it covers both cases: 42 becomes "42L" and
        // null becomes "null".
        if (column.getTypeInfo().getProtocolVersion() == ColumnMetadata.ODATA2_MODE) {
            return value == null ? "null" : Long.toString(value) + 'L';
        }
        // For other modes, null becomes "null" under OData 4 and an empty string under
        // ELOQUA_MODE.
        if (value == null) {
            if (column.getTypeInfo().getProtocolVersion() == ColumnMetadata.ODATA4_MODE) {
                return "null";
            }
            else if (column.getTypeInfo().getProtocolVersion() == ColumnMetadata.ELOQUA_MODE) {
                return "";
            }
        }
        return Long.toString(value);
    }

    @Override
    public String toLiteral(Long value, TypedColumn column, RequestContext ctx) throws PhoenixException {
        return ValueFormatter.formatLong(value);
    }
}
