package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.BaseConverter;

import java.util.Properties;

/**
 * ColumnType of values that belong to no column (parameters, converted copies): no SQL type,
 * precision or scale of its own, and the connection's default converter.
 */
public final class NullColumnType implements ColumnType {

	/**
	 * There is one shared instance, and the private constructor keeps it that way.
	 */
	public static final NullColumnType INSTANCE = new NullColumnType();

	private NullColumnType() {
	}

	@Override
	public int getSqlType() {
		return java.sql.Types.NULL;
	}

	@Override
	public int getPrecision() {
		return 0;
	}

	@Override
	public int getScale() {
		return 0;
	}

	@Override
	public BaseConverter createValue(Properties props) {
		// Null asks for the connection's default converter.
		return null;
	}
}
