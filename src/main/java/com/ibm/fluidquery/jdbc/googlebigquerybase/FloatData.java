/*
 * Abstract holder for one nullable float, with conversions for each JDBC getter; byte, short, int
 * and long targets are range-checked and throw error 6104 when the value falls outside them. The
 * value is set through setFloat, setData, populate or read, or is taken from the first element of
 * valueArray by loadFromArray; the setters and read clear the array state. For a null value,
 * getters return 0, false or null. write and read exchange a null flag followed by the float only
 * when one is present, and copies are always RealData.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.math.BigDecimal;
import java.sql.SQLException;

/** Float Type implementation
 */

public abstract class FloatData
extends BaseData
{

	private static String footprint =
	"$Revision$";

	/////////////////////////////////////////////////////////////////
	//
	// STATE
	//
	/////////////////////////////////////////////////////////////////

	protected	float		floatValue;

	///////////////////////////////////////////////////////////////////////////////////
	//
	// CONSTRUCTORS
	//
	///////////////////////////////////////////////////////////////////////////////////

	public	FloatData(BaseConnection s, int type)
	{
		// type is stored as given; unlike DoubleData.setDouble, setFloat below leaves it
		// untouched.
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
	public void populate(BaseData src )	throws SQLException {
		super.populate(src);
		if (!this.isNull) {
			if (src instanceof FloatData) {
				// A FloatData source hands over its field directly; any other source is converted
				// through its getFloat using this connection's exception factory.
				this.floatValue = ((FloatData)src).floatValue;
			} else {
				this.floatValue = src.getFloat(this.s.exceptions);
			}
		}

	}


	// take the value from the first element of the value array
	@Override
	protected void loadFromArray() throws SQLException
	{
		// The cast throws ClassCastException for a non-Float element; a null element marks the
		// value null and leaves floatValue as it was.
		Float f = (Float)valueArray[0];

		if (f == null)
			isNull = true;
		else
		{
			isNull = false;
			floatValue = f.floatValue();
		}
		
	}
	
	@Override
	public	void setFloat( float floatValue )
	throws SQLException
	{
			// Clearing valueInArray and valueArray here matches the other setters and read.
			this.floatValue = floatValue;
			this.isNull = false;
	        	valueInArray = false;
			valueArray = null;
	}


	/** Sets the value from a Float; a null value makes this data null.
	*/
	@Override
	public void setData(int sqlType, Object theValue) throws SQLException 
	{
		if ( theValue == null)
			this.isNull = true;
		else
		{
			// Unboxed as a Float, so a Double argument throws ClassCastException even though both
			// types are floating point.
			this.floatValue = (Float)theValue;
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

	/////////////////////////////////////////////////////////////////
	//
	//	TO OBJECT
	//
	/////////////////////////////////////////////////////////////////

	@Override
	public	Object	getObject() throws SQLException
	{
		if (isNull)
			return null;
		return (new Float(floatValue));
	}

	@Override
	public	BigDecimal	getBigDecimal( BaseExceptions exceptionFactory)
        throws SQLException
	{
		if (isNull)
			return null;
	        try {
		   // The BigDecimal keeps Float.toString's decimal form, e.g. 0.1f becomes 0.1 rather than
		   // 0.100000001490116…; NaN or an infinity makes the constructor throw
		   // NumberFormatException, which is reported as 6024.
		   return (new BigDecimal( Float.toString(floatValue)));
                } catch (Exception e) {
                    if (e instanceof SQLException)	{
						throw ((SQLException)e);
                    }
	    	    throw exceptionFactory.createException(6024);
		}
	}

	@Override
	public	boolean	getBoolean( BaseExceptions exceptionFactory)
        throws SQLException
	{
		if (isNull) return false;
		else    return (floatValue != (float) 0.0);
	}

	@Override
	public	byte	getByte( BaseExceptions exceptionFactory)
        throws SQLException
	{
		if (isNull) return (byte) 0;
		else

		{
			// (float) Byte.MAX_VALUE is exactly 127.0f; values within range are cast with
			// truncation toward zero, so 127.5f gives 127 and -3.9f gives -3.
			if	(
					(floatValue > (float) Byte.MAX_VALUE)
					||
					(floatValue < (float) Byte.MIN_VALUE)
					)
			{
				throw exceptionFactory.createException(6104);
			}
                	return (byte) floatValue;
		}
	}

	@Override
	public	short	getShort( BaseExceptions exceptionFactory)
        throws SQLException
	{
		if (isNull) return (short) 0;
		else

		{
			if	(
					(floatValue > (float) Short.MAX_VALUE)
					||
					(floatValue < (float) Short.MIN_VALUE)
					)
			{
				throw exceptionFactory.createException(6104);
			}
                	return (short) floatValue;
		}
	}

	@Override
	public	float	getFloatValue() throws SQLException
	{
		// Returns the raw field regardless of isNull, whereas getFloat returns 0.0 for a null
		// value.
		return floatValue;
	}

	@Override
	public	int	getInt( BaseExceptions exceptionFactory)
        throws SQLException
	{
		if (isNull) return 0;
		else

		{
			if	(
					(floatValue > (float) Integer.MAX_VALUE)
					||
					(floatValue < (float) Integer.MIN_VALUE)
					)
			{
				throw exceptionFactory.createException(6104);
			}
                	return (int) floatValue;
		}
	}

	@Override
	public	long	getLong( BaseExceptions exceptionFactory)
        throws SQLException
	{
		if (isNull) return (long) 0;
		else
		{
			if	(
					(floatValue > (float) Long.MAX_VALUE)
					||
					(floatValue < (float) Long.MIN_VALUE)
					)
			{
				throw exceptionFactory.createException(6104);
			}
                	return (long) floatValue;
		}
	}

	@Override
	public	float	getFloat( BaseExceptions exceptionFactory)
        throws SQLException
	{
		if (isNull) return (float) 0.0;
                else    return floatValue;
	}

	@Override
	public	double	getDouble( BaseExceptions exceptionFactory)
        throws SQLException
	{
		// Widening exposes the float's binary value, e.g. 0.1f reads back as 0.10000000149011612.
		if (isNull) return 0.0;
                else    return (double) floatValue;
	}

	@Override
	public	String	getString( int truncateToLen, BaseExceptions exceptionFactory)
        throws SQLException
	{
		if (isNull) return null;
		else
		{
                    // The text is String.valueOf of the float, which switches to exponent form for
                    // large magnitudes, e.g. ten billion gives 1.0E10.
                    return String.valueOf(floatValue);
		}
	}

	@Override
	public void write( ValueWriter out)
        throws SQLException
        {
                // The null flag comes first, and the float follows only when the flag is false;
                // read must consume the same order.
                out.writeBoolean(isNull);
                if (!isNull)
                {
				out.writeFloat(floatValue);
                }
        }

	@Override
	public void read(ValueReader in)
        throws SQLException
        {
                isNull = in.readBoolean();
                if (!isNull)
                {
			floatValue = in.readFloat();
		}
		valueInArray = false;
		valueArray = null;
        }

			
	@Override
	public BaseData createValueCopy() throws SQLException
	{
		// The copy is always a RealData.
		RealData clone = new RealData(s);
		// Only the value or the null state is carried over; this object's type is not passed to
		// the copy.
		if (isNull)
			clone.setToNull();
		else
			clone.setFloat(floatValue);

		return clone;
	}

}
