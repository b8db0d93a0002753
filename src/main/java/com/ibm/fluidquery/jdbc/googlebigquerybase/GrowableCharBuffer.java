/*
 * Collects characters in one array that grows by an exact-size copy when append or readFrom would
 * overflow it, with length counting the valid prefix; defaultCapacity here is also the byte
 * buffer's default, so changing it affects both classes.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.io.BufferedReader;
import java.io.IOException;

final class GrowableCharBuffer
{

    private static String footprint = "$Revision$";

    static int    defaultCapacity = 65536;

    char[]        chars;

    int           capacity;

    int           length;

    GrowableCharBuffer()
    {
        this(defaultCapacity);
    }

    GrowableCharBuffer(int capacity)
    {
        // Zero or negative capacity falls back to defaultCapacity, read at construction time.
        if (capacity <= 0) capacity = defaultCapacity;
        chars = new char[capacity];
        this.capacity = capacity;
        this.length = 0;
    }

    void clear()
    {
        length = 0;
    }

    void close()
    {
        chars = null;
    }

    /**
     * Returns the live array rather than a copy; only the first getLength chars are valid, and
     * after close it is null.
     */
    char[] getChars()
    {
        return chars;
    }

    int getLength()
    {
        return length;
    }

    void setLength(int l)
    {
        length = l;
    }

    GrowableCharBuffer append(char[] c, int offset, int len)
    {
        if (c == null) return this;
        if (len != 0)
        {
            if (capacity < (length + len))
            {
                grow(len);
            }
            System.arraycopy(c, offset, chars, length, len);
            length += len;
        }
        return this;
    }

    GrowableCharBuffer readFrom(BufferedReader inReader) throws IOException
    {
        int count = 0;
        for (;;)
        {
            if (capacity - length == 0)
            {
                grow(65536);
            }
            // Reading starts at length, so text already appended is kept and the reader is
            // consumed to its end.
            count = inReader.read(chars, length, capacity - length);
            // read() returns -1 at end of stream
            if (count <= 0) break;
            length += count;
        }
        return this;
    }

    private void grow(int len)
    {
        char[] c = new char[length + len];
        System.arraycopy(chars, 0, c, 0, length);
        chars = c;
        capacity = length + len;
    }
}
