/*
 * Keeps a TIME column value as its text and converts it on demand to java.sql.Time, a
 * TimestampValue on the epoch day, UTF-16BE bytes or a stream, or a string cut to a requested
 * length. The text is set through loadValue, setString, setData, populate or read. Each setter
 * keeps isNull in line with whether the text is null and drops the raw values. Except for
 * getObject, the getters turn non-SQL failures into catalog error 6024. wrapStreams, which
 * setWrapStreams can change, decides whether streams are wrapped in LengthLimitedStream.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;

import com.ibm.fluidquery.googlebigqueryutil.BaseConverter;

/**
 * TimeData
 *
 * Holds a TIME value in its string form (hh:mm:ss).
 */

public class TimeData extends BaseData
{
	/**
	 * Held unparsed, and re-parsed with Time.valueOf by each getter that needs a time.
	 */
	private String data;

	private static String footprint = "$Revision$";
	
	public TimeData(){
		type=202;
	}	
	
	@Override
	public void setWrapStreams(boolean b) {
		// Read by both getBinaryStream overloads when they decide whether to wrap the stream.
		wrapStreams = b;
	}
	
	@Override
	public void populate(BaseData value) throws SQLException
	{
		// Whether the text is copied depends on isNull as super.populate leaves it. A non-NULL
		// source of another class fails with SQLState HY000.
		super.populate(value);   // - this comes from BaseData ancestor
		if (!isNull){
			if(value instanceof TimeData){
				TimeData dd = (TimeData)value;
				data = dd.data;
			}else throw new SQLException("It is a development-time error to call 'populate' with this BaseData object.","HY000");
		}
		
		// Reset last so the type code stays 202 whatever super.populate left.
		type=202;
	}
	
	@Override
	protected void loadValue() throws SQLException{
		// The first raw element must be a String or null; anything else throws ClassCastException.
		String	 str= (String)values[0];
		
		if (str==null) {
			isNull=true;
		}else {
			isNull=false;
		}
		data=str;
	}

	@Override
	public void setNull( int type) throws SQLException
	{
		// Only this setter validates the type code; setString and setData accept any code.
		if (!isSupportedType(type)) throw new SQLException("It is a development-time error to specify this type to 'setNull' on this BaseData object.","HY000");
		isNull=true;
		this.type=type;
		data=null;
		valueLoaded=false;
		values=null;
		
    }
	
	@Override
	public void setString(String data,int type) throws SQLException
	{
		this.type=type;
		valueLoaded=false;
		values=null;
		if(data==null){
			isNull=true;
			this.data=null;
		}else {
			isNull=false;
			this.data=data;
		}
	}

	@Override
	public void setData(int type,Object data) throws SQLException
	{
		this.type=type;
		valueLoaded=false;
		values=null;
		if(data==null){
			isNull=true;
			this.data=null;
		}else {
			isNull=false;
			// A non-String argument throws ClassCastException, which is not caught here.
			this.data=(String)data;
		}
	}


	@Override
	public Object getObject() throws SQLException {
		if(isNull)return null;
		// Time.valueOf needs hh:mm:ss. A malformed text escapes as IllegalArgumentException
		// instead of error 6024.
		return Time.valueOf(data);
	}

	 @Override
	 public byte[] getBytes(int maxSize, BaseConverter transliterator,BaseExceptions msgCatalog) throws SQLException{
		 byte[] value = null;
		 if (isNull) return value;
		 try {
					  
			value = data.getBytes("UTF-16BE");
			// A maxSize of -1 means no limit. An eight-character hh:mm:ss text encodes to 16
			// bytes, so with maxSize 10 only the first 10 bytes, five characters, are returned.
			if (maxSize != -1 && value.length > maxSize) {
				byte[] data = new byte[maxSize];
				System.arraycopy(value, 0, data, 0, maxSize);
				value = data;
			}
		} catch (Exception ex) {
			if (ex instanceof SQLException) throw (SQLException)ex;
			throw msgCatalog.createException(6024);
		}
			
		return value;
	 }
	 
	 @Override
	 public String getString(int size,BaseExceptions msgCatalog) throws SQLException{
		 
		String str;

		if (isNull) return null;
		
		try {
			str = data;			
			
			// Cut by characters, not bytes: size 5 turns hh:mm:ss into hh:mm, while -1 keeps the
			// whole text.
			if (size !=-1 && str.length() > size) {
				str = str.substring(0, size);
			}
			
		} catch (Exception ex) {
			if ( ex instanceof SQLException) throw (SQLException)ex;
			throw msgCatalog.createException(6024);						
		}
			
		return str;
	 }	
	 
	 @Override
	 public Time getTime(int indx,BaseExceptions msgCatalog) throws SQLException
	 {
		if(isNull)return null;
		
		try{
			// Trimming first lets text padded with blanks still parse.
			return Time.valueOf(data.trim());
		}catch (Exception e){
			if (e instanceof SQLException) throw (SQLException)e;
			throw msgCatalog.createException(6024);						
		}		
		
	} 
	 
