package com.ibm.fluidquery.googlebigqueryphoenix.sql;

/**
 * An error that the engine raises while it sets up or changes its database: opening, loading or
 * deleting the files of a database.
 */
public class EngineException extends ProtocolException
{
    private static final long serialVersionUID = 8232417826417209823L;

    /**
     * The SQL state and code pass through unchanged; no state is derived from the code.
     */
    public EngineException(Throwable cause, String message, String sqlState, int code) {
        super(cause, message, sqlState, code);
    }
}
