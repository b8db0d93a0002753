package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.SQLException;

/**
 * Holds a value of a type code that has no holder of its own (the extended codes that other
 * back ends use) as the object it was given; it converts only to its text form.
 */
public class GenericData
  extends AbstractData
{
  private static String footprint = "$Revision$";
  private Object value;

  /**
   * The type code given here stays until setNull or setData sets another one.
   */
  public GenericData(int type)
  {
    this.type = type;
  }

  @Override
  public void populate(BaseData other)
    throws SQLException
  {
    super.populate(other);
    // The stored value is the object the other holder's getObject returns, kept as returned.
    this.value = this.isNull ? null : other.getObject();
  }

  @Override
  public void setNull(int type)
    throws SQLException
  {
    this.isNull = true;
    this.type = type;
    this.value = null;
  }

  @Override
  public void clear()
  {
    this.isNull = true;
    this.value = null;
  }

  @Override
  public void setData(int type, Object value)
    throws SQLException
  {
    this.type = type;
    this.isNull = (value == null);
    // Any object is accepted. It is only ever read back as itself or as its String.valueOf text.
    this.value = value;
  }

  @Override
  public Object getObject()
    throws SQLException
  {
    return this.isNull ? null : this.value;
  }

  @Override
  public String getString(int maxLength, BaseExceptions exceptions)
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    String str = String.valueOf(this.value);
    // A maxLength of -1 means no limit. Otherwise the text is cut to that many characters.
    if ((maxLength != -1) && (str.length() > maxLength)) {
      str = str.substring(0, maxLength);
    }
    return str;
  }
}
