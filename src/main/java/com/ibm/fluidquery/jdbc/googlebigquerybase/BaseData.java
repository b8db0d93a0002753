package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.BaseConverter;
import com.ibm.fluidquery.googlebigqueryutil.ConversionException;

import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Root of the value holders (*Data) of result set columns, parameters and rows. A holder keeps one
 * value of one internal type code (see toInternalType) and converts it on request to the JDBC
 * types; a conversion it does not support fails with error 6024. The subclasses override the
 * getters and setters of their type. A value may also be handed over unconverted in an Object
 * array (the first element is the value), which the subclass loads on first use; the subclasses
 * name that array and its flag in their own ways, and all of those names are declared here.
 */
public abstract class BaseData {

	private static String footprint = "$Revision$";

	/** Internal type code of the value; see toInternalType. */
	protected int type;

	/** True while the holder has no value (SQL NULL). */
	public boolean isNull = true;

	/** Connection the value belongs to; set by AbstractConnectionImpl.createDataInstance. */
	public BaseConnection connection;

	/** Connection given to the constructor of the typed holders. */
	protected BaseConnection s;

	// A value handed over unconverted, and whether it still has to be loaded.
	protected Object[] valueArray;
	protected boolean valueInArray;
	protected Object[] cache;
	protected boolean cached;
	protected boolean cacheValid;
	protected Object[] values;
	protected boolean valueLoaded;
	protected boolean loaded;
	protected Object[] params;
	protected boolean paramsLoaded;
	protected Object[] parameters;
	protected boolean dirty;
	protected Object[] parameterValues;
	protected boolean parameterPending;
	protected Object[] unboundValues;
	protected boolean hasUnboundValue;
	protected Object[] deferredValues;
	protected boolean hasDeferredValues;
	protected Object[] bindings;
	protected boolean bindingsPending;
	protected boolean bound;
	protected Object[] nativeData;
	protected boolean nativePending;

	/** Calendar of the value's time zone, if one was given. */
	protected Calendar calendar;

	/** Range limits for the narrowing conversions of decimal values. */
	protected static final BigDecimal byteMax = BigDecimal.valueOf(Byte.MAX_VALUE);
	protected static final BigDecimal byteMin = BigDecimal.valueOf(Byte.MIN_VALUE);
	protected static final BigDecimal shortMax = BigDecimal.valueOf(Short.MAX_VALUE);
	protected static final BigDecimal shortMin = BigDecimal.valueOf(Short.MIN_VALUE);
	protected static final BigDecimal intMax = BigDecimal.valueOf(Integer.MAX_VALUE);
	protected static final BigDecimal intMin = BigDecimal.valueOf(Integer.MIN_VALUE);
	protected static final BigDecimal longMax = BigDecimal.valueOf(Long.MAX_VALUE);
	protected static final BigDecimal longMin = BigDecimal.valueOf(Long.MIN_VALUE);

	/////////////////////////////////////////////////////////////////
	// Type codes
	/////////////////////////////////////////////////////////////////

	/** Internal type code of an SQL type (java.sql.Types): the holder that best fits it. */
	public static int toInternalType(int sqlType) {
		switch (sqlType) {
			case Types.TINYINT: return 1;
			case Types.BINARY:
			case Types.VARBINARY: return 2;
			case Types.SMALLINT: return 3;
			case Types.INTEGER: return 4;
			case Types.BIGINT: return 5;
			case Types.REAL: return 6;
			case Types.FLOAT:
			case Types.DOUBLE: return 7;
			case Types.NUMERIC:
			case Types.DECIMAL: return 8;
			case Types.BIT:
			case Types.BOOLEAN: return 9;
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.NCHAR:
			case Types.NVARCHAR: return 10;
			case Types.DATE: return 11;
			case Types.TIME:
			case Types.TIME_WITH_TIMEZONE: return 12;
			case Types.TIMESTAMP:
			case Types.TIMESTAMP_WITH_TIMEZONE: return 13;
			case Types.LONGVARBINARY: return 14;
			case Types.LONGVARCHAR:
			case Types.LONGNVARCHAR: return 15;
			case Types.BLOB: return 19;
			case Types.CLOB:
			case Types.NCLOB: return 20;
			case Types.ARRAY: return 22;
			default: return 21;
		}
	}

