package com.ibm.fluidquery.googlebigqueryphoenix.sql;

/**
 * Options of the statements the engine runs for an adapter.
 */
public final class SqlOptions
{
    private SqlOptions() {
    }

    /** The execution parameters of a statement run on a connection. */
    public static class Builder extends Execution.ExecParams
    {
        /**
         * Final, so a builder stays tied to the connection it was made for.
         */
        public final SqlConnection connection;

        public Builder(SqlConnection connection) {
            this.connection = connection;
        }
    }
}
