/*
 * Renders a column value of most SQL types as a String, then applies the session's string
 * truncation rule when a size limit is given. Character types come through extractMatch, and
 * numbers, booleans and hierarchy values come from the stored object's toString. Binary types
 * become hex, and dates, times and timestamps are formatted with shared SimpleDateFormat
 * instances, each guarded by its own lock. Interval and structured types are logged as illegal and
 * yield null. If the result is longer than the limit, the StringTruncationMethod session option
 * decides whether it becomes null, is cut, or raises an error, and the final value is traced when
 * tracing is on.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.convert;

import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.AsyncLogBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.DataValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.ValueColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.BinaryData;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ByteCodec;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TimeValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TimestampValue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Converts data values to String, truncating to the requested size when needed.
 */
public class StringConverter extends BaseConverter {
  private static final StringConverter INSTANCE = new StringConverter();

  /**
   * These patterns are public, while the formatters below are built from them once and reused.
   */
  public static final String DATE_PATTERN = "yyyy-MM-dd";
  public static final String TIME_PATTERN = "HH:mm:ss.SSS";
  public static final String TIME_ZONE_PATTERN = "HH:mm:ss.SSSZ";
  public static final String TIMESTAMP_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS";
  public static final String TIMESTAMP_ZONE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

  /**
   * Each SimpleDateFormat keeps mutable state while formatting, so it is shared across calls only
   * inside a synchronized block on that same instance.
   */
  private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(DATE_PATTERN);
  private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat(TIME_PATTERN);
  private static final SimpleDateFormat TIME_ZONE_FORMAT = new SimpleDateFormat(TIME_ZONE_PATTERN);
  private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat(TIMESTAMP_PATTERN);
  private static final SimpleDateFormat TIMESTAMP_ZONE_FORMAT = new SimpleDateFormat(TIMESTAMP_ZONE_PATTERN);

  private StringConverter() {}

  /**
   * @return The singleton instance
   */
  public static StringConverter getInstance() {
    return INSTANCE;
  }

