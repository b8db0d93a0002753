package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * The errors of a batch: the statements of the batch that failed, each with its own error.
 */
public class BatchException extends ProtocolException
{
    private static final long serialVersionUID = -2877140207853453124L;

    /**
     * Errors keep the order they were added in. getError reads in that order and throws
     * IndexOutOfBoundsException for an index out of range.
     */
    private final List<ProtocolException> errors = new ArrayList<ProtocolException>();

    public BatchException(String message, String sqlState, int code) {
        super(message, sqlState, code);
    }

    public void addError(ProtocolException error) {
        errors.add(error);
    }

    public int getErrorCount() {
        return errors.size();
    }

    public ProtocolException getError(int i) {
        return errors.get(i);
    }
}
