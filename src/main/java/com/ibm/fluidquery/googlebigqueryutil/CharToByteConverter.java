package com.ibm.fluidquery.googlebigqueryutil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * Copies characters from a reader to a byte stream, encoding them with the platform charset.
 */
public class CharToByteConverter {

    private static final int BUFFER_SIZE = 4096;

    /**
     * Copies at most maxChars characters (fewer if the reader ends first) from reader to out.
     */
    public void copyReaderLimited(Reader reader, long maxChars, OutputStream out) throws UtilException {
        char[] buffer = new char[BUFFER_SIZE];
        try {
            // The writer is flushed but never closed, so out stays open for the caller.
            Writer writer = new OutputStreamWriter(out);
            long left = maxChars;
            while (left > 0) {
                // Never asks for more than remains, so at most maxChars chars are written. A
                // maxChars of 0 or less writes nothing.
                int read = reader.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (read < 0)
                    break;
                writer.write(buffer, 0, read);
                left -= read;
            }
            writer.flush();
        } catch (IOException e) {
            // An I/O failure becomes reason 1023, carrying only the IOException's message.
            throw new UtilException(1023, e.getMessage());
        }
    }
}
