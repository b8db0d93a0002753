/*
 * Reports conversion failures as a PhoenixException with SQLSTATE HY000. One constructor passes
 * every field through, one builds a no-conversion message from two SqlTypes under code 9925, and
 * one reuses a non-null cause's message under code 201.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.type;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;

public class ConversionException extends PhoenixException {
    private static final long serialVersionUID = -1633169783269872957L;

    public ConversionException(Throwable cause, String message, String sqlState, int code) {
        super(cause, message, sqlState, code);
    }

    public ConversionException(SqlType source, SqlType target) {
        super(null, "No conversion from " + source + " to " + target, "HY000", 9925);
    }

    public ConversionException(Throwable cause) {
        super(cause, cause.getMessage(), "HY000", 201);
    }
}
