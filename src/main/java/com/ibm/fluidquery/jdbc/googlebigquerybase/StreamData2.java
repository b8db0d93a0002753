/*
 * Holds one nullable InputStream and turns it into whatever JDBC type a caller asks for.
 * setBinaryStream, setData, loadFromParameter, populate and read store the stream, and most
 * getters check isNull before anything else. The string, number, boolean, date, time and timestamp
 * getters all go through getString, which reads the stream to its end and closes it, then trim and
 * parse that text. The stream and reader getters wrap the stream in a length-limited stream or
 * reader instead. The charWrapping flag, which getClob switches off around its call, decides
 * whether getCharacterStream adds that wrapper.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;

public class StreamData2 extends AbstractData
{
    private static String footprint = "$Revision$";
    /**
     * The one value this object carries, held by reference, so reading it here also advances
     * whatever object handed it in.
     */
    protected java.io.InputStream stream;
    /**
     * When true, getCharacterStream wraps its reader in a LengthLimitedReader. getClob sets it to
     * false around its own call and sets it back to true afterwards.
     */
    private boolean charWrapping = true;


    public StreamData2()
    {
        // setBinaryStream, setData and populate restore this same type code. setNull instead
        // stores the type it is given.
        type = 17;
    }

	@Override
	public void setWrapping( boolean value )
	{
		charWrapping = value;
	}
			    
    @Override
    public void populate(BaseData parameter )
        throws SQLException
    {
        // The base class is populated first, and the stream is taken only if isNull is false once
        // that has run.
        super.populate( parameter );
        if ( !isNull )
        {
            // Another StreamData2 passes over its own stream object, so both objects then read
            // from the same stream. Any other type is asked for a binary stream with -1 as the
            // maximum length, which this class's getters treat as "no limit set".
            if ( parameter instanceof StreamData2 )
                stream = ((StreamData2) parameter).stream;
            else
                stream = parameter.getBinaryStream( -1, connection,
                    connection.exceptions );
        }
        type = 17;
    }

    @Override
    protected void loadFromParameter()
        throws SQLException
    {
        // Takes the first bound parameter. A null there marks the value as SQL NULL, and a
        // non-InputStream fails with ClassCastException.
        InputStream value =
			(InputStream) parameters[ 0 ];
        if ( value == null )
            isNull = true;
        else
            isNull = false;
        stream = value;
    }

    @Override
    public void setNull(int unused)
        throws SQLException
    {
        // Unsupported types are rejected before any field changes, so a failed call leaves the
        // value as it was.
        if ( !isSupportedType( unused ) )
            throw new SQLException( "It is a development-time error to specify this type to 'setNull' on this BaseData object.", "HY000" );

        isNull = true;
        // Unlike the other setters, this keeps the caller's type code rather than resetting it to
        // the stream type.
        type = unused;
        stream = null;
        dirty = false;
        parameters = null;
    }

    @Override
    public void clear()
    {
        // The type field is left as it is, so a cleared object keeps reporting its last type code.
        isNull = true;
        stream = null;
        dirty = false;
        parameters = null;
    }

    @Override
    public void setBinaryStream(InputStream inputStream)
        throws SQLException
    {
        type = 17;
        dirty = false;
        parameters = null;
        if ( inputStream == null )
        {
            isNull = true;
            stream = null;
        }
        else
        {
            isNull = false;
            stream = inputStream;
        }
    }

    @Override
    public void setData(int unused, Object value)
        throws SQLException
    {
        if ( value == null )
            isNull = true;
        else
        {
            // Any value that is not an InputStream throws ClassCastException here, before type,
            // dirty and parameters are updated.
            stream = (InputStream) value;
            isNull = false;
        }

        type = 17;
        dirty = false;
        parameters = null;
    }

    @Override
    public Object getObject()
        throws SQLException
    {
        if ( isNull )
            return null;

        return stream;
    }

    @Override
    public InputStream getAsciiStream(int maxInputLengthBytes, BaseConnection binder, final BaseExceptions exceptions)
        throws SQLException
    {
        if ( isNull )
            return null;

        try {
            InputStream result = null;
            int contentBytes = -1;
			// The stream is always wrapped, so the result is never null and is then wrapped again
			// in a LengthLimitedStream that knows the known length, or -1 when it is unknown.
			result = new com.ibm.fluidquery.googlebigqueryutil.SkippingInputStream( stream );
            // Only a stored LengthLimitedStream can supply a content length, and its long length
            // is narrowed to int.
            if ( stream instanceof LengthLimitedStream )
                contentBytes = (int) ((LengthLimitedStream) stream).length();
			
			
            if ( result != null )
            {
                if ( !(result instanceof LengthLimitedStream) )
                    result = new LengthLimitedStream( result, contentBytes, binder, exceptions );
                // -1 leaves the wrapper's own limit untouched. Any other value, for example 4096,
                // is stored as the wrapper's limit.
                if ( maxInputLengthBytes != -1 )
                    ((LengthLimitedStream) result).limit = maxInputLengthBytes;
            }
            return result;
        } catch (Exception e) {
            // An SQLException passes through unchanged, and any other failure is replaced by the
            // driver exception with code 6024. The conversion getters below repeat this pattern.
            if ( e instanceof SQLException )
                throw (SQLException) e;
            else
                throw exceptions.createException( 6024 );
        }
    }
    
    /**
     * Builds the same wrapped stream as the three-argument overload; the boolean argument does not
     * change the result.
     */
    @Override
    public InputStream getAsciiStream(int maxInputLengthBytes, BaseConnection binder, final BaseExceptions exceptions, boolean impala)
        throws SQLException
    {
        if ( isNull )
            return null;

        try {
            InputStream result = null;
            int contentBytes = -1;
			result = new com.ibm.fluidquery.googlebigqueryutil.SkippingInputStream( stream );
            if ( stream instanceof LengthLimitedStream )
            {
                contentBytes = (int) ((LengthLimitedStream) stream).length();
            }
            if ( result != null )
            {
                if ( !(result instanceof LengthLimitedStream) )
                    result = new LengthLimitedStream( result, contentBytes, binder, exceptions );
                if ( maxInputLengthBytes != -1 )
                    ((LengthLimitedStream) result).limit = maxInputLengthBytes;
            }
            return result;
        } catch (Exception e) {
            if ( e instanceof SQLException )
                throw (SQLException) e;
            else
                throw exceptions.createException( 6024 );
        }
    }

    @Override
    public BigDecimal getBigDecimal(final BaseExceptions exceptions)
        throws SQLException
    {
        if ( isNull )
            return null;

        try {
            // Going through getString means the whole stream is read and closed. The text is
            // trimmed, so input such as " 12.50\n" still parses.
            final String value = getString( -1, exceptions );
            return new BigDecimal( value.trim() );
        } catch (Exception e) {
            if ( e instanceof SQLException )
                throw (SQLException) e;
            else
                throw exceptions.createException( 6024 );
        }
    }

    @Override
    public Blob getBlob(
    	final BaseConnection binder,
    	final BaseExceptions exceptions)
        throws SQLException
    {
        if ( isNull )
            return null;

        try {
        	// Wrapping is switched off while the stream is fetched.
			InputStream inputStream = null;
			// The flag is restored straight after the stream is opened, so later
			// getCharacterStream calls wrap their reader again.
			charWrapping = false;
			inputStream = openBinaryStream(-1, binder, exceptions);
			charWrapping = true;
			
            // The opened stream is handed to a StreamBlobSource, and BlobImpl reads through it
            // with the same connection and exception factory.
            final StreamBlobSource blobSource = new StreamBlobSource( exceptions, inputStream );
            return new BlobImpl( blobSource, binder, exceptions );
        } catch (Exception e) {
            if ( e instanceof SQLException )
                throw (SQLException) e;
            else
                throw exceptions.createException( 6024 );
        }
    }

    @Override
    public boolean getBoolean(final BaseExceptions exceptions)
        throws SQLException
    {
        // SQL NULL reads as false, as JDBC primitive getters return for NULL.
        if ( isNull )
            return false;

        try {
            final String text = getString( -1, exceptions ).trim();
            boolean result;
            // Only true/false and 1/0 are accepted, in any letter case, after trimming. For
            // example "TRUE " gives true, while "yes" raises code 6024.
            if ( text.equalsIgnoreCase( "true" ) || text.equalsIgnoreCase( "1" ) )
                result = true;
            else if ( text.equalsIgnoreCase( "false" ) || text.equalsIgnoreCase( "0" ) )
                result = false;
            else
                throw exceptions.createException( 6024 );

            return result;
        } catch (Exception e) {
            if ( e instanceof SQLException )
                throw (SQLException) e;
            else
                throw exceptions.createException( 6024 );
        }
    }

    @Override
    public byte getByte(final BaseExceptions exceptions)
        throws SQLException
    {
        if ( isNull )
            return (byte) 0;

        try {
            // Byte.parseByte accepts -128 to 127. "200" throws NumberFormatException, which the
            // catch turns into code 6024.
            return Byte.parseByte( getString( -1, exceptions ).trim() );
        } catch (Exception e) {
            if ( e instanceof SQLException )
                throw (SQLException) e;
            else
                throw exceptions.createException( 6024 );
        }
    }

    @Override
    public byte[] getBytes(int originalLength, com.ibm.fluidquery.googlebigqueryutil.BaseConverter converter, BaseExceptions exceptions)
        throws SQLException
    {
        if ( isNull )
            return null;

        try {

            byte[] result = null;

            // The stream is first decoded to text by getString, and that text is then turned back
            // into bytes through toBytes with the given converter.
            result = toBytes(getString( -1, exceptions ), converter, exceptions);

            // With originalLength 4 and a 6-byte result, only the first 4 bytes are kept; -1 keeps
            // them all.
            if ( originalLength != -1 && result.length > originalLength )
            {
                byte[] truncatedResult = new byte[ originalLength ];
                System.arraycopy( result, 0, truncatedResult, 0, originalLength );
                result = truncatedResult;
            }

            return result;
        } catch (Exception e) {
            if ( e instanceof SQLException )
                throw (SQLException) e;
            else
                throw exceptions.createException( 6024 );
        }
    }

    @Override
    public Reader getCharacterStream(int inputLength, BaseConnection binder, final BaseExceptions exceptions)
        throws SQLException
    {
        if ( isNull )
            return null;

        try {
            Reader result = null;
            int contentLength = -1;

            // The reader is built directly on the stored stream, so a character stream and a later
            // string read draw on the same bytes.
            result = new com.ibm.fluidquery.googlebigqueryutil.BigEndianCharReader( stream );
            if ( stream instanceof LengthLimitedStream )
                contentLength = (int) ((LengthLimitedStream) stream).length();

            // When charWrapping is false, as during getClob, the bare reader is returned with no
            // LengthLimitedReader around it.
            if ( result != null && charWrapping )
            {
                if ( !(result instanceof LengthLimitedReader) )
                    result = new LengthLimitedReader( result, contentLength, binder, exceptions );
                // The limit is inputLength halved by integer division: 100 gives 50, and 101 also
                // gives 50.
                if ( inputLength != -1 )
                    ((LengthLimitedReader) result).limit = inputLength / 2;
            }
            return result;
        } catch (Exception e) {
            if ( e instanceof SQLException )
                throw (SQLException) e;
            else
                throw exceptions.createException( 6024 );
        }
    }
    
    /**
     * Builds the same reader as the three-argument overload; the boolean argument does not change
     * the result.
     */
    @Override
    public Reader getCharacterStream(int inputLength, BaseConnection binder, final BaseExceptions exceptions, boolean impala)
        throws SQLException
    {
        if ( isNull )
            return null;

        try {
            Reader result = null;
            int contentLength = -1;

            result = new com.ibm.fluidquery.googlebigqueryutil.BigEndianCharReader( stream );
            if ( stream instanceof LengthLimitedStream )
                contentLength = (int) ((LengthLimitedStream) stream).length();

            if ( result != null && charWrapping )
            {
                if ( !(result instanceof LengthLimitedReader) )
                    result = new LengthLimitedReader( result, contentLength, binder, exceptions );
                if ( inputLength != -1 )
                    ((LengthLimitedReader) result).limit = inputLength / 2;
            }
            return result;
        } catch (Exception e) {
            if ( e instanceof SQLException )
                throw (SQLException) e;
            else
                throw exceptions.createException( 6024 );
        }
    }

    @Override
    public short getShort(final BaseExceptions exceptions)
        throws SQLException
    {
        if ( isNull )
            return (short) 0;

        try {
            // Short.parseShort accepts -32768 to 32767. Text outside that range or non-numeric
            // text ends up as code 6024.
            return Short.parseShort( getString( -1, exceptions ).trim() );
        } catch (Exception e) {
            if ( e instanceof SQLException )
                throw (SQLException) e;
            else
                throw exceptions.createException( 6024 );
        }
    }

    @Override
    public int getInt(final BaseExceptions exceptions)
        throws SQLException
    {
        if ( isNull )
            return 0;

        try {
            // Integer.parseInt rejects decimals such as "3.0", which therefore also end up as code
            // 6024.
            return Integer.parseInt( getString( -1, exceptions ).trim() );
        } catch (Exception e) {
            if ( e instanceof SQLException )
                throw (SQLException) e;
            else
                throw exceptions.createException( 6024 );
        }
    }

    @Override
    public long getLong(final BaseExceptions exceptions)
        throws SQLException
    {
        if ( isNull )
            return 0L;

        try {
            final long value = 0L;
            // Long.parseLong likewise accepts only an optional sign followed by digits once the
            // text is trimmed.
            return Long.parseLong( getString( -1, exceptions ).trim() );
        } catch (Exception e) {
            if ( e instanceof SQLException )
                throw (SQLException) e;
            else
                throw exceptions.createException( 6024 );
        }
    }

    @Override
    public float getFloat(final BaseExceptions exceptions)
        throws SQLException
    {
        if ( isNull )
            return 0.0f;

        try {
            float value = 0.0f;
	        // Float.valueOf also accepts forms such as "1e3" and "NaN", and the result is unboxed
	        // to float.
	        return Float.valueOf( getString( -1, exceptions ).trim() );
        } catch (Exception e) {
            if ( e instanceof SQLException )
                throw (SQLException) e;
            else
                throw exceptions.createException( 6024 );
        }
    }

    @Override
    public double getDouble(final BaseExceptions exceptions)
        throws SQLException
    {
        if ( isNull )
            return 0.0;

        try {
            double value = 0.0;
	        // Double.valueOf accepts the same forms as Float.valueOf, with double precision.
	        return Double.valueOf( getString( -1, exceptions ).trim() );
        } catch (Exception e) {
            if ( e instanceof SQLException )
                throw (SQLException) e;
            else
                throw exceptions.createException( 6024 );
        }
    }

    @Override
    public String getString(final int inputLength, final BaseExceptions exceptions)
        throws SQLException
    {
        if ( isNull )
            return null;

        try {
            String result = null;
            
            // The buffer is sized from the stream's totalLength only when that is a positive int.
            // Otherwise it is 10240 bytes, for example when totalLength is 0 or larger than
            // Integer.MAX_VALUE.
            int rawLength = -1;
            if ( stream instanceof LengthLimitedStream )
            {
                LengthLimitedStream tis = (LengthLimitedStream) stream;
                long bytes = tis.totalLength;
                if ( (bytes > 0L) && (bytes <= Integer.MAX_VALUE) )
                    rawLength = (int) bytes;
            }
            if ( rawLength == -1 ) rawLength = 10240;
            
            StringBuilder rawResult = new StringBuilder( rawLength );
            java.io.ByteArrayOutputStream rawBytes = new java.io.ByteArrayOutputStream( rawLength );

            int offset = 0;
            // One buffer is reused for every read, and each chunk is copied into rawBytes before
            // the next read overwrites it.
            byte[] input = new byte[ rawLength ];
            boolean done = false;
            while ( !done )
            {
                int length;
                try {
                    // Reads until end of stream; the bytes are decoded together at the end, and the
                    // stream is closed at the end, so a second call on the same object finds nothing
                    // left to read.
                    length = stream.read( input, 0, input.length );
                } catch (IOException e)	{ throw exceptions.mapException( e );   }

                // Reaching end of stream is the only way out of the loop. An IOException from read
                // or close is passed to exceptions.mapException and the result is thrown.
                if ( length == -1 )
                {
                    done = true;
                    try {
						stream.close();
					} catch (IOException e) { throw exceptions.mapException( e ); }
                }
                else
                {
                    rawBytes.write( input, 0, length );
                }
            }

            rawResult.append( com.ibm.fluidquery.googlebigqueryutil.ByteArrays.decodeBytes( rawBytes.toByteArray(), rawBytes.size() ) );
            result = rawResult.toString();

            // Truncation counts characters after decoding: with inputLength 5, "123456789" becomes
            // "12345".
            if ( inputLength != -1 && result.length() > inputLength )
                result = result.substring( 0, inputLength );

            return result;
        } catch (Exception e) {
            if ( e instanceof SQLException )
                throw (SQLException) e;
            else
                throw exceptions.createException( 6024 );
        }
    }

    @Override
    public Date getDate(int unused, BaseExceptions exceptions)
        throws SQLException
    {
        if ( isNull )
            return null;

        try {
            // Date.valueOf needs yyyy-[m]m-[d]d text. Any other form throws
            // IllegalArgumentException, which is reported as code 6024.
            return Date.valueOf( getString( -1, exceptions ).trim() );
        } catch (Exception e) {
            if ( e instanceof SQLException )
                throw (SQLException) e;
            else
                throw exceptions.createException( 6024 );
        }
    }

    @Override
    public Time getTime(int unused, final BaseExceptions exceptions)
        throws SQLException
    {
        if ( isNull )
            return null;

        try {
            // Time.valueOf needs hh:mm:ss text. Other forms throw IllegalArgumentException, which
            // is reported as code 6024.
            return Time.valueOf( getString( -1, exceptions ).trim() );
        } catch (Exception e) {
            if ( e instanceof SQLException )
                throw (SQLException) e;
            else
                throw exceptions.createException( 6024 );
        }
    }

    @Override
    public TimestampValue getTimestamp(int unused, final BaseExceptions exceptions)
        throws SQLException
    {
        if ( isNull )
            return null;

        try {

            // The trimmed text is handed to TimestampValue.parseTimestamp, and its failures go
            // through the same catch.
            return TimestampValue.parseTimestamp( getString(-1, exceptions ).trim() );
        } catch (Exception e) {
            if ( e instanceof SQLException )
                throw (SQLException) e;
            else
                throw exceptions.createException( 6024 );
        }
    }

    @Override
    public java.io.InputStream getBinaryStream()
        throws SQLException
    {
        // Returns the field as it stands, without the isNull check or the wrapper that the
        // three-argument overload applies.
        return stream;
    }
    
    @Override
    public java.io.InputStream getBinaryStream(int maxInputLength, BaseConnection binder, final BaseExceptions exceptions)
        throws SQLException
    {
        if ( isNull )
            return null;

        try {
            final com.ibm.fluidquery.jdbc.googlebigquerybase.StreamData2 sd = this;
            InputStream result = sd.stream;
            if (sd.stream != null) {
                // A stored LengthLimitedStream is returned itself, so setting limit below changes
                // the stored stream and affects later reads through this object.
                if ( !(sd.stream instanceof LengthLimitedStream) )
                    result = new LengthLimitedStream( sd.stream, -1L, binder, exceptions );
                if ( maxInputLength != -1 )
                    ((LengthLimitedStream) result).limit = maxInputLength;
            }
            return result;
        } catch (Exception e) {
            if ( e instanceof SQLException )
                throw (SQLException) e;
            else
                throw exceptions.createException( 6024 );
        }
    }

    @Override
    public Clob getClob(
    	final BaseConnection binder,
    	final BaseExceptions exceptions)
        throws SQLException
    {
        if ( isNull )
            return null;

        try {
        	// Fetch the reader without the length-limiting wrapper.
			Reader reader = null;
			charWrapping = false;
			// With charWrapping off, getCharacterStream returns the bare BigEndianCharReader, and
			// ReaderClobSource reads from that.
			reader = getCharacterStream( -1, binder, exceptions );
			charWrapping = true;
			
            final ReaderClobSource clobSource = new ReaderClobSource( exceptions, reader );
            return new ClobImpl( clobSource, binder, exceptions );
        } catch (Exception e) {
            if ( e instanceof SQLException )
                throw (SQLException) e;
            else
                throw exceptions.createException( 6024 );
        }
    }

    @Override
    protected SQLException cleanupOnError( final BaseExceptions exceptions )
    	throws SQLException
    {
		// Closing is best effort: any exception here, including one from a null stream, is
		// swallowed so that the base cleanup still runs.
		try { stream.close(); } catch (Exception ignore) { }

        return super.cleanupOnError( exceptions );
    }
    
    
    @Override
    public boolean supportsStreaming()
    {
        return true;
    }

    @Override
    public void write( ValueWriter writer )
        throws SQLException
    {
        // The null flag is written first so that read can tell whether a stream follows.
        writer.writeBoolean( isNull );
        if ( !isNull )
            writer.writeBinaryStream( stream, true );
    }

    @Override
    public void read( ValueReader reader )
        throws SQLException
    {
        // Reads in the same order as write: the flag first, then the stream only when the flag is
        // false.
        isNull = reader.readBoolean();
        if ( isNull )
            stream = null;
        else
            stream = reader.readBinaryStream();
        dirty = false;
        parameters = null;
    }

}
