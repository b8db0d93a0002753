/*
 * Object type inside a Schema2 that groups enum and scalar definitions. Each group is kept twice:
 * as an ordered array for access by index and as a name map for lookup. Each setter rebuilds its
 * map from the array it is given, so when two entries share a name, the later one wins in the map
 * while both stay in the array.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import java.util.HashMap;

/**
 * Defines an object type made of enumerations and scalar definitions.
 */
public class ObjectDef extends FieldKey
{
	static String footprint="$Revision$";
	private Schema2 schema;
    private EnumDef[] enums;
    private ScalarDef[] scalars;
    protected String label;
    private HashMap<String,EnumDef> enumsByName;
    protected HashMap<String, ScalarDef> scalarsByName;

	void setSchema(Schema2 schema)
	{
		this.schema = schema;
	}
	
    public Schema2 getSchema()
    {
    	return schema;
    }

	public String getLabel()
	{
		return label;
	}
	
	public void setLabel(String label)
	{
		this.label = label;
	}

	/**
	 * The null check comes first because getEnumCount would throw NullPointerException before
	 * setEnums has run.
	 */
	public boolean hasEnums()
	{
		return enums!=null && getEnumCount()>0;
	}
	
	public int getEnumCount()
	{
		return enums.length;
	}

	public int getScalarCount()
	{
		return scalars.length;
	}

	public EnumDef getEnum(int row)
	{
		return enums[row];
	}

	public ScalarDef getScalar(int row)
	{
		return scalars[row];
	}

	/**
	 * Before setEnums is called, enumsByName is null and this lookup throws.
	 */
	public EnumDef getEnumByName(String name)
	{
		return enumsByName.get(name);
	}
	
	public void setEnums(EnumDef[] enums)
	{
		this.enums = enums;
		this.enumsByName = new HashMap<String, EnumDef>();
		for (EnumDef enum1 : enums)
		{
			this.enumsByName.put(enum1.getName(), enum1);
		}
	}

	public void setScalars(ScalarDef[] scalars)
	{
		this.scalars = scalars;
		this.scalarsByName = new HashMap<String, ScalarDef>();
		// An empty array leaves an empty map, so getScalarCount returns 0 and every lookup by name
		// returns null.
		for (ScalarDef scalar: scalars)
			this.scalarsByName.put(scalar.getName(), scalar);
	}
}
