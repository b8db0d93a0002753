/*
 * Holds one nullable TimestampValue and converts it into the date, time, timestamp and string
 * forms that JDBC callers ask for. Values arrive through setTimestamp, setData, loadFromParameter,
 * populate or read; setTimestamp, setData and read also reset dirty and parameters. getDate and
 * getTime build a new value from the stored fields for any target type code. getTimestamp reshapes
 * the value only for codes 91 and 92 and otherwise returns it unchanged. write and read carry the
 * value as its toString text, which read parses back with TimestampValue.parseTimestamp.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

public class TimestampData3 extends AbstractData
{
    private static String footprint = "$Revision$";
    private TimestampValue timestampValue;

    public TimestampData3()
    {
        type = 13;
    }

    @Override
    public void populate(BaseData parameter )
        throws SQLException
    {
        super.populate( parameter );
        if ( !isNull )
        {
            // Another TimestampData3 passes over its own TimestampValue, so both objects then
            // share one instance. Other types are asked for a timestamp with code -9999, which in
            // this class's getters means "no conversion".
            if ( parameter instanceof TimestampData3 )
                timestampValue = ((TimestampData3) parameter).timestampValue;
            else
                timestampValue = parameter.getTimestamp( -9999,
                    connection.exceptions );
        }
        type = 13;
    }

    @Override
    protected void loadFromParameter()
        throws SQLException
    {
        // Takes the first bound parameter. A null there marks the value as SQL NULL, and any other
        // type fails with ClassCastException.
        TimestampValue value = (TimestampValue) parameters[ 0 ];
        if ( value == null )
            isNull = true;
        else
            isNull = false;
        timestampValue = value;
    }

    @Override
    public void setNull(int unused)
        throws SQLException
    {
        if ( !isSupportedType( unused ) )
            throw new SQLException( "It is a development-time error to specify this type to 'setNull' on this BaseData object.", "HY000" );

        isNull = true;
        // Keeps the caller's type code, unlike setTimestamp, which restores the constructor's
        // code.
        type = unused;
        timestampValue = null;
        dirty = false;
        parameters = null;
    }

    @Override
    public void clear()
    {
        isNull = true;
        timestampValue = null;
        dirty = false;
        parameters = null;
    }

    @Override
    public void setData(int unused, Object value)
        throws SQLException
    {
        // The caller's type code is stored as given, unlike setTimestamp.
        type = unused;
        dirty = false;
        parameters = null;
        if ( value == null )
        {
            isNull = true;
            timestampValue = null;
        }
        else
        {
            isNull = false;
            // A java.sql.Timestamp is wrapped in a new TimestampValue with null as the second
            // argument.
            if ( value instanceof TimestampValue )
                timestampValue = (TimestampValue) value;
            else if ( value instanceof Timestamp )
                timestampValue = new TimestampValue( (Timestamp) value, null );
        }
    }

    @Override
    public void setTimestamp( final TimestampValue value )
    	throws SQLException
    {
    	type = 13;
    	dirty = false;
    	parameters = null;
    	if ( value == null )
    	{
    		isNull = true;
    		timestampValue = null;
    	}
    	else
    	{
    		isNull = false;
    		this.timestampValue = value;
    	}
    }
    
    @Override
    public Object getObject()
        throws SQLException
    {
        if ( isNull )
            return null;

        return timestampValue;
    }

    @Override
    public Date getDate(int unused, BaseExceptions exceptions)
        throws SQLException
    {
        if ( !isNull )
        {
            // 91, 92, 93: date, time and timestamp targets
            switch ( unused )
            {
                case -9999:   break;
                case 91:
                case 92:
                case 93:
					// The deprecated Date(int, int, int) constructor expects the year minus 1900
					// and a zero-based month, so getLegacyYear and getMonth must supply values in
					// those forms.
					final int year = timestampValue.getLegacyYear();
					final int month = timestampValue.getMonth();
					final int day = timestampValue.getDate();
					return new Date( year, month, day );
            }
        }
        
        // Codes other than 91 to 93, including -9999, reach the same field copy, but inside the
        // try, where failures become code 6024.
        if ( isNull ) return null;

        try {
			final int year = timestampValue.getLegacyYear();
			final int month = timestampValue.getMonth();
			final int day = timestampValue.getDate();
			return new Date( year, month, day );
        } catch (Exception e) {
            if ( e instanceof SQLException ) throw (SQLException) e;
            else throw exceptions.createException( 6024 );
        }
    }

    @Override
    public Date getDate(int unused, final Calendar cal, BaseExceptions exceptions)
        throws SQLException
    {
    	if ( isNull )
    		return null;

        try {
        	final Date value = getDate( unused, exceptions );
        	// The date is built first and is then shifted for the calendar by adjustForCalendar
        	// with false.
        	return adjustForCalendar( value, cal, false );
        } catch (Exception e) {
            if ( e instanceof SQLException ) throw (SQLException) e;
            else throw exceptions.createException( 6024 );
        }
    }

    @Override
    public String getString(int maxLength, BaseExceptions exceptions)
        throws SQLException
    {
        if ( isNull )
            return null;

        String result = timestampValue.toString();
        // With maxLength 10, a 23-character text keeps only its first 10 characters; -1 keeps it
        // whole.
        if ( maxLength != -1 && result.length() > maxLength )
            result = result.substring( 0, maxLength );

        return result;
    }

    @Override
    public Time getTime(int unused, BaseExceptions exceptions)
        throws SQLException
    {
        if ( !isNull )
        {
            switch ( unused )
            {
                case -9999:   break;
                case 91:
                case 92:
                case 93:
                { 
                	final int hh = timestampValue.getHours();
                	final int mi = timestampValue.getMinutes();
                	final int ss = timestampValue.getSeconds();
					// Only hours, minutes and seconds are carried over; nanoseconds are dropped.
					return new Time( hh, mi, ss );
                }
            }
        }
        
        if ( isNull )
            return null;
        
        try {
        	final int hh = timestampValue.getHours();
        	final int mi = timestampValue.getMinutes();
        	final int ss = timestampValue.getSeconds();
            return new Time( hh, mi, ss );
        } catch (Exception e) {
            if ( e instanceof SQLException ) throw (SQLException) e;
            else throw exceptions.createException( 6024 );
        }
    }
    
    @Override
    public TimestampValue getTimestampNoConvert()
    	throws SQLException
    {
    	// Returns the field with no isNull check and no adjustment for a target type.
    	return timestampValue;
    }

    @Override
    public TimestampValue getTimestamp(int unused, BaseExceptions exceptions)
        throws SQLException
    {
        if ( !isNull )
        {
            switch ( unused )
            {
                case -9999:   break;
                case 91:
					// Keeps the date and sets hour, minute, second and nanos to zero.
					return new TimestampValue(timestampValue.getYear(),timestampValue.getMonth(),timestampValue.getDate(),
											  0,0,0,0, null);
                case 92:
					// Keeps the time of day. When getDateTimeBehavior() is 2, the date comes from
					// the current clock, with 1900 added back because Date.getYear returns the
					// year minus 1900. Otherwise the date is fixed at year 1970, month 0, day 1.
					if (connection.getDateTimeBehavior() == 2)
						{
						Date now = new Date(System.currentTimeMillis());
						return new TimestampValue(now.getYear()+1900,now.getMonth(),now.getDate(),
												  timestampValue.getHours(),timestampValue.getMinutes(),
												  timestampValue.getSeconds(),timestampValue.getNanos(),
												  null);
						}
					else
						{
						return new TimestampValue(1970,0,1,
												  timestampValue.getHours(),timestampValue.getMinutes(),
												  timestampValue.getSeconds(),timestampValue.getNanos(),
												  null);
						}
            }
        }

        if ( isNull )
            return null;

        return timestampValue;
    }

    @Override
    public TimestampValue getTimestamp(int unused, Calendar cal, BaseExceptions exceptions)
        throws SQLException
    {
        if ( isNull )
            return null;

        // The target type code is not used here; only the calendar adjustment applies.
        return TimestampValue.withCalendar( timestampValue, cal );
    }

    @Override
    public void write( ValueWriter writer )
        throws SQLException
    {
        // A null value is written as the int -1 instead of as a string.
        if ( isNull )
            writer.writeInt( -1 );
        else
        {
            // A non-null value is written as its full getString text with no length cap, and read
            // parses that text back.
            String value = getString( -1, connection.getExceptions() );
            writer.writeString( value );
        }
    }

    @Override
    public void read( ValueReader reader )
        throws SQLException
    {
        String value = reader.readString();
        if ( value == null )
            clear();
        else
            setTimestamp( TimestampValue.parseTimestamp( value.trim() ) );
        dirty = false;
        parameters = null;
    }

}
