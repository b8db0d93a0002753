package com.ibm.fluidquery.googlebigqueryphoenix.sql.types;

/**
 * Checks on JDBC type codes.
 */
public final class SqlTypeUtil
{
    private SqlTypeUtil() {
    }

    /**
     * Types whose nullability a column cannot declare: the large object, structured and other
     * types, reported as of unknown nullability.
     */
    public static boolean isSpecialType(int jdbcType) {
        // Only the codes listed return true. Every other code returns false, including codes the
        // switch does not list.
        switch (jdbcType) {
            case java.sql.Types.BLOB:
            case java.sql.Types.CLOB:
            case java.sql.Types.NCLOB:
            case java.sql.Types.LONGVARBINARY:
            case java.sql.Types.LONGVARCHAR:
            case java.sql.Types.LONGNVARCHAR:
            case java.sql.Types.STRUCT:
            case java.sql.Types.ARRAY:
            case java.sql.Types.OTHER:
            case java.sql.Types.JAVA_OBJECT:
                return true;
            default:
                return false;
        }
    }
}
