/*
 * Runs a metadata object through its schema's adapter and exposes the rows as a single result set.
 * prepare installs a Fetcher. Its fetch builds parameter metadata from the object's enums,
 * executes the adapter with those enums and the connection's current parameters, describes each
 * returned column, and wraps the rows in a Result. getResult and getParamResult return what the
 * latest fetch stored.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import com.ibm.fluidquery.googlebigqueryphoenix.api.io.AdapterResult;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.BaseAdapter;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.EnumDef;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ObjectDef;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.RowIterator;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.Result;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.ResultMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.SqlDataType;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.SqlTypes;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.TypeKind;

public class ParameterTable extends AbstractTable
{
	/**
	 * Read unconditionally by Fetcher.fetch and describe, so setMetadata must be called before
	 * either.
	 */
	ObjectDef metadata;
	/**
	 * Written by Fetcher.fetch on the outer table, so it outlives a Fetcher; fetch leaves it
	 * unchanged when the object has no enums.
	 */
	protected ResultMetadata paramResult;

	public ParameterTable(int min)
	{
		super(min);
	}

	public void setMetadata(ObjectDef m)
	{
		metadata = m;
	}

	public ObjectDef getMetadata()
	{
		return metadata;
	}

	@Override
	public int getResultSetCount()
	{
		return 1;
	}

	@Override
	public void prepare(Connection2 cx, Session s)
	{
		operation = new Fetcher(this);
	}

	class Fetcher extends Operation
	{
		private ParameterTable owner;
		private ResultMetadata result;

		Fetcher(ParameterTable owner)
		{
			super(44);

			this.owner = owner;
			// With this class's result-set count of 1 the mode is 2; a subclass whose count is 0
			// gets 58.
			resultMode = ParameterTable.this.getResultSetCount() > 0 ? 2 : 58;
		}

		@Override
		public Result fetch(Connection2 cx)
		{
			String schemaName = owner.getSchema().name;
			BaseAdapter intf = cx.getAdapter(schemaName);
			EnumDef[] enumArray = null;

			// Each enum becomes parameter @p0, @p1 and so on, with mode 1, nullability 1 or 0 from
			// the enum, and a type from its ordinal.
			if (owner.metadata.hasEnums())
			{
				int enums = owner.metadata.getEnumCount();
				enumArray = new EnumDef[enums];
				paramResult = ResultMetadata.newParameterMetadata(enums);

				for(int j = 0; j < enums; j++)
				{
					EnumDef enumDef = owner.metadata.getEnum(j);
					enumArray[j] = enumDef;
					paramResult.labels[j] = "@p" + j;
					paramResult.types[j] =
							SqlDataType.fromOrdinal(enumDef.getOrdinal());
					paramResult.paramModes[j] =
							1;
					paramResult.nullability[j] =
							enumDef.isNullable() ? (byte) 1 : (byte) 0;
				}
			}

			// enumArray stays null when the object has no enums.
			AdapterResult resultset = 
				intf.execute(owner.metadata, enumArray, cx.context.parameters);

			int columns = resultset.getColumnCount();
			result = ResultMetadata.newResultMetadata(columns);
			result.sizes = new int[columns];

			for(int j = 0; j < columns; j++)
			{
				String columnName = resultset.getColumnName(j);
				String tableSchema = null;
				// The type comes from the adapter's column type via its SqlDataType ordinal;
				// string kind and style use defaults, and no table schema is recorded.
				int sqlTypeOrdinal = SqlDataType.ordinalOf(resultset.getColumnType(j));
				int size = resultset.getColumnSize(j);
				TypeKind strSpec = SqlDataType.defaultType.getTypeKind();
				SqlTypes strStyle = SqlTypes.DEFAULT;
				long columnLength = resultset.getColumnLength(j);
				int scale = resultset.getScale(j);

				result.columns[j] = 
					new ColumnInfo(null, schemaName, tableSchema, columnName);
				result.types[j] = SqlDataType.create(
						sqlTypeOrdinal, strSpec, strStyle, columnLength, scale, size);
				result.labels[j] = columnName;
				result.sizes[j] = size;
			}

			Result r = Result.of(new RowIterator(cx, resultset));
			r.metadata = result;
			r.parameterMetadata = getParamResult();

			// the result also becomes the last parameter value
			if (owner.getResultSetCount() > 0)
			{
				// Overwrites the final slot of the connection's parameter array, so that array
				// needs at least one slot.
				cx.context.parameters[cx.context.parameters.length - 1] = r;
			}

			return r;
		}

		@Override
		public ResultMetadata getParamResult()
		{
			return paramResult;
		}

		@Override
		public ResultMetadata getResult()
		{
			return result;
		}

		@Override
		public String describe(Connection2 cx)
		{
			return owner.metadata.getObjectType()
					+ " : " + owner.metadata.getName4();
		}
	}
}
