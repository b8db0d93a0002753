/*
 * Decodes bytes to chars one for one, reading each byte as unsigned, so byte 0xE9 becomes char
 * 233.
 */
package com.ibm.fluidquery.googlebigqueryutil;

/**
 * Decoding context of AsciiConverter: each byte becomes the char of the same value (0-255).
 */
public class AsciiByteToCharCoder extends ByteDecoder {

    @Override
    public int decode(byte[] bytes, int offset, int byteLength, char[] chars, int charOffset, int charSpace,
            boolean endOfInput) throws ConversionException {
        // Bytes past charSpace are not converted, and both inherited counters record how many
        // were.
        int count = Math.min(byteLength, charSpace);
        for (int i = 0; i < count; i++)
            chars[charOffset + i] = (char) (bytes[offset + i] & 0xFF);
        charCount = byteCount = count;
        return count;
    }

    @Override
    public boolean isStateful() {
        return false;
    }

    @Override
    public void reset() {
    }
}
