/*
 * Abstract description of an enumerated column type. Subclasses fill the protected fields for
 * ordinal, size, precision, scale, nullability, type name and label, which the getters return
 * unchanged. They also supply the values through a count and a lookup by position.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

/**
 * Defines an enumerated type.
 */
public abstract class EnumDef extends FieldKey
{
	static String footprint="$Revision$";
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

	public abstract int getValueCount();

	public abstract String getValue(int ordinal);
	
	public String getLabel()
	{
		return label;
	}

}
