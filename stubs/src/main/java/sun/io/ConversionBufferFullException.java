/*
 * Stand-in for sun.io.ConversionBufferFullException, a JDK class removed in Java 8; only SunIoCharset of the jdbc part
 * uses it. Thrown by the stand-in sun.io converters, which hand the work on to java.nio.charset.
 */
package sun.io;

import java.io.CharConversionException;

public class ConversionBufferFullException extends CharConversionException {

    public ConversionBufferFullException(String message) {
        super(message);
    }
}
