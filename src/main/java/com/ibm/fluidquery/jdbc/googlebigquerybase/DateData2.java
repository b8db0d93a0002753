/*
 * Keeps a DATE column value as its unparsed text and converts it on demand to java.sql.Date, a
 * midnight TimestampValue, UTF-16BE bytes or a stream, or a plain string. The text arrives from
 * the raw values array through loadValue, through setString, setData or populate, or through read.
 * The converting getters test isNull first. Except for getObject, they turn any non-SQL exception
 * into catalog error 6024. write and read form a pair: the int -1 marks NULL, and otherwise the
 * text is written as a string.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Date;
import java.sql.SQLException;
import java.util.Calendar;

import com.ibm.fluidquery.googlebigqueryutil.BaseConverter;

/**
 * DateData2
 *
 * Holds a DATE value in its string form (yyyy-mm-dd).
 */

public class DateData2 extends BaseData
{
	/**
	 * Held unparsed, so every getter that needs a date parses this text again.
	 */
	private String data;

	private static String footprint = "$Revision$";

	/**
	 * Starts with type code 201, the same code that populate restores at its end.
	 */
	public DateData2(){
		type=201;
	}

	@Override
	public void populate(BaseData value) throws SQLException
	{
		
		// isNull is tested only after super.populate, so the base copy decides whether the text is
		// taken. A non-NULL source of any other class is rejected with SQLState HY000.
		super.populate (value);   // - this comes from BaseData
		if (!isNull){
			if  ( value instanceof DateData2 ) {
				DateData2 dd = (DateData2)value;
				data = dd.data;
			}else	throw new SQLException("It is a development-time error to call 'populate' with this BaseData object.","HY000");
		}
		
		// Set again last, so this object keeps 201 whatever super.populate left in type.
		type=201;
	}
	
