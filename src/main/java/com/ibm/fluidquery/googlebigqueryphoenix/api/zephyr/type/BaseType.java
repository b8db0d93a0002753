package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.TypedColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TypeHandler;

import java.math.BigDecimal;

/**
 * Base for type handlers; the generic methods take the native value type T, while the TypeHandler
 * entry points take Object and cast to T before delegating.
 */
public abstract class BaseType <T> implements TypeHandler {

  static String footprint = "$Revision$";

  /**
   * Appends a string value to a {@link StringBuilder}, or {@code <NULL>}
   * if the value is null.
   *
   * @param buf {@link StringBuilder} to append to
   * @param stringValue String value
   * @param column Column metadata
   */
  public void appendString(StringBuilder buf,
                           String stringValue, TypedColumn column) {
    if (stringValue == null) {
      buf.append("<NULL>");
    } else {
      buf.append(stringValue);
    }
  }

  /**
   * Reads a native value from its input form; the TypeCodec entry point {@link #parse(Object,
   * Object, Object)} casts its arguments and delegates here.
   */
  public abstract T parse(Object value, TypedColumn column,
                          RequestContext cursor) throws PhoenixException;

  /**
   * Returns the short display form of a native value; by default its {@code toString()}.
   */
  public String toLiteral(T value, TypedColumn column,
                          RequestContext cursor) throws PhoenixException {
    return value.toString();
  }

  /**
   * Returns a human-readable string containing the content of the native
   * value.
   */
  public Object toText(T nativeValue, TypedColumn column,
                             RequestContext cursor) throws PhoenixException {
    // A null native value throws NullPointerException here; subclasses that accept null must
    // override.
    return nativeValue.toString();
  }

  /**
   * Retrieves this object value as a <code>boolean</code> in the Java
   * programming language.
   */
  public boolean asBoolean(Object value, TypedColumn column,
                                 RequestContext cursor) throws PhoenixException {
    // Unboxing cast: throws ClassCastException for a non-Boolean value and NullPointerException
    // for null.
    return (Boolean) value;
  }

  /**
   * Returns this object value as a <code>int</code> in the Java programming
   * language.
   *
   */
  public int asInt(Object value, TypedColumn column,
                         RequestContext cursor) throws PhoenixException {
    // Accepts only an Integer instance; a Long or Short value fails the cast rather than being
    // converted.
    return (Integer) value;
  }

  /**
   * Returns this object value as a <code>long</code> in the Java programming
   * language.
   */
  public long asLong(Object value, TypedColumn column,
                           RequestContext cursor) throws PhoenixException {
    return (Long) value;
  }

  /**
   * Returns this object value as a <code>double</code> in the Java
   * programming language.
   */
  public double asDouble(Object value, TypedColumn column,
                               RequestContext cursor) throws PhoenixException {
    return (Double) value;
  }

  /**
   * Retrieves this object value as a <code>Decimal</code> in the Java
   * programming language.
   *
   */
  public BigDecimal asBigDecimal(Object value,
                                        TypedColumn column, RequestContext cursor)
      throws PhoenixException {
    // No numeric conversion is done; the value must already be a BigDecimal.
    return (BigDecimal) value;
  }

  /**
   * Formats a native value; by default its {@code toString()}.
   */
  public Object formatValue(
      T value, 
      TypedColumn column,
      RequestContext cursor) 
      throws PhoenixException {
    // Like toText, this throws NullPointerException on a null value.
    return value.toString();
  }
  
  public Object rejectLongValue(
      String value, 
      long longValue, 
      TypedColumn columnMetaData,
      RequestContext activeResultSet) 
      throws PhoenixException {
    // Always throws, whatever the arguments, so callers must not route long values through this
    // handler.
    throw new RuntimeException("getLongValue() not supported");
  }

  @Override
  public Object parse(Object value, Object column, Object cursor) throws PhoenixException {
    return parse(value, (TypedColumn) column, (RequestContext) cursor);
  }

  @Override
  public String toText(Object value, Object column, Object cursor) throws PhoenixException {
    return toLiteral((T) value, (TypedColumn) column, (RequestContext) cursor);
  }

  @Override
  public Object toDatabase(Object value, Object column, Object cursor) throws PhoenixException {
    // The cast to T is unchecked; a value of the wrong type fails only inside formatValue.
    return formatValue((T) value, (TypedColumn) column, (RequestContext) cursor);
  }

  @Override
  public Object toObject(Object value, Object column, Object cursor) throws PhoenixException {
    // toObject yields the text form of the value, not the native value.
    return toText((T) value, (TypedColumn) column, (RequestContext) cursor);
  }

}
