package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.BaseConverter;

import java.util.Properties;

/**
 * Type of a column or parameter that a value holder is made for: its SQL type, precision and
 * scale, and the character converter of its values.
 */
public interface ColumnType {

	/**
	 * This is a java.sql.Types value. NullColumnType returns Types.NULL.
	 */
	int getSqlType();

	int getPrecision();

	int getScale();

	/** The converter for the column's character data, or null for the connection's default. */
	BaseConverter createValue(Properties props);
}
