package com.ibm.fluidquery.googlebigqueryphoenix.convert;

import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.AsyncLogBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.DataValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.ValueColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;

import java.math.BigDecimal;

/**
 * Conversion routine for the Double data type.
 */
public class DoubleConverter
    extends BaseConverter
{
    /**
     * Single shared instance; the class keeps no per-call state.
     */
    private static final DoubleConverter instance = new DoubleConverter();

    private DoubleConverter()
    {
    }

    public static DoubleConverter getInstance()
    {
        return instance;
    }

    /**
     * Convert a data value to a 'double' value.
     * 
     * @param reqCtx request context
     * @param col column metadata for the source data value (can be 'null')
     * @param value source data value
     * @param targetPrecision length of the target column (0 for unbounded)
     * @param targetScale scale of the target column (-1 if not set)
     * @return double value ('null' if no conversion possible)
     */
    public Double toDouble(
        RequestContext reqCtx,
        ColumnMetadata col,
        DataValue value,
        long targetPrecision,
        int targetScale)
    {
        SqlType type = value.getType();
        ValueColumn valueColumn = (ValueColumn)value;
        Double d = null;

        switch (type) {
            case BigInt: {
                long value1 = ((Long)valueColumn.getValue()).longValue();
                double value2 = (double)value1;
                // Round-trip check: 9007199254740993 becomes 9007199254740992.0, casts back to a
                // different long, and is logged as truncation with a null result.
                if ((long)value2 == value1) {
                    d = value2;
                } else {
                    logTruncation(col, type, SqlType.Double, valueColumn.getValue(), value2, false);
                }
                break;
            }
            case Bit:
            case Boolean: {
                // False uses the shared ValueFactory.DOUBLE_ZERO constant.
                d = ((Boolean)valueColumn.getValue()).booleanValue() ? Double.valueOf(1.0) : ValueFactory.DOUBLE_ZERO;
                break;
            }
            case Binary:
            case Blob:
            case LongVarBinary: 
            case VarBinary: 
            case Date: 
            case Time: 
            case TimeWithTimeZone: 
            case Timestamp: 
            case TimestampWithTimeZone: 
            case Row: 
            case IntervalYear: 
            case IntervalYearToMonth: 
            case IntervalMonth: 
            case IntervalDay: 
            case IntervalDayToSecond: 
            case IntervalDayToHour: 
            case IntervalDayToMinute: 
            case IntervalHour: 
            case IntervalHourToMinute: 
            case IntervalHourToSecond: 
            case IntervalMinute: 
            case IntervalMinuteToSecond: 
            case IntervalSecond: 
            case Set: 
            case List: 
            case UDT: 
            case Tuple: 
            case GUID: 
            case Hierarchy:
            case Map:
            case Position:
            case Raw:
            case JSON: {
                logIllegalConversion(col, type, SqlType.Double, valueColumn.getValue());
                break;
            }
            case Char:
            case Clob:
            case LongVarChar:
            case NVarChar:
            case VarChar:
            case VarCharIgnoreCase: {
                String d1 = extractMatch(col, valueColumn);
                if (d1 != null) {
                    int len = d1.length();
                    // Only a lowercase 'd' or 'f' is removed here, but Double.parseDouble also
                    // accepts such suffixes itself, so '1.5D' still parses.
                    if (len > 0 && (d1.charAt(len - 1) == 'd' || d1.charAt(len - 1) == 'f')) {
                        d1 = d1.substring(0, len - 1);
                    }
                    try {
                        d = Double.parseDouble(d1);
                    }
                    catch (Exception ex) {
                        d = null;
                        String details = ex.getClass().getSimpleName();
                        // Text such as 'abc' makes parseDouble throw NumberFormatException, and
                        // that class name is logged as the detail with a null result.
                        logConversionError(col, type, SqlType.Double, valueColumn.getValue(), details);
                    }
                }
                break;
            }
            case Decimal:
            case Numeric: {
                BigDecimal bd = (BigDecimal)valueColumn.getValue();
                double value1 = bd.doubleValue();
                // Decimals beyond the double range become infinite and are logged as out of range;
                // 1E400 is an example.
                if (Double.isInfinite(value1)) {
                    logOutOfRange(col, type, SqlType.Double, valueColumn.getValue());
                } else {
                    BigDecimal back = new BigDecimal(value1);
                    // new BigDecimal(double) holds the exact binary value, so 0.1 compares unequal
                    // to it; an inexact double is rejected only when the session enforces
                    // decimal-double rounding, and otherwise the nearest double is returned.
                    if (bd.compareTo(back) != 0 && isDecimalDoubleRoundingEnforced(reqCtx)) {
                        logTruncation(col, type, SqlType.Double, valueColumn.getValue(), bd, false);
                    } else {
                        d = value1;
                    }
                }
                break;
            }
            case Double:
            case Float:
            case Real: {
                d = (Double)valueColumn.getValue();
                break;
            }
            case Integer:
            case SmallInt:
            case TinyInt: {
                int value1 = ((Integer)valueColumn.getValue()).intValue();
                // Every int is exactly representable as a double, so no loss check is needed.
                d = (double)value1;
                break;
            }
        }

        // Every path reaches this trace step, and a null result is traced as null.
        AsyncLogBuilder logBuilder = reqCtx.getRowTracer();
        if (logBuilder.isTraceEnabled()) {
            logConversion(logBuilder, type, valueColumn, value, d == null ? null : d.toString(), "PxDouble");
        }
        return d;
    }

    @Override
    public Object convertValue(RequestContext reqCtx, ColumnMetadata col, DataValue value, long targetPrecision, int targetScale)
    {
    	return toDouble(reqCtx, col, value, targetPrecision, targetScale);
    }
}
