package com.ibm.fluidquery.googlebigqueryutil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Conversions between byte arrays, char arrays, strings and streams used by the value holders
 * and LOBs: hex text, the platform string form, one byte per char (ASCII streams) and two
 * big-endian bytes per char (character buffers).
 */
public final class ByteArrays {

    private static String footprint = "$Revision$";

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private ByteArrays() {
    }

    /** The first length bytes as upper-case hex, two digits a byte. */
    public static String toHexString(byte[] bytes, int length) {
        // length must not exceed bytes.length. The result has 2*length chars.
        char[] chars = new char[length * 2];
        for (int i = 0; i < length; i++) {
            // High nibble first. Masking after the shift drops sign extension, so byte 0xA5 gives
            // "A5".
            chars[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0x0F];
            chars[2 * i + 1] = HEX_DIGITS[bytes[i] & 0x0F];
        }
        return new String(chars);
    }

    public static String bytesToHexString(byte[] bytes, int length) {
        return toHexString(bytes, length);
    }

    public static String toHex(byte[] bytes, int length) {
        return toHexString(bytes, length);
    }

    /** Hex text of encrypted or binary data, read back by AbstractData.encodedStringToBytes. */
    public static String bytesToEncodedString(byte[] bytes, int length) {
        return toHexString(bytes, length);
    }

    /** The first length bytes decoded with the platform charset, as String.getBytes() encodes. */
    public static String bytesToString(byte[] bytes, int length) {
        return new String(bytes, 0, length);
    }

    public static String decodeString(byte[] bytes, int length) {
        return bytesToString(bytes, length);
    }

    public static String decodeBytes(byte[] bytes, int length) {
        return bytesToString(bytes, length);
    }

    /** An ASCII stream of the string: one byte a char, its low eight bits. */
    public static InputStream toInputStream(String s) {
        // Chars 0-255 map to one byte of the same value.
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    public static InputStream stringToStream(String s) {
        return toInputStream(s);
    }

    /** Copies count chars to bytes, one byte a char (its low eight bits). */
    public static void charsToBytes(char[] src, int srcOffset, byte[] dest, int destOffset, int count) {
        for (int i = 0; i < count; i++)
            dest[destOffset + i] = (byte) src[srcOffset + i];
    }

    /** Two big-endian bytes for each of the length chars from offset. */
    public static byte[] toBytes(char[] chars, int offset, int length) {
        byte[] bytes = new byte[length * 2];
        for (int i = 0; i < length; i++) {
            char c = chars[offset + i];
            bytes[2 * i] = (byte) (c >> 8);
            bytes[2 * i + 1] = (byte) c;
        }
        return bytes;
    }

    /** Reverse of toBytes: byteCount big-endian bytes from srcOffset become byteCount/2 chars. */
    public static void toChars(byte[] src, int srcOffset, char[] dest, int destOffset, int byteCount) {
        // An odd byteCount leaves the last byte unread. For example, 5 bytes give 2 chars.
        for (int i = 0; i + 1 < byteCount; i += 2)
            dest[destOffset + i / 2] = (char) (((src[srcOffset + i] & 0xFF) << 8) | (src[srcOffset + i + 1] & 0xFF));
    }

    /**
     * One char a byte for bytes[offset..offset+length), placed at the same indexes of the
     * returned array, so the caller reads it with the offset it wrote with.
     */
    public static char[] toChars(byte[] bytes, int offset, int length) {
        // The array is sized offset+length so indexes line up, and chars[0..offset) stay '\0'.
        char[] chars = new char[offset + length];
        for (int i = offset; i < offset + length; i++)
            chars[i] = (char) (bytes[i] & 0xFF);
        return chars;
    }
}