	/** Internal type code of a Java value. */
	public static int internalTypeOf(Object value) {
		if (value instanceof Byte) return 1;
		if (value instanceof byte[]) return 2;
		if (value instanceof Short) return 3;
		if (value instanceof Integer) return 4;
		if (value instanceof Long) return 5;
		if (value instanceof Float) return 6;
		if (value instanceof Double) return 7;
		if (value instanceof BigDecimal) return 8;
		if (value instanceof Boolean) return 9;
		if (value instanceof String) return 10;
		if (value instanceof Date) return 11;
		if (value instanceof Time) return 12;
		if (value instanceof Timestamp || value instanceof TimestampValue) return 13;
		if (value instanceof InputStream) return 14;
		if (value instanceof Reader) return 18;
		if (value instanceof Blob) return 19;
		if (value instanceof Clob) return 20;
		if (value instanceof java.sql.Array) return 22;
		return 21;
	}

	/**
	 * Internal type code for a value to be stored as the given SQL type: streams keep their kind
	 * (an InputStream for character data is an ASCII stream), a value of no definite SQL type
	 * (NULL, OTHER, JAVA_OBJECT, or none requested: ParameterValue.MAX_SQL_TYPE) gets the code of
	 * its Java class.
	 */
	public static int internalTypeFor(Object value, int sqlType) {
		int code = toInternalType(sqlType);
		if (value instanceof InputStream)
			return (code == 10 || code == 15 || code == 20) ? 16 : 14;
		if (value instanceof Reader)
			return 18;
		if (sqlType == Types.NULL || sqlType == Types.OTHER || sqlType == Types.JAVA_OBJECT
				|| sqlType == ParameterValue.MAX_SQL_TYPE)
			return value == null ? code : internalTypeOf(value);
		return code;
	}

	/** Java class of the values of an SQL type. */
	private static Class<?> javaClassOf(int sqlType) {
		switch (toInternalType(sqlType)) {
			case 1: case 3: case 4: return Integer.class;
			case 2: case 14: return byte[].class;
			case 5: return Long.class;
			case 6: return Float.class;
			case 7: return Double.class;
			case 8: return BigDecimal.class;
			case 9: return Boolean.class;
			case 10: case 15: return String.class;
			case 11: return Date.class;
			case 12: return Time.class;
			case 13: return Timestamp.class;
			case 19: return Blob.class;
			case 20: return Clob.class;
			case 22: return java.sql.Array.class;
			default: return Object.class;
		}
	}

	/** Fully qualified name of the Java class of an SQL type's values (getColumnClassName). */
	public static String getClassName(int sqlType) {
		Class<?> c = javaClassOf(sqlType);
		return c == byte[].class ? "[B" : c.getName();
	}

	/** Internal type code of the Java values an array of the given SQL type holds. */
	public static int getJavaType(int sqlType) {
		return toInternalType(sqlType);
	}

	/** An array of the Java class of the given SQL type. */
	public static Object[] newArray(int sqlType, int size) {
		return (Object[]) Array.newInstance(javaClassOf(sqlType), size);
	}

	/**
	 * Display size, precision, scale and data kind (the internal code) of an SQL type; -1 where
	 * the type has no fixed value.
	 */
	public static int[] getTypeInfo(int sqlType) {
		int kind = toInternalType(sqlType);
		switch (kind) {
			case 1: return new int[] { 4, 3, 0, kind };
			case 3: return new int[] { 6, 5, 0, kind };
			case 4: return new int[] { 11, 10, 0, kind };
			case 5: return new int[] { 20, 19, 0, kind };
			case 6: return new int[] { 13, 7, 0, kind };
			case 7: return new int[] { 22, 15, 0, kind };
			case 9: return new int[] { 1, 1, 0, kind };
			case 11: return new int[] { 10, 10, 0, kind };
			case 12: return new int[] { 8, 8, 0, kind };
			case 13: return new int[] { 29, 29, 9, kind };
			default: return new int[] { -1, -1, -1, kind };
		}
	}

