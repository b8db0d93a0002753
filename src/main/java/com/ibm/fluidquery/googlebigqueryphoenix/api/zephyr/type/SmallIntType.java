package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.TypedColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFormatter;

/**
 * 16-bit signed integer (short) (range from -32,768 to 32,767).
 * Stored in a Java Integer.
 */
public class SmallIntType extends BaseType<Integer> {

    public static final SmallIntType INSTANCE = new SmallIntType();

    private static final long SMALLINT_MIN = -32768;
    private static final long SMALLINT_MAX = 32767;

    public SmallIntType() {
    }

    /**
     * Parse a smallint value and return as an Integer
     *
     * @param text the value
     * @param column if this is set then it is set in the column name (e.g. for an Error message)
     * @param context Request context
     * @return the value
     * @throws PhoenixException If the value doesn't parse or is out of range
     */
    public Integer parse(Object text, TypedColumn column, RequestContext context) throws PhoenixException {
        String value = (String) text;
        // Trim off any trailing zeros after the decimal point
        if (value.indexOf('.') > -1) {
            int endPos = value.length() - 1;
            while (endPos >= 0 && value.charAt(endPos) == '0')
                endPos--;
            if (value.charAt(endPos) == '.')
                value = value.substring(0, endPos);
        }
        long result;
        try {
            // Parsed as a long so that out-of-range values get a range error rather than a syntax
            // error.
            result = Long.valueOf(value);
        } catch (NumberFormatException e) {
            // Indexed or unsigned columns get null instead of a syntax error.
            if (column.isIgnoreErrors() || column.getTypeInfo().isUnsigned() ) {
                return null;
            }
            throw PhoenixError.fieldSyntaxError(context, column, e, null);
        }

        if (result < SMALLINT_MIN)
            throw context.getErrorFactory().rangeError(value, SMALLINT_MIN);
        if (result > SMALLINT_MAX)
            throw context.getErrorFactory().rangeError(value, SMALLINT_MAX);
        return ValueFactory.longToInteger(result);
    }

    public Object toText(Integer value, TypedColumn column, RequestContext context) throws PhoenixException {
        if (value < SMALLINT_MIN)
            throw context.getErrorFactory().rangeError(value, SMALLINT_MIN);
        if (value > SMALLINT_MAX)
            throw context.getErrorFactory().rangeError(value, SMALLINT_MAX);
        return Integer.toString(asInt(value, column, context));
    }

    /**
     * For null, OData 2 and OData 4 get the text "null" and the ELOQUA_MODE protocol gets an empty
     * string.
     */
    public Object formatValue(Integer value, TypedColumn column, RequestContext context) throws PhoenixException {
        if (value == null) {
            if (column.getTypeInfo().getProtocolVersion() == ColumnMetadata.ODATA2_MODE || column.getTypeInfo().getProtocolVersion() == ColumnMetadata.ODATA4_MODE)
                return "null";

            if (column.getTypeInfo().getProtocolVersion() == ColumnMetadata.ELOQUA_MODE)
                return "";
            return null;
        }

        if (value < SMALLINT_MIN)
            throw context.getErrorFactory().rangeError(value, SMALLINT_MIN);
        if (value > SMALLINT_MAX)
            throw context.getErrorFactory().rangeError(value, SMALLINT_MAX);

        return Integer.toString(value);
    }

    public String toLiteral(Integer value, TypedColumn column, RequestContext context) throws PhoenixException {
        return ValueFormatter.formatInteger(value);
    }

    @Override
    public int asInt(Object value, TypedColumn column, RequestContext context) throws PhoenixException {
        return (Integer) value;
    }

}
