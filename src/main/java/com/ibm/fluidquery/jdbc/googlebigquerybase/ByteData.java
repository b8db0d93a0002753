/*
 * Holds a single signed byte with the inherited isNull flag, and widens it to the other JDBC
 * getter types. Values enter through setByte, setData, populate, read or loadFromArray, and leave
 * through the getters or write. A NULL reads as zero, false or null depending on the return type,
 * except getIntValue, which returns the field directly. write stores a null flag and then, only
 * when a value is present, the byte, in the order that read expects. setByte, setData, setNull and
 * read clear the cache so that no earlier conversion is reused.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.math.BigDecimal;
import java.sql.SQLException;

public abstract class ByteData extends BaseData
{

    private static String footprint = "$Revision$";

    protected byte byteValue;

    public ByteData(BaseConnection connection, int type)
    {
        this.type = type;
        this.connection = connection;
    }

    @Override
    public BaseData createValueCopy()
        throws SQLException
    {
        // The copy is built as a StringData2 on the same connection and is either cleared to NULL
        // or fed the byte through its setByte.
        StringData2 stringdata = new StringData2( connection );
        if( isNull )
            stringdata.clearToNull();
        else
            stringdata.setByte( byteValue );
        return stringdata;
    }
    @Override
    public void populate(BaseData basedata)
        throws SQLException
    {
        super.populate( basedata );
        // Even without braces, the nested if/else belongs to the non-null branch: a ByteData
        // source is copied directly, and anything else converts through its getByte using this
        // connection's exceptions.
        if( !isNull )
            if( basedata instanceof ByteData )
                byteValue = ((ByteData)basedata).byteValue;
            else
                byteValue = basedata.getByte( connection.exceptions );
    }
    @Override
    protected void loadFromArray()
        throws SQLException
    {
        // cache[0] is expected to hold a Byte; a null there marks SQL NULL.
        Byte value = (Byte)cache[0];
        if( value == null )
            isNull = true;
        else
        {
            isNull = false;
            byteValue = value.byteValue();
        }
    }
    @Override
    public void setByte(byte value)
        throws SQLException
    {
        byteValue = value;
        isNull = false;
        cached = false;
        cache = null;
    }

    @Override
    public void setData(int i, Object obj)
        throws SQLException
    {
        if( obj == null )
        {
            isNull = true;
        } else
        {
            // The index is ignored; the cast accepts only a Byte.
            Byte value = (Byte)obj;
            byteValue = value.byteValue();
            isNull = false;
        }
        cached = false;
        cache = null;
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
    public Object getObject()
        throws SQLException
    {
        if( isNull )
            return null;
        else
            return new Byte( byteValue );
    }

    @Override
    public BigDecimal getBigDecimal(BaseExceptions baseexceptions)
        throws SQLException
    {
        if( isNull )
            return null;
        try
        {
            // The byte passes through double, which represents every byte value exactly, so -5
            // becomes a BigDecimal of -5; any non-SQL exception is turned into error 6024 by the
            // supplied exception factory.
            return new BigDecimal( (double)byteValue );
        } catch( Exception exception )
        {
            if( exception instanceof SQLException )
                throw (SQLException)exception;
            else
                throw baseexceptions.createException( 6024 );
        }
    }

    @Override
    public boolean getBoolean(BaseExceptions baseexceptions)
        throws SQLException
    {
        // Any non-zero byte, negative ones included, reads as true.
        if( isNull )
            return false;
        else
            return byteValue != 0;
    }

    @Override
    public byte getByte(BaseExceptions baseexceptions)
        throws SQLException
    {
        if( isNull )
            return 0;
        else
            return byteValue;
    }

    @Override
    public short getShort(BaseExceptions baseexceptions)
        throws SQLException
    {
        if( isNull )
            return 0;
        else
            return (short)byteValue;
    }

    @Override
    public int getIntValue()
        throws SQLException
    {
        // Ignores isNull, so a NULL value returns whatever byte was stored last.
        return byteValue;
    }

    @Override
    public int getInt(BaseExceptions baseexceptions)
        throws SQLException
    {
        if( isNull )
            return 0;
        else
            return byteValue;
    }

    @Override
    public long getLong(BaseExceptions baseexceptions)
        throws SQLException
    {
        if( isNull )
            return 0L;
        else
            return (long)byteValue;
    }

    @Override
    public float getFloat(BaseExceptions baseexceptions)
        throws SQLException
    {
        // Widening a byte to float or double is exact, so 127 reads back as 127.0.
        if( isNull )
            return 0.0F;
        else
            return byteValue;
    }

    @Override
    public double getDouble(BaseExceptions baseexceptions)
        throws SQLException
    {
        if( isNull )
            return 0.0D;
        else
            return (double)byteValue;
    }

    @Override
    public String getString(int i, BaseExceptions baseexceptions)
        throws SQLException
    {
        // The length argument is not used; the value comes back as decimal text, for example
        // "-12".
        if( isNull )
            return null;
        else
            return String.valueOf( byteValue );
    }

    @Override
    public void write(ValueWriter valuewriter)
        throws SQLException
    {
        // A NULL writes one boolean and a value writes a boolean followed by a byte; read relies
        // on this order.
        valuewriter.writeBoolean( isNull );
        if( !isNull )
            valuewriter.writeByte( byteValue );
    }

    @Override
    public void read(ValueReader valuereader)
        throws SQLException
    {
        // The byte is read only when the flag says not NULL, and the cache is cleared afterwards
        // because the field has changed.
        isNull = valuereader.readBoolean();
        if( !isNull )
            byteValue = valuereader.readByte();
        cached = false;
        cache = null;
    }
}
