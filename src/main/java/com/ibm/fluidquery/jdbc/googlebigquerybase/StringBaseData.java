package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.BaseConverter;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;

/**
 * Holds a time or timestamp value as text and turns it into Time or TimestampValue when read,
 * always on the date 1970-01-01.
 */
public class StringBaseData extends BaseData
{
    private static String footprint = "$Revision$";

    /** The text data, as a String. */
    private String data;

    /** Indicates whether streams should have special wrapping. */
    private boolean wrapStreams = true;

    /** Indicates whether the time string represents a Timestamp value. */
    private boolean hasDate = true;

    public StringBaseData()
    {
        super();
        // 208 is this class's own type code, and populate puts it back after copying from another
        // object.
        this.type = 208;
    }

    /**
     * Controls whether or not to use special wrapping of streams.
     *
     * @param wrapStreams
     *            Indicates whether streams should have special wrapping.
     */
    @Override
    public void setWrapping(boolean wrapStreams)
    {
        this.wrapStreams = wrapStreams;
    }

    /** {@inheritDoc} */
    @Override
    public void populate(BaseData paramBaseData) throws SQLException
    {
        // The base class copies the shared state first, so isNull already matches the source when
        // the check below runs.
        super.populate(paramBaseData);

        // Only a non-NULL source has data to copy.
        if (!this.isNull)
        {
            if (paramBaseData instanceof StringBaseData)
            {
                StringBaseData stringBase = (StringBaseData) paramBaseData;
                // The String is shared with the source, not copied, which is harmless because
                // Strings cannot change.
                this.hasDate = stringBase.hasDate;
                this.data = stringBase.data;
            }
            else
                throw new SQLException("It is a development-time error to call 'populate' with this BaseData object.", "HY000");
        }

        // Restore our own type after copying.
        this.type = 208;
    }

    /** {@inheritDoc} */
    @Override
    protected void loadFromParameter() throws SQLException
    {
        // Only the first deferred value is used, and it must be a String or the cast throws
        // ClassCastException.
        String deferredData = (String) deferredValues[0];

        // Save off the new data.
        if (deferredData == null)
            isNull = true;
        else
            isNull = false;
        this.data = deferredData;
    }

    /**
     * Sets this object into the NULL state.
     *
     * @param type
     *            the data type to associate this object with in the NULL
     *            state.
     * @throws
     *            SQLException if the type is not valid for this object.
     */
    @Override
    public void setNull(int type) throws SQLException
    {
        // The type is checked before any field changes, so a rejected type leaves this object
        // exactly as it was.
        if (!isSupportedType(type))
            throw new SQLException("It is a development-time error to specify this type to 'setNull' on this BaseData object.", "HY000");

        // Set the new data.
        this.isNull = true;
        this.type = type;
        this.data = null;

        // Clear any cached deferred data (just in case).
        this.hasDeferredValues = false;
        this.deferredValues = null;

        return;
    }

    /**
     * Clears/resets this object so that its storage can be reused.
     */
    @Override
    public void clear()
    {
        this.isNull = true;
        this.data = null;

        // Clear any cached deferred data (just in case).
        this.hasDeferredValues = false;
        this.deferredValues = null;
    }

    /** {@inheritDoc} */
    @Override
    public void setTimeString(String value, boolean hasDate, int jdbcType) throws SQLException
    {
        // The deferred values are dropped so that a later deferred load cannot overwrite the value
        // set here.
        this.type = jdbcType;
        this.hasDeferredValues = false;
        this.deferredValues = null;
        this.hasDate = hasDate;

        // Save off the new data.
        if (value == null)
        {
            this.isNull = true;
            this.data = null;
        }
        else
        {
            this.isNull = false;
            this.data = value;
        }

        return;
    }

    /** {@inheritDoc} */
    @Override
    public void setData(int type, Object paramData) throws SQLException
    {
        // A non-null paramData must be a String, otherwise the cast throws ClassCastException
        // after type has already changed.
        this.type = type;
        this.hasDeferredValues = false;
        this.deferredValues = null;

        // Save off the new data.
        if (paramData == null)
        {
            this.isNull = true;
            this.data = null;
        }
        else
        {
            this.isNull = false;
            this.data = (String) paramData;
        }

        return;
    }

