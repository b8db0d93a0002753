/*
 * Holds a SQL boolean as booleanValue together with the inherited isNull flag, and converts it to
 * the other JDBC getter types. Every numeric getter maps true to one and false to zero, and a NULL
 * yields zero, false or null depending on the return type. Values enter through setBoolean,
 * setString, setData, populate, read or loadFromArray, which reads a Boolean from cache[0].
 * setBoolean, setString, setData, setNull and read clear the cache, so later conversions start
 * from the field. write stores a null flag and then, for a non-null value only, the boolean, in
 * the same order that read consumes.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.math.BigDecimal;
import java.sql.SQLException;

public abstract class BooleanData extends BaseData
{

    private static String footprint = "$Revision$";

    protected boolean booleanValue;
    public BooleanData(BaseConnection connection, int type)
    {
        this.type = type;
        this.connection = connection;
    }
    @Override
    public void populate(BaseData data) throws SQLException
    {
        super.populate(data);
        // A BooleanData source is copied field to field; any other type goes through its own
        // getBoolean conversion, using this connection's exception factory.
        if( !isNull ) {
            if( data instanceof BooleanData )
                booleanValue = ((BooleanData )data).booleanValue;
            else                
                booleanValue = data.getBoolean( connection.exceptions );
        }
    }
    @Override
    public BaseData createValueCopy() throws SQLException
    {
        DateData data = new DateData( connection );
        if( isNull )
            data.clearToNull();
        else
            data.setBoolean( booleanValue );
        return data;
    }
    @Override
    protected void loadFromArray() throws SQLException
    {
        // A null element in cache[0] means SQL NULL; otherwise the field is reloaded from the
        // Boolean.
        Boolean val = (Boolean )cache[0];
        if( val == null )
            isNull = true;
        else {
            isNull = false;
            booleanValue = val.booleanValue();
        }
    }
    @Override
    public void setBoolean(boolean value) throws SQLException
    {
        booleanValue = value;
        isNull = false;       
        cached = false;
        cache = null;
    }
    @Override
    public void setString(String value) throws SQLException
    {
        cached = false;
        cache = null;
        if( value == null )
            isNull = true;
        else {
            isNull = false;
            // The input is trimmed and matched case-insensitively, so " TRUE " and "1" give true
            // and "false" or "0" give false; only these four forms change booleanValue.
            value = value.trim();
            cached = false;
            cache = null;
            if( value.equalsIgnoreCase( "true" ) || value.equalsIgnoreCase( "1" ) )
                booleanValue = true;
            else if( value.equalsIgnoreCase( "false" ) || value.equalsIgnoreCase( "0" ) )
                booleanValue = false;
        }
    }
    @Override
    public void setData(int index, Object data) throws SQLException
    {
        if( data == null )
            isNull = true;
        else {
            // The index is not consulted, and the argument must be a Boolean or the cast throws
            // ClassCastException.
            Boolean val = (Boolean)data;
            booleanValue = val.booleanValue();
            isNull = false;
        }
        cached = false;
        cache = null;
    }
    @Override
    public void setNull(int jdbcType) throws SQLException
    {
        if(!isSupportedType(jdbcType))
            throw new SQLException("It is a development-time error to specify this type to 'setNull' on this BaseData object.", "HY000");
        isNull = true;
        cached = false;
        cache = null;
    }
    @Override
    public Object getObject() throws SQLException
    {
        if( isNull )
            return null;
        return new Boolean( booleanValue );
    }
    @Override
    public BigDecimal getBigDecimal(BaseExceptions exceptions) throws SQLException
    {
        if( isNull )
            return null;
        // BigDecimal built from the double 1.0 or 0.0 is exact, so the result is 1 or 0 with scale
        // 0.
        if( booleanValue )
            return new BigDecimal( 1.0 );
        else
            return new BigDecimal( 0.0 );
    }
    @Override
    public boolean getBoolean(BaseExceptions exceptions) throws SQLException
    {
        if( isNull )
            return false;
        return booleanValue;
    }
    @Override
    public byte getByte(BaseExceptions exceptions) throws SQLException
    {
        if( isNull )
            return 0;
        else if( booleanValue )
            return 1;
        else
            return 0;
    }
    @Override
    public short getShort(BaseExceptions exceptions) throws SQLException
    {
        if( isNull )
            return 0;
        else if( booleanValue )
            return 1;
        else
            return 0;
    }
    @Override
    public boolean getBooleanValue() throws SQLException
    {
        // Returns the field without checking isNull, so after a NULL it still reports the last
        // stored value, or false on a fresh object.
        return booleanValue;
    }
    @Override
    public int getInt(BaseExceptions exceptions) throws SQLException
    {
        if( isNull )
            return 0;
        else if( booleanValue )
            return 1;
        else
            return 0;
    }
    @Override
    public long getLong(BaseExceptions exceptions) throws SQLException
    {
        if( isNull )
            return 0L;
        else if( booleanValue )
            return 1L;
        else
            return 0L;
    }
    @Override
    public float getFloat(BaseExceptions exceptions) throws SQLException
    {
        if( isNull )
            return 0.0F;
        if( booleanValue )
            return 1.0F;
        else
            return 0.0F;
    }
    @Override
    public double getDouble(BaseExceptions exceptions) throws SQLException
    {
        if( isNull )
            return 0.0;
        if( booleanValue )
            return 1.0;
        else
            return 0.0;
    }
    @Override
    public String getString(int maxLength, BaseExceptions exceptions) throws SQLException
    {
        // maxLength is not applied, so a non-null value always comes back as "true" or "false".
        if( isNull )
            return null;
        else
            return String.valueOf( booleanValue );
    }
    @Override
    public void write(ValueWriter writer) throws SQLException
    {
        // The null flag goes first and the value follows only when present, so a NULL takes one
        // boolean and a value takes two; read has to consume the same sequence.
        writer.writeBoolean( isNull );
        if( !isNull )
            writer.writeBoolean( booleanValue );
    }
    @Override
    public void read(ValueReader reader) throws SQLException
    {
        isNull = reader.readBoolean();
        if( !isNull )
            booleanValue = reader.readBoolean();
        cached = false;
        cache = null;
    }
}
