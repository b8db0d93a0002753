/*
 * Holds a time of day as an IntPair of seconds, nanos and offset seconds and turns it into JDBC
 * Time, Timestamp and text results. setValue, read and populate fill the pair, and write and read
 * stream a null flag followed by the three numbers. toTime shifts by the zone offset of the given
 * calendar or the JVM default. toTimestamp builds on the epoch day with the connection calendar
 * taken at construction. The length-taking getters check isNull first and wrap non-SQL failures as
 * error 6024.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.jdbc;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.IntPair;
import com.ibm.fluidquery.jdbc.googlebigquerybase.AbstractData;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseConnection;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseExceptions;
import com.ibm.fluidquery.jdbc.googlebigquerybase.TimestampValue;
import com.ibm.fluidquery.jdbc.googlebigquerybase.ValueReader;
import com.ibm.fluidquery.jdbc.googlebigquerybase.ValueWriter;

import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

public class TimeValue extends AbstractData implements ValueBinder
{
    /**
     * Seconds, nanos and offset seconds of the time; set to null whenever setValue, setNull, read
     * or populate marks the value null.
     */
    IntPair data;

    /**
     * The connection's calendar, used by toTimestamp when no calendar is passed.
     */
    Calendar calendar;
    short scale;
    /**
     * True only when the TimeLiteralDefaultTimezone driver property is Local in any letter case,
     * and false when the property is absent.
     */
    boolean localTimezone;

    /**
     * Created on first need and reused by getStringNoConvert.
     */
    StringBuilder stringBuilder = null;

    /**
     * Nine zero digits used as a template to left-pad the nanos count.
     */
    static final String NANOS_SUFFIX = ".000000000";

    TimeValue(BaseConnection connection, int scale)
    {
        this.connection = connection;
        type = 60;

        // The connection's implConnection must be a ConnectionStringWriter, or the cast throws
        // ClassCastException.
        ConnectionStringWriter c = (ConnectionStringWriter)
            (connection.implConnection);

        calendar = c.getCalendar();

        this.scale = (short)scale;

        // The property is looked up under its upper-cased name.
        DriverPropertyInfo property =
            connection.getDriverPropertyInfos().getInfo("TimeLiteralDefaultTimezone".toUpperCase());

        String value = property == null ? null : property.value;
        localTimezone = "Local".equalsIgnoreCase(value);
    }

    public void write(ValueWriter out) throws SQLException
    {
        out.writeBoolean(isNull);

        if (!isNull)
        {
            // read expects the seconds as a long and then two ints, so the order here and there
            // must match.
            out.writeLong(data.getSeconds());
            out.writeInt(data.getNanos());
            out.writeInt(data.getOffsetSeconds());
        }

        return;
    }

    public void read(ValueReader in) throws SQLException
    {
        isNull = in.readBoolean();
        if (isNull)
        {
            data = null;
        }
        else
        {
            // Java evaluates the reads in order, giving length, start, end: the seconds, nanos and
            // offset that write stores, which go to the three-argument IntPair constructor.
            int length = (int)in.readLong(),
                start,
                end;

            start = in.readInt();
            end = in.readInt();

            data = new IntPair(length, start, end);
        }

        return;
    }

    public void setValue(Object value) throws SQLException
    {
        if (value == null)
        {
            data = null;
            isNull = true;
        }
        else
        {
            isNull = false;
            // Any non-null value must be an IntPair, and other types throw ClassCastException.
            data = (IntPair)value;
        }

        return;
    }

    public void setNull(int parameterIndex) throws SQLException
    {
        data = null;
        isNull = true;
    }

    public AbstractData createValueCopy() throws SQLException
    {
        TimeValue result = new TimeValue(connection, scale);

        // The copy shares the same IntPair instance.
        result.data = data;
        result.isNull = isNull;

        return result;
    }


    public Object getObject() throws SQLException
    {
        if (isNull)
            return null;

        return toTime(null);
    }


    /**
     * Does not check isNull, so data must be set. The time text comes first, and a fraction is
     * added only when nanos are positive and scale is above 0.
     */
    public String getStringNoConvert() throws SQLException
    {
        String result = toTime(null).toString();

        int nanos = data.getNanos();

        if (nanos > 0)
        {
            if (stringBuilder == null)
                stringBuilder = new StringBuilder(100);
            else
                stringBuilder.setLength(0);

            stringBuilder.append(result);

            if (scale > 0)
            {
                // Example: 10:15:30 with nanos 5000000 and scale 3 becomes 10:15:30.000000000. It
                // is cut by 7 digits and gets 5000000 appended to read 10:15:30.005000000, then is
                // cut to 10:15:30.005.
                stringBuilder.append(NANOS_SUFFIX);
                String string = String.valueOf(nanos);
                int length = string.length();
                stringBuilder.setLength(stringBuilder.length()
                            - length);
                stringBuilder.append(string);
                stringBuilder.setLength(stringBuilder.length()
                            - 9 + scale);
            }

            result = stringBuilder.toString();
        }

        return result;
    }

    public String getString(int length, BaseExceptions exceptions)
        throws SQLException
    {
        if (isNull)
            return null;

        try
        {
            String text = getStringNoConvert();

            // -1 means no limit; otherwise text longer than length keeps only its first length
            // chars.
            if (length != -1)
                if (text.length() > length)
                    text = text.substring(0, length);

            return text;
        }
        catch (Exception e) 
        {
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

    public Timestamp getTimestampValue(BaseExceptions exceptions)
        throws SQLException
    {
        if (data == null)
            return null;

        // Only the JVM default zone is used here, and offset seconds are left out, unlike
        // toTimestamp.
        long time = data.getSeconds() * 1000 + (data.getNanos() / 1000000);

        int offset = TimeZone.getDefault().getOffset(time);

        return new Timestamp(time - offset);
    }

    public Time getTime(int length, Calendar calendar, BaseExceptions exceptions)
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

    public TimestampValue getTimestamp(int length, BaseExceptions exceptions)
        throws SQLException
    {
        if (isNull)
            return null;

        try {
            return toTimestamp(null);

        }
        catch (Exception e)  
        {
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw exceptions.createException(6024);
        }
    }

    public TimestampValue getTimestamp(
        int length, Calendar calendar, BaseExceptions exceptions)
        throws SQLException
    {
        if (isNull)
            return null;

        try
        {
            return toTimestamp(calendar);

        }
        catch (Exception e)  
        {
            if (e instanceof SQLException)
                throw (SQLException)e;
            throw exceptions.createException(6024);
        }
    }


    private TimestampValue toTimestamp(Calendar calendar)
    {
        if (calendar == null)
            calendar = this.calendar;

        // Offset seconds are added to the seconds field, so the timestamp carries the time at that
        // offset.
        return new TimestampValue(
            1970, 0, 1,
            0, 0,
            data.getSeconds() + data.getOffsetSeconds(),
            data.getNanos(),
            calendar);
    }

    /**
     * Conversion goes through the calendar's zone when given, else the JVM default zone.
     */
    private Time toTime(Calendar calendar)
    {
        // Example: seconds 37800 and nanos 250000000 give 37800250 ms. In a zone five hours west
        // the offset is -18000000, so the Time holds 55800250 ms, which shows 10:30:00 in that
        // zone.
        long time = data.getSeconds() * 1000 + (data.getNanos() / 1000000);

        TimeZone zone = calendar == null ? TimeZone.getDefault() : calendar.getTimeZone();
        int offset = zone.getOffset(time);

        return new Time(time - offset);
    }

    public void populate(AbstractData aInData) throws SQLException
    {
        super.populate(aInData);

        // isNull here comes from super.populate and is checked before any time is read from
        // aInData.
        if (isNull)
        {
            data =  null;
        }      
        else if (aInData instanceof TimeValue)
        {
            // Another TimeValue's IntPair is shared, not copied.
            data = ((TimeValue)aInData).data;
        }
        else
        {
            // Other sources are read as a Time and split into whole seconds and leftover
            // milliseconds scaled to nanos, e.g. 37800250 ms gives seconds 37800 and nanos
            // 250000000.
            long lTimeMillis = aInData.getTime(-9999,
                                                connection.getExceptions()).getTime();

            int lTimeSeconds = (int)(lTimeMillis / 1000);
            int lTimeNanos = (int)(lTimeMillis - (lTimeSeconds * 1000L));
            lTimeNanos *= 1000000L;

            data = new IntPair(lTimeSeconds, lTimeNanos);
        }

            /* Force type update */ 
        type = 12;
    }
}
