package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type;

import com.ibm.fluidquery.googlebigqueryphoenix.api.ColumnInfo;
import com.ibm.fluidquery.googlebigqueryphoenix.api.ConversionContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.ConversionErrors;
import com.ibm.fluidquery.googlebigqueryphoenix.api.TypeConversionException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.BinaryValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.LiteralStyle;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFormatter;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.Values;

import java.util.UUID;

/**
 * Parser and formatter for UUID columns.
 */
public class UuidType extends BaseType {

    public static final UuidType INSTANCE = new UuidType();

    public BinaryValue parseUuid(
            Object o,
            ColumnInfo column,
            ConversionContext context)
            throws TypeConversionException {
        String s = (String) o;
        // Both a null reference and the literal text "null" parse to a null value.
        if (s == null || s.equals("null")) {
            return null;
        }
        // A value wrapped as guid'...' is unwrapped to its bare text; the 5 skips the "guid'"
        // prefix and the closing quote is dropped.
        if (s.startsWith("guid'") && s.endsWith("'")) {
            s = s.substring(5, s.length() - 1);
        }
        final byte[] bytes;
        try {
            // UUID.fromString rejects malformed text with IllegalArgumentException, which is
            // reported as a conversion error carrying the offending string.
            bytes = toBytes(s);
        } catch (IllegalArgumentException e) {
            throw ConversionErrors.create(
                    context,
                    column,
                    e,
                    s);
        }
        return Values.binary(bytes);
    }

    public Object toUuidString(
            BinaryValue binary,
            ColumnInfo column,
            ConversionContext context)
            throws TypeConversionException {
        try {
            // Bytes that are not exactly 16 long cannot form a UUID and are reported with a hex
            // preview of at most 64 units of the value.
            return bytesToUuid(binary.getBytes());
        } catch (IllegalArgumentException e) {
            throw ConversionErrors.create(
                    context,
                    column,
                    e,
                    ValueFormatter.formatBinary(binary, 64));
        }
    }

    public Object toLiteral(
            BinaryValue binary,
            ColumnInfo column,
            ConversionContext context)
            throws TypeConversionException {
        if (binary == null) {
            return "null";
        }
        String uuid;
        try {
            uuid = bytesToUuid(binary.getBytes());
        } catch (IllegalArgumentException e) {
            throw ConversionErrors.create(
                    context,
                    column,
                    e,
                    ValueFormatter.formatBinary(binary, 64));
        }
        // Only TYPED style adds the guid'...' wrapper, so its output parses back through
        // parseUuid.
        if (column.getOptions().getLiteralStyle() == LiteralStyle.TYPED) {
            uuid = "guid'" + uuid + "'";
        }
        return uuid;
    }

    public String toDisplayString(BinaryValue binary, ColumnInfo column, ConversionContext context)
            throws TypeConversionException {
        return ValueFormatter.formatBinary(binary, 64);
    }

    /**
     * Writes the UUID big-endian: the most significant 64 bits fill bytes 0 to 7 and the least
     * significant fill 8 to 15, high byte first.
     */
    private static byte[] toBytes(String uuid) throws IllegalArgumentException {
        // throws an IllegalArgumentException if the format is not correct
        UUID u = UUID.fromString(uuid);
        byte[] bytes;
        bytes = new byte[16];
        bytes[0] = (byte) (u.getMostSignificantBits() >> 56);
        bytes[1] = (byte) (u.getMostSignificantBits() >> 48);
        bytes[2] = (byte) (u.getMostSignificantBits() >> 40);
        bytes[3] = (byte) (u.getMostSignificantBits() >> 32);
        bytes[4] = (byte) (u.getMostSignificantBits() >> 24);
        bytes[5] = (byte) (u.getMostSignificantBits() >> 16);
        bytes[6] = (byte) (u.getMostSignificantBits() >> 8);
        // The cast to byte keeps the low 8 bits of each shifted value, so bytes 0 to 7 are the top
        // to bottom octets.
        bytes[7] = (byte) (u.getMostSignificantBits());
        bytes[8] = (byte) (u.getLeastSignificantBits() >> 56);
        bytes[9] = (byte) (u.getLeastSignificantBits() >> 48);
        bytes[10] = (byte) (u.getLeastSignificantBits() >> 40);
        bytes[11] = (byte) (u.getLeastSignificantBits() >> 32);
        bytes[12] = (byte) (u.getLeastSignificantBits() >> 24);
        bytes[13] = (byte) (u.getLeastSignificantBits() >> 16);
        bytes[14] = (byte) (u.getLeastSignificantBits() >> 8);
        bytes[15] = (byte) (u.getLeastSignificantBits());
        return bytes;
    }

    private static String bytesToUuid(byte[] bytes) throws IllegalArgumentException {
        // Any length other than 16 is rejected, so a truncated or padded value never yields a UUID
        // string.
        if (bytes.length != 16) {
            throw new IllegalArgumentException();
        }
        // Only the first byte of each half is sign-extended; its sign bit lands in bit 63 after
        // the shift. The others are masked with 0xFF so sign extension does not overwrite higher
        // bits. For example, byte 0x80 at index 1 contributes 0x0080000000000000.
        long most = ((long) bytes[0]) << 56 |
                (bytes[1] & 0xFFL) << 48 |
                (bytes[2] & 0xFFL) << 40 |
                (bytes[3] & 0xFFL) << 32 |
                (bytes[4] & 0xFFL) << 24 |
                (bytes[5] & 0xFFL) << 16 |
                (bytes[6] & 0xFFL) << 8 |
                (bytes[7] & 0xFFL);
        long least = ((long) bytes[8]) << 56 |
                (bytes[9] & 0xFFL) << 48 |
                (bytes[10] & 0xFFL) << 40 |
                (bytes[11] & 0xFFL) << 32 |
                (bytes[12] & 0xFFL) << 24 |
                (bytes[13] & 0xFFL) << 16 |
                (bytes[14] & 0xFFL) << 8 |
                (bytes[15] & 0xFFL);
        // The pair of longs round-trips the byte order used by toBytes.
        return (new UUID(most,
                least)).toString();
    }

    @Override
    public Object formatValue(Object value, ColumnInfo column, ConversionContext context)
            throws TypeConversionException {
        return toLiteral((BinaryValue) value, column, context);
    }

    @Override
    public Object toText(Object v, ColumnInfo column, ConversionContext context)
            throws TypeConversionException {
        return toUuidString((BinaryValue) v, column, context);
    }

    @Override
    public String convertToDisplay(Object value, Object column, Object context)
            throws TypeConversionException {
        return toDisplayString((BinaryValue) value, (ColumnInfo) column, (ConversionContext) context);
    }

    @Override
    public Object convertToLiteral(Object value, Object column, Object context)
            throws TypeConversionException {
        return toLiteral((BinaryValue) value, (ColumnInfo) column, (ConversionContext) context);
    }

    @Override
    public Object convertToText(Object value, Object column, Object context)
            throws TypeConversionException {
        return toUuidString((BinaryValue) value, (ColumnInfo) column, (ConversionContext) context);
    }

    @Override
    public Object convert(Object value, Object column, Object context)
            throws TypeConversionException {
        return parseUuid(value, (ColumnInfo) column, (ConversionContext) context);
    }
}

// End UuidType.java
