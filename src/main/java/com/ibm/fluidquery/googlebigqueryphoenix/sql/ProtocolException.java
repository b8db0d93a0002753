package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.error.ErrorFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.Result;

/**
 * An error of the engine or of the protocol between the driver and the engine: a message, an SQL
 * state and an error code.
 */
public class ProtocolException extends PhoenixException
{
    private static final long serialVersionUID = 4436325316575460455L;

    /**
     * Shared by all callers; its length of zero means no content can change.
     */
    public static final ProtocolException[] EMPTY_ARRAY = new ProtocolException[0];

    /** Warning code: the statement produced neither rows nor an update count. */
    public static final int ERROR_NO_RESULT = 1100;

    public ProtocolException(Throwable cause, String message, String sqlState, int code) {
        super(message, cause);
        this.sqlState = sqlState;
        this.errorCode = code;
    }

    public ProtocolException(Throwable cause, String message, int code) {
        // The SQL state is derived from the code by the error factory.
        this(cause, message, ErrorFactory.stateOf(code), code);
    }

    public ProtocolException(String message, String sqlState, int code) {
        this(null, message, sqlState, code);
    }

    /** The error an error result carries. */
    public ProtocolException(Result error) {
        // The main string becomes the message and the sub string the SQL state; there is no cause.
        this(null, error.getMainString(), error.getSubString(), error.getErrorCode());
    }
}
