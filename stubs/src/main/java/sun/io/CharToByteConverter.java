/*
 * Stand-in for sun.io.CharToByteConverter, a JDK class removed in Java 8; only SunIoCharset of
 * the jdbc part uses it. It hands the work on to a java.nio.charset.CharsetEncoder. As in the old
 * API, convert and flush take start and end indexes, and nextByteIndex tells where output stopped.
 */
package sun.io;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

public class CharToByteConverter {

    private final CharsetEncoder encoder;
    private int nextByteIndex;

    private CharToByteConverter(Charset charset) {
        encoder = charset.newEncoder();
        setSubstitutionMode(false);
    }

    public static CharToByteConverter getConverter(String encoding) throws UnsupportedEncodingException {
        try {
            return new CharToByteConverter(Charset.forName(encoding));
        } catch (RuntimeException e) {
            throw new UnsupportedEncodingException(encoding);
        }
    }

    public int getMaxBytesPerChar() {
        return (int) Math.ceil(encoder.maxBytesPerChar());
    }

    /** In substitution mode unmappable and malformed input is replaced instead of reported. */
    public void setSubstitutionMode(boolean substitute) {
        CodingErrorAction action = substitute ? CodingErrorAction.REPLACE : CodingErrorAction.REPORT;
        encoder.onMalformedInput(action).onUnmappableCharacter(action);
    }

    public void reset() {
        encoder.reset();
        nextByteIndex = 0;
    }

    public int nextByteIndex() {
        return nextByteIndex;
    }

    public byte[] convertAll(char[] input) throws MalformedInputException {
        try {
            ByteBuffer out = encoder.reset().encode(CharBuffer.wrap(input));
            byte[] bytes = new byte[out.remaining()];
            out.get(bytes);
            return bytes;
        } catch (java.nio.charset.CharacterCodingException e) {
            throw new MalformedInputException(e.toString());
        }
    }

    /** Encodes input[inStart..inEnd) into output[outStart..outEnd); returns the bytes written. */
    public int convert(char[] input, int inStart, int inEnd, byte[] output, int outStart, int outEnd)
            throws MalformedInputException, UnknownCharacterException, ConversionBufferFullException {
        ByteBuffer out = ByteBuffer.wrap(output, outStart, outEnd - outStart);
        check(encoder.encode(CharBuffer.wrap(input, inStart, inEnd - inStart), out, false));
        nextByteIndex = out.position();
        return out.position() - outStart;
    }

    /** Writes what the encoder still holds into output[outStart..outEnd). */
    public int flush(byte[] output, int outStart, int outEnd)
            throws MalformedInputException, ConversionBufferFullException {
        ByteBuffer out = ByteBuffer.wrap(output, outStart, outEnd - outStart);
        CoderResult result = encoder.encode(CharBuffer.allocate(0), out, true);
        if (!result.isOverflow())
            result = encoder.flush(out);
        try {
            check(result);
        } catch (UnknownCharacterException e) {
            throw new MalformedInputException(e.getMessage());
        }
        nextByteIndex = out.position();
        return out.position() - outStart;
    }

    private static void check(CoderResult result)
            throws MalformedInputException, UnknownCharacterException, ConversionBufferFullException {
        if (result.isOverflow())
            throw new ConversionBufferFullException("output buffer full");
        if (result.isUnmappable())
            throw new UnknownCharacterException(result.toString());
        if (result.isMalformed())
            throw new MalformedInputException(result.toString());
    }
}