	/** How values of an SQL type are compared: 0 numbers, 1 text, 2 dates and times, 3 bytes. */
	public static int compareType(int sqlType) {
		switch (toInternalType(sqlType)) {
			case 1: case 3: case 4: case 5: case 6: case 7: case 8: case 9: return 0;
			case 11: case 12: case 13: return 2;
			case 2: case 14: return 3;
			default: return 1;
		}
	}

	/**
	 * Compares two values in the way compareType gives; a null value comes before any other.
	 * Text is compared with the collation when there is one.
	 */
	public static int compare(BaseData a, BaseData b, int compareType, java.text.Collator collation,
			BaseExceptions exceptions) throws SQLException {
		if (a.isNull() || b.isNull())
			return a.isNull() ? (b.isNull() ? 0 : -1) : 1;
		switch (compareType) {
			case 0:
				return a.getBigDecimal(exceptions).compareTo(b.getBigDecimal(exceptions));
			case 2:
				return Long.compare(a.getTimestamp(13, exceptions).getMillis(), b.getTimestamp(13, exceptions).getMillis()) != 0
					? Long.compare(a.getTimestamp(13, exceptions).getMillis(), b.getTimestamp(13, exceptions).getMillis())
					: Integer.compare(a.getTimestamp(13, exceptions).getNanos(), b.getTimestamp(13, exceptions).getNanos());
			case 3: {
				byte[] x = a.getBytes(-1, (BaseConverter) null, exceptions);
				byte[] y = b.getBytes(-1, (BaseConverter) null, exceptions);
				for (int i = 0; i < Math.min(x.length, y.length); i++)
					if (x[i] != y[i])
						return (x[i] & 0xFF) - (y[i] & 0xFF);
				return x.length - y.length;
			}
			default: {
				String x = a.getString(-1, exceptions), y = b.getString(-1, exceptions);
				return collation != null ? collation.compare(x, y) : x.compareTo(y);
			}
		}
	}

	/**
	 * Moves a date or time between the default time zone and the calendar's: with toCalendar the
	 * wall-clock value is taken as the calendar zone's, otherwise the other way round. A null
	 * calendar leaves the value as it is.
	 */
	private static long shift(long millis, Calendar cal, boolean toCalendar) {
		if (cal == null)
			return millis;
		int calOffset = cal.getTimeZone().getOffset(millis);
		int localOffset = TimeZone.getDefault().getOffset(millis);
		return toCalendar ? millis + localOffset - calOffset : millis + calOffset - localOffset;
	}

	public static Date adjustForCalendar(Date date, Calendar cal, boolean toCalendar) {
		return (date == null || cal == null) ? date : new Date(shift(date.getTime(), cal, toCalendar));
	}

	public static Time adjustForCalendar(Time time, Calendar cal, boolean toCalendar) {
		return (time == null || cal == null) ? time : new Time(shift(time.getTime(), cal, toCalendar));
	}

	/////////////////////////////////////////////////////////////////
	// Conversion helpers of the subclasses
	/////////////////////////////////////////////////////////////////

	/** The string's bytes in the converter's encoding, or the platform's without a converter. */
	protected static byte[] toBytes(String value, BaseConverter converter, BaseExceptions exceptions)
			throws SQLException {
		if (converter == null)
			return value.getBytes();
		try {
			return converter.encodeString(value);
		} catch (ConversionException e) {
			throw exceptions.mapException(e);
		}
	}

	protected static double toDouble(BigDecimal value) {
		return value.doubleValue();
	}

