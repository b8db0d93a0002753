/*
 * Converts UUID columns between text and 16-byte binary values. Parsing strips an optional guid'…'
 * wrapper, validates the text with UUID.fromString and packs its two 64-bit halves big-endian. The
 * output methods unpack those bytes back into canonical UUID text. toLiteral writes a null binary
 * as the string "null" and adds the guid wrapper in OData 2 mode; parse accepts both, so a literal
 * parses back to the same value.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type;

import com.ibm.fluidquery.googlebigqueryphoenix.api.TypedColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.BinaryValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFormatter;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFactory;

import java.util.UUID;

/**
 * Parser and formatter for UUID columns.
 */
public class UuidType extends BaseType {

    public static final UuidType INSTANCE = new UuidType();

    public BinaryValue parse(
            Object o,
            TypedColumn column,
            RequestContext context)
            throws PhoenixException {
        String s = (String) o;
        // Both a Java null and the text null give a null value, which matches what toLiteral
        // writes for a null binary.
        if (s == null || s.equals("null")) {
            return null;
        }
        // Removes the five-character guid' prefix and the closing quote, so guid'X' becomes X;
        // text with only one of the two is passed on unchanged.
        if (s.startsWith("guid'") && s.endsWith("'")) {
            s = s.substring(5, s.length() - 1);
        }
        final byte[] bytes;
        try {
            bytes = toBytes(s);
        } catch (IllegalArgumentException e) {
            // The error shows the text after the wrapper is removed, not the raw input.
            throw PhoenixError.fieldSyntaxError(
                    context,
                    column,
                    e,
                    s);
        }
        return ValueFactory.binaryOf(bytes);
    }

    public Object toUuidString(
            BinaryValue binary,
            TypedColumn column,
            RequestContext context)
            throws PhoenixException {
        // A binary that is not exactly 16 bytes is reported as a field syntax error, with its
        // bytes formatted under limit 64.
        try {
            return bytesToUuid(binary.getBytes());
        } catch (IllegalArgumentException e) {
            throw PhoenixError.fieldSyntaxError(
                    context,
                    column,
                    e,
                    ValueFormatter.formatBinaryLimit(binary, 64));
        }
    }

    public Object toLiteral(
            BinaryValue binary,
            TypedColumn column,
            RequestContext context)
            throws PhoenixException {
        if (binary == null) {
            return "null";
        }
        String uuid;
        try {
            uuid = bytesToUuid(binary.getBytes());
        } catch (IllegalArgumentException e) {
            throw PhoenixError.fieldSyntaxError(
                    context,
                    column,
                    e,
                    ValueFormatter.formatBinaryLimit(binary, 64));
        }
        // Only OData 2 output carries the guid'…' wrapper; other protocol versions get the bare
        // canonical form.
        if (column.getTypeInfo().getProtocolVersion() == ColumnMetadata.ODATA2_MODE) {
            uuid = "guid'" + uuid + "'";
        }
        return uuid;
    }

    /**
     * Unlike toUuidString, this formats the raw binary and not UUID text.
     */
    public String toDisplayString(BinaryValue binary, TypedColumn column, RequestContext context)
            throws PhoenixException {
        return ValueFormatter.formatBinaryLimit(binary, 64);
    }

    /**
     * Byte i takes bits 63-8i down to 56-8i of the most significant half for i below 8, and the
     * same bits of the least significant half for the rest. For example, a least significant half
     * ending in 0xFF gives bytes[15] = (byte) 0xFF, which is -1.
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
        // Without this check the indexes 0 to 15 below could be out of range; any other length
        // becomes a field syntax error in the callers.
        if (bytes.length != 16) {
            throw new IllegalArgumentException();
        }
        // Every byte after the first in each half is masked with 0xFFL because a negative byte
        // sign-extends: (long) (byte) 0xFF is -1 and would set every higher bit, while the mask
        // gives 0xFF. The first byte needs no mask, because shifting left by 56 drops the extended
        // bits.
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
        return (new UUID(most,
                least)).toString();
    }

    @Override
    public Object formatValue(Object value, TypedColumn column, RequestContext context)
            throws PhoenixException {
        return toLiteral((BinaryValue) value, column, context);
    }

    @Override
    public Object toText(Object v, TypedColumn column, RequestContext context)
            throws PhoenixException {
        return toUuidString((BinaryValue) v, column, context);
    }

    /**
     * This untyped toText returns the raw binary display form, while the typed toText overload
     * returns UUID text.
     */
    @Override
    public String toText(Object value, Object column, Object context)
            throws PhoenixException {
        return toDisplayString((BinaryValue) value, (TypedColumn) column, (RequestContext) context);
    }

    /**
     * Gives the same literal as formatValue, including the OData 2 wrapper.
     */
    @Override
    public Object toDatabase(Object value, Object column, Object context)
            throws PhoenixException {
        return toLiteral((BinaryValue) value, (TypedColumn) column, (RequestContext) context);
    }

    @Override
    public Object toObject(Object value, Object column, Object context)
            throws PhoenixException {
        return toUuidString((BinaryValue) value, (TypedColumn) column, (RequestContext) context);
    }

    @Override
    public Object parse(Object value, Object column, Object context)
            throws PhoenixException {
        return parse(value, (TypedColumn) column, (RequestContext) context);
    }
}

// End UuidType.java
