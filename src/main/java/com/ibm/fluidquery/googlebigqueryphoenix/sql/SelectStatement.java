package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.lib.NameList;

/**
 * A query of one table of the service that an adapter runs for itself, such as to load rows it
 * is about to change.
 */
public class SelectStatement extends ScanNode
{
    /**
     * Adds nothing to ScanNode; the type only tells these scans apart.
     */
    public SelectStatement(TableSource table, Storage.StorageRef basis, NameList aliases, Storage.StorageRef[] filters,
            SqlOptions.Builder options) {
        super(table, basis, aliases, filters, options);
    }
}
