package com.ibm.fluidquery.googlebigqueryphoenix.api.io;

import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.AbstractMetaDatabase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaDatabase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaMapBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.Schema2;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties2;
import com.ibm.fluidquery.googlebigqueryphoenix.api.schematool.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.schematool.SchemaSource;
import com.ibm.fluidquery.googlebigqueryphoenix.api.schematool.MappedTable;
import com.ibm.fluidquery.googlebigqueryphoenix.api.schematool.SchemaViewItem;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.persist.HsqlProperties;

/**
 * A driver base (schema & MetaDatabase) factory and various defaults
 *
 *
 * @version $Revision$
 */
public abstract class DriverBase
{

	static String footprint = "$Revision$";

	/**
	 * Parses properties
	 *
	 * @param props
	 * @return the parsed properties
	 * @throws ProtocolException
	 */
	public abstract ConnectionProperties2 parseSessionOptions(String props)
		throws
			ProtocolException;

	/**
	 * Creates an adapter
	 *
	 * @param mgr a connector
	 * @param in input properties
	 * @param out output properties
	 * @param metadata the meta database
	 * @throws ProtocolException
	 */
	public abstract BaseAdapter createAdapter(ConnectionContext mgr,
		ConnectionProperties2 in, ConnectionProperties2 out,
		MetaDatabase metadata)
		throws
			ProtocolException;

	public abstract ConnectionProperties2 parseConfigOptions(String options)
		throws
			ProtocolException;

	/**
	 * Opens the meta data database.
	 */
	public abstract AbstractMetaDatabase createMetaDatabase(
		MetaDatabase meta,
		ConnectionProperties2 indices
	)
		throws
			ProtocolException;

	/**
	 * Creates a flat table spec.
	 *
	 * @param schema
	 * @return a TableSpec
	 */
	public abstract TableSpec createTableSpec(Schema2 schema)
		throws
			ProtocolException;

	/**
	 * Creates a new command
	 *
	 * @return the command
	 */
	public abstract Command getColumnCommand()
		throws
			ProtocolException;

	/**
	 * Creates a new mapping builder
	 *
	 * @return a builder
	 */
	public abstract MetaMapBuilder createMetaMapBuilder();

	/**
	 * Supports named schemas?
	 *
	 * @return default false
	 */
	public boolean supportsSchemas()
	{
		// Drivers that support named schemas must override this and getDefaultSchema together.
		return false;
	}

	/**
	 * Looks up the schema and item to be created. The base driver returns
	 * <code>null</code>.
	 *
	 * @param name the schema name, or the empty string
	 * @param allPvt
	 */
	public SchemaViewItem findViewItem(String name, boolean allPvt)
	{
		// A null return means no item was found. Callers must handle null when the driver does not
		// override this.
		return null;
	}

	/**
	 * Finds the schema and builds a view. The base driver returns
	 * <code>null</code>.
	 *
	 * @param name the schema name, or the empty string
	 * @param item an item
	 * @param options
	 * @param allPvt
	 */
	public MappedTable createTable(String name, SchemaViewItem item,
		SchemaSource options, boolean allPvt)
	{
		// Null unless overridden. Callers must not assume a view exists.
		return null;
	}

	/**
	 * Builds the column metadata for a column in a table. The base driver
	 * returns <code>null</code>.
	 */
	public ColumnMetadata createColumn(String name, String columnName,
		boolean allPvt)
		throws
			ProtocolException
	{
		// Null unless overridden, even for existing columns.
		return null;
    }

	/**
	 * Applies any non-default, driver-specific defaults
	 *
	 * @param props setting to set
	 */
	public void configure(HsqlProperties props)
	{
		// These are applied unconditionally. An override that calls super can replace them
		// afterwards, because a later setProperty wins.
		props.setProperty("hsqldb.script_format", 2);
		props.setProperty("sql.enforce_strict_size", true);
		props.setProperty("sql.avg_scale", 4);
		props.setProperty("sql.nulls_order", false);
	}

	/**
	 * Returns the default schema or <code>null</code> if schemas are not
	 * supported
	 *
	 * @param props
	 * @return the default schema, <code>null</code> by default
	 * @throws ProtocolException
	 */
	public String getDefaultSchema(HsqlProperties props)
		throws
			ProtocolException
	{
		// Null means schemas are not supported, consistent with supportsSchemas returning false.
		return null;
	}
}
