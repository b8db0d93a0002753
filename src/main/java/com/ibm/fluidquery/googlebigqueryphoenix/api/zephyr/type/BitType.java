/*
 * Converts single-byte bit values between text and BinaryData. parse maps true or false words to a
 * bit value, and the output methods render the first byte as "0" or "1", or as hex. The
 * Object-typed overrides cast their arguments and dispatch to the typed helpers, so callers must
 * pass a BinaryData value, a TypedColumn and a RequestContext. The class declares no instance
 * fields, so the shared BIT instance can serve every column.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.TypedColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.BinaryData;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFormatter;
import com.ibm.fluidquery.googlebigqueryutil.StringUtils;

public class BitType extends BaseType
{
  public static final BitType BIT = new BitType();

  public BinaryData parse(Object in, TypedColumn column, RequestContext context) throws PhoenixException
  {
    // Lower-casing first means the true/false checks see case-folded text, while the error below
    // still reports the original input. A non-String input fails here with a ClassCastException.
    String text = ((String) in).toLowerCase();

    if (StringUtils.isTrueValue(text))
    {
      return ValueFactory.bitOf(Boolean.valueOf(true));
    }
    if (StringUtils.isFalseValue(text))
    {
      return ValueFactory.bitOf(Boolean.valueOf(false));
    }
    // Unrecognised text yields null instead of an exception when the column ignores errors or its
    // type info reports unsigned.
    if ((column.isIgnoreErrors()) || (column.getTypeInfo().isUnsigned()))
    {
      return null;
    }

    throw PhoenixError.fieldSyntaxError(context, column, null, (String) in);
  }

  public String toBitText(BinaryData in, TypedColumn column, RequestContext context) throws PhoenixException
  {
    // Only the first byte is read, and any nonzero byte counts as set: 0x02 renders as "1". An
    // empty byte array would throw here.
    byte data = in.getBytes()[0];

    if (data == 0)
    {
      return "0";
    }

    return "1";
  }
  
  public String formatLiteral(BinaryData data, TypedColumn column, RequestContext context) throws PhoenixException
  {
    if (data == null)
    {
      // A null value renders as the word null in either OData mode and as an empty string in any
      // other mode.
      return (column.getTypeInfo().getProtocolVersion() == ColumnMetadata.ODATA2_MODE)
          || (column.getTypeInfo().getProtocolVersion() == ColumnMetadata.ODATA4_MODE) ? "null" : "";
    }

    byte dataByte = data.getBytes()[0];

    if (dataByte == 0)
    {
      return "0";
    }

    return "1";
  }

  public String toHexText(BinaryData in, TypedColumn column, RequestContext context) throws PhoenixException
  {
    return ValueFormatter.formatBinary(in);
  }

  @Override
  public int asInt(Object value, TypedColumn column, RequestContext context) throws PhoenixException
  {
    // Applies the same zero/nonzero rule as toBitText but returns an int.
    byte data = ((BinaryData) value).getBytes()[0];
    if (data == 0)
    {
      return 0;
    }
    return 1;
  }

  @Override
  public Object formatValue(Object value, TypedColumn column, RequestContext context)
    throws PhoenixException
  {
    BinaryData binaryValue = (BinaryData) value;
    
    return this.formatLiteral(binaryValue, column, context);
  }

  @Override
  public Object toText(Object value, TypedColumn column, RequestContext context)
      throws PhoenixException
  {
    return this.toBitText((BinaryData)value, column, context);
  }

  @Override
  public String toText(Object value, Object column, Object context)
      throws PhoenixException
  {
    // This Object overload returns hex text, not the "0"/"1" form that the typed toText returns.
    return this.toHexText((BinaryData)value, (TypedColumn)column, (RequestContext)context);
  }

  @Override
  public Object toDatabase(Object value, Object column, Object context)
	  throws PhoenixException
  {
    return this.formatLiteral((BinaryData)value, (TypedColumn)column, (RequestContext)context);
  }

  @Override
  public Object toObject(Object value, Object column, Object context)
      throws PhoenixException
  {
    return this.toBitText((BinaryData)value, (TypedColumn)column, (RequestContext)context);
  }

  @Override
  public Object parse(Object value, Object column, Object context)
	  throws PhoenixException
  {
    return this.parse(value, (TypedColumn)column, (RequestContext)context);
  }
}
