package com.ibm.fluidquery.googlebigqueryphoenix.api.io;

/**
 * The error of one row of a batch: the row, the partition of the batch it was sent in, and the
 * error code, message and SQL state the data source gave for it.
 */
public class BatchRowError {

    private final int partition;
    private final int row;
    private int errorCode;
    private String message;
    private String sqlState;

    /**
     * Row and partition are fixed here; code, message and state stay 0, null and null until set.
     */
    public BatchRowError(int partition, int row) {
        this.partition = partition;
        this.row = row;
    }

    public int getRow() {
        return row;
    }

    /**
     * Getter and setter names differ: getCode pairs with setErrorCode, getState with setSqlState.
     */
    public int getCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getState() {
        return sqlState;
    }

    public void setSqlState(String sqlState) {
        this.sqlState = sqlState;
    }
}
