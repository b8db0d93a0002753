package com.ibm.fluidquery.googlebigqueryutil;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * Encoding context of AsciiConverter (each char becomes its low eight bits) and of VmConverter
 * (the Java charset of the encoding, unmappable chars replaced).
 */
public class SimpleCharToByteCoder extends CharToByteCoder {

    private final CharsetEncoder encoder;

    public SimpleCharToByteCoder() {
        encoder = null;
    }

    public SimpleCharToByteCoder(String encoding) throws ConversionException {
        try {
            encoder = Charset.forName(encoding).newEncoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        } catch (RuntimeException e) {
            throw new ConversionException(1007, encoding);
        }
    }

    @Override
    public int encode(char[] chars, int charOffset, int charLength, byte[] bytes, int byteOffset, int byteSpace,
            boolean endOfInput) throws ConversionException {
        if (encoder == null) {
            int count = Math.min(charLength, byteSpace);
            for (int i = 0; i < count; i++)
                bytes[byteOffset + i] = (byte) chars[charOffset + i];
            charCount = byteCount = count;
            return count;
        }
        CharBuffer in = CharBuffer.wrap(chars, charOffset, charLength);
        ByteBuffer out = ByteBuffer.wrap(bytes, byteOffset, byteSpace);
        CoderResult result = encoder.encode(in, out, endOfInput);
        if (endOfInput && !result.isOverflow())
            result = encoder.flush(out);
        if (result.isError())
            throw ConversionException.create("Encoding error: " + result);
        charCount = in.position() - charOffset;
        byteCount = out.position() - byteOffset;
        return byteCount;
    }

    @Override
    public boolean isStateful() {
        return encoder != null;
    }

    @Override
    public void reset() {
        if (encoder != null)
            encoder.reset();
    }
}
