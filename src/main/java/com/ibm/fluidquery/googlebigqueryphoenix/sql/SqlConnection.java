package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.TableMetadata;

/**
 * A connection of an adapter to its service, as the engine reads tables through it: it finds a
 * table's metadata by name, and its registry makes the engine's sources of those tables.
 */
public abstract class SqlConnection
{
    /**
     * One registry per connection, made along with it.
     */
    public final Registry registry = new Registry();

    /** The metadata of the named table, or null. */
    protected abstract TableMetadata findTable(String tableName);

    /** The factories of the engine's objects for a connection. */
    public static final class Registry
    {
        public final TableSourceFactory tableSourceFactory = new TableSourceFactory();
    }

    /** Makes the engine's sources of the service's tables. */
    public static final class TableSourceFactory
    {
        /**
         * The source of the named table, read through the named index, or null if the connection
         * has no such table.
         */
        public Object create(SqlConnection connection, String tableName, String indexName) {
            // The index name is not used. Tables are found by name only, so null means there is no
            // such table.
            TableMetadata table = connection.findTable(tableName);
            return table == null ? null : new TableSource(table);
        }
    }
}
