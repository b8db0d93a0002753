package com.ibm.fluidquery.googlebigqueryphoenix.sql.dbinfo;

import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.Schema2;

/**
 * Which schemas a connection shows, by its SchemaView setting: 0 all of them, 1 (Native) only
 * the service's native schemas, 2 (Normalized) only the mapped ones.
 */
public final class SchemaVisibility
{
    public static final int ALL = 0;
    public static final int NATIVE = 1;
    public static final int NORMALIZED = 2;

    private SchemaVisibility() {
    }

    /**
     * True when the schema is left out. NATIVE hides schemas that are not stale, and NORMALIZED
     * hides stale ones. Any other value hides none.
     */
    public static boolean isHidden(int schemaView, Schema2 schema) {
        switch (schemaView) {
            case NATIVE:
                return !schema.isStale();
            case NORMALIZED:
                return schema.isStale();
            default:
                return false;
        }
    }
}
