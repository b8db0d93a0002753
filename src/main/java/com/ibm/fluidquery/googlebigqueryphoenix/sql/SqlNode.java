package com.ibm.fluidquery.googlebigqueryphoenix.sql;

/**
 * A statement handed to an adapter, which decides whether it is native SQL of its service.
 */
public class SqlNode
{
    private final String sql;

    public SqlNode(String sql) {
        this.sql = sql;
    }

    public String getSql() {
        return sql;
    }
}
