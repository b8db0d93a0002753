package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

/**
 * Immutable pair of a relationship and the column it binds to.
 */
public class Binding {
    //region Fields

    static String footprint = "$Revision$";
    private final TableRelationship key;
    private final ColumnMetadata value;

    //endregion Fields

    //region ctor

    public Binding(TableRelationship key, ColumnMetadata value) {
        this.key = key;
        this.value = value;
    }

    //endregion ctor

    //region Operations

    public ColumnMetadata getValue() {
        return value;
    }

    public TableRelationship getKey() {
        return key;
    }

    //endregion Operations
}
