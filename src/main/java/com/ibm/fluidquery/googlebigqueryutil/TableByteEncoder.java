package com.ibm.fluidquery.googlebigqueryutil;

/**
 * Encoding context of SingleByteCharset: each char maps through charToByteMap; codes above 0xFF
 * are written as two bytes, high byte first. A char whose two bytes do not fit waits for the next
 * block.
 */
public class TableByteEncoder extends CharToByteCoder {

    private final int[] charToByteMap;

    public TableByteEncoder(int[] charToByteMap) {
        this.charToByteMap = charToByteMap;
    }

    @Override
    public int encode(char[] chars, int charOffset, int charLength, byte[] bytes, int byteOffset, int byteSpace,
            boolean endOfInput) throws ConversionException {
        int in = 0, out = 0;
        while (in < charLength) {
            int code = charToByteMap[chars[charOffset + in]];
            if (code > 0xFF) {
                if (out + 2 > byteSpace)
                    break;
                bytes[byteOffset + out++] = (byte) (code >> 8);
                bytes[byteOffset + out++] = (byte) code;
            } else {
                if (out + 1 > byteSpace)
                    break;
                bytes[byteOffset + out++] = (byte) code;
            }
            in++;
        }
        if (endOfInput && in < charLength)
            throw ConversionException.create("Destination buffer too small.");
        charCount = in;
        byteCount = out;
        return out;
    }

    @Override
    public boolean isStateful() {
        return false;
    }

    @Override
    public void reset() {
    }
}