	protected static double toDouble(String value) {
		return Double.parseDouble(value.trim());
	}

	protected static long toLong(String value) {
		return Long.parseLong(value.trim());
	}

	protected static String longToString(long value) {
		return Long.toString(value);
	}

	/** The double as text, built in buf when it fits. */
	protected static String formatDouble(double value, char[] buf) {
		String text = Double.toString(value);
		if (text.length() > buf.length)
			return text;
		text.getChars(0, text.length(), buf, 0);
		return new String(buf, 0, text.length());
	}

	/** Error 6024 (unsupported conversion) from the given factory, or the connection's. */
	protected SQLException conversionError(BaseExceptions exceptions) {
		if (exceptions == null && connection != null)
			exceptions = connection.exceptions;
		return exceptions != null ? exceptions.createException(6024)
			: new SQLException("Unsupported data conversion.", "HY000");
	}

	/////////////////////////////////////////////////////////////////
	// State
	/////////////////////////////////////////////////////////////////

	/** Called once the connection is set, before the holder is used. */
	public void initialize() {
	}

	public int getType() {
		return type;
	}

	public boolean isNull() {
		return isNull;
	}

	/** True if the type code is one this holder can be set to null as. */
	protected boolean isSupportedType(int sqlType) {
		return true;
	}

	/** True if a parameter of the given type can take this holder's value. */
	public boolean isCompatible(int sqlType) {
		return isSupportedType(sqlType);
	}

	public void setNull() throws SQLException {
		setNull(type);
	}

	public void setNull(int sqlType) throws SQLException {
		isNull = true;
	}

	public void setToNull() throws SQLException {
		setNull(type);
	}

	public void clear() {
		isNull = true;
	}

	public void clearData() {
		clear();
	}

	public void clearToNull() {
		clear();
	}

	public void clearValue() {
		clear();
	}

	public void reset() {
		clear();
	}

	/** Copies the null state of src; subclasses copy the value. */
	public void populate(BaseData src) throws SQLException {
		isNull = src.isNull();
	}

	/** A new holder of the same type with the same value. */
	public BaseData createValueCopy() throws SQLException {
		BaseData copy = connection.implConnection.createDataInstance(type, NullColumnType.INSTANCE);
		copy.populate(this);
		return copy;
	}

	// Loading of a value handed over unconverted
	protected void loadFromArray() throws SQLException {
	}

	protected void loadBindings() throws SQLException {
	}

	protected void loadFromCache() throws SQLException {
	}

	protected void loadFromParameter() throws SQLException {
	}

	protected void loadValue() throws SQLException {
	}

	protected void bindValue() throws SQLException {
	}

	protected void parseValue() throws SQLException {
	}

	/** Releases what the holder keeps open when a conversion fails; returns the error to throw. */
	protected SQLException cleanupOnError(BaseExceptions exceptions) throws SQLException {
		return conversionError(exceptions);
	}

	protected SQLException closeLob(BaseExceptions exceptions) throws SQLException {
		return conversionError(exceptions);
	}

	protected SQLException closeStream(BaseExceptions exceptions) throws SQLException {
		return conversionError(exceptions);
	}

	public boolean isBinaryType() {
		return false;
	}

	public boolean isCharacterType() {
		return false;
	}

	public boolean isStreamable() {
		return false;
	}

	public boolean isStreamBacked() {
		return false;
	}

	/** Whether the value is held as a Java object (ObjectData) rather than as decoded data. */
	public boolean isObjectBacked() {
		return false;
	}

	public boolean supportsStreaming() {
		return false;
	}

	public boolean isZoneAware() {
		return false;
	}

	public void setZoneAware(boolean zoneAware) {
	}

	public void setWrapStreams(boolean wrap) {
	}

	public void setWrapping(boolean wrap) {
	}

	public void setBufferReads(boolean buffer) {
	}

	public int getLength() {
		return -1;
	}

