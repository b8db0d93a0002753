/*
 * Holds a SMALLINT value as a primitive short with a separate isNull flag, and converts it to the
 * other JDBC getter types. Values arrive through setShort, setData, populate, loadFromCache or
 * read(), and each of these updates isNull and, except populate, clears the cache. write() and
 * read() exchange the null flag and then the short, in that order. Null values read as 0, false or
 * null, depending on the getter.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.math.BigDecimal;
import java.sql.SQLException;

public abstract class ShortBaseValue extends BaseData {

	private static String footprint = "$Revision$";

	protected short shortValue;

	public ShortBaseValue(BaseConnection connection, int dataType) {
		this.type = dataType;
		this.connection = connection;
	}

	/*
	 * Common implementations
	 */

	@Override
	public void populate(BaseData data) throws SQLException {
		super.populate(data);

		if (!isNull) {
			// A direct copy between short values avoids a conversion; any other BaseData is
			// converted through its getShort.
			if (data instanceof ShortBaseValue) {
				shortValue = ((ShortBaseValue) data).shortValue;
			} else {
				shortValue = data.getShort(connection.exceptions);
			}
		}
	}

	@Override
	public BaseData createValueCopy() throws SQLException {
		// The copy is a new DecimalData2, filled through setShort, or cleared when this value is
		// null.
		DecimalData2 copy = new DecimalData2(connection);
		if (isNull) {
			copy.clear();
		} else {
			copy.setShort(shortValue);
		}
		return copy;
	}

	@Override
	protected void loadFromCache() throws SQLException {
		// cache[0] must hold a Short or null; a null entry restores the SQL NULL state.
		Short cacheVal = (Short) cache[0];
		if (cacheVal == null) {
			isNull = true;
		} else {
			isNull = false;
			shortValue = cacheVal; // Auto-unbox.
		}
	}

	/*
	 * JDBC Data Support for SMALLINT Types
	 */

	@Override
	public void setShort(short s) throws SQLException {
		shortValue = s;
		isNull = false;
		cacheValid = false;
		cache = null;
	}

	@Override
	public void setData(int sqlType, Object obj) throws SQLException {
		if (obj == null) {
			isNull = true;
		} else {
			// A non-null object must be a Short; any other type throws ClassCastException.
			shortValue = (Short) obj;
			isNull = false;
		}
		cacheValid = false;
		cache = null;
	}

	@Override
	public void setNull(int nullType) throws SQLException {
		// Rejects types that isSupportedType refuses, before touching any state.
		if (!isSupportedType(nullType))
			throw new SQLException("It is a development-time error to specify this type to 'setNull' on this BaseData object.", "HY000");
		isNull = true;
		cacheValid = false;
		cache = null;
	}

	@Override
	public Object getObject() throws SQLException {
		if (isNull)
			return null;
		return new Short(shortValue);
	}

	@Override
	public BigDecimal getBigDecimal(BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return null;
		try {
			// Every short is exactly representable as a double, so the BigDecimal holds the exact
			// value.
			return new BigDecimal((double) shortValue);
		} catch (Exception e) {
			if(e instanceof SQLException) {
				throw (SQLException)e;
			} else {
				throw exceptions.createException(6024);
			}
		}
	}

	@Override
	public boolean getBoolean(BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return false;

		return shortValue != 0;
	}

	@Override
	public byte getByte(BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return 0;

		// Only -128..127 fit in a byte: -5 returns -5, while 200 throws error 6104.
		if (shortValue > Byte.MAX_VALUE || shortValue < Byte.MIN_VALUE) {
			throw exceptions.createException(6104);
		}
		return (byte) shortValue;
	}

	@Override
	public short getShort(BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return 0;

		return shortValue;
	}

	@Override
	public short getShortNoConvert() throws SQLException {
		return shortValue;
	}

	@Override
	public int getIntNoConvert() throws SQLException {
		return (int) shortValue;
	}
	
	@Override
	public int getInt(BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return 0;

		return (int) shortValue;
	}

	@Override
	public long getLong(BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return 0;

		return (long) shortValue;
	}

	@Override
	public float getFloat(BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return 0;

		return (float) shortValue;
	}

	@Override
	public double getDouble(BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return 0;
		
		return (double) shortValue;
	}

	@Override
	public String getString(int maxLen, BaseExceptions exceptions) throws SQLException {
		if (isNull)
			return null;

		String ret = null;
		// Values from 0 to 7000 and from -1000 to -1 come from the prebuilt string tables in
		// NumericStrings, indexed by the value or its negation; for example, -42 reads
		// NEGATIVE_STRINGS[42].
		if (shortValue >= 0 && shortValue <= 7000) {
			ret = NumericStrings.NON_NEGATIVE_STRINGS[shortValue];
		} else if (shortValue < 0 && shortValue >= -1000) {
			ret = NumericStrings.NEGATIVE_STRINGS[-shortValue];
		} else {
			try {
				// Values outside the table ranges, such as 12000, are formatted here and then cut
				// to maxLen characters.
				ret = String.valueOf(shortValue);
				if (maxLen != -1 && ret.length() > maxLen)
					ret = ret.substring(0, maxLen);
			} catch (Exception e) {
				if(e instanceof SQLException) {
					throw (SQLException)e;
				} else {
					throw exceptions.createException(6024);
				}
			} 
		}

		return ret;
	}

	/*
	 * Implementation of Internal and other Required Interfaces
	 */

	@Override
	public void write(ValueWriter out) throws SQLException {
		out.writeBoolean(isNull);
		// The null flag comes first and the short only for non-null values, matching what read()
		// expects.
		if (!isNull)
			out.writeShort(shortValue);
	}

	@Override
	public void read(ValueReader in) throws SQLException {
		isNull = in.readBoolean();
		if (!isNull)
			shortValue = in.readShort();
		cacheValid = false;
		cache = null;
	}
}
