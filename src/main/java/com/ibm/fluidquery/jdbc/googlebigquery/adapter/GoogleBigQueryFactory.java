package com.ibm.fluidquery.jdbc.googlebigquery.adapter;

import com.ibm.fluidquery.googlebigqueryphoenix.api.AbstractSqlDriver;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.ConnectionContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.AbstractMetaDatabase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaDatabase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties2;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TypeSystem;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.TypeFactory;

/**
 * The BigQuery adapter: opens a {@link GoogleBigQuerySession} per connection, reads the catalog
 * through {@link GoogleBigQueryMetaData}, and maps BigQuery's types with the "*type." entries of
 * googlebigquery.properties.
 */
public class GoogleBigQueryFactory extends AbstractSqlDriver
{
	/** Adapter type code under which the driver registers. */
	public static final String ADAPTER_NAME = "GoogleBigQuery";

	/** The BigQuery types (INT64, STRING, ...) and their JDBC types. */
	public static final TypeFactory typeInfo = new TypeFactory(MetaDatabase.findDriverInfo(ADAPTER_NAME));

	public GoogleBigQueryFactory()
	{
		super(ADAPTER_NAME);
	}

	@Override
	public RequestContext createStatement(ConnectionContext context, ConnectionProperties2 runtimeCache,
			ConnectionProperties2 sessionSpecs, MetaDatabase entityDefinitions)
	{
		return new GoogleBigQuerySession(this, context, runtimeCache, sessionSpecs, entityDefinitions);
	}

	@Override
	public AbstractMetaDatabase createMetaDatabase(MetaDatabase entityDefinitions, ConnectionProperties2 runtimeCache)
	{
		return new GoogleBigQueryMetaData(entityDefinitions, this, runtimeCache);
	}

	@Override
	public String getProductName()
	{
		return ADAPTER_NAME;
	}

	@Override
	public TypeSystem<?> getTypeSystem()
	{
		return typeInfo;
	}
}