	public void setLength(int length) {
	}

	public int getScale() {
		return 0;
	}

	public void setScale(int scale) {
	}

	public boolean getHasDate() {
		return false;
	}

	public void setHasDate(boolean hasDate) {
	}

	public long computeChecksum(ColumnInfo column, java.util.zip.Checksum checksum, long seed) {
		return seed;
	}

	/////////////////////////////////////////////////////////////////
	// Setters
	/////////////////////////////////////////////////////////////////

	public void setData(int type, Object value) throws SQLException {
		throw conversionError(null);
	}

	public void setData(Object value) throws SQLException {
		setData(internalTypeOf(value), value);
	}

	public void setBoolean(boolean value) throws SQLException {
		setData(9, Boolean.valueOf(value));
	}

	public void setByte(byte value) throws SQLException {
		setData(1, Byte.valueOf(value));
	}

	public void setShort(short value) throws SQLException {
		setData(3, Short.valueOf(value));
	}

	public void setInt(int value) throws SQLException {
		setData(4, Integer.valueOf(value));
	}

	public void setLong(long value) throws SQLException {
		setData(5, Long.valueOf(value));
	}

	public void setFloat(float value) throws SQLException {
		setData(6, Float.valueOf(value));
	}

	public void setDouble(double value) throws SQLException {
		setData(7, Double.valueOf(value));
	}

	public void setString(String value) throws SQLException {
		setData(10, value);
	}

	public void setString(String value, int length) throws SQLException {
		setString(value);
	}

	public void setString(String value, boolean trim, int length) throws SQLException {
		setString(value);
	}

	public void setStringData(String value, boolean trim, int length) throws SQLException {
		setString(value);
	}

	public void setTimeString(String value, boolean trim, int length) throws SQLException {
		setString(value);
	}

	public void setBytes(byte[] value) throws SQLException {
		setData(2, value);
	}

	public void setBytes(byte[] value, int length) throws SQLException {
		setBytes(value);
	}

	public void setBytes(byte[] value, int index, int type) throws SQLException {
		throw conversionError(null);
	}

	public void setBytesWithLength(byte[] value, int offset, int length) throws SQLException {
		throw conversionError(null);
	}

	/** Sets the value from raw bytes; the holders of raw date and time values override it. */
	public void setRawData(byte[] value, int offset, int length, boolean flag, int type) {
	}

	public void setTime(Time value) throws SQLException {
		setData(12, value);
	}

	public void setTimestamp(TimestampValue value) throws SQLException {
		setData(13, value);
	}

	/**
	 * Sets a binary date and time value of the given length and scale (BinaryData4 overrides it);
	 * other holders take no such value.
	 */
	public void setBytes(byte[] value, int length, int scale, boolean zoneAware, int type) {
	}

	/** Sets a binary time value of the given length and scale (BinaryTimeBaseData overrides it). */
	public void setBinaryTime(byte[] value, int length, int scale, boolean hasDate, int type) {
	}

	private static final long[] unitsPerSecond = { 1L, 10L, 100L, 1000L, 10000L, 100000L, 1000000L,
			10000000L, 100000000L, 1000000000L };

	/**
	 * Decodes the time of day of the binary date and time formats: length bytes from offset hold,
	 * least significant first, the count of 10^-scale second units since midnight. The seconds go
	 * to fields[1], the fraction in nanoseconds to fields[2]; with scale 3, 3661001 gives 3661 and
	 * 1000000.
	 */
	protected static void decodeField(int offset, int length, int[] fields, int scale, byte[] data) {
		long units = 0;
		for (int i = length - 1; i >= 0; i--) {
			units = (units << 8) | (data[offset + i] & 0xFF);
		}
		long perSecond = unitsPerSecond[scale];
		fields[1] = (int) (units / perSecond);
		fields[2] = (int) ((units % perSecond) * (1000000000L / perSecond));
	}

