package com.ibm.es.nuvo.util;

/**
 * Utility methods related to numbers
 */
public class NumericUtils
{
    private static final String COPYRIGHT = "Acme Confidential OCO Source Materials"
                                            + " \251 Copyright Acme Corp. 2006, 2012.  "
                                            + " US Government Users Restricted Rights - Use,"
                                            + " duplication or disclosure restricted by GSA"
                                            + " ADP Schedule Contract with Acme Corp.";

    /**
     * converts a byte array of length 8 to its long equivalent
     * 
     * @param ba byte array of length 8
     * @return long value of byteArray
     */
    public static long convertByteArrayToLong(byte[] ba)
    {
        long l = 0;
        for (int i = 0; i <= 7; i++)
        {
            // Big-endian: ba[0] becomes the most significant byte. The mask stops sign extension,
            // e.g. byte 0xFF adds 0xFF, not -1. Arrays shorter than 8 throw.
            l |= (ba[i] & 0xFFL) << (8 * (7 - i));
        }
        return l;
    }

    /**
     * convert its long equivalent to byte array of length 8
     * 
     * @param l long value
     * @return byte array of length 8
     */
    public static byte[] convertLongToByteArray(long l)
    {
        byte[] ba = new byte[8];
        for (int i = 0; i <= 7; i++)
        {
            // Big-endian inverse of convertByteArrayToLong; the cast keeps only the low 8 bits of
            // each shift.
            ba[i] = (byte) (l >> (8 * (7 - i)));
        }
        return ba;
    }
}
