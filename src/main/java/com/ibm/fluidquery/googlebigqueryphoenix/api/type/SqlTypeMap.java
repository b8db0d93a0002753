package com.ibm.fluidquery.googlebigqueryphoenix.api.type;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.SqlTypes;

import java.util.HashMap;
import java.util.Map;

public class SqlTypeMap {
    private static final NullableValue defaultType = createDefaultType();
    private static final Map<Integer, NullableValue> typeMap;
    private static final int DEFAULT_INDEX = 2;

    static {
        defaultType.setNullable(false);
        typeMap = new HashMap<>();
        typeMap.put(0, SqlTypes.TYPE_ZERO);
        typeMap.put(1, SqlTypes.TYPE_ONE);
        typeMap.put(DEFAULT_INDEX, defaultType);
        typeMap.put(3, SqlTypes.TYPE_THREE);
    }

    public static NullableValue getTypeZero() { return SqlTypes.TYPE_ZERO; }
    public static NullableValue getTypeOne() { return SqlTypes.TYPE_ONE; }
    public static NullableValue getTypeThree() { return SqlTypes.TYPE_THREE; }
    public static NullableValue getDefaultType() { return defaultType; }
    public static SqlTypes createDefaultType() { return SqlTypes.create(); }
}
