/*
 * Holds four NullableValue type descriptors under keys 0 to 3, and each getter returns the same
 * shared instance. The default entry is created by SqlTypes.create() and marked non-nullable in
 * the static block.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.type;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.SqlTypes;

import java.util.HashMap;
import java.util.Map;

public class SqlTypeMap {
    /**
     * Static initializers run in textual order, so this field is set before the static block calls
     * setNullable on it; every caller of getDefaultType shares this one instance.
     */
    private static final NullableValue defaultType = createDefaultType();
    private static final Map<Integer, NullableValue> typeMap;
    private static final int DEFAULT_INDEX = 2;

    static {
        defaultType.setNullable(false);
        typeMap = new HashMap<>();
        typeMap.put(0, SqlTypes.SQL_TEXT);
        typeMap.put(1, SqlTypes.SQL_TEXT_IGNORE_CASE);
        typeMap.put(DEFAULT_INDEX, defaultType);
        typeMap.put(3, SqlTypes.ASCII_FULL);
    }

    public static NullableValue getTypeZero() { return SqlTypes.SQL_TEXT; }
    public static NullableValue getTypeOne() { return SqlTypes.SQL_TEXT_IGNORE_CASE; }
    public static NullableValue getTypeThree() { return SqlTypes.ASCII_FULL; }
    public static NullableValue getDefaultType() { return defaultType; }
    public static SqlTypes createDefaultType() { return SqlTypes.create(); }
}
