/*
 * Keeps a TIMESTAMP column value as encoded bytes, plus the converter that decodes them and a
 * scale. The private formatText decodes the bytes and forces the separators into "YYYY-MM-DD
 * HH:MM:SS" form. It also cuts the fraction to nine digits when scale is above 9, unless its
 * argument is true. Date, Time, TimestampValue and getObject all parse that text. getBytes and the
 * streams hand out the raw bytes instead. write and read use length, bytes, scale order, and
 * createValueCopy gives the copy its own array.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;

import com.ibm.fluidquery.googlebigqueryutil.BaseConverter;

/**
 * TimestampData
 * 
 * Holds a TIMESTAMP value as encoded bytes that are decoded through the transliterator.
 */

public class TimestampData extends BaseData
{
	/**
	 * Encoded form that only transliterator can turn into text, so it is meaningless without a
	 * converter.
	 */
	private byte[] data;

	private static String footprint = "$Revision$";
	
	public TimestampData()
	{
		type=116;
	}		
	
	@Override
	public void setWrapStreams(boolean b) {
		wrapStreams = b;
	}
	
	@Override
	public void populate(BaseData value) throws SQLException
	{	
		super.populate(value);   // - this comes from BaseData ancestor
		if (!isNull){
			// The byte array is shared with the source object, not copied; transliterator and
			// scale come along so the shared bytes still decode the same way.
			if ( value instanceof TimestampData) { 
				TimestampData dd = (TimestampData)value;
				data = dd.data;
				transliterator = dd.transliterator;
				scale = dd.scale;
			}else throw new SQLException("It is a development-time error to call 'populate' with this BaseData object.","HY000");
		}

		// Restored last so this object keeps type code 116 whatever super.populate set.
		type=116;		
	}
	
	@Override
	protected void loadValue() throws SQLException{
		// The first raw element must be a byte array or null; anything else throws
		// ClassCastException.
		byte[] value= (byte[]) values[0]; 
		
		if (value==null) {
			isNull=true;
		}else {
			isNull=false;
		}
		data=value;
	}

	@Override
	public void setNull( int type) throws SQLException
	{
		// Only setNull validates the type code with isSupportedType.
		if (!isSupportedType(type)) throw new SQLException("It is a development-time error to specify this type to 'setNull' on this BaseData object.","HY000");
		isNull=true;
		this.type=type;
		data=null;
		valueLoaded=false;
		values=null;
		
    }	
	
	/**
	 * The full way to set a value: fixes type 116 and records the converter and scale that
	 * formatText needs to decode these bytes. The array is kept by reference.
	 */
	public void setBytes(byte[] data,BaseConverter tlit,int scale1) throws SQLException
	{

		 this.type=116;
		 this.valueLoaded=false;
		 this.values=null;
		 this.scale=scale1;
		 this.transliterator = tlit;
		 if (data == null) {
			isNull = true;
			this.data = null;
		} else {
			isNull = false;
			this.data = data;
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
			// Replaces only the bytes; transliterator and scale keep their earlier values, so
			// decoding still relies on them.
			this.data=(byte[])data;
		}
	}

	@Override
	public Object getObject() throws SQLException {
		if(isNull)return null;
		// Parses the text with the fraction cut to nine digits when scale is above 9.
		return TimestampValue.parseTimestamp(formatText(false));	
	}
	

	@Override
	public byte[] getBytesCopy() throws SQLException {
		  // Unlike getBytes, this always returns a fresh array that the caller may change.
		  byte[] tmp = new byte[data.length];
		  System.arraycopy(data, 0, tmp, 0, data.length);
		  return tmp;
	 }
	 
