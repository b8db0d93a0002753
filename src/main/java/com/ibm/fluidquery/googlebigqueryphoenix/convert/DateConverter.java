/*
 * Converts a source value to a TimestampValue that stands for a SQL date, through one shared
 * instance from getInstance, with convertValue forwarding to toDate. Integer values and the
 * decimal and floating types are read as seconds, and BigInt values as milliseconds. Each numeric
 * millisecond count is then cut down to a multiple of 86400000. Strings are parsed by
 * TimestampHandler, using the column's formatting when metadata is present, and Date and timestamp
 * values pass through unchanged. Failures and rejected types leave null after a logging call, and
 * the row tracer records the result when enabled.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.convert;

import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.TypedColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.AsyncLogBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.DataValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.ValueColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TimestampValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type.TimestampHandler;

import java.sql.Types;

/**
 * Conversion routine for the SQL Date data type.
 */
public class DateConverter
    extends BaseConverter
{
    /**
     * Single shared instance; the class keeps no per-call state.
     */
    private static final DateConverter instance = new DateConverter();

    private DateConverter()
    {
    }

    public static DateConverter getInstance()
    {
        return instance;
    }

    /**
     * Convert a data value to a 'timestamp' value (for Date conversion).
     * 
     * @param reqCtx request context
     * @param col column metadata for the source data value (can be 'null')
     * @param value source data value
     * @param targetPrecision length of the target column (0 for unbounded)
     * @param targetScale scale of the target column (-1 if not set)
     * @return timestamp value ('null' if no conversion possible)
     */
    public TimestampValue toDate(
        RequestContext reqCtx,
        ColumnMetadata col,
        DataValue value,
        long targetPrecision,
        int targetScale)
    {
        SqlType type = value.getType();
        // The cast assumes the value is a ValueColumn; any other DataValue throws
        // ClassCastException.
        ValueColumn valueColumn = (ValueColumn)value;
        // Remains null for failed parses, rejected types and any type that matches no case.
        TimestampValue dc = null;

        switch (type) {
            case Decimal:
            case Numeric:
            case Double:
            case Float:
            case Real: {
                try {
                    // NOTE: 1000 mills per second
                    Double dcVal = Double.parseDouble(valueColumn.getValue().toString()) * 1000.0;
                    // longValue truncates toward zero, so 1.9 s gives 1900 ms and -1.5 s gives
                    // -1500 ms before the day cut; a non-numeric or null value makes this block
                    // throw, and the catch logs it.
                    long millis = dcVal.longValue() ;
                    // Subtracting the remainder modulo 86400000 ms, one day, drops the time of
                    // day; for example 90000 s gives 90000000 ms and becomes 86400000. Negative
                    // inputs round down to the earlier day.
                    dc = ValueFactory.createTimestamp(millis - Math.floorMod(millis, 86400000L), 0, getMaxScale(reqCtx));
                }
                catch (Exception ex) {
                    dc = null;
                    // Only the exception's class name is logged, for example
                    // NumberFormatException.
                    String details = ex.getClass().getSimpleName();
                    logConversionError(col, type, SqlType.Date, valueColumn.getValue(), details);
                }
                break;
            }
            case Char:
            case Clob:
            case LongVarChar:
            case NVarChar:
            case VarChar:            
            case VarCharIgnoreCase: {
                // Null or empty text skips parsing and yields null with no error log.
                String valueStr = extractMatch(col, valueColumn);
                if (!TextUtils.isEmpty(valueStr)) {
                    try {
                        String format = null;
                        boolean localTime = false;
                        // Without column metadata the parser receives a null format and false.
                        if (col != null) {
                            TypedColumn typedCol = (TypedColumn)col.getColumnSpec();
                            format = typedCol.getFormatting();
                            localTime = typedCol.isIgnoreErrors();
                        }
                        // java.sql.Types.DATE is passed as the target kind for the parse.
                        dc = TimestampHandler.parseTimestamp(valueStr, Types.DATE, format, localTime);
                    }
                    catch (Exception ex) {
                        dc = null;
                        String details = ex.getClass().getSimpleName();
                        logConversionError(col, type, SqlType.Date, valueStr, details);
                    }
                }
                break;
            }
            case Date:
            case Timestamp:
            case TimestampWithTimeZone: {
                // Timestamp inputs keep their time of day; only numeric inputs are cut to a day
                // boundary here.
                dc = (TimestampValue)valueColumn.getValue();
                break;
            }
            case Integer: {
                // integer values are seconds, bigint values are milliseconds
                int value1 = ((Integer)valueColumn.getValue()).intValue();
                // Multiplying by 1000L widens to long before the product, so 2147483647 seconds
                // does not overflow int and becomes 2147483647000 ms.
                long millis = value1 * 1000L;
                dc = ValueFactory.createTimestamp(millis - Math.floorMod(millis, 86400000L), 0, getMaxScale(reqCtx));
                break;
            }
            case BigInt: {
                // BigInt is taken as milliseconds, so 90000000 becomes 86400000, the same result
                // the decimal case gives for 90000 seconds.
                long millis = ((Long)valueColumn.getValue()).longValue();
                dc = ValueFactory.createTimestamp(millis - Math.floorMod(millis, 86400000L), 0, getMaxScale(reqCtx));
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
            case LongVarBinary: 
            case VarBinary: 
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
            case Bit: 
            case Boolean: 
            case Time: 
            case TimeWithTimeZone: 
            case SmallInt: 
            case TinyInt: {
                // Binary, structured, interval, Boolean, time-only and small integer types cannot
                // become dates; they are logged as illegal and give null.
                logIllegalConversion(col, type, SqlType.Date, valueColumn.getValue());
                break;
            }
        }

        // Every path reaches this trace step, and a null result is traced as null.
        AsyncLogBuilder logBuilder = reqCtx.getRowTracer();
        if (logBuilder.isTraceEnabled()) {
            logConversion(logBuilder, type, valueColumn, value, dc == null ? null : dc.toString(), "PxDate");
        }
        return dc;
    }

    /**
     * Generic entry point; toDate does not read the target precision and scale.
     */
    @Override
    public Object convertValue(RequestContext reqCtx, ColumnMetadata col, DataValue value, long targetPrecision, int targetScale)
    {
    	return toDate(reqCtx, col, value, targetPrecision, targetScale);
    }
}