	 @Override
	 public Time getTime(int index,Calendar calendar,BaseExceptions msgCatalog) throws SQLException
     {	
		if(isNull)return null;

		try{
			return adjustForCalendar(Time.valueOf(data), calendar,false);
        }catch(Exception e){
        	if (e instanceof SQLException) throw (SQLException)e;
        	throw msgCatalog.createException(6024);						
        }
     }
	 
	 @Override
	 public TimestampValue getTimestamp(int index,BaseExceptions msgCatalog) throws SQLException
     {	
		if(isNull)return null;

		try{	
			Calendar cal = Calendar.getInstance();
			// Takes the time of day from the parsed Time, then sets year 1970, month 0 (January,
			// as Calendar months start at zero) and day 1. The result therefore does not depend on
			// any date part the Time carried.
			cal.setTime(Time.valueOf(data));
			cal.set(Calendar.YEAR,1970);
			cal.set(Calendar.MONTH,0x00);
			cal.set(Calendar.DAY_OF_MONTH,0x01);
			return new TimestampValue(cal, 0x00);
		}catch(Exception e){
			if (e instanceof SQLException) throw (SQLException)e;
			throw msgCatalog.createException(6024);						
		}
     }
	 
	 @Override
	 public TimestampValue getTimestamp(int index,Calendar calendar,BaseExceptions msgCatalog) throws SQLException
     {	
		if(isNull)return null;
		
		try{
			Time time = adjustForCalendar(Time.valueOf(data.trim()), calendar,false);
			// The calendar-adjusted time is wrapped in a fresh BaseData from
			// connection.implConnection with code 12, and that object's getTimestamp produces the
			// result.
			BaseData bd = connection.implConnection.createDataWithValue(12, NullColumnType.INSTANCE, time);
			return bd.getTimestamp(index,msgCatalog);

		}catch(Exception e){
			if (e instanceof SQLException) throw (SQLException)e;
			throw msgCatalog.createException(6024);							
		}
     }	
	 @Override
	 public InputStream getBinaryStream(int limit,BaseConnection connection,BaseExceptions msgCatalog) throws SQLException{
		 InputStream is = null;
		 
		 if (isNull)return null;

		 try {
			 // The text is encoded as UTF-16BE into memory. With wrapStreams it is wrapped in
			 // LengthLimitedStream of the full byte length, and a limit other than -1 is set on
			 // the wrapper.
			 byte[] ba = data.getBytes("UTF-16BE");
			 is = new ByteArrayInputStream(ba);
			 int length = ba.length;
			 if (is != null && wrapStreams) {
				 if (!(is instanceof LengthLimitedStream))
					 is = new LengthLimitedStream(is, length,connection,msgCatalog);
				 if (limit != -1) {
					 LengthLimitedStream tis = (LengthLimitedStream) is;
					 tis.limit = limit;
				 }
			 }
			
		} catch (Exception e) {
			if (e instanceof SQLException) throw (SQLException)e;
			throw msgCatalog.createException(6024);
        }	
		 
		return is;
	 }
	
	 @Override
	 public InputStream getBinaryStream(int limit, BaseConnection connection,BaseExceptions msgCatalog, boolean streamLob) throws SQLException{
		 InputStream is = null;
		 
		 if (isNull)return null;
		 
		 // Same steps as the three-argument overload; streamLob plays no part.
		 int length = -1;
		 
		 try {
			 byte[] ba = data.getBytes("UTF-16BE");
			 is = new ByteArrayInputStream(ba);
			length = ba.length;
			if (is != null && wrapStreams) {
				if (!(is instanceof LengthLimitedStream))
					is = new LengthLimitedStream(is, length,connection,msgCatalog);
				if (limit != -1) {
					LengthLimitedStream tis = (LengthLimitedStream) is;
					tis.limit = limit;
				}
			}
			
		} catch (Exception e) {
			if (e instanceof SQLException) throw (SQLException)e;
			throw msgCatalog.createException(6024);
        }	
		 
		return is;
	 }

	@Override
	public void write(ValueWriter stream) throws SQLException
	{
		// The int -1 stands for NULL; otherwise the text alone is written, matching what read
		// expects.
		if (isNull)	stream.writeInt(-1);
		else{
			stream.writeString(data);	
		}
	}

	@Override
	public void read(ValueReader stream) throws SQLException
	{
		// A null string means SQL NULL. The raw values are dropped in both cases.
		String s=stream.readString();
		if (s == null) {
			isNull = true;
			data = null;
		} else {
			data = s;
			isNull = false;
		}
		valueLoaded = false;
		values = null;		
	}

	@Override
	public String getStringNoConvert() throws SQLException {
		return data;
	}
	
	/**
	 * Defaults to true, so streams are wrapped until setWrapStreams turns it off.
	 */
	private boolean wrapStreams = true;
	
	
}
