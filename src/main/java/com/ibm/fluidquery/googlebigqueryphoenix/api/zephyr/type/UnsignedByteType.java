/*
 * Parses, range-checks and formats unsigned byte values held as Integer, allowing 0 through 255.
 * parse accepts whole numbers, including ones written with an all-zero fraction, and reports
 * out-of-range values through the request's error factory. toText and formatValue repeat the range
 * check before output, and toText and toLiteral go through asInt, which keeps only the low eight
 * bits. formatValue picks the null text and the number base from the column's protocol mode.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.TypedColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFactory;

public class UnsignedByteType extends BaseType<Integer> {

  public final static UnsignedByteType INSTANCE = new UnsignedByteType();
  private static final long MIN_VALUE = 0;
  private static final long MAX_VALUE = 255;
  @Override
  public Integer parse(Object text, TypedColumn column,
      RequestContext requestContext) throws PhoenixException {
    String str = (String)text;
    // drop a fractional part that consists only of zeros
    if(str.indexOf('.')>-1)
    {
      int i = str.length() - 1;
      // The scan walks back over trailing zeros and cuts the text only when it stops on the point:
      // "12.000" becomes "12", while "12.50" is left as is and later fails Long.valueOf. Because
      // the text contains a point, the loop stops at or after it, before i drops below 0.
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
      // Long.valueOf accepts an optional sign, so "-3" reaches the range check, while text outside
      // the long range throws NumberFormatException.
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
        // A syntax error is raised only when the column neither ignores errors nor has unsigned
        // type info; otherwise unparseable text yields null.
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
    return asInt(val, column, requestContext);
  }
  @Override
  public Object formatValue(Integer val, TypedColumn column,
          RequestContext requestContext) throws PhoenixException {
    if (val == null) {
      if (column.getTypeInfo().getProtocolVersion() == ColumnMetadata.ODATA2_MODE || 
          column.getTypeInfo().getProtocolVersion() == ColumnMetadata.ODATA4_MODE) {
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
    
    if (column.getTypeInfo().getProtocolVersion() == ColumnMetadata.ODATA2_MODE){
      // OData 2 writes the byte in lowercase hexadecimal without padding, so 10 becomes "a" and
      // 255 becomes "ff"; other modes write decimal.
      return Integer.toHexString(val & 0xFF);
    }
    
    return Integer.toString(val & 0xFF); 

  }

  @Override
  public String toLiteral(Integer val, TypedColumn column,
      RequestContext requestContext) throws PhoenixException {
    return Integer.toString(asInt(val, column, requestContext));
  }
  
  @Override
  public int asInt(Object val, TypedColumn column,
          RequestContext requestContext) throws PhoenixException {
    // Masking keeps the low eight bits, so 300 maps to 44 and -1 to 255; callers that need a range
    // error check the value before calling this.
    return ((Number)val).intValue() &0xFF;
  }

}
