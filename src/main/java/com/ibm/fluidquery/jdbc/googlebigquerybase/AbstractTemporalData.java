/*
 * Supplies shared accessors for date, time and timestamp values, all built from the TimestampValue
 * that a subclass returns from getTimestampValue. Most checked getters return null when isNull is
 * set and otherwise convert that value. Any SQLException passes through unchanged, and any other
 * exception is replaced by baseExceptions.createException(6024). The NoConvert variants skip both
 * the null check and that wrapping. getBytes copies the raw data buffer rather than the parsed
 * value.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.BaseConverter;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;

abstract public class AbstractTemporalData extends ScalarData
{
  private static String footprint = "$Revision$";


  /**
   * Fractional-second precision passed to TimestampValue.format, so string output depends on it.
   */
  protected final int scale;


  public AbstractTemporalData(BaseConnection connection, int type, int scale, int maxLength) {
    super(connection, type, maxLength);

    this.scale = scale;
  }

  abstract protected TimestampValue getTimestampValue(Calendar cal) throws SQLException;


  public Object getObject() throws SQLException {
    if (this.isNull)
      return null;
    else
      return (Object)getTimestampValue(null);
  }

  public String getStringNoConvert() throws SQLException {
    // No isNull check is made here, unlike getString, so the value is formatted whatever its null
    // state.
    return getTimestampValue(null).format(connection.charBuffer, this.scale);
  }

  public String getString(int maxLength, BaseExceptions baseExceptions) throws SQLException {
    if (this.isNull)
      return null;
    try {
      String retValue = getTimestampValue(null).format(connection.charBuffer, this.scale);
      // A maxLength of -1 means no limit; otherwise a 19-character formatted value with maxLength
      // 10 keeps only its first 10 characters.
      if (maxLength != -1 && retValue.length() > maxLength)
        retValue = retValue.substring(0, maxLength);
      return retValue;
    } catch (Exception e) {
      if (e instanceof SQLException)
        throw (SQLException)e;
      else
        throw baseExceptions.createException(6024);
    }
  }

  public Date getDateNoConvert() throws SQLException {
    TimestampValue tsv = getTimestampValue(null);
    // The deprecated java.sql.Date(int, int, int) constructor reads these as year minus 1900 and a
    // zero-based month, so the TimestampValue accessors must supply values in that form.
    return new Date(tsv.getLegacyYear(), tsv.getMonth(), tsv.getDate());
  }

  public Date getDate(int maxLength, BaseExceptions baseExceptions) throws SQLException {
    if (this.isNull)
      return null;
    try {
      TimestampValue tsv = getTimestampValue(null);
      return new Date(tsv.getLegacyYear(), tsv.getMonth(), tsv.getDate());
    } catch (Exception e) {
      if (e instanceof SQLException)
        throw (SQLException)e;
      else
        throw baseExceptions.createException(6024);
    }
  }

  public Date getDate(int maxLength, Calendar cal, BaseExceptions baseExceptions) throws SQLException {
    if (this.isNull)
      return null;
    try {
      // Builds the plain Date first through the two-argument getDate, then hands it with the
      // calendar to adjustForCalendar, so the calendar does not reach getTimestampValue.
      return adjustForCalendar(getDate(maxLength, baseExceptions), cal, false);
    } catch (Exception e) {
      if (e instanceof SQLException)
        throw (SQLException)e;
      else
        throw baseExceptions.createException(6024);
    }
  }

  public Time getTimeNoConvert() throws SQLException {
    TimestampValue tsv = getTimestampValue(null);
    // The deprecated Time(int, int, int) constructor keeps only hours, minutes and seconds, so any
    // fractional seconds are dropped.
    return new Time(tsv.getHours(), tsv.getMinutes(), tsv.getSeconds());
  }


  public Time getTime(int maxLength, BaseExceptions baseExceptions) throws SQLException {
    if (this.isNull)
      return null;
    try {
      TimestampValue tsv = getTimestampValue(null);
      return new Time(tsv.getHours(), tsv.getMinutes(), tsv.getSeconds());
    } catch (Exception e) {
      if (e instanceof SQLException)
        throw (SQLException)e;
      else
        throw baseExceptions.createException(6024);
    }
  }



  public Time getTime(int maxLength, Calendar cal, BaseExceptions baseExceptions) throws SQLException {
    if (this.isNull)
      return null;
    try {
      // Like getDate with a calendar, the calendar is applied only after the Time has been built.
      return adjustForCalendar(getTime(maxLength, baseExceptions), cal, false);
    } catch (Exception e) {
      if (e instanceof SQLException)
        throw (SQLException)e;
      else
        throw baseExceptions.createException(6024);
    }
  }

  public TimestampValue getTimestampNoConvert() throws SQLException {
    return getTimestampValue(null);
  }


  public TimestampValue getTimestamp(int maxLength, BaseExceptions baseExceptions) throws SQLException {
    if (this.isNull)
      return null;
    try {
      return getTimestampValue(null);
    } catch (Exception e) {
      if (e instanceof SQLException)
        throw (SQLException)e;
      else
        throw baseExceptions.createException(6024);
    }
  }


  public TimestampValue getTimestamp(int maxLength, Calendar cal, BaseExceptions baseExceptions) throws SQLException {
    if (this.isNull)
      return null;
    try {
      // Unlike the date and time variants, the calendar goes straight to getTimestampValue instead
      // of being applied afterwards.
      return getTimestampValue(cal);
    } catch (Exception e) {
      if (e instanceof SQLException)
        throw (SQLException)e;
      else
        throw baseExceptions.createException(6024);
    }
  }

  public byte[] getBytesNoConvert() throws SQLException {
    // The copy covers the first dataLength bytes of the raw buffer, so bytes past dataLength are
    // left out.
    byte[] ret = new byte[this.dataLength];
    System.arraycopy(this.data, 0, ret, 0, this.dataLength);
    return ret;
  }

  public byte[] getBytes(int maxLength, BaseConverter baseConverter, BaseExceptions baseExceptions) throws SQLException {
    if (this.isNull)
      return null;
    try {
      int targetDataLength = this.dataLength;
      // maxLength of -1 keeps all dataLength bytes; with dataLength 12 and maxLength 8 only the
      // first 8 bytes are copied.
      if (maxLength != -1 && targetDataLength > maxLength)
        targetDataLength = maxLength;
      byte[] ret = new byte[targetDataLength];
      System.arraycopy(this.data, 0, ret, 0, targetDataLength);
      return ret;
    } catch (Exception e) {
      if (e instanceof SQLException)
        throw (SQLException)e;
      else
        throw baseExceptions.createException(6024);
    }
  }
}
