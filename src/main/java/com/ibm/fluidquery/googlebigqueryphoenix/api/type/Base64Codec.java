package com.ibm.fluidquery.googlebigqueryphoenix.api.type;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.RandomSource;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/**
 * Base64 (RFC 4648, with padding) between bytes and text; the array forms write into a given
 * buffer at an offset, or allocate one when the buffer is null.
 */
public final class Base64Codec {

    private static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    private Base64Codec() {
    }

    public static String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Encodes the UTF-8 bytes of the text.
     */
    public static String encode(String text) {
        return encode(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Encodes length bytes from input[inputOffset] into output at outputOffset; a null output is
     * allocated to fit. Returns the output.
     */
    public static char[] encode(byte[] input, int inputOffset, char[] output, int outputOffset,
            int length) {
        // length 0 gives empty output; an inputOffset + length past the input end throws.
        byte[] encoded = Base64.getEncoder()
                .encode(Arrays.copyOfRange(input, inputOffset, inputOffset + length));
        // A given output must have room for 4 * ceil(length / 3) chars from outputOffset: 5 bytes
        // need 8 chars.
        if (output == null) {
            // The first outputOffset chars of a new array stay zero.
            output = new char[outputOffset + encoded.length];
        }
        for (int i = 0; i < encoded.length; i++) {
            // Base64 output is ASCII, so each byte becomes one char unchanged.
            output[outputOffset + i] = (char) encoded[i];
        }
        return output;
    }

    public static byte[] decode(CharSequence text) {
        // The basic decoder rejects line breaks and any char outside the alphabet with
        // IllegalArgumentException.
        return Base64.getDecoder().decode(text.toString());
    }

    public static byte[] decode(String text, int offset, int length) {
        return decode(text.substring(offset, offset + length));
    }

    /**
     * Decodes length chars from input[inputOffset] into output at outputOffset; a null output is
     * allocated to fit. Returns the output.
     */
    public static byte[] decode(char[] input, int inputOffset, byte[] output, int outputOffset,
            int length) {
        byte[] decoded = decode(new String(input, inputOffset, length));
        if (output == null) {
            output = new byte[outputOffset + decoded.length];
        }
        // A given output must have room for the decoded bytes from outputOffset, or this throws.
        System.arraycopy(decoded, 0, output, outputOffset, decoded.length);
        return output;
    }

    /**
     * Decodes length bytes of base64 text from input[offset]; the result has exactly the decoded
     * length, reusing output when it already has that length.
     */
    public static byte[] decode(byte[] input, int offset, int length, byte[] output) {
        byte[] decoded = Base64.getDecoder().decode(Arrays.copyOfRange(input, offset, offset + length));
        // Any other length gets the fresh array, so callers must use the return value, not output.
        if (output != null && output.length == decoded.length) {
            System.arraycopy(decoded, 0, output, 0, decoded.length);
            return output;
        }
        return decoded;
    }

    /**
     * Fills chars[from] to chars[to - 1] with random base64 characters and returns the array.
     */
    public static char[] fillRandom(char[] chars, int from, int to) {
        for (int i = from; i < to; i++) {
            // The range 0 to 63 gives each of the 64 characters an equal chance; no padding char
            // is produced.
            chars[i] = ALPHABET[RandomSource.nextSecureIntInRange(0, ALPHABET.length - 1)];
        }
        return chars;
    }
}
