package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type;

import com.ibm.fluidquery.googlebigqueryphoenix.api.QueryException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.Column;
import com.ibm.fluidquery.googlebigqueryphoenix.api.Cursor;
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
                           String stringValue, Column column) {
    if (stringValue == null) {
      buf.append("<NULL>");
    } else {
      buf.append(stringValue);
    }
  }

  /**
   * Returns a human-readable string containing the content of the native
   * value.
   */
  public Object toText(T nativeValue, Column column,
                             Cursor cursor) throws QueryException {
    // A null native value throws NullPointerException here; subclasses that accept null must
    // override.
    return nativeValue.toString();
  }

  /**
   * Retrieves this object value as a <code>boolean</code> in the Java
   * programming language.
   */
  public boolean asBoolean(Object value, Column column,
                                 Cursor cursor) throws QueryException {
    // Unboxing cast: throws ClassCastException for a non-Boolean value and NullPointerException
    // for null.
    return (Boolean) value;
  }

  /**
   * Returns this object value as a <code>int</code> in the Java programming
   * language.
   *
   */
  public int asInt(Object value, Column column,
                         Cursor cursor) throws QueryException {
    // Accepts only an Integer instance; a Long or Short value fails the cast rather than being
    // converted.
    return (Integer) value;
  }

  /**
   * Returns this object value as a <code>long</code> in the Java programming
   * language.
   */
  public long asLong(Object value, Column column,
                           Cursor cursor) throws QueryException {
    return (Long) value;
  }

  /**
   * Returns this object value as a <code>double</code> in the Java
   * programming language.
   */
  public double asDouble(Object value, Column column,
                               Cursor cursor) throws QueryException {
    return (Double) value;
  }

  /**
   * Retrieves this object value as a <code>Decimal</code> in the Java
   * programming language.
   *
   */
  public BigDecimal asBigDecimal(Object value,
                                        Column column, Cursor cursor)
      throws QueryException {
    // No numeric conversion is done; the value must already be a BigDecimal.
    return (BigDecimal) value;
  }

  /**
   * Formats a native value; by default its {@code toString()}.
   */
  public Object formatValue(
      T value, 
      Column column,
      Cursor cursor) 
      throws QueryException {
    // Like toText, this throws NullPointerException on a null value.
    return value.toString();
  }
  
  public Object rejectLongValue(
      String value, 
      long longValue, 
      Column columnMetaData,
      Cursor activeResultSet) 
      throws QueryException {
    // Always throws, whatever the arguments, so callers must not route long values through this
    // handler.
    throw new RuntimeException("getLongValue() not supported");
  }

  @Override
  public Object toDatabase(Object value, Object column, Object cursor) throws QueryException {
    // The cast to T is unchecked; a value of the wrong type fails only inside formatValue.
    return formatValue((T) value, (Column) column, (Cursor) cursor);
  }

  @Override
  public Object toObject(Object value, Object column, Object cursor) throws QueryException {
    // toObject yields the text form of the value, not the native value.
    return toText((T) value, (Column) column, (Cursor) cursor);
  }

}
