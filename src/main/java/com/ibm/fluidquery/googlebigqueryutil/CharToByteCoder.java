package com.ibm.fluidquery.googlebigqueryutil;

/**
 * Stateful encoding context of a converter (BaseConverter.takeEncodeContext): encodes a block of
 * chars into bytes, keeping a partial character for the next block. After each call charCount
 * holds the chars consumed and byteCount the bytes written.
 */
public abstract class CharToByteCoder {

    /**
     * Set by each encode call and read back through getCharCount and getBytesProduced.
     */
    protected int charCount;
    protected int byteCount;

    /**
     * Encodes up to charLength chars from charOffset into at most byteSpace bytes from byteOffset.
     * @param endOfInput true if no more chars follow.
     * @return the number of bytes written.
     */
    public abstract int encode(char[] chars, int charOffset, int charLength, byte[] bytes, int byteOffset,
            int byteSpace, boolean endOfInput) throws ConversionException;

    /** True if part of a character is held for the next block. */
    public boolean hasPendingState() {
        // Here nothing is held. Subclasses that keep a partial character override this.
        return false;
    }

    /** True if the encoder can hold state between blocks. */
    public boolean isStateful() {
        // Defaults to true. An encoder without state overrides this to return false.
        return true;
    }

    public abstract void reset();

    public int getCharCount() {
        return charCount;
    }

    public int getBytesProduced() {
        return byteCount;
    }
}
