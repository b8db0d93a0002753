/*
 * Caches one engine type per JDBC type code, built on the first request for that code and reused
 * after.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.sql.types;

import java.util.HashMap;
import java.util.Map;

import org.hsqldb.types.Type;

/**
 * Registry of the engine's default type for each JDBC type code.
 */
public final class SqlType
{
    private final Map<Integer, SqlDataType> byJdbcType = new HashMap<Integer, SqlDataType>();

    SqlType() {
    }

    /**
     * Synchronized because the shared map is filled lazily, so concurrent first calls for a code
     * build and store it once.
     */
    synchronized SqlDataType get(int jdbcType) {
        Integer key = Integer.valueOf(jdbcType);
        SqlDataType type = byJdbcType.get(key);
        if (type == null) {
            // Maps the JDBC code to an HSQLDB code; if HSQLDB has no default type for it, the JDBC
            // code itself goes to getDataType as the engine code.
            int code = Type.getHSQLDBTypeCode(jdbcType);
            Type engineType = Type.getDefaultTypeWithSize(code);
            type = engineType == null ? SqlDataType.getDataType(jdbcType, 0, 0, -1)
                    : SqlDataType.fromEngineType(engineType);
            byJdbcType.put(key, type);
        }
        return type;
    }
}
