/*
 * Parses, range-checks and formats unsigned 32-bit values held as Long, allowing 0 through
 * 4294967295. parse reduces text with an all-zero fraction to a whole number, reads it as a long
 * and reports values outside the range through the request's error factory. toText and formatValue
 * check the same bounds before producing decimal text. asLong reads a long through its low 32 bits
 * and backs toText, while toLiteral hands off to ValueFormatter.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.TypedColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFormatter;

public class UnsignedIntType extends BaseType<Long> {

  public final static UnsignedIntType INSTANCE = new UnsignedIntType();
  private static final long MIN_VALUE = 0;
  private static final long MAX_VALUE = 4294967295L;
  @Override
  public Long parse(Object text, TypedColumn column, RequestContext requestContext) throws PhoenixException {
    String str = (String)text;
    // drop a fractional part that consists only of zeros
    if(str.indexOf('.')>-1)
    {
      // Trailing zeros are skipped and the text is cut only if the point is reached: "7.00"
      // becomes "7", but "7.01" stays and fails to parse.
      int i = str.length() - 1;
      while(i >= 0 && str.charAt(i)=='0')
      {
        i--;
      }
      if(str.charAt(i)=='.')
      {
        str = str.substring(0,i);
      }
    }
    try {
      // Parsing as a long lets values up to 4294967295, and negative text, reach the explicit
      // bound checks instead of overflowing an int.
      long value = Long.valueOf(str).longValue();
      if (value < 0) {
        throw requestContext.getErrorFactory()
            .rangeError(str, MIN_VALUE);
      }
      if (value > MAX_VALUE) {
        throw requestContext.getErrorFactory()
            .rangeError(str, MAX_VALUE);
      }
      return ValueFactory.longOf(value);
    } catch (NumberFormatException e) {
        // Unparseable text becomes null when the column ignores errors or its type info is
        // unsigned; otherwise a field syntax error is thrown.
        if (!column.isIgnoreErrors() && !column.getTypeInfo().isUnsigned()) {
            throw PhoenixError.fieldSyntaxError(requestContext, column, e, null);
        }
        return null;
    }
  }

  @Override
  public String toText(Long val, TypedColumn column,
          RequestContext requestContext) throws PhoenixException {
    if (val < 0) {
      throw requestContext.getErrorFactory().rangeError(val, MIN_VALUE);
    }
    if (val > MAX_VALUE) {
      throw requestContext.getErrorFactory().rangeError(val, MAX_VALUE);
    }
    // After the range check, the mask in asLong leaves the value unchanged, so 42 prints as "42".
    return Long.toString(asLong(val, column, requestContext));
  }
  @Override
  public Object formatValue(Long val, TypedColumn column,
          RequestContext requestContext) throws PhoenixException {
    if (val == null) {
      if (column.getTypeInfo().getProtocolVersion() == ColumnMetadata.ODATA2_MODE || 
          column.getTypeInfo().getProtocolVersion() == ColumnMetadata.ODATA4_MODE) {
        // Null prints as "null" in either OData mode and as an empty string in Eloqua mode.
        return "null";
      }
      else if (column.getTypeInfo().getProtocolVersion() == ColumnMetadata.ELOQUA_MODE) {
        return "";
      }
    }
    if (val < 0) {
      throw requestContext.getErrorFactory().rangeError(val, MIN_VALUE);
    }
    if (val > MAX_VALUE) {
      throw requestContext.getErrorFactory().rangeError(val, MAX_VALUE);
    }
    
    return Long.toString(val);
  }

  @Override
  public String toLiteral(Long val, TypedColumn column,
      RequestContext requestContext) throws PhoenixException {
    return ValueFormatter.formatLong(val);
  }

  @Override
  public long asLong(Object val, TypedColumn column,
          RequestContext requestContext) throws PhoenixException {
    // Keeps the low 32 bits, so -1 maps to 4294967295 and 4294967296 maps to 0.
    return (Long)val &0xffffffffL;
  }
}
