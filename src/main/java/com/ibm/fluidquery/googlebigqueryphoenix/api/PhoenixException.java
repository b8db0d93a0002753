package com.ibm.fluidquery.googlebigqueryphoenix.api;

/**
 * Base class for Phoenix exceptions, thrown by Cloud logic when error conditions
 * arise.
 *
 * Extends the RuntimeException class, so we do not have to declare exceptions
 * everywhere.
 */
public class PhoenixException extends RuntimeException {
    private static final long serialVersionUID = 6777296358053388657L;
    protected String messageTemplate;
    protected String sqlState;
    protected int errorCode;

    /**
     * Standard constructor that is used whenever there is a known message
     * and a chained exception.
     *
     * @param cause    Chained exception
     * @param messageTemplate Message template without inserts
     * @param sqlState Standard 5-character SQL State
     * @param errorCode Internal error code
     */
    protected PhoenixException(Throwable cause, String messageTemplate, String sqlState, int errorCode) {
        // Throwable(cause) uses the cause's toString as the detail message. The template, state
        // and code are kept in separate fields.
        super(cause);
        this.messageTemplate = messageTemplate;
        this.sqlState = sqlState;
        this.errorCode = errorCode;
    }

    /**
     * Default constructor - does nothing
     */
    protected PhoenixException() {
        // With no arguments there is no message, state or code; the code is 0.
        messageTemplate = null;
        sqlState = null;
        errorCode = 0;
    }

    /**
     * Constructor for an exception with a message and a chained exception
     *
     * @param messageTemplate Message template without inserts
     * @param cause  Chained exception
     */
    protected PhoenixException(String messageTemplate, Throwable cause) {
        // The given text becomes the Throwable message, and this constructor leaves the state null
        // and the code 0.
        super(messageTemplate, cause);
        messageTemplate = null;
        sqlState = null;
        errorCode = 0;
    }

    /**
     * Constructor for an exception without a chained exception
     *
     * @param messageTemplate Message template without inserts
     */
    protected PhoenixException(String messageTemplate) {
        super(messageTemplate);
        messageTemplate = null;
        sqlState = null;
        errorCode = 0;
    }

    /**
     * Constructor for a chained exception without a message template
     *
     * @param cause  Chained exception
     */
    protected PhoenixException(Throwable cause) {
        // The detail message comes from the cause, and the state and code are left unset.
        super(cause);
        messageTemplate = null;
        sqlState = null;
        errorCode = 0;
    }

    /** @return SQL State code for the exception */
    public final String getSqlState() {
        return sqlState;
    }

    /** @param state SQL State code for the exception */
    public final void setSqlState(String state) {
        // The state can be replaced after construction, and getSqlState then returns the new
        // value.
        sqlState = state;
    }

    /** @return the error code of the internal error */
    public final int getErrorCode() {
        return errorCode;
    }
}
