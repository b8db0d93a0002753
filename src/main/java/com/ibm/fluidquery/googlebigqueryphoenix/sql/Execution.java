package com.ibm.fluidquery.googlebigqueryphoenix.sql;

/**
 * How the engine runs the scans of a statement.
 */
public class Execution
{
    /**
     * Only a holder of nested types, so it is never instantiated.
     */
    private Execution() {
    }

    /** The parameters of a statement's execution its scans follow. */
    public static class ExecParams
    {
        /** The most rows a scan reads; 0 for no limit. */
        public long rowLimit;
        /** Whether the scans read rows without changing them. */
        public boolean readOnly = true;
    }
}
