/*
 * Character counterpart of ClobOutputStream. Every write goes through write(char[],int,int), which
 * passes the chars straight to ClobBase.writeChars at a 1-based position and advances that
 * position by the count the clob reports. Writes are serialized on a caller-supplied lock. close
 * drops the clob reference, so later writes fail in checkOpen. flush does nothing, since each
 * write is handed to the clob at once.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;

public class ClobWriter extends java.io.Writer {
private static String footprint =
    "$Revision$";

    private ClobImpl adapter;
    private ClobBase clobBase;
    private Object lock;
    private BaseExceptions exceptions;
    private long position;
    private boolean closed;

    public ClobWriter(ClobImpl adapter, 
		      ClobBase clobBase, 
		      long position,
		      Object lock, 
		      BaseExceptions exceptions) {
	super();
	this.adapter = adapter;
	this.clobBase = clobBase;
	this.lock = lock;
	this.exceptions = exceptions;
	if (position >= 1)
	    this.position = position;
	else
	    this.position = 1;
	closed = false;
    }

    @Override
    public void write(int c) throws IOException  {
	char[] myChars = new char[1];

	// The cast keeps the low 16 bits, so 0x10041 is written as 0x0041.
	myChars[0] = (char) c;
	write(myChars, 0, 1);
    }

    @Override
    public void write(char cbuf[]) throws IOException {
	write(cbuf, 0, cbuf.length);
    }

    @Override
    public void write(char cbuf[], 
		      int off, 
		      int len) throws IOException {
	synchronized (lock) {
	    checkOpen();

	    if (len == 0)
		return;
	    if (off < 0 || off + len > cbuf.length) {
		String[] tokens = new String[1];
		tokens[0] = new String("write");
		Exception e = exceptions.createExceptionWithArgsOnly(6069, tokens);
		throw new IOException(e.getMessage());
	    }

	    try {
		
		int count = 0;

		count = clobBase.writeChars(position, cbuf, off, len);
		// Advancing by count rather than len leaves the position just after the chars actually
		// written before error 6079 is raised.
		position += count;
		if (count != len) {
		    throw exceptions.createException(6079);
		}
	    } catch (SQLException e) {
		throw new IOException(e.getMessage());
	    }

	}
    }

    @Override
    public void flush() throws IOException {
	return;
    }

    @Override
    public void close() throws IOException {
	//~ only drops the reference; the clob itself is not closed
        clobBase = null;
    }

    void checkOpen() throws IOException  {
        if (clobBase == null) {
	    Exception e = exceptions.createException(6009);
            throw new IOException(e.getMessage());
	}
    }
}
