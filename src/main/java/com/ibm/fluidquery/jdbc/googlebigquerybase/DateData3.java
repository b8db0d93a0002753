/*
 * Keeps one java.sql.Date next to the inherited isNull and type fields. Each getter returns null
 * while isNull is set, and otherwise returns the stored Date or a value derived from it.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.Date;
import java.sql.SQLException;
import java.util.Calendar;

/**
 * Holds a java.sql.Date directly (type code 11, DATE); the date counterpart of TimeData2 and
 * TimestampData3.
 */
public class DateData3
  extends AbstractData
{
  private static String footprint = "$Revision$";
  private Date date;

  public DateData3()
  {
    this.type = 11;
  }

  @Override
  public void populate(BaseData other)
    throws SQLException
  {
    super.populate(other);
    // isNull is tested after super.populate, so the date is copied only if that call leaves the
    // holder non-null. Another DateData3 shares its Date object; any other holder converts through
    // getDate.
    if (!this.isNull) {
      this.date = (other instanceof DateData3) ? ((DateData3)other).date
        : other.getDate(-9999, this.connection.exceptions);
    }
    // The type is reset to 11 whatever type the source held.
    this.type = 11;
  }

  @Override
  public void setNull(int type)
    throws SQLException
  {
    this.isNull = true;
    this.type = type;
    this.date = null;
  }

  @Override
  public void clear()
  {
    this.isNull = true;
    this.date = null;
  }

  @Override
  public void setData(int type, Object value)
    throws SQLException
  {
    this.type = type;
    this.isNull = (value == null);
    // A non-null value that is not a java.sql.Date fails this cast with ClassCastException.
    this.date = (Date)value;
  }

  @Override
  public Object getObject()
    throws SQLException
  {
    return this.isNull ? null : this.date;
  }

  @Override
  public String getString(int maxLength, BaseExceptions exceptions)
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    String str = this.date.toString();
    // A maxLength of -1 means no limit. Otherwise the yyyy-mm-dd text is cut, so a maxLength of 4
    // keeps only the year.
    if ((maxLength != -1) && (str.length() > maxLength)) {
      str = str.substring(0, maxLength);
    }
    return str;
  }

  @Override
  public Date getDate(int targetType, BaseExceptions exceptions)
    throws SQLException
  {
    return this.isNull ? null : this.date;
  }

  @Override
  public Date getDate(int targetType, Calendar calendar, BaseExceptions exceptions)
    throws SQLException
  {
    return this.isNull ? null : adjustForCalendar(this.date, calendar, false);
  }

  @Override
  public TimestampValue getTimestamp(int targetType, BaseExceptions exceptions)
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    // The Calendar uses the JVM default time zone and locale and is set to the Date's instant.
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(this.date);
    return new TimestampValue(calendar, 0);
  }
}
