/*
 * Exposes a Reader as an InputStream that returns one byte per char read, dropping each char's
 * high byte.
 */
package com.ibm.fluidquery.googlebigqueryutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public class ReaderInputStream extends InputStream
{
    private static String footprint = "$Revision$";

    Reader reader;

    public ReaderInputStream( Reader r)
    {
        reader = r;
    }

    @Override
    public int read() throws IOException
    {
        // only the low byte of each char is kept
        int c = reader.read();
        // End of input stays -1 rather than being masked to 255.
        if (c != -1)
        {
            c &= 0xff;
        }
        return c;
    }

    @Override
    public void close() throws IOException
    {
        reader.close();
    }
}
