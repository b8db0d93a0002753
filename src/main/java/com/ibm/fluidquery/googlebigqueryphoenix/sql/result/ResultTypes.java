package com.ibm.fluidquery.googlebigqueryphoenix.sql.result;

/**
 * What the type of a result tells about its rows.
 */
public final class ResultTypes
{
    private ResultTypes() {
    }

    /**
     * Whether the rows of a result of this type are shared with the engine, which may still hold
     * some of them for the session to fetch: those of data results.
     */
    public static boolean isShared(int resultType) {
        // Only DATA results share their rows; every other type keeps its own.
        return resultType == Result.DATA;
    }
}