	/**
	 * Decodes the date of the binary date and time formats: length bytes from offset hold, least
	 * significant first, the count of days since 1 January of year 1. fields[0] gets that count
	 * plus one, the day of month to set in January of year 1.
	 */
	protected static void decodeField(int offset, int length, int[] fields, byte[] data) {
		int days = 0;
		for (int i = length - 1; i >= 0; i--) {
			days = (days << 8) | (data[offset + i] & 0xFF);
		}
		fields[0] = days + 1;
	}

	public void setBinaryStream(InputStream value) throws SQLException {
		setData(14, value);
	}

	public void setStream(InputStream value) throws SQLException {
		setBinaryStream(value);
	}

	public void setLob(LobStorage value) throws SQLException {
		throw conversionError(null);
	}

	public void setScaledDecimal(com.ibm.fluidquery.googlebigqueryutil.ScaledDecimal value) throws SQLException {
		throw conversionError(null);
	}

	/////////////////////////////////////////////////////////////////
	// Getters
	/////////////////////////////////////////////////////////////////

	public abstract Object getObject() throws SQLException;

	/** The value as an object of the given internal type. */
	public Object getObject(int targetType, int maxLength, int scale, BaseConnection connection,
			BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return null;
		switch (targetType) {
			case 1: return Byte.valueOf(getByte(exceptions));
			case 3: return Short.valueOf(getShort(exceptions));
			case 4: return Integer.valueOf(getInt(exceptions));
			case 5: return Long.valueOf(getLong(exceptions));
			case 6: return Float.valueOf(getFloat(exceptions));
			case 7: return Double.valueOf(getDouble(exceptions));
			case 8: return getBigDecimal(exceptions);
			case 9: return Boolean.valueOf(getBoolean(exceptions));
			case 10: case 15: return getString(maxLength, exceptions);
			case 11: return getDate(targetType, exceptions);
			case 12: return getTime(targetType, exceptions);
			case 13: return getTimestamp(targetType, exceptions).toTimestamp();
			case 2: case 14: return getBytes(maxLength, (BaseConverter) null, exceptions);
			case 19: return getBlob(connection, exceptions);
			case 20: return getClob(connection, exceptions);
			case 22:
				// only array data is an array
				if (this instanceof AbstractArrayData)
					return new BaseArray(connection, (AbstractArrayData) this);
				throw conversionError(exceptions);
			default: return getObject();
		}
	}

	public String getString(int maxLength, BaseExceptions exceptions) throws SQLException {
		throw conversionError(exceptions);
	}

	public String getStringNoConvert() throws SQLException {
		return getString(-1, null);
	}

	public boolean getBoolean(BaseExceptions exceptions) throws SQLException {
		throw conversionError(exceptions);
	}

	public byte getByte(BaseExceptions exceptions) throws SQLException {
		throw conversionError(exceptions);
	}

	public short getShort(BaseExceptions exceptions) throws SQLException {
		throw conversionError(exceptions);
	}

	public int getInt(BaseExceptions exceptions) throws SQLException {
		throw conversionError(exceptions);
	}

	public long getLong(BaseExceptions exceptions) throws SQLException {
		throw conversionError(exceptions);
	}

	public float getFloat(BaseExceptions exceptions) throws SQLException {
		throw conversionError(exceptions);
	}

	public double getDouble(BaseExceptions exceptions) throws SQLException {
		throw conversionError(exceptions);
	}

	public BigDecimal getBigDecimal(BaseExceptions exceptions) throws SQLException {
		throw conversionError(exceptions);
	}

	/** The value as a BigDecimal with the given scale (half-up rounding). */
	public BigDecimal toBigDecimal(int scale, BaseExceptions exceptions) throws SQLException {
		BigDecimal value = getBigDecimal(exceptions);
		return value == null ? null : value.setScale(scale, java.math.RoundingMode.HALF_UP);
	}

	public BigDecimal bigDecimalValue() throws SQLException {
		return getBigDecimal(null);
	}

