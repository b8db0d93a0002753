/*
 * Checks that negative longs, including Long.MIN_VALUE, encode into exactly the number of bytes
 * bytesNeeded reports and decode back from both a byte array and a stream.
 */
package com.ibm.es.nuvo.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/**
 * The elastic byte form of longs.
 */
public class Vlong8Test
{
    @Test
    public void negativeValuesRoundTrip() throws Exception
    {
        for (long value : new long[] {-1L, Long.MIN_VALUE}) {
            byte[] data = new byte[Vlong8.bytesNeeded(value)];
            // encode returns the count of bytes it wrote, which must match the precomputed size.
            assertEquals(data.length, Vlong8.encode(value, data, 0));
            assertEquals(value, Vlong8.decode(data, new Vint8.Position(0)));
            assertEquals(value, Vlong8.decode(new ByteArrayInputStream(data)));
        }
    }
}
