/*
 * Converts a typed column value into a TimestampValue, choosing a parse path by the value's SQL
 * type. Numbers are scaled by the TimestampFactor session option and split into seconds and
 * nanoseconds. Strings are tried as a number, then as a /Date(ms±hhmm)/ literal, then through
 * TimestampHandler with the column's formatting, while date and timestamp values pass through.
 * Types listed as unconvertible (small integers, booleans, times, intervals, binaries and
 * structured types) are logged as illegal and yield null, as do strings whose parse throws. A
 * non-null result with more fraction digits than the requested scale is then rounded, floored or
 * rejected according to the DecimalRoundingMethod option.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.convert;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.TypedColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.AsyncLogBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.DataValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.ValueColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TimestampValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type.TimestampHandler;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Types;
import java.util.regex.Pattern;

public class TimestampConverter extends BaseConverter {
    private static final TimestampConverter INSTANCE = new TimestampConverter();

    /**
     * Accepts an optional sign, digits with an optional point that must be followed by at least
     * one digit, and an optional exponent: "12", "-0.5", ".5" and "1e3" match, "1." does not.
     */
    private static final Pattern DECIMAL_PATTERN = Pattern.compile("[-+]?[0-9]*\\.?[0-9]+([eE][+-]?[0-9]+)?");
    /**
     * Matches /Date(millis)/ with an optional signed hhmm zone, as in /Date(1500+0130)/; group 1
     * is the millisecond count and group 2 the signed zone.
     */
    public static final Pattern DATE_PATTERN = Pattern.compile("/Date\\((-?[0-9]+)([+-][0-9]+)?\\)/");
    private static final BigDecimal NANOS_PER_SECOND = new BigDecimal(1000000000);
    /**
     * Entry scale-1 is 10^(9-scale), the step that truncates nanos to scale digits in
     * parseFractional; scale 3 uses 1000000.
     */
    private static final int[] DIVISORS = {
            100000000,
            10000000,
            1000000,
            100000,
            10000,
            1000,
            100,
            10
    };

    private TimestampConverter() {
    }

    public static TimestampConverter getInstance() {
        return INSTANCE;
    }

    /**
     * Returns null when the value cannot be converted. value must be a ValueColumn because it is
     * cast before the switch, and a negative scale skips the precision check at the end.
     */
    public TimestampValue toTimestamp(RequestContext ctx, ColumnMetadata meta, DataValue value, long length, int scale) {
        SqlType type;
        TimestampValue result;
        ValueColumn vc;
        long v;
        String s;
        String format;
        boolean oldFormat;

        type = value.getType();
        vc = (ValueColumn) value;
        result = null;
        switch (type) {
            case Numeric:
            case Decimal:
            case Double:
            case Real:
            case Float: {
                //noinspection ConstantConditions
                v = ctx.getSessionOptions().getLong("TimestampFactor");
                // The factor is applied inside parseFractional, so 1.5 with factor 1000 becomes
                // 1500 seconds.
                result = parseFractional(meta, type, vc.getValue().toString(), scale, v);
                break;
            }
            case Integer: {
                int vi;
                vi = (int) vc.getValue();
                // An Integer is taken as whole seconds after the factor, with zero nanos; factor
                // -1000 turns 5500 into 5.
                result = ValueFactory.create(applyFactor(ctx, vi), 0, getMaxScale(ctx));
                break;
            }
            case BigInt: {
                long vx;
                vx = (long) vc.getValue();
                vx = applyFactor(ctx, vx);
                // BigInt is read as milliseconds after the factor; 1500 gives 1 second and
                // 500000000 nanos. A negative remainder borrows a second.
                result = ValueFactory.create(Math.floorDiv(vx, 1000L), (int) Math.floorMod(vx, 1000L) * 1000000, getMaxScale(ctx));
                break;
            }
            case VarChar:
            case Char:
            case NVarChar:
            case Clob:
            case LongVarChar:
            case VarCharIgnoreCase: {
                // When extractMatch gives nothing to parse, result stays null and nothing is
                // logged.
                s = extractMatch(meta, vc);
                if (!TextUtils.isEmpty(s)) {
                    // A quoted datetime'...' or dateTimeOffset'...' literal is unwrapped by
                    // dropping its 9- or 15-character prefix and the closing quote. It then goes
                    // straight to TimestampHandler, without the numeric or /Date()/ checks.
                    if ((s.length() > 0) && (s.charAt(s.length() - 1) == '\'') && s.startsWith("datetime'"))
                        s = s.substring(9, s.length() - 1);
                    else if ((s.length() > 0) && (s.charAt(s.length() - 1) == '\'') && s.startsWith("dateTimeOffset'"))
                        s = s.substring(15, s.length() - 1);
                    else {
                        // A plain number or a /Date()/ literal is handled here, and the break
                        // leaves the whole switch so TimestampHandler is skipped; any other string
                        // falls through to it.
                        if (DECIMAL_PATTERN.matcher(s).matches()) {
                            v = ctx.getSessionOptions().getLong("TimestampFactor");
                            result = parseFractional(meta, type, s, scale, v);
                            break;
                        }
                        else if (DATE_PATTERN.matcher(s).matches()) {
                            result = parseJsonDate(s);
                            break;
                        }
                    }
                    try {
                        format = null;
                        oldFormat = false;
                        // Without metadata the handler gets a null format and false for the flag
                        // taken from isIgnoreErrors.
                        if (meta != null) {
                            TypedColumn spec = (TypedColumn) meta.getColumnSpec();
                            format = spec.getFormatting();
                            oldFormat = spec.isIgnoreErrors();
                        }
                        result = TimestampHandler.parseTimestamp(s, Types.TIMESTAMP, format, oldFormat);
                    }
                    catch (Exception ignore) {
                        // A parse failure is logged with the exception's simple class name and
                        // yields null instead of propagating.
                        result = null;
                        logConversionError(meta, type, SqlType.Timestamp, vc.getValue(), ignore.getClass().getSimpleName());
                    }
                }
                break;
            }
            case TimestampWithTimeZone:
            case Date:
            case Timestamp: {
                // Date and timestamp values already hold a TimestampValue and are returned as they
                // are.
                result = (TimestampValue) vc.getValue();
                break;
            }
            case TinyInt:
            case SmallInt:
            case Bit:
            case Boolean:
            case TimeWithTimeZone:
            case IntervalDay:
            case IntervalMonth:
            case IntervalYear:
            case IntervalYearToMonth:
            case IntervalHour:
            case IntervalMinute:
            case IntervalSecond:
            case IntervalDayToHour:
            case IntervalDayToMinute:
            case IntervalDayToSecond:
            case IntervalHourToMinute:
            case IntervalHourToSecond:
            case IntervalMinuteToSecond:
            case Time:
            case LongVarBinary:
            case VarBinary:
            case Binary:
            case Blob:
            case Raw:
            case GUID:
            case UDT:
            case Map:
            case List:
            case Set:
            case Hierarchy:
            case Position:
            case JSON:
            case Tuple:
            case Row: {
                // These types have no timestamp reading, so the attempt is logged and result stays
                // null.
                logIllegalConversion(meta, type, SqlType.Timestamp, vc.getValue());
                break;
            }
        }
        if (result != null) {
            // Precision is enforced only for a non-negative target scale; fracLength is the digit
            // count that fractionDigits derives from the result's own scale.
            int fracLength = fractionDigits(result.getScale());
            if ((scale >= 0) && (fracLength > scale)) {
                v = ctx.getSessionOptions().getInteger("DecimalRoundingMethod");
                long seconds = result.getEpochSeconds();
                int offsetSeconds = result.getOffset();
                // Method 1 rounds half-even, 2 floors and 3 rejects the value with error 9968; any
                // other option value keeps the result unchanged and unlogged.
                switch ((int) v) {
                    case 1: {
                        int k = roundNanos(scale, seconds, result.getScale(), RoundingMode.HALF_EVEN);
                        // Rounding up can reach 1000000000 nanos, which is carried into one more
                        // second so that nanos stay below a second.
                        if (k >= 1000000000) {
                            seconds++;
                            k -= 1000000000;
                        }
                        // The rebuilt value keeps the original offset, and the truncation is
                        // logged.
                        result = ValueFactory.create(seconds, k, offsetSeconds);
                        logTruncation(meta, type, SqlType.Timestamp, vc.getValue(), result, false);
                        break;
                    }
                    case 2: {
                        int k = roundNanos(scale, seconds, result.getScale(), RoundingMode.FLOOR);
                        result = ValueFactory.create(seconds, k, offsetSeconds);
                        logTruncation(meta, type, SqlType.Timestamp, vc.getValue(), result, false);
                        break;
                    }
                    case 3: {
                        throw PhoenixError.createErrorByCodeWithArgs(9968, SqlType.Timestamp.toString(), scale);
                    }
                }
            }
        }
        // Tracing runs for every outcome, null results included.
        AsyncLogBuilder asyncLog = ctx.getRowTracer();
        if (asyncLog.isTraceEnabled()) {
            logConversion(asyncLog, type, vc, value, (result == null ? null : result.toString()), "PxTimestamp");
        }
        return result;
    }

    /**
     * A factor below -1 divides by its magnitude with integer truncation toward zero, a factor
     * above 1 multiplies, and -1, 0 and 1 leave the value alone. For example, factor 1000 turns 5
     * into 5000, and factor -1000 turns 5999 into 5.
     */
    private long applyFactor(RequestContext ctx, long value) {
        //noinspection ConstantConditions
        long v = ctx.getSessionOptions().getLong("TimestampFactor");
        if (v < -1)
            value = value / -v;
        else if (v > 1)
            value = value * v;
        return value;
    }

    /**
     * Any exception, including a malformed number or a division with no exact decimal result such
     * as 1 divided by 3, is logged and gives null.
     */
    private static TimestampValue parseFractional(ColumnMetadata meta, SqlType type, String s, int scale, long factor) {
        BigDecimal bd;
        long seconds;
        int nanos;
        TimestampValue result;
        int divisor;

        try {
            bd = new BigDecimal(s);
            if ((factor < -1) || (factor > 1)) {
                if (factor < 0)
                    bd = bd.divide(BigDecimal.valueOf(-factor));
                else
                    bd = bd.multiply(BigDecimal.valueOf(factor));
            }
            // longValue truncates toward zero, so -1.25 gives seconds -1 and nanos -250000000; the
            // adjustment below borrows a second to give -2 and 750000000.
            seconds = bd.longValue();
            nanos = bd.subtract(BigDecimal.valueOf(seconds)).multiply(NANOS_PER_SECOND).intValue();
            if (nanos < 0) {
                nanos += 1000000000;
                seconds--;
            }
            // Scales 1 to 8 truncate nanos (they do not round) to that many digits, so scale 3
            // turns 123456789 into 123000000. Scale 0 drops the nanos, and any other scale keeps
            // all nine digits.
            switch (scale) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8: {
                    divisor = DIVISORS[scale - 1];
                    nanos = nanos / divisor * divisor;
                    break;
                }
                case 0: {
                    nanos = 0;
                    break;
                }
            }
            // The result always carries offset 0.
            result = ValueFactory.create(seconds, nanos, 0);
        }
        catch (Exception ignore) {
            logConversionError(meta, type, SqlType.Timestamp, s, ignore.getClass().getSimpleName());
            result = null;
        }
        return result;
    }

    /**
     * Expects a string already matched by DATE_PATTERN: index 6 is just past "/Date(", and the
     * last two characters ")/" are excluded.
     */
    static TimestampValue parseJsonDate(String s) {
        int i = 6;
        int epochLength = s.length() - 2;
        char ch = ' ';
        int sign = 1;
        if (s.charAt(i) == '-') {
            sign = -1;
            i++;
        }
        long v = 0;
        // The loop stops at the first non-digit and leaves it in ch, so a '+' or '-' there signals
        // a zone; with no zone, ch ends as the last digit.
        for (; i < epochLength; i++) {
            ch = s.charAt(i);
            if ((ch >= '0') && (ch <= '9'))
                v = (v * 10) + ch - '0';
            else
                break;
        }
        v *= sign;
        sign = 0;
        if (ch == '+')
            sign = 1;
        else if (ch == '-')
            sign = -1;
        int offsetSeconds = 0;
        if (sign != 0) {
            for (i++; i < epochLength; i++) {
                char zch = s.charAt(i);
                if ((zch >= '0') && (zch <= '9'))
                    offsetSeconds = (offsetSeconds * 10) + zch - '0';
                else
                    break;
            }
            // The hhmm digits become seconds: +0530 gives 5*3600 + 30*60 = 19800, and -0130 gives
            // -5400.
            offsetSeconds = (offsetSeconds / 100 * 3600 + offsetSeconds % 100 * 60) * sign;
        }

        long seconds;
        int nanos;

        // Millis are split with a borrow for negatives: -1500 gives seconds -1 and nanos
        // -500000000, adjusted to -2 and 500000000.
        seconds = v / 1000;
        nanos = (int) (v % 1000) * 1000000;
        if (nanos < 0) {
            nanos += 1000000000;
            seconds--;
        }
        return ValueFactory.create(seconds, nanos, offsetSeconds);
    }

    @Override
    public Object convertValue(RequestContext ctx, ColumnMetadata meta, DataValue value, long length, int scale) {
        return toTimestamp(ctx, meta, value, length, scale);
    }
}