	public com.ibm.fluidquery.googlebigqueryutil.ScaledDecimal getScaledDecimal(BaseExceptions exceptions)
			throws SQLException {
		throw conversionError(exceptions);
	}

	public boolean getBooleanValue() throws SQLException {
		return getBoolean(null);
	}

	public int getIntValue() throws SQLException {
		return getInt(null);
	}

	public int getIntNoConvert() throws SQLException {
		return getInt(null);
	}

	public short getShortNoConvert() throws SQLException {
		return getShort(null);
	}

	public long getLongValue() throws SQLException {
		return getLong(null);
	}

	public float getFloatValue() throws SQLException {
		return getFloat(null);
	}

	public double getDoubleValue() throws SQLException {
		return getDouble(null);
	}

	public Date getDate(int targetType, BaseExceptions exceptions) throws SQLException {
		throw conversionError(exceptions);
	}

	public Date getDate(int targetType, Calendar cal, BaseExceptions exceptions) throws SQLException {
		return adjustForCalendar(getDate(targetType, exceptions), cal, true);
	}

	public Date getDateNoConvert() throws SQLException {
		return getDate(11, null);
	}

	public Time getTime(int targetType, BaseExceptions exceptions) throws SQLException {
		throw conversionError(exceptions);
	}

	public Time getTime(int targetType, Calendar cal, BaseExceptions exceptions) throws SQLException {
		return adjustForCalendar(getTime(targetType, exceptions), cal, true);
	}

	public Time getTimeNoConvert() throws SQLException {
		return getTime(12, null);
	}

	public TimestampValue getTimestamp(int targetType, BaseExceptions exceptions) throws SQLException {
		throw conversionError(exceptions);
	}

	public TimestampValue getTimestamp(int targetType, Calendar cal, BaseExceptions exceptions) throws SQLException {
		TimestampValue value = getTimestamp(targetType, exceptions);
		return (value == null || cal == null) ? value : TimestampValue.withCalendar(value, cal);
	}

	/** The value as a java.sql.Timestamp, or null for SQL NULL. */
	public Timestamp getSqlTimestamp(BaseExceptions exceptions) throws SQLException {
		return isNull ? null : getTimestamp(13, exceptions).toTimestamp();
	}

	/** The value as a java.sql.Timestamp in the time zone of the calendar, or null for SQL NULL. */
	public Timestamp getSqlTimestamp(Calendar cal, BaseExceptions exceptions) throws SQLException {
		return isNull ? null : getTimestamp(13, cal, exceptions).toTimestamp();
	}

	public TimestampValue getTimestampNoConvert() throws SQLException {
		return getTimestamp(13, null);
	}

	public byte[] getBytes(int maxLength, BaseConverter converter, BaseExceptions exceptions) throws SQLException {
		throw conversionError(exceptions);
	}

	public byte[] getBytesNoConvert() throws SQLException {
		return getBytes(-1, (BaseConverter) null, null);
	}

	public byte[] getBytesCopy() throws SQLException {
		return getBytesNoConvert();
	}

	public byte[] getRawBytes() throws SQLException {
		return getBytesNoConvert();
	}

	public byte[] getByteArray() throws SQLException {
		return getBytesNoConvert();
	}

	public byte[] copyBytes() throws SQLException {
		return getBytesNoConvert();
	}

	public InputStream getAsciiStream(int maxLength, BaseConnection connection, BaseExceptions exceptions)
			throws SQLException {
		throw conversionError(exceptions);
	}

	public InputStream getAsciiStream(int maxLength, BaseConnection connection, BaseExceptions exceptions,
			boolean flag) throws SQLException {
		return getAsciiStream(maxLength, connection, exceptions);
	}

	public InputStream getBinaryStream() throws SQLException {
		return getBinaryStream(-1, connection, null);
	}

	public InputStream getBinaryStream(int maxLength, BaseConnection connection, BaseExceptions exceptions)
			throws SQLException {
		throw conversionError(exceptions);
	}

