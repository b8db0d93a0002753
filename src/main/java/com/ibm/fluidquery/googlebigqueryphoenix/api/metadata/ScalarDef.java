package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

/**
 * Defines a scalar type.
 */
public abstract class ScalarDef extends FieldKey
{
	static String footprint="$Revision$";
	/**
	 * Plain value holder; subclasses set these fields and only getters are exposed here.
	 */
	protected int ordinal;
	protected int size;
	protected int precision;
	protected int scale;
	protected boolean nullable;
	protected String typeName;
	protected String label;
	
	public int getOrdinal()
	{
		return ordinal;
	}
	
	public boolean isNullable()
	{
		return nullable;
	}

	public int getSize()
	{
		return size;
	}

	public int getPrecision()
	{
		return precision;
	}

	public int getScale()
	{
		return scale;
	}

	public String getTypeName()
	{
		return typeName;
	}
	
	public String getLabel()
	{
		return label;
	}
}
