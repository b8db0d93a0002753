/*
 * Converts column text into a BigDecimal limited to the column's scale, and renders decimals back
 * out as plain text, protocol-specific output or literals. parse filters the raw text down to a
 * sign, digits and one decimal point before building the number. formatValue chooses its output
 * from the column's protocol mode, while toText and toLiteral hand off to asBigDecimal and
 * ValueFormatter.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.TypedColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFormatter;
import java.math.BigDecimal;
import java.math.RoundingMode;

public class DecimalType extends BaseType<BigDecimal>{

  public final static DecimalType INSTANCE = new DecimalType();

  @Override
  public BigDecimal parse(Object text, TypedColumn column,
          RequestContext requestContext) throws PhoenixException {
      String s = (String)text;
      char[] chars = new char[s.length()];
      int count = 0;
      // keep the sign, the digits and only the first decimal point
      int decimalSeparator = '.';
      // A minus sign anywhere in the text, even a trailing one as in "5-", makes the result
      // negative; it is written first so that BigDecimal sees it in front.
      if (s.indexOf('-') > -1) {
          chars[count++] = '-';
      }
      for (int i = 0; i < s.length(); i++) {
          char c = s.charAt(i);
          if (c == decimalSeparator) {
              chars[count++] = '.';
              decimalSeparator = -1;
          }
          else if (c >= '0' && c <= '9') {
              chars[count++] = c;
          }
      }
      try {
          // Text with no digits, such as "", "-" or ".", leaves nothing usable in the buffer and
          // makes this constructor throw NumberFormatException.
          BigDecimal dec = new BigDecimal(chars, 0, count);
          int scale = column.getScale();
          // Only a larger scale is reduced, using HALF_DOWN: at scale 2, "2.125" becomes 2.12 and
          // "2.126" becomes 2.13, while "2.5" keeps scale 1.
          if (dec.scale() > scale) {
              dec = dec.setScale(scale, RoundingMode.HALF_DOWN);
          }
          return ValueFactory.decimalOf(dec);
      } catch (NumberFormatException e) {
        // Bad text raises a syntax error unless the column ignores errors or its type info is
        // unsigned; in those cases the value becomes null.
        if (!column.isIgnoreErrors() && !column.getTypeInfo().isUnsigned()) {
            throw PhoenixError.fieldSyntaxError(requestContext, column, e, null);
        }
        return null;
    }
  }

  @Override
  public String toText(BigDecimal val, TypedColumn column,
          RequestContext requestContext) throws PhoenixException {
      return asBigDecimal(val, column, requestContext).toPlainString();
  }   
  
  @Override
  public String formatValue(BigDecimal val, TypedColumn column, RequestContext requestContext) throws PhoenixException {
    String protocolVersion = column.getTypeInfo().getProtocolVersion();
    // OData 2 marks decimals with an "m" suffix, so 1.50 is written as "1.50m".
    if (protocolVersion == ColumnMetadata.ODATA2_MODE) {
      return val == null ? "null" : val.toPlainString() + 'm'; 
    }
    else if (val == null && protocolVersion == ColumnMetadata.ODATA4_MODE) {
      return "null";
    }
    
    return val.toPlainString();
    
  }
  @Override
  public String toLiteral(BigDecimal val, TypedColumn column,
      RequestContext requestContext) throws PhoenixException {
    return ValueFormatter.formatDecimal(val);
  }


}
