/*
 * Collects bytes in one array that is replaced by a larger copy whenever append or readFrom would
 * overflow it, with length counting the valid prefix; clear resets only that count so the array is
 * reused, and close drops it.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.io.IOException;
import java.io.InputStream;

final class GrowableByteBuffer
{

    private static String footprint = "$Revision$";

    byte[] buffer;

    int capacity;

    int length;

    byte[] spare;

    GrowableByteBuffer()
    {
        this(GrowableCharBuffer.defaultCapacity);
    }

    GrowableByteBuffer(int capacity)
    {
        // A zero or negative request falls back to the shared default of 65536 held in the char
        // buffer.
        if (capacity <= 0) capacity = GrowableCharBuffer.defaultCapacity;
        buffer = new byte[capacity];
        this.capacity = capacity;
        this.length = 0;
        spare = new byte[capacity];
    }

    void clear()
    {
        length = 0;
    }

    void close()
    {
        buffer = null;
    }

    byte[] getBytes()
    {
        return buffer;
    }

    int getLength()
    {
        return length;
    }

    void setLength(int l)
    {
        length = l;
    }

    GrowableByteBuffer append(byte[] b, int offset, int len)
    {
        if (b == null) { return this; }
        if (len != 0)
        {
            if (capacity < (length + len))
            {
                // grow allocates exactly length + len, so 65530 held plus 10 appended makes a
                // 65540-byte array with no slack.
                grow(len);
            }
            System.arraycopy(b, offset, buffer, length, len);
            length += len;
        }
        return this;
    }

    GrowableByteBuffer readFrom(InputStream instream) throws IOException
    {
        int count = 0;
        for (;;)
        {
            // Growing by 65536 when full keeps the requested read length above zero, so read waits
            // for data instead of returning 0 early.
            if (capacity - length == 0)
            {
                grow(65536);
            }
            count = instream.read(buffer, length, capacity - length);
            // read() returns -1 at end of stream
            if (count <= 0) break;
            length += count;
        }
        return this;
    }

    private void grow(int len)
    {
        byte[] b = new byte[length + len];
        System.arraycopy(buffer, 0, b, 0, length);
        buffer = b;
        capacity = length + len;
    }
}
