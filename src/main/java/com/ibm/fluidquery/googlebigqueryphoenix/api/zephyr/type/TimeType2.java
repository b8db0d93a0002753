/*
 * Parses time-of-day values for columns. With no column format, a string matching ISO_TIME_PATTERN
 * goes to TimeType.parseTime, and anything else goes to the inherited TimeType parse. With a
 * format, DateType.parseWithFormat produces epoch milliseconds that become a TimeValue. A
 * ParseException gives null for columns that ignore errors or are unsigned, and a field syntax
 * error otherwise.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.TypedColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TimeValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFactory;

import java.text.ParseException;
import java.util.regex.Pattern;

public class TimeType2 extends TimeType {
    public static final TimeType2 INSTANCE5 = new TimeType2();
    /**
     * Hour 0-23 with an optional leading zero, minutes and seconds, an optional signed offset,
     * then any trailing text.
     */
    private static final Pattern ISO_TIME_PATTERN = Pattern.compile("(0?[0-9]|1[0-9]|2[0-3]):[0-5][0-9]:[0-5][0-9]([-+][01][0-9]:?[0-5][0-9])?.*");

    public TimeType2() {
    }

    @Override
    public TimeValue parse(Object value, TypedColumn type, RequestContext context) throws PhoenixException {
        String format = type.getFormatting();
        try {
            if (format == null) {
                if (isTimeString((String) value)) {
                    // The formatting passed here is null, because this branch runs only when no
                    // format is set.
                    return TimeType.parseTime((String) value, type.getFormatting(), type.isIgnoreErrors());
                }
                return super.parse(value, type, context);
            } else {
                // Date fields absent from the format stay at the epoch, so "H:i:s" yields
                // milliseconds counted from the epoch's first midnight.
                return ValueFactory.millisToTimeValue(DateType.parseWithFormat((String) value, context, format));
            }
        } catch (ParseException e) {
            if (type.isIgnoreErrors() || type.getTypeInfo().isUnsigned()) {
                return null;
            }
            throw PhoenixError.fieldSyntaxError(context, type, e, null);
        }
    }

    private static boolean isTimeString(String value) {
        return value != null && ISO_TIME_PATTERN.matcher(value).matches();
    }

}