    @Override
    public Object getObject() throws SQLException
    {
        // If NULL, return null.
        if (this.isNull)
            return null;

        // hasDate decides the result class: TimestampValue when true, java.sql.Time when false.
        return parseTimeValue(hasDate);
    }

    @Override
    public byte[] getBytes(int fixedLength, BaseConverter conv, BaseExceptions baseExcept) throws SQLException
    {
        // If NULL, return null.
        if (this.isNull)
            return null;

        try
        {
            // Truncation below works on encoded bytes, not characters, so a multi-byte character
            // can be cut in half.
            byte[] temp = toBytes(data, conv, baseExcept);

            // A fixedLength of -1 means no limit, and shorter output is returned without padding.
            if (fixedLength != -1 && temp.length > fixedLength)
            {
                byte[] newtemp = new byte[fixedLength];

                System.arraycopy(temp, 0, newtemp, 0, fixedLength);

                temp = newtemp;
            }

            // And return.
            return temp;
        }
        catch (Exception e)
        {
            if (e instanceof SQLException)
                throw (SQLException) e;

            // Any failure other than an SQLException is reported as driver error 6024, and the
            // original cause is dropped.
            throw baseExcept.createException(6024);
        }
    }

    @Override
    public String getStringNoConvert() throws SQLException
    {
        // No NULL check here, so a NULL value gives null directly without going through the
        // conversion path.
        return data;
    }

    @Override
    public String getString(int fixedLength, BaseExceptions baseExcept) throws SQLException
    {
        // If NULL, return null.
        if (this.isNull)
            return null;

        try
        {
            String temp = this.data;

            // If need be, truncate output string to fixed length given.
            if (fixedLength != -1 && temp.length() > fixedLength)
                temp = temp.substring(0, fixedLength);

            return temp;
        }
        catch (Exception e)
        {
            if (e instanceof SQLException)
                throw (SQLException) e;

            throw baseExcept.createException(6024);
        }
    }

    @Override
    public Time getTimeNoConvert() throws SQLException
    {
        // This has no NULL check, so with null data it parses the text "1970-01-01 null" and
        // fails.
        return (Time) parseTimeValue(false);
    }

    @Override
    public Time getTime(int fixedLength, BaseExceptions baseExcept) throws SQLException
    {
        // If NULL, return null.
        if (this.isNull)
            return null;

        try
        {
            return (Time) parseTimeValue(false);
        }
        catch (Exception e)
        {
            if (e instanceof SQLException)
                throw (SQLException) e;

            throw baseExcept.createException(6024);
        }
    }

    @Override
    public Time getTime(int fixedLength, Calendar cal, BaseExceptions baseExcept) throws SQLException
    {
        // If NULL, return null.
        if (this.isNull)
            return null;

        try
        {
            // The value is parsed before the calendar adjustment is applied to it.
            return adjustForCalendar(getTime(fixedLength, baseExcept), cal, false);
        }
        catch (Exception e)
        {
            if (e instanceof SQLException)
                throw (SQLException) e;

            throw baseExcept.createException(6024);
        }
    }

    @Override
    public TimestampValue getTimestamp(int fixedLength, BaseExceptions baseExcept) throws SQLException
    {
        // If NULL, return null.
        if (this.isNull)
            return null;

        try
        {
            // With a date part the parsed value is returned as is; otherwise the fractional seconds are dropped.
            TimestampValue retTimestamp = (TimestampValue) parseTimeValue(true);
            if (hasDate)
                return retTimestamp;
            // The month and day come from the fixed 1970-01-01 prefix unless the text has its own
            // date.
            return new TimestampValue(retTimestamp.getYear(), retTimestamp.getMonth(), retTimestamp.getDate(),
                                      retTimestamp.getHours(), retTimestamp.getMinutes(), retTimestamp.getSeconds(), 0, null);
        }
        catch (Exception e)
        {
            if (e instanceof SQLException)
                throw (SQLException) e;

            throw baseExcept.createException(6024);
        }
    }

