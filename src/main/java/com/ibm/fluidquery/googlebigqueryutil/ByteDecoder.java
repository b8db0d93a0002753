package com.ibm.fluidquery.googlebigqueryutil;

/**
 * Stateful decoding context of a converter (BaseConverter.takeDecodeContext): decodes a block of
 * bytes into chars, keeping a partial character for the next block. After each call charCount
 * holds the chars written and byteCount the bytes consumed.
 */
public abstract class ByteDecoder {

    /**
     * Set by each decode call and read back through getCharCount and getBytesConsumed.
     */
    protected int charCount;
    protected int byteCount;

    /**
     * Decodes up to byteLength bytes from offset into at most charSpace chars from charOffset.
     * @param endOfInput true if no more bytes follow.
     * @return the number of chars written.
     */
    public abstract int decode(byte[] bytes, int offset, int byteLength, char[] chars, int charOffset,
            int charSpace, boolean endOfInput) throws ConversionException;

    /** True if part of a character is held for the next block. */
    public boolean hasPendingState() {
        // Here nothing is held. Subclasses that keep a partial character override this.
        return false;
    }

    /** True if the decoder can hold state between blocks. */
    public boolean isStateful() {
        // Defaults to true. A decoder without state, such as AsciiByteToCharCoder, returns false.
        return true;
    }

    public abstract void reset();

    public int getCharCount() {
        return charCount;
    }

    public int getBytesConsumed() {
        return byteCount;
    }
}
