package com.ibm.fluidquery.googlebigqueryutil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * In-memory pipe: bytes written to getOutputStream are read back from getInputStream, which
 * delivers everything written so far. commit ends the current content, so the next writes start
 * a new one.
 */
public class PipeBuffer {

    private final ByteArrayOutputStream content = new ByteArrayOutputStream();

    public OutputStream getOutputStream() {
        return content;
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(content.toByteArray());
    }

    public void commit() throws UtilException {
        content.reset();
    }
}
