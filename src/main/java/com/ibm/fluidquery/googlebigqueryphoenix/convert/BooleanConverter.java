/*
 * Converts a source value of any SQL type to a Boolean through one shared instance from
 * getInstance, with convertValue forwarding to toBoolean. toBoolean switches on the value's
 * SqlType. Numeric values and single-byte binary values map exactly 1 to TRUE and 0 to FALSE, a
 * fixed set of text spellings is matched ignoring case, and Boolean passes through. Values that
 * cannot be mapped yield null, after an out-of-range, truncation or illegal-conversion log where
 * the case calls one. Recognized text returns at once; every other path reaches the row tracer,
 * which records the result when tracing is enabled.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.convert;

import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.AsyncLogBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.DataValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.ValueColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.BinaryData;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;

import java.math.BigDecimal;

/**
 * Conversion routine for the Boolean data type.
 */
public class BooleanConverter
    extends BaseConverter
{
    /**
     * Single shared instance; the class has no other fields, so one object serves every caller.
     */
    private static final BooleanConverter instance = new BooleanConverter();

    /**
     * Private so that getInstance is the only way to obtain the converter.
     */
    private BooleanConverter()
    {
    }

    public static BooleanConverter getInstance()
    {
        return instance;
    }

    /**
     * Convert a data value to a 'boolean' value.
     * 
     * @param reqCtx request context
     * @param col column metadata for the source data value (can be 'null')
     * @param value source data value
     * @param targetPrecision length of the target column (0 for unbounded)
     * @param targetScale scale of the target column (-1 if not set)
     * @return boolean value ('null' if no conversion possible)
     */
    public Boolean toBoolean(
        RequestContext reqCtx,
        ColumnMetadata col,
        DataValue value,
        long targetPrecision,
        int targetScale)
    {
        SqlType type = value.getType();
        // The cast assumes each DataValue passed here is a ValueColumn; any other implementation
        // throws ClassCastException.
        ValueColumn valueColumn = (ValueColumn)value;
        // Stays null unless a case recognizes the value, and null is the no-conversion result; a
        // type that matches no case also leaves it null without a log.
        Boolean b = null;

        switch (type) {
            case BigInt: {
                // BigInt values arrive boxed as Long, and only exactly 1 or 0 convert, so 2 or -1
                // are logged as out of range and give null.
                long l = ((Long)valueColumn.getValue()).longValue();
                if (l == 1) {
                    b = Boolean.TRUE;
                } else if (l == 0) {
                    b = Boolean.FALSE;
                } else {
                    logOutOfRange(col, type, SqlType.Boolean, valueColumn.getValue());
                }
                break;
            }
            case Bit:
            case Binary:
            case Blob:
            case LongVarBinary:
            case VarBinary: {
                // The payload is BinaryData for these types; more than one byte is logged as
                // truncation and gives null rather than using the first byte.
                BinaryData bdata = (BinaryData)valueColumn.getValue();
                byte []binaryValue = bdata.getBytes();
                if (binaryValue.length > 1) {
                    logTruncation(col, type, SqlType.Boolean, valueColumn.getValue(), binaryValue, false);
                } else if (binaryValue.length == 0) {
                    // an empty value has no byte to convert and yields null
                } else if (binaryValue[0] == 1) {
                    b = Boolean.TRUE;
                } else if (binaryValue[0] == 0) {
                    b = Boolean.FALSE;
                } else {
                    logOutOfRange(col, type, SqlType.Boolean, valueColumn.getValue());
                }
                break;
            }
            case Char:
            case LongVarChar:
            case NVarChar:
            case VarChar:
            case VarCharIgnoreCase:
            case Clob: {
                // extractMatch may return null, in which case no text rule applies and the result
                // stays null.
                String s = extractMatch(col, valueColumn);
                if (s != null) {
                    // Trimming and upper-casing make ' true ', 'True' and 't' match the same
                    // rules; other text such as 'yes' falls through to null with no error log.
                    s = s.trim().toUpperCase();
                    // recognized text values are returned without conversion logging
                    if (s.equals("TRUE")) {
                        return Boolean.TRUE;
                    } else if (s.equals("FALSE")){
                        return Boolean.FALSE;
                    } else if (s.equals("T")) {
                        return Boolean.TRUE;
                    } else if (s.equals("F")) {
                        return Boolean.FALSE;
                    } else if (s.equals("1")) {
                        return Boolean.TRUE;
                    } else if (s.equals("0")) {
                        return Boolean.FALSE;
                    }
                }
                break;
            }
            case Decimal:
            case Numeric: {
                BigDecimal n = ((BigDecimal)valueColumn.getValue());
                // compareTo ignores scale, so 1.0 or 0.00 match ONE or ZERO.
                if (n.compareTo(BigDecimal.ONE) == 0) {
                    b = Boolean.TRUE;
                } else if (n.compareTo(BigDecimal.ZERO) == 0) {
                    b = Boolean.FALSE;
                } else {
                    logOutOfRange(col, type, SqlType.Boolean, valueColumn.getValue());
                }
                break;
            }
            case Double:
            case Float:
            case Real: {
                // Float and Real values are also read as Double here; the comparisons are exact,
                // so 0.9999 or NaN are out of range, while -0.0 equals 0.0 and gives FALSE.
                double d = ((Double)valueColumn.getValue()).doubleValue();
                if (d == 1.0) {
                    b = Boolean.TRUE;
                } else if (d == 0.0) {
                    b = Boolean.FALSE;
                } else {
                    logOutOfRange(col, type, SqlType.Boolean, valueColumn.getValue());
                }
                break;
            }
            case Integer:
            case SmallInt:
            case TinyInt: {
                // SmallInt and TinyInt values are boxed as Integer too, so the same 1-or-0 rule
                // applies.
                int i = ((Integer)valueColumn.getValue()).intValue();
                if (i == 1) {
                    b = Boolean.TRUE;
                } else if (i == 0) {
                    b = Boolean.FALSE;
                } else {
                    logOutOfRange(col, type, SqlType.Boolean, valueColumn.getValue());
                }
                break;
            }
            case Boolean: {
                b = ((Boolean)valueColumn.getValue());
                break;
            }

            case Date:
            case Timestamp:
            case Time:
            case TimestampWithTimeZone:
            case TimeWithTimeZone:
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
            case Hierarchy:
            case Row:
            case Position:
            case Set:
            case List:
            case Map:
            case UDT:
            case Tuple:
            case Raw:
            case JSON:
            case GUID: {
                // Temporal, interval, structured, raw, JSON and GUID types have no Boolean
                // mapping; they are logged as illegal and give null.
                logIllegalConversion(col, type, SqlType.Boolean, valueColumn.getValue());
                break;
            }
        }

        // Tracing runs after the switch, so every path except the early text returns records its
        // input and result, with null passed when nothing converted.
        AsyncLogBuilder logBuilder = reqCtx.getRowTracer();
        if (logBuilder.isTraceEnabled()) {
            logConversion(logBuilder, type, valueColumn, value, b == null ? null : b.toString(), "PxBoolean");
        }
        return b;
    }
    
    /**
     * Generic entry point; the precision and scale are forwarded, but toBoolean does not read
     * them.
     */
    @Override
    public Object convertValue(RequestContext reqCtx, ColumnMetadata col, DataValue value, long targetPrecision, int targetScale)
    {
    	return toBoolean(reqCtx, col, value, targetPrecision, targetScale);
    }
}
