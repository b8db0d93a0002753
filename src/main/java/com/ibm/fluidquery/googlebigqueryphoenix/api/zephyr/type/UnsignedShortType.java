/*
 * Parses, range-checks and formats unsigned 16-bit values held as Integer, allowing 0 through
 * 65535. parse turns text with an all-zero fraction into a whole number, reads it as a long and
 * reports out-of-range values through the request's error factory. toText and formatValue apply
 * the same bounds before output. asInt keeps the low 16 bits and backs toText, while toLiteral
 * hands off to ValueFormatter.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.TypedColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFormatter;

public class UnsignedShortType extends BaseType<Integer> {

  public final static UnsignedShortType INSTANCE = new UnsignedShortType();
  private static final long MIN_VALUE = 0;
  private static final long MAX_VALUE = 65535;
  @Override
  public Integer parse(Object text, TypedColumn column, RequestContext requestContext) throws PhoenixException {
    String str = (String)text;
    // drop a fractional part that consists only of zeros
    if (str.indexOf('.') > -1) {
      int i = str.length() - 1;
      // The loop stops at the last non-zero character, and the fraction is dropped only when that
      // character is the point, so "500.0" becomes "500" and "500.5" is left to fail parsing.
      while (i >= 0 && str.charAt(i) == '0') {
        i--;
      }
      if (str.charAt(i) == '.') {
        str = str.substring(0, i);
      }
    }
    try {
      // Reading as a long means text such as "70000" or "-1" parses and is caught by the bound
      // checks rather than by Integer overflow.
      long value = Long.valueOf(str).longValue();
      if (value < 0) {
        throw requestContext.getErrorFactory()
            .rangeError(str, MIN_VALUE);
      }
      if (value > MAX_VALUE) {
        throw requestContext.getErrorFactory()
            .rangeError(str, MAX_VALUE);
      }
      return ValueFactory.integerOf(value);
    } catch (NumberFormatException e) {
        // A field syntax error is thrown only when the column does not ignore errors and its type
        // info is not unsigned; otherwise the result is null.
        if (!column.isIgnoreErrors() && !column.getTypeInfo().isUnsigned()) {
            throw PhoenixError.fieldSyntaxError(requestContext, column, e, null);
        }
        return null;
    }
  }

  @Override
  public Object toText(Integer val, TypedColumn column,
          RequestContext requestContext) throws PhoenixException {
    if (val < 0) {
      throw requestContext.getErrorFactory().rangeError(val, MIN_VALUE);
    }
    if (val > MAX_VALUE) {
      throw requestContext.getErrorFactory().rangeError(val, MAX_VALUE);
    }
    // The range check above means the 16-bit mask in asInt returns the same value; for example,
    // 65535 stays 65535.
    return asInt(val, column, requestContext);
  }
  @Override
  public Object formatValue(Integer val, TypedColumn column,
          RequestContext requestContext) throws PhoenixException {
    if (val == null) {
      // A null value prints as "null" in both OData modes and as an empty string in Eloqua mode;
      // in any other mode it is returned as null.
      if (column.getTypeInfo().getProtocolVersion() == ColumnMetadata.ODATA2_MODE || 
          column.getTypeInfo().getProtocolVersion() == ColumnMetadata.ODATA4_MODE) {
        return "null";
      }
      else if (column.getTypeInfo().getProtocolVersion() == ColumnMetadata.ELOQUA_MODE) {
        return "";
      }
      return null;
    }
    if (val < 0) {
      throw requestContext.getErrorFactory().rangeError(val, MIN_VALUE);
    }
    if (val > MAX_VALUE) {
      throw requestContext.getErrorFactory().rangeError(val, MAX_VALUE);
    }
    
    // Unlike the byte type, every protocol mode writes the value in decimal.
    return Integer.toString(val);
  }

  @Override
  public String toLiteral(Integer val, TypedColumn column,
      RequestContext requestContext) throws PhoenixException {
    return ValueFormatter.formatInteger(val);
  }

  @Override
  public int asInt(Object val, TypedColumn column,
          RequestContext requestContext) throws PhoenixException {
    // Keeps the low 16 bits of the value, so 70000 maps to 4464 and -1 to 65535.
    return (Integer)val & 0xFFFF;
  }
  
  
}
