package com.ibm.fluidquery.googlebigqueryutil;

/**
 * Fast translation for single byte encodings implemented with a table.
 */
public class ByteToCharTable extends ByteDecoder {

    private char[] table;

    /**
     * Constructor
     * @param table
     * 		The conversion table.
     */
    public ByteToCharTable(char[] table ) {
        super();
        this.table = table;
    }

    /**
     * Conversion method
     */
    @Override
    public int decode (byte[] bytes, int bOffset, int numBytes, char[] chars, int cOffset, int cSize, boolean flush )
            throws ConversionException {

        if (numBytes == 0 || cSize == 0) {
            this.charCount = 0;
            this.byteCount = 0;
            return 0;
        }

        int n = cSize;
        int m = numBytes;
        int i = bOffset;
        int j = cOffset;

        while (m > 0 && n > 0 ){
           // Masking with 0xff turns the signed byte into an index 0..255, so the table must hold
           // 256 entries.
           chars[j++] = table [ ( (int) bytes[i++]) & 0xff ];
           m--;
           n--;
        }

        // One byte always yields one char, so both counts stay equal; output stops at whichever of
        // numBytes or cSize runs out first.
        this.charCount = cSize - n;
        this.byteCount = numBytes - m;
        return this.charCount;
    }

    /**
     * Returns true if this is a stateful decoder.
     */

    @Override
    public boolean isStateful ( ) {
        return false;
    }

    /**
     * Reset this decoder.
     */
    @Override
    public void reset ( ) {
        // Do nothing
    }
}
