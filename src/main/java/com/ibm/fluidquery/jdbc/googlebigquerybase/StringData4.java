/*
 * Holds one column or parameter value as a Java String and serves it through the JDBC-style
 * getters of BaseData. The setters (setString, setData, setNull, clearValue, populate, parseValue)
 * write the shared data and isNull fields, and most getters test isNull before reading them. The
 * string, byte and stream getters return the raw text. The date, time and timestamp getters pass
 * it through parseTemporal, which builds a TimestampValue and shifts it to GMT when a trailing
 * offset is present. getObject picks between the two forms by the withZone flag, and getters with
 * a try block rethrow non-SQL failures as error 6024.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;
import java.util.TimeZone;

import com.ibm.fluidquery.googlebigqueryutil.ByteArrays;
import com.ibm.fluidquery.googlebigqueryutil.BaseConverter;

public class StringData4 extends BaseData
{
    private static String footprint = "$Revision$";
    /**
     * Raw text as last stored; getString and the stream getters return it unparsed, including any
     * trailing zone offset.
     */
    private String data;
    /**
     * Read only by the character and binary stream getters; when false they return the bare reader
     * or stream with no length limit. populate does not copy it.
     */
    private boolean wrapStreams = true;
    /**
     * Chooses what getObject returns: the raw String when false, a parsed and GMT-shifted
     * TimestampValue when true.
     */
    private boolean withZone = false;
	
	public StringData4()
	{       
		// populate also ends by setting this same type code.
		type = 210;
	}
	
	
	@Override
	public void setWrapStreams(boolean wrap)
	{
		wrapStreams = wrap;
	}


	@Override
	public void populate( BaseData inData ) throws SQLException
	{
		// isNull is tested only after super.populate, so the copy follows whatever null state that
		// call leaves; a null source leaves data and withZone untouched.
		super.populate( inData );
		
		if( isNull == false )
		{
			// Only another StringData4 can supply data and withZone; any other BaseData with a
			// non-null value is rejected.
			if( inData instanceof StringData4 == false )
				throw new SQLException( "It is a development-time error to call 'populate' with this BaseData object.", "HY000" );

			StringData4 in = (StringData4) inData;
			data = in.data;
			withZone = in.withZone;
		}

		// type ends as 210 after every populate, whatever it held before.
		type = 210;
	}

	
	@Override
	protected void parseValue() throws SQLException
	{
		// parameters[0] must be a String or null, otherwise the cast throws ClassCastException;
		// null marks the value null and data becomes null too.
		String val = (String) parameters[0];
		if	( val == null )
		{
			isNull = true;
		}
		else
		{
			isNull = false;
		}
		data = val;
	}


	@Override
	public void setNull( int inType ) throws SQLException
	{
	    // isSupportedType decides which codes are accepted; a rejected code leaves every field
	    // unchanged.
	    if ( isSupportedType( inType ) == false )
	        throw new SQLException( "It is a development-time error to specify this type to 'setNull' on this BaseData object.", "HY000" );
	    
		// Clears data, loaded and parameters along with isNull, so no earlier value or pending
		// parameter outlives the null.
		isNull = true;
		type = inType;
		data = null;
		loaded = false;
		parameters = null;
	}
	
    @Override
    public void clearValue()
    {
        // Same reset as setNull, but type and withZone keep their values.
        isNull = true;
        data = null;
        loaded = false;
        parameters = null;
    }
    
	@Override
	public void setString( String inStr, boolean withZone, int inType ) throws SQLException
	{
		type = inType;
		loaded = false;
		// Dropping parameters together with loaded discards any earlier parameter-based value in
		// favour of inStr.
		parameters = null;

		// Stored even when inStr is null, so it also governs getObject for later values until
		// changed again.
		this.withZone = withZone;
		
		if ( inStr == null )
		{
			isNull = true;
			data = null;
		}
		else
		{
			isNull = false;
			data = inStr;
		}
	}


	@Override
	public void setData( int inType, Object inData ) throws SQLException
	{
		type = inType;
		loaded = false;
		parameters = null;
		
		if	( inData == null )
		{
			isNull = true;
			data = null;
		}
		else
		{
			isNull = false;
			// A non-null inData that is not a String throws ClassCastException here, after type,
			// loaded and parameters have already been reset.
			data = (String)inData;
		}		
	}
    
	@Override
	public Object getObject() throws SQLException
	{
		Object   result = null;

		if  ( isNull ) { return null; }
		else
		{
			// withZone true yields a TimestampValue; false yields data itself.
			result = parseTemporal( withZone );
		}

		return result;
	}


	@Override
	public InputStream
		getAsciiStream
		(
		  int                 length,
		  BaseConnection          connection,
		  BaseExceptions  	  exceptions
		)
		throws SQLException
	{
		if ( isNull ) { return null; }
		else
		{
			try
			{
				InputStream	is = null;
				String  str = null;
				int        streamLength = -1;

				// parseTemporal(false) simply returns data, so the stream carries the raw text
				// with any zone suffix.
				str = (String) parseTemporal( false );
				is = ByteArrays.toInputStream( str ); 
				// The wrapper receives the character count as its length.
				streamLength = str.length();

				if( is != null )
				{
					// This wrapping ignores wrapStreams, so the ASCII stream is always a
					// LengthLimitedStream, which is what makes the cast below valid.
					if  ( is instanceof LengthLimitedStream == false )
						is =  new LengthLimitedStream( is, streamLength, connection, exceptions );
					
					// -1 means no caller limit; any other value replaces the limit, e.g. length 4
					// on "2024-01-01" sets limit 4 over a ten-character stream.
					if  ( length != -1 )
						((LengthLimitedStream) is).limit = length;
				}
				return is;
			}
			catch ( Exception e )
			{
				// SQLExceptions pass through unchanged; anything else, such as a failure inside
				// ByteArrays, becomes error 6024.
				if( e instanceof SQLException )
					throw (SQLException) e;
				else
					throw exceptions.createException( 6024 );
			}
		}
	}

	
	@Override
	public InputStream getAsciiStream
	(
		int length,
		BaseConnection connection,
		BaseExceptions exceptions,
		boolean calculateLengthOnly
	) throws SQLException
	{
		if ( isNull ) { return null; }
		else
		{
			try
			{
				InputStream	is = null;
				String  str = null;
				int        streamLength = -1;

				// Builds the same stream as the three-argument overload.
				str = (String) parseTemporal( false );
				is = ByteArrays.toInputStream( str ); 
		        streamLength = str.length();

		        if ( is != null )
				{
					if( is instanceof LengthLimitedStream == false )
						is = new LengthLimitedStream( is, streamLength, connection, exceptions );
					
					if( length != -1 )
						((LengthLimitedStream) is).limit = length;
					
				}

				return is;
			}
			catch ( Exception e )
			{
			    if( e instanceof SQLException )
			        throw (SQLException)e;
			    else
			        throw exceptions.createException( 6024 );
			}
		}
	}

	
	@Override
	public byte[] getBytes
	(
		int length,
		BaseConverter bytecon,
		BaseExceptions exceptions
	)
		throws SQLException
	{

		if ( isNull ) { return null; }
		else
		{
			try
			{
				// toBytes converts data through bytecon; the result is then only cut to size.
				byte[] result = toBytes( data, bytecon, exceptions );

				// Truncates but never pads: with length 8 and a 12-byte result the first 8 bytes
				// are copied, while a shorter result or length -1 is returned as is.
				if ( length != -1 && result.length > length)
				{
					byte[] newResult = new byte[ length ];
					System.arraycopy( result, 0, newResult, 0, newResult.length );
					result = newResult;
				}

				return result;
			}
			catch ( Exception e )
			{
			    if( e instanceof SQLException )
			        throw (SQLException)e;
			    else
			        throw exceptions.createException( 6024 );
			}
		}

	}


	@Override
	public Reader
		getCharacterStream
		(
			int                      length,
			BaseConnection 			 connection,
			BaseExceptions 			 exceptions
		)
			throws SQLException
	{
		if ( isNull ) { return null; }
		else
		{
			try
			{
				Reader   	rdr =  null;
				String wholeString = null;
				int        streamLength = -1;

				

				wholeString = (String) parseTemporal( false );
				
				    rdr = new StringReader( wholeString );
				streamLength = wholeString.length();

				// With wrapStreams false the plain StringReader is returned and length is ignored.
				if( rdr != null && wrapStreams == true )
				{
					if  ( rdr instanceof LengthLimitedReader == false )
					    rdr = new LengthLimitedReader( rdr, streamLength, connection, exceptions );
					
					// the limit is given in bytes, two per character
					if  ( length != -1 )
						((LengthLimitedReader) rdr).limit = length / 2;
							
				}

				return rdr;
			}
			catch ( Exception e )
			{
				if( e instanceof SQLException )
					throw (SQLException) e;
				else
					throw exceptions.createException( 6024 );
			}
		}
	}

	
	@Override
	public Reader	getCharacterStream
	(
	  int                local,
	  BaseConnection 	 connection,
	  BaseExceptions 	 exceptions,
	  boolean            calculateLengthOnly
	) throws SQLException
	{
		if ( isNull ) { return null; }
		else
		{
			try
			{
				Reader   	rdr =  null;
				String wholeString = null;
				int        streamLength = -1;

				
				wholeString = (String) parseTemporal( false );
				    rdr = new StringReader( wholeString );
				streamLength = wholeString.length();

				if( rdr != null && wrapStreams == true )
				{
					if  ( rdr instanceof LengthLimitedReader == false )
					    rdr = new LengthLimitedReader( rdr, streamLength, connection, exceptions );
					
					// Halved as in the three-argument form: local 10 gives a limit of 5.
					if  ( local != -1 )
						((LengthLimitedReader) rdr).limit = local / 2;
					
				}

				return rdr;
			}
			catch ( Exception e )
			{
				if( e instanceof SQLException )
					throw (SQLException) e;
				else
					throw exceptions.createException( 6024 );
			}
		}
	}


	@Override
	public String getStringNoConvert() throws SQLException
	{
		// No null check or truncation; null whenever the value is null.
		return data;
	}

	
	@Override
	public String getString( int maxFieldSize, BaseExceptions exceptions )
	  throws SQLException
	{
	    if ( isNull ) { return null; }

	    try
        { 
    	    String result = data;

    	    // maxFieldSize counts characters; -1 or a shorter string keeps it whole, while
    	    // "abcdef" with 3 gives "abc".
    	    if ( maxFieldSize != -1 && (result.length() > maxFieldSize) )
    	    {
    	        result = result.substring( 0, maxFieldSize );
    	    }
    
    	    return result;
    	}
	    catch ( Exception e )
	    {
	    	if( e instanceof SQLException )
	    		throw (SQLException) e;
	    	else
	    		throw exceptions.createException( 6024 );
	    }
	}


	@Override
	public java.sql.Date getDateNoConvert() throws SQLException
	{
		// Unlike getDate, no isNull check or 6024 wrapping happens here.
		TimestampValue timestamp = ( TimestampValue ) parseTemporal( true );
		
		// The deprecated Date(int,int,int) constructor takes year minus 1900 and a zero-based
		// month, which getLegacyYear and getMonth must supply, and builds the date in the JVM
		// default zone.
		java.sql.Date result = new java.sql.Date( timestamp.getLegacyYear(),
					                                    timestamp.getMonth(),
					                                    timestamp.getDate() );
		return result;
	}
	

	@Override
	public java.sql.Date getDate( int maxFieldSize, BaseExceptions exceptions )
	  throws SQLException
	{
		java.sql.Date result;

	    if ( isNull ) { return null; }

	    try
        { 
    		// A zone part without ':' makes substring throw inside parseTemporal, which surfaces
    		// here as 6024; SQLExceptions from parsing pass unchanged.
    		TimestampValue timestamp = ( TimestampValue ) parseTemporal( true );

    		result = new java.sql.Date( timestamp.getLegacyYear(),
    				                    timestamp.getMonth(),
    				                    timestamp.getDate() );
    	}
	    catch( Exception e )
	    {
	    	if( e instanceof SQLException )
	    		throw (SQLException) e;
	    	else
	    		throw exceptions.createException( 6024 );
	    }
		return result;
	}

	
	@Override
	public Date getDate( int maxFieldSize, Calendar cal, BaseExceptions exceptions )
	  throws SQLException
	{
		
	    if ( isNull ) { return null; }

	    try
        { 
    		// Goes through the two-argument getDate, so the GMT shift is already applied when
    		// adjustForCalendar receives the value.
    		Date value = getDate( maxFieldSize, exceptions );

    		return adjustForCalendar( value, cal, false );
	    }
	    catch( Exception e )
	    {
	    	if( e instanceof SQLException )
	    		throw (SQLException) e;
	    	else
	    		throw exceptions.createException( 6024 );
	    }
	}

	
	@Override
	public Time getTimeNoConvert() throws SQLException
	{
		TimestampValue timestamp = ( TimestampValue ) parseTemporal( true );
		
		// The deprecated Time(int,int,int) constructor fixes the date part at 1 January 1970 and
		// drops the timestamp's nanoseconds.
		java.sql.Time result = new java.sql.Time( timestamp.getHours(),
					                                    timestamp.getMinutes(),
					                                    timestamp.getSeconds() );
		return result;
	}

	
	@Override
	public Time getTime( int maxFieldSize, BaseExceptions exceptions )
	  throws SQLException
	{
		java.sql.Time result;

	    if ( isNull ) { return null; }

	    try
        { 
    		TimestampValue timestamp = ( TimestampValue ) parseTemporal( true );
    
    		result = new java.sql.Time( timestamp.getHours(),
    					                    timestamp.getMinutes(),
    					                    timestamp.getSeconds() );
	    }
	    catch ( Exception e )
	    {
	    	if( e instanceof SQLException )
	    		throw (SQLException) e;
	    	else
	    		throw exceptions.createException( 6024 );
	    }

		return result;
	}

	
    @Override
    public Time getTime( int maxFieldSize, Calendar cal, BaseExceptions exceptions )
      throws SQLException
	{
		
	    if ( isNull ) { return null; }

	    try
        { 
    		// The GMT-shifted time from the two-argument getTime is what adjustForCalendar
    		// receives.
    		Time value = getTime( maxFieldSize, exceptions );

    		return adjustForCalendar( value, cal, false );
	    }
	    catch( Exception e )
	    {
	    	if( e instanceof SQLException )
	    		throw (SQLException) e;
	    	else
	    		throw exceptions.createException( 6024 );
	    }
	}

    
	@Override
	public TimestampValue getTimestampNoConvert() throws SQLException
	{
		// Returns the parsed object directly; without an offset in data it is the unshifted parse.
		TimestampValue dateTimeValue = ( TimestampValue ) parseTemporal( true );
		
		return dateTimeValue;
	}

	
	@Override
	public TimestampValue getTimestamp( int maxFieldSize, BaseExceptions exceptions )
	  throws SQLException
	{
		TimestampValue result;

	    if ( isNull ) { return null; }

	    try
	    {
    		result =  ( TimestampValue ) parseTemporal( true );
	    }
	    catch ( Exception e )
	    {
	    	if( e instanceof SQLException )
	    		throw (SQLException) e;
	    	else
	    		throw exceptions.createException( 6024 );
	    }

		return result;
	}

	
	@Override
	public TimestampValue getTimestamp( int maxFieldSize, Calendar cal, BaseExceptions exceptions )
	  throws SQLException
	{
	    if ( isNull ) { return null; }

	    try
        { 
	        TimestampValue timestamp =  ( TimestampValue ) parseTemporal( true );

    		// The GMT-shifted value is handed to withCalendar together with cal.
    		return TimestampValue.withCalendar( timestamp, cal );
	    }
	    catch ( Exception e )
	    {
	    	if( e instanceof SQLException )
	    		throw (SQLException) e;
	    	else
	    		throw exceptions.createException( 6024 );
	    }
	}

	
	@Override
	public InputStream
		getBinaryStream
		(
		  int                length,
		  BaseConnection 	 connection,
		  BaseExceptions       exceptions
		)
		throws SQLException
	{
		
		if( isNull )
			return null;
		else
		{
			try
			{
				InputStream is =  null;
				int      len = -1;
				// String.getBytes() uses the platform default charset, so for non-ASCII text the
				// byte count, which len takes, can exceed the character count.
				byte[] bytes = data.getBytes();
								
				                is = new ByteArrayInputStream( bytes );
				len = bytes.length;
	
				// When wrapStreams is false the length argument has no effect.
				if( is != null && wrapStreams == true )
				{
					if  ( is instanceof com.ibm.fluidquery.jdbc.googlebigquerybase.LengthLimitedStream == false )
					    is = new com.ibm.fluidquery.jdbc.googlebigquerybase.LengthLimitedStream( is, len, connection, exceptions );
	
					// Unlike the character reader, the binary limit is applied as given, not
					// halved.
					if  ( length != -1 )
					    ((com.ibm.fluidquery.jdbc.googlebigquerybase.LengthLimitedStream) is).limit = length;
				}
	
				return is;	
			}
			catch( Exception e )
			{
				if( e instanceof SQLException )
					throw (SQLException) e;
				else
					throw exceptions.createException( 6024 );
			}
		}
	}
	
	
	@Override
	public InputStream getBinaryStream
	(
       int                local,
       BaseConnection connection,
       BaseExceptions exceptions,
       boolean            calculateLengthOnly
	) throws SQLException
	{
		
		if( isNull )
			return null;
		else
		{
			try
			{
				InputStream is =  null;
				int      len = -1;
				// Same default-charset bytes as the three-argument form.
				byte[] bytes = data.getBytes();
				
				
		
				                is = new ByteArrayInputStream( bytes );

				len = bytes.length;
	
				if( is != null && wrapStreams == true ) 
				{
					if  ( is instanceof com.ibm.fluidquery.jdbc.googlebigquerybase.LengthLimitedStream == false )
					    is = new com.ibm.fluidquery.jdbc.googlebigquerybase.LengthLimitedStream( is, len, connection, exceptions );
	
					if  ( local != -1 )
					    ((com.ibm.fluidquery.jdbc.googlebigquerybase.LengthLimitedStream) is).limit = local;
				}
	
				return is;	
			}
			catch( Exception e )
			{
				if( e instanceof SQLException )
					throw (SQLException) e;
				else
					throw exceptions.createException( 6024 );
			}
		}
	}
	
	
	//
	// ------------------------- PRIVATE METHODS -------------------------
	//
	
	
	// The string may carry a trailing time zone offset (+hh:mm or -hh:mm).
	// We need to convert to GMT time through Calendar, based on the time zone.
	private Object parseTemporal( boolean parseToJ6TIMESTAMP ) throws SQLException
	{

		// false returns data as stored, zone suffix included.
		if( parseToJ6TIMESTAMP == false )
			return data;
		else
		{ 
			StringBuilder sb = new StringBuilder();
			String timeZonePart;
			int startPosition;
	        TimestampValue timestamp;
	        String timestampString = data;
	        // The first '+' after index 0 is taken as the offset sign; len holds its index, not a
	        // length.
	        int len = timestampString.indexOf( '+' );
	        int minusPos = -1;

			if( len > 0)
			{
	            sb.append( timestampString.substring( 0, len ) );
	            timeZonePart = timestampString.substring(len + 1, timestampString.length()); // skip +
			}
			else
			{
	            minusPos = timestampString.lastIndexOf( '-' );
	            // yyyy-mm-dd puts its dashes at indexes 4 and 7, so only a '-' past index 10
	            // counts as an offset: in "2020-01-05 10:30:00-05:00" the last '-' is at 19, while
	            // a bare "2020-01-05" gives 7 and is kept whole.
	            if( minusPos > 10) // can not be in the date part
	            {
	                sb.append( timestampString.substring( 0, minusPos ) );
	                timeZonePart = timestampString.substring(minusPos + 1, timestampString.length()); // skip -
	            }
	            else
		        {
	                // Reset so the later minusPos > 10 test fails when there is no offset.
	                minusPos = -1; // no timezone
	                sb.append( timestampString );
	                timeZonePart = null;
		        }
			}
			
			// Only the text before the sign is parsed, trimmed of surrounding spaces.
			timestamp = TimestampValue.parseTimestamp(sb.toString().trim());

			startPosition = 0;
			
			if( len > 0 || minusPos > 10 )
			{	    
				// A GMT calendar has no daylight-saving jumps, so adding hours and minutes shifts
				// the value by exactly the offset.
				Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				cal.set( timestamp.getYear(),
	  	                  timestamp.getMonth(),
	  	                  timestamp.getDate(), 
	  	                  timestamp.getHours(),
	  	                  timestamp.getMinutes(),
	  	                  timestamp.getSeconds() );
				// The calendar is set only to whole seconds, so the fraction is kept aside and
				// reattached unchanged.
				int nanos = timestamp.getNanos();
				
				// The offset must be hh:mm; without ':' sepPos is -1 and substring throws
				// StringIndexOutOfBoundsException.
				int  sepPos = timeZonePart.indexOf(':');
				int hour = Integer.valueOf(timeZonePart.substring(0, sepPos));
				int minutes = Integer.valueOf( timeZonePart.substring(sepPos+1,timeZonePart.length() ) );
	
				// A '+' offset is ahead of GMT and is subtracted, so 10:30+02:00 becomes 08:30; a
				// '-' offset is added, so 10:30-05:00 becomes 15:30, and 22:00-05:00 rolls to
				// 03:00 the next day.
				if( len > 0 )
				{
					cal.add(Calendar.HOUR, -hour); 
					cal.add(Calendar.MINUTE, -minutes);
				}
				else
				{
					cal.add(Calendar.HOUR, hour); 
					cal.add(Calendar.MINUTE, minutes);
				}
				
				// Fields are read back after the shift, with HOUR_OF_DAY giving the 24-hour value.
				timestamp = new TimestampValue( cal.get(Calendar.YEAR),
						                             cal.get(Calendar.MONTH),
						                             cal.get(Calendar.DAY_OF_MONTH),
						                             cal.get(Calendar.HOUR_OF_DAY),
						                             cal.get(Calendar.MINUTE),
						                             cal.get(Calendar.SECOND),
						                             nanos,
			                                         null );		
			}
			// Without an offset this is the plain parse of data, not converted to GMT.
			return timestamp;
	    }
	}
	
	
}
