package com.ibm.fluidquery.googlebigqueryphoenix.sql.types;

/**
 * A BINARY, VARBINARY or BIT value of the engine; the HSQLDB binary value it extends does the
 * work.
 */
public class BinaryData extends org.hsqldb.types.BinaryData
    implements com.ibm.fluidquery.googlebigqueryphoenix.api.type.BinaryValue
{
    /**
     * The one bit sits in the high-order bit of the byte; the length is 1 bit, not 1 byte.
     */
    public static final BinaryData TRUE_BIT = new BinaryData(new byte[] {(byte) 0x80}, 1L);
    public static final BinaryData FALSE_BIT = new BinaryData(new byte[] {0}, 1L);

    /**
     * @param data the bytes
     * @param clone true to copy the bytes, false to keep the array given
     */
    public BinaryData(byte[] data, boolean clone) {
        super(data, clone);
    }

    /**
     * A bit string of the given length in bits.
     */
    public BinaryData(byte[] data, long bitLength) {
        super(data, bitLength);
    }

    @Override
    public boolean isNull() {
        // Instances always hold a value, never SQL NULL.
        return false;
    }

    @Override
    public long getLength() {
        // The length the HSQLDB value reports, asked without a session.
        return length(null);
    }
}
