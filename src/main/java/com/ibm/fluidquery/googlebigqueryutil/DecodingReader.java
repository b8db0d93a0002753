package com.ibm.fluidquery.googlebigqueryutil;

import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reader over a byte stream written with the platform charset (as the OutputStreamWriters
 * that fill a PipeBuffer do).
 */
public class DecodingReader extends InputStreamReader {

    public DecodingReader(InputStream in) {
        // Uses the platform default charset, matching writers created without a charset.
        super(in);
    }
}
