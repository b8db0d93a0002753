/*
 * Stand-in for sun.io.MalformedInputException, a JDK class removed in Java 8; only SunIoCharset of the jdbc part
 * uses it. Thrown by the stand-in sun.io converters, which hand the work on to java.nio.charset.
 */
package sun.io;

import java.io.CharConversionException;

public class MalformedInputException extends CharConversionException {

    public MalformedInputException(String message) {
        super(message);
    }
}
