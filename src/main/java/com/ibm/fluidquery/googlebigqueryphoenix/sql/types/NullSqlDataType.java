/*
 * One shared type for the NULL literal, handed out by create.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.sql.types;

/**
 * The type of the NULL literal.
 */
public class NullSqlDataType extends SqlDataType
{
    private static final NullSqlDataType INSTANCE = new NullSqlDataType();

    private NullSqlDataType() {
        // Code 0 maps to HSQLDB's all-types type, and id -1 marks an engine type.
        super(0, 0, 0, -1);
    }

    public static NullSqlDataType create() {
        return INSTANCE;
    }
}
