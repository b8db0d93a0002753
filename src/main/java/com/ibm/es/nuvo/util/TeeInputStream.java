package com.ibm.es.nuvo.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An input stream decorator that writes any data
 * read from the underlying source stream to the associated output stream
 * as well.
 * 
 */
public class TeeInputStream extends InputStream
{   
    private static final String COPYRIGHT = "Northwind Confidential OCO Source Materials \u00a9 Copyright Northwind Ltd. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Northwind Ltd.";

    /**
     * Neither stream is checked; both are closed by close().
     */
    public TeeInputStream(InputStream source, OutputStream sink)
    {
        sourceStream = source;
        outputStream = sink;
    }
    
    /**
     *
     * @return the number of bytes available in the underlying source InputStream
     * @throws IOException
     */
    @Override
    public int available() throws IOException
    {
        return sourceStream.available();
    }
    
    /**
     * Close both the underlying input and output streams.
     *
     * @exception IOException if an I/O error occurs.
     */
    @Override
    public void close() throws IOException
    {
        // If closing the source throws, the sink is not closed.
        sourceStream.close();
        outputStream.close();
    }
     
    /**
     * TeeInputStream does not support mark
     * @return - always returns false
     */
    @Override
    public boolean markSupported()
    {
        // With false here, InputStream's default mark does nothing and reset throws IOException.
        return false;
    }
    
    /**
     * Read a byte from the underlying source stream and write it to the output stream
     * @returns - the data byte read
     * @throws IOException
     */
    @Override
    public int read() throws IOException
    {
        int c = sourceStream.read();
        
        if (c != -1)
        {
            // Every byte returned by the source is copied to the sink before the caller gets it;
            // end of stream writes nothing.
            outputStream.write(c);
        }
        
        return c;
    }
     
    @Override
    public int read(byte[] b) throws IOException
    {
        int numRead = sourceStream.read(b);
        
        if (numRead != -1)
        {
            outputStream.write(b, 0, numRead);
        }
        
        return numRead;
    }
    
    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        int numRead = sourceStream.read(b, off, len);
        
        if (numRead != -1)
        {
            // Only the numRead bytes actually filled from off are copied; a 0-byte read writes
            // nothing.
            outputStream.write(b, off, numRead);
        }
        
        return numRead;
    }
     
    @Override
    public long skip(long n) throws IOException
    {
        // Skipped bytes bypass the sink, so the sink holds only what was read.
        return sourceStream.skip(n);
    }
    
    private InputStream sourceStream;
    private OutputStream outputStream;
}
