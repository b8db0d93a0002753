/*
 * Describes one statement parameter through public fields that callers fill in directly and that
 * the ColumnType methods read back. setType derives sqlType, className and, where the type table
 * supplies them, precision and scale from a single type code.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.util.Properties;

public class ParameterData implements ColumnType
{
	private static String footprint = "$Revision$";

	public int sqlType;
	public int mode;
	public int nullable;
	public boolean	signed;
	public int		precision;
	public int		scale;
	public int		radix;
	public String	typeName;
	public com.ibm.fluidquery.googlebigqueryutil.BaseConverter transliterator;
	public String className;

	/**
	 * Set the internal values from the external type
	 */
	public void setType(int ctype)
	{
		sqlType = ctype;
		int[] miscInfo = BaseData.getTypeInfo(ctype);
		// A -1 entry leaves the field untouched, so a precision or scale assigned earlier survives
		// for types that have no fixed one.
		if( miscInfo[1] != -1)
			precision = miscInfo[1]; // 1 is the prec entry in miscInfo	
		if( miscInfo[2] != -1)
			scale = miscInfo[2]; // 2 is the scale entry in miscInfo
		className = BaseData.getClassName(ctype);
	}

	// ColumnType implementation ----------------------------------------------------------------------------------------

	@Override
	public int getScale()
	{
		return scale;
	}

	@Override
	public int getSqlType()
	{
		return sqlType;
	}

	@Override
	public int getPrecision()
	{
		return precision;
	}

	@Override
	public com.ibm.fluidquery.googlebigqueryutil.BaseConverter createValue(Properties props)
	{
		return transliterator;
	}
	
}
