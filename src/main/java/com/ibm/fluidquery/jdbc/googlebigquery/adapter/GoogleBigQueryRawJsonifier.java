/*
 * Serializes a column value to JSON only through the value's own appendJson, without using the
 * column metadata. A null or SqlType.Null value gives "null". The Converter entry point,
 * convertValue, delegates to convert.
 */
package com.ibm.fluidquery.jdbc.googlebigquery.adapter;

import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.DataValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;
import com.ibm.fluidquery.googlebigqueryphoenix.convert.Converter;

class GoogleBigQueryRawJsonifier implements Converter {
	final static GoogleBigQueryRawJsonifier INSTANCE = new GoogleBigQueryRawJsonifier();

	public String convert(RequestContext context, ColumnMetadata meta, DataValue value, long scale, int mode)
	{
		if (value == null || value.getType() == SqlType.Null)
			return "null";
		// A new builder is made for each call, and the instance holds no state besides INSTANCE.
		return value.appendJson(new StringBuilder(), false).toString();
	}

	@Override
	public Object convertValue(RequestContext context, ColumnMetadata meta, DataValue value, long scale, int mode)
	{
		return convert(context, meta, value, scale, mode);
	}
}