	@Override
	protected void loadValue() throws SQLException{
		// Takes the first raw element, which must be a String or null; any other class throws
		// ClassCastException here.
		String str= (String)values[0];
		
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
		// Only setNull checks the code with isSupportedType; setString and setData store whatever
		// type code they are given.
		if (!isSupportedType(type)) throw new SQLException("It is a development-time error to specify this type to 'setNull' on this BaseData object.","HY000");
		isNull=true;
		this.type=type;
		data=null;
		// Dropping valueLoaded and values discards any pending raw value together with the text.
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
			// Throws ClassCastException for non-String data, and nothing in this method catches
			// it.
			this.data=(String)data;
		}
	}


	@Override
	public Object getObject() throws SQLException {
		if(isNull)return null;
		// Date.valueOf accepts only yyyy-[m]m-[d]d. Otherwise its IllegalArgumentException leaves
		// this method as it is, rather than becoming error 6024.
		return Date.valueOf(data);
	}
	
	 @Override
	 public byte[] getBytes(int maxSize, BaseConverter transliterator,BaseExceptions msgCatalog) throws SQLException {
		 
	    	byte[] value = null;
	    	if (isNull) return value;
			
			try {
				// UTF-16BE gives two bytes per character, so a ten-character yyyy-mm-dd text
				// yields 20 bytes.
				value = data.getBytes("UTF-16BE");
			} catch (Exception ex) {
				if (ex instanceof SQLException) throw (SQLException)ex;
				throw msgCatalog.createException(6024);
			}			 
		 
			return value;
	 }	
	
	 @Override
	 public String getString(int size,BaseExceptions msgCatalog) throws SQLException
	{
		String str;
		if(isNull)return null;
			
		try{
			str= data;
		}catch(Exception ex){
			if ( ex instanceof SQLException) throw (SQLException)ex;
			throw msgCatalog.createException(6024);
		}	
		return str;
	}
	 
	 
	@Override
	public Date getDate(int indx,BaseExceptions msgCatalog) throws SQLException
	{
		if(isNull)return null;
		try{
			// Blanks around the text are trimmed first, so text padded to a column width still
			// parses.
			return Date.valueOf(data.trim());
		}catch (Exception e){
			if ( e instanceof SQLException) throw (SQLException)e;
			throw msgCatalog.createException(6024);
		}
	}
	
	
	
	@Override
	public Date getDate(int index,Calendar calendar,BaseExceptions msgCatalog) throws SQLException 
	{
		if(isNull)return null;
	
		try{
			return adjustForCalendar(Date.valueOf(data), calendar,false);
		}catch (Exception e){
			if ( e instanceof SQLException) throw (SQLException)e;
			throw msgCatalog.createException(6024);
		}
	 }
	
	@Override
	public TimestampValue getTimestamp(int index, BaseExceptions msgCatalog) throws SQLException 
	{
		if(isNull)return null;

		try{
			// Yields midnight of the stored day in the default time zone. The parsed date fills
			// the calendar, then hour, minute, second and millisecond are zeroed.
			Calendar cal = Calendar.getInstance();
			cal.setTime(Date.valueOf(data));
			cal.set(Calendar.HOUR_OF_DAY,0x00);
			cal.set(Calendar.MINUTE,0x00);
			cal.set(Calendar.SECOND,0x00);
			cal.set(Calendar.MILLISECOND,0x00);
			return new TimestampValue(cal, 0x00);
		}catch (Exception e){
			if ( e instanceof SQLException) throw (SQLException)e;
			throw msgCatalog.createException(6024);
		}
	 }


	@Override
	public TimestampValue getTimestamp(int index, Calendar calendar, BaseExceptions msgCatalog) throws SQLException 
	{
		if(isNull)return null;
		
		try{
			// The calendar-adjusted date goes into a fresh BaseData made through
			// connection.implConnection with code 11, and that object's getTimestamp builds the
			// result.
			Date date = adjustForCalendar(Date.valueOf(data.trim()), calendar,false);
			BaseData bd = connection.implConnection.createDataWithValue(11, NullColumnType.INSTANCE, date);
			return bd.getTimestamp(index,msgCatalog);
		}catch(Exception ex){
			if ( ex instanceof SQLException) throw (SQLException)ex;
			throw msgCatalog.createException(6024);
		}	
			
	}
	
	
	@Override
	public InputStream getBinaryStream(int limit, BaseConnection connection,BaseExceptions msgCatalog) throws SQLException
	{
		if (isNull)return null;

		try{
			InputStream is = null;
			// The encoded text is served from memory. With wrapStreams it is wrapped in
			// LengthLimitedStream sized to the full byte length, and any limit other than -1 is
			// then set on that wrapper.
			byte[] ba = data.getBytes("UTF-16BE");
			is = new ByteArrayInputStream(ba);
			int length = ba.length;
			if (is != null && wrapStreams) {
				if (!(is instanceof LengthLimitedStream))
					is = new LengthLimitedStream(is, length, connection, msgCatalog);
				if (limit != -1) {
					LengthLimitedStream tis = (LengthLimitedStream) is;
					tis.limit = limit;
				}
			}
			return is;
		}catch (Exception e){
			if (e instanceof SQLException) throw (SQLException)e;
			throw msgCatalog.createException(6024);
		}
	}
	
	@Override
	public InputStream getBinaryStream(int limit, BaseConnection connection,BaseExceptions msgCatalog, boolean streamLob) throws SQLException
	{
		if (isNull)return null;

		try{
			InputStream is = null;
			byte[] ba = data.getBytes("UTF-16BE");
			is = new ByteArrayInputStream(ba);
			int length = ba.length;
			if (is != null && wrapStreams) {
				if (!(is instanceof LengthLimitedStream))
					is = new LengthLimitedStream(is, length, connection, msgCatalog);
				if (limit != -1) {
					LengthLimitedStream tis = (LengthLimitedStream) is;
					tis.limit = limit;
				}
			}
			return is;
		}catch (Exception e){
			if (e instanceof SQLException) throw (SQLException)e;
			throw msgCatalog.createException(6024);
		}
	}
		
	@Override
	public void write(ValueWriter stream) throws SQLException
	{
		// NULL is written as the single int -1, and otherwise only the text; read must consume the
		// same shape.
		if (isNull)
			stream.writeInt(-1);
		else
			stream.writeString(data);	
	}

	@Override
	public void read(ValueReader stream) throws SQLException
	{
		// A null string from readString means SQL NULL. Either way the raw values are dropped so
		// the value read here stands.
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
	 * Private and assigned only here, so in this class a non-NULL stream is always wrapped in
	 * LengthLimitedStream.
	 */
	private boolean wrapStreams = true;


}
