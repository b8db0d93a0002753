/*
 * Converts one column value of any SQL type to a nullable Long, using the same structure as the
 * integer conversion but with long bounds. BigInt is passed through as it is, while smaller
 * integer types are widened. Character text may carry a trailing 'L' suffix, and text with only
 * zeros after the dot is accepted. Decimals are checked against DecimalLimits and for a fractional
 * part, and doubles against the long range and for lossless casting. Failures are logged and give
 * null, and the outcome is traced when the request's row tracer is enabled.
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
 * Converts data values to Long.
 */
public class LongConverter extends BaseConverter {
  /**
   * The class declares no instance fields, so this one instance is shared by all callers.
   */
  private static final LongConverter INSTANCE = new LongConverter();

  private LongConverter() {
  }

  /**
   * @return The singleton instance
   */
  public static LongConverter getInstance() {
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
  public Long toLong(RequestContext rc, ColumnMetadata col, DataValue src, long limit, int digits)
  {
    SqlType sqlType;
    Long result = null;
    // The source must be a ValueColumn; otherwise this cast throws before any conversion.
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
        // Every type listed above is logged as illegal for BigInt, and the result stays null.
        logIllegalConversion(col, sqlType, SqlType.BigInt, valueCol.getValue());
        break;
      case BigInt:
        // The stored Long is returned unchanged, with no range check.
        result = (Long)valueCol.getValue();
        break;
      case Bit:
      case Boolean:
        // True maps to 1 and false maps to ValueFactory.FALSE_LONG.
        result = (Boolean) valueCol.getValue() ? 1 : ValueFactory.FALSE_LONG;
        break;
      case Char:
      case Clob:
      case LongVarChar:
      case NVarChar:
      case VarChar:
      case VarCharIgnoreCase:
      {
        String text = extractMatch(col, valueCol);
        if (text != null) {
          int length = text.length();
          // A Java-style suffix is stripped first, so "42L" parses as 42; the length check keeps
          // an empty string from indexing at -1.
          if (length > 0 && text.charAt(length - 1) == 'L') {
            text = text.substring(0, length - 1);
          }
          try {
            result = ValueFactory.longOf(Long.parseLong(text));
          } catch (Exception ex) {
            // As in the integer case, "7.000" is cut to "7", but "7.25" is left as it is and then
            // fails.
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
              result = Long.valueOf(text);
            } catch (NumberFormatException e) {
              result = null;
              // This logs the originally stored value rather than the trimmed text, along with the
              // first exception's simple name.
              logConversionError(col, sqlType, SqlType.BigInt, valueCol.getValue(), ex.getClass().getSimpleName());
            }

          }
        }
      }
      break;

      case Decimal:
      case Numeric:
      {
        final BigDecimal bigDecimal = (BigDecimal) valueCol.getValue();

        // Out-of-range decimals are rejected here, because longValue would otherwise silently keep
        // only the low-order bits.
        if (bigDecimal.compareTo(DecimalLimits.LONG_MAX) > 0 ||
            bigDecimal.compareTo(DecimalLimits.LONG_MIN) < 0) {
          logOutOfRange(col, sqlType, SqlType.BigInt, valueCol.getValue());
          break;
        }

        // Any value that isWholeNumber rejects, such as 10.5, is logged as a truncation and left
        // null.
        if (!isWholeNumber(bigDecimal)) {
          logTruncation(col, sqlType, SqlType.BigInt, valueCol.getValue(), bigDecimal, false);
          break;
        }

        result = ValueFactory.longOf(bigDecimal.longValue());
      }
      break;

      case Double:
      case Float:
      case Real:
      {
        final double val = (Double)valueCol.getValue();
        // This rejects doubles outside the long range; NaN fails both tests and is then caught by
        // the truncation check below.
        if (val > Long.MAX_VALUE || val < Long.MIN_VALUE) {
          logOutOfRange(col, sqlType, SqlType.BigInt, valueCol.getValue());
          break;
        }

        // For example, 42.0 casts to 42 and compares equal, so it is accepted, while 42.5 casts to
        // 42 and is logged.
        final long intValue = (long)val;
        if (intValue != val) {
          logTruncation(col, sqlType, SqlType.BigInt, valueCol.getValue(), intValue, false);
          break;
        }

        result =  ValueFactory.longOf(intValue);
      }
      break;

      case Integer:
      case Position:
      case SmallInt:
      case TinyInt:
        // All four types are read as Integer, including TinyInt, and widened without any possible
        // loss.
        result = ValueFactory.widenToLong((Integer)valueCol.getValue());
        break;

      default:
        break;
    }

    // Trace the conversion
    AsyncLogBuilder traceLog = rc.getRowTracer();
    if (traceLog.isTraceEnabled()) {
      // The trace carries the result text, or null on failure, tagged "PxLong".
      logConversion(traceLog, sqlType, valueCol, src, result == null ? null : result.toString(), "PxLong");
    }

    return result;

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object convertValue(RequestContext rc, ColumnMetadata c, DataValue a, long limit, int digits)
  {
    return toLong(rc, c, a, limit, digits);
  }

}
