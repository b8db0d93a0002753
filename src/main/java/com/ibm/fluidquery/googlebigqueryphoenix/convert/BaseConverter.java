/*
 * Shared base for converters that turn a DataValue into a target type, holding static helpers that
 * subclasses call while converting. Four log helpers write a FINE entry to the default error
 * context describing a failed or lossy conversion, naming table and column when known.
 * logConversion instead writes a FINEST trace entry to a sink the caller supplies. The other
 * helpers detect typed literals, pull a regex capture out of a column's value, read session
 * settings from the RequestContext, and count or round nine-digit nanosecond fractions.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.convert;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.TypedColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.AsyncLogBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.DataValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.ValueColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.logging.Level;
import java.util.regex.Matcher;

public abstract class BaseConverter<T> implements Converter<T> {

  /**
   * Used by roundNanos to turn a rounded seconds value back into whole nanoseconds.
   */
  private final static BigDecimal NANOS_PER_SECOND = new BigDecimal("1000000000");

  // ============================================================
  // Utility methods
  // ============================================================
  static void logOutOfRange(ColumnMetadata fromColumn, SqlType inType, SqlType outType, Object inValue) {
    AsyncLogBuilder sink = PhoenixError.defaultContext();
    // The message is only built when FINE is enabled, so a disabled log costs a single level
    // check.
    if (sink.isEnabledFor(Level.FINE)) {
      sink.newEntry()
          .withText("Value out of range when converting from data type \"")
          .withText(inType.name());
      // Table and column are only named when a column with a name is given; otherwise the message
      // goes straight from the input type to the output type.
      if (fromColumn != null && fromColumn.getName() != null) {
        sink.withText("\" found in \"")
            .withText(fromColumn.getSourceTable().getName())
            .withChar('.')
            .withText(fromColumn.getName());
      }
      sink.withText("\" to specified type \"")
          .withText(outType.name())
          .withText("\". Original value ");
      if (inValue == null) {
        sink.withText("null");
      } else {
        sink.withChar('"').withText(inValue.toString()).withChar('"');
      }
      // The text reports the result as NULL, but this method only logs and returns nothing.
      sink.withText(" is returned as NULL")
          .log(Level.FINE,"PhoenixError.dataValueOutOfRangeError");
    }
  }

  /**
   * Same message layout as logOutOfRange, but the ending depends on nullResult: NULL, or else the
   * truncation target.
   */
  static void logTruncation(ColumnMetadata fromColumn, SqlType inType, SqlType outType, Object inValue,
      Object outValue, boolean nullResult) {
    AsyncLogBuilder sink = PhoenixError.defaultContext();
    if (sink.isEnabledFor(Level.FINE)) {
      sink.newEntry()
          .withText("Data truncation converting from data type \"")
          .withText(inType.name());
      if (fromColumn != null && fromColumn.getName() != null) {
        sink.withText("\" found in \"")
            .withText(fromColumn.getSourceTable().getName())
            .withChar('.')
            .withText(fromColumn.getName());
      }
      sink.withText("\" to specified type \"").withText(outType.name()).withText("\". Original value ");
      if (inValue == null) {
        sink.withText("null");
      } else {
        sink.withChar('"').withText(inValue.toString()).withChar('"');
      }
      if (nullResult) {
        sink.withText(" is returned as NULL");
      } else {
        // With a column, its precision is reported and outValue is not read; outValue is only
        // printed when fromColumn is null.
        if (fromColumn != null) {
          sink.withText(" is truncated to precision ").withLong(fromColumn.getPrecision());
        } else {
          sink.withText(" is truncated to value ").withChar('"').withText(outValue.toString()).withChar('"');
        }
      }
      sink.log(Level.FINE,"PhoenixError.dataTruncationError");
    }
  }

  static void logIllegalConversion(ColumnMetadata fromColumn, SqlType inType, SqlType outType, Object inValue) {
    AsyncLogBuilder sink = PhoenixError.defaultContext();
    if (sink.isEnabledFor(Level.FINE)) {
      sink.newEntry()
          .withText("Illegal conversion from data type \"")
          .withText(inType.name());
      if (fromColumn != null && fromColumn.getName() != null) {
        sink.withText("\" found in \"")
            .withText(fromColumn.getSourceTable().getName())
            .withChar('.')
            .withText(fromColumn.getName());
      }
      sink.withText("\" to specified type \"")
          .withText(outType.name())
          .withText("\". Original value ");
      if (inValue == null) {
        sink.withText("null");
      } else {
        sink.withChar('"').withText(inValue.toString()).withChar('"');
      }
      sink.withText(" is returned as NULL").log(Level.FINE,"PhoenixError.dataIllegalConversionError");
    }
  }

  static void logConversionError(ColumnMetadata fromColumn, SqlType inType, SqlType outType, Object inValue,
      String errorText) {
    AsyncLogBuilder sink = PhoenixError.defaultContext();
    if (sink.isEnabledFor(Level.FINE)) {
      // errorText leads the message, and null falls back to the word Error.
      sink.newEntry()
          .withText(errorText != null ? errorText : "Error")
          .withText(" converting from data type \"")
          .withText(inType.name());
      if (fromColumn != null && fromColumn.getName() != null) {
        sink.withText("\" found in \"")
            .withText(fromColumn.getSourceTable().getName())
            .withChar('.')
            .withText(fromColumn.getName());
      }
      sink.withText("\" to specified type \"")
          .withText(outType.name())
          .withText("\". Original value ");
      if (inValue == null) {
        sink.withText("null");
      } else {
        sink.withChar('"').withText(inValue.toString()).withChar('"');
      }
      sink.withText(" is returned as NULL")
          .log(Level.FINE,"PhoenixError.dataConversionError");
    }
  }

  /**
   * Log the conversion
   */
  protected void logConversion(AsyncLogBuilder sink, SqlType inType, ValueColumn<?> fromColumn, DataValue inValue,
      String outValue, String converterName) {
    // Unlike the helpers above, this checks no level itself; the caller passes the sink and checks
    // tracing first, as convertBinary does.
    sink.newEntry();
    sink.withPair("from", inType.name());
    // The raw column value is preferred, and inValue is only printed when no ValueColumn is given.
    sink.withPair("in", fromColumn != null ? String.valueOf(fromColumn.getValue()) : inValue.toString());
    // A null output is written as a bare [null] marker in place of an out pair.
    if (outValue == null) {
      sink.withText("[null]");
    } else {
      sink.withPair("out", outValue);
    }
    sink.log(Level.FINEST, converterName + ".convert");
  }

  /**
   * @param value
   *  a BigDecimal to test whether it is a whole number
   * @return
   *  {@code true} if the value passed is a whole number (no
   *  fractional component); {@code false} if the input
   *  is in fact a fractional values
   */
  static boolean isWholeNumber(BigDecimal value) {
    // compareTo ignores scale and remainder keeps the sign, so 5.00 and -3 give true while 2.5
    // gives false.
    return value.remainder(BigDecimal.ONE).compareTo(BigDecimal.ZERO) == 0;
  }

  static int getMaxScale(RequestContext ctx) {
    return ctx.getSessionParams().getMaxScale();
  }

  /**
   * Accepts value when it is type followed by a quoted body, such as X'0A' for type X: the
   * characters up to type's length must match type case-sensitively, the next must be a quote, and
   * so must the last. The length test leaves room for both quotes, so X'' passes with an empty
   * body.
   */
  static boolean matchesTypedLiteral(CharSequence value, String type) {
    if (value != null && value.length() >= type.length() + 2
        && value.charAt(0) == type.charAt(0)
        && value.charAt(value.length() - 1) == '\''
        && value.charAt(type.length()) == '\'') {
      // Index 0 was already compared in the condition above, so the loop starts at 1.
      for (int i = 1; i < type.length(); ++i) {
        if (value.charAt(i) != type.charAt(i)) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Returns the column's raw string, or, when the column spec carries a regex, the first capture
   * group of a full match; a value that does not match gives null.
   */
  static String extractMatch(ColumnMetadata column,
      ValueColumn<?> columnValue) {
    TypedColumn typedColumn = column == null ? null
        : (TypedColumn) column.getColumnSpec();
    String sourceValue = (String) columnValue.getValue();
    if (typedColumn == null || typedColumn.getRegex() == null)
      return sourceValue;
    Matcher matcher = typedColumn.getRegex().matcher(sourceValue);
    return matcher.matches() ? matcher.group(1) : null;
  }

  /**
   * Finds the number of significant digits of a nine-digit fraction.
   */
  public static int fractionDigits(int fraction) {
      // Reads fraction as nine digits after the decimal point and counts up to the last nonzero
      // one: 500000000 (0.5) gives 1, 120000 (0.000120000) gives 5, and 0 gives 0.
      if (fraction == 0) {
          return 0;
      } else if (fraction % 100000000 == 0) {
          return 1;
      } else if (fraction % 10000000 == 0) {
          return 2;
      } else if (fraction % 1000000 == 0) {
          return 3;
      } else if (fraction % 100000 == 0) {
          return 4;
      } else if (fraction % 10000 == 0) {
          return 5;
      } else if (fraction % 1000 == 0) {
          return 6;
      } else if (fraction % 100 == 0) {
          return 7;
      } else if (fraction % 10 == 0) {
          return 8;
      }
      return 9;
  }


  /**
   * Rounds a nine-digit fraction to precision decimal places; only the last digit of integer is
   * kept, to detect a carry. Example: integer 17, fraction 999600000, precision 3, HALF_UP builds
   * 7.999600000, rounds to 8.000, gives 8000000000, so the nanos are 0 and the seconds 8 differ
   * from 7, returning 1000000000.
   */
  public static int roundNanos(int precision, long integer, int fraction, RoundingMode mode) {
    StringBuilder valueStr = new StringBuilder();
    String fractionStr = String.valueOf(fraction);
    int lastIntDigit = (int)(integer % 10L);
    valueStr.append(lastIntDigit).append('.');

    // Left-pads the fraction to nine digits, so 5000 becomes 000005000 and the text reads
    // 7.000005000.
    for (int i = fractionStr.length(); i < 9; i++) {
      valueStr.append('0');
    }
    valueStr.append(fractionStr);

    BigDecimal nanoValue = new BigDecimal(valueStr.toString());

    // A precision of 9 or more leaves the value numerically unchanged.
    nanoValue = nanoValue.setScale(precision,mode);

    long longValue = nanoValue.multiply(NANOS_PER_SECOND).longValue();

    // Splits the scaled value back into nanos and the integer digit, which has become one higher
    // when rounding carried.
    long nanoValue2 = longValue % 1_000_000_000;
    long secValue2 = longValue / 1_000_000_000;

    // A carry into the whole seconds is signalled by adding a full second of nanos.
    return ( (int) nanoValue2) + (lastIntDigit == secValue2 ? 0 : 1_000_000_000);
  }

  protected static boolean isDecimalDoubleRoundingEnforced(RequestContext aContext) {
    return aContext.getSessionOptions().getBoolean("EnforceDecimalDoubleRounding");
  }

}
