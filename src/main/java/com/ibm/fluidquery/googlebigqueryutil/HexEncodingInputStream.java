package com.ibm.fluidquery.googlebigqueryutil;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a byte stream as its hex text: each byte of the source gives two ASCII bytes, the
 * upper-case hex digits of its high and low half.
 */
public class HexEncodingInputStream extends InputStream {

    private static final byte[] HEX_DIGITS = "0123456789ABCDEF".getBytes();

    private final InputStream source;
    private int pendingLowDigit = -1;

    public HexEncodingInputStream(InputStream source) {
        this.source = source;
    }

    @Override
    public int read() throws IOException {
        if (pendingLowDigit >= 0) {
            int digit = pendingLowDigit;
            pendingLowDigit = -1;
            return digit;
        }
        int b = source.read();
        if (b < 0)
            return -1;
        pendingLowDigit = HEX_DIGITS[b & 0x0F];
        return HEX_DIGITS[(b >> 4) & 0x0F];
    }

    @Override
    public int available() throws IOException {
        return source.available() * 2 + (pendingLowDigit >= 0 ? 1 : 0);
    }

    @Override
    public void close() throws IOException {
        source.close();
    }
}
