package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import com.ibm.fluidquery.googlebigqueryphoenix.api.io.ConnectionContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaDatabase;

/**
 * What an engine session shares with its adapters: the metadata of the database, what applies
 * changes of that metadata, and the adapters' connection.
 */
public class SqlContext
{
    public final MetaDatabase database;
    public final SchemaRefresher refresher;
    /**
     * Package-private and not final, so it is set after construction.
     */
    ConnectionContext connection;

    SqlContext(MetaDatabase database) {
        this.database = database;
        // The refresher is bound to this context's database and rejects schema changes of any
        // other.
        this.refresher = new SchemaRefresher(database);
    }
}
