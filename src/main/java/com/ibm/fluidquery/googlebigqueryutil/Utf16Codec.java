package com.ibm.fluidquery.googlebigqueryutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

/**
 * Provides UTF-16 support for host systems.  For details about the decoding
 * and encoding of this codec, see Utf16BeDecoder, Utf16BeEncoder, Utf16LeDecoder
 * and Utf16LeEncoder.
 * This class is not guaranteed to be thread safe. Is is the responsibility of
 * the invoker to make sure the same instance is not used concurrently.
 *
 * @see ByteDecoder
 * @see Utf16BeDecoder
 * @see Utf16LeDecoder
 * @see CharToByteCoder
 * @see Utf16BeEncoder
 * @see Utf16LeEncoder
 */

public class Utf16Codec extends BaseConverter {

  private static String footprint = "$Revision$";

  /**
   * Flag indicating if byte order on the wire is big or little endian.
   */
  private boolean isBigEndian;

  /**
   * byte[] version of the current block of data. Needed to differentiate
   * between char[] and byte[] buffer.
   */
  private byte[] scratchBytes;


  /**
   * One-element holder that receives the byte length from encodeStringToBytes.
   */
  private int[] byteLength;

  /**
   * Stream handed over to the anonymous reader and stream classes.
   */
  private InputStream _in;

