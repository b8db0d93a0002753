/*
 * Parses date column text into timestamp values. With no column format, text shaped like a
 * year-month-day date goes to DateTimeParser, and anything else falls through to the inherited
 * DateHandler parse. With a format, DateType applies that format instead. A ParseException yields
 * null when the column ignores errors or its type info is unsigned, and a field syntax error
 * otherwise.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type;

import com.ibm.fluidquery.googlebigqueryphoenix.api.TypedColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TimestampValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.convert.DateTimeParser;

import java.text.ParseException;
import java.util.regex.Pattern;

/**
 * Parser for date columns.
 */
public class ColumnarResult extends DateHandler {
    public static final ColumnarResult INSTANCE3 = new ColumnarResult();

    /**
     * Accepts a four-digit year and a month of 1 to 12 with an optional leading zero, followed by
     * a day; because matches() needs the whole string to fit, text with anything after the day
     * goes to the inherited parse.
     */
    private static final Pattern DATE_PATTERN = Pattern.compile("[0-9][0-9][0-9][0-9]-(0?[1-9]|1[012])-(0[1-9]?|[12][0-9]|3[01])");

    @Override
    public TimestampValue parse(Object o, TypedColumn column, RequestContext context)
            throws PhoenixException {
        final String format = column.getFormatting();
        try {
            if (format == null) {
                if (matchesDatePattern((String) o)) {
                    return ValueFactory.millisToTimestampValue(DateTimeParser.parseMillis((String) o));
                }
                return super.parse(o, column, context);
            }
            return ValueFactory.millisToTimestampValue(DateType.parseWithFormat((String) o, context, format));
        } catch (ParseException e) {
            if (column.isIgnoreErrors() ||
                    column.getTypeInfo().isUnsigned()) {
                return null;
            }
            throw PhoenixError.fieldSyntaxError(context, column, e, null);
        }
    }

    private static boolean matchesDatePattern(String value) {
        return value != null &&
                DATE_PATTERN.matcher(value).matches();
    }

    /**
     * Only casts its arguments and delegates to the typed parse, so wrong argument types fail with
     * ClassCastException.
     */
    @Override
    public Object parse(Object value, Object column, Object context)
            throws PhoenixException {
        return parse(value, (TypedColumn) column, (RequestContext) context);
    }
}

// End ColumnarResult.java
