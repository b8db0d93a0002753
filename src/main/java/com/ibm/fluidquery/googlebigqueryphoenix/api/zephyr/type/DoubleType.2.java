package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type;

import com.ibm.fluidquery.googlebigqueryphoenix.api.ColumnInfo;
import com.ibm.fluidquery.googlebigqueryphoenix.api.ConversionContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.ConversionErrors;
import com.ibm.fluidquery.googlebigqueryphoenix.api.TypeConversionException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.LiteralStyle;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFormatter;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.Values;

import java.math.BigDecimal;

/**
 * Parser and formatter for double columns.
 */
public class DoubleType extends BaseType {

    public static final DoubleType INSTANCE = new DoubleType();

    public Double parseDouble(Object o, ColumnInfo column, ConversionContext context)
            throws TypeConversionException {
        try {
            // A null input throws NullPointerException here, which the catch below does not
            // handle; only NumberFormatException from unparseable text is caught.
            final double d = Double.parseDouble((String) o);
            // Both 0.0 and -0.0 compare equal to 0, so negative zero is folded into the shared
            // zero value.
            if (d == 0) {
                return Values.ZERO_DOUBLE;
            }
            return d;
        } catch (NumberFormatException e) {
            // In lenient mode, or when parse errors are ignored, an unparseable value becomes null
            // instead of failing the conversion.
            if (column.isLenient() ||
                    column.getOptions().ignoreParseErrors()) {
                return null;
            }
            throw ConversionErrors.create(context, column, e, null);
        }
    }

    public String toText(Double value, ColumnInfo column, ConversionContext context)
            throws TypeConversionException {
        return Double.toString(toDoubleValue(value, column, context));
    }

    public String toLiteral(Double value, ColumnInfo column, ConversionContext context)
            throws TypeConversionException {
        // TYPED and PLAIN share the special-value spellings and the plain-decimal form; only TYPED
        // adds a suffix.
        if (column.getOptions().getLiteralStyle() == LiteralStyle.TYPED ||
                column.getOptions().getLiteralStyle() == LiteralStyle.PLAIN) {
            if (value == null) {
                return "null";
            }
            if (value.isNaN()) {
                return "NaN";
            }
            // Boxed Double is unboxed for this comparison, so it compares values, not references.
            if (value == Double.NEGATIVE_INFINITY) {
                return "-INF";
            }
            if (value == Double.POSITIVE_INFINITY) {
                return "INF";
            }
            // Format as a literal number without an exponent
            String s = new BigDecimal(value.toString()).toPlainString();
            if (column.getOptions().getLiteralStyle() == LiteralStyle.TYPED) {
                s += 'd';
            }
            return s;
        } else {
            // Other literal styles use Java's default rendering, which may include an exponent and
            // spells infinities "Infinity".
            return Double.toString(value);
        }
    }

    public String formatDouble(Double value, ColumnInfo column, ConversionContext context)
            throws TypeConversionException {
        return ValueFormatter.format(value);
    }

    @Override
    public Object formatValue(Object value, ColumnInfo column, ConversionContext context)
            throws TypeConversionException {
        return toLiteral((Double) value, column, context);
    }

    @Override
    public Object toText(Object v, ColumnInfo column, ConversionContext context)
            throws TypeConversionException {
        return toText((Double) v, column, context);
    }

    @Override
    public String convertToDisplay(Object value, Object column, Object context)
            throws TypeConversionException {
        return formatDouble((Double) value, (ColumnInfo) column, (ConversionContext) context);
    }

    @Override
    public Object convertToLiteral(Object value, Object column, Object context)
            throws TypeConversionException {
        return toLiteral((Double) value, (ColumnInfo) column, (ConversionContext) context);
    }

    @Override
    public Object convertToText(Object value, Object column, Object context)
            throws TypeConversionException {
        return toText((Double) value, (ColumnInfo) column, (ConversionContext) context);
    }

    @Override
    public Object convert(Object value, Object column, Object context)
            throws TypeConversionException {
        return parseDouble(value, (ColumnInfo) column, (ConversionContext) context);
    }
}

// End DoubleType.java
