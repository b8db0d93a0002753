package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.BaseConverter;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;

/**
 * This is the BaseData class for <i>binary-encoded time data</i>.
 *
 * @see  com.ibm.fluidquery.jdbc.googlebigquerybase.BaseData
 */
public class BinaryTimeBaseData extends BaseData
{
    /**
     * Fields length and scale describe data, and decoding reads only the first length bytes of it.
     */
    private static String footprint = "$Revision$";

    /** The binary-encoded data stored in this object. */
    private byte[] data;

    /** Indicates whether streams should have special wrapping. */
    private boolean wrapStreams = true;

    /** Scale of the binary-encoded data. */
    private int scale;

    /** Indicates whether the binary encoded time data represents a java.sql.Timestamp instead of a java.sql.Time. */
    private boolean hasDate = true;

    /** Length of the binary-encoded data. */
    private int length;

    /**
     * Constructs and initializes a new BinaryTimeBaseData object.
     */
    public BinaryTimeBaseData()
    {
        super();
        // 113 is this class's own type code, and populate puts it back after copying from another
        // object.
        this.type = 113;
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
        super.populate(paramBaseData);

        // Only a non-NULL source has data to copy.
        if (!this.isNull)
        {
            if (paramBaseData instanceof BinaryTimeBaseData)
            {
                BinaryTimeBaseData binaryTime = (BinaryTimeBaseData) paramBaseData;
                this.hasDate = binaryTime.hasDate;
                this.length = binaryTime.length;
                this.scale = binaryTime.scale;
                // The byte array is shared with the source, so any change made through either
                // object shows up in both.
                this.data = binaryTime.data;
            }
            else
                throw new SQLException("It is a development-time error to call 'populate' with this BaseData object.", "HY000");
        }

        // Restore our own type after copying.
        this.type = 113;
    }

    /** {@inheritDoc} */
    @Override
    protected void loadFromParameter() throws SQLException
    {
        // NOTE: The length that is stored in data.length may or may not be the intended length.
        byte[] deferredData = (byte[]) deferredValues[0];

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
        // Nullify the contents of this object.
        this.isNull = true;
        // length, scale and hasDate are kept; the next setBinaryTime or read overwrites them.
        this.data = null;

        // Clear any cached deferred data (just in case).
        this.hasDeferredValues = false;
        this.deferredValues = null;
    }

    /** {@inheritDoc} */
    @Override
    public void setBinaryTime(byte[] value, int binaryLength, int binaryScale, boolean binaryHasDate, int jdbcType)
    {
        this.type = jdbcType;
        this.scale = binaryScale;
        this.hasDeferredValues = false;
        this.deferredValues = null;
        this.hasDate = binaryHasDate;

        // Save off the new data.
        if (value == null)
        {
            isNull = true;
            this.data = null;
            // A NULL value sets length to 0 so that a stale length never goes with a null array.
            this.length = 0;
        }
        else
        {
            isNull = false;
            this.data = value;
            // binaryLength may be smaller than value.length, and only that many bytes are written
            // or decoded.
            this.length = binaryLength;
        }

        return;
    }

    /** {@inheritDoc} */
    @Override
    public void setData(int type, Object paramData) throws SQLException
    {
        this.type = type;
        this.hasDeferredValues = false;
        this.deferredValues = null;

        // Save off the new data.
        if (paramData == null)
        {
            isNull = true;
            this.data = null;
        }
        else
        {
            isNull = false;
            // length and scale are left unchanged here, even though the array is replaced.
            this.data = (byte[]) paramData;
        }

        return;
    }

    @Override
    public Object getObject() throws SQLException
    {
        // If NULL, return null.
        if (this.isNull)
            return null;

        return decodeTimeValue(hasDate);
    }

    @Override
    public byte[] getRawBytes() throws SQLException
    {
        // The internal array is returned as is, so it can be longer than length or be null when
        // the value is NULL.
        return data;
    }

    @Override
    public byte[] getBytes(int fixedLength, BaseConverter conv, BaseExceptions baseExcept) throws SQLException
    {
        // If NULL, return null.
        if (this.isNull)
            return null;

        try
        {
            byte[] newobj = this.data;

            // If need be, truncate output data to fixed length given.
            // NOTE: This does not make the data a fixed length, if the outputted data has a
            // length less than fixedLength given, this data is returned with its actual length.
            if (fixedLength != -1 && newobj.length > fixedLength)
            {
                byte[] system_obj = new byte[fixedLength];

                System.arraycopy(newobj, 0, system_obj, 0, fixedLength);

                newobj = system_obj;
            }

            return newobj;
        }
        catch (Exception e)
        {
            if (e instanceof SQLException)
                throw (SQLException) e;

            throw baseExcept.createException(6024);
        }
    }

    @Override
    public String getStringNoConvert() throws SQLException
    {
        // No NULL check here, so a NULL value reaches the decoder with null data.
        if (hasDate)
            return ((TimestampValue) decodeTimeValue(true)).toString();
        return ((Time) decodeTimeValue(false)).toString();
    }

