package com.ibm.es.nuvo.inyo.util;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A buffered output stream that hands large writes to the wrapped stream in pieces of at most
 * {@link #MAX_WRITE} bytes, so that no single socket write holds a whole large document.
 */
public class MaxWriteBufferedOutputStream extends BufferedOutputStream
{
    public static final int MAX_WRITE = 64 * 1024;

    public MaxWriteBufferedOutputStream(OutputStream out)
    {
        super(out, 8192);
    }

    /**
     * Synchronized like the inherited method, so the pieces of one call are not interleaved with
     * other threads' writes.
     */
    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException
    {
        // Example: 150 KB goes out as 64 KB, 64 KB, then 22 KB. Each piece is at least the
        // 8192-byte buffer, so the buffer is flushed and the piece is written straight through.
        while (len > MAX_WRITE)
        {
            super.write(b, off, MAX_WRITE);
            off += MAX_WRITE;
            len -= MAX_WRITE;
        }
        super.write(b, off, len);
    }
}
