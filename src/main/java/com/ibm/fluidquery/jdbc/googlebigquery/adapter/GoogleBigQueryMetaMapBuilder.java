/*
 * Builds the nested-table schema map for BigQuery packages. addNestedTables finds the Schema2
 * whose name equals the package name, or creates a stale one, then adds a TableMetadata per object
 * and a ColumnMetadata per member. Aggregate members such as records and lists become JSON
 * columns.
 */
package com.ibm.fluidquery.jdbc.googlebigquery.adapter;

import com.ibm.fluidquery.googlebigqueryphoenix.api.AbstractSqlDriver;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.AbstractField;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MemberContainer;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaItem;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaMapBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaObject;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaPackage;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.NestedMode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.Schema2;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.TableMetadata;

import java.util.ArrayList;
import java.util.List;

public class GoogleBigQueryMetaMapBuilder extends MetaMapBuilder
{
	public GoogleBigQueryMetaMapBuilder(AbstractSqlDriver driver)
	{
		super(driver);
	}

	/**
	 * Every colon and dot becomes an underscore, e.g. "p1:d1" becomes "p1_d1".
	 */
	@Override
	protected String getTableName(MetaPackage dataset)
	{
		// Replace ':' and '.' for GoogleBigQuery.
		return dataset.getName().replaceAll("[:.]", "_");
	}

	@Override
	protected boolean needsNestedTables()
	{
		return true;
	}
	@Override
	protected void addNestedTables(RequestContext context, MetaPackage metaPkg, List<Schema2> schemas)
	{
		// With Syntax 0, a newly created schema is named with a dot instead of a colon, e.g.
		// "p1.d1".
		boolean asTable = context.getConfigOptions().getInteger("Syntax") == 0;

		Schema2 schema = null;
		for(Schema2 schem2 : schemas)
		{
			if(schem2.getName().equals(metaPkg.getName()))
			{
				schema = schem2;
				break;
			}
		}
		if(schema == null)
		{
			schema = new Schema2(this.metaMap, metaPkg, false);
			schema.setStale(true);
			String name = metaPkg.getName();
			if(asTable)
				name = name.replace(':', '.');
			schema.setName(name);
			schemas.add(schema);
		}

		ArrayList<TableMetadata> tableMetaData = new ArrayList<TableMetadata>(metaPkg.getObjectCount());
		List<MetaObject> objects = metaPkg.getObjectList();

		for(MetaObject metaObj : objects)
		{
			TableMetadata table = new TableMetadata(metaObj.getName(), schema, metaObj, NestedMode.NATIVE);
			tableMetaData.add(table);
			ArrayList<ColumnMetadata> columnMetaData = new ArrayList<ColumnMetadata>(metaObj.getFieldCount());
			for(MetaItem field : metaObj.getMembers())
			{
				ColumnMetadata column;
				// The column index is the number of columns added so far, so positions run 0, 1, 2
				// in member order. Aggregates are wrapped by createJsonColumn, and every other
				// member is cast directly to AbstractField.
				if(field.isAggregate())
				{
					AbstractField meatField = createJsonColumn(context, (MemberContainer) field);
					column = new ColumnMetadata(field.getName(), table, meatField, columnMetaData.size(), null);
				}
				else
					column = new ColumnMetadata(field.getName(), table, (AbstractField) field, columnMetaData.size(), null);
				columnMetaData.add(column);
			}
			table.indexColumns(columnMetaData);
		}
		schema.setTables(tableMetaData);
	}
}
