package com.ibm.es.nuvo.crawler.util.hash;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stable 64-bit content hashes, used to find documents with the same content.
 */
public final class HashUtil
{
    private static final long FNV_OFFSET_BASIS = 0xcbf29ce484222325L;
    private static final long FNV_PRIME = 0x100000001b3L;

    private HashUtil()
    {
    }

    /**
     * Computes the 64-bit FNV-1a hash of all bytes of the stream, started from the offset basis
     * mixed with the seed. The stream is read to its end and not closed.
     *
     * @param in the content
     * @param seed a seed; equal content with equal seeds gives equal hashes
     * @return the hash
     * @throws IOException if the stream cannot be read
     */
    public static long hashCode64(InputStream in, long seed) throws IOException
    {
        // With seed 0 this is plain FNV-1a.
        long hash = FNV_OFFSET_BASIS ^ seed;
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1)
        {
            for (int i = 0; i < read; i++)
            {
                // The mask stops sign extension: byte -1 must mix in as 255, not with all 64 bits
                // set.
                hash ^= (buffer[i] & 0xff);
                // Overflow wraps modulo 2^64, which the hash relies on.
                hash *= FNV_PRIME;
            }
        }
        return hash;
    }
}
