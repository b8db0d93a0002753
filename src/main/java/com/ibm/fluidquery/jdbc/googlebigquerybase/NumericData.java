package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * This is the base class for numeric data. Its value is accessed through a BigDecimal.
 */
public abstract class NumericData extends BinaryData {
	/**
	 * This is stored for callers only. None of the conversions below check values against
	 * precision or scale.
	 */
	final int precision; // the precision (as passed in into the ctor)

	final int scale; // the scale (as passed in into the ctor)

	/**
	 * The constructor. This constructor should be called only by subclasses.
	 * 
	 * @param c
	 *            the parent connection object.
	 * @param inType
	 *            the type of data.
	 * @param inPrecision
	 *            the precision of this buffer (if applicable).
	 * @param inScale
	 *            the scale of this buffer (if applicable).
	 */
	public NumericData(BaseConnection c, int inType, int inMax, int inPrecision, int inScale) {
		super(c, inType, inMax);
		this.precision = inPrecision;
		this.scale = inScale;
	}

	/**
	 * Set the buffer as a null value. It is a development-time error to specify a type other than this buffer's type.
	 */
	@Override
	public void setNull(int inType) throws SQLException {
		// Check that the given type matches this buffer's type.
		if (type != inType) {
			// Only this buffer's own type is accepted, so a numeric buffer never changes type
			// through setNull.
			throw new SQLException(
					"It is a development-time error to specify this type to 'setNull' on this BaseData object.",
					"HY000");
		}

		// Set the buffer to null, and we're done.
		isNull = true;
		// The stored numeric value is kept. Only the isNull flag marks the buffer as null.
		hasUnboundValue = false;
		unboundValues = null;
	}

	/**
	 * Clear the unbound value in this buffer. It is always valid to call this method on this class.
	 */
	@Override
	public void clearValue() {
		isNull = true;
		hasUnboundValue = false;
		unboundValues = null;
	}

	/**
	 * Returns the contained data. This method returns the data in an object form. If you would like the data in the
	 * strong form, call the access methods to convert the data to the desired type (e.g. toString).
	 * 
	 * @see #getBigDecimal
	 */
	@Override
	public Object getObject() throws SQLException {
		if (isNull) {
			return null;
		} else {
			return toBigDecimal();
		}
	}

	/**
	 * Provides access to a BigDecimal representation of this buffer.
	 * 
	 * @return a BigDecimal equivalent of this buffer.
	 */
	@Override
	public BigDecimal bigDecimalValue() throws SQLException {
		return toBigDecimal();
	}

	/**
	 * Returns this buffer as a BigDecimal. Returns null a null value. Throws if the value in this buffer cannot be
	 * represented as a BigDecimal.
	 * 
	 * @return this buffer's value as a BigDecimal.
	 */
	@Override
	public BigDecimal getBigDecimal(
	/*----------------*/BaseExceptions s) throws SQLException {
		if (isNull) {
			return null;
		}

		return toBigDecimal();
	}

	/**
	 * Returns this buffer as a boolean. Returns false if this buffer is null. A boolean will be returned by the
	 * following rules:<br>
	 * <br>
	 * true is returned if the value in the buffer is not zero; otherwise false is returned.<br>
	 * 
	 * @param s
	 *            the error-reporting BaseExceptions object.
	 * 
	 * @return this buffer's value as a boolean.
	 */
	@Override
	public boolean getBoolean(
	/*----------------------*/BaseExceptions s) throws SQLException {
		if (isNull) {
			return false;
		}

		// The check goes through double. A nonzero value too small for double, such as 1E-400,
		// rounds to 0 and returns false.
		return (toBigDecimal().doubleValue() != 0.0);
	}

	/**
	 * Returns this buffer as a byte. Returns 0 if this buffer is null. Throws if the value in this buffer cannot be
	 * represented as a byte.
	 * 
	 * @return this buffer's value as a byte if this buffer is not null.
	 */
	@Override
	public byte getByte(
	/*----------------*/BaseExceptions s) throws SQLException {
		if (isNull) {
			return (byte) 0;
		}

		BigDecimal bd = toBigDecimal();

		// The range is checked before narrowing because byteValue silently wraps. For example, 300
		// would become 44 instead of raising 6104.
		if ((bd.compareTo(byteMax) <= 0) && (bd.compareTo(byteMin) >= 0)) {
			// Any fraction is dropped, so 12.9 returns 12.
			return bd.byteValue();
		} else {
			throw s.createException(6104); // overflow
		}
	}

