/*
 * Wraps a named charset's legacy sun.io CharToByteConverter and ByteToCharConverter to implement
 * the BaseConverter operations for encodings that may use several bytes per character. The
 * constructor looks up both converters and records their per-character maxima, which the
 * buffer-based methods multiply by the input length to bound their output range. Each buffered
 * conversion resets the shared converter, turns substitution on, converts, then flushes pending
 * state, so calls on one instance must not overlap. Stream conversions go through
 * InputStreamReader and OutputStreamWriter with the same encoding name, and newSwappedStream
 * decodes a whole source into memory before handing out each character as two bytes.
 */
package com.ibm.fluidquery.googlebigqueryutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import sun.io.ByteToCharConverter;
import sun.io.CharToByteConverter;
import sun.io.ConversionBufferFullException;
import sun.io.MalformedInputException;
import sun.io.UnknownCharacterException;

//-----------------------------------------------------------------------------
// SunIoCharset provides converter access to multi-byte character sets
// using managed buffer conversion.
//-----------------------------------------------------------------------------

public class SunIoCharset extends BaseConverter
{
  private static String footprint = "$Revision$";

  private String encoding;
  private CharToByteConverter encoder;
  private ByteToCharConverter decoder;
  /**
   * Read from the sun.io converters at construction and used to bound the output ranges computed
   * below.
   */
  private int maxBytesPerChar;
  private int maxCharsPerByte;
  /**
   * Both lookups throw UnsupportedEncodingException for an unknown name, which becomes error 1007
   * carrying that name; initBuffers runs last, after both converters and maxima are set.
   */
  public SunIoCharset(String encoding)
    throws ConversionException
  {
    try
    {
      this.encoding = encoding;
      encoder = CharToByteConverter.getConverter(encoding);
      decoder = ByteToCharConverter.getConverter(encoding);
      maxBytesPerChar = encoder.getMaxBytesPerChar();
      maxCharsPerByte = decoder.getMaxCharsPerByte();
      initBuffers();
    }
    catch (UnsupportedEncodingException	e)
    {
      throw new ConversionException(1007, encoding);
    }
  }

  /**
   * Judged from the encoder alone: the charset counts as single-byte only when no character needs
   * more than one byte.
   */
  @Override
  public boolean isSingleByte() { return encoder.getMaxBytesPerChar() == 1; }
  @Override
  public int getMaxBytesPerChar() { return maxBytesPerChar; }
  @Override
  public int getMaxCharsPerByte() { return maxCharsPerByte; }

  /**
   * Copies the string into a fresh char array and lets convertAll size the result, so the returned
   * array has exactly the encoded length and the shared buffers are untouched.
   */
  @Override
  public byte[] encodeString(String s)
    throws ConversionException
  {
    int len = s.length();
    char[] cb = new char[len];
    s.getChars(0, len, cb, 0);
    try
    {
      return encoder.convertAll(cb);
    }
    catch (MalformedInputException e)
    {
      throw ConversionException.fromMessage(e.getMessage());
    }
  }

  /**
   * Output is bounded at bufferOffset + length * maxBytesPerChar, so the caller must leave that
   * much room; e.g. 10 chars with a maximum of 3 bytes each may take up to 30 bytes.
   */
  @Override
  public int encodeCharsInto(char[] characters, int offset, int length, byte[] buffer, int bufferOffset)
    throws ConversionException
  {
    int bytesConverted;
    int maxBytes = length * maxBytesPerChar;

    try
    {
      // Reset clears shift or partial state left by an earlier call on this shared encoder;
      // substitution mode writes substitution bytes for unmappable characters.
      encoder.reset();
      encoder.setSubstitutionMode(true);
      bytesConverted = encoder.convert(characters, offset, offset + length, buffer, bufferOffset, bufferOffset + maxBytes);
      // flush writes any bytes the encoder still holds, starting where convert stopped, and its
      // count is added so the total covers both parts.
      bytesConverted += encoder.flush(buffer, encoder.nextByteIndex(), bufferOffset + maxBytes);
      return bytesConverted;
    }
    catch (ConversionBufferFullException e)
    {
      // Each sun.io failure is rethrown as a ConversionException carrying only the original
      // message.
      throw ConversionException.fromMessage(e.getMessage());
    }
    catch (UnknownCharacterException e)
    {
      throw ConversionException.fromMessage(e.getMessage());
    }
    catch (MalformedInputException e)
    {
      throw ConversionException.fromMessage(e.getMessage());
    }
  }

