/*
 * Describes a value type whose nullability can be read and changed, and which exposes an IndexSpec
 * type description.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.type;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.IndexSpec;

public interface NullableValue {
    boolean isNullable();

    /** Returns the SQL type info. */
    IndexSpec getSqlType();

    void setNullable(boolean value);
}