    @Override
    public String getString(int fixedLength, BaseExceptions baseExcept) throws SQLException
    {
        // If NULL, return null.
        if (this.isNull)
            return null;

        try
        {
            String temp;
            if (hasDate)
                temp = ((TimestampValue) decodeTimeValue(true)).toString();
            else
                temp = ((Time) decodeTimeValue(false)).toString();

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
        return (Time) decodeTimeValue(false);
    }

    @Override
    public Time getTime(int fixedLength, BaseExceptions baseExcept) throws SQLException
    {
        // If NULL, return null.
        if (this.isNull)
            return null;

        try
        {
            return (Time) decodeTimeValue(false);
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
            // The value is decoded before the calendar adjustment is applied to it.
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
            // With a date part the decoded value is returned as is; otherwise the fractional seconds are dropped.
            TimestampValue retTimestamp = (TimestampValue) decodeTimeValue(true);
            if (hasDate)
                return retTimestamp;
            // Without a date, the decoded value is rebuilt on 1970-01-01 with the nanoseconds set
            // to 0.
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
            TimestampValue retTimestamp = (TimestampValue) decodeTimeValue(true);
            if (!hasDate)
                retTimestamp = new TimestampValue(retTimestamp.getYear(), retTimestamp.getMonth(), retTimestamp.getDate(),
                                                  retTimestamp.getHours(), retTimestamp.getMinutes(), retTimestamp.getSeconds(), 0, cal);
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
            InputStream stream = new ByteArrayInputStream(data);
            int actual_length = data.length;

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
            InputStream stream = new ByteArrayInputStream(data);
            int actual_length = data.length;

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

    @Override
    public int getLength()
    {
        return length;
    }

    @Override
    public void setLength(int binaryLength)
    {
        this.length = binaryLength;
    }

    @Override
    public int getScale()
    {
        return scale;
    }

    @Override
    public void setScale(int binaryScale)
    {
        this.scale = binaryScale;
    }

    /**
     * Returns whether the binary encoded time data represents a java.sql.Timestamp instead of a java.sql.Time.
     *
     * @return
     *           Indicates whether the binary encoded time data represents a java.sql.Timestamp instead of a java.sql.Time.
     */
    @Override
    public boolean getHasDate()
    {
        return hasDate;
    }

    /**
     * Sets the flag that indicates whether the binary encoded time represents a Timestamp value (has date).
     *
     * @param hasDate
     *           Indicates whether the binary encoded time represents a Timestamp value (has date).
     */
    @Override
    public void setHasDate(boolean hasDate)
    {
        this.hasDate = hasDate;
    }

    @Override
    public void write(ValueWriter output) throws SQLException
    {
        // -1 is the marker for NULL and matches the check in read, so a real length can never be
        // -1.
        if (this.isNull)
            output.writeInt(-1);
        else
        {
            output.writeInt(this.length);
            // Only the first length bytes are written.
            output.writeBytes(this.data, 0, this.length);
            output.writeInt(this.scale);
            output.writeBoolean(this.hasDate);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void read(ValueReader input) throws SQLException
    {
        int tempLength = input.readInt();

        // On NULL, the data, length, scale and hasDate from the previous value are all kept.
        if (tempLength == -1)
            isNull = true;
        else
        {
            // Create a new array of exactly the value's size, so the getters, which use the whole
            // array, return no bytes of an earlier value, and an array shared through populate or
            // createValueCopy is not overwritten.
            this.data = new byte[tempLength];
            this.length = tempLength;
            // The field order must match write exactly: length, bytes, scale, hasDate.
            input.readBytes(this.data, 0, tempLength);
            this.scale = input.readInt();
            this.hasDate = input.readBoolean();

            isNull = false;
        }

        this.hasDeferredValues = false;
        this.deferredValues = null;
        return;
    }

    /** {@inheritDoc} */
    @Override
    public BaseData createValueCopy() throws SQLException
    {
        // Create new empty BinaryTimeBaseData.
        BinaryTimeBaseData copy = new BinaryTimeBaseData();
        // hasDate and scale are copied even when the value is NULL, but type is left at its
        // default.
        copy.hasDate = this.hasDate;
        copy.scale = this.scale;
        copy.isNull = this.isNull;

        // If we're not NULL, copy original data as well.
        if (!this.isNull)
        {
            // The byte array is shared, not copied.
            copy.data = this.data;
            copy.length = this.length;
        }

        // Return copy.
        return copy;
    }

    /**
     * Decodes the binary-encoded time data into a Time (or Timestamp) object.
     *
     * @return
     *            The Time (or Timestamp) object instantiated from the data in this
     *            object.
     * @param isTimestamp
     *            Indicates whether the decoding should convert to Timestamp.
     */
    private Object decodeTimeValue(boolean isTimestamp)
    {
        // Slot 0 of the decoded tuple is never read here; only slots 1 and 2 are used.
        int[] decoded_tuple = new int[3];

        // Process the time data.
        decodeField(0, length, decoded_tuple, scale, data);

        // Build the timestamp on the epoch date from this information.
        TimestampValue new_time = new TimestampValue(1970, 0, 1, 0, 0, decoded_tuple[1], decoded_tuple[2], null);

        if (isTimestamp)
            return new_time;
        // Otherwise, the TIME value is represented by the time portion of the Timestamp.
        return new Time(new_time.getHours(), new_time.getMinutes(), new_time.getSeconds());
    }
}
