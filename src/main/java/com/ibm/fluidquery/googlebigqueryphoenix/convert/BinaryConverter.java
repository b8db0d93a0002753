/*
 * Converts a value of any listed SQL type to BinaryData for a VarBinary target, through one shared
 * instance. Types with no binary form are logged as illegal conversions and give null, booleans
 * map to fixed true and false constants, and binary types pass through. Character types first go
 * through the column's regex, then are decoded as hex for X'..' literals or as Base64 otherwise.
 * Over-long results are then handled by the BinaryTruncationMethod session option, and the result
 * is traced when row tracing is on.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.convert;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.AsyncLogBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.DataValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.ValueColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.Base64Codec;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.BinaryData;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ByteCodec;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFactory;

public class BinaryConverter extends BaseConverter {

  /**
   * Holds no state; the private constructor leaves getInstance as the only way to obtain a
   * converter.
   */
  private final static BinaryConverter INSTANCE = new BinaryConverter();

  private BinaryConverter() {
  }

  public static BinaryConverter getInstance() {
    return INSTANCE;
  }

  public BinaryData convertBinary(RequestContext aContext, ColumnMetadata aFromColumn, DataValue aInValue,
      long aMaxSize, int options) {
    SqlType inColumnType = aInValue.getType();
    ValueColumn<?> inIdentityValue = (ValueColumn<?>) aInValue;

    BinaryData outValue = null;
    switch (inColumnType) {
      case BigInt:
      case Integer:
      case Numeric:
      case Decimal:
      case SmallInt:
      case TinyInt:
      case Real:
      case Float:
      case Double:
      case Date:
      case Time:
      case Timestamp:
      case TimestampWithTimeZone:
      case TimeWithTimeZone:
      case IntervalYear:
      case IntervalMonth:
      case IntervalDay:
      case IntervalHour:
      case IntervalMinute:
      case IntervalSecond:
      case IntervalYearToMonth:
      case IntervalDayToHour:
      case IntervalDayToMinute:
      case IntervalDayToSecond:
      case IntervalHourToMinute:
      case IntervalHourToSecond:
      case IntervalMinuteToSecond:
      case Position:
      case List:
      case Map:
      case Set:
      case UDT:
      case Tuple:
      case Hierarchy:
      case Row:
        // No exception is raised here: the value is logged at FINE and the result stays null.
        logIllegalConversion(aFromColumn, inColumnType, SqlType.VarBinary, inIdentityValue.getValue());
        break;
      case Boolean:
        // The raw value is cast to Boolean, so a Boolean column must hold one.
        outValue = ((Boolean)inIdentityValue.getValue()).booleanValue()
            ? com.ibm.fluidquery.googlebigqueryphoenix.sql.types.BinaryConstants.TRUE_VALUE
                : com.ibm.fluidquery.googlebigqueryphoenix.sql.types.BinaryConstants.FALSE_VALUE;
        break;
      case Char:
      case NVarChar:
      case LongVarChar:
      case VarChar:
      case Clob:
      case JSON:
      case VarCharIgnoreCase:
      case GUID:
        boolean isBase64 = true;
        // A value that fails the column's regex gives null here, and that case is not logged.
        CharSequence srcValue = extractMatch(aFromColumn, inIdentityValue);
        if (srcValue != null) {
          // X'..' holds hex digits, binary'..' and plain text hold Base64.
          if (matchesTypedLiteral(srcValue, "X")) {
            // Drops the leading X' and the closing quote, so X'0AFF' leaves 0AFF.
            srcValue = srcValue.subSequence(2, srcValue.length() - 1);
            isBase64 = false;
          } else if (matchesTypedLiteral(srcValue, "binary")) {
            // binary' is seven characters, so binary'AQI=' leaves AQI= for Base64 decoding.
            srcValue = srcValue.subSequence(7, srcValue.length() - 1);
          }
          try {
            byte[] byteArray = isBase64 ? Base64Codec.decode(srcValue)
                : ByteCodec.decodeHex(srcValue);
            outValue = ValueFactory.fromBytes(byteArray);
          } catch (Exception e) {
            logIllegalConversion(aFromColumn, inColumnType, SqlType.VarBinary, inIdentityValue.getValue());
          }
        }
        break;
      case Bit:
      case Binary:
      case VarBinary:
      case Raw:
      case Blob:
      case LongVarBinary:
        // Binary types are returned as they are, with no copy made here.
        outValue = (BinaryData) inIdentityValue.getValue();
        break;
      // Types not listed above give null without any log entry.
      default:
        break;
    }

    // aMaxSize 0 means no limit. Example: a 10-byte value with aMaxSize 8 becomes NULL under
    // method 1, throws error 9958 with 10 and 8 under method 2, and keeps all 10 bytes under any
    // other setting.
    if (outValue != null && aMaxSize != 0 && outValue.getLength() > aMaxSize) {
      switch (aContext.getSessionOptions().getInteger("BinaryTruncationMethod")) {
        case 1: // set NULL
          logTruncation(aFromColumn, inColumnType, SqlType.VarBinary, inIdentityValue.getValue(), outValue, true);
          outValue = null;
          break;
        case 2: // trigger error
          logTruncation(aFromColumn, inColumnType, SqlType.VarBinary, inIdentityValue.getValue(), outValue, false);
          throw PhoenixError.createErrorByCodeWithArgs(9958, new Object[] {outValue.getLength(), aMaxSize});
      }
    }

    // Tracing shows the output as hex, or the [null] marker when there is none.
    final AsyncLogBuilder sink = aContext.getRowTracer();
    if (sink.isTraceEnabled()) {
      logConversion(sink, inColumnType, inIdentityValue, aInValue,
          outValue == null ? null : ByteCodec.toHexString(outValue),
          "PxBinary");
    }
    return outValue;
  }

  /**
   * BinaryConverter extends the raw BaseConverter, so this generic entry point returns Object and
   * just delegates.
   */
  @Override
  public Object convertValue(RequestContext ctx, ColumnMetadata fromColumn, DataValue value, long maxLength, int options) {
    return convertBinary(ctx, fromColumn, value, maxLength, options);
  }

}
