/*
 * Holds a nullable byte array as a column value and answers the JDBC getter family from it. Raw
 * bytes and binary streams are served from the array directly, while every string, date, time and
 * timestamp getter decodes it through the abstract getDateTime that subclasses supply. The array
 * arrives through setData, setBytes, populate from another BinaryData5, loadBindings or read, and
 * setData, setNull, clear and read also drop the bindings state. write and read share a
 * length-prefixed layout with -1 for null, so the two must stay in step.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.BaseConverter;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;

public abstract class BinaryData5
  extends AbstractData
{
  private static String footprint = "$Revision$";
  /**
   * Passed with the connection's char buffer to TimestampValue.format whenever the value is
   * rendered as a string; fixed at construction.
   */
  protected final int scale;
  /**
   * Defaults to true; while true the binary stream getters wrap the array's stream in a
   * LengthLimitedStream.
   */
  private boolean wrapStream = true;
  
  public BinaryData5(int scale)
  {
    this.scale = scale;
  }
  
  /**
   * The value's bytes, or null for a null value; populate and setData keep the caller's array
   * itself, so it may be shared with another object.
   */
  protected byte[] data;
  
  @Override
  public void setWrapStreams(boolean wrapStream)
  {
    this.wrapStream = wrapStream;
  }
  
  @Override
  public void populate(BaseData other)
    throws SQLException
  {
    // The check below reads isNull after super.populate has run, so a null source leaves data
    // untouched.
    super.populate(other);
    if (!this.isNull) {
      // Only another BinaryData5 can supply the array; any other source is rejected with an HY000
      // SQLException rather than converted.
      if ((other instanceof BinaryData5)) {
        this.data = ((BinaryData5)other).data;
      } else {
        throw new SQLException("It is a development-time error to call 'populate' with this BaseData object.", "HY000");
      }
    }
  }
  
  @Override
  protected void loadBindings()
        throws SQLException
  {
        // The first binding must be a byte array, or the cast throws ClassCastException; a null
        // binding makes the value null.
        byte[] data = (byte[])this.bindings[0];
        if (data == null) {
          this.isNull = true;
        } else {
          this.isNull = false;
        }
        this.data = data;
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
    this.data = null;
    // Dropping the bindings means loadBindings has nothing left to apply over the null just set.
    this.bindingsPending = false;
    this.bindings = null;
  }
  
  @Override
  public void clear()
  {
    this.isNull = true;
    this.data = null;
    this.bindingsPending = false;
    this.bindings = null;
  }
  
  @Override
  public void setData(int type, Object value)
    throws SQLException
  {
    this.type = type;
    // A directly set value replaces any bindings still pending.
    this.bindingsPending = false;
    this.bindings = null;
    if (value == null)
    {
      this.isNull = true;
      this.data = null;
    }
    else
    {
      this.isNull = false;
      // Keeps the caller's array itself, not a copy; a value that is not a byte array fails with
      // ClassCastException.
      this.data = (byte[])value;
    }
  }
  
  @Override
  public void setBytes(byte[] bytes, int index, int type)
    throws SQLException
  {
    setData(type, bytes);
  }
  
  @Override
  public Object getObject()
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    // A non-null value comes back as the TimestampValue that getDateTime decodes, not as the raw
    // bytes.
    return getDateTime(null);
  }
  
  @Override
  public byte[] getBytesNoConvert()
    throws SQLException
  {
    // Returns the stored array itself, or null for a null value.
    return this.data;
  }
  
  @Override
  public byte[] getBytes(int maxLength, BaseConverter converter, BaseExceptions exceptions)
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    try
    {
      byte[] bytes = this.data;
      // A maxLength of -1 means no limit; for example 8 stored bytes with maxLength 4 yield a new
      // 4-byte array holding the first four, while an array already short enough is returned as
      // is.
      if ((maxLength != -1) && (bytes.length > maxLength))
      {
        byte[] truncated = new byte[maxLength];
        System.arraycopy(bytes, 0, truncated, 0, maxLength);
        bytes = truncated;
      }
      return bytes;
    }
    catch (Exception e)
    {
      // SQLExceptions pass through unchanged; any other failure is replaced by
      // exceptions.createException(6024).
      if ((e instanceof SQLException)) {
        throw ((SQLException)e);
      }
      throw exceptions.createException(6024);
    }
  }
  
  @Override
  public String getStringNoConvert()
    throws SQLException
  {
    // Renders the decoded value with the connection's char buffer and scale and never truncates.
    return getDateTime(null).format(this.connection.charBuffer, this.scale);
  }
  
  @Override
  public String getString(int maxLength, BaseExceptions exceptions)
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    try
    {
      String str = getDateTime(null).format(this.connection.charBuffer, this.scale);
      // Truncation counts characters: with maxLength 10 a formatted value of 19 characters keeps
      // its first 10.
      if ((maxLength != -1) && (str.length() > maxLength)) {
        str = str.substring(0, maxLength);
      }
      return str;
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
  public Date getDateNoConvert()
    throws SQLException
  {
    TimestampValue timestamp = getDateTime(null);
    // Only year, month and day are used, so any time of day is dropped; the year comes from
    // getLegacyYear because the Date(int, int, int) constructor takes years offset from 1900.
    return new Date(timestamp.getLegacyYear(), timestamp.getMonth(), timestamp.getDate());
  }
  
  @Override
  public Date getDate(int targetType, BaseExceptions exceptions)
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    try
    {
      TimestampValue timestamp = getDateTime(null);
      return new Date(timestamp.getLegacyYear(), timestamp.getMonth(), timestamp.getDate());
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
  public Date getDate(int targetType, Calendar calendar, BaseExceptions exceptions)
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    try
    {
      // Builds the plain date first, then shifts it with adjustForCalendar for the given calendar.
      return adjustForCalendar(
        getDate(targetType, exceptions), calendar, false);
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
  public Time getTimeNoConvert()
    throws SQLException
  {
    TimestampValue timestamp = getDateTime(null);
    // Keeps hours, minutes and seconds only; the date part and any fraction of a second are
    // dropped.
    return new Time(timestamp.getHours(), timestamp.getMinutes(), timestamp.getSeconds());
  }
  
  @Override
  public Time getTime(int targetType, BaseExceptions exceptions)
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    try
    {
      TimestampValue timestamp = getDateTime(null);
      return new Time(timestamp.getHours(), timestamp.getMinutes(), timestamp.getSeconds());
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
  public Time getTime(int targetType, Calendar calendar, BaseExceptions exceptions)
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    try
    {
      // Builds the plain time first, then shifts it for the given calendar.
      return adjustForCalendar(
        getTime(targetType, exceptions), calendar, false);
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
  public TimestampValue getTimestampNoConvert()
    throws SQLException
  {
    return getDateTime(null);
  }
  
  @Override
  public TimestampValue getTimestamp(int targetType, BaseExceptions exceptions)
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    try
    {
      // Decoded with no calendar, unlike the calendar overload below.
      return getDateTime(null);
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
    try
    {
      // The only getter that passes a calendar into getDateTime; every other decode passes null.
      return getDateTime(calendar);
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
  public InputStream getBinaryStream(int maxLength, BaseConnection baseConnection, BaseExceptions exceptions, boolean flag)
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    try
    {
      // A fresh stream over the stored array on each call, so each reader starts at the first
      // byte.
      InputStream stream = new ByteArrayInputStream(this.data);
      int length = this.data.length;
      if ((stream != null) && (this.wrapStream))
      {
        // The wrapper gets the array length as its length; a maxLength other than -1 then sets its
        // limit, e.g. maxLength 16 on a 100-byte value sets limit 16.
        if (!(stream instanceof LengthLimitedStream)) {
          stream = new LengthLimitedStream(stream, length, baseConnection, exceptions);
        }
        if (maxLength != -1) {
          ((LengthLimitedStream)stream).limit = maxLength;
        }
      }
      return stream;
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
  public InputStream getBinaryStream(int maxLength, BaseConnection baseConnection, BaseExceptions exceptions)
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    try
    {
      // Same stream building as the four-argument overload above.
      InputStream stream = new ByteArrayInputStream(this.data);
      int length = this.data.length;
      if ((stream != null) && (this.wrapStream))
      {
        if (!(stream instanceof LengthLimitedStream)) {
          stream = new LengthLimitedStream(stream, length, baseConnection, exceptions);
        }
        if (maxLength != -1) {
          ((LengthLimitedStream)stream).limit = maxLength;
        }
      }
      return stream;
    }
    catch (Exception e)
    {
      if ((e instanceof SQLException)) {
        throw ((SQLException)e);
      }
      throw exceptions.createException(6024);
    }
  }
  
  /**
   * Subclasses decode data into a TimestampValue here; calendar is null except when called from
   * the calendar-taking getTimestamp.
   */
  protected abstract TimestampValue getDateTime(Calendar calendar)
    throws SQLException;
  
  @Override
  public void write(ValueWriter writer)
    throws SQLException
  {
    if (this.isNull)
    {
      // -1 as the length marks a null value, which read turns back into isNull.
      writer.writeInt(-1);
    }
    else
    {
      // A non-null value is written as its length followed by the bytes, e.g. a 3-byte value as
      // the int 3 then those 3 bytes.
      writer.writeInt(this.data.length);
      writer.writeBytes(this.data, 0, this.data.length);
    }
  }
  
  @Override
  public void read(ValueReader reader)
    throws SQLException
  {
    // The prefix written by write decides the case: -1 means null, any other value is the number
    // of bytes that follow.
    int length = reader.readInt();
    if (length == -1)
    {
      this.isNull = true;
    }
    else
    {
      // A new array each time, since the old one may be shared through populate or setData.
      this.data = new byte[length];
      reader.readBytes(this.data, 0, length);
      this.isNull = false;
    }
    // Loaded data replaces any pending bindings.
    this.bindingsPending = false;
    this.bindings = null;
  }
}