	 @Override
	 public byte[] getBytes(int maxSize, BaseConverter transliterator,BaseExceptions msgCatalog) throws SQLException {
		 
	    	byte[] value = null;
	    	if (isNull) return value;
			
			try {
				// When no truncation applies, the stored array itself is returned, not a copy. A
				// maxSize other than -1 that is shorter than the data copies just the first
				// maxSize bytes.
				value = data;
				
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
	 public String getString(int size,BaseExceptions msgCatalog) throws SQLException
	 {
		String str;
		if(isNull)return null;
			
			try{
				// Passing true keeps every fraction digit. If formatText returns null,
				// str.length() throws NullPointerException, which becomes error 6024.
				str=formatText(true);														
				if (size !=-1 && str.length() > size) {
					str = str.substring(0, size);
				}
			}catch(Exception ex){
				if ( ex instanceof SQLException) throw (SQLException)ex;
				throw msgCatalog.createException(6024);
			}	
			return str;
	 }
	 
	@Override
	public Date getDate(int indx,BaseExceptions msgCatalog) throws SQLException
	{
		TimestampValue timestamp;
		if(isNull)return null;
		try{
			timestamp=TimestampValue.parseTimestamp(formatText(false));	
			// The deprecated java.sql.Date(int,int,int) constructor takes years since 1900 and a
			// zero-based month, so getLegacyYear and getMonth must return those forms.
			return new Date(timestamp.getLegacyYear(),timestamp.getMonth(),timestamp.getDate()); 
		}catch (Exception e){
			if ( e instanceof SQLException) throw (SQLException)e;
			throw msgCatalog.createException(6024);
		}
	}

	@Override
	public Date getDate(int index,Calendar calendar,BaseExceptions msgCatalog) throws SQLException
     {
		if(isNull)return null;
		
		try {
			// Builds the plain date first, then hands it to adjustForCalendar with the caller's
			// calendar.
			return adjustForCalendar(getDate(index,msgCatalog), calendar,false);
            
        } catch (Exception ex) {
            if ( ex instanceof SQLException) throw (SQLException)ex;
			throw msgCatalog.createException(6024);
        }
     }	
	
	@Override
	public Time getTime(int indx,BaseExceptions msgCatalog) throws SQLException
	{
		TimestampValue timestamp;
		if(isNull)return null;
		try{
			// Uses the untruncated text. The deprecated Time(int,int,int) constructor keeps only
			// hour, minute and second.
			timestamp=TimestampValue.parseTimestamp(formatText(true));
			return new Time(timestamp.getHours(),timestamp.getMinutes(),timestamp.getSeconds());
		}catch (Exception e){
			if ( e instanceof SQLException) throw (SQLException)e;
			throw msgCatalog.createException(6024);
		}
	}

	@Override
	public Time getTime(int index,Calendar calendar,BaseExceptions msgCatalog) throws SQLException {

		if (isNull)
			return null;
		try {
			return adjustForCalendar(getTime(index,msgCatalog), calendar,false);
		} catch (Exception ex) {
			if (ex instanceof SQLException) throw (SQLException) ex;
			throw msgCatalog.createException(6024);
		}
	}	
	
	@Override
	public TimestampValue getTimestamp(int index,BaseExceptions msgCatalog) throws SQLException {
		TimestampValue timestamp = null;
		if (isNull)	return null;
		try {
			timestamp = TimestampValue.parseTimestamp(formatText(false));
		} catch (Exception e) {
			if (e instanceof SQLException) throw (SQLException) e;
			throw msgCatalog.createException(6024);
		}
		return timestamp;
	}
	
	@Override
	public TimestampValue getTimestamp(int index, Calendar calendar,BaseExceptions msgCatalog) throws SQLException {
		TimestampValue timestamp = null;			
		
		if (isNull)	return null;
		
		try {
			// TimestampValue.withCalendar applies the caller's calendar to the parsed value.
			timestamp = TimestampValue.withCalendar(TimestampValue.parseTimestamp(formatText(false)), calendar);
		} catch (Exception e) {
			if (e instanceof SQLException) throw (SQLException) e;
			throw msgCatalog.createException(6024);
		}
		return timestamp;
	}
	
	@Override
	public InputStream getBinaryStream(int limit,BaseConnection connection,BaseExceptions msgCatalog) throws SQLException
	{
		if (isNull)return null;

		try{
		 InputStream is = null;
		 is = new ByteArrayInputStream(data);
		 int length = data.length;
		 if (is != null && wrapStreams) {
			 if (!(is instanceof LengthLimitedStream))
				 is = new LengthLimitedStream(is, length,connection,msgCatalog);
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
		InputStream is = null;
		
		if (isNull)return null;
	
		// Same result as the three-argument overload; streamLob is not used.
		int length = -1;

		try { 
 		    is = new ByteArrayInputStream(data);
			length = data.length;
			if (is != null && wrapStreams) {
				if (!(is instanceof LengthLimitedStream))
					is = new LengthLimitedStream(is, length,connection,msgCatalog);
				if (limit != -1) {
					LengthLimitedStream tis = (LengthLimitedStream) is;
					tis.limit = limit;
				}
			}
		}catch (Exception e){
			if (e instanceof SQLException) throw (SQLException)e;
			throw msgCatalog.createException(6024);
		}
		
		return is;
	 }
		 
	// Decodes the stored bytes into "YYYY-MM-DD HH:MM:SS[.n..n]"; returns null if decoding fails.
	private String formatText(boolean trunc)
	{
		// Any failure, including a missing transliterator or a text too short for the index
		// operations below, lands in the catch and yields null.
		String str = "";

		try {
			// The whole array is decoded; the character positions below assume the result starts
			// with the date and time in fixed-width fields.
			str = transliterator.decodeBytes(data, 0, data.length);
			
			StringBuilder s = new StringBuilder(str);
			s.setCharAt(10,' ');  // date/time separator
			// Whatever characters the decoded text has at positions 13 and 16 become ':', so
			// hours, minutes and seconds are always colon-separated.
			s.setCharAt(13, ':');
			s.setCharAt(16, ':');
			// cut to nanosecond precision unless the full text is wanted
			if ((scale > 9) && (!trunc)) {	str = s.substring(0,(29));	}
			else							str = s.toString();    
		} catch (Exception e) {			 
			// null is the only failure signal, so each caller must cope with a null text.
			return null;
		}
		return str;
	}

	@Override
	public void write(ValueWriter stream) throws SQLException {
		if (isNull) 
			stream.writeInt(-1);
		else {
			// Writes the length, the bytes, then the scale; read consumes them in exactly this
			// order.
			stream.writeInt(data.length);
			stream.writeBytes(data, 0, data.length);
			stream.writeInt(scale);
		}
	}

	@Override
	public void read(ValueReader stream) throws SQLException {
		// The length written by write is read first, with -1 standing for NULL.
		int num = stream.readInt();		
		
		if (num == -1){
			isNull = true;
		} else {
			// A new buffer each time, so an array shared through populate is not overwritten.
			data = new byte[num];
			// Reads exactly num bytes, and the scale that follows them must be read next.
			stream.readBytes(data, 0, num);
	  		scale = stream.readInt();
	  		isNull = false;
		}
	     
		valueLoaded = false;
		values = null;
	} 
	
	/**
	 * Package-private converter used by formatText. It is set by setBytes, populate,
	 * createValueCopy or setTransliterator, but not by setData or read.
	 */
	BaseConverter transliterator;
	
	/**
	 * Number of fraction digits; above 9 lets formatText cut the text to 29 characters. For
	 * example, a 32-character text with 12 fraction digits keeps its first 29, which is 9 fraction
	 * digits.
	 */
	int scale;

	private boolean wrapStreams = true;
	
	@Override
	public BaseData createValueCopy() throws SQLException {
			// The copy is built fresh, so it keeps the constructor's type 116 and does not carry
			// over valueLoaded or values.
			TimestampData copy = new TimestampData();
			copy.scale = scale;
			copy.transliterator = transliterator;					
			copy.isNull = isNull;
			// The copy takes its own array.
			if (!isNull) copy.data = data.clone();
		return copy;		
	}

	/**
	 * Lets a caller that filled the bytes through setData or read supply the converter that
	 * formatText needs.
	 */
	public void setTransliterator(BaseConverter transliterator) {
		this.transliterator = transliterator;
	}

}