	public InputStream getBinaryStream(int maxLength, BaseConnection connection, BaseExceptions exceptions,
			boolean direct) throws SQLException {
		// direct: the bytes as they are, not their text
		return direct ? getBinaryStreamDirect(maxLength, connection, exceptions)
				: getBinaryStream(maxLength, connection, exceptions);
	}

	public InputStream getBinaryStreamDecoded(int maxLength, BaseConnection connection, BaseExceptions exceptions,
			boolean flag) throws SQLException {
		return getBinaryStream(maxLength, connection, exceptions, flag);
	}

	public InputStream getBinaryStreamDirect(int maxLength, BaseConnection connection, BaseExceptions exceptions)
			throws SQLException {
		return getBinaryStream(maxLength, connection, exceptions);
	}

	public InputStream getBinaryStreamDirectDecoded(int maxLength, BaseConnection connection,
			BaseExceptions exceptions, boolean flag) throws SQLException {
		return getBinaryStream(maxLength, connection, exceptions, flag);
	}

	public InputStream getBinaryStreamValue() throws SQLException {
		return getBinaryStream();
	}

	public InputStream getInputStream(int maxLength, BaseConnection connection, BaseExceptions exceptions)
			throws SQLException {
		return getBinaryStream(maxLength, connection, exceptions);
	}

	public InputStream openBinaryStream(int maxLength, BaseConnection connection, BaseExceptions exceptions)
			throws SQLException {
		return getBinaryStream(maxLength, connection, exceptions);
	}

	public InputStream openBinaryStreamFlagged(int maxLength, BaseConnection connection,
			BaseExceptions exceptions, boolean flag) throws SQLException {
		return getBinaryStream(maxLength, connection, exceptions, flag);
	}

	public InputStream openStream(int maxLength, BaseConnection connection, BaseExceptions exceptions)
			throws SQLException {
		return getAsciiStream(maxLength, connection, exceptions);
	}

	public InputStream openStreamFlagged(int maxLength, BaseConnection connection, BaseExceptions exceptions,
			boolean flag) throws SQLException {
		return getAsciiStream(maxLength, connection, exceptions, flag);
	}

	/** The value as a stream of UTF-16 bytes (ResultSet.getUnicodeStream). */
	public InputStream getUnicodeStream(int maxLength, BaseConnection connection, BaseExceptions exceptions)
			throws SQLException {
		throw conversionError(exceptions);
	}

	public Reader getCharacterStream(int maxLength, BaseConnection connection, BaseExceptions exceptions)
			throws SQLException {
		throw conversionError(exceptions);
	}

	public Reader getCharacterStream(int maxLength, BaseConnection connection, BaseExceptions exceptions,
			boolean flag) throws SQLException {
		return getCharacterStream(maxLength, connection, exceptions);
	}

	public Reader getCharacterStreamDecoded(int maxLength, BaseConnection connection, BaseExceptions exceptions,
			boolean flag) throws SQLException {
		return getCharacterStream(maxLength, connection, exceptions, flag);
	}

	public Blob getBlob() throws SQLException {
		return getBlob(connection, null);
	}

	public Blob getBlob(BaseConnection connection, BaseExceptions exceptions) throws SQLException {
		throw conversionError(exceptions);
	}

	public Blob resolveBlob(BaseConnection connection, BaseExceptions exceptions) throws SQLException {
		return getBlob(connection, exceptions);
	}

	public Clob getClob(BaseConnection connection, BaseExceptions exceptions) throws SQLException {
		throw conversionError(exceptions);
	}

	/////////////////////////////////////////////////////////////////
	// Row I/O (TempFileRowStore)
	/////////////////////////////////////////////////////////////////

	public void write(ValueWriter out) throws SQLException {
		throw conversionError(null);
	}

	public void read(ValueReader in) throws SQLException {
		throw conversionError(null);
	}
}
