/*
 * Holds a character value in a reusable char buffer: dataLength counts the valid characters, and
 * the buffer only grows. Getters build a String from those characters and parse it with the
 * matching Java routine, mostly after trimming. A parse failure that is not already an
 * SQLException becomes error 6024 from the supplied exception factory, and a NULL yields null,
 * false or zero. Stream getters wrap their source in length-limited wrappers, and getClob turns
 * that wrapping off only while it builds its reader. write and read use a character-count prefix
 * with -1 for NULL, and createValueCopy detaches the value into a CharData.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.BaseConverter;
import com.ibm.fluidquery.googlebigqueryutil.ByteArrays;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;

public class StringData extends BaseData
{

    protected char data[];
    protected int dataLength;
    /**
     * When true, getCharacterStream wraps its reader in a length limit; getClob clears it for the
     * duration of one call. getAsciiStream wraps regardless of this flag.
     */
    private boolean wrapStreams;

    protected StringData(BaseConnection baseconnection, int i, int j)
    {
        wrapStreams = true;
        // The buffer starts at j characters, and dataLength starts at its default of zero.
        data = new char[j];
        type = i;
        connection = baseconnection;
    }

    @Override
    public void setWrapStreams(boolean flag)
    {
        wrapStreams = flag;
    }

    @Override
    public void populate(BaseData basedata)
        throws SQLException
    {
        super.populate( basedata );
        if( !isNull )
            if( basedata instanceof StringData )
            {
                StringData stringdata = (StringData)basedata;
                // The buffer grows to exactly the source's dataLength when needed, and that many
                // characters are copied. A non-StringData source is converted through its
                // unlimited getString(-1, ...) and stored through setString, so a null string from
                // it sets NULL.
                if( stringdata.dataLength > data.length )
                    data = new char[stringdata.dataLength];
                System.arraycopy( stringdata.data, 0, data, 0, stringdata.dataLength );
                dataLength = stringdata.dataLength;
            } else
            {
                setString( basedata.getString( -1, connection.exceptions ) );
            }
    }

    @Override
    public void setData(int i, Object obj)
        throws SQLException
    {
        cached = false;
        cache = null;
        // The index is not checked; a non-null argument must be a String and is stored through
        // setString.
        if( obj == null )
            isNull = true;
        else
            setString( (String)obj );
    }

    @Override
    public void setData(Object obj)
        throws SQLException
    {
        // internalTypeOf derives the index from the object, and the two-argument setData then does
        // the work.
        setData( internalTypeOf( obj ), obj );
    }

    @Override
    public void setNull(int i)
        throws SQLException
    {
        isNull = true;
        cached = false;
        cache = null;
    }

    @Override
    public void clearToNull()
    {
        isNull = true;
        cached = false;
        cache = null;
    }

    @Override
    public void setString(String s)
        throws SQLException
    {
        cached = false;
        cache = null;
        if( s == null )
        {
            isNull = true;
        } else
        {
            isNull = false;
            int i = s.length();
            // For example, "abc" stored into an 8-char buffer reuses the buffer and sets
            // dataLength to 3, so older characters after position 3 are never read.
            if( data.length < i )
                data = new char[i];
            s.getChars( 0, i, data, 0 );
            dataLength = i;
        }
    }

    @Override
    public Object getObject()
        throws SQLException
    {
        if( isNull )
        {
            return null;
        } else
        {
            return new String( data, 0, dataLength );
        }
    }

    @Override
    public InputStream getAsciiStream(int i, BaseConnection baseconnection, BaseExceptions baseexceptions)
        throws SQLException
    {
        if( isNull )
            return null;
        String s = new String( data, 0, dataLength );
        // The stream wraps in a LengthLimitedStream unless it already is one, with the string
        // length as its size; any i other than -1 becomes the limit.
        InputStream inputstream = ByteArrays.toInputStream( s );
        int j = s.length();
        if( inputstream != null )
        {
            if( !(inputstream instanceof LengthLimitedStream) )
                inputstream = new LengthLimitedStream( inputstream, j, baseconnection, baseexceptions );
            if( i != -1 )
                ((LengthLimitedStream)inputstream).limit = i;
        }
        return inputstream;
    }

    @Override
    public InputStream getAsciiStream(int i, BaseConnection baseconnection, BaseExceptions baseexceptions, boolean flag)
        throws SQLException
    {
        // The extra flag is ignored.
        return getAsciiStream( i, baseconnection, baseexceptions );
    }

    @Override
    public BigDecimal getBigDecimal(BaseExceptions baseexceptions)
        throws SQLException
    {
        if( isNull )
        {
            return null;
        } else
        {
            try
            {
                String s = new String( data, 0, dataLength );
                // The text is trimmed first, so " 12.50 " gives 12.50 with scale 2; malformed text
                // becomes error 6024.
                return new BigDecimal( s.trim() );
            } catch( Exception exception )
            {
                if( exception instanceof SQLException )
                    throw (SQLException)exception;
                else
                    throw baseexceptions.createException( 6024 );
            }
        }
    }

    @Override
    public boolean getBoolean(BaseExceptions baseexceptions)
        throws SQLException
    {
        if( isNull )
        {
            return false;
        } else
        {
            String s = new String( data, 0, dataLength );
            s = s.trim();
            // After trimming, "true", "t" and "1" mean true and "false", "f" and "0" mean false,
            // all case-insensitive; any other text raises error 6024.
            if( s.equalsIgnoreCase( "true" ) || s.equalsIgnoreCase( "t" ) || s.equalsIgnoreCase( "1" ) )
                return true;
            if( s.equalsIgnoreCase( "false" ) || s.equalsIgnoreCase( "f" ) || s.equalsIgnoreCase( "0" ) )
                return false;
            else
                throw baseexceptions.createException( 6024 );
        }
    }

    @Override
    public byte getByte(BaseExceptions baseexceptions)
        throws SQLException
    {
        if( isNull )
            return 0;
        try
        {
            String s = new String( data, 0, dataLength );
            s = s.trim();
            // Byte.parseByte accepts only -128 to 127, so "200" fails with NumberFormatException
            // and surfaces as error 6024.
            return Byte.parseByte( s );
        }
        catch (Exception exception) {
        	if (exception instanceof SQLException)
                throw (SQLException)exception;
            throw baseexceptions.createException( 6024 );
        }
    }

    @Override
    public byte[] getBytes(int i, BaseConverter baseconverter, BaseExceptions baseexceptions)
        throws SQLException
    {
        if( isNull )
        {
            return null;
        } else
        {
            String s = new String( data, 0, dataLength );
            // The string is encoded by the inherited toBytes with the given converter, and the
            // result is cut to its first i bytes when i is not -1; for example, 10 encoded bytes
            // with i = 4 keep 4. The limit counts bytes, not characters.
            byte bytes[] = toBytes( s, baseconverter, baseexceptions );
            if( i != -1 && bytes.length > i )
            {
                byte truncated[] = new byte[i];
                System.arraycopy( bytes, 0, truncated, 0, i );
                bytes = truncated;
            }
            return bytes;
        }
    }

    @Override
    public Reader getCharacterStream(int i, BaseConnection baseconnection, BaseExceptions baseexceptions)
        throws SQLException
    {
        if( isNull )
            return null;
        String s = new String( data, 0, dataLength );
        // The reader is wrapped only while wrapStreams holds, and its limit becomes i / 2, so i =
        // 10 gives a limit of 5.
        Object obj = new StringReader( s );
        int j = s.length();
        if( obj != null && wrapStreams )
        {
            if( !(obj instanceof LengthLimitedReader) )
                obj = new LengthLimitedReader( ((Reader) (obj)), j, baseconnection, baseexceptions );
            if( i != -1 )
                ((LengthLimitedReader)obj).limit = i / 2;
        }
        return ((Reader) (obj));
    }

    @Override
    public Reader getCharacterStream(int i, BaseConnection baseconnection, BaseExceptions baseexceptions, boolean flag)
        throws SQLException
    {
        return getCharacterStream( i, baseconnection, baseexceptions );
    }

    @Override
    public short getShort(BaseExceptions baseexceptions)
        throws SQLException
    {
        if( isNull )
            return 0;
        try
        {
            String s = new String( data, 0, dataLength );
            s = s.trim();
            // Short.parseShort accepts only -32768 to 32767, so out-of-range text becomes error
            // 6024.
            return Short.parseShort( s );
        }
        catch (Exception exception) {
        	if (exception instanceof SQLException)
                throw (SQLException)exception;
            throw baseexceptions.createException( 6024 );
        }
    }

    @Override
    public int getInt(BaseExceptions baseexceptions)
        throws SQLException
    {
        if( isNull )
            return 0;
        try
        {
            String s = new String( data, 0, dataLength );
            s = s.trim();
            return Integer.parseInt( s );
        }
        catch (Exception exception) {
        	if (exception instanceof SQLException)
                throw (SQLException)exception;
            throw baseexceptions.createException( 6024 );
        }
    }

    @Override
    public long getLong(BaseExceptions baseexceptions)
        throws SQLException
    {
        if( isNull )
            return 0L;
        try
        {
            String s = new String( data, 0, dataLength );
            s = s.trim();
            // The trimmed text goes to the inherited toLong helper.
            return toLong( s );
        }
        catch (Exception exception) {
        	if (exception instanceof SQLException)
                throw (SQLException)exception;
            throw baseexceptions.createException( 6024 );
        }
    }

    @Override
    public float getFloat(BaseExceptions baseexceptions)
        throws SQLException
    {
        if( isNull )
            return 0.0F;
        try
        {
            String s = new String( data, 0, dataLength );
            s = s.trim();
            return Float.valueOf( s ).floatValue();
        }
        catch (Exception exception) {
        	if (exception instanceof SQLException)
                throw (SQLException)exception;
            throw baseexceptions.createException( 6024 );
        }
    }

    @Override
    public double getDouble(BaseExceptions baseexceptions)
        throws SQLException
    {
        if( isNull )
            return 0.0D;
        try
        {
            return toDouble( new String( data, 0, dataLength ) );
        }
        catch (Exception exception)        {
        	if (exception instanceof SQLException)
                throw (SQLException)exception;
            throw baseexceptions.createException( 6024 );
        }
    }

    @Override
    public String getStringNoConvert()
        throws SQLException
    {
        // Returns the whole value with no length limit, unlike getString.
        if( isNull )
            return null;
        else
            return new String( data, 0, dataLength );
    }

    @Override
    public String getString(int i, BaseExceptions baseexceptions)
        throws SQLException
    {
        if( isNull )
            return null;
        int length = dataLength;
        // Truncates to the first i characters, so "abcdef" with i = 4 gives "abcd"; -1 means no
        // limit.
        if( i != -1 && length > i )
            length = i;
        return new String(data, 0, length);
    }

    @Override
    public Date getDate(int i, BaseExceptions baseexceptions)
        throws SQLException
    {
        if( isNull )
            return null;
        try
        {
            String s = new String( data, 0, dataLength );
            // Date.valueOf expects yyyy-[m]m-[d]d after trimming; anything else throws
            // IllegalArgumentException, which becomes error 6024.
            return Date.valueOf( s.trim() );
        }
        catch (Exception exception) {
        	if (exception instanceof SQLException)
                throw (SQLException)exception;
            throw baseexceptions.createException( 6024 );
        }
    }

    @Override
    public Time getTime(int i, BaseExceptions baseexceptions)
        throws SQLException
    {
        if( isNull )
            return null;
        try
        {
            String s = new String( data, 0, dataLength );
            // Time.valueOf expects hh:mm:ss after trimming; other text becomes error 6024.
            return Time.valueOf( s.trim() );
        }
        catch (Exception exception) {
        	if (exception instanceof SQLException)
                throw (SQLException)exception;
            throw baseexceptions.createException( 6024 );
        }
    }

    @Override
    public TimestampValue getTimestamp(int i, BaseExceptions baseexceptions)
        throws SQLException
    {
        // The value -9999 selects the trimmed parseTimestamp path with its 6024 mapping. Any other
        // i parses the untrimmed text through parseWithConnection using this value's connection,
        // and exceptions from that path propagate as thrown.
        if( isNull || i == -9999 )
        {
            if( isNull )
                return null;
            try
            {
                String s = new String( data, 0, dataLength );
                return TimestampValue.parseTimestamp( s.trim() );
            }
            catch (Exception exception) {
            	if (exception instanceof SQLException)
                    throw (SQLException)exception;
                throw baseexceptions.createException( 6024 );
            }
        }
        String s = new String( data, 0, dataLength );
        return TimestampValue.parseWithConnection( s, connection );
    }

    @Override
    public Clob getClob(BaseConnection baseconnection, BaseExceptions baseexceptions)
        throws SQLException
    {
        if( isNull )
            return null;
        // With wrapStreams off, getCharacterStream returns the plain StringReader, which then
        // backs the Clob; the flag is restored straight after, so later stream calls are wrapped
        // again.
        wrapStreams = false;
        Reader reader = getCharacterStream( -1, baseconnection, baseexceptions );
        wrapStreams = true;
        ReaderClobSource bufferedclob = new ReaderClobSource( baseexceptions, reader );
        return new ClobImpl( bufferedclob, baseconnection, baseexceptions );
    }

    @Override
    public void write(ValueWriter valuewriter)
        throws SQLException
    {
        if( isNull )
        {
            // NULL is written as the single prefix -1; otherwise the character count is followed
            // by that many characters.
            valuewriter.writeInt( -1 );
        } else
        {
            valuewriter.writeInt( dataLength );
            valuewriter.writeChars( data, 0, dataLength );
        }
    }

    @Override
    public void read(ValueReader valuereader)
        throws SQLException
    {
        // The prefix lands directly in dataLength, so after a NULL, dataLength stays -1 until the
        // next value is set; the buffer only grows to fit.
        dataLength = valuereader.readInt();
        if( dataLength == -1 )
        {
            isNull = true;
        } else
        {
            isNull = false;
            if( data.length < dataLength )
                data = new char[dataLength];
            valuereader.readChars( data, 0, dataLength );
        }
        cached = false;
        cache = null;
    }

    @Override
    public BaseData createValueCopy()
        throws SQLException
    {
        // Copies always become CharData, detached from this buffer via a new String.
        CharData copy = new CharData();
        // The copy shares this value's connection, which is assigned before clearToNull or
        // setString runs on it.
        copy.connection = connection;
        if( isNull )
            copy.clearToNull();
        else
            copy.setString( new String( data, 0, dataLength ) );
        return copy;
    }
}
