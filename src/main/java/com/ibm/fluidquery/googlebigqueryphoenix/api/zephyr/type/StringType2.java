/*
 * Handles a string column whose values must be names from an enumeration held on the column's
 * ColumnSpec. resolveName is the central check: it normalizes the text, looks up its ordinal and
 * returns the schema's value for it, or rejects an unknown name or returns null for it, depending
 * on the column flags. quote and parse build on it for literal output and for input, while the
 * Object-typed overrides cast and delegate to the typed methods. The private constructor leaves
 * INSTANCE as the only object.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.TypedColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFormatter;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.ColumnSpec;

public class StringType2
   extends BaseType
{
   public static final StringType2 INSTANCE = new StringType2();

   private StringType2()
   {
      super();
   }

   
   public Object quote(String inValue, TypedColumn col, RequestContext ctx)
      throws PhoenixException
   {
      // A null value becomes the word null in every protocol mode, before any lookup.
      if (inValue == null) return "null";

      // this will ensure it belongs to the enum
      String nameVal = (String) resolveName(inValue, col, ctx);
      // Reached when resolveName returned null for an ignore-errors or unsigned column, so quote
      // rejects an unknown name even where parse would return null for it.
      if (nameVal == null) throw PhoenixError.fieldSyntaxError(ctx, col, null, inValue.toString());

      // The OData modes quote the caller's original text, not the schema value, and double each
      // single quote, so O'Neil becomes 'O''Neil'; other modes return the schema value bare.
      if (col.getTypeInfo().getProtocolVersion() == ColumnMetadata.ODATA2_MODE ||
          col.getTypeInfo().getProtocolVersion() == ColumnMetadata.ODATA4_MODE)
      {
         // escape quotes
         return '\'' + inValue.toString().replace("'", "''") + '\'';
      } else
         return nameVal;
   }

   public String toSqlString(String value, TypedColumn col, RequestContext ctx)
      throws PhoenixException
   {
      return ValueFormatter.formatString(value);
   }

   public String parse(Object input, TypedColumn col, RequestContext ctx)
      throws PhoenixException
   {
      String name  = (String) resolveName((String) input, col, ctx);
      return ValueFactory.toStringValue(name);
   }

   public Object resolveName(String value, TypedColumn col, RequestContext ctx)
      throws PhoenixException
   {
      // look up the enum ordinal in the schema
      String upperValue = value.trim().toUpperCase();
      // The input is trimmed and uppercased first, so " red " is looked up as "RED". The cast
      // requires the column's type info to be a ColumnSpec.
      int ival = ((ColumnSpec) col.getTypeInfo()).getEnumOrdinal(upperValue);
      // An ordinal of 0 is taken to mean the name was not found.
      if (ival == 0)
         if (col.isIgnoreErrors() == false && col.getTypeInfo().isUnsigned() == false) throw PhoenixError.fieldSyntaxError(ctx, col, null, value.toString());
         else
          return null;
      else
         return ((ColumnSpec) col.getTypeInfo()).getEnumValue(ival);
   }

   @Override
   public Object formatValue(Object value, TypedColumn col, RequestContext ctx)
      throws PhoenixException
   {
      return quote((String) value, col, ctx);
   }

   @Override
   public Object toText(Object value, TypedColumn col, RequestContext ctx)
      throws PhoenixException
   {
      return resolveName((String) value, col, ctx);
   }

   @Override
   public String toText(Object value, Object col, Object ctx)
      throws PhoenixException
   {
      return toSqlString((String) value, (TypedColumn) col, (RequestContext) ctx);
   }

   @Override
   public Object toDatabase(Object value, Object col, Object ctx)
      throws PhoenixException
   {
      return quote((String) value, (TypedColumn) col, (RequestContext) ctx);
   }

   @Override
   public Object toObject(Object value, Object col, Object ctx)
      throws PhoenixException
   {
      return resolveName((String) value, (TypedColumn) col, (RequestContext) ctx);
   }

   @Override
   public Object parse(Object value, Object col, Object ctx)
      throws PhoenixException
   {
      return parse(value, (TypedColumn) col, (RequestContext) ctx);
   }
}
