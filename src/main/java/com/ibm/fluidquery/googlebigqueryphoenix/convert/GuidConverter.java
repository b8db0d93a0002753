/*
 * Produces a GUID string from text, binary or GUID source values through one shared instance from
 * getInstance, with convertValue forwarding to toGuid. Text may be wrapped as guid'...' and must
 * parse as a UUID, and binary data of at least 16 bytes is formatted by IdFormatter. Numeric,
 * temporal, interval and structured types are logged as illegal and give null. The row tracer
 * records the result when enabled.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.convert;

import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.AsyncLogBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.DataValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.ValueColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.BinaryData;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.IdFormatter;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;

import java.util.UUID;

/**
 * Conversion routine for the SQL GUID data type.
 */
public class GuidConverter
    extends BaseConverter
{
    /**
     * Single shared instance; the class keeps no per-call state.
     */
    private static final GuidConverter instance = new GuidConverter();

    private GuidConverter()
    {
    }

    public static GuidConverter getInstance()
    {
        return instance;
    }

    /**
     * Convert a data value to a 'GUID' value.
     * 
     * @param reqCtx request context
     * @param col column metadata for the source data value (can be 'null')
     * @param value source data value
     * @param targetPrecision length of the target column (0 for unbounded)
     * @param targetScale scale of the target column (-1 if not set)
     * @return GUID string value ('null' if no conversion possible)
     */
    public String toGuid(
        RequestContext reqCtx,
        ColumnMetadata col,
        DataValue value,
        long targetPrecision,
        int targetScale)
    {
        SqlType type = value.getType();
        ValueColumn valueColumn = (ValueColumn)value;
        String guid = null;

        switch (type) {
            case Bit:
            case Boolean:
            case Float:
            case Double:
            case Real:
            case Integer:
            case TinyInt:
            case SmallInt:
            case Numeric:
            case Decimal:
            case BigInt:
            case Date:
            case Time:
            case Timestamp:
            case TimeWithTimeZone:
            case TimestampWithTimeZone:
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
            case Row:
            case UDT:
            case Tuple:
            case Position:
            case Set:
            case List:
            case Map:
            case Hierarchy:
            case JSON:
            case Raw: {
                logIllegalConversion(col, type, SqlType.GUID, valueColumn.getValue());
                break;
            }
            case Char:
            case Clob:
            case LongVarChar:
            case NVarChar:
            case VarChar:
            case VarCharIgnoreCase: {
                String s = extractMatch(col, valueColumn);
                // Note: value can be null
                if (s != null) {
                    if (s.startsWith("guid'") && s.charAt(s.length() - 1) == '\'') {
                        // Strips the guid'...' wrapper, dropping the five-character prefix and the
                        // closing quote and keeping only the inner text.
                        s = s.substring(5, s.length() - 1);
                    }
                    try {
                        // UUID.toString emits lowercase hex in 8-4-4-4-12 form, so uppercase input
                        // comes back lowercased; text that UUID.fromString rejects is logged as an
                        // illegal conversion and gives null.
                        UUID uuid = UUID.fromString(s);
                        guid = uuid.toString();
                    } catch (Exception e) {
                        logIllegalConversion(col, type, SqlType.GUID, valueColumn.getValue());
                    }
                }
                break;
            }
            case Binary:
            case Blob:
            case LongVarBinary: 
            case VarBinary: {
                BinaryData bdata = (BinaryData)valueColumn.getValue();
                // Exactly 16 bytes are formatted directly; fewer bytes are out of range and give
                // null.
                if (bdata.getLength() == 16L) {
                    guid = IdFormatter.formatUuid(bdata.getBytes());
                } else if (bdata.getLength() < 16L) {
                    logOutOfRange(col, type, SqlType.GUID, valueColumn.getValue());
                } else {
                    // Longer data is still formatted and returned, together with a truncation log.
                    guid = IdFormatter.formatUuid(bdata.getBytes());
                    logTruncation(col, type, SqlType.GUID, valueColumn.getValue(), guid, false);
                }
                break;
            }
            case GUID: {
                // GUID values arrive as a String and are returned as is; a length other than 16 is
                // logged as out of range, but the string is still the result.
                guid = (String)valueColumn.getValue();
                if (guid.length() != 16) {
                    logOutOfRange(col, type, SqlType.GUID, valueColumn.getValue());
                }
                break;
            }
        }

        // Every path reaches this trace step, and a null result is traced as null.
        AsyncLogBuilder logBuilder = reqCtx.getRowTracer();
        if (logBuilder.isTraceEnabled()) {
            logConversion(logBuilder, type, valueColumn, value, guid, "PxGUID");
        }
        return guid;
    }
    
    /**
     * Generic entry point; toGuid does not read the target precision and scale.
     */
    @Override
    public Object convertValue(RequestContext reqCtx, ColumnMetadata col, DataValue value, long targetPrecision, int targetScale)
    {
    	return toGuid(reqCtx, col, value, targetPrecision, targetScale);
    }
}
