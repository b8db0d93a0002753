package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.TypedColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFormatter;

/**
 * String type that limits text to the column precision on parse and on text output.
 */
public class StringType extends BaseType
{
  public static final StringType STRING = new StringType();
  
  public String fitToLength(Object value, TypedColumn column, RequestContext context)
    throws PhoenixException
  {
    String text = (String) value;
    // Text longer than the precision is cut to its first precision chars; with a precision of 3,
    // "abcdef" becomes "abc".
    if (text.length() > column.getPrecision())
    {
      text = text.substring(0, column.getPrecision());
    }
    return ValueFactory.stringOf(text);
  }

  public Object truncateText(String value, TypedColumn column, RequestContext context)
    throws PhoenixException
  {
    String text = value;
    if (text.length() > column.getPrecision())
    {
      text = text.substring(0, column.getPrecision());
    }
    return text;
  }
  
  public String formatLiteral(String data, TypedColumn column, RequestContext context)
    throws PhoenixException
  {
      if ((column.getTypeInfo().getProtocolVersion() == ColumnMetadata.ODATA2_MODE)
            || (column.getTypeInfo().getProtocolVersion() == ColumnMetadata.ODATA4_MODE))
      {
        if (data == null)
        {
          return "null";
        }
        
        // 0x27 is the single quote; values without one skip the replace and are only wrapped.
        if (data.indexOf(0x27) == -1)
        {
          return '\'' + data + '\'';
        }
    
        // Each embedded quote is doubled inside the literal, so O'Brien becomes 'O''Brien'.
        return '\'' + data.replace("'", "''") + '\'';
      }
    
      // Outside the OData modes the text is returned with no quoting or escaping, and null becomes
      // an empty string.
      return data == null ? "" :  data;
  }
  
  public String abbreviate(String value, TypedColumn column, RequestContext context)
    throws PhoenixException
  {
    // The display form is limited to 128 by the formatter, so long values may appear shortened.
    return ValueFormatter.formatStringLimit(value, 128);
  }

  @Override
  public Object formatValue(Object value, TypedColumn column, RequestContext context) throws PhoenixException
  {
    return this.formatLiteral((String)value, column, context);
  }

  @Override
  public Object toText(Object value, TypedColumn column, RequestContext context) throws PhoenixException
  {
    return this.truncateText((String)value, column, context);
  }

  @Override
  public String toDisplayText(Object value, Object column, Object context) throws PhoenixException
  {
    return this.abbreviate((String)value, (TypedColumn)column, (RequestContext)context);
  }

  @Override
  public Object toDatabase(Object value, Object column, Object context) throws PhoenixException
  {
    return this.formatLiteral((String)value, (TypedColumn)column, (RequestContext)context);
  }

  @Override
  public Object toObject(Object value, Object column, Object context) throws PhoenixException
  {
    return this.truncateText((String)value, (TypedColumn)column, (RequestContext)context);
  }

  @Override
  public Object parse(Object value, Object column, Object context) throws PhoenixException
  {
    return this.fitToLength(value, (TypedColumn)column, (RequestContext)context);
  }
}
