/*
 * Converts double column values between input text and output strings. Both parse and parseDouble
 * read text at full double precision and map a zero result to the shared ValueFactory zero; bad
 * text throws or yields null depending on the column flags. Literal output follows the column's
 * protocol version, with OData spellings for null, NaN and the infinities and a plain decimal form
 * without exponent. The Object-typed overrides cast and delegate: formatValue and toDatabase go to
 * formatLiteral, the TypedColumn toText and toObject go to toDisplay, the all-Object toText goes
 * to toSql, and the Object parse goes to the typed parse.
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

public class DoubleType
      extends BaseType
{
   public static final DoubleType INSTANCE = new DoubleType();
   
   public String toSql(Double value, TypedColumn col, RequestContext ctx)
         throws PhoenixException
   {
      return ValueFormatter.formatDouble(value);
   }

   /**
    * Goes through asDouble and Double.toString, so the text may use exponent form, such as 1.0E10,
    * unlike the plain digits of the OData literals.
    */
   public String toDisplay(Double value, TypedColumn col, RequestContext ctx)
         throws PhoenixException
   {
      return Double.toString(asDouble(value, col, ctx));
   }

   /**
    * Double.parseDouble also accepts NaN, Infinity, exponents and surrounding whitespace, so " 1e3
    * " parses to 1000.0.
    */
   public Double parse(Object input, TypedColumn col, RequestContext ctx)
         throws PhoenixException
   {
      try
      {
         // Parsed at full double precision.
         double rawFloat = Double.parseDouble((String) input);

         // -0.0 == 0 is true for doubles, so negative zero also takes this branch and comes back
         // as the shared zero.
         if (rawFloat == 0)
            return ValueFactory.ZERO_DOUBLE;

         Double doubleFloat = new Double(rawFloat);

         return doubleFloat;
      }
      catch (NumberFormatException nfe)
      {
         // A bad number throws only for a column that is neither ignore-errors nor unsigned; otherwise
         // null is returned.
         if (col.isIgnoreErrors() == false && col.getTypeInfo().isUnsigned() == false)
            throw PhoenixError.fieldSyntaxError(ctx, col, nfe, null);
         else
            return null;
      }
   }

   /**
    * Yields the same results as parse; the primitive result is autoboxed on return.
    */
   public Double parseDouble(Object input, TypedColumn col, RequestContext ctx)
         throws PhoenixException
   {
      try
      {
         // Parsed at full double precision; negative zero is folded into the shared zero value.
         final double d = Double.parseDouble((String) input);
         if (d == 0)
            return ValueFactory.ZERO_DOUBLE;
         return d;
      }
      catch (NumberFormatException nfe)
      {
         if (col.isIgnoreErrors() == false && col.getTypeInfo().isUnsigned() == false)
            throw PhoenixError.fieldSyntaxError(ctx, col, nfe, null);
         else
            return null;
      }
   }

   public String toLiteral(Double value, TypedColumn col, RequestContext ctx)
         throws PhoenixException
   {
      // Outside the OData 2 and 4 modes Java's default rendering is used, which may include an
      // exponent and spells infinities "Infinity".
      if (col.getTypeInfo().getProtocolVersion() != ColumnMetadata.ODATA2_MODE &&
          col.getTypeInfo().getProtocolVersion() != ColumnMetadata.ODATA4_MODE)
         return Double.toString(value);

      if (value == null) return "null";
      if (value.isNaN()) return "NaN";
      // NaN is tested first; these comparisons unbox the value and compare it with the infinities.
      if (value == Double.NEGATIVE_INFINITY) return "-INF";
      if (value == Double.POSITIVE_INFINITY) return "INF";

      String outValue = new BigDecimal(value.toString()).toPlainString();
      // OData 2 double literals carry a 'd' suffix.
      if (col.getTypeInfo().getProtocolVersion() == ColumnMetadata.ODATA2_MODE) outValue += 'd';
      return outValue;
   }

   public String formatLiteral(Double value, TypedColumn col, RequestContext ctx)
         throws PhoenixException
   {
      // Outside the OData 2 and 4 modes Java's default double rendering is used; a null value throws
      // here rather than reaching the null check below.
      if (col.getTypeInfo().getProtocolVersion() != ColumnMetadata.ODATA2_MODE &&
          col.getTypeInfo().getProtocolVersion() != ColumnMetadata.ODATA4_MODE)
         return Double.toString(value);

      if (value == null) return "null";
      if (java.lang.Double.isNaN(value.doubleValue())) return "NaN";
      if (value.doubleValue() == java.lang.Double.NEGATIVE_INFINITY) return "-INF";
      if (value.doubleValue() == java.lang.Double.POSITIVE_INFINITY) return "INF";

      // BigDecimal removes the exponent that Double.toString uses: 1.0E-5 becomes "0.000010", and
      // 1.0E10 becomes "10000000000", or "10000000000d" in OData 2 mode.
      String outValue = new BigDecimal(value.toString()).toPlainString();
      // OData 2 double literals carry a 'd' suffix.
      if (col.getTypeInfo().getProtocolVersion() == ColumnMetadata.ODATA2_MODE) outValue += 'd';

      return outValue;
   }
   
   /**
    * A Float is widened to double, so its binary rounding shows in the text: 1.1f gives
    * 1.100000023841858.
    */
   @Override
   public double asDouble(Object value, TypedColumn col, RequestContext ctx)
         throws PhoenixException
   {
      // the value may arrive as a Float or a Double
      if (value instanceof Float) return ((Float)value).floatValue() ;
      return ((Double)value).doubleValue() ;
   }
   
   @Override
   public Object formatValue(Object value, TypedColumn col, RequestContext ctx)
      throws PhoenixException
   {
      return formatLiteral((Double) value, col, ctx);
   }

   @Override
   public Object toText(Object value, TypedColumn col, RequestContext ctx)
      throws PhoenixException
   {
      return toDisplay((Double) value, col, ctx);
   }

   @Override
   public String toText(Object value, Object col, Object ctx)
      throws PhoenixException
   {
      return toSql((Double) value, (TypedColumn) col, (RequestContext) ctx);
   }

   @Override
   public Object toDatabase(Object value, Object col, Object ctx)
      throws PhoenixException
   {
      return formatLiteral((Double) value, (TypedColumn) col, (RequestContext) ctx);
   }

   @Override
   public Object toObject(Object value, Object col, Object ctx)
      throws PhoenixException
   {
      return toDisplay((Double) value, (TypedColumn) col, (RequestContext) ctx);
   }

   @Override
   public Object parse(Object value, Object col, Object ctx)
      throws PhoenixException
   {
      return parse(value, (TypedColumn) col, (RequestContext) ctx);
   }
}
