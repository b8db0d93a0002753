/*
 * Stand-in for sun.io.ByteToCharConverter, a JDK class removed in Java 8; only SunIoCharset of
 * the jdbc part uses it. It hands the work on to a java.nio.charset.CharsetDecoder. As in the old
 * API, convert and flush take start and end indexes.
 */
package sun.io;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

public class ByteToCharConverter {

    private final CharsetDecoder decoder;

    private ByteToCharConverter(Charset charset) {
        decoder = charset.newDecoder();
        setSubstitutionMode(false);
    }

    public static ByteToCharConverter getConverter(String encoding) throws UnsupportedEncodingException {
        try {
            return new ByteToCharConverter(Charset.forName(encoding));
        } catch (RuntimeException e) {
            throw new UnsupportedEncodingException(encoding);
        }
    }

    public int getMaxCharsPerByte() {
        return (int) Math.ceil(decoder.maxCharsPerByte());
    }

    /** In substitution mode unmappable and malformed input is replaced instead of reported. */
    public void setSubstitutionMode(boolean substitute) {
        CodingErrorAction action = substitute ? CodingErrorAction.REPLACE : CodingErrorAction.REPORT;
        decoder.onMalformedInput(action).onUnmappableCharacter(action);
    }

    public void reset() {
        decoder.reset();
    }

    /** Decodes input[inStart..inEnd) into output[outStart..outEnd); returns the chars written. */
    public int convert(byte[] input, int inStart, int inEnd, char[] output, int outStart, int outEnd)
            throws MalformedInputException, UnknownCharacterException, ConversionBufferFullException {
        CharBuffer out = CharBuffer.wrap(output, outStart, outEnd - outStart);
        check(decoder.decode(ByteBuffer.wrap(input, inStart, inEnd - inStart), out, false));
        return out.position() - outStart;
    }

    /** Writes what the decoder still holds into output[outStart..outEnd). */
    public int flush(char[] output, int outStart, int outEnd)
            throws MalformedInputException, ConversionBufferFullException {
        CharBuffer out = CharBuffer.wrap(output, outStart, outEnd - outStart);
        CoderResult result = decoder.decode(ByteBuffer.allocate(0), out, true);
        if (!result.isOverflow())
            result = decoder.flush(out);
        try {
            check(result);
        } catch (UnknownCharacterException e) {
            throw new MalformedInputException(e.getMessage());
        }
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
