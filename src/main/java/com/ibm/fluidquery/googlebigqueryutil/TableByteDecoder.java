package com.ibm.fluidquery.googlebigqueryutil;

/**
 * Decoding context of SingleByteCharset: a byte with a row in doubleByteToChar leads a two-byte
 * character, any other byte maps through byteToCharMap. A lead byte at the end of a block is kept
 * for the next one.
 */
public class TableByteDecoder extends ByteDecoder {

    private final int[] byteToCharMap;
    private final int[][] doubleByteToChar;
    private int pendingLeadByte = -1;

    public TableByteDecoder(int[] byteToCharMap, int[][] doubleByteToChar) {
        this.byteToCharMap = byteToCharMap;
        this.doubleByteToChar = doubleByteToChar;
    }

    @Override
    public int decode(byte[] bytes, int offset, int byteLength, char[] chars, int charOffset, int charSpace,
            boolean endOfInput) throws ConversionException {
        int in = 0, out = 0;
        while (out < charSpace && (in < byteLength || pendingLeadByte >= 0)) {
            int first;
            if (pendingLeadByte >= 0) {
                first = pendingLeadByte;
                pendingLeadByte = -1;
            } else {
                first = bytes[offset + in++] & 0xFF;
            }
            if (doubleByteToChar[first] == null) {
                chars[charOffset + out++] = (char) byteToCharMap[first];
            } else if (in < byteLength) {
                chars[charOffset + out++] = (char) doubleByteToChar[first][bytes[offset + in++] & 0xFF];
            } else if (endOfInput) {
                if (BaseConverter.allowExceptions)
                    throw ConversionException.fromMessage("invalid encoded data");
                chars[charOffset + out++] = '?';
            } else {
                pendingLeadByte = first;
                break;
            }
        }
        charCount = out;
        byteCount = in;
        return out;
    }

    @Override
    public boolean hasPendingState() {
        return pendingLeadByte >= 0;
    }

    @Override
    public void reset() {
        pendingLeadByte = -1;
    }
}
