/*
 * Holds a binary value in a reusable byte buffer: data is the buffer and dataLength counts its
 * valid bytes, so the buffer can be longer than the value it currently holds. Values arrive
 * through setData, setBytes, setBytesWithLength, populate or read, and leave through write and
 * computeChecksum. write emits a length prefix and then the bytes, with -1 standing for SQL NULL,
 * and read reverses that format. setData, setNull, clearToNull and read also drop the cached array
 * form, so no stale conversion outlives a change.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.SQLException;
import java.util.zip.Checksum;

public abstract class BinaryData extends BaseData
{

    private static String footprint = "$Revision$";

    /**
     * Allocated by the constructor at dataLength bytes; setters replace it only when an incoming
     * value is longer, while read reallocates whenever the incoming length differs.
     */
    protected byte data[];
    protected int dataLength;
    protected boolean wrapStreams;

    public BinaryData(BaseConnection connection, int type, int dataLength)
    {
        wrapStreams = true;
        this.connection = connection;
        this.type = type;
        data = new byte[dataLength];
        this.dataLength = dataLength;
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
        // super.populate runs first and settles isNull; bytes are copied only when the result is
        // not NULL, and a source that is not a BinaryData throws.
        super.populate( basedata );
        if( !isNull )
        {
            if( !(basedata instanceof BinaryData) )
                throw new SQLException( "It is a development-time error to call 'populate' with this BaseData object.", "HY000" );
            BinaryData binarydata = (BinaryData)basedata;
            // Growth follows the source's buffer size rather than its dataLength, so a 16-byte
            // source buffer holding 3 valid bytes leaves a buffer of at least 16 bytes here, and
            // only 3 bytes are copied.
            if( data.length < binarydata.data.length )
                data = new byte[binarydata.data.length];
            dataLength = binarydata.dataLength;
            System.arraycopy( binarydata.data, 0, data, 0, dataLength );
        }
    }

    @Override
    public void setNull(int i)
        throws SQLException
    {
        if( !isSupportedType( i ) )
            throw new SQLException( "It is a development-time error to specify this type to 'setNull' on this BaseData object.", "HY000" );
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
    public void setData(int i, Object obj)
        throws SQLException
    {
        if( !isSupportedType( i ) )
            throw new SQLException( "It is a development-time error to specify this type to 'setData' on this BaseData object.", "HY000" );
        cached = false;
        cache = null;
        if( obj == null )
        {
            isNull = true;
        } else
        {
            isNull = false;
            byte bytes[] = (byte[])obj;
            if( bytes.length > data.length )
                data = new byte[bytes.length];
            System.arraycopy( bytes, 0, data, 0, bytes.length );
            dataLength = bytes.length;
        }
    }

    @Override
    public void setBytes(byte bytes[], int i)
        throws SQLException
    {
        isNull = false;
        if( bytes.length > data.length )
            data = new byte[bytes.length];
        System.arraycopy( bytes, 0, data, 0, bytes.length );
        dataLength = bytes.length;
    }

    @Override
    public void setBytesWithLength(byte bytes[], int length, int j)
        throws SQLException
    {
        isNull = false;
        // Only the first length bytes of the argument are copied, so a 10-byte array passed with
        // length 4 stores 4 bytes and sets dataLength to 4.
        if( length > data.length )
            data = new byte[length];
        System.arraycopy( bytes, 0, data, 0, length );
        dataLength = length;
    }

    @Override
    public void write(ValueWriter valuewriter)
        throws SQLException
    {
        if( isNull )
        {
            valuewriter.writeInt( -1 );
        } else
        {
            valuewriter.writeInt( dataLength );
            valuewriter.writeBytes( data, 0, dataLength );
        }
    }

    @Override
    public void read(ValueReader valuereader)
        throws SQLException
    {
        // A prefix of -1 marks NULL; otherwise exactly i bytes follow, and the buffer is resized
        // to exactly i bytes whenever its length differs.
        int i = valuereader.readInt();
        if( i == -1 )
        {
            isNull = true;
        } else
        {
            if( data == null || data.length != i )
                data = new byte[i];
            valuereader.readBytes( data, 0, i );
            dataLength = i;
            isNull = false;
        }
        cached = false;
        cache = null;
    }

    @Override
    public long computeChecksum(ColumnInfo columninfo, Checksum checksum, long l)
    {
        // A NULL or empty value leaves the checksum untouched and hands back l, so the running
        // total passes through unchanged; otherwise the valid bytes are fed in and the checksum's
        // new total is returned.
        if( isNull || dataLength <= 0 )
        {
            return l;
        } else
        {
            checksum.update( data, 0, dataLength );
            return checksum.getValue();
        }
    }
}
