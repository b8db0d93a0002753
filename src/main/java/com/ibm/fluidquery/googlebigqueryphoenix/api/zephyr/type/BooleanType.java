/*
 * Converts Boolean column values to and from text. Outside the OData modes, the column type info's
 * protocol prefix and suffix strings serve as the true and false spellings. parse matches input
 * against those two strings without regard to case. formatLiteral and toLiteral render values back
 * and differ in how they handle null and the OData modes. The Object-typed overrides cast and
 * dispatch to the typed helpers.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.TypedColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFactory;

public class BooleanType extends BaseType
{
  public static final BooleanType BOOLEAN = new BooleanType();

  public Boolean parse(Object value, TypedColumn column, RequestContext context)
    throws PhoenixException
  {
    String text = (String) value;

    // The prefix is checked first, so if the prefix and suffix were equal, matching input would
    // parse as true.
    if (column.getTypeInfo().getProtocolPrefix().equalsIgnoreCase(text))
    {
      return ValueFactory.booleanOf(Boolean.valueOf(true));
    }

    if (column.getTypeInfo().getProtocolSuffix().equalsIgnoreCase(text))
    {
      return ValueFactory.booleanOf(Boolean.valueOf(false));
    }

    // Unmatched text yields null when the column ignores errors or its type info reports unsigned;
    // otherwise a field syntax error carrying the original text is thrown.
    if ((column.isIgnoreErrors()) || (column.getTypeInfo().isUnsigned()))
    {
      return null;
    }

    throw PhoenixError.fieldSyntaxError(context, column, null, (String) value);
  }

  public Object toBooleanText(Boolean value, TypedColumn column, RequestContext context)
    throws PhoenixException
  {
	// Relies on the inherited asBoolean to get the primitive value, then renders it as "true" or
	// "false".
	return Boolean.toString(asBoolean(value, column, context));
  }
  
  public String formatLiteral(Boolean data, TypedColumn column, RequestContext context)
    throws PhoenixException
  {
    // In either OData mode the Java spelling is used and the prefix/suffix are ignored: TRUE gives
    // "true" and null gives "null".
    if ((column.getTypeInfo().getProtocolVersion() == ColumnMetadata.ODATA2_MODE)
        || (column.getTypeInfo().getProtocolVersion() == ColumnMetadata.ODATA4_MODE))
    {
      return data == null ? "null" : data.toString();
    }

    // Outside the OData modes, null becomes empty text.
    if (data == null)
    {
      return "";
    }

    if (data.booleanValue())
    {
      return column.getTypeInfo().getProtocolPrefix();
    }

    return column.getTypeInfo().getProtocolSuffix();
  }
  
  public String toLiteral(Boolean data, TypedColumn column, RequestContext context)
    throws PhoenixException
  {
    // Unlike formatLiteral, null is always "null" here, and the prefix/suffix are used in every
    // mode.
    if (data == null)
    {
      return "null";
    }

    if (data.booleanValue())
    {
      return column.getTypeInfo().getProtocolPrefix();
    }

    return column.getTypeInfo().getProtocolSuffix();
  }

  @Override
  public Object formatValue(Object value, TypedColumn column, RequestContext context) throws PhoenixException
  {
    return this.formatLiteral((Boolean)value, column, context);
  }

  @Override
  public Object toText(Object value, TypedColumn column, RequestContext context) throws PhoenixException
  {
	return this.toBooleanText((Boolean)value, column, context);
  }

  @Override
  public String toText(Object value, Object column, Object context) throws PhoenixException
  {
    // This Object overload uses toLiteral, whereas the typed toText gives "true" or "false".
    return this.toLiteral((Boolean)value, (TypedColumn)column, (RequestContext)context);
  }

  @Override
  public Object toDatabase(Object value, Object column, Object context) throws PhoenixException
  {
    return this.formatLiteral((Boolean)value, (TypedColumn)column, (RequestContext)context);
  }

  @Override
  public Object toObject(Object value, Object column, Object context) throws PhoenixException
  {
    return this.toBooleanText((Boolean)value, (TypedColumn)column, (RequestContext)context);
  }

  @Override
  public Object parse(Object value, Object column, Object context) throws PhoenixException
  {
    return this.parse(value, (TypedColumn)column, (RequestContext)context);
  }
}
