/*
 * Adapts a clob to an OutputStream. Every write form funnels into write(byte[],int,int), which
 * turns the bytes into chars with ByteArrays.toChars and hands them to ClobBase.writeChars at a
 * 1-based position. Writes synchronize on a lock object supplied by the caller, so they are
 * serialized with any other code holding that lock. close() drops the clob reference, after which
 * checkOpen makes every write fail with an IOException.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

import com.ibm.fluidquery.googlebigqueryutil.ByteArrays;

public class ClobOutputStream extends java.io.OutputStream {
private static String footprint =
    "$Revision$";

    private ClobImpl adapter;
    private ClobBase clobBase;
    private Object lock;
    private BaseExceptions exceptions;
    private long position;
    private boolean closed;

    public ClobOutputStream(ClobImpl adapter, 
			    ClobBase clobBase, 
			    long position,
			    Object lock, 
			    BaseExceptions exceptions) {
	super();
	this.adapter = adapter;
	this.clobBase = clobBase;
	this.lock = lock;
	this.exceptions = exceptions;
	// Clob positions are 1-based, so a position of 0 or below is clamped to 1.
	if (position >= 1)
	    this.position = position;
	else
	    this.position = 1;
	closed = false;
    }

    @Override
    public void write(int b) throws IOException {
	byte[] myBytes = new byte[1];

	myBytes[0] = (byte) b;
	write(myBytes, 0, 1);
    }

    @Override
    public void write(byte b[]) throws IOException {
	write(b, 0, b.length);
    }

    @Override
    public void write(byte b[],
		      int off, 
		      int len) throws IOException {
	synchronized (lock) {
	    checkOpen();

	    // A zero-length write returns before the range check, so it succeeds even with an
	    // out-of-range offset.
	    if (len == 0)
		return;
	    if (off < 0 || off + len > b.length) {
		String[] tokens = new String[1];
		tokens[0] = new String("write");
		Exception e = exceptions.createExceptionWithArgsOnly(6069, tokens);
		throw new IOException(e.getMessage());
	    }

	    try {
		char[] c;
		int count = 0;

		c = ByteArrays.toChars(b, off, len);
		count = clobBase.writeChars(position, c, off, len);
		// The position moves by len before the count is compared, so it has already advanced when
		// error 6079 is raised for a short write.
		position += len ;
		if (count != len) {
		    throw exceptions.createException(6079);
		}
	    } catch (SQLException e) {
		throw new IOException(e.getMessage());
	    }

	}
    }

    @Override
    public void close() throws IOException {
	//~ only drops the reference; the clob itself is not closed
        clobBase = null;
    }

    /**
     * The stream counts as open exactly while clobBase is non-null.
     */
    void checkOpen() throws IOException {
        if (clobBase == null) {
	    Exception e = exceptions.createException(6009);
            throw new IOException(e.getMessage());
	}
    }
}
