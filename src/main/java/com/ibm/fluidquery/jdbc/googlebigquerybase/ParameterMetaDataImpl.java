package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.ParameterMetaData;
import java.sql.SQLException;

/*
 * This class is used to describe parameters to a statement.
 */
public class ParameterMetaDataImpl implements ParameterMetaData
{
	private static String footprint = "$Revision$";

	/**
	 * Null after the no-argument constructor; every method here then fails until setParams is
	 * called.
	 */
	ParameterList params;
	
	public ParameterMetaDataImpl()
	{
		params = null;
	}
	
	public ParameterMetaDataImpl(ParameterList values)
	{
		setParams(values);
	}
	
	public void setParams(ParameterList values)
	{
		params = values;
	}
	
	/*
	 * The number of bound parameters.
	 */
	@Override
	public int getParameterCount() throws SQLException
	{
		// Reports the count held by the current list, so it follows any later setParams call.
		return params.count();
	}
	
	/**
	 * Determine if the indicated parameter should be allowed to have NULL values.
	 * 
	 * @param i the position of the parameter to be described
	 * @return ParameterMetaData.parameterNoNulls if there is no NULL
	 * values.<BR>
	 * ParameterMetaData.parameterNullable if there are some NULL
	 * values.<BR>
	 * ParameterMetaData.parameterNullableUnknown if this has not been
	 * defined.<BR>
	 */
	@Override
	public int isNullable(int i) throws SQLException
	{
		// JDBC positions start at 1 while requireStream takes a 0-based index, so position 1 maps
		// to 0. Every method below uses the same mapping.
		ParameterData desc = params.requireStream(i -1);
		return desc.nullable;
	}
	
	/**
	 * Determine if the indicated parameter is defined to have a signed value.
	 * 
	 * @param i the position of the parameter to be described
	 * @return true if the parameter is signed
	 */
	@Override
	public boolean isSigned(int i) throws SQLException
	{
		ParameterData desc = params.requireStream(i-1);
		return desc.signed;
	}

	/**
	 * Get the precision for this parameter
	 * 
	 * @param i the position of the param to be described
	 * @return the precision
	 */
	@Override
	public int getPrecision(int i) throws SQLException
	{
		ParameterData desc = params.requireStream(i - 1);
		return desc.precision;
	}

	/**
	 * Get the scale for this parameter.
	 * 
	 * @param i the position of the param to be described
	 * @return the scale
	 */
	@Override
	public int getScale(int i) throws SQLException
	{
		ParameterData desc = params.requireStream(i - 1);
		return desc.scale;
	}


	/**
	 * Get the SQL type of a parameter.
	 * 
	 * @param i the position of the parameter to be described
	 * @return the type
	 */
	@Override
	public int getParameterType(int i) throws SQLException
	{
		ParameterData desc = params.requireStream(i - 1);
		return desc.sqlType;
	}

	/**
	 * Return the type name used by the data source for the
	 * indicated param.
	 * 
	 * @param i the position of the param to be described
	 */
	@Override
	public String getParameterTypeName(int i) throws SQLException
	{
		ParameterData desc = params.requireStream(i - 1);
		return desc.typeName;
	}

	/**
	 * Return the fully-qualified Java class name whose instances should
	 * be passed to setObject.
	 * 
	 * @param i the position of the parameter to be described
	 */
	@Override
	public String getParameterClassName(int i) throws SQLException
	{
		ParameterData desc = params.requireStream(i-1);
		return desc.className;
	}

	/**
	 * Get the mode of the indicated parameter
	 * @param i the position of the parameter to be described
	 * @return java.sql.ParameterMetaData.parameterModeIn 
	 * 			or java.sql.ParameterMetaData.parameterModeOut
	 * 			or java.sql.ParameterMetaData.parameterModeInOut
	 */
	@Override
	public int getParameterMode(int i) throws SQLException
	{
		ParameterData desc = params.requireStream(i-1);
		return desc.mode;
	}

	// Wrapper methods

	@Override
	public boolean isWrapperFor(Class<?> iface)
	{
		// Answers through the same SafeCast check that unwrap relies on, so the two agree.
		return SafeCast.canCast(iface,this);
	}

	@Override
	public <T>T unwrap(Class<T> iface) throws SQLException
	{
		Object result = SafeCast.castOrNull(iface,this);
		// A failed cast raises SQLState HY000 instead of returning null.
		if (result == null) throw new SQLException("Cannot unwrap object to class " + iface.getCanonicalName(),"HY000");
		return (T)result;
	}

}