  /**
   * Convert DataValue to requested type
   * @param rc The RequestContext
   * @param col The column metadata
   * @param src The DataValue
   * @param limit The maximum size allowed
   * @param digits The number of digits after the decimal point
   * @return Converted Object
   */
  public String toStringValue(RequestContext rc, ColumnMetadata col, DataValue src, long limit, int digits)
  {
    SqlType sqlType = src.getType();
    // The source may be any DataValue here; valueCol is null when it is not a ValueColumn.
    ValueColumn valueCol = src instanceof ValueColumn ? (ValueColumn) src : null;
    String result = null;

    String truncatedString = null;
    switch (sqlType) {
      case Row:
      case UDT:
      case Tuple:
      case Set:
      case List:
      case Map:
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
        // When there is no ValueColumn, the log records src.toString() in place of the stored
        // value.
        logIllegalConversion(col, sqlType, SqlType.VarChar,
            valueCol != null ? valueCol.getValue() : src.toString());
        break;
      case Char:
      case Clob:
      case JSON:
      case LongVarChar:
      case NVarChar:
      case VarChar:
      case VarCharIgnoreCase:
      {
        // JSON is handled like character data and taken as text through extractMatch.
        result = extractMatch(col, valueCol);
      }
      break;

      case BigInt:
      case Bit:
      case Boolean:
      case Decimal:
      case Double:
      case Float:
      case Integer:
      case Numeric:
      case Position:
      case Hierarchy:
      case Real:
      case SmallInt:
      case TinyInt:
      {
        // The text form is the boxed value's own toString; for example, a BigDecimal gives its
        // toString form and a Boolean gives "true" or "false".
        result = valueCol.getValue().toString();
      }
      break;
      case GUID: // GUIDs are stored as Strings internally
        // The stored object is cast straight to String; without a ValueColumn the result is null.
        result = valueCol != null ? (String) valueCol.getValue() : null;
        break;
      case Binary:
      case Blob:
      case LongVarBinary:
      case VarBinary:
      case Raw:
        // Binary values are rendered as hex text produced by ByteCodec from the raw bytes.
        result = ByteCodec.toHexString(((BinaryData) valueCol.getValue()).getBytes());
        break;
      case Date:
        // Dates are stored as TimestampValue and formatted with the yyyy-MM-dd pattern only, so
        // any time of day is dropped.
        result = formatTimestamp(DATE_FORMAT, (TimestampValue) valueCol.getValue());
        break;

      case Time:
        result = formatTime(TIME_FORMAT, (TimeValue) valueCol.getValue());
        break;

      case TimeWithTimeZone:
        // This uses the zone-bearing time pattern; since formatTime sets UTC, the Z field prints
        // +0000.
        result = formatTime(TIME_ZONE_FORMAT, (TimeValue) valueCol.getValue());
        break;

      case Timestamp:
        result = formatTimestamp(TIMESTAMP_FORMAT, (TimestampValue) valueCol.getValue());
        break;

      case TimestampWithTimeZone:
        result = formatTimestamp(TIMESTAMP_ZONE_FORMAT, (TimestampValue) valueCol.getValue());
        break;
      default:
        break;
    }


    // Truncate as necessary
    if (result != null && limit != 0 && result.length() > limit) {
      // For example, with "abcdef" and a limit of 4, method 1 gives null, method 2 gives "abcd",
      // and method 3 throws error 9958 with 6 and 4.
      switch (rc.getSessionOptions().getInteger("StringTruncationMethod"))
      {
        case 1:
          logTruncation(col, sqlType, SqlType.VarChar, valueCol.getValue(), result, true);
          result = null;
          break;
        case 2:
          logTruncation(col, sqlType, SqlType.VarChar, valueCol.getValue(), result, false);
          truncatedString = result.substring(0, (int)limit);
          result = truncatedString;
          break;
        case 3:
          logTruncation(col, sqlType, SqlType.VarChar, valueCol.getValue(), result, false);
          throw PhoenixError.createErrorByCodeWithArgs(
              9958, new Object[]{Integer.valueOf(result.length()), Long.valueOf(limit)});
        // Any other option value leaves an over-long result unchanged.
        default:
          break;
      }
    }

    // Trace the conversion
    AsyncLogBuilder traceLog = rc.getRowTracer();
    if (traceLog.isTraceEnabled()) {
      // The final, possibly truncated or null, result is traced with the tag "PxString".
      logConversion(traceLog, sqlType, valueCol, src, result, "PxString");
    }

    return result;

  }

  /**
   * This turns seconds of the day plus nanos into milliseconds since the epoch, dropping anything
   * below a millisecond; for example, 3661 seconds and 500000000 nanos give 3661500 ms, which
   * formats as 01:01:01.500 in UTC.
   */
  private static String formatTime(SimpleDateFormat format, TimeValue timeValue) {
    // Account for nanoseconds in time conversion
    final long milliseconds = timeValue.getSecondOfDay() * 1000L + timeValue.getNanos() / 1000000;
    String retval;
    synchronized (format) {
      // The zone is set to UTC inside the lock on every call, so a time of day is never shifted by
      // the JVM's local zone.
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      retval = format.format(new Date(milliseconds));
    }
    return retval;
  }

  /**
   * This formats epoch seconds plus nanos at millisecond precision; no zone is set here, so each
   * format keeps the default zone captured when it was constructed.
   */
  private static String formatTimestamp(final SimpleDateFormat format, final TimestampValue timestampValue){
    // Account for nanoseconds in time conversion
    final long milliseconds = timestampValue.getEpochSeconds() * 1000L + timestampValue.getNanos() / 1000000;
    String retval;
    synchronized (format) {
      retval = format.format(new Date(milliseconds));
    }
    return retval;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object convertValue(RequestContext rc, ColumnMetadata c, DataValue a, long limit, int digits)
  {
    // This delegates to toStringValue with the same arguments.
    return toStringValue(rc, c, a, limit, digits);
  }

}
