package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import com.ibm.fluidquery.googlebigqueryphoenix.api.schematool.ColumnMetadata;

import java.util.ArrayList;

/**
 * Source of the database, table and column lists that Database and Table fetch on first request
 * and then cache.
 */
public interface MetadataProvider {

    /**
     * Returns a list of the available Databases.
     */
    ArrayList<Database> getDatabases();

    /**
     * Returns a list of Tables for the specified Database.
     */
    ArrayList<Table> getTables(Database database);

    /**
     * Returns a list of Columns for the specified Table.
     */
    ArrayList<ColumnMetadata> getColumns(Table table);
}
