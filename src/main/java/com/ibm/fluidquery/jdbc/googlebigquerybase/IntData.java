/*
 * Abstract holder for one nullable int that answers every numeric, boolean, string and BigDecimal
 * getter. Narrowing to byte or short is range-checked and throws error 6104, while long, float and
 * double simply widen. Strings for values from -1000 to 7000 come from the precomputed
 * NumericStrings tables, and other values come from String.valueOf. The value enters through the
 * setters, populate, read or loadFromArray and leaves through write, and createValueCopy always
 * returns an IntegerData.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.math.BigDecimal;
import java.sql.SQLException;

/** Int Type implementation (IntData)
 */

public abstract class IntData 
extends BaseData
{

	private static String footprint =
	"$Revision$";

	/////////////////////////////////////////////////////////////////
	//
	// STATE
	//
	/////////////////////////////////////////////////////////////////

	protected int intValue; 

	/////////////////////////////////////////////////////////////////
	//
	// CONSTRUCTORS
	//
	/////////////////////////////////////////////////////////////////

	protected	IntData( BaseConnection s, int type)
	{
		this.type = type;
		this.s = s;
	}

	/////////////////////////////////////////////////////////////////
	//
	// POPULATE BEHAVIOR
	//
	/////////////////////////////////////////////////////////////////

	/**
		@see BaseData#populate
	**/

	@Override
	public void populate( BaseData src ) 
	throws SQLException {
		super.populate(src);

		if (!this.isNull) {
			if (src instanceof IntData) {
				this.intValue = ((IntData)src).intValue;				
			} else {
				// Sources of other types go through their own getInt, so a wider value is rejected
				// rather than cut, e.g. a LongData holding 3000000000 throws 6104.
				this.intValue = src.getInt(this.s.exceptions);
			}
		}
	}

	// take the value from the first element of the value array
	@Override
	protected void loadFromArray() throws SQLException
	{
		// The cast throws ClassCastException for a non-Integer element, including a Long; a null
		// element marks the value null and leaves intValue unchanged.
		Integer i = (Integer)valueArray[0];

		if (i == null)
			isNull = true;
		else
		{
			isNull = false;
			intValue = i.intValue();
		}		
	}

	@Override
	public void setInt( int intValue ) throws SQLException 
	{
		this.intValue = intValue;
		this.isNull = false;
		valueInArray = false;
		valueArray = null;
		
	}

	/** Sets the value from an Integer; a null value makes this data null.
	*/
	@Override
	public void setData(int sqlType, Object theValue) throws SQLException
	{	
		if ( theValue == null)
			this.isNull = true;
		else
		{
			// Only an Integer is accepted; any other boxed type throws ClassCastException.
			this.intValue = ((Integer)theValue).intValue();
			this.isNull = false;
		}
		valueInArray = false;
		valueArray = null;
	}

	@Override
	public void setNull(int sqlType) throws SQLException 
	{
		// Unsupported types fail with SQLState HY000 before any state changes.
		if (!this.isSupportedType(sqlType))
			throw new SQLException("It is a development-time error to specify this type to 'setNull' on this BaseData object.", "HY000");

		this.isNull = true;
		valueInArray = false;
		valueArray = null;
	}

	/////////////////////////////////////////////////////////////////
	//
	//	TO OBJECT
	//
	/////////////////////////////////////////////////////////////////

	@Override
	public Object getObject() throws SQLException 
	{
		if ( isNull ) { return null; }
		return (new Integer(intValue));
	}

	@Override
	public	BigDecimal	getBigDecimal( BaseExceptions exceptionFactory) throws SQLException 
	{
		if (isNull)
			return null;
	        try {
		   // Every int is exactly representable as a double, so the result is the exact integer,
		   // e.g. -42 gives BigDecimal -42.
		   return (new BigDecimal((double)intValue));
		} catch (Exception e) {
            if (e instanceof SQLException)	{
				throw ((SQLException)e);
		    }
	    	throw exceptionFactory.createException(6024);
		}
	}

	@Override
	public	boolean	getBoolean( BaseExceptions exceptionFactory) throws SQLException {
		if (isNull) return false;
		else    return (intValue != 0);
	}

	@Override
	public	byte	getByte( BaseExceptions exceptionFactory) throws SQLException 
	{
		if (isNull) return (byte) 0;
		else
		{
			// For example, 200 exceeds 127 and throws 6104, while -128 passes and casts unchanged.
			if	(
					(intValue > (int) Byte.MAX_VALUE)
					||
					(intValue < (int) Byte.MIN_VALUE)
					)
			{
				throw exceptionFactory.createException(6104);
			}
				return (byte) intValue;
		}
	}

	@Override
	public	short	getShort( BaseExceptions exceptionFactory) throws SQLException 
	{
		if (isNull) return (short) 0;
		else
		{
			if	(
					(intValue > (int) Short.MAX_VALUE)
					||
					(intValue < (int) Short.MIN_VALUE)
					)
			{
				throw exceptionFactory.createException(6104);
			}
				return (short) intValue;
		}
	}

	@Override
	public	int	getIntValue() throws SQLException 
	{
		// Returns the raw field regardless of isNull; getInt is the variant that gives 0 for a
		// null value.
		return intValue;
	}

	@Override
	public	int	getInt( BaseExceptions exceptionFactory) throws SQLException 
	{
		if (isNull) return 0;
                else    return intValue;
	}

	@Override
	public	long	getLong( BaseExceptions exceptionFactory) throws SQLException 
	{
		if (isNull) return (long) 0;
                else    return (long) intValue;
	}

	@Override
	public	float	getFloat( BaseExceptions exceptionFactory) throws SQLException 
	{
		// A float holds 24 bits of precision, so large ints round, e.g. 16777217 becomes
		// 16777216.0f.
		if (isNull) return (float) 0.0;
                else    return (float) intValue;
	}

	@Override
	public	double	getDouble( BaseExceptions exceptionFactory) throws SQLException 
	{
		if (isNull) return 0.0;
                else    return (double) intValue;
	}

	@Override
	public String getString(int truncateToLen, BaseExceptions exceptionFactory) throws SQLException
	{
	    if ( isNull ) { return null; }
	    
        String str;
        
        // Values 0 through 7000 index NON_NEGATIVE_STRINGS directly, and -1 through -1000 index
        // NEGATIVE_STRINGS by magnitude, e.g. -25 reads slot 25; both lookups return before
        // truncateToLen is looked at.
        if (( intValue >= 0 ) && ( intValue <= 7000 ))
        {
            return NumericStrings.NON_NEGATIVE_STRINGS[intValue]; 
        }
        
        if (( intValue < 0 ) && ( intValue >= -1000 ))
        {
            return NumericStrings.NEGATIVE_STRINGS[-intValue];
		}
        try
        {
		    str = String.valueOf(intValue);
            
            if ( truncateToLen != -1 )
            {
                // Truncation keeps the leading characters, e.g. -123456 with truncateToLen 3 gives
                // "-12".
                if ( str.length() > truncateToLen ) { str = str.substring( 0, truncateToLen ); }
            }
            
            return str;
        }
        catch (Exception e) {
            if (e instanceof SQLException)	{
		throw ((SQLException)e);
            }
    	    throw exceptionFactory.createException(6024);
        }
	}

	/**
	     Write the null flag and, if not null, the int value.
	*/
	@Override
	public void write( ValueWriter out) throws SQLException
	{
		// The null flag comes first, and the int follows only when the flag is false; read mirrors
		// this order.
		out.writeBoolean(isNull);

		if (!isNull)
		{
			out.writeInt(intValue);
		}
	}

	/**
	 * Read the null flag and, if not null, the int value.
	*/
	@Override
	public	void	read( ValueReader in ) throws SQLException
	{
		isNull = in.readBoolean();

		if (!isNull)
		{
			// On a null flag intValue keeps its previous contents; only isNull marks the value
			// absent.
			intValue = in.readInt();
		}
		valueInArray = false;
		valueArray = null;
	}


	@Override
	public BaseData createValueCopy() throws SQLException
	{
		// The copy is an IntegerData whichever subclass this is; only the value or the null state
		// carries over.
		IntegerData clone = new IntegerData(s);
		if (isNull)
			clone.setToNull();
		else
			clone.setInt(intValue);

		return clone;
	}
	
}
