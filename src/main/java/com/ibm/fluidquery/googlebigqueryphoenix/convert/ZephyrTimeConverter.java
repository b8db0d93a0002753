/*
 * Converts a column value to a TimeValue, then rounds its fractional seconds to the requested
 * number of digits following the session's rounding option. Numeric types are read as doubles,
 * Integer as seconds of the day, and BigInt as milliseconds. Text is parsed by TimeType.parseTime,
 * using the column spec's pattern when a column is given, while time, date and timestamp values
 * are passed through as they are. Unsupported types and parse failures are logged and give null.
 * The possibly rounded result is traced when the row tracer is enabled.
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
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TimeValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type.TimeType;

import java.math.RoundingMode;

/**
 * Converts data values to time values, rounding fractional seconds as configured.
 */
public class ZephyrTimeConverter extends BaseConverter {
  /**
   * The class declares no instance fields, so one instance is shared through getInstance.
   */
  private static final ZephyrTimeConverter INSTANCE = new ZephyrTimeConverter();

  private ZephyrTimeConverter() {
  }

  /**
   * @return The singleton instance
   */
  public static ZephyrTimeConverter getInstance() {
    return INSTANCE;
  }

  /**
   * Convert DataValue to requested type
   * @param rc The RequestContext
   * @param col   Column to be converted
   * @param src   Source data value
   * @param limit The maximum size allowed
   * @param digits The number of digits after the decimal point
   * @return Converted Object
   */
  public TimeValue toTime(RequestContext rc, ColumnMetadata col, DataValue src, long limit, int digits) {
    SqlType sqlType;
    TimeValue result = null;
    // The source must be a ValueColumn; any other DataValue fails this cast before the switch.
    ValueColumn valueCol = (ValueColumn) src;

    sqlType = src.getType();

    switch (sqlType) {
    case Row:
    case UDT:
    case Tuple:
    case Set:
    case List:
    case Map:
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
    case Hierarchy:
    case Bit:
    case Boolean:
    case SmallInt:
    case TinyInt:
      // Cannot convert these object to time
      logIllegalConversion(col, sqlType, SqlType.Time, valueCol.getValue());
      break;
    case Decimal:
    case Numeric:
    case Double:
    case Float:
    case Real:
      try {
        // The stored number is read back through its text form, so BigDecimal, Double and Float
        // values all reach the same parse.
        final Double dbl = Double.parseDouble(valueCol.getValue().toString());

        // The value times 1000 becomes the first argument and the value times 10^12 modulo 10^9
        // becomes the fraction argument; for 1.5 these come to 1500 and 0.
        final int secondOfDay = (int) ((long)(dbl.doubleValue() * 1000.0));
        final int fractions = (int) (((long)(dbl.doubleValue() * 1E12)) % 1000000000L);
        // The scale given to the new time comes from getMaxScale for this request.
        result = ValueFactory.createTime(secondOfDay, fractions, getMaxScale(rc));
      } catch (Exception ex) {
        result = null;
        final String message = ex.getClass().getSimpleName();
        // The log records the exception's simple name, and the result stays null.
        logConversionError(col, sqlType, SqlType.Time, valueCol.getValue(), message);
      }
      break;
    case Time:
    case TimeWithTimeZone:
    case Date:
    case Timestamp:
    case TimestampWithTimeZone:
      // Time, date and timestamp values are passed through by cast, which requires their stored
      // object to be a TimeValue.
      result = (TimeValue) valueCol.getValue();
      break;
    case Integer:
      // The integer is taken as the second of the day, with no fraction.
      result = ValueFactory.createTime(((Integer)valueCol.getValue()).intValue(), 0, getMaxScale(rc));
      break;
    case BigInt:
      final long millis = (Long)valueCol.getValue();
      // For example, 61234 millis give 61 seconds and 234000000 nanos; because Java remainders
      // keep the sign, negative millis give negative parts.
      result = ValueFactory.createTime((int)(millis / 1000L), (int)(millis % 1000L) * 1000000, getMaxScale(rc));
      break;
    case Char:
    case Clob:
    case LongVarChar:
    case NVarChar:
    case VarChar:
    case VarCharIgnoreCase:
      String text = extractMatch(col, valueCol);
      // Null or empty text leaves the result null without logging.
      if (!TextUtils.isEmpty(text)) {
        // A literal such as time'10:15:00' is unwrapped to 10:15:00 before parsing.
        if(text.startsWith("time'")
            && text.charAt(text.length()-1) == '\'') {
          text = text.substring("time'".length(), text.length()-1);
        }
        try {
          String pattern      = null;
          boolean useDecimals = false;

          // Check for user specified pattern and indexing preference
          if (col != null) {
            // A column's spec supplies an optional format pattern and the isIgnoreErrors flag passed
            // to parseTime.
            TypedColumn spec = (TypedColumn)col.getColumnSpec();
            pattern             = spec.getFormatting();
            useDecimals         = spec.isIgnoreErrors();
          }

          // Without a column, the pattern stays null and the flag stays false.
          result = TimeType.parseTime(text, pattern, useDecimals);
        } catch (Exception ex) {
          result = null;
          logConversionError(col, sqlType, SqlType.Time, valueCol.getValue(), ex.getClass().getSimpleName());
        }
      }
      break;
    default:
      break;
    }

    // Handle rounding if needed
    if (result != null) {
      // Get the fractional portion of the result
      int nanos         = result.getNanos();
      // prec is the count of fractional digits that fractionDigits finds in the nanos; rounding
      // happens only when it exceeds the requested digits.
      final int prec = fractionDigits(nanos);
      // A negative digits value turns off rounding altogether.
      if (digits >= 0 && prec > digits) {
        // Need to round
        int roundingType = rc.getSessionOptions().getInteger("DecimalRoundingMethod");
        int secondOfDay = result.getSecondOfDay();
        // The DecimalRoundingMethod option chooses the rule: 1 rounds half-even, 2 rounds down, 3
        // throws, and any other value leaves the time unrounded.
        switch (roundingType) {
        case 1:
          nanos = roundNanos(digits, secondOfDay, nanos, RoundingMode.HALF_EVEN);
          // Rounding up can reach a whole second; for example, 1000000000 nanos becomes 0, and
          // secondOfDay grows by 1.
          if (nanos >= 1000000000) {
            nanos -= 1000000000;
            secondOfDay++;
          }
          // The rebuilt time keeps the original result's scale, and only its seconds and nanos
          // change.
          result = ValueFactory.createTime(secondOfDay, nanos, result.getScale());
          // Trace
          logTruncation(col, sqlType, SqlType.Time, valueCol.getValue(), result, false);
          break;
        case 2:
          // Flooring never raises the nanos, so no carry into the seconds is checked.
          nanos = roundNanos(digits, secondOfDay, nanos, RoundingMode.FLOOR);
          result = ValueFactory.createTime(secondOfDay, nanos, result.getScale());
          // Trace
          logTruncation(col, sqlType, SqlType.Time, valueCol.getValue(), result, false);
          break;
        case 3:
          // Method 3 refuses the excess precision and throws error 9968 with "Time" and the
          // requested digits.
          throw PhoenixError.createErrorByCodeWithArgs(
              9968, new Object[]{"Time", Integer.valueOf(digits)});
        default:
          break;
        }
      }
    }
    // Trace the conversion
    AsyncLogBuilder traceLog = rc.getRowTracer();
    if (traceLog.isTraceEnabled()) {
      // The trace gets the final result's text, or null, tagged "PxTime".
      logConversion(traceLog, sqlType, valueCol, src, result == null ? null : result.toString(), "PxTime");
    }

    return result;

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object convertValue(RequestContext rc, ColumnMetadata c, DataValue a, long limit, int digits)
  {
    // This delegates to toTime with the same arguments.
    return toTime(rc, c, a, limit, digits);
  }

}
