/*
 * Table object created by the package registry in GoogleBigQueryMetaData. Both factory methods
 * return a GoogleBigQueryMetaField, so simple columns made through it get the varchar-length
 * handling. The new field is always owned by this table, whatever parent is passed.
 */
package com.ibm.fluidquery.jdbc.googlebigquery.adapter;

import com.ibm.fluidquery.googlebigqueryphoenix.api.ObjectRegistry;
import com.ibm.fluidquery.googlebigqueryphoenix.api.TypedColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.AbstractField;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MemberContainer;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.ZephyrTable;

/**
 * The GoogleBigQueryMetaObject subclass ensures the correct MetaField subclass.
 */
public class GoogleBigQueryMetaObject extends ZephyrTable
{
	public GoogleBigQueryMetaObject(ObjectRegistry owner)
	{
		super(owner);
	}

	@Override
	public TypedColumn createColumn(MemberContainer parent, String name)
	{
		return new GoogleBigQueryMetaField(this, name);
	}

	@Override
	public AbstractField createSimpleField(MemberContainer parent, String name)
	{
		return createColumn(parent, name);
	}
}
