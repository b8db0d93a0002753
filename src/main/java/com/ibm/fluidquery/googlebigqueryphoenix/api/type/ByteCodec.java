/*
 * Converts between bytes and upper-case hexadecimal text. The static initializer builds the two
 * digit tables and the HEX_VALUES lookup before any method can run. The encoders index
 * UPPER_HEX_DIGITS by 4-bit nibble, and the decoders map each character back through HEX_VALUES.
 * Decoding reads characters in pairs, high nibble first, and reports an odd character count as
 * error 9966 and an invalid character as error 9967 through PhoenixError. Both encoding and
 * decoding accept a caller-supplied output array with offsets, or allocate one when it is null.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.type;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;

import java.util.Arrays;

public class ByteCodec {
    /**
     * Filled by the static initializer; entry n is the digit character for nibble value n, and
     * IdFormatter and TypeUtil read it as well.
     */
    public static final char[] UPPER_HEX_DIGITS = new char[16];

    public static final char[] LOWER_HEX_DIGITS = new char[16];

    /** Digit value array for characters up to 'z'; -1 marks a non-hex character. */
    private static final int[] HEX_VALUES = new int[123];

    private ByteCodec() { }

    /**
     * Returns the digit value of a hexadecimal character code, or -1 for any other code, using
     * range arithmetic instead of the HEX_VALUES table; for example code 0x41 gives 0x41 - 0x41 +
     * 10 = 10, and 0x47 falls outside all three ranges and gives -1.
     */
    public static final int hexDigitValue(int code) {
        if (code >= 0x30 && code <= 0x39) {
            return code - 0x30;
        }
        if (code >= 0x41 && code <= 0x46) {
            return code - 0x41 + 10;
        }
        if (code >= 0x61 && code <= 0x66) {
            return code - 0x61 + 10;
        }
        return -1;
    }

    /**
     * Uses only the low 8 bits, high nibble first, so 0x1AB gives "AB" and the bits above 8 are
     * dropped.
     */
    public static final String toHexByte(int value) {
        return String.valueOf(
            new char[]{
                UPPER_HEX_DIGITS[(value >> 4) & 0xF],
                UPPER_HEX_DIGITS[value & 0xF]});
    }

    /**
     * Same as toHexByte over the low 16 bits, always four digits: 0x2F gives "002F".
     */
    public static final String toHexShort(int value) {
        return String.valueOf(
            new char[]{
                UPPER_HEX_DIGITS[(value >> 12) & 0xF],
                UPPER_HEX_DIGITS[(value >> 8) & 0xF],
                UPPER_HEX_DIGITS[(value >> 4) & 0xF],
                UPPER_HEX_DIGITS[value & 0xF]});
    }

    /**
     * Encodes the whole array into a new char array twice its length.
     */
    public static final String toHexString(byte[] data) {
        final char[] hexData = encodeHex(data, 0, null, 0, data.length);
        return new String(hexData);
    }

    /**
     * Encodes only the first getLength() bytes of getBytes(), with the length cast to int.
     */
    public static final String toHexString(BinaryData data) {
        final char[] hexData =
            encodeHex(data.getBytes(), 0, null, 0, (int)data.getLength());
        return new String(hexData);
    }

    /**
     * Writes two characters per input byte, starting at outputOffset, and returns the array
     * written to, so a supplied output must hold outputOffset + 2 * inputLength chars. The masks
     * after the shifts matter for negative bytes: byte -1 shifts to -1 and masks to 15, so it
     * encodes as "FF" and never indexes out of range.
     */
    public static final char[] encodeHex(
            byte[] input, int inputOffset,
            char[] output, int outputOffset, int inputLength) {
        if (output == null) {
            // A new array reserves the first outputOffset slots, which stay zero chars, so the
            // offset still points at the written region.
            output = new char[inputLength * 2 + outputOffset];
        }
        final int limit = inputOffset + inputLength;
        for (int inIndex = inputOffset, outIndex = outputOffset; inIndex < limit; inIndex++) {
            byte value = input[inIndex];
            output[outIndex++] = UPPER_HEX_DIGITS[(value >> 4) & 0xF];
            output[outIndex++] = UPPER_HEX_DIGITS[(value & 0xF)];
        }
        return output;
    }

    /**
     * Decodes the whole sequence; an odd length raises error 9966 before any output is allocated.
     */
    public static final byte[] decodeHex(CharSequence text) {
        return decodeHex(text, 0, null, 0, text.length());
    }

    /**
     * Converts the (raw) hexadecimal text to binary data.  If the output array
     * is {@code null} a new array will be allocated.
     */
    public static final byte[] decodeHex(
            CharSequence text, int textOffset,
            byte[] data, int dataOffset, int count)
        throws PhoenixException {
        // Checked before allocation because each byte needs exactly two characters; a count of 5
        // fails here with 5 as the argument.
        if (count % 2 == 1) {
            throw PhoenixError.createErrorByCodeWithArgs(9966,
                new Object[]{count});
        }
        if (data == null) {
            // Sized so that bytes land from dataOffset on; count 6 and offset 2 give a 5-byte
            // array with data in slots 2 to 4.
            data = new byte[count / 2 + dataOffset];
        }
        final int limit = textOffset + count;
        int textIndex, dataIndex;
        for (textIndex = textOffset, dataIndex = dataOffset; textIndex < limit; ) {
            char chHigh = text.charAt(textIndex++);
            // Characters above 'z' lie beyond the 123-entry table, so they are rejected here
            // instead of indexing out of bounds.
            int valHigh = (chHigh <= 'z') ? HEX_VALUES[chHigh] : -1;
            if (valHigh == -1) {
                // textIndex has already been advanced, so the reported position is one past the
                // bad character's index: a bad first character at textOffset 0 reports 1.
                throw PhoenixError.createErrorByCodeWithArgs(9967,
                    new Object[]{textIndex, CharacterParser.describeChar(chHigh)});
            }
            char chLow = text.charAt(textIndex++);
            int valLow = (chLow <= 'z') ? HEX_VALUES[chLow] : -1;
            if (valLow == -1) {
                throw PhoenixError.createErrorByCodeWithArgs(9967,
                    new Object[]{textIndex, CharacterParser.describeChar(chLow)});
            }
            // Combines the two nibbles; values 10 and 7 give (10 << 4) | 7 = 167, stored as the
            // byte -89.
            data[dataIndex++] = (byte)((valHigh << 4) | valLow);
        }
        return data;
    }

    /**
     * Converts the (raw) hexadecimal text to binary data.  If the output array
     * is {@code null} a new array will be allocated.
     */
    public static final byte[] decodeHex(
            char[] text, int textOffset,
            byte[] data, int dataOffset, int count)
        throws PhoenixException {
        // Same checks and pairing as the CharSequence overload, reading the char array directly.
        if (count % 2 == 1) {
            throw PhoenixError.createErrorByCodeWithArgs(9966,
                new Object[]{count});
        }
        if (data == null) {
            data = new byte[count / 2 + dataOffset];
        }
        final int limit = textOffset + count;
        int textIndex, dataIndex;
        for (textIndex = textOffset, dataIndex = dataOffset; textIndex < limit; ) {
            char chHigh = text[textIndex++];
            int valHigh = (chHigh <= 'z') ? HEX_VALUES[chHigh] : -1;
            if (valHigh == -1) {
                throw PhoenixError.createErrorByCodeWithArgs(9967,
                    new Object[]{textIndex, CharacterParser.describeChar(chHigh)});
            }
            char chLow = text[textIndex++];
            int valLow = (chLow <= 'z') ? HEX_VALUES[chLow] : -1;
            if (valLow == -1) {
                throw PhoenixError.createErrorByCodeWithArgs(9967,
                    new Object[]{textIndex, CharacterParser.describeChar(chLow)});
            }
            data[dataIndex++] = (byte)((valHigh << 4) | valLow);
        }
        return data;
    }

    static {
        // Filling with -1 first means that every entry the three loops below don't overwrite marks
        // an invalid character; the digit loop writes the first ten slots of both digit tables,
        // and each letter loop writes slots 10 to 15 of one table.
        Arrays.fill(HEX_VALUES, -1);
        for (int c = 0x30, i = 0, j = 0; c <= 0x39; c++) {
            UPPER_HEX_DIGITS[i++] = (char)c;
            LOWER_HEX_DIGITS[j++] = (char)c;
            HEX_VALUES[c] = c - 0x30;
        }
        for (int c = 0x41, i = 10; c <= 0x46; c++) {
            UPPER_HEX_DIGITS[i++] = (char)c;
            HEX_VALUES[c] = c - 0x41 + 10;
        }
        for (int c = 0x61, j = 10; c <= 0x66; c++) {
            LOWER_HEX_DIGITS[j++] = (char)c;
            HEX_VALUES[c] = c - 0x61 + 10;
        }
    }
}
