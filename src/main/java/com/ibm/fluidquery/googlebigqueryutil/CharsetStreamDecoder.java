/*
 * Decodes a byte stream arriving in chunks of any size through a java.nio CharsetDecoder, and sets
 * charCount and byteCount on each decode call. If a chunk ends partway through a character, those
 * bytes are copied to pendingBytes. The next call completes that character by feeding the decoder
 * one new byte at a time. A call with islast set flushes and resets the decoder.
 */
package com.ibm.fluidquery.googlebigqueryutil;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/*+************************************************************************+*/
/**
 *Decodes byte streams to Java characters using the Java charset decoders.  Bytes that end in
 * the middle of a character are saved for the next call.
 *
 ***************************************************************************/
public class CharsetStreamDecoder extends ByteDecoder
{

  private CharsetDecoder decoder;
  private byte[]           pendingBytes;
  private int              pendingCount        = 0;

  public CharsetStreamDecoder(String codesetToDecode)
  {
    Charset charsetObject = Charset.forName(codesetToDecode);

    // Sized to the longest byte sequence for one code point (up to two chars), from the charset's encoder.
    pendingBytes = new byte[2 * (int) Math.ceil(charsetObject.newEncoder().maxBytesPerChar())];
    decoder = charsetObject.newDecoder();
    decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
    // Unless exceptions are disallowed, malformed input is reported rather than replaced, and
    // decode turns that report into a ConversionException.
    if(!BaseConverter.allowExceptions) decoder.onMalformedInput(CodingErrorAction.REPLACE);
  }

  public int decode(byte[] src, int off, int srclen, char[] outbuff, int outbuffoff, int outbuffsize, boolean islast) throws ConversionException
  {
    // With no input left or no room to write, a partial character still held at end of input
    // throws when exceptions are allowed, and the state is cleared.
    if (srclen == 0 && pendingCount == 0 || outbuffsize == 0)
    {
      if (islast)
      {
        if (pendingCount != 0 && BaseConverter.allowExceptions) throw ConversionException.create("Destination buffer too small or partial character encountered!");
        reset();
      }
      charCount = 0;
      byteCount = 0;
      return 0;
    }

    CharBuffer output = CharBuffer.wrap(outbuff, outbuffoff, outbuffsize);
    int consumed = 0;

    if (pendingCount != 0)
    {
      ByteBuffer pendingSource = ByteBuffer.wrap(pendingBytes, 0, pendingCount);
      // Adds one new byte per pass, so src gives up only the bytes that finish the held character;
      // consumed counts them for byteCount.
      for (int c = 0; c < pendingBytes.length; c++)
      {
        if (srclen <= 0) break;
        pendingBytes[pendingCount++] = src[off++];
        --srclen;
        ++consumed;
        pendingSource.limit(pendingCount);
        CoderResult pendingResult = decoder.decode(pendingSource, output, islast);
        if (pendingResult.isError()) throw ConversionException.create("Decoding error: " + pendingResult.toString());
        // The decoder took every held byte, so the character is finished.
        if (pendingSource.position() == pendingCount)
        {
          pendingCount = 0;
          break;
        }
      }

      if (pendingCount != 0 && srclen != 0) throw ConversionException.create("Destination buffer too small or partial character encountered!");

      if (srclen == 0)
      {
        if (islast)
        {
          decoder.flush(output);
          decoder.reset();
        }
        charCount = output.position() - outbuffoff;
        byteCount = consumed;
        return charCount;
      }
    }

    ByteBuffer source = ByteBuffer.wrap(src, off, srclen);
    CoderResult result = decoder.decode(source, output, islast);

    if (result.isUnderflow())
    {
      int position = source.position();
      // Underflow leaves an incomplete tail. For srclen 5 with position at off+3, 2 bytes are
      // kept, and lowering off by 2 makes byteCount report all 5 as taken.
      pendingCount = srclen - (position - off);
      for (int c = 0; c < pendingCount; c++)
      {
        pendingBytes[c] = src[position + c];
        --off;
      }
    }
    else if (result.isMalformed() || result.isError()) throw ConversionException.create("Decoding error: " + result.toString());

    if (islast)
    {
      decoder.flush(output);
      decoder.reset();
    }

    // output's position is an index into outbuff, hence the subtraction. After an overflow nothing
    // is saved and byteCount stops short of srclen, so the caller resends the rest.
    charCount = output.position() - outbuffoff;
    byteCount = source.position() - off + consumed;

    return charCount;
  }

  public boolean hasPendingState()
  {
    return pendingCount != 0;
  }

  public void reset()
  {
    decoder.reset();
    pendingCount = 0;
  }

}
