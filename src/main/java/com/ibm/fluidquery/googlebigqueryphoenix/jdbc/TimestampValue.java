/*
 * Concrete DateValue, built with type code 58, that exposes the stored seconds as java.sql.Date
 * objects, date strings, base TimestampValue objects and java.sql.Timestamp. Every accessor uses
 * only the whole seconds shifted by a zone offset, so neither nanos nor the stored offset appear
 * in the results. Getter failures other than SQLException become error 6024.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.jdbc;

import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseConnection;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseData;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseExceptions;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

public class TimestampValue extends DateValue
{
  TimestampValue(BaseConnection s)
  {
    super(s, TYPE_CODE_DATE);
  }

  @Override
  public BaseData createValueCopy() throws SQLException
  {
    // The copy shares the same LongIntPair object as this holder.
    TimestampValue d = new TimestampValue(s);
    d.value = value;
    d.isNull = isNull;
    return d;
  }

  @Override
  public Object getObject() throws SQLException
  {
    if (isNull)
      return null;

    return toDate((Calendar) null);
  }

  @Override
  public String getStringNoConvert() throws SQLException
  {
    return toDate((Calendar) null).toString();
  }

  @Override
  public String getString(int len, BaseExceptions ex) throws SQLException
  {
    if (isNull)
      return null;
    try
    {
      String s = toDate((Calendar) null).toString();
      // len -1 means no limit; otherwise the yyyy-mm-dd text is cut, so len 4 keeps only the year.
      if (len != -1 && s.length() > len)
        s = s.substring(0, len);
      return s;
    }
    catch (Exception x)
    {
      if (x instanceof SQLException)
        throw (SQLException) x;
      throw ex.createException(6024);
    }
  }

  @Override
  public com.ibm.fluidquery.jdbc.googlebigquerybase.TimestampValue getTimestampNoConvert() throws SQLException
  {
    return toDateTime((Calendar) null);
  }

  @Override
  public com.ibm.fluidquery.jdbc.googlebigquerybase.TimestampValue getTimestamp(int scale, BaseExceptions ex) throws SQLException
  {
    if (isNull)
      return null;

    try
    {
      return toDateTime((Calendar) null);
    }
    catch (Exception x)
    {
      if (x instanceof SQLException)
        throw (SQLException) x;
      throw ex.createException(6024);
    }
  }

  @Override
  public com.ibm.fluidquery.jdbc.googlebigquerybase.TimestampValue getTimestamp(int scale, Calendar cal, BaseExceptions ex)
      throws SQLException
  {
    if (isNull)
      return null;

    try
    {
      return toDateTime(cal);
    }
    catch (Exception x)
    {
      if (x instanceof SQLException)
        throw (SQLException) x;
      throw ex.createException(6024);
    }
  }

  private com.ibm.fluidquery.jdbc.googlebigquerybase.TimestampValue toDateTime(Calendar aCal)
  {
    // A copy of the given or shared connection calendar is used; like toDate, the whole seconds are
    // shifted by the zone offset of that calendar, giving the date's midnight in its zone; a date
    // has no fraction of a second.
    aCal = (Calendar) (aCal == null ? this.getCalendar() : aCal).clone();
    aCal.clear();
    long ms = value.getSeconds() * 1000;
    aCal.setTimeInMillis(ms - aCal.getTimeZone().getOffset(ms));
    return new com.ibm.fluidquery.jdbc.googlebigquerybase.TimestampValue(aCal, 0);
  }

  @Override
  public Timestamp getSqlTimestamp(BaseExceptions ex) throws SQLException
  {
    long ms;
    int offset;

    // Unlike the other getters, this one tests value instead of isNull, and it always uses the JVM
    // default zone instead of the connection calendar.
    if (value == null)
      return null;

    // value offset is not properly used
    ms = value.getSeconds() * 1000;
    TimeZone tz = TimeZone.getDefault();
    offset = tz.getOffset(ms);
    return new Timestamp(ms - offset);
  }

  @Override
  public void populate(BaseData row) throws SQLException
  {
    super.populate(row);
    // After copying, the type field is set to 11 in place of the 58 given at construction.
    type = 11;
  }
}