  /**
   * Defaults to big endian UTF16.
   */
  public Utf16Codec() {
    // The byte order is set after initBuffers(), so big endian is the default regardless of what
    // initBuffers() sets.
    initBuffers();
    isBigEndian = true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isSingleByte() {
    // Returns true even though each char encodes to two bytes, as getMaxBytesPerChar shows.
    return true;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public int getMaxBytesPerChar() {
    return 2;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getMaxCharsPerByte() {
    return 1;
  }


  /**
   * Sets this codec to encode and decode big endian byte orders of
   * UTF-16 data.
   */
  public void setBigEndian() {
    isBigEndian = true;
  }

  /**
   * Sets this codec to encode and decode little endian byte orders of
   * UTF-16 data.
   */
  public void setLittleEndian() {
    isBigEndian = false;
  }

  /**
   * {@inheritDoc}
   * <pre>
   * Ordering : big or little endian, as configured
   * </pre>
   */
  @Override
  public byte[] encodeString(String stringToEncode)
          throws ConversionException {
    // The length array is allocated once and reused. Its value is not read here, because the
    // result length is always twice the string length.
    if (byteLength == null) {
      byteLength = new int[1];
    }
    // The shared byteBuffer may be larger than the data, so only len * 2 bytes are kept.
    return java.util.Arrays.copyOf(encodeStringToBytes(stringToEncode, byteLength),
            stringToEncode.length() * 2);
  }

  /**
   * {@inheritDoc}
   * <pre>
   * Ordering : big or little endian, as configured
   * </pre>
   */
  @Override
  public int encodeStringInto(String stringToEncode,
                              byte[] output,
                              int offset)
          throws ConversionException {
    // The output array must have len * 2 bytes available from offset. Only charBuffer is grown
    // here.
    int len = stringToEncode.length();
    ensureCharCapacity(len);
    stringToEncode.getChars(0, len, charBuffer, 0);
    if (isBigEndian)
      for (int i = 0; i < len; i++) {
        char c = charBuffer[i];
        output[offset + (i * 2)] = (byte)(c >>> 8);
        output[offset + (i * 2) + 1] = (byte)c;
      }
    else
      /* little endian */
      for (int i = 0; i < len; i++) {
        char c = charBuffer[i];
        output[offset + (i * 2)] = (byte)c;
        output[offset + (i * 2) + 1] = (byte)(c >>> 8);
      }
    return len * 2;
  }

  /**
   * {@inheritDoc} <br>
   * <pre>
   * Ordering : big or little endian, as configured
   * Padding  : None
   * </pre>
   */
  @Override
  public byte[] encodeStringToBytes(String stringToEncode,
                                    int[] actualLength_nullable)
          throws ConversionException {
    int len = stringToEncode.length();
    ensureCapacity(len);
    stringToEncode.getChars(0, len, charBuffer, 0);
    if (isBigEndian)
      for (int i = 0; i < len; i++) {
        char c = charBuffer[i];
        byteBuffer[i * 2] = (byte)(c >>> 8);
        byteBuffer[(i * 2) + 1] = (byte)c;
      }
    else
      /* little endian */
      for (int i = 0; i < len; i++) {
        char c = charBuffer[i];
        byteBuffer[i * 2] = (byte)c;
        byteBuffer[(i * 2) + 1] = (byte)(c >>> 8);
      }
    // The array is written only when supplied, and then must have at least one element.
    if (actualLength_nullable != null)
      actualLength_nullable[0] = len * 2;
    // Returns the shared internal buffer, whose contents the next call overwrites. Only the first
    // len * 2 bytes are valid.
    return byteBuffer;
  }

  /**
   * {@inheritDoc} <br>
   * <pre>
   * Ordering : big or little endian, as configured
   * </pre>
   */
  @Override
  public byte[] encodeChars(char[] charsToEncode,
                            int offset,
                            int count)
          throws ConversionException {
    int len = count;
    ensureCapacity(len);
    if (isBigEndian)
      for (int i = 0; i < len; i++) {
        char c = charsToEncode[offset++];
        byteBuffer[i * 2] = (byte)(c >>> 8);
        byteBuffer[(i * 2) + 1] = (byte)c;
      }
    else
      /* little endian */
      for (int i = 0; i < len; i++) {
        char c = charsToEncode[offset++];
        byteBuffer[i * 2] = (byte)c;
        byteBuffer[(i * 2) + 1] = (byte)(c >>> 8);
      }
    // Copies out exactly count * 2 bytes because byteBuffer is shared and may be longer.
    return java.util.Arrays.copyOf(byteBuffer, count * 2);
  }

  /**
   * {@inheritDoc} <br>
   * <pre>
   * Ordering : big or little endian, as configured
   * </pre>
   */
  @Override
  public int encodeCharsInto(char[] charsToEncode,
                             int charsStart,
                             int charsCount,
                             byte[] outputBytes,
                             int outputBytesStart)
          throws ConversionException {
    // Writes without any capacity check. The caller must supply charsCount * 2 bytes of room from
    // outputBytesStart.
    int len = charsCount;
    if (isBigEndian)
      for (int i = 0; i < len; i++) {
        char c = charsToEncode[charsStart++];
        outputBytes[outputBytesStart + (i * 2)] = (byte)(c >>> 8);
        outputBytes[outputBytesStart + (i * 2) + 1] = (byte)c;
      }
    else
      /* little endian */
      for (int i = 0; i < len; i++) {
        char c = charsToEncode[charsStart++];
        outputBytes[outputBytesStart + (i * 2)] = (byte)c;
        outputBytes[outputBytesStart + (i * 2) + 1] = (byte)(c >>> 8);
      }
    return (charsCount * 2);
  }


  /**
   * Widens single-byte input from an InputStream to UTF-16 and writes it to the output stream.
   *
   * @param encryptedStream Stream holding single-byte data.
   * @param inputEncryptedLength number of bytes to convert.
   * @param outStream data buffer that receives the converted data.
   */
  @Override
  public void convertStream(InputStream encryptedStream, int inputEncryptedLength, OutputStream outStream) throws ConversionException {

    // Each input byte expands to two output bytes, so byteBuffer must hold twice the bytes read
    // per pass.
    ensureCapacity(bufferSize);
    int iLength = inputEncryptedLength;
    int bytesread;
    try {
      if (scratchBytes == null) {
        scratchBytes = new byte[bufferSize];
      }
      while (iLength > 0) {
        // A read may return fewer bytes than asked. The loop keeps going until
        // inputEncryptedLength bytes are consumed.
        bytesread = encryptedStream.read(scratchBytes, 0, Math.min(iLength, bufferSize));
        // The stream ended before the requested count was read.
        if (bytesread == -1) {
          // Premature end of stream.
          throw new ConversionException(UtilLocalMessages.END_OF_STREAM);
        }
        // Each byte becomes a UTF-16 unit with a zero high byte, for example 0x41 becomes 00 41 in
        // big endian and 41 00 in little endian.
        if (isBigEndian) {
          for (int i = 0; i < bytesread; i++) {
            byteBuffer[i * 2] = 0;  /* high order byte */
            byteBuffer[i * 2 + 1] = scratchBytes[i]; /* low order byte */
          }
        } else {
          /* little endian */
          for (int i = 0; i < bytesread; i++) {
            byteBuffer[i * 2] = scratchBytes[i]; /* low order byte */
            byteBuffer[i * 2 + 1] = 0;  /* high order byte */
          }
        }
        // Write certain length of bytes to out stream.
        outStream.write(byteBuffer, 0, bytesread * 2);
        iLength = iLength - bytesread;
      }

    } catch (IOException e) {
      // Only the message of the IOException is kept in the wrapped exception.
      throw ConversionException.wrap(e.getMessage());
    }
  }

  /**
   * Encode input in Reader to UTF-16 and write it to the output stream.
   *
   * @param reader        Reader supplying the characters.
   * @param inputCount    number of characters to convert.
   * @param outputStream  data buffer that receives the converted data.
   */
  @Override
  public void convertReader(Reader reader, int inputCount, OutputStream outputStream) throws ConversionException {

    ensureCapacity(bufferSize);
    int iLength = inputCount;
    int bytesread;
    try {
      while (iLength > 0) {
        // A reader may return fewer chars than asked, so the loop counts down the remainder.
        bytesread = reader.read(charBuffer, 0, Math.min(iLength, bufferSize));
        if (bytesread == -1) {
          // Premature end of stream.
          throw new ConversionException(UtilLocalMessages.END_OF_STREAM);
        }
        // Each char is split into two bytes, for example U+00E9 becomes 00 E9 in big endian and E9
        // 00 in little endian.
        if (isBigEndian) {
          for (int i = 0; i < bytesread; i++) {
            int temp = charBuffer[i];
            byteBuffer[i * 2] = (byte) (temp >>> 8);  /* first byte */
            byteBuffer[i * 2 + 1] = (byte) temp;  /* second byte. */
          }
        } else {
          /* little endian */
          for (int i = 0; i < bytesread; i++) {
            int temp = charBuffer[i];
            byteBuffer[i * 2] = (byte) temp;  /* first byte */
            byteBuffer[i * 2 + 1] = (byte) (temp >>> 8);  /* second byte. */
          }
        }
        // Write certain length of bytes to out stream.
        outputStream.write(byteBuffer, 0, bytesread * 2);
        iLength = iLength - bytesread;
      }

    } catch (IOException e) {
      throw ConversionException.wrap(e.getMessage());
    }
  }

  /**
   * Decode UTF-16 bytes into a specified character array.
   *
   * @param inputBytes        Input bytes.
   * @param inputBytesOffset  Starting offset.
   * @param outputCharBuffer  Char buffer that contains the results on return.
   * @param outputCharBufferStart Initial start position for storing results in outputCharBuffer.
   * @param decodedCharCount  Number of characters to decode.
   */
  private void decodeInto(byte[] inputBytes,
                          int inputBytesOffset,
                          char[] outputCharBuffer,
                          int outputCharBufferStart,
                          int decodedCharCount) {
    int outputIndex = outputCharBufferStart;
    // inputIndex counts relative to inputBytesOffset and advances 2 bytes per char. The input must
    // hold decodedCharCount * 2 bytes from the offset.
    int inputIndex = 0;

    if (isBigEndian) {
      // Big endian UTF-16.  High order byte comes first.
      for (int i = 0; i < decodedCharCount; i++) {
        // Masking with 0xFF stops sign extension of negative bytes before they are combined.
        outputCharBuffer[outputIndex + i] = (char)(((inputBytes[inputIndex + inputBytesOffset] & 0xFF) << 8) |
                ((inputBytes[1 + inputIndex + inputBytesOffset] & 0xFF)));
        inputIndex += 2;
      }
    } else {
      // Little endian UTF-16.  Low order byte comes first.
      for (int i = 0; i < decodedCharCount; i++) {
        outputCharBuffer[outputIndex + i] =
                (char)(((inputBytes[inputIndex + 1 + inputBytesOffset] & 0xFF) << 8 |
                        ((inputBytes[inputIndex + inputBytesOffset] & 0xFF))));
        inputIndex += 2;
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String decodeBytes(byte[] encodedBytes,
                            int encodedBytesOffset,
                            int encodedBytesCount)
          throws ConversionException {
    // Returns early for empty input, so no buffer is grown.
    if (encodedBytesCount == 0) {
      return EMPTY_STRING;
    }

    // Integer division drops a trailing odd byte, for example 5 bytes decode to 2 chars.
    int charCount = encodedBytesCount / 2;
    ensureCapacity(charCount);
    decodeInto(encodedBytes, encodedBytesOffset, charBuffer, 0, charCount);
    return new String(charBuffer, 0, charCount);
  }

  /**
   * {@inheritDoc} <br>
   */
  @Override
  public int decodeBytesInto(byte[] encodedBytes,
                             int encodedBytesOffset,
                             int encodedBytesCount,
                             char[] outputChars,
                             int outputCharsOffset)
          throws ConversionException {
    if (encodedBytesCount == 0)
      return 0;

    int count = encodedBytesCount / 2;
    // The count is capped at the room left in the output array after outputCharsOffset.
    if (count > outputChars.length - outputCharsOffset)
      count = outputChars.length - outputCharsOffset;

    decodeInto(encodedBytes,
            encodedBytesOffset,
            outputChars,
            outputCharsOffset,
            count);

    return count;
  }

  /**
   * {@inheritDoc} <br>
   */
  @Override
  public String decodeBytesPadded(byte[] encodedBytes,
                                  int encodedBytesOffset,
                                  int encodedBytesCount,
                                  int outputStringLength)
          throws ConversionException {
    // The count of decoded chars can exceed outputStringLength. In that case the returned string
    // holds only the first outputStringLength chars.
    int charCount = encodedBytesCount / 2;
    ensureCapacity(Math.max(charCount, outputStringLength));
    decodeInto(encodedBytes, encodedBytesOffset, charBuffer, 0, charCount);
    // Pad as needed...
    for (int i = charCount; i < outputStringLength; i++)
      charBuffer[i] = '\u0020';
    return new String(charBuffer, 0, outputStringLength);
  }

  /**
   * {@inheritDoc} <br>
   */
  @Override
  public synchronized Reader newDecodingReader(InputStream encodedStream)
          throws ConversionException {
    // Let the anonymous class access this...
    _in = encodedStream;

    return new Reader() {

      private InputStream in = _in;

      private int length;

      private byte[] byteBuf;

      /**
       * Read single character.
       *
       * @return int which is character value, -1 if end of stream.
       */
      public int read() throws IOException {
        int value1 = in.read();
        int value2 = in.read();
        // A missing second byte is treated as end of stream, so a lone trailing byte is dropped.
        if (value1 == -1 || value2 == -1) {
          return -1;
        }

        if (isBigEndian) {
          return (char)(((value1 & 0xFF) << 8) | ((value2 & 0xFF)));
        } else {
          return (char)(((value2 & 0xFF) << 8) | ((value1 & 0xFF)));
        }
      }

      /**
       * Read bytes into character array.
       */
      public int read(char[] cbuf,
                      int off,
                      int len) throws IOException {
        // Read requested number of UTF-16 chars...

        // Use a temp buffer for bytes...
        int reqLen = len * 2;
        // The byte buffer is reused across reads and grows only when a request needs more than 2
        // bytes per char.
        if (this.byteBuf == null ||
                this.byteBuf.length < reqLen)
          this.byteBuf = new byte[reqLen];

        int l = this.in.read(byteBuf, 0, reqLen);
        while (l > 0 && (l & 1) != 0) {
          int more = this.in.read(byteBuf, l, 1);
          if (more <= 0)
            break;
          l += more;
        }
        // Passes 0 or -1 from the underlying stream through unchanged.
        if (l <= 0)
          return l;

        // Compute UTF-16 character count...
        int count = l / 2;
        decodeInto(byteBuf, 0, cbuf, off, count);
        return count;
      }

      /**
       * Close the stream and release any system resources.
       *
       * @throws IOException
       */
      public void close() throws IOException {
        this.in.close();
      }
    };
  }

  /**
   * {@inheritDoc}
   * <pre>
   * The returned stream only reads an even number of bytes so that
   * two-byte elements are not broken across read-buffers.
   * </pre>
   */
  @Override
  public synchronized InputStream newSwappedStream(InputStream encodedStream, int elementByteSize)
          throws ConversionException {
    // Make field accessible inside anonymous class...
    _in = encodedStream;

    return new InputStream() {
      private InputStream in = _in;
      /**
       * {@inheritDoc}
       */
      public int read() throws IOException {
        // Single byte reads could split a two-byte element, so only array reads are allowed.
        throw new java.io.IOException("Single byte reads are not supported by this InputStream derivative");
      }

      /**
       * {@inheritDoc}
       */
      public int read(byte[] array, int offset, int length) throws IOException {
        // Adjust read length to even size to ensure step matches multi-byte element size...
        int adjLength = length & 0xfffffffe;
        if (adjLength == 0)
          return 0;

        int nr = in.read(array, offset, adjLength);
        while (nr > 0 && (nr & 1) != 0) {
          int more = in.read(array, offset + nr, 1);
          if (more <= 0)
            break;
          nr += more;
        }
        //If big endian return else swap every two bytes...
        if (isBigEndian) {
          return nr;
        } else if (nr > 0) {
          // Swaps each byte pair in place, starting at the caller's offset, so little endian data
          // comes out in big endian order.
          for (int i = 0; i + 1 < nr; i += 2) {
            byte temp = array[offset];
            array[offset] = array[offset + 1];
            array[offset + 1] = temp;
            offset += 2;
          }
        }
        return nr;
      }

      /**
       * {@inheritDoc}
       */
      public void close() throws IOException {
        in.close();
      }
    };
  }

  /**
   * Clears a cached decoder that may not match the configured byte order, so the superclass builds
   * a new one through createDecodeContext. A cached little endian decoder is dropped only in big
   * endian mode; a cached big endian decoder is dropped in either mode.
   */
  @Override
  public ByteDecoder takeDecodeContext() throws ConversionException {

    synchronized (this) {
      if (this.isBigEndian && decodeContext instanceof Utf16LeDecoder) {
        decodeContext = null;
      } else if (decodeContext instanceof Utf16BeDecoder) {
        decodeContext = null;
      }
      return super.takeDecodeContext();
    }
  }

  /**
   * Clears a cached encoder that may not match the configured byte order, so the superclass builds
   * a new one through createEncodeContext. A cached little endian encoder is dropped only in big
   * endian mode; a cached big endian encoder is dropped in either mode.
   */
  @Override
  public CharToByteCoder takeEncodeContext() throws ConversionException {

    synchronized (this) {
      if (isBigEndian && encodeContext instanceof Utf16LeEncoder) {
        encodeContext = null;
      } else if (encodeContext instanceof Utf16BeEncoder) {
        encodeContext = null;
      }
      return super.takeEncodeContext();
    }
  }

  @Override
  protected ByteDecoder createDecodeContext() throws ConversionException {
    if (isBigEndian) {
      return new Utf16BeDecoder();
    } else {
      return new Utf16LeDecoder();
    }
  }

  @Override
  protected CharToByteCoder createEncodeContext() throws ConversionException {
    if (isBigEndian) {
      return new Utf16BeEncoder();
    } else {
      return new Utf16LeEncoder();
    }
  }
}
