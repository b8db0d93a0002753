/*
 * Field used for BigQuery table columns: when prepared, it resizes STRING and GEOGRAPHY to the
 * configured VarcharLength before the base preparation runs. If the base leaves dataType unset, it
 * falls back to a simple-ordinal path named after the field.
 */
package com.ibm.fluidquery.jdbc.googlebigquery.adapter;

import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaPath;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.ZephyrField;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.ZephyrTable;

/**
 * The GoogleBigQueryMetaField applies the configured varchar length to string fields.
 */
public class GoogleBigQueryMetaField extends ZephyrField
{
	public GoogleBigQueryMetaField(ZephyrTable account, String name)
	{
		super(account, name);
	}

	@Override
	public void prepareField(RequestContext context)
	{
		if(nativeType.equals("STRING") || nativeType.equals("GEOGRAPHY"))
		{
			int length = context.getConfigOptions().getInteger("VarcharLength");
			// A length of 65535 leaves the existing size alone; any other value replaces it before
			// super.prepareField sees the field.
			if(length != 65535)
				setTypeAndSize(nativeType, length, 0);
		}
		super.prepareField(context);
		if(dataType == null)
			dataType = new MetaPath(name, SqlType.simpleOrdinal);
	}

}
