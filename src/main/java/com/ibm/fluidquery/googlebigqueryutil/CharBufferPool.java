/*
 * Hands out char arrays by exact length: lengths below POOLED_LIMIT go to one of 1024 preallocated
 * pools, and larger lengths go to pools created lazily on release. Callers pair take with release.
 * The resize, grow and Cleared variants combine those two calls, and zero fills a buffer with null
 * chars.
 */
package com.ibm.fluidquery.googlebigqueryutil;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Hashtable;

@SuppressWarnings("unchecked")
public class CharBufferPool {
    public static final int POOLED_LIMIT = 1024;
    public static final char[] EMPTY = new char[0];
    Pool<char[]>[] pools;
    /**
     * Keyed by array length. A large length gets a pool only once a buffer of that length is
     * released, so the first take of that length allocates a new array directly.
     */
    Hashtable<Integer, Pool<char[]>> largePools = new Hashtable<Integer, Pool<char[]>>();

    public CharBufferPool() {
        pools = (Pool<char[]>[]) Array.newInstance(Pool.class, POOLED_LIMIT);
        for (int i = 0; i < pools.length; i++) {
            // Copied to a final local so each factory captures its own index as the array length.
            final int size = i;

            pools[i] = new Pool<char[]>(char[].class, new Factory<char[]>() {
                @Override
                public char[] create(PoolContext context) {
                    return new char[size];
                }
            });
        }
    }

    public char[] take(int size) {

        if (size < POOLED_LIMIT) {
            return pools[size].getInstance();
        } else if (largePools.containsKey(size)) {
            return largePools.get(size).getInstance();
        }

        return new char[size];
    }

    public void release(char[] buffer) {
        if (buffer == null) return;
        Pool<char[]> pool = null;

        final int size = buffer.length;

        if (size < POOLED_LIMIT) {
            pool = pools[size];
        } else if (largePools.containsKey(size)) {
            pool = largePools.get(size);
        } else {

            pool = new Pool<char[]>(char[].class, new Factory<char[]>() {
                @Override
                public char[] create(PoolContext context) {
                    return new char[size];
                }
            });
            largePools.put(size, pool);
        }

        pool.recycle(buffer);
    }

    /**
     * When the length already matches, the same array comes back. Otherwise the old array goes
     * back to its pool before an exact-length one is taken.
     */
    public char[] resize(char[] buffer, int size) {
        if (buffer.length != size) {
            release(buffer);
            buffer = take(size);
        }
        return buffer;
    }

    public char[] takeCleared(int size) {
        return zero(take(size));
    }

    public char[] resizeCleared(char[] buffer, int size) {
        return zero(resize(buffer, size));
    }

    /**
     * Unlike resize, this keeps any array at least size long, so the result may be longer: a
     * length-10 array grown to 8 stays as it is, while grown to 20 it is replaced by a length-20
     * array.
     */
    public char[] grow(char[] buffer, int size) {
        if (buffer.length < size) {
            release(buffer);
            buffer = take(size);
        }
        return buffer;
    }

    public char[] growCleared(char[] buffer, int size) {
        return zero(grow(buffer, size));
    }

    public static char[] zero(char[] buffer) {
        Arrays.fill(buffer, (char) 0);
        return buffer;
    }
}