  /**
   * A range covering the whole array is passed as is; otherwise it is copied because convertAll
   * takes a whole array, e.g. offset 2 and length 3 copy elements 2 to 4.
   */
  @Override
  public byte[] encodeChars(char[] characters, int offset, int length)
    throws ConversionException
  {
    char[] cb;

    if (offset == 0 && length == characters.length) cb = characters;
    else
    {
      int i;
      cb = new char[length];
      for (i = 0; i < length; i++)
      {
        cb[i] = characters[offset+i];
      }
    }

    try
    {
      return encoder.convertAll(cb);
    }
    catch (MalformedInputException e)
    {
      throw ConversionException.fromMessage(e.getMessage());
    }

  }

  /**
   * The string is staged in charBuffer, so ensureCharCapacity must run first; output is bounded at
   * offset + length * maxBytesPerChar in the caller's buffer.
   */
  @Override
  public int encodeStringInto(String s, byte[] buffer, int offset)
    throws ConversionException
  {
    int i;
    int length = s.length();
    int maxBytes;
    ensureCharCapacity(length);

    maxBytes = length * maxBytesPerChar;

    try
    {
      encoder.reset();
      encoder.setSubstitutionMode(true);
      s.getChars(0, length, charBuffer, 0);
      i = encoder.convert(charBuffer, 0, length, buffer, offset, offset + maxBytes);
      i += encoder.flush(buffer, encoder.nextByteIndex(), offset + maxBytes);
      return i;
    }
    catch (ConversionBufferFullException e)
    {
      throw ConversionException.fromMessage(e.getMessage());
    }
    catch (UnknownCharacterException e)
    {
      throw ConversionException.fromMessage(e.getMessage());
    }
    catch (MalformedInputException e)
    {
      throw ConversionException.fromMessage(e.getMessage());
    }
  }

  /**
   * Returns the shared byteBuffer rather than a copy, so only the first lengthHolder[0] bytes are
   * meaningful and they stay valid only until the next call that writes that buffer.
   */
  @Override
  public byte[] encodeStringToBytes(String s, int[] lengthHolder)
    throws ConversionException
  {
    int i;
    int length = s.length();
    int maxBytes = length * maxBytesPerChar;

    ensureCapacity(length);

    try
    {
      encoder.reset();
      encoder.setSubstitutionMode(true);
      s.getChars(0, length, charBuffer, 0);
      i = encoder.convert(charBuffer, 0, length, byteBuffer, 0, maxBytes);
      i += encoder.flush(byteBuffer, encoder.nextByteIndex(), maxBytes);
      lengthHolder[0] = i;
      return byteBuffer;
    }
    catch (ConversionBufferFullException e)
    {
      throw ConversionException.fromMessage(e.getMessage());
    }
    catch (UnknownCharacterException e)
    {
      throw ConversionException.fromMessage(e.getMessage());
    }
    catch (MalformedInputException e)
    {
      throw ConversionException.fromMessage(e.getMessage());
    }
  }

  /**
   * Each input byte is widened to the char of the same value before the writer encodes it in this
   * charset; e.g. byte 0xE9 becomes U+00E9 and is then encoded.
   */
  @Override
  public void convertStream(InputStream in, int length, OutputStream out)
    throws ConversionException
  {
    int numBytes, n;
    int remaining, i;

    ensureCapacity(bufferSize);

    // Create an encoding output stream
    try
    {
      OutputStreamWriter w = new OutputStreamWriter(out, encoding);

      for (remaining = length; remaining > 0; remaining -= n)
      {
        numBytes = Math.min(remaining, bufferSize);
        n = in.read(byteBuffer, 0, numBytes);
        // A stream that ends before length bytes have been read is an error, not a partial result.
        if (n == -1) throw new ConversionException(UtilLocalMessages.END_OF_STREAM); // Unexpected end
        for (i = 0; i < n; i++) charBuffer[i] = (char)((int)byteBuffer[i] & 0xff);
        w.write(charBuffer, 0, n);
      }
      // Flushing pushes the writer's buffered bytes into out without closing out.
      w.flush();
    }
    catch (IOException e)
    {
      throw ConversionException.fromMessage(e.getMessage());
    }
  }

