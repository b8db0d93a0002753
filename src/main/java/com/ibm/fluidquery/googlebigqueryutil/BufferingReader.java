package com.ibm.fluidquery.googlebigqueryutil;

import java.io.BufferedReader;
import java.io.Reader;

/**
 * Buffers a reader whose content is at most length chars, with a buffer no larger than needed.
 */
public class BufferingReader extends BufferedReader {

    private static final int MAX_BUFFER = 8192;

    public BufferingReader(Reader in, long length) {
        // Clamped to 1..8192 because BufferedReader rejects a size of 0 or less. For example,
        // length 0 gives 1.
        super(in, (int) Math.max(1, Math.min(length, MAX_BUFFER)));
    }
}
