/*
 * Converts one column value of any SQL type to a nullable Integer by switching on the source's
 * SqlType. Structured, binary, date, time and interval types are logged as illegal conversions.
 * Numeric types are checked against the int range and for a fractional part, and character types
 * are parsed as text. Every failed case is logged through the BaseConverter helpers and leaves the
 * result null. The outcome then goes to the request's row tracer when tracing is on, and
 * convertValue delegates to toInteger on the one instance that getInstance returns.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.convert;

import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.AsyncLogBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.DataValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.ValueColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.DecimalLimits;

import java.math.BigDecimal;

/**
 * Converts data values to Integer.
 */
public class IntegerConverter extends BaseConverter {
  /**
   * The class declares no instance fields, so this one instance can serve every caller.
   */
  private static final IntegerConverter INSTANCE = new IntegerConverter();

  /**
   * Private so that getInstance is the only way to obtain a converter.
   */
  private IntegerConverter() {
  }

  /**
   * @return The singleton instance
   */
  public static IntegerConverter getInstance() {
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
  public Integer toInteger(RequestContext rc, ColumnMetadata col, DataValue src, long limit, int digits)
  {
    SqlType sqlType;
    Integer result = null;
    // The source must be a ValueColumn; any other DataValue makes this cast throw before the
    // switch runs.
    ValueColumn valueCol = (ValueColumn) src;

    sqlType = src.getType();

    switch (sqlType) {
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
      case Date:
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
      case Time:
      case TimeWithTimeZone:
      case Timestamp:
      case TimestampWithTimeZone:
        // Each type listed above is logged as an illegal conversion and leaves the result null.
        logIllegalConversion(col, sqlType, SqlType.Integer, valueCol.getValue());
      break;
      case BigInt:
      {
        // For example, 3000000000L is above 2147483647, so it is logged as out of range and left
        // null instead of wrapping around.
        final long val = (Long)valueCol.getValue();
        if (val > Integer.MAX_VALUE || val < Integer.MIN_VALUE) {
          logOutOfRange(col, sqlType, SqlType.Integer, valueCol.getValue());
          break;
        }
        result = ValueFactory.narrowToInteger(val);
      }
      break;
      case Bit:
      case Boolean:
        // True maps to 1 and false maps to ValueFactory.FALSE_INTEGER.
        result = (Boolean) valueCol.getValue() ? 1 : ValueFactory.FALSE_INTEGER;
        break;
      case Char:
      case Clob:
      case LongVarChar:
      case NVarChar:
      case VarChar:
      case VarCharIgnoreCase:
      {
        // When extractMatch gives null, the result stays null and nothing is logged here.
        String text = extractMatch(col, valueCol);
        if (text != null) {
          try {
            // This is the fast path for plain integer text such as "42"; anything else falls into
            // the catch.
            result = ValueFactory.integerOf(Integer.parseInt(text));
          } catch (Exception ex) {
            // Only text containing a dot is trimmed: trailing zeros are skipped from the end, and
            // the text is cut only when a dot is reached, so "12.00" becomes "12" while "1.50"
            // stays as it is.
            if (text.indexOf('.') > -1) {
              // Truncate trailing zeros if they exist
              int position = text.length() - 1;
              for (; position >= 0; position--) {
                if (text.charAt(position) != '0') {
                  break;
                }
              }
              if (text.charAt(position) == '.') {
                text = text.substring(0, position);
              }
            }
            try {
              // After trimming, "12" parses to 12, while "1.50" still fails and is logged.
              result = Integer.valueOf(text);
            } catch (NumberFormatException e) {
              result = null;
              // The logged reason is the simple name of the first parse failure, ex, not of the
              // retry.
              logConversionError(col, sqlType, SqlType.Integer, text, ex.getClass().getSimpleName());
            }
          }
        }
      }
  break;

      case Decimal:
      case Numeric:
      {
        final BigDecimal bigDecimal = (BigDecimal) valueCol.getValue();

        // The bounds come from DecimalLimits, so values outside the int range are rejected before
        // intValue could wrap them.
        if (bigDecimal.compareTo(DecimalLimits.INTEGER_MAX) > 0 ||
            bigDecimal.compareTo(DecimalLimits.INTEGER_MIN) < 0) {
          logOutOfRange(col, sqlType, SqlType.Integer, valueCol.getValue());
          break;
        }

        // A value such as 2.5 is logged as a truncation and left null rather than rounded.
        if (!isWholeNumber(bigDecimal)) {
          logTruncation(col, sqlType, SqlType.Integer, valueCol.getValue(), bigDecimal, false);
          break;
        }

        result = ValueFactory.integerOf(bigDecimal.intValue());
      }
      break;

      case Double:
      case Float:
      case Real:
      {
        final double val = (Double)valueCol.getValue();
        // NaN passes this check because every comparison with NaN is false; it then casts to 0,
        // which differs from NaN, so it is logged as a truncation.
        if (val > Integer.MAX_VALUE || val < Integer.MIN_VALUE) {
          logOutOfRange(col, sqlType, SqlType.Integer, valueCol.getValue());
          break;
        }

        // The cast drops the fraction: 3.7 becomes 3, and 3 != 3.7, so the value is logged and
        // left null.
        final int intValue = (int)val;
        if (intValue != val) {
          logTruncation(col, sqlType, SqlType.Integer, valueCol.getValue(), intValue, false);
          break;
        }

        result =  ValueFactory.integerOf(intValue);
      }
      break;

      case Integer:
      case Position:
      case SmallInt:
        // These types are expected to hold an Integer already, so no range check is needed.
        result =  ValueFactory.wrapInteger((Integer)valueCol.getValue());
        break;

      case TinyInt:
        // String-held TinyInt values are parsed as base-10 text; unparsable text is logged and
        // left null.
        if (valueCol.getValue() instanceof String) {
          try {
            // For example, "12" gives 12, while "0x0C" or "" throws and is logged.
            result =  Integer.parseInt((String)valueCol.getValue());
          } catch (NumberFormatException e) {
            result = null;
            logConversionError(col, sqlType, SqlType.Integer, (String)valueCol.getValue(), e.getClass().getSimpleName());
          }
        } else {
          result =  ValueFactory.wrapInteger((Integer)valueCol.getValue());
        }
        break;

      default:
        break;
    }

    // Trace the conversion
    AsyncLogBuilder traceLog = rc.getRowTracer();
    if (traceLog.isTraceEnabled()) {
      // The tracer receives the result's text, or null when the conversion failed, tagged
      // "PxInteger".
      logConversion(traceLog, sqlType, valueCol, src, result == null ? null : result.toString(), "PxInteger");
    }

    return result;

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object convertValue(RequestContext rc, ColumnMetadata c, DataValue a, long limit, int digits)
  {
    return toInteger(rc, c, a, limit, digits);
  }

}