  /**
   * Reads at most bufferSize chars per pass and stops after charLength chars even if the reader
   * has more; e.g. charLength 10 with bufferSize 4 reads 4, 4, then 2, with short reads only
   * adding passes.
   */
  @Override
  public void convertReader(Reader in, int charLength, OutputStream out)
    throws ConversionException
  {
    int numChars, readChars, remaining;

    ensureCapacity(bufferSize);

    try {
      // Create a streaming encoder for the output stream
      OutputStreamWriter w = new OutputStreamWriter(out, encoding);

      // For each bufferSize chunk in the stream, extract the chars and encode.
      for (remaining = charLength; remaining > 0; remaining -= readChars) {
        numChars = Math.min(remaining, bufferSize);
        readChars = in.read(charBuffer, 0, numChars);
        if (readChars == -1) throw new ConversionException(UtilLocalMessages.END_OF_STREAM); // Unexpected end, indicates a stream problem
        w.write(charBuffer, 0, readChars);
      }

      w.flush();
    }
    catch (IOException e)
    {
      throw ConversionException.fromMessage(e.getMessage());
    }
  }

  @Override
  public String decodeBytes(byte[] b, int offset, int byteLength)
    throws ConversionException
  {
    // Zero bytes short-circuits so the shared decoder is neither reset nor run.
    if (byteLength == 0) return EMPTY_STRING;

    int i;
    // Bounded by the most chars that many bytes can yield; e.g. 8 bytes at 1 char per byte allow 8
    // chars.
    int maxChars = byteLength * maxCharsPerByte;
    ensureCapacity(maxChars);
    try
    {
      decoder.reset();
      decoder.setSubstitutionMode(true);
      i = decoder.convert(b, offset, offset + byteLength, charBuffer, 0, maxChars);
      // flush appends at index i the chars for any bytes the decoder held back.
      i += decoder.flush(charBuffer, i, maxChars);
      return new String(charBuffer, 0, i);
    }
    catch (ConversionBufferFullException e)
    {
      throw ConversionException.fromMessage(e.getMessage());
    }
    catch (UnknownCharacterException e)
    {
      throw ConversionException.fromMessage(e.getMessage());
    }
    catch (MalformedInputException e)
    {
      throw ConversionException.fromMessage(e.getMessage());
    }
  }

  /**
   * Unlike decodeBytes, the output limit is the end of the caller's array rather than a computed
   * maximum.
   */
  @Override
  public int decodeBytesInto(byte[] b, int offset, int length, char[] buffer, int bufferOffset)
    throws ConversionException
  {
    if (length == 0) return 0;

    int i;
    try
    {
      decoder.reset();
      decoder.setSubstitutionMode(true);
      i = decoder.convert(b, offset, offset + length, buffer, bufferOffset, buffer.length);
      // The count is relative to bufferOffset; flush writes just after the chars convert produced.
      i += decoder.flush(buffer, bufferOffset + i, buffer.length);
      return i;
    }
    catch (ConversionBufferFullException e)
    {
      throw ConversionException.fromMessage(e.getMessage());
    }
    catch (UnknownCharacterException e)
    {
      throw ConversionException.fromMessage(e.getMessage());
    }
    catch (MalformedInputException e)
    {
      throw ConversionException.fromMessage(e.getMessage());
    }
  }

  /**
   * Capacity covers the larger of the decoded maximum and targetLength so padding stays in
   * charBuffer; e.g. 3 decoded chars with targetLength 5 get two blanks, and longer results are
   * cut to targetLength.
   */
  @Override
  public String decodeBytesPadded(byte[] b, int offset, int byteLength, int targetLength)
    throws ConversionException
  {
    int i;
    int maxChars = byteLength * maxCharsPerByte;
    ensureCapacity(Math.max(maxChars, targetLength));
    try
    {
      decoder.reset();
      decoder.setSubstitutionMode(true);
      i = decoder.convert(b, offset, offset + byteLength, charBuffer, 0, maxChars);
      i += decoder.flush(charBuffer, i, maxChars);
      for (; i < targetLength; i++) charBuffer[i] = ' ';
      return new String(charBuffer, 0, targetLength);
    }
    catch (ConversionBufferFullException e)
    {
      throw ConversionException.fromMessage(e.getMessage());
    }
    catch (UnknownCharacterException e)
    {
      throw ConversionException.fromMessage(e.getMessage());
    }
    catch (MalformedInputException e)
    {
      throw ConversionException.fromMessage(e.getMessage());
    }
  }

