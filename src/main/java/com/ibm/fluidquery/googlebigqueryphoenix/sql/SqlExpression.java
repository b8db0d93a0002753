package com.ibm.fluidquery.googlebigqueryphoenix.sql;

/**
 * An SQL condition a cache keeps, as written.
 */
public class SqlExpression
{
    private final String sql;

    public SqlExpression(String sql) {
        this.sql = sql;
    }

    public String getSql() {
        return sql;
    }

    @Override
    public String toString() {
        // Gives the SQL text unchanged, with no quoting or wrapping.
        return sql;
    }
}
