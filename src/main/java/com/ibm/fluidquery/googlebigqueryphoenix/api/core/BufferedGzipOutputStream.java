package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Wraps an OutputStream to transparently provide GZIP compression when the size of the content
 * written to the stream exceeds a specified threshold.
 * <p/>
 * Output is not compressed when the size of the content falls below the threshold.
 */
public class BufferedGzipOutputStream extends OutputStream
{
    private OutputStream out;
    /**
     * Holds output until the threshold is crossed; it is null once compression has begun or the
     * stream is closed.
     */
    private byte[] buffer;
    /** reused for all single-byte writes to avoid multiple allocations */
    private byte[] singleByte = new byte[1];
    /**
     * Bytes held in the buffer, or -1 once compression has begun, which isCompressed() tests.
     */
    private int count;

    /**
     * bufferSize is the compression threshold: content shorter than it is written uncompressed on
     * close.
     */
    public BufferedGzipOutputStream(OutputStream stream, int bufferSize)
    {
        this.buffer = new byte[bufferSize];
        this.count = 0;
        this.out = stream;
    }

    @Override
    public void write(byte[] data, int offset, int length) throws IOException
    {
        //Stream already started compressing; write data to compression stream
        if (buffer == null)
        {
            out.write(data, offset, length);
            return;
        }

        //Within threshold size: write to buffer
        if (length < buffer.length - this.count)
        {
            System.arraycopy(data, offset, buffer, this.count, length);
            this.count += length;
            return;
        }

        //Exceeded threshold size: start the compression stream; flush the pre-compression buffer
        out = new GZIPOutputStream(out);
        out.write(buffer, 0, count);
        out.write(data, offset, length);
        buffer = null;
        count = -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(byte[] data) throws IOException
    {
        write(data, 0, data.length);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(int b) throws IOException
    {
        // The shared one-byte array makes single-byte writes not thread-safe.
        singleByte[0] = (byte)b;
        write(singleByte, 0, 1);
    }

    /**
     * Flushes the underlying stream; content still held in the buffer is not written.
     */
    @Override
    public void flush() throws IOException
    {
        out.flush();
    }

    public boolean isCompressed()
    {
        return this.count == -1;
    }

    /**
     * Writes any content still held in the buffer and closes the underlying stream.
     */
    @Override
    public void close() throws IOException
    {
        //Flush the content of the buffer if the compression threshold was not exceeded
        if (buffer != null && this.count > 0)
            out.write(buffer, 0, this.count);

        // Further writes after close fail against the closed stream.
        buffer = null;
        out.close();
    }

}
