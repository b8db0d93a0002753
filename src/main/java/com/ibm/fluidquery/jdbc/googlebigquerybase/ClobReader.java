/*
 * Reads a clob as a character Reader. It keeps a 0-based position and an exclusive end, held in
 * length, and each read asks ClobBase.readChars for chars at the 1-based position+1, then advances
 * by the count returned. The first constructor covers the whole clob; the second starts at a
 * 1-based offset and covers a given number of chars. mark and reset only save and restore the
 * position. close frees the clob only when the public freeOnClose flag has been set.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;

import com.ibm.fluidquery.googlebigqueryutil.AssertUtil;

/**
* ClobReader is a wrapper to provide a stream over a clob.
*/
public class ClobReader extends java.io.Reader {
private static String footprint =
    "$Revision$";

    private long     position;
    private long     markPosition;
    private long     length;
    private ClobBase clob;
    private ClobImpl adapter;
    BaseExceptions exceptions;
    public boolean   freeOnClose;

    public ClobReader(ClobImpl adapter, 
		      ClobBase clob, 
		      BaseExceptions exceptions) throws SQLException {
        super();

        AssertUtil.assertTrue("Must supplay a BaseImplClob derivative", clob != null);
        AssertUtil.assertTrue("Must supply an exception generator", exceptions != null);
        this.adapter = adapter;
        this.position = 0;
        this.markPosition = 0;
        this.clob = clob;
        this.exceptions = exceptions;
	length = clob.getLength();
    }

    public ClobReader(ClobImpl adapter, 
		      ClobBase clob, 
		      long start, 
		      long length, 
		      BaseExceptions exceptions) throws SQLException {
        super();

        AssertUtil.assertTrue("Must supplay a BaseImplClob derivative", clob != null);
        AssertUtil.assertTrue("Must supply an exception generator", exceptions != null);
        this.adapter = adapter;
        // start is 1 based, the position is kept 0 based
        this.position = start - 1;
        this.clob = clob;
        this.exceptions = exceptions;

        // length holds the exclusive end, not a count: start 5 and length 10 give position 4 and
        // end 14, which is clob chars 5 to 14.
        this.length = (start-1) + length;
        this.markPosition = 0;
    }

    @Override
    public int read() throws IOException {
        char[] buf = new char[1];

	// Once the end is reached, -1 is returned without asking the clob.
	if (this.position >= this.length)      // -1 == EOF
	    return -1;

        try {
            int n; // return EOF if nothing was read

            n = clob.readChars(buf, 0, this.position + 1, 1);
            // A read that returns zero chars is also reported as end of stream.
            if (n == 0) {
		return -1;
	    }
            this.position += 1;
	    //~ return the char as an unsigned value
	    return buf[0] & 0xFFFF;
        } catch (SQLException e) {
            throw new IOException(e.getMessage());
        }
    }

    @Override
    public int read(char[] cbuf) throws IOException {
        int nbytes;
        nbytes = read(cbuf, 0, cbuf.length);
        return nbytes;
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        int n;

	if (this.position >= this.length)
	    return -1;			// EOF
	// Clips the request to what is left only when that remainder fits in an int: with end 100,
	// position 95 and len 20, only 5 chars are asked for.
	long remAvail = this.length - this.position;
	if (remAvail < Integer.MAX_VALUE) {
	    if (len > (int) remAvail)
		len = (int) remAvail;
	}

        try {
            n = clob.readChars(cbuf, off, this.position + 1, len);
            // The position advances by the count the clob reports, which is passed back as is and
            // may be fewer than requested.
            this.position += n;

            return n;
        } catch (SQLException e) {
            throw new IOException(e.getMessage());
        }
    }

    @Override
    public void close() throws IOException {
        try {
            if (this.freeOnClose)
                this.clob.close();
        } catch (SQLException e) {
            throw new IOException(e.getMessage());
        }
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public void mark(int readAheadLimit) throws IOException {
        // Only a negative limit is rejected; the limit is not otherwise kept or enforced.
        if (readAheadLimit < 0)
            throw new IllegalArgumentException();

        this.markPosition = this.position;
    }

    @Override
    public void reset() throws IOException {
        // markPosition starts at 0, so reset with no earlier mark moves to the clob's first char.
        if (-1 == this.markPosition)
            throw new IOException();

        this.position = this.markPosition;
    }
}
