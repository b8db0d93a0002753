package com.ibm.fluidquery.googlebigqueryutil;

/**
 * ConversionException raised by the buffer classes of the utility layer (argument and range
 * errors of the temporary buffers).
 */
public class UtilException extends ConversionException {

    private static String footprint = "$Revision$";

    public UtilException(int reason) {
        super(reason);
    }

    public UtilException(int reason, String arg) {
        super(reason, arg);
    }
}
