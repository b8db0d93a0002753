package com.ibm.fluidquery.googlebigqueryphoenix.api;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException;

import java.sql.SQLException;

/**
 * Builds the engine errors for the adapters: from a message code with its arguments, from message
 * text with its SQL state and code, or around a JDBC error of a source database.
 */
public final class SqlErrors {

    private SqlErrors() {
    }

    /**
     * The error for a message code; the arguments fill the message's $$ places.
     */
    public static PhoenixException create(int code, Object... args) {
        return PhoenixError.createErrorByCodeWithArgs(code, args);
    }

    public static PhoenixException create(String message, String sqlState, int code) {
        return new ProtocolException(message, sqlState, code);
    }

    public static PhoenixException sqlError(String message, String sqlState, int code) {
        // Same as create with these arguments; both build a ProtocolException.
        return create(message, sqlState, code);
    }

    /**
     * The error of a source database, keeping its message, SQL state and vendor code.
     */
    public static PhoenixException wrap(SQLException e) {
        // Carries the original exception together with its message, SQL state and vendor code; e
        // must not be null.
        return new ProtocolException(e, e.getMessage(), e.getSQLState(), e.getErrorCode());
    }

    public static PhoenixException sqlError(SQLException e) {
        // Same as wrap.
        return wrap(e);
    }
}
