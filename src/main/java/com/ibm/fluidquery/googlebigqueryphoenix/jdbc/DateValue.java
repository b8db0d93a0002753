/*
 * Abstract JDBC column holder for date-like values, stored as a LongIntPair of epoch seconds,
 * nanos and zone offset, with isNull marking SQL NULL. Values arrive through setValue, read or
 * populate, and leave through write or the getDate accessors. Conversion to java.sql.Date goes
 * through toDate, which shifts by the zone of a calendar or of the default. The constructor takes
 * the connection's calendar from its implConnection, which must be a ConnectionStringWriter.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.jdbc;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.LongIntPair;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseConnection;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseData;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseExceptions;
import com.ibm.fluidquery.jdbc.googlebigquerybase.TimestampValue;
import com.ibm.fluidquery.jdbc.googlebigquerybase.ValueReader;
import com.ibm.fluidquery.jdbc.googlebigquerybase.ValueWriter;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.TimeZone;

public abstract class DateValue extends BaseData implements ValueBinder
{
  LongIntPair value;
  Calendar calendar;

  DateValue(BaseConnection s, int type)
  {
    this.s = s;
    this.type = type;
    calendar = ((ConnectionStringWriter) s.implConnection).getCalendar();
  }

  @Override
  public void setValue(Object v) throws SQLException
  {
    // v must be a LongIntPair; null turns the holder into SQL NULL.
    if (v == null)
    {
      value = null;
      isNull = true;
    }
    else
    {
      value = (LongIntPair) v;
      isNull = false;
    }
  }

  @Override
  public void write(ValueWriter w) throws SQLException
  {
    // Writes the null flag, then seconds, nanos and offset only when not null. read consumes these
    // fields in the same order, so the two methods must change together.
    w.writeBoolean(isNull);
    if (!isNull)
    {
      w.writeLong(value.getSeconds());
      w.writeInt(value.getNanos());
      w.writeInt(value.getOffset());
    }
  }

  @Override
  public void read(ValueReader r) throws SQLException
  {
    int offset;

    isNull = r.readBoolean();
    if (isNull)
      value = null;
    else
    {
      long seconds = r.readLong();
      int nanos = r.readInt();
      offset = r.readInt();
      value = new LongIntPair(seconds, nanos, offset);
    }
  }

  @Override
  public void setNull(int setType) throws SQLException
  {
    value = null;
    isNull = true;
  }

  @Override
  public java.sql.Date getDateNoConvert() throws SQLException
  {
    return toDate((Calendar) null);
  }

  @Override
  public java.sql.Date getDate(int scale, BaseExceptions ex) throws SQLException
  {
    if (isNull)
      return null;

    // Failures other than SQLException during conversion are reported as the connection's error
    // 6024.
    try
    {
      return toDate((Calendar) null);
    }
    catch (Exception x)
    {
      if (x instanceof SQLException)
        throw (SQLException) x;
      throw ex.createException(6024);
    }
  }

  @Override
  public java.sql.Date getDate(int scale, Calendar cal, BaseExceptions ex) throws SQLException
  {
    if (isNull)
      return null;

    try
    {
      return toDate(cal);
    }
    catch (Exception x)
    {
      if (x instanceof SQLException)
        throw (SQLException) x;
      throw ex.createException(6024);
    }
  }

  /**
   * Nanos and the stored offset are ignored; only whole seconds are shifted by the zone offset of
   * aCals, or of the JVM default zone when aCals is null, at that instant.
   */
  protected java.sql.Date toDate(Calendar aCals)
  {

    // the calendar's (or default) time zone offset is applied to the millis
    long ms = value.getSeconds() * 1000;
    TimeZone tz = aCals != null ? aCals.getTimeZone() : TimeZone.getDefault();
    // The offset is taken at the UTC instant ms: 86400 seconds in a +2 hour zone gives 86400000 -
    // 7200000 = 79200000 ms, the start of that day in the zone.
    int offsetMillis = tz.getOffset(ms);
    return new java.sql.Date(ms - offsetMillis);
  }

  @Override
  public void populate(BaseData data) throws SQLException
  {
    long seconds;
    int nanos;

    super.populate(data);
    // The isNull left by the base populate decides whether a value is taken; a DateValue source
    // shares its LongIntPair object instead of giving a copy.
    if (isNull)
      value = null;
    else if (data instanceof DateValue)
      value = ((DateValue) data).value;
    else
    {
      // A TimestampValue source loses sub-second milliseconds from seconds but keeps nanos
      // separately; the offset is left at its default.
      TimestampValue dt = data.getTimestamp(-9999,
          s.getExceptions());
      seconds = dt.getMillis() / 1000;
      nanos = dt.getNanos();
      value = new LongIntPair(seconds, nanos, 0);
    }
  }

  /**
   * Returns the connection calendar itself, not a copy, so TimestampValue.toDateTime clones it
   * before setting its time.
   */
  protected Calendar getCalendar()
  {
    return calendar;
  }
}
