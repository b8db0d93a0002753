/*
 * Presents a ClobBase as a byte InputStream by reading characters through readChars and converting
 * them to bytes. The end of the stream is the Clob length read once at construction. A zero-based
 * position counts the characters consumed, and mark and reset save and restore that position.
 * Closing frees the native Clob only when freeOnClose is set.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.AssertUtil;
import com.ibm.fluidquery.googlebigqueryutil.ByteArrays;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

public class ClobAsciiInputStream extends InputStream {
	
	private static String footprint = "$Revision$";

	/**
	 * Zero-based count of characters already returned. readChars takes a one-based position, so
	 * calls pass position + 1.
	 */
	private long position;
    /**
     * Starts at 0, so reset without a prior mark rewinds to the first character.
     */
    private long markPosition;
	/**
	 * Later changes to the Clob do not move this end of stream.
	 */
	private long length;
	private ClobBase nativeClob;
    private ClobImpl clob;
	BaseExceptions exceptions;
    /**
     * Set by ClobImpl.openAsciiStream. When true, close also closes the native Clob.
     */
    public boolean freeOnClose;
    
    public ClobAsciiInputStream(ClobImpl clob,
                       ClobBase nativeClob,
                       BaseExceptions exceptions) 
    throws SQLException
    {
        super();
        AssertUtil.assertTrue("Must supplay a BaseImplClob derivative",
                                nativeClob != null );
        AssertUtil.assertTrue("Must supply an exception generator", exceptions != null);

        this.clob = clob;
		this.position = 0;
        this.markPosition = 0;  
		this.nativeClob = nativeClob;
        this.exceptions = exceptions;  
        this.length = nativeClob.getLength();
        
    }


	@Override
	public int read() throws IOException {
		int returnVal = 0;
		char[] retVal = new char[1];

		if (position >= length)
			return -1;

		try {
			// A zero-character native read is reported as end of stream and leaves position
			// unchanged.
			if (nativeClob.readChars(retVal, 0, position + 1, 1) == 0) {
				returnVal = -1;
			} else {
				returnVal = (int) retVal[0];
				position += 1;
			}
		} catch (SQLException sqle) {
			throw new IOException(sqle.getMessage());
		}

		return returnVal;

	}

	@Override
	public int read(byte[] dest) throws IOException {
		return read(dest, 0, dest.length);
	}

	@Override
	public int read(byte dest[], int offset, int length) throws IOException {
		if (position >= this.length)
			return -1;

		long remaining = this.length - position;

		// Clamps the request to what is left. Example: length 10, position 7 and a request of 8
		// give remaining 3, so 3 characters are read from one-based position 8 and position ends
		// at 10; the next call returns -1.
		if (remaining < Integer.MAX_VALUE && length > remaining)
			length = (int) remaining;

		try {
			long pos = position + 1;

			char[] charArray = new char[length];
			int charsRead = nativeClob.readChars(charArray, 0, pos, length);

			ByteArrays.charsToBytes(charArray, 0, dest, offset, charsRead);

			// Advances by charsRead only, so a short native read returns a smaller count.
			position += charsRead;

			return charsRead;
		} catch (SQLException sqle) {
			throw new IOException(sqle.getMessage());
		}

	}
    @Override
    public void close() throws IOException
    { 
        try
        {
            if ( freeOnClose )
                nativeClob.close(); 
        }
        catch (SQLException sqle)
        {
            throw new IOException(sqle.getMessage());
        }
    }
    
    @Override
    public boolean markSupported()
    {
        return true;
    }
    
    @Override
    public void mark(int readAheadLimit)
    {
        markPosition = position;
    }
    
    @Override
    public void reset() throws IOException
    {
        if ( -1 == markPosition )
            throw new IOException();
        
        position = markPosition;
    }
}
