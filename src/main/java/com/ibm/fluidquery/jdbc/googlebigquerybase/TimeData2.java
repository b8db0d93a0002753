/*
 * Holds a nullable java.sql.Time as a column value, with its type set to 12 on construction,
 * setTime and populate. The time arrives from setTime, setData, loadBindings, populate or read,
 * and the getters return it as is or rebuild it for the date, time and timestamp target types.
 * write and read use a null flag followed by the epoch milliseconds.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;

public class TimeData2
  extends AbstractData
{
  private static String footprint = "$Revision$";
  /**
   * The stored time, shared rather than copied when set or populated.
   */
  private Time time;
  
  public TimeData2()
  {
    this.type = 12;
  }
  
  @Override
  public void populate(BaseData other)
    throws SQLException
  {
    super.populate(other);
    if (!this.isNull) {
      if ((other instanceof TimeData2))
      {
        // Another TimeData2 shares its Time object directly.
        this.time = ((TimeData2)other).time;
      }
      else
      {
        BaseExceptions exceptions = this.connection.exceptions;
        
        // Other data kinds are converted by asking the source for its time with the internal -9999
        // target type.
        this.time = other.getTime(-9999, exceptions);
      }
    }
    // The type is forced back to 12 whatever type the source carried.
    this.type = 12;
  }
  
        @Override
        protected void loadBindings()
          throws SQLException
        {
          // The first binding must be a Time; a null binding makes the value null.
          Time timeObject = (Time)bindings[0];
          if (timeObject == null)
            isNull = true;
          else
            isNull = false;
          time = timeObject;
        }
  
  @Override
  public void setNull(int type)
    throws SQLException
  {
    // The type is checked before any field changes, so a rejected call leaves the object as it
    // was.
    if (!isSupportedType(type)) {
      throw new SQLException("It is a development-time error to specify this type to 'setNull' on this BaseData object.", "HY000");
    }
    this.isNull = true;
    this.type = type;
    this.time = null;
    this.bindingsPending = false;
    this.bindings = null;
  }
  
  @Override
  public void clear()
  {
    this.isNull = true;
    this.time = null;
    this.bindingsPending = false;
    this.bindings = null;
  }
  
  @Override
  public void setData(int type, Object value)
    throws SQLException
  {
    this.type = type;
    this.bindingsPending = false;
    this.bindings = null;
    if (value == null)
    {
      this.isNull = true;
      this.time = null;
    }
    else
    {
      this.isNull = false;
      this.time = ((Time)value);
    }
  }
  
  @Override
  public void setTime(Time time)
    throws SQLException
  {
    this.type = 12;
    this.bindingsPending = false;
    this.bindings = null;
    if (time == null)
    {
      this.isNull = true;
      this.time = null;
    }
    else
    {
      this.isNull = false;
      this.time = time;
    }
  }
  
  @Override
  public Object getObject()
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    return this.time;
  }
  
  @Override
  public String getString(int maxLength, BaseExceptions exceptions)
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    String str = this.time.toString();
    // Truncation example: "10:20:30" with maxLength 5 becomes "10:20".
    if ((maxLength != -1) && (str.length() > maxLength)) {
      str = str.substring(0, maxLength);
    }
    return str;
  }
  
  @Override
  public Time getTimeNoConvert()
    throws SQLException
  {
    return this.time;
  }
  
  @Override
  public Time getTime(int targetType, BaseExceptions exceptions)
    throws SQLException
  {
    // -9999 marks an internal conversion; 93, 92 and 91 are TIMESTAMP, TIME and DATE
    if ((!this.isNull) && (targetType != -9999) && ((targetType == 93) || (targetType == 92) || (targetType == 91)))
    {
      // For those target types a new Time is built from hours, minutes and seconds, dropping
      // milliseconds, so 10:20:30.789 comes back as 10:20:30; other target types get the stored
      // object itself.
      int hours = this.time.getHours();
      int minutes = this.time.getMinutes();
      int seconds = this.time.getSeconds();
      return new Time(hours, minutes, seconds);
    }
    if (this.isNull) {
      return null;
    }
    return this.time;
  }
  
  @Override
  public Time getTime(int targetType, Calendar calendar, BaseExceptions exceptions)
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    return adjustForCalendar(this.time, calendar, false);
  }
  
  @Override
  public TimestampValue getTimestamp(int targetType, BaseExceptions exceptions)
    throws SQLException
  {
    if ((!this.isNull) && (targetType != -9999) && ((targetType == 93) || (targetType == 92) || (targetType == 91)))
    {
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(this.time);
      // With date-time behavior 2 the time is placed on today's date, adding 1900 back to Date's
      // year and keeping the zero-based month that Date and Calendar share; otherwise it goes on 1
      // January 1970, e.g. 08:00:00 becomes 1970-01-01 08:00:00.
      if (this.connection.getDateTimeBehavior() == 2)
      {
        Date today = new Date(System.currentTimeMillis());
        int year = today.getYear() + 1900;
        int month = today.getMonth();
        int day = today.getDate();
        calendar.set(1, year);
        calendar.set(2, month);
        calendar.set(5, day);
      }
      else
      {
        calendar.set(1, 1970);
        calendar.set(2, 0);
        calendar.set(5, 1);
      }
      return new TimestampValue(calendar, 0);
    }
    if (this.isNull) {
      return null;
    }
    try
    {
      TimestampValue timestamp = null;
      
      // Other target types always anchor the time on 1 January 1970 with YEAR, MONTH and
      // DAY_OF_MONTH.
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(this.time);
      calendar.set(1, 1970);
      calendar.set(2, 0);
      calendar.set(5, 1);
      return new TimestampValue(calendar, 0);
    }
    catch (Exception e)
    {
      if ((e instanceof SQLException)) {
        throw ((SQLException)e);
      }
      throw exceptions.createException(6024);
    }
  }
  
  @Override
  public TimestampValue getTimestamp(int targetType, Calendar calendar, BaseExceptions exceptions)
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    // Shifts the time for the calendar, wraps it in a new type-12 data object and lets that
    // object's two-argument getTimestamp apply the date rules above.
    return connection.implConnection.createDataWithValue(12, NullColumnType.INSTANCE, 
      adjustForCalendar(this.time, calendar, false)).getTimestamp(targetType, exceptions);
  }
  
  @Override
  public void write(ValueWriter writer)
    throws SQLException
  {
    writer.writeBoolean(this.isNull);
    if (!this.isNull) {
      // The time is written as epoch milliseconds, after the null flag.
      writer.writeLong(this.time.getTime());
    }
  }
  
  @Override
  public void read(ValueReader reader)
    throws SQLException
  {
    // Read order must match write: the boolean null flag, then the long only for a non-null value.
    this.isNull = reader.readBoolean();
    if (!this.isNull) {
      this.time = new Time(reader.readLong());
    }
    else
    {
      this.time = null;
    }
    this.bindingsPending = false;
    // Loaded data replaces any pending bindings.
    this.bindings = null;
  }
}
