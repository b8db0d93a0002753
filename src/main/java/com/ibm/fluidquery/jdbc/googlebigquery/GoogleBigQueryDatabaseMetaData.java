package com.ibm.fluidquery.jdbc.googlebigquery;

import com.ibm.fluidquery.googlebigqueryphoenix.api.BlobAdapter;

import java.sql.SQLException;

/**
 * Database metadata of a BigQuery connection; the values come from the engine's metadata of the
 * connection, as for every cloud adapter.
 */
public class GoogleBigQueryDatabaseMetaData extends BlobAdapter {

    public GoogleBigQueryDatabaseMetaData(GoogleBigQueryImplConnection connection) throws SQLException {
        super(connection);
    }
}
