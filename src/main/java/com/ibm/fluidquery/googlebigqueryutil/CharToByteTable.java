package com.ibm.fluidquery.googlebigqueryutil;

import java.util.Arrays;

/**
 * Fast translation for single byte encodings implemented with a table for the
 * lower byte characters and a binary search for all other characters.
 *
 */

public class CharToByteTable extends CharToByteCoder {

    private byte[] lowByteTable;
    private byte[] mappedBytes;
    private char[] mappedChars;
    private byte   defaultByte;

    /**
     * Construct a CharToByteTable
     * 
     * @param lowByteTable
     *            A 256 byte table that contains the lower byte mapping.
     * @param mappedBytes
     *            A list of bytes that have non lower byte escapes.
     * @param mappedChars
     *            The corresponding list of characters.
     * @param defaultByte
     *            A default single byte if the character could not be found.
     *
     **/
    public CharToByteTable(byte[] lowByteTable, byte[] mappedBytes,
            char[] mappedChars, byte defaultByte) {

        this.lowByteTable = lowByteTable;
        this.mappedBytes = mappedBytes;
        this.mappedChars = mappedChars;
        this.defaultByte = defaultByte;
    }

    /**
     * Convert a buffer of characters in to bytes.
     * 
     * @param chars
     *            The input characters.
     * @param cOffset
     *            The offset at which to start reading characters.
     * @param cSize
     *            The number of characters to convert.
     * @param bytes
     *            The output bytes.
     * @param bOffset
     *            The offset at which bytes are to be placed.
     * @param numBytes
     *            The number of placeholders in the output buffer.
     * @param flush
     *            True if the input buffer contains all of the characters to
     *            convert, false if it contains only part and an flush is to be
     *            done at the end of it.
     * @return The number of bytes used in the byte buffer.
     * @exception ConversionException
     *                if the conversion fails.
     */

    @Override
    public int encode(char[] chars, int cOffset, int cSize, byte[] bytes,
            int bOffset, int numBytes, boolean flush)
            throws ConversionException {

        if ( numBytes == 0 || cSize == 0 ) {
            this.charCount = 0;
            this.byteCount = 0;
            return 0;
        }

        int n = cSize;
        int m = numBytes;
        int i = cOffset;
        int j = bOffset;

        while ( n > 0 && m > 0 ) {

            char c = chars[i++];

            // Only chars 0..255 take the table path, so lowByteTable must hold 256 entries indexed
            // by char value.
            if ((c & 0xFF00) == 0) {
                bytes[j++] = lowByteTable[c];
            } else {
                byte b = lookupByte(c);
                bytes[j++] = b;
            }

            n--;
            m--;
        }

        this.charCount = cSize - n;
        this.byteCount = numBytes - m;

        return this.byteCount;
    }

    /**
     * Returns true if the encoding is stateful.
     */

     @Override
     public boolean isStateful ( ) {
          
         return false;
     }

     /**
      * Reinitialize the encoder to its initial condition.
      */

     @Override
     public void reset ( ) {
           // Do nothing
     }

     /**
      * Look up a character based on binary searches of the
      * mappedChars table.
      */

     private byte lookupByte ( char c) {
         // Arrays.binarySearch needs mappedChars sorted ascending, with mappedBytes in the same
         // order; otherwise matches are missed and the default byte is written.
         int idx = Arrays.binarySearch(mappedChars, c);
         if (idx >= 0) {
             return mappedBytes[idx];
         }
         // Unmapped characters are replaced by defaultByte silently instead of raising
         // ConversionException.
         return defaultByte;
     }

}
