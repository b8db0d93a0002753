/*
 * Holds one statement parameter: its requested SQL type, scale, calendar and naming fields, plus a
 * BaseData block that stores the actual value. Most typed setters follow one pattern: keep the
 * current block if it reports isCompatible with a type code, otherwise ask the connection's
 * implConnection for a new block, then write the value and set hasValue. getType, getObject,
 * getArrayValue and getStructValue handle a missing block by returning 0 or null, while the other
 * getters call straight into the block. hasValue separates a parameter that was never bound from
 * one bound to SQL NULL, and isNull treats both, as well as a missing or NULL block, as null.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Properties;

public class ParameterValue implements ColumnType
{
	private static String footprint = "$Revision$";

	public final static int MODE_READ = 1;
	public final static int MODE_WRITE = 2;
	public final static int MODE_READ_WRITE = 4;

	public final static int MAX_SQL_TYPE = Integer.MAX_VALUE;
	private BaseConnection	connection;
	
	/**
	 * False until a value or NULL is bound. reset clears it without dropping the block, so the
	 * next setter can reuse that block.
	 */
	private boolean hasValue;

	/**
	 * Starts unbound with no data block, and sqlType and scale keep their field defaults.
	 */
	public ParameterValue(BaseConnection connection)
	{
		this.connection = connection;
		this.hasValue = false;
	}

	public ParameterValue(int requestedType, BaseConnection connection)
	{
		this.connection = connection;
		sqlType = requestedType;
		hasValue = false;
	}

	public ParameterValue(int requestedType, int scale, BaseConnection connection)
	{
		this.connection = connection;
		sqlType = requestedType;
		this.scale = scale;
		hasValue = false;
	}

	/**
	 * A block is created for the source's current type before copyFrom runs. If the source has no
	 * block, getType gives 0 and that code is what createDataInstance receives. For a null source,
	 * copyFrom then discards the new block.
	 */
	public ParameterValue(ParameterValue source, BaseConnection connection) throws SQLException
	{
		this.connection = connection;
		data = connection.implConnection.createDataInstance(source.getType(),this);
		copyFrom(source,connection);
	}

	/**
	 * The block is built from value using suggestedType, while sqlType records createType. The two
	 * can differ, so the stored representation need not match the requested SQL type.
	 */
	public ParameterValue(int createType, int suggestedType, Object value, BaseConnection connection) throws SQLException
	{
		this.connection = connection;
		sqlType = createType;
		data = connection.implConnection.createDataWithValue(suggestedType,this,value);
		hasValue = true;
	}

	public ParameterValue(int createType, int suggestedType, Object value, int scale, BaseConnection connection) throws SQLException
	{
		this.connection = connection;
		sqlType = createType;
		this.scale = scale;
		data = connection.implConnection.createDataWithValue(suggestedType,this,value);
		hasValue = true;
	}

	public ParameterValue(int createType, int suggestedType, Object value, Calendar calendar, BaseConnection connection) throws SQLException
	{
		this.connection = connection;
		sqlType = createType;
		// The calendar is assigned before the block is built, so it is already set when this
		// object is handed to createDataWithValue.
		this.calendar = calendar;
		data = connection.implConnection.createDataWithValue(suggestedType, this, value);
		hasValue = true;
	}

	/**
	 * Copy the value and the descriptive fields of another ParameterValue into this one,
	 * reusing the data block if it fits the source type.
	 */
	public void copyFrom(ParameterValue source, BaseConnection connection) throws SQLException
	{
		// A null or unbound source leaves this parameter with no block at all, rather than a block
		// set to NULL.
		if (source.isNull()) data = null;
		else
		{
			// The existing block is kept only if it accepts the source's type. A replacement is
			// created through this object's own connection field, and populate then copies the
			// source block's contents into it.
			if (data == null || !data.isCompatible(source.getType())) data = this.connection.implConnection.createDataInstance(source.getType(),this);
			data.populate(source.data);
		}
		// Descriptive fields are copied even when the value is null, so sqlType, scale, calendar,
		// name, bound state and label match the source. precision, typeName and the two
		// transliterator fields are not copied.
		sqlType = source.sqlType;
		scale = source.scale;
		calendar = source.calendar;
		name = source.name;
		hasValue = source.hasValue;
		label = source.label;
	}

	// ColumnType implementation

	public String label = null;

	/**
	 * Get the requested scale of this type
	 */
	@Override
	public int getScale()
	{
		return scale;
	}

	/**
	 * Returns the SQL type.
	 */	
	@Override
	public int getSqlType()
	{
		return sqlType;
	}

	/*
	 * Get the precision - undefined for a variable
	 */
	@Override
	public int getPrecision(){ return 0; }

	/*
	 * Get a converter to translate the stored data
	 */
	@Override
	public com.ibm.fluidquery.googlebigqueryutil.BaseConverter createValue(Properties props)
	{
		// An explicit transliterator wins. Otherwise one is looked up by transliteratorName with
		// the given properties. If neither is set, or the lookup throws ConversionException, the
		// result is null and no conversion is applied.
		com.ibm.fluidquery.googlebigqueryutil.BaseConverter converter = null;
		if (transliterator != null) converter = transliterator;
		else if (transliteratorName != null)
		{
			try
			{
				converter = com.ibm.fluidquery.googlebigqueryutil.BaseConverter.getConverter(transliteratorName,props);
			}
			catch (com.ibm.fluidquery.googlebigqueryutil.ConversionException ce)
			{
				// If the named converter is not available, fallback to not using a converter.
			}
		}
		return converter;
	}

	// end of ColumnType implementation

	public BaseConnection getConnection()
	{
		return connection;
	}

	public int	getType()
	{
		// 0 stands for no block. Otherwise the block reports its own type code, which can differ
		// from sqlType.
		if (data == null) return 0;
		else return data.getType();
	}
	
	/*
	 * returns 	true	if the value is null, or a non-typed parameter
	 *		false	otherwise
	 */
	public boolean isNull(){ return !hasValue || data == null || data.isNull(); }
	
	/*
	 * returns true	if a value has been set on this parameter
	 */
	public boolean hasValue(){ return hasValue; }

	/*
	 * Convert the data to NULL - keeping any converter preference
	 */
	public void reset()
	{
		// Only the bound flag changes. The block and the converter fields stay in place, so isNull
		// now reports true and later setters can reuse the block.
		hasValue = false;
	}

	public void ensureType(int type) throws SQLException
	{
		// Prepares for a NULL of the given type: a compatible block is set to NULL and kept, and
		// an incompatible one is dropped. In both cases, and also when there is no block, the
		// parameter counts as bound.
		if (data != null)
		{
			if (data.isCompatible(type)) data.setNull();
			else
				data = null;
		}
		hasValue = true;
	}

	public BaseData getData(){ return data; }

	/**
	 * Set into this ParameterValue a value, reusing the older data block if possible.
	 */
	public void setData(Object value) throws SQLException
	{
		// A null value nulls an existing block but never creates one. A non-null value either goes
		// to createData, which chooses a block from the value itself, or goes into the existing
		// block without any compatibility check.
		if (value == null)
		{
			if (data != null) data.setNull();
		}
		else if (data == null) data = connection.implConnection.createData(value,this);
		else data.setData(value);
		hasValue = true;
	}
	
	// Values may be null, but the type still has meaning
	public void setValue(int expectType, Object value) throws SQLException
	{
		// For a null value, a missing block stays missing, a compatible block is set to NULL and
		// an incompatible one is dropped. For a non-null value, a missing or incompatible block is
		// replaced by one built from the value with expectType. Otherwise the value is written
		// into the current block together with expectType.
		if (value == null)
		{
			if (data == null);
			else if (data.isCompatible(expectType)) data.setNull();
			else data = null;
		}
		else if (data == null || !data.isCompatible(expectType)) data = connection.implConnection.createDataWithValue(expectType,this,value);
		else data.setData(expectType,value);
		hasValue = true;
	}

	public void assignData(BaseData source) throws SQLException
	{
		// Adopts the caller's block as-is rather than copying it. Later compatible setters on this
		// parameter therefore write into that same shared block.
		data = source;
		hasValue = true;
	}
	
	public BaseArray openSource(int offset, BaseStatement statement) throws SQLException
	{
		// Expects the block to hold array data. Unlike getArrayValue, no type check is made before
		// the cast.
		return new BaseArray(connection, (AbstractArrayData) data);
	}
	
	public void setArray(Object[] obj, int elementType) throws SQLException
	{
		// elementType both selects the block and is passed again to setData along with the element
		// array.
		if (data == null || !data.isCompatible(elementType)) data = connection.implConnection.createDataInstance(elementType,this);
		data.setData(elementType,obj);
		hasValue = true;
	}
	
	/**
	 * return the data of this object interpreted as an array.
	 */
	public AbstractArrayData getArrayValue(BaseExceptions exceptions) throws SQLException
	{
		// A missing block yields null. Type 22 is returned as AbstractArrayData, and any other
		// type raises the 6008 error.
		if (data == null) return null;
		else if (data.getType() == 22) return (AbstractArrayData)data;
		else throw exceptions.createException(6008);
	}
	
	/**
	 * return the data of this object interpreted as a struct.
	 */
	public RowData getStructValue(BaseExceptions exceptions) throws SQLException
	{
		// Same pattern as getArrayValue, with type 23 returned as RowData.
		if (data == null) return null;
		else if (data.getType() == 23) return (RowData)data;
		else throw exceptions.createException(6008);
	}
	
	public java.io.InputStream getBinaryStream(int length,BaseConnection connection,BaseExceptions exceptions) throws SQLException
	{
		// This getter and the other plain delegating getters need a block to exist. Overloads that
		// take a length and an exceptions object pass them through to the block's conversion.
		return data.getBinaryStream(length,connection,exceptions);
	}

	public java.io.InputStream getBinaryStream() throws SQLException
	{
		return data.getBinaryStream();
	}
	
	public BigDecimal getBigDecimal(int length, BaseExceptions exceptions) throws SQLException
	{
		return data.toBigDecimal(length,exceptions);
	}

	public BigDecimal getBigDecimal(BaseExceptions exceptions) throws SQLException
	{
		return data.getBigDecimal(exceptions);
	}
	
	public void setBigDecimal(BigDecimal value) throws SQLException
	{
		// attempt to reuse the data structure, or create a new one appropriate for the value
		if (data == null || !data.isCompatible(8)) data = connection.implConnection.createDataWithValue(8,this,value);
		else data.setData(8,value);
		hasValue = true;
	}

	public void setReference(com.ibm.fluidquery.googlebigqueryutil.ScaledDecimal value) throws SQLException
	{
		// A reused block receives the value through setScaledDecimal, while a new block gets it at
		// creation with type 21.
		if (data == null || !data.isCompatible(21)) data = connection.implConnection.createDataWithValue(21,this,value);
		else data.setScaledDecimal(value);
		hasValue = true;
	}

	public java.io.InputStream getAsciiStream(int length,BaseConnection connection,BaseExceptions exceptions) throws SQLException
	{
		return data.getAsciiStream(length,connection,exceptions);
	}

	public java.io.InputStream getAsciiStream() throws SQLException
	{
		// The no-argument stream getters pass a length of -1, no exceptions object and this
		// parameter's own connection.
		return data.getAsciiStream(-1,connection,null);
	}
	
	public void setAsciiStream(java.io.InputStream source) throws SQLException
	{
		// A reused block receives the stream through setStream, while a new block gets it at
		// creation.
		if (data == null || !data.isCompatible(14)) data = connection.implConnection.createDataWithValue(14,this,source);
		else data.setStream(source);
		hasValue = true;
	}
	
	public Blob getBlob(BaseConnection connection,BaseExceptions exceptions) throws SQLException
	{
		return data.getBlob(connection,exceptions);
	}

	public Blob getBlob() throws SQLException
	{
		return data.getBlob();
	}
	
	public void setBlobSource(LobStorage source) throws SQLException
	{
		// A reused block receives the storage through setLob, while a new block is created holding
		// it.
		if (data == null || !data.isCompatible(19)) data = connection.implConnection.createDataWithValue(19,this,source);
		else data.setLob(source);
		hasValue = true;
	}

	public boolean getBoolean(BaseExceptions exceptions) throws SQLException
	{
		return data.getBoolean(exceptions);
	}
	
	public boolean getBoolean() throws SQLException
	{
		return data.getBooleanValue();
	}
	
	public void setBoolean(boolean value) throws SQLException
	{
		// The scalar setters use one fixed type code both for the compatibility check and for
		// createDataInstance, then write through the matching primitive setter on the block.
		if (data == null || !data.isCompatible(9)) data = connection.implConnection.createDataInstance(9,this);
		data.setBoolean(value);
		hasValue = true;
	}

	public byte getByte(BaseExceptions exceptions) throws SQLException
	{
		return data.getByte(exceptions);
	}

	public void setByte(byte value) throws SQLException
	{
		if (data == null || !data.isCompatible(1)) data = connection.implConnection.createDataInstance(1,this);
		data.setByte(value);
		hasValue = true;
	}
	
	public byte[] getBytes(int length,BaseExceptions exceptions) throws SQLException
	{
		return data.getBytes(length,(com.ibm.fluidquery.googlebigqueryutil.BaseConverter)null,exceptions);
	}

	public byte[] getBytes(int length,com.ibm.fluidquery.googlebigqueryutil.BaseConverter invconverter,BaseExceptions exceptions) throws SQLException
	{
		return data.getBytes(length,invconverter,exceptions);
	}

	public byte[] getBytes() throws SQLException
	{
		return data.getBytesNoConvert();
	}

	public void setBytes(byte[] value) throws SQLException
	{
		if (data == null || !data.isCompatible(2)) data = connection.implConnection.createDataInstance(2,this);
		data.setBytes(value);
		hasValue = true;
	}
	
	public java.io.Reader getCharacterStream(int length,BaseConnection connection,BaseExceptions exceptions) throws SQLException
	{
		return data.getCharacterStream(length,connection,exceptions);
	}

	public java.io.Reader getCharacterStream() throws SQLException
	{
		return data.getCharacterStream(-1,connection,null);
	}
	
	public void setCharacterStream(java.io.Reader source) throws SQLException
	{
		// Readers, and ClobBase sources in setObjectSource, go through the generic setData with
		// the same code that was used for the block check.
		if (data == null || !data.isCompatible(18))
 			data = connection.implConnection.createDataInstance(18,this);
		data.setData(18,source);
		hasValue = true;
	}

	public Clob getClob(BaseConnection connection,BaseExceptions exceptions) throws SQLException
	{
		return data.getClob(connection,exceptions);
	}

	public Clob getClob() throws SQLException
	{
		return data.getClob(connection,null);
	}

	public void setObjectSource(ClobBase source) throws SQLException
	{
		if (data == null || !data.isCompatible(20))
 			data = connection.implConnection.createDataInstance(20,this);
 		data.setData(20,source);
		hasValue = true;
	}
	
	public Date getDate(BaseExceptions exceptions) throws SQLException
	{
		// Date, time and timestamp getters without a length pass sqlType, not the block's own
		// type. The length overloads pass the length in that position instead.
		return data.getDate(sqlType, exceptions);
	}

	/**
	 * Return a Date representing the date in the format specified by the Calendar.
	 */
	public java.sql.Date getDateInCalendar(java.util.Calendar calendar, BaseExceptions exceptions) throws SQLException
	{
		return data.getDate(sqlType,calendar,exceptions);
	}
	
	public java.sql.Date getDate(int length, BaseExceptions exceptions) throws SQLException 
	{
		return data.getDate(length, exceptions);
	}
	
	public java.sql.Date getDateNoConvert()throws SQLException
	{
		return data.getDateNoConvert();
	}
	
	public double getDouble(BaseExceptions exceptions) throws SQLException
	{
		return data.getDouble(exceptions);
	}

	public double getDouble() throws SQLException
	{
		return data.getDoubleValue();
	}
	
	public void setDouble(double value) throws SQLException
	{
		if (data == null || !data.isCompatible(7)) data = connection.implConnection.createDataInstance(7,this);
		data.setDouble(value);
		hasValue = true;
	}

	public float getFloat(BaseExceptions exceptions) throws SQLException
	{
		return data.getFloat(exceptions);
	}
	
	public float getFloat() throws SQLException
	{
		return data.getFloatValue();
	}
	
	public void setFloat(float value) throws SQLException
	{
		if (data == null || !data.isCompatible(6)) data = connection.implConnection.createDataInstance(6,this);
		data.setFloat(value);
		hasValue = true;
	}
	
	public int getInt() throws SQLException
	{
		return data.getIntValue();
	}

	public int getInt(BaseExceptions exceptions) throws SQLException
	{
		return data.getInt(exceptions);
	}
	
	public void setInt(int value) throws SQLException
	{
		if (data == null || !data.isCompatible(4)) data = connection.implConnection.createDataInstance(4,this);
		data.setInt(value);
		hasValue = true;
	}
	
	public long getLong(BaseExceptions exceptions) throws SQLException
	{
		return data.getLong(exceptions);
	}

	public long getLong() throws SQLException
	{
		return data.getLongValue();
	}
	
	public void setLong(long value) throws SQLException
	{
		if (data == null || !data.isCompatible(5)) data = connection.implConnection.createDataInstance(5,this);
		data.setLong(value);
		hasValue = true;
	}
	
	public void setTypedBytes(byte[] source,int type) throws SQLException
	{
		// The caller's type code drives both the choice of block and setData, so the same bytes
		// can land in different block types.
		if (data == null || !data.isCompatible(type)) data = connection.implConnection.createDataInstance(type,this);
		data.setData(type,source);
		hasValue = true;
	}

	public void setTypedString(String source,int type) throws SQLException
	{
		if (data == null || !data.isCompatible(type)) data = connection.implConnection.createDataInstance(type,this);
		data.setData(type,source);
		hasValue = true;
	}

	public void setBytesRange(byte[] source, int offset, int length, boolean paddingAllowed, int suggestedType) throws SQLException
	{
		// offset, length and paddingAllowed are handed to the block, which does the range handling
		// for the suggested type.
		if (data == null || !data.isCompatible(suggestedType)) data = connection.implConnection.createDataInstance(suggestedType,this);
		data.setBytes(source,offset,length,paddingAllowed,suggestedType);
		hasValue = true;
	}

	public void setStringRange(String source, boolean paddingAllowed, int suggestedType) throws SQLException
	{
		if (data == null || !data.isCompatible(suggestedType)) data = connection.implConnection.createDataInstance(suggestedType,this);
		data.setString(source,paddingAllowed,suggestedType);
		hasValue = true;
	}

	// Return the value of the parameter converted to generic Java classes.
	public Object getObject() throws SQLException
	{
		// Returns null only for a missing block. A block set to NULL is still asked for its
		// object.
		if (data == null) return null;
		else return data.getObject();
	}

	public Object getObjectAs(int returnType, int dateTimeMode, BaseConnection targetCon, BaseExceptions exceptions) throws SQLException
	{
		// Passes sqlType along with the requested return type and date-time mode. Unlike
		// getObject, this needs a block to exist.
		return data.getObject(returnType,dateTimeMode,sqlType,targetCon,exceptions);
	}
	
	public short getShort(BaseExceptions exceptions) throws SQLException
	{
		return data.getShort(exceptions);
	}

	public short getShort() throws SQLException
	{
		return data.getShortNoConvert();
	}
	
	public void setShort(short value) throws SQLException
	{
		if (data == null || !data.isCompatible(3)) data = connection.implConnection.createDataInstance(3,this);
		data.setShort(value);
		hasValue = true;
	}

	public String getString(int length, BaseExceptions exceptions) throws SQLException
	{
		return data.getString(length, exceptions);
	}
	
	public String getStringNoConvert() throws SQLException
	{
		return data.getStringNoConvert();
	}

	public void setString(String value) throws SQLException
	{
		if (data == null || !data.isCompatible(10)) data = connection.implConnection.createDataInstance(10,this);
		data.setString(value);
		hasValue = true;
	}
	
	/**
	 * Return a Time representing the time in the format specified by the Calendar.
	 */
	public java.sql.Time getTimeInCalendar(java.util.Calendar calendar, BaseExceptions exceptions) throws SQLException
	{
		return data.getTime(sqlType,calendar,exceptions);
	}
	
	public java.sql.Time getTime(int length, BaseExceptions exceptions) throws SQLException 
	{
		return data.getTime(length, exceptions);
	}

	public Time getTime(BaseExceptions exceptions) throws SQLException 
	{
		return data.getTime(sqlType, exceptions);
	}

	public TimestampValue getTimestamp(BaseExceptions exceptions) throws SQLException
	{
		return data.getTimestamp(sqlType, exceptions);
	}

	public TimestampValue getTimestampWithCalendar(java.util.Calendar calendar, BaseExceptions exceptions) throws SQLException
	{
		return data.getTimestamp(sqlType,calendar,exceptions);
	}
	
	public TimestampValue getTimestamp(int length, BaseExceptions exceptions) throws SQLException
	{
		return data.getTimestamp(length,exceptions);
	}
	
	public Timestamp getTimestampValue(BaseExceptions exceptions) throws SQLException
	{
		return data.getSqlTimestamp(exceptions);
	}
	
	public Timestamp getTimestampInCalendar(Calendar calendar, BaseExceptions exceptions) throws SQLException
	{
		return data.getSqlTimestamp(calendar,exceptions);
	}
	
	public void setTimestamp(TimestampValue value) throws SQLException
	{
		if (data == null || !data.isCompatible(13)) data = connection.implConnection.createDataInstance(13,this);
		data.setData(13,value);
		hasValue = true;
	}
	
	public java.io.InputStream getUnicodeStream() throws SQLException
	{
		return data.getUnicodeStream(-1,connection,null);
	}

	public java.io.InputStream getUnicodeStream(int length,BaseConnection connection,BaseExceptions exceptions) throws SQLException
	{
		return data.getUnicodeStream(length,connection,exceptions);
	}

	public void setUnicodeStream(java.io.InputStream source) throws SQLException
	{
		if (data == null || !data.isCompatible(17)) data = connection.implConnection.createDataInstance(17,this);
		data.setData(17,source);
		hasValue = true;
	}
	
	public java.io.InputStream getRawStream() throws SQLException
	{
		return data.getBinaryStream();
	}
	
	public java.io.InputStream getRawStreamAt(int length,BaseConnection connection,BaseExceptions exceptions) throws SQLException
	{
		return data.getBinaryStream(length,connection,exceptions);
	}

	/**
	 * Integer.MAX_VALUE, the same value as MAX_SQL_TYPE, is what remains when no constructor or
	 * copy supplied a type. A scale of -1 likewise remains when none was given.
	 */
	public int sqlType = Integer.MAX_VALUE;
	public int scale = -1;
	/**
	 * Not returned by getPrecision, which reports 0 for every parameter, and not copied by
	 * copyFrom.
	 */
	public int precision;
	public java.util.Calendar calendar;
	public String name;
	/** SQL type name of a user-defined or REF parameter (setNull, registerOutParameter). */
	public String typeName;
	/**
	 * Consulted by createValue only when transliterator is null.
	 */
	public String transliteratorName;
	public com.ibm.fluidquery.googlebigqueryutil.BaseConverter transliterator;
	/**
	 * The typed value store. null means no block, which isNull treats as a null value and getType
	 * reports as 0.
	 */
	private BaseData data;
}
