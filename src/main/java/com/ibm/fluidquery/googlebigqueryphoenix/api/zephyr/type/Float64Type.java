package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.TypedColumn;

/**
 * Double columns kept at full double precision: parsed with parseDouble and written as literals
 * with toLiteral, where the FLOAT32 kind narrows to float.
 */
public class Float64Type extends DoubleType
{
   /**
    * One shared instance serves every column, since the class declares no fields of its own.
    */
   public static final Float64Type INSTANCE = new Float64Type();

   @Override
   public Object formatValue(Object value, TypedColumn col, RequestContext ctx)
      throws PhoenixException
   {
      return toLiteral((Double) value, col, ctx);
   }

   @Override
   public Object toDatabase(Object value, Object col, Object ctx)
      throws PhoenixException
   {
      // These overloads cast their arguments, so a value that is not a Double, or a column or
      // context of another class, throws ClassCastException.
      return toLiteral((Double) value, (TypedColumn) col, (RequestContext) ctx);
   }

   @Override
   public Object parse(Object value, Object col, Object ctx)
      throws PhoenixException
   {
      return parseDouble(value, (TypedColumn) col, (RequestContext) ctx);
   }
}
