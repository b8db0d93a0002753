/*
 * Stores a nullable byte array holding an encoded time and serves the JDBC getters from it.
 * Subclasses supply computeTimestamp to decode the bytes, and toTime, the string getters and the
 * timestamp getters all go through it. rawTime, set by the subclass, picks whether getObject and
 * the string getters present the full timestamp or only a time of day. Bytes reach data through
 * setRawData, setData, setBytes, populate, loadBindings or read, and write and read share a
 * length-prefixed layout with -1 for null.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.BaseConverter;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;

public abstract class TemporalData
  extends AbstractData
{
  private static String footprint = "$Revision$";
  /**
   * Defaults to true; while true getBinaryStream wraps the stream in a LengthLimitedStream.
   */
  private boolean wrapStream = true;
  
  public TemporalData() {}
  
  /**
   * Encoded value, or null for a null value; the setters keep the caller's array rather than a
   * copy.
   */
  protected byte[] data;
  /**
   * Chooses timestamp over time-of-day output in getObject, getStringNoConvert, getString and the
   * calendar-taking getTimestamp.
   */
  protected boolean rawTime;
  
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
      // Any TemporalData subclass can supply the array, even one whose computeTimestamp decodes it
      // differently; other sources are rejected with HY000.
      if ((other instanceof TemporalData)) {
        this.data = ((TemporalData)other).data;
      } else {
        throw new SQLException("It is a development-time error to call 'populate' with this BaseData object.", "HY000");
      }
    }
  }
  
  @Override
  protected void loadBindings()
        throws SQLException
  {
        // The first binding must be a byte array; a null binding makes the value null.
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
  public void setRawData(byte[] data, int offset, int length, boolean flag, int type)
  {
    // Keeps the given array itself as the value and drops pending bindings; a null array makes the
    // value null.
    this.type = type;
    this.bindingsPending = false;
    this.bindings = null;
    if (data == null)
    {
      this.isNull = true;
      this.data = null;
    }
    else
    {
      this.isNull = false;
      this.data = data;
    }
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
      this.data = null;
    }
    else
    {
      this.isNull = false;
      // Keeps the caller's array, not a copy; a non-byte-array value fails with
      // ClassCastException.
      this.data = ((byte[])value);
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
    // With rawTime the decoded TimestampValue is returned; otherwise a java.sql.Time from toTime.
    return this.rawTime ? computeTimestamp() : toTime();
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
      // -1 means no limit; 8 stored bytes with maxLength 4 yield a new 4-byte array of the first
      // four, while a short enough array is returned as is.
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
    TimestampValue timestamp = computeTimestamp();
    // Raw values are formatted in full, passing -1 as the scale; other values go through
    // formatTime for the time of day only.
    return this.rawTime ? timestamp.format(this.connection.charBuffer, -1) : timestamp.formatTime();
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
      TimestampValue timestamp = computeTimestamp();
      String str = this.rawTime ? timestamp.format(this.connection.charBuffer, -1) : timestamp.formatTime();
      // Truncation counts characters, keeping the first maxLength of them.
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
  public Time getTimeNoConvert()
    throws SQLException
  {
    // Decodes through toTime, so the result keeps only hours, minutes and seconds.
    return toTime();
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
      return toTime();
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
  public TimestampValue getTimestamp(int targetType, BaseExceptions exceptions)
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    try
    {
      // The full decoded timestamp, whatever rawTime is.
      return computeTimestamp();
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
      TimestampValue timestamp = computeTimestamp();
      // For time values the fields are rebuilt with nanoseconds 0 in the given calendar before
      // withCalendar applies it, so 10:15:30.5 comes back as 10:15:30; raw values keep their
      // fraction.
      if (!this.rawTime) {
        timestamp = 
          new TimestampValue(timestamp.getYear(), timestamp.getMonth(), timestamp.getDate(), timestamp.getHours(), timestamp.getMinutes(), timestamp.getSeconds(), 0, calendar);
      }
      return TimestampValue.withCalendar(timestamp, calendar);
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
      // A fresh stream over the stored array on each call, so each reader starts at the first
      // byte.
      InputStream stream = new ByteArrayInputStream(this.data);
      int length = this.data.length;
      if ((stream != null) && (this.wrapStream))
      {
        if (!(stream instanceof LengthLimitedStream)) {
          stream = new LengthLimitedStream(stream, length, baseConnection, exceptions);
        }
        // A maxLength other than -1 overrides the wrapper's limit, e.g. 16 on a 100-byte value.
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
  public InputStream getBinaryStream(int maxLength, BaseConnection baseConnection, BaseExceptions exceptions, boolean flag)
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    try
    {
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
   * Subclasses decode data into a TimestampValue; the getters reach it only after their own isNull
   * checks, or directly in the NoConvert forms.
   */
  abstract TimestampValue computeTimestamp();
  
  Time toTime()
  {
    // Hours, minutes and seconds only; any date part and fraction of a second are dropped.
    TimestampValue timestamp = computeTimestamp();
    return new Time(timestamp.getHours(), timestamp.getMinutes(), timestamp.getSeconds());
  }
  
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
      // A non-null value is its length followed by the bytes, e.g. the int 4 then 4 bytes.
      writer.writeInt(this.data.length);
      writer.writeBytes(this.data, 0, this.data.length);
    }
  }
  
  @Override
  public void read(ValueReader reader)
    throws SQLException
  {
    // The prefix written by write decides the case: -1 means null, any other value is the count of
    // bytes that follow.
    int length = reader.readInt();
    if (length == -1)
    {
      this.isNull = true;
    }
    else
    {
      // A new buffer each time, since the old one may be shared through populate or setData.
      this.data = new byte[length];
      reader.readBytes(this.data, 0, length);
      this.isNull = false;
    }
    // Loaded data replaces any pending bindings.
    this.bindingsPending = false;
    this.bindings = null;
  }
}
