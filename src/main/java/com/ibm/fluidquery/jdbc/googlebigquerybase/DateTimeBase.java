/*
 * Exposes a date or time value, held as raw bytes by the parent BinaryData, through the JDBC-style
 * getters. The object, string and date getters all go through the subclass's getDateValue, the
 * timestamp getters go through getTimestampValue, and only the byte getters read the data array
 * directly. Every getter that takes an exception factory returns null when isNull is set, passes
 * an SQLException through unchanged and turns any other failure into error 6024 from that factory.
 * The NoConvert variants skip both the null check and the exception translation.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.BaseConverter;
import java.sql.Date;
import java.sql.SQLException;
import java.util.Calendar;

/** Abstract base class for datetime-type data.
    Subclasses supply the timestamp and date values; the conversions are shared here.
*/
public abstract class DateTimeBase 
extends BinaryData
{

    private static String footprint =
	"$Revision$";

	/////////////////////////////////////////////////////////////////
	// 
	// CONSTRUCTORS
	//
	/////////////////////////////////////////////////////////////////

	public DateTimeBase( BaseConnection s, int length, int dataType)
	{
		super( s, length, dataType);
	}

	/////////////////////////////////////////////////////////////////
	//
	//	TO OBJECT
	//
	/////////////////////////////////////////////////////////////////

	@Override
	public	Object	getObject()  throws SQLException
	{
		if ( isNull ) { return null; }
		// A null Calendar is passed, so getObject yields the subclass's java.sql.Date (or null),
		// whatever time of day its timestamp value may hold.
		return getDateValue( (Calendar) null);
	}

	/////////////////////////////////////////////////////////////////
	//
	//	TO STRING AND BYTES
	//
	/////////////////////////////////////////////////////////////////

	@Override
	public byte[]	getBytesNoConvert() throws SQLException {
		// Copies exactly dataLength bytes from the start of data without checking isNull; data
		// must be at least that long, or arraycopy throws IndexOutOfBoundsException.
		byte[] b = new byte[this.dataLength];
		System.arraycopy( this.data, 0, b, 0, b.length);
		return b;
	}

	@Override
	public byte[]	getBytes( int truncateToLen, BaseConverter c, BaseExceptions e ) throws SQLException {
		if ( isNull ) { return null; }

		try {
			int length = this.dataLength;
			// -1 means no limit; otherwise the copy keeps only the leading bytes, e.g. dataLength
			// 10 with truncateToLen 4 gives 4 bytes, while truncateToLen 12 still gives all 10.
			if ( truncateToLen != -1 && length > truncateToLen ) { length = truncateToLen; }
			byte[] b = new byte[length];
			System.arraycopy( this.data, 0, b, 0, length);
			return b;
		} catch (Exception ex) {
			// SQLExceptions from the copy pass through unchanged; any other failure, such as an
			// index error from arraycopy, becomes error 6024. The same pattern recurs in the
			// getters below.
			if (ex instanceof SQLException)	{
				throw ((SQLException)ex);
			}
	    	throw e.createException(6024);
		}
	}

	@Override
	public String getStringNoConvert() throws SQLException
	{
		return getDateValue( (Calendar) null).toString();
	}
	
    @Override
    public String getString(int truncateToLen, BaseExceptions e) throws SQLException
    {
        if ( isNull ) { return null; }

        try {
		    // The text is Date.toString of the subclass's date, so no time part appears;
		    // truncation keeps the leading characters, e.g. a 10-character date with truncateToLen
		    // 4 keeps 4.
		    String str = getDateValue( (Calendar) null).toString();
            if ( truncateToLen != -1 )
            {
			if ( str.length() > truncateToLen ) { str = str.substring( 0, truncateToLen ); }
		}
		return str;
        } catch (Exception ex) {
            if (ex instanceof SQLException)	{
				throw ((SQLException)ex);
			}
	    	throw e.createException(6024);
        }
    }
	
	@Override
	public TimestampValue getTimestampNoConvert() throws SQLException 
	{
		return getTimestampValue( (Calendar) null);
	}
	
    @Override
    public TimestampValue getTimestamp(int truncateToLen, BaseExceptions e) throws SQLException 
    {
		if ( isNull ) { return null; }
        try {		    
			return getTimestampValue( (Calendar) null);
		} catch (Exception ex) {
	            if (ex instanceof SQLException)	{
					throw ((SQLException)ex);
				}
		    	throw e.createException(6024);
		}
    }
    
    @Override
    public TimestampValue getTimestamp(int truncateToLen, Calendar cal, BaseExceptions e) throws SQLException 
    {
		if ( isNull ) { return null; }
        try {		    
			// The caller's Calendar is handed to the subclass as given; the overload without a
			// Calendar passes null instead.
			return getTimestampValue( cal);
		} catch (Exception ex) {
	            if (ex instanceof SQLException)	{
					throw ((SQLException)ex);
				}
		    	throw e.createException(6024);
		}
    }

    @Override
    public Date getDateNoConvert() throws SQLException 
    {
        return getDateValue( (Calendar) null);
    }
    
    @Override
    public Date getDate(int truncateToLen, BaseExceptions e) throws SQLException 
    {
        if ( isNull ) { return null; }
        try {
            return getDateValue( (Calendar) null);
        } catch (Exception ex) {
            if (ex instanceof SQLException) {
                throw ((SQLException)ex);
            }
            throw e.createException(6024);
        }
    }
    
    @Override
    public Date getDate(int truncateToLen, Calendar cal, BaseExceptions e) throws SQLException 
    {
        if ( isNull ) { return null; }
        try {
            // As with getTimestamp, this overload forwards the caller's Calendar, while the other
            // date getters in this class pass null.
            return getDateValue( cal);
        } catch (Exception ex) {
            if (ex instanceof SQLException) {
                throw ((SQLException)ex);
            }
            throw e.createException(6024);
        }
    }

	/**
	 * cal may be null: every caller in this class passes null except the two Calendar overloads,
	 * which forward the caller's value.
	 */
	protected abstract TimestampValue getTimestampValue( Calendar cal );
	
	protected abstract Date getDateValue( Calendar cal );

}
