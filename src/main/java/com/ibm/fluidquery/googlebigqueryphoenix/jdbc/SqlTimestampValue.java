/*
 * Turns a stored epoch-seconds, offset-seconds and nanos triple into JDBC timestamp, time, date
 * and text results. The length-taking getters check isNull and convert through toCalendarTimestamp
 * or toTime. They rethrow SQLException unchanged and wrap any other failure as error 6024, while
 * the NoConvert variants skip the null check. toCalendarTimestamp works on a clone of the
 * calendar, so the connection calendar is not altered. getString reuses one char buffer per
 * instance for formatting.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.jdbc;

import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseData;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseConnection;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseExceptions;
import com.ibm.fluidquery.jdbc.googlebigquerybase.TimestampValue;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Timestamp value built from an epoch-seconds, offset-seconds and nanos triple held in value,
 * rendered with a fractional-second scale.
 */
public class SqlTimestampValue extends DateValue
{
    /**
     * Created on the first getString call and reused after that, so formatting does not allocate a
     * new buffer each time.
     */
    char[] charBuffer;

    /**
     * Number of fractional-second digits used when rendering text.
     */
    int scale;

    SqlTimestampValue(BaseConnection connection, int scale)
    {
        super(connection,
            TYPE_CODE_TIMESTAMP); 

        this.scale = scale;
    }

    public Object getObject() throws SQLException
    {
        if (isNull)
            return null;

        return toCalendarTimestamp(null);

    }

    public String getStringNoConvert() throws SQLException
    {
        // Unlike getString this does not check isNull first, so it must only be called when
        // value is set.
        return toCalendarTimestamp(null).toString(scale);
    }

    public String getString(int length, BaseExceptions exceptions)
        throws SQLException
    {
        if (isNull)
            return null;

        try {

            TimestampValue result = toCalendarTimestamp(null);

                /* use buffer */
            if (charBuffer == null)
                charBuffer = new char[40];

            String text = result.format(charBuffer, scale);

            // A length of -1 means no limit; otherwise longer text keeps only its first length
            // chars.
            if (length != -1)
                if (text.length() > length)
                    text = text.substring(0, length);

            return text;
        }
        catch (Exception e)  
        {
            // SQLExceptions keep their own code, and anything else raised during conversion
            // becomes error 6024.
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw exceptions.createException(6024);
        }
    }

    public Time getTimeNoConvert() throws SQLException
    {
        return toTime(null);
    }

    public Time getTime(int length, BaseExceptions exceptions)
        throws SQLException
    {
        if (isNull)
            return null;

        try {
            return toTime(null);

        }
        catch (Exception e)  
        {
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw exceptions.createException(6024);
        }
    }

    public Time getTime(
        int length, 
        Calendar calendar, 
        BaseExceptions exceptions)
        throws SQLException
    {
        if (isNull)
            return null;

        try {
            return toTime(calendar);

        }
        catch (Exception e)  
        {
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw exceptions.createException(6024);
        }
    }

    public TimestampValue getTimestampNoConvert() throws SQLException
    {
        return toCalendarTimestamp(null);
    }

    public TimestampValue getTimestamp(int length, BaseExceptions exceptions)
        throws SQLException
    {
        if (isNull)
            return null;

        try
            {
            return toCalendarTimestamp(null);
            }
        catch (Exception e)  
            {
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw exceptions.createException(6024);
            }
    }

    public TimestampValue getTimestamp(
        int length, 
        Calendar calendar,
        BaseExceptions exceptions)
        throws SQLException
    {
        if (isNull)
            return null;

        try {
            return toCalendarTimestamp(calendar);

        }
        catch (Exception e)  
        {
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw exceptions.createException(6024);
        }
    }

    public Timestamp getTimestampValue(BaseExceptions exceptions)
        throws SQLException
    {
        // Tests value rather than isNull, so the result depends only on whether a triple is held.
        if (value == null)
            return null;

        // Adding the offset gives the wall time at that offset as if it were UTC, and subtracting
        // the JVM zone offset makes a Timestamp that shows that wall time locally. Example: epoch
        // 0 with offset 3600 gives 3600000 ms, and in a zone one hour east the result is 0.
        long time = (value.getEpochSeconds() + value.getOffset()) * 1000L;

        int offset = TimeZone.getDefault().getOffset(time);

        Timestamp result = new Timestamp(time - offset);

        // Setting nanos replaces the millisecond part already in the Timestamp, so the full
        // fraction comes from value.
        if (value.getNanos() != 0)
            result.setNanos(value.getNanos());

        return result;
    }

    public BaseData createValueCopy() throws SQLException
    {
        // The copy holds the same value reference, not a duplicate triple.
        SqlTimestampValue result = new SqlTimestampValue(connection, scale);

        result.value = value;
        result.isNull = isNull;

        return result;
    }

    /**
     * The calendar's zone is used when given, else the JVM default zone.
     */
    protected Date toDate(Calendar calendar)
    {
        long time = (value.getEpochSeconds() + value.getOffset()) * 1000L;
        int offset = (calendar != null ? calendar.getTimeZone() : TimeZone.getDefault()).getOffset(time);

        // Unlike toTime, nanos are not added here, so any sub-second part is dropped.
        return new Date(time - offset);
    }

    private Time toTime(Calendar calendar)
    {
        // Nanos are reduced to whole milliseconds, e.g. 123456789 adds 123 ms, before the zone
        // offset is removed as in toDate.
        long time = (value.getEpochSeconds() + value.getOffset()) * 1000L +
            (value.getNanos() / 1000000);

        int offset = (calendar != null ? calendar.getTimeZone() : TimeZone.getDefault()).getOffset(time);

        return new Time(time - offset);
    }

    TimestampValue toCalendarTimestamp(Calendar calendar)
        throws SQLException
    {
        long time;

        // A copy of the given or shared connection calendar is used, so neither is changed.
        calendar = (Calendar) (calendar == null ? getCalendar() : calendar).clone();

        // Clearing first ensures no fields left over from earlier use of the calendar leak
        // into the result.
        calendar.clear();

        /* Create date from unix epoch using time in seconds */
        time = value.getEpochSeconds() * 1000L;

        // The zone offset is taken at the bare epoch instant, before the stored offset is applied.
        int offset = calendar.getTimeZone().getOffset(time);

        calendar.setTimeInMillis(time);

        // Moving by the stored offset minus the zone offset makes the calendar fields read as the
        // wall time at the stored offset. Example: epoch 0 and offset 0 in a zone two hours east
        // first reads 02:00, then moves by -7200000 ms to read 00:00.
        calendar.add(Calendar.MILLISECOND, (value.getOffset() * 1000) - offset);

        // Nanos are passed alongside because the calendar itself holds only milliseconds.
        return new TimestampValue(
            calendar,
            value.getNanos());
    }

    public void populate(BaseData val) throws SQLException
    {
        // Set after super.populate, so whatever type populate copied is replaced by 13.
        super.populate(val);

            /* Force type update */ 
        type = 13;
    }

}
