package com.ibm.fluidquery.googlebigqueryphoenix.convert;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/**
 * The parser of date and time text.
 */
public class ConvertersTest
{
    @Test
    public void decimalEpochKeepsItsFraction() throws Exception
    {
        assertArrayEquals(new long[] { 12345, 250000000, 0 },
                DateTimeParser.parseDateTime("12345.25", DateTimeParser.TIMESTAMP_FLAG, 0));
        assertArrayEquals(new long[] { -2, 500000000, 0 },
                DateTimeParser.parseDateTime("-1.5", DateTimeParser.TIMESTAMP_FLAG, 0));
    }
}
