/*
 * Converts decimal column values, held as BigDecimal, between loosely formatted input text and
 * output strings. parse keeps a sign, one decimal point and an M, B or T scale suffix, then trims
 * the scale to the column's decimal digits. The Object-typed overrides cast their arguments and
 * delegate: formatValue and toDatabase go to formatLiteral, the TypedColumn toText and toObject go
 * to formatPlain, the all-Object toText goes to toSql, and the Object parse goes to the typed
 * parse.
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

public class DecimalType2
   extends BaseType
{
   public static final DecimalType2 INSTANCE = new DecimalType2();

   public String toSql(BigDecimal value, TypedColumn spec, RequestContext ctx)
       throws PhoenixException
   {
      return ValueFormatter.formatDecimal(value);
   }

   /**
    * The protocol version picks the form: 12.50 gives "12.50m" in OData 2 and "12.50" in other
    * modes, and toPlainString keeps exponents out, so 1E+3 becomes "1000". Null maps to the word
    * null only in the OData 2 and 4 modes.
    */
   public String formatLiteral(BigDecimal value, TypedColumn spec, RequestContext ctx)
       throws PhoenixException
   {
      if (value == null &&
          (spec.getTypeInfo().getProtocolVersion() == ColumnMetadata.ODATA2_MODE ||
           spec.getTypeInfo().getProtocolVersion() == ColumnMetadata.ODATA4_MODE)) return "null";
      if (spec.getTypeInfo().getProtocolVersion() == ColumnMetadata.ODATA2_MODE) return value.toPlainString() + 'm';
      return value.toPlainString();
   }

   public String formatPlain(BigDecimal value, TypedColumn spec, RequestContext ctx)
       throws PhoenixException
   {
      return asBigDecimal(value, spec, ctx).toPlainString();
   }

   public BigDecimal parse(Object input, TypedColumn spec, RequestContext ctx)
       throws PhoenixException
   {
      String        rawString  = (String) input;
      BigDecimal    result     = null;
      // An int so that setting it to -1 after the first dot disables the match, since no char
      // equals -1; every later dot is then dropped.
      int           dotMarker  = (int) '.';
      boolean       millions   = false; 
      boolean       billions   = false; 
      boolean       trillions  = false; 

      // keep only digits and the first dot, note an M, B or T scale suffix
      char[] cleanChars = new char[rawString.length()];
      int cleanLength = 0;

      // a minus sign anywhere makes the number negative
      if (rawString.indexOf('-') > -1) cleanChars[cleanLength++] = '-';

      // Commas, currency signs, spaces and lowercase letters are dropped, so "$1,234.5" cleans to
      // "1234.5", and only the first of M, B or T counts. The array cannot overflow: each
      // character adds at most one slot, and the minus was already added up front and adds none
      // here.
      for (int p = 0; p < rawString.length(); p++)
      {
         char cc = rawString.charAt(p);

         // first dot only
         if (cc == dotMarker)
         {
            cleanChars[cleanLength++] = '.';
            dotMarker = -1;
         }
         else if (cc >= '0' && cc <= '9') cleanChars[cleanLength++] = cc;
         else if (cc == 'M' && !millions && !billions && !trillions) millions = true;
         else if (cc == 'B' && !millions && !billions && !trillions) billions = true;
         else if (cc == 'T' && !millions && !billions && !trillions) trillions = true;
      }

      try
      {
         // With no digits left, as for "" or "abc", the array is empty or a bare sign, and the
         // constructor throws NumberFormatException.
         result = new BigDecimal(cleanChars, 0, cleanLength);
         // A suffix shifts the point instead of multiplying, so "-1.5M" becomes -1.5 moved six
         // places, which is -1500000 with scale 0.
         if (millions) result = result.movePointRight(6);
         if (billions) result = result.movePointRight(9);
         if (trillions) result = result.movePointRight(12);
      }
      catch (NumberFormatException nfe)
      {
         // Bad input throws only for a column that is neither ignore-errors nor unsigned; otherwise it
         // is reported as null.
         if (spec.isIgnoreErrors() == false && spec.getTypeInfo().isUnsigned() == false) throw PhoenixError.fieldSyntaxError(ctx, spec, nfe, null);
         return null;
      }


      // limit the scale to the column's decimal digits
      int scale = spec.getTypeInfo().getDecimalDigits();
      // Only a longer scale is cut, so 2.5 in a two-digit column stays 2.5 and is not padded to
      // 2.50.
      if (result.scale() > scale)
      {
         // HALF_DOWN rounds ties toward zero: with two digits, 1234.567 becomes 1234.57 but 0.125
         // becomes 0.12.
         result = result.setScale(scale, RoundingMode.HALF_DOWN);
      }

      return ValueFactory.toDecimal(result);
   }

   @Override
   public Object formatValue(Object value, TypedColumn spec, RequestContext ctx)
      throws PhoenixException
   {
      return formatLiteral((BigDecimal) value, spec, ctx);
   }

   @Override
   public Object toText(Object value, TypedColumn spec, RequestContext ctx)
      throws PhoenixException
   {
      return formatPlain((BigDecimal) value, spec, ctx);
   }

   @Override
   public String toText(Object value, Object spec, Object ctx)
      throws PhoenixException
   {
      return toSql((BigDecimal) value, (TypedColumn) spec, (RequestContext) ctx);
   }

   @Override
   public Object toDatabase(Object value, Object spec, Object ctx)
      throws PhoenixException
   {
      return formatLiteral((BigDecimal) value, (TypedColumn) spec, (RequestContext) ctx);
   }

   @Override
   public Object toObject(Object value, Object spec, Object ctx)
      throws PhoenixException
   {
      return formatPlain((BigDecimal) value, (TypedColumn) spec, (RequestContext) ctx);
   }

   @Override
   public Object parse(Object value, Object spec, Object ctx)
      throws PhoenixException
   {
      return parse(value, (TypedColumn) spec, (RequestContext) ctx);
   }
}
