/*
 * Describes a table's struct and columns, its name and metadata path, and whether it is keyed,
 * together with its key information.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.data;

import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaPath;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.FieldKey;

public interface TableType {
    StructType getStruct();

    Column[] getColumns();

    String getName();

    MetaPath getMetadata();

    boolean isKeyed();

    FieldKey getIndexInfo();
}
