/*
 * Holds one BigDecimal column value and converts it to the other Java types on request. A value
 * arrives from populate, loadFromArray, the setters or read, and each of these sets isNull along
 * with decimalValue. Most setters reset type to 8 and clear loaded and values, while setNull
 * stores the given SQL type instead. The integer getters range-check against inherited bounds
 * before narrowing, and the floating getters reject results that overflow to infinity. read and
 * write exchange the value as its decimal string.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.math.BigDecimal;
import java.sql.SQLException;

public class DecimalData extends AbstractData {
  private static String footprint = "$Revision$";

  protected BigDecimal decimalValue;

  public DecimalData() {
    super();
    this.type = 8;
  }

  public void populate(BaseData data) throws SQLException {
    // type is set to 8 again afterwards so that whatever super.populate stored for the source does
    // not remain.
    super.populate(data);
    if (!this.isNull)
      if (data instanceof DecimalData)
        this.decimalValue = ((DecimalData)data).decimalValue;
      else
        this.decimalValue = data.getBigDecimal(connection.exceptions);
    this.type = 8;
  }

  protected void loadFromArray() throws SQLException {
    // Only the first element is read; a non-BigDecimal element throws ClassCastException from the
    // cast.
    BigDecimal bd = (BigDecimal)values[0];
    if (bd == null)
      this.isNull = true;
    else {
      this.isNull = false;
      this.decimalValue = bd;
    }
  }

  public void setBigDecimal(BigDecimal value) throws SQLException {
    if (value == null) {
      this.decimalValue = null;
      this.isNull = true;
    } else {
      this.decimalValue = value;
      this.isNull = false;
    }
    this.type = 8;
    // Resetting loaded and values discards the array that loadFromArray reads from.
    this.loaded = false;
    this.values = null;
  }

  public void setData(int targetType, Object value) throws SQLException {

    if (value == null)
      this.isNull = true;
    else {
      // A value that is not a BigDecimal throws ClassCastException here; targetType is ignored and
      // type always becomes 8.
      this.decimalValue = (BigDecimal)value;
      this.isNull = false;
    }
    this.type = 8;
    this.loaded = false;
    this.values = null;
  }

  public void setNull(int sqlType) throws SQLException {
    if (!isSupportedType(sqlType))
      throw new SQLException("It is a development-time error to specify this type to 'setNull' on this BaseData object.", "HY000");
    this.isNull = true;
    // The type stored is the caller's sqlType, not 8.
    this.type = sqlType;
    this.loaded = false;
    this.values = null;
  }

  public void clearValue() {
    this.isNull = true;
    this.decimalValue = null;
    this.loaded = false;
    this.values = null;
  }

  public Object getObject() throws SQLException {
    if (this.isNull)
      return null;
    return this.decimalValue;
  }

  public BigDecimal getBigDecimalNoConvert() throws SQLException {
    return this.decimalValue;
  }

  public BigDecimal getBigDecimal(BaseExceptions baseExceptions) throws SQLException {
    if (this.isNull)
      return null;
    else
      return this.decimalValue;
  }

  public boolean getBoolean(BaseExceptions baseExceptions) throws SQLException {
    if (this.isNull)
      return false;
    else
      return (this.decimalValue.doubleValue() != 0);
  }

  public byte getByte(BaseExceptions baseExceptions) throws SQLException {
    if (this.isNull)
      return 0;
    else if (this.decimalValue.compareTo(byteMax) <= 0
        && this.decimalValue.compareTo(byteMin) >= 0)
      return this.decimalValue.byteValue();
    else
      throw baseExceptions.createException(6104);
  }

  public short getShort(BaseExceptions baseExceptions) throws SQLException {
    if (this.isNull)
      return 0;
    else if (this.decimalValue.compareTo(shortMax) <= 0
        && this.decimalValue.compareTo(shortMin) >= 0)
      return this.decimalValue.shortValue();
    else
      throw baseExceptions.createException(6104);
  }

  public int getInt(BaseExceptions baseExceptions) throws SQLException {
    if (this.isNull)
      return 0;
    else if (this.decimalValue.compareTo(intMax) <= 0
        && this.decimalValue.compareTo(intMin) >= 0)
      return this.decimalValue.intValue();
    else
      throw baseExceptions.createException(6104);
  }

  public long getLong(BaseExceptions baseExceptions) throws SQLException {
    if (this.isNull)
      return 0;
    else if (this.decimalValue.compareTo(longMax) <= 0
        && this.decimalValue.compareTo(longMin) >= 0)
      return this.decimalValue.longValue();
    else
      throw baseExceptions.createException(6104);
  }

  public float getFloat(BaseExceptions baseExceptions) throws SQLException {
    if (this.isNull)
      return 0.0F;
    else {
      // floatValue yields infinity for magnitudes beyond float range, such as 1E39, which is
      // caught below; smaller values only lose precision.
      float retValue = this.decimalValue.floatValue();
      if (retValue == Float.POSITIVE_INFINITY
          || retValue == Float.NEGATIVE_INFINITY)
        throw baseExceptions.createException(6104);
      return retValue;
    }
  }

  public double getDouble(BaseExceptions baseExceptions) throws SQLException {
    if (this.isNull)
      return 0.0;
    else {
      double retValue = toDouble(this.decimalValue);
      if (retValue == Double.POSITIVE_INFINITY
          || retValue == Double.NEGATIVE_INFINITY)
        throw baseExceptions.createException(6104);
      return retValue;
    }
  }

  public String getString(int maxLength, BaseExceptions baseExceptions) throws SQLException {
    if (this.isNull)
      return null;
    else
      return this.decimalValue.toString();
  }

  public void read (ValueReader reader) throws SQLException {
    String bigDecimalText = reader.readString();
    if (bigDecimalText == null)
      clearValue();
    else
      setBigDecimal(new BigDecimal(bigDecimalText.trim()));
  }

  public void write(ValueWriter writer) throws SQLException {
    if (this.isNull)
      writer.writeInt(-1);
    else
      writer.writeString(this.decimalValue.toString());
  }
}
