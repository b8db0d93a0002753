/*
 * Converts a source value to a BigDecimal for a target column of a given precision and scale,
 * through one shared instance from getInstance, with convertValue forwarding to toDecimal.
 * toDecimal first maps the source type to a BigDecimal and then applies two steps in order. A
 * precision check drops values with too many digits, and a scale step pads the value or rounds it
 * by the DecimalRoundingMethod session option. Precision 68 and scale 34 act as a default size
 * that changes how doubles are built and whether the scale is padded. The row tracer records the
 * plain-string result when enabled.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.convert;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.AsyncLogBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.DataValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.ValueColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Conversion routine for the SQL Decimal data type.
 */
public class DecimalConverter
    extends BaseConverter
{
    private static final DecimalConverter instance = new DecimalConverter();

    /**
     * A target with this precision, or with scale 34, is treated as the default size by the Double
     * case and by the padding rule.
     */
    private final int defaultPrecision = 68;
    private final int defaultScale = 34;

    private DecimalConverter()
    {
    }

    public static DecimalConverter getInstance()
    {
        return instance;
    }

    /**
     * Convert a data value to a 'decimal' value.
     * 
     * @param reqCtx request context
     * @param col column metadata for the source data value (can be 'null')
     * @param value source data value
     * @param targetPrecision length of the target column (0 for unbounded)
     * @param targetScale scale of the target column (-1 if not set)
     * @return decimal value ('null' if no conversion possible)
     */
    public BigDecimal toDecimal(
        RequestContext reqCtx,
        ColumnMetadata col,
        DataValue value,
        long targetPrecision,
        int targetScale)
    {
        SqlType type = value.getType();
        ValueColumn valueColumn = (ValueColumn)value;
        BigDecimal bd = null;
        // Read once per call; it decides whether the precision check also counts fraction digits
        // beyond the target scale.
        boolean roundingEnforced = isDecimalDoubleRoundingEnforced(reqCtx);

        switch (type) {
            case BigInt: {
                long value1 = ((Long)valueColumn.getValue()).longValue();
                bd = new BigDecimal(value1);
                break;
            }
            case Bit:
            case Boolean: {
                // True maps to 1 and false to 0.
                bd = ((Boolean)valueColumn.getValue()).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
                break;
            }
            case Row:
            case UDT:
            case Tuple:
            case Set:
            case List:
            case Map:
            case Hierarchy:
            case Binary:
            case Blob:
            case GUID:
            case JSON:
            case Raw:
            case IntervalDay:
            case IntervalDayToHour:
            case IntervalDayToMinute:
            case IntervalDayToSecond:
            case IntervalHour:
            case IntervalHourToMinute:
            case IntervalHourToSecond:
            case IntervalMinute:
            case IntervalMinuteToSecond:
            case IntervalMonth:
            case IntervalSecond:
            case IntervalYear:
            case IntervalYearToMonth:
            case Position:
            case LongVarBinary: 
            case VarBinary: 
            case Date: 
            case Time: 
            case TimeWithTimeZone: 
            case Timestamp: 
            case TimestampWithTimeZone: {
                logIllegalConversion(col, type, SqlType.Decimal, valueColumn.getValue());
                break;
            }
            case Char:
            case LongVarChar:
            case NVarChar:
            case VarChar:
            case VarCharIgnoreCase:
            case Clob: {
                // A trailing 'm' or 'M' is stripped before parsing, so '12.5m' parses as 12.5;
                // null text is skipped, and text that BigDecimal rejects is logged and gives null.
                String d = extractMatch(col, valueColumn);
                if (d != null) {
                    int len = d.length();
                    if (len > 0 && (d.charAt(len - 1) == 'm' || d.charAt(len - 1) == 'M')) {
                        d = d.substring(0, len - 1);
                    }
                    try {
                        bd = new BigDecimal(d);
                    }
                    catch (NumberFormatException e) {
                        // The parser's message is logged as the detail.
                        logConversionError(col, type, SqlType.Decimal, valueColumn.getValue(), e.getMessage());
                    }
                }
                break;
            }
            case Decimal:
            case Numeric: {
                bd = (BigDecimal)valueColumn.getValue();
                break;
            }
            case Double:
            case Float:
            case Real: {
                // For the default size, the double is rounded to 34 significant digits by
                // DECIMAL128; otherwise its exact binary value is kept, so 0.1 becomes
                // 0.1000000000000000055511151231257827021181583404541015625 and the scale step
                // must round it.
                if (targetPrecision == defaultPrecision || targetScale == defaultScale) {
                    bd = new BigDecimal(((Double)valueColumn.getValue()).doubleValue(), MathContext.DECIMAL128);
                } else {
                    bd = new BigDecimal(((Double)valueColumn.getValue()).doubleValue());
                }

                break;
            }
            case Integer:
            case SmallInt:
            case TinyInt: {
                int value1 = ((Integer)valueColumn.getValue()).intValue();
                bd = new BigDecimal(value1);
                break;
            }
        }

        // check precision; unless rounding is enforced, the fraction digits beyond the scale are
        // left to the scale step below, so only the digits up to the scale must fit
        if (bd != null && targetPrecision > 0
                && (roundingEnforced ? bd : bd.setScale(Math.max(targetScale, 0), RoundingMode.DOWN)).precision() > targetPrecision) {
            // Example with precision 5, scale 2 and no enforced rounding: 1234.567 cuts to
            // 1234.56, which has 6 digits and is rejected, while 123.456 cuts to 123.45, which has
            // 5 and passes; a scale of -1 counts as 0 here.
            logTruncation(col, type, SqlType.Decimal, valueColumn.getValue(), bd, true);
            bd = null;
        }
        // check scale
        if (bd != null && targetScale >= 0) {
            // A smaller scale is padded with zeros, so 1.5 at scale 3 becomes 1.500, except at the
            // default precision or scale, where the value keeps its own scale.
            if (bd.scale() < targetScale && targetPrecision != defaultPrecision && targetScale != defaultScale) {
                bd = bd.setScale(targetScale);
            } else if (bd.scale() > targetScale) {
                // A larger scale is reduced according to the session's DecimalRoundingMethod; a
                // setting other than 1, 2 or 3 matches no case and leaves bd unchanged.
                int roundingMethod = reqCtx.getSessionOptions().getInteger("DecimalRoundingMethod");
                switch (roundingMethod) {
                    case 1: {
                        // round half even
                        BigDecimal rounded = bd.setScale(targetScale, RoundingMode.HALF_EVEN);
                        // Truncation is logged only when rounding changed the value: 2.345 at
                        // scale 2 becomes 2.34 and is logged, while 2.300 becomes 2.30 silently.
                        if (rounded.compareTo(bd) != 0) {
                            logTruncation(col, type, SqlType.Decimal, valueColumn.getValue(), rounded, false);
                        }
                        bd = rounded;
                        break;
                    }
                    case 2: {
                        // round toward negative infinity
                        BigDecimal rounded = bd.setScale(targetScale, RoundingMode.FLOOR);
                        if (rounded.compareTo(bd) != 0) {
                            logTruncation(col, type, SqlType.Decimal, valueColumn.getValue(), rounded, false);
                        }
                        bd = rounded;
                        break;
                    }
                    case 3: {
                        // fail if rounding would be needed
                        BigDecimal rounded = bd.setScale(targetScale, RoundingMode.HALF_EVEN);
                        if (rounded.compareTo(bd) != 0) {
                            // Error 9959 carries the target precision and scale, and throwing ends
                            // the conversion instead of returning null.
                            throw PhoenixError.createErrorByCodeWithArgs(9959, new Object[]{targetPrecision, targetScale});
                        }
                        bd = rounded;
                        break;
                    }
                }
            }
        }

        // toPlainString keeps exponent notation out of the trace, so 1E+3 is shown as 1000.
        AsyncLogBuilder logBuilder = reqCtx.getRowTracer();
        if (logBuilder.isTraceEnabled()) {
            logConversion(
                logBuilder,
                type,
                valueColumn,
                value,
                bd == null ? null : bd.toPlainString(),
                "PxDecimal"
            );
        }
        return bd;
    }

    @Override
    public Object convertValue(RequestContext reqCtx, ColumnMetadata col, DataValue value, long targetPrecision, int targetScale)
    {
    	return toDecimal(reqCtx, col, value, targetPrecision, targetScale);
    }
}
