package com.ibm.fluidquery.googlebigqueryutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Reads a byte stream as characters, one char a byte (0-255), as for ASCII and hex text.
 */
public class InputStreamCharReader extends Reader {

    private final InputStream in;
    private byte[] buffer = new byte[0];

    public InputStreamCharReader(InputStream in) {
        this.in = in;
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        if (len == 0)
            return 0;
        if (buffer.length < len)
            buffer = new byte[len];
        int count = in.read(buffer, 0, len);
        for (int i = 0; i < count; i++)
            cbuf[off + i] = (char) (buffer[i] & 0xFF);
        return count;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
