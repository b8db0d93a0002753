/*
 * Holds one nullable double and converts it on demand for each JDBC getter, range-checking the
 * integral targets and throwing error 6104 when the value falls outside them. A value arrives
 * through a setter, through populate from another BaseData, through read from a ValueReader, or
 * from the first slot of valueArray in loadFromArray; the setters and read also clear valueInArray
 * and valueArray. For a null value, getters return 0, false or null. write and read use a null
 * flag followed by the double only when one is present, and createValueCopy always builds a plain
 * DoubleData.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.math.BigDecimal;
import java.sql.SQLException;

/** Implementation of BaseData which is always operated on as a Double.
 */

public class DoubleData 
extends BaseData
{

	private static String footprint =
	"$Revision$";

	/////////////////////////////////////////////////////////////////
	//
	// STATE
	//
	/////////////////////////////////////////////////////////////////

	protected	double		doubleValue;

	// GROSS HACK. Reused for conversion from double to string. See getString().
	char buf[] = null;

	///////////////////////////////////////////////////////////////////////////////////
	//
	// CONSTRUCTORS
	//
	///////////////////////////////////////////////////////////////////////////////////

	public	DoubleData(BaseConnection s)
	{
		// The one-argument form fixes type at 7, the same value setDouble writes.
		this(s, 7);
	}

	public	DoubleData(BaseConnection s, int type)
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
	public void populate(BaseData src )	throws SQLException {
		super.populate(src);
		if (!this.isNull) {
			if (src instanceof DoubleData) {
				// A DoubleData source hands over its field with no conversion; any other source is
				// converted through its own getDouble with this connection's exception factory, so
				// an unconvertible source fails with that source's SQLException.
				this.doubleValue = ((DoubleData)src).doubleValue;
			} else {
				this.doubleValue = src.getDouble(this.s.exceptions);
			}
		}

	}

	// take the value from the first element of the value array
	@Override
	protected void loadFromArray() throws SQLException
	{
		// The cast throws ClassCastException if the first element is not a Double; a null element
		// only marks the value null and leaves doubleValue unchanged.
		Double d = (Double)valueArray[0];

		if (d == null)
			isNull = true;
		else
		{
			isNull = false;
			doubleValue = d.doubleValue();
		}
		
	}


	@Override
	public	void setDouble( double doubleValue ) throws SQLException
	{
		this.doubleValue = doubleValue;
		// Any setDouble call resets type to 7, so a DoubleData built with another type reports 7
		// afterwards.
		this.type = 7;
		this.isNull = false;
	    valueInArray = false;
	    valueArray = null;
	}

	/** Sets the value from a Double; a null value makes this data null.
	*/   
	@Override
	public void setData(int sqlType, Object theValue) throws SQLException 
	{
		if ( theValue == null)
			this.isNull = true;
		else
		{
			// The object is unboxed as a Double, so a Float or Integer argument throws
			// ClassCastException.
			this.doubleValue = (Double)theValue;
			this.isNull = false;
		}
		valueInArray = false;
		valueArray = null;
	}

	@Override
	public void setNull(int sqlType) throws SQLException 
	{
		// Only types accepted by isSupportedType can be set to null; others fail with SQLState
		// HY000 before any state changes.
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
		if (isNull)
			return null;
		return (new Double(doubleValue));
	}

	@Override
	public	BigDecimal	getBigDecimal( BaseExceptions exceptionFactory) throws SQLException
	{
		if (isNull)
			return null;
	        try {
		   // Going through Double.toString keeps the short decimal form, e.g. 0.1 becomes
		   // BigDecimal 0.1 rather than its full binary expansion; NaN and the infinities make the
		   // BigDecimal constructor throw NumberFormatException, which is reported as 6024.
		   return (new BigDecimal( Double.toString(doubleValue)));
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
		else    return (doubleValue != 0.0D);
	}

	@Override
	public	byte	getByte( BaseExceptions exceptionFactory)
        throws SQLException
	{
		if (isNull) return (byte) 0;
		else
		{
			// The bounds are compared as doubles and the cast truncates toward zero, e.g. 127.9
			// gives 127, while 128.0 and -128.5 both throw 6104.
			if	(
					(doubleValue > (double) Byte.MAX_VALUE)
					||
					(doubleValue < (double) Byte.MIN_VALUE)
					)
			{
				throw exceptionFactory.createException(6104);
			}
                	return (byte) doubleValue;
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
					(doubleValue > (double) Short.MAX_VALUE)
					||
					(doubleValue < (double) Short.MIN_VALUE)
					)
			{
				throw exceptionFactory.createException(6104);
			}
                	return (short) doubleValue;
		}
	}

	@Override
	public	double	getDoubleValue() throws SQLException
	{
		// Returns the raw field without looking at isNull, unlike getDouble, which returns 0.0 for
		// a null value.
		return doubleValue;
	}

	@Override
	public	int	getInt( BaseExceptions exceptionFactory)
        throws SQLException
	{
		if (isNull) return 0;
		else
		{
			if	(
					(doubleValue > (double) Integer.MAX_VALUE)
					||
					(doubleValue < (double) Integer.MIN_VALUE)
					)
			{
				throw exceptionFactory.createException(6104);
			}
                	return (int) doubleValue;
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
					(doubleValue > (double) Long.MAX_VALUE)
					||
					(doubleValue < (double) Long.MIN_VALUE)
					)
			{
				throw exceptionFactory.createException(6104);
			}
                	return (long) doubleValue;
		}
	}

	@Override
	public	float	getFloat( BaseExceptions exceptionFactory)
        throws SQLException
	{
		if (isNull) return (float) 0.0;
                else    return (float) doubleValue;
	}

	@Override
	public	double	getDouble( BaseExceptions exceptionFactory)
        throws SQLException
	{
		if (isNull) return 0.0;
                else    return doubleValue;
	}

	@Override
	public	String	getString( int truncateToLen, BaseExceptions exceptionFactory)
        throws SQLException
	{
		if (isNull) return null;
		else
		{
                	// A null connection is reported as error 6024; otherwise the connection's
                	// javaDoubleToString flag chooses between String.valueOf and formatDouble with
                	// the shared buf.
                	if	(s == null)
                	{
                    		throw exceptionFactory.createException(6024);
                	}
                	else if	(s.javaDoubleToString)
                	{
                    		return String.valueOf(doubleValue);
                	}
                	else
                	{
				// GROSS HACK. Do NOT reuse buf after calling this method!!!
				if( buf == null) buf = new char[32];
				return formatDouble
					( doubleValue, buf);
    
                	}
		}
	}

	@Override
	public void write( ValueWriter out)
        throws SQLException
        {
                // The null flag comes first, and the double follows only when the flag is false;
                // read must consume the same sequence.
                out.writeBoolean(isNull);
                if (!isNull)
                {
                    out.writeDouble(doubleValue);
		}
        }

	@Override
	public void read(ValueReader in)
        throws SQLException
        {
                isNull = in.readBoolean();
                if (!isNull)
                {
                    // On a null flag doubleValue keeps its previous contents, so only isNull tells
                    // callers that the value is absent.
                    doubleValue = in.readDouble();
		}
		valueInArray = false;
		valueArray = null;
        }


	@Override
	public BaseData createValueCopy() throws SQLException
	{
		// The copy is always a DoubleData, whatever the subclass of this object.
		DoubleData clone = new DoubleData(s);
		// The copy is made with the one-argument constructor, so it starts with type 7 whatever
		// type this object holds.
		if (isNull)
			clone.setToNull();
		else
			clone.setDouble(doubleValue);

		return clone;
	}

}