	/**
	 * Returns this buffer as a short. Returns 0 if this buffer is null. Throws if the value in this buffer cannot be
	 * represented as a short.
	 * 
	 * @return this buffer's value as a short if this buffer is not null.
	 */
	@Override
	public short getShort(
	/*------------------*/BaseExceptions s) throws SQLException {
		if (isNull) {
			return (short) 0;
		}

		BigDecimal bd = toBigDecimal();

		// shortValue wraps as well, so 40000 without this check would become -25536.
		if ((bd.compareTo(shortMax) <= 0) && (bd.compareTo(shortMin) >= 0)) {
			return bd.shortValue();
		} else {
			throw s.createException(6104); // overflow
		}
	}

	/**
	 * Returns this buffer as a int. Returns 0 if this buffer is null. Throws if the value in this buffer cannot be
	 * represented as a int.
	 * 
	 * @return this buffer's value as a int if this buffer is not null.
	 */
	@Override
	public int getInt(
	/*--------------*/BaseExceptions s) throws SQLException {
		if (isNull) {
			return 0;
		}

		BigDecimal bd = toBigDecimal();

		// Check for overflow and return the value if there's no overflow.
		if ((bd.compareTo(intMax) <= 0) && (bd.compareTo(intMin) >= 0)) {
			// Any fraction is truncated toward zero, so -3.7 returns -3.
			return bd.intValue();
		} else {
			throw s.createException(6104); // overflow
		}
	}

	/**
	 * Returns this buffer as a long. Returns 0 if this buffer is null. Throws if the value in this buffer cannot be
	 * represented as a long.
	 * 
	 * @return this buffer's value as a long if this buffer is not null.
	 */
	@Override
	public long getLong(BaseExceptions s) throws SQLException {
		if (isNull) {
			return 0;
		}

		BigDecimal bd = toBigDecimal();

		// longValue keeps only the low 64 bits. The bounds check turns anything larger into error
		// 6104.
		if ((bd.compareTo(longMax) <= 0) && (bd.compareTo(longMin) >= 0)) {
			return bd.longValue();
		} else {
			throw s.createException(6104); // overflow
		}
	}

	/**
	 * Returns this buffer as a float. Returns 0 if this buffer is null. Throws if the value in this buffer cannot be
	 * represented as a float.
	 * 
	 * @return this buffer's value as a float if this buffer is not null.
	 */
	@Override
	public float getFloat(BaseExceptions s) throws SQLException {
		if (isNull) {
			return (float) 0;
		}

		BigDecimal bd = toBigDecimal();

		// Note: It is possible that parsing into a BigDecimal might not
		// necessarily throw, but parsing
		// into this particular primitive could.
		float rc = bd.floatValue();

		// floatValue returns infinity for magnitudes beyond Float.MAX_VALUE instead of throwing,
		// so infinity is treated as overflow. Tiny values quietly become 0.
		if ((rc == Float.POSITIVE_INFINITY) ||
				(rc == Float.NEGATIVE_INFINITY)) {
			throw s.createException(6104); // overflow

		} else {
			return rc;
		}
	}

	/**
	 * Returns this buffer as a double. Returns 0 if this buffer is null. Throws if the value in this buffer cannot be
	 * represented as a double.
	 * 
	 * @return this buffer's value as a double if this buffer is not null.
	 */
	@Override
	public double getDouble(BaseExceptions s) throws SQLException {
		if (isNull) {
			return (double) 0;
		}

		double rc = toDouble(toBigDecimal());

		if ((rc == Double.POSITIVE_INFINITY) ||
				(rc == Double.NEGATIVE_INFINITY)) {
			throw s.createException(6104); // overflow

		} else {
			return rc;
		}
	}

	/**
	 * Returns this buffer as a String. Returns null if this buffer is null.
	 * 
	 * @param inMax
	 *            the length to truncate the string to (unused).
	 * @return this buffer's value as a String if this buffer is not null.
	 */
	@Override
	public String getString(int inMax,
	/*---------------------*/BaseExceptions s) throws SQLException {
		if (isNull) {
			return null;
		} else {
			// inMax is ignored. BigDecimal.toString may use exponent notation, for example 1E+3.
			return toBigDecimal().toString();
		}
	}

	/**
	 * Returns the precision of this buffer.
	 * 
	 * @return the precision of this buffer.
	 */
	public int getPrecision() {
		return precision;
	}

	/**
	 * Returns the scale of this buffer.
	 * 
	 * @return the scale of this buffer.
	 */
	public int getScale() {
		return scale;
	}

	/**
	 * Implementation method to return a BigDecimal given the contents of this buffer.
	 */
	protected abstract BigDecimal toBigDecimal() throws SQLException;
}