  /**
   * Decoding is left to InputStreamReader, so this path uses neither the shared decoder nor its
   * substitution setting.
   */
  @Override
  public Reader newDecodingReader(InputStream value)
    throws ConversionException
  {
    try
    {
      return new InputStreamReader(value, encoding);
    }
    catch (UnsupportedEncodingException e)
    {
      throw new ConversionException(1007, encoding);
    }
  }

  //-----------------------------------------------------------------------------
  // Streaming variations
  //-----------------------------------------------------------------------------
  private InputStream sourceStream;
  private int inputBufferSize;
  /**
   * Synchronized because the source passes through the sourceStream field into the anonymous
   * stream, which copies it and the chunk size when constructed, so later calls leave existing
   * streams unchanged.
   */
  @Override
  synchronized public InputStream newSwappedStream(final InputStream in, final int inputBufferSize) throws ConversionException
  {
    // Record settings for inner classes
    sourceStream = in;
    this.inputBufferSize = inputBufferSize;

    InputStream r = new InputStream() {
      private InputStream in = sourceStream;
      // Stays null until the first read, marking that the source has not been consumed yet.
      char[] decoded = null;
      int decodedPos = 0, decodedLength = 0;
      int chunkSize = inputBufferSize;

      // Read the whole source stream and decode it
      private void fillDecoded() throws IOException
      {
        // Example: chunkSize 1000 starts with a 9192-byte array; a first read of 9000 bytes leaves
        // only 192, so the array grows to max(18384, 17192) = 18384.
        int n, j;
        byte[] b;

        // The whole source is read into memory on the first read. The first read may fill
        // chunkSize + 8192 bytes, and every later read asks for 8192 bytes at offset j; the array
        // is grown whenever fewer than 8192 bytes remain after j.
        for (j = 0, n = in.read(b = new byte[chunkSize + 8192], j, b.length); n != -1; n = in.read(b, j, 8192))
        {
          j += n;
          if (b.length - j < 8192) b = Arrays.copyOf(b, Math.max(b.length * 2, j + 8192));
        }
        decoded = new char[j * getMaxCharsPerByte()];
        try
        {
          // Decoding all j bytes in one call keeps multi-byte sequences whole; any conversion
          // failure surfaces as an IOException without the message.
          decodedLength = decodeBytesInto(b, 0, j, decoded, 0);
        }
        catch (ConversionException e)
        {
          throw new IOException();
        }
      }

      @Override
      public int read() throws IOException
      {
        throw new IOException("Single byte reads are not supported by this InputStream derivative");
      }

      @Override
      public int read(byte[] buffer, int offset, int length) throws IOException
      {
        int n, i;
        // Length is rounded down to even because each char takes two bytes; 7 becomes 6, and 1
        // becomes 0, which returns 0 without reading.
        length = length & 0xfffffffe;
        if (length == 0) return 0;

        if (decoded == null) fillDecoded();
        // End of stream once every decoded char has been delivered, or when the source decoded to
        // nothing.
        if (decodedLength <= 0 || decodedPos >= decodedLength) return -1;

        // How many bytes can we fit into the buffer?
        if ((length / 2) < (decodedLength - decodedPos)) n = length / 2;
        else n = decodedLength - decodedPos;

        n = 0;
        for (i = 0; i < length / 2; i++)
        {
          if (decodedPos >= decodedLength) break;
          // High byte first, then low byte; e.g. U+00E9 yields 0x00 then 0xE9.
          buffer[offset + (n++)] = (byte)(decoded[decodedPos] >> 8);
          buffer[offset + (n++)] = (byte)(decoded[decodedPos]);
          decodedPos++;
        }

        return n;
      }

      @Override
      public void close() throws IOException
      {
        in.close();
      }

    };

    return r;
  }

  /**
   * This converter has no table-based decoding context, so requesting one fails with error 1000.
   */
  @Override
  protected ByteDecoder createDecodeContext()
    throws ConversionException
  {
    throw new ConversionException(1000,
      "No decoder provided for SunIO encoding " + encoding);
  }

  /**
   * Likewise no encoding context exists, so this fails with error 1000 naming the encoding.
   */
  @Override
  protected CharToByteCoder createEncodeContext()
    throws ConversionException
  {
    throw new ConversionException(1000,
      "No encoder provided for SunIO encoding " + encoding);
  }

}