    @Override
    public TimestampValue getTimestamp(int fixedLength, Calendar cal, BaseExceptions baseExcept) throws SQLException
    {
        // If NULL, return null.
        if (this.isNull)
            return null;

        try
        {
            // Without a date part the fractional seconds are dropped; the result is then converted to the given calendar.
            TimestampValue retTimestamp = (TimestampValue) parseTimeValue(true);
            if (!hasDate)
                retTimestamp = new TimestampValue(retTimestamp.getYear(), retTimestamp.getMonth(), retTimestamp.getDate(),
                                                  retTimestamp.getHours(), retTimestamp.getMinutes(), retTimestamp.getSeconds(), 0, cal);
            // When hasDate is false, cal is passed both to the constructor and to withCalendar.
            return TimestampValue.withCalendar(retTimestamp, cal);
        }
        catch (Exception e)
        {
            if (e instanceof SQLException)
                throw (SQLException) e;

            throw baseExcept.createException(6024);
        }
    }

    @Override
    public InputStream getBinaryStream(int fixedLength, BaseConnection conn, BaseExceptions baseExcept) throws SQLException
    {
        // If NULL, return null.
        if (this.isNull)
            return null;

        try
        {
            // Create an InputStream.
            byte[] temp = data.getBytes();
            InputStream stream = new ByteArrayInputStream(temp);
            int actual_length = temp.length;

            // If stream is not derived from LengthLimitedStream, and the special wrapping is turned on, do the wrapping.
            if (stream != null && this.wrapStreams)
            {
                if (!(stream instanceof LengthLimitedStream))
                    stream = new LengthLimitedStream(stream, actual_length, conn, baseExcept);

                // Set the limit of the stream.
                if (fixedLength != -1)
                    ((LengthLimitedStream) stream).limit = fixedLength;
            }

            return stream;
        }
        catch (Exception e)
        {
            if (e instanceof SQLException)
                throw (SQLException) e;

            throw baseExcept.createException(6024);
        }
    }

    /**
     * valueNull is not used; this overload behaves the same as the one above.
     */
    @Override
    public InputStream getBinaryStream(int fixedLength, BaseConnection conn, BaseExceptions baseExcept, boolean valueNull) throws SQLException
    {
        // If NULL, return null.
        if (this.isNull)
            return null;

        try
        {
            // Create an InputStream.
            byte[] temp = data.getBytes();
            InputStream stream = new ByteArrayInputStream(temp);
            int actual_length = temp.length;

            // If stream is not derived from LengthLimitedStream, and the special wrapping is turned on, do the wrapping.
            if (stream != null && this.wrapStreams)
            {
                if (!(stream instanceof LengthLimitedStream))
                    stream = new LengthLimitedStream(stream, actual_length, conn, baseExcept);

                // Set the limit of the stream.
                if (fixedLength != -1)
                    ((LengthLimitedStream) stream).limit = fixedLength;
            }

            return stream;
        }
        catch (Exception e)
        {
            if (e instanceof SQLException)
                throw (SQLException) e;

            throw baseExcept.createException(6024);
        }
    }

    private Object parseTimeValue(boolean processTimestamp) throws SQLException
    {
        // Process the String representation of the data and convert to Timestamp.
        // Always add 1970-01-01 as the default date for a time.
        StringBuilder sb = new StringBuilder("1970-01-01 ");

        // Text that already has a date becomes "1970-01-01 yyyy-mm-dd ...", so parsing depends on
        // how parseTimestamp handles it; trim only strips the ends.
        sb.append(data);
        TimestampValue retTime = TimestampValue.parseTimestamp(sb.toString().trim());

        if (processTimestamp)
            return retTime;

        // Otherwise, the TIME value is represented by the time portion of the Timestamp.
        return new Time(retTime.getHours(), retTime.getMinutes(), retTime.getSeconds());
    }
}
