/*
 * Abstract holder for one nullable long, converted on demand for each JDBC getter. Narrowing to
 * byte, short or int throws error 6104 when the value is out of range, float and double widen, and
 * BigDecimal is built exactly from the value's eight bytes. Strings come from the NumericStrings
 * tables for -1000 to 7000 and from longToString otherwise, and truncation is then applied to
 * either result. The value enters through setters, populate, read or loadFromArray, and write and
 * read share a layout of a null flag followed by the value.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;

/** Implementation of BaseData which is always operated on as a long.
 */

public abstract class LongData 
extends BaseData
{

    private static String footprint = "$Revision$";

    /////////////////////////////////////////////////////////////////
    //
    // STATE
    //
    /////////////////////////////////////////////////////////////////
    
    protected long longValue;
    /////////////////////////////////////////////////////////////////
    //
    // CONSTRUCTORS
    //
    /////////////////////////////////////////////////////////////////
    
    public LongData( BaseConnection s, int type )
    {
        this.type = type;
        this.s = s;
    }
    
    @Override
    public void populate( BaseData src ) throws SQLException {
	    super.populate(src); 
	    if (!this.isNull) {
			if (src instanceof LongData) {
			    this.longValue = ((LongData)src).longValue;
			} else {
			    // A LongData source hands over its field directly; other sources convert through
			    // their own getLong with this connection's exception factory.
			    this.longValue = src.getLong(this.s.exceptions);
			}
		}
	}

    // take the value from the first element of the value array
	@Override
	protected void loadFromArray() throws SQLException
	{
		// The cast throws ClassCastException for a non-Long element such as an Integer; a null
		// element marks the value null and leaves longValue unchanged.
		Long l = (Long)valueArray[0];

		if (l == null)
			isNull = true;
		else
		{
			isNull = false;
			longValue = l.longValue();
		}
		
	}

	@Override
	public void setLong( long longValue ) throws SQLException {
		this.longValue = longValue;
		this.isNull = false;
		valueInArray = false;
		valueArray = null;
	}
	
	/** Sets the value from a Long; a null value makes this data null.
	*/
	@Override
	public void setData(int sqlType, Object theValue) throws SQLException 
	{
		if ( theValue == null)
			this.isNull = true;
		else
		{
			// Only a Long is accepted; an Integer argument throws ClassCastException rather than
			// widening.
			this.longValue = ((Long)theValue).longValue();
			this.isNull = false;
		}
		valueInArray = false;
		valueArray = null;
	}

	@Override
	public void setNull(int sqlType) throws SQLException 
	{
		// Unsupported types fail with SQLState HY000 before isNull or the array state changes.
		if (!this.isSupportedType(sqlType))
			throw new SQLException("It is a development-time error to specify this type to 'setNull' on this BaseData object.", "HY000");
	    
        this.isNull = true;
        valueInArray = false;
        valueArray = null;
	}

    @Override
    public Object getObject() throws SQLException {
    	if ( this.isNull) { return null; }
		return (new Long( this.longValue));
	}

    ////////////////////////////////////////////////////////////////////
    //
    // ACCESSOR METHODS
    //
    ////////////////////////////////////////////////////////////////////
    
    @Override
    public BigDecimal getBigDecimal( BaseExceptions exceptionFactory) throws SQLException 
    {
    	if ( this.isNull)
    		return null;
	    
    	// The value is split big-endian into 8 bytes, and BigInteger reads them as two's
    	// complement, so the result equals the long exactly, e.g. -1 gives eight 0xFF bytes and
    	// BigDecimal -1, and Long.MIN_VALUE is exact too.
    	byte[] buffer = new byte[Long.SIZE/Byte.SIZE];
	    buffer[0] = (byte)(this.longValue >>> 56);
	    buffer[1] = (byte)(this.longValue >>> 48);
	    buffer[2] = (byte)(this.longValue >>> 40);
	    buffer[3] = (byte)(this.longValue >>> 32);
	    buffer[4] = (byte)(this.longValue >>> 24);
	    buffer[5] = (byte)(this.longValue >>> 16);
	    buffer[6] = (byte)(this.longValue >>> 8);
	    buffer[7] = (byte)(this.longValue);
	    return new BigDecimal(new BigInteger(buffer));
	}

    @Override
    public boolean getBoolean( BaseExceptions exceptionFactory) throws SQLException {
	    
		if ( this.isNull)
			return false;
		
		return (this.longValue != 0L);
	}

    @Override
    public byte getByte( BaseExceptions exceptionFactory) throws SQLException 
    {
	    if ( this.isNull) { return (byte) 0; }
    	// For example, 300 exceeds Byte.MAX_VALUE and throws 6104 instead of wrapping to 44.
    	if	( ( this.longValue > (long) Byte.MAX_VALUE) || ( this.longValue < (long) Byte.MIN_VALUE ) )
		{
			throw exceptionFactory.createException(6104);
		}
    	
		return (byte) this.longValue;
	}

    @Override
    public	short getShort( BaseExceptions exceptionFactory) throws SQLException 
    {
	    if ( this.isNull) { return (short) 0; }
	    if	( ( this.longValue > (long) Short.MAX_VALUE) || ( this.longValue < (long) Short.MIN_VALUE ) )
		{
			throw exceptionFactory.createException(6104);
		}
    	return (short) longValue;
	}

    @Override
    public	long getLongValue() throws SQLException 
    {
        return longValue;
	}

    @Override
    public	int getInt( BaseExceptions exceptionFactory) throws SQLException 
    {
    	if ( this.isNull) { return 0; }
    	
    	// For example, 3000000000 exceeds Integer.MAX_VALUE and throws 6104 instead of wrapping to
    	// a negative int.
    	if	( ( this.longValue > (long) Integer.MAX_VALUE) || ( this.longValue < (long) Integer.MIN_VALUE ) )
		{
			throw exceptionFactory.createException(6104);
		}
        return (int) longValue;
	}

    @Override
    public	long getLong( BaseExceptions exceptionFactory) throws SQLException 
    {
    	return ( this.isNull) ? (long) 0 : this.longValue; 
	}

    @Override
    public	float getFloat( BaseExceptions exceptionFactory) throws SQLException 
    {
    	return ( this.isNull) ? (float) 0.0 : (float) this.longValue; 
	}

    @Override
    public	double getDouble( BaseExceptions exceptionFactory) throws SQLException 
    { 
    	// Longs beyond 2^53 lose precision as doubles, e.g. 9007199254740993 becomes
    	// 9007199254740992.0.
    	return ( this.isNull) ? 0.0 : (double) this.longValue; 
	}
	
	@Override
	public String getString( int truncateToLen, BaseExceptions exceptionFactory) throws SQLException
	{
		if (isNull) { return null; }
		
	    String str;
        
        // The int casts cannot overflow because both branches bound the value to -1000..7000, e.g.
        // -1000 reads NEGATIVE_STRINGS[1000].
        if (( longValue >= 0 ) && ( longValue <= 7000 ))
        {
            str = NumericStrings.NON_NEGATIVE_STRINGS[(int) longValue]; 
        }
        else if (( longValue < 0 ) && ( longValue >= -1000 ))
        {
            str = NumericStrings.NEGATIVE_STRINGS[-(int) longValue];
		}
        else {
		    str = longToString(longValue);
        }

        
        // Truncation covers the table strings and the longToString result alike, keeping the
        // leading truncateToLen characters; -1 means no limit.
        if ( truncateToLen != -1 )
        {
            if ( str.length() > truncateToLen ) { str = str.substring( 0, truncateToLen ); }
        }
        
        return str;
	}
	
	@Override
	public void write( ValueWriter out)
	throws SQLException
	{
		// The null flag comes first, and the long follows only when the flag is false.
		out.writeBoolean(isNull);
		if (!isNull)
			out.writeLong(longValue);
	}
	
	/**
	 * Read the null flag and, if not null, the long value.
	 */
	@Override
	public void read(ValueReader in)
	throws SQLException
	{
		isNull = in.readBoolean();
		// The long is read only when the flag says the value is not null, mirroring write;
		// otherwise longValue keeps its previous contents.
		if (!isNull)
			longValue = in.readLong();
		valueInArray = false;
		valueArray = null;
	}

	@Override
	public BaseData createValueCopy() throws SQLException
	{
		// The copy is always a BigIntData, set through setLong.
		BigIntData clone = new BigIntData(s);
		// The copy is always a BigIntData carrying only the value or the null state; this object's
		// type is not passed on.
		if (isNull)
			clone.setToNull();
		else
			clone.setLong(longValue);

		return clone;
	}
}
