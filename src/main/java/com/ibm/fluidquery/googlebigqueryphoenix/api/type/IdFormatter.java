/*
 * Converts 16-byte UUID values between byte arrays, java.util.UUID and text. Byte order is
 * big-endian throughout: fromBytes and toBytes are inverses, and both place bytes 0 to 7 in the
 * most significant long. Text output uses upper-case hex digits, either with hyphens after the
 * fourth, sixth, eighth and tenth bytes or as 32 plain digits.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.type;

import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Utility class for handling UUIDs and GUIDs.
 */
public class IdFormatter {
    private static final Pattern UUID_PATTERN =
        Pattern.compile(
            "[0-9A-Fa-f]{8}" +
            "-[0-9A-Fa-f]{4}" +
            "-[0-9A-Fa-f]{4}" +
            "-[0-9A-Fa-f]{4}" +
            "-[0-9A-Fa-f]{12}");

    private IdFormatter() { }

    /**
     * Produces 36 characters, 32 hex digits plus four hyphens. Arrays shorter than 16 bytes are
     * padded with zero bytes, so an empty array gives all zeros, and bytes past index 15 are
     * ignored because the loop stops once the char array is full.
     */
    public static String formatUuid(byte[] value) {
        if (value == null) {
            return null;
        }
        final char[] hexData = new char[36];
        for (int charIndex = 0, byteIndex = 0; charIndex < hexData.length; byteIndex++) {
            if (byteIndex == 4 || byteIndex == 6 || byteIndex == 8 || byteIndex == 10) {
                hexData[charIndex++] = '-';
            }
            final int byteValue = byteIndex < value.length ? value[byteIndex] : 0;
            hexData[charIndex++] = ByteCodec.UPPER_HEX_DIGITS[(byteValue & 0xF0) >> 4];
            hexData[charIndex++] = ByteCodec.UPPER_HEX_DIGITS[(byteValue & 0x0F)];
        }
        return new String(hexData);
    }

    /**
     * Matches the whole sequence in either letter case, with hyphens only at the fixed positions;
     * null yields false.
     */
    public static boolean isUuid(CharSequence value) {
        if (value == null) {
            return false;
        }
        return UUID_PATTERN.matcher(value).matches();
    }

    /**
     * Needs at least 16 bytes; the & 0xFFL mask stops sign extension, so byte -1 contributes 0xFF
     * and not a run of one bits.
     */
    public static UUID fromBytes(byte[] value) {
        return new UUID(
            ((value[ 0] & 0xFFL) << 56) | ((value[ 1] & 0xFFL) << 48) |
            ((value[ 2] & 0xFFL) << 40) | ((value[ 3] & 0xFFL) << 32) |
            ((value[ 4] & 0xFFL) << 24) | ((value[ 5] & 0xFFL) << 16) |
            ((value[ 6] & 0xFFL) << 8)  |  (value[ 7] & 0xFFL),
            ((value[ 8] & 0xFFL) << 56) | ((value[ 9] & 0xFFL) << 48) |
            ((value[10] & 0xFFL) << 40) | ((value[11] & 0xFFL) << 32) |
            ((value[12] & 0xFFL) << 24) | ((value[13] & 0xFFL) << 16) |
            ((value[14] & 0xFFL) << 8)  |  (value[15] & 0xFFL));
    }

    public static String toPlainHex(UUID value) {
        long msb = value.getMostSignificantBits();
        long lsb = value.getLeastSignificantBits();
        char[] text = new char[16 * 2];
        // Fills from the right, taking the low nibble and shifting 4 bits each round; the 16
        // rounds consume all 64 bits, so the sign bits the arithmetic shift brings in never reach
        // the output.
        for (int i = 0; i < 16; i++) {
            text[15 - i] = "0123456789ABCDEF".charAt((int)(msb & 15));
            text[31 - i] = "0123456789ABCDEF".charAt((int)(lsb & 15));
            msb >>= 4;
            lsb >>= 4;
        }
        return new String(text);
    }

    public static String toCompactString(UUID value) {
        // Base64Codec encoding of the 16 big-endian bytes produced by toBytes.
        return Base64Codec.encode(toBytes(value));
    }

    public static byte[] toBytes(UUID value) {
        long msb = value.getMostSignificantBits();
        long lsb = value.getLeastSignificantBits();
        byte[] bytes = new byte[16];
        // The cast keeps the low byte, and each round writes one position further left; msb 0x0102
        // ends as bytes 6 and 7 holding 1 and 2, with bytes 0 to 5 holding 0.
        for (int i = 0; i < 8; i++) {
            bytes[7 - i] = (byte)msb;
            bytes[15 - i] = (byte)lsb;
            msb >>= 8;
            lsb >>= 8;
        }
        return bytes;
    }
}
