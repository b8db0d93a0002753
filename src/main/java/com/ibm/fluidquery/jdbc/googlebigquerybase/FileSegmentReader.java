package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.sql.SQLException;

/**
 * Reader over a segment of a random access file, reading two-byte
 * characters.
 */
class FileSegmentReader extends Reader implements StateChecked {

    private static String footprint = 
        "$Revision$";
    
    RandomAccessFile file;

    long length;

    long bytesRead;

    long offset;
    
    /**
     * Construct a new instance of the segment reader.
     * 
     * @param file the file to read from
     * @param offset starting offset of the segment to read
     * @param length length of the segment in bytes
     */
    protected FileSegmentReader(RandomAccessFile file, long offset, long length) {
        this.file = file;
        this.offset = offset;
        this.length = length;
        bytesRead = 0;
    }
    
    public int available() throws IOException {
        // Reports the remaining bytes of the segment, not characters.
        return (int) (length - bytesRead);
    }

    public void close() throws IOException {
        //nothing
    }
    
    @Override
    public void ensureOpen() throws SQLException {
        //nothing
    }

    public synchronized void mark(int readAheadLimit) {
        //nothing
    }

    public boolean markSupported() {
        return false;
    }

    /**
     * The file is positioned at the segment start only before the first character. Later calls
     * rely on the file pointer not having been moved by any other user of the shared file in
     * between.
     */
    public int read() throws IOException {
        int result;
        if (bytesRead == 0) {
            file.seek(offset);
        }
        if (bytesRead == length) {
            result = -1;
        } else {
            // readChar consumes two bytes as one big-endian char, so bytesRead advances by 2 while
            // length and bytesRead stay in bytes.
            result = file.readChar();
            bytesRead += 2;
        }
        return result;
    }

    public int read(char[] cbuf, int off, int len) throws IOException {
        int count = 0, ch = 0;
        for (int i = 0; i < len && ch > -1; i++) {
            ch = read();
            if (ch != -1) {
                cbuf[off + i] = (char) ch;
                count++;
            }
        }
        // Returns -1 only when no character at all was copied; a short count means the segment
        // ended part way.
        return (count == 0 ? -1 : count);
    }

    public synchronized void reset() throws IOException {
        //nothing
    }
    
}
