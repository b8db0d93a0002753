/*
 * Converts between chars and bytes one for one. Encoding keeps the low eight bits of each char,
 * and decoding widens each byte, read as unsigned 0 to 255, to a char. Most methods stage work in
 * the charBuffer and byteBuffer inherited from BaseConverter, which grow on demand. So
 * encodeStringToBytes returns that shared buffer, while encodeString and encodeChars return
 * copies. The stream methods move a fixed count of bytes or chars through those buffers in chunks
 * of at most bufferSize, and the wrapper streams decode or widen data as it is read.
 */
package com.ibm.fluidquery.googlebigqueryutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

public class AsciiConverter extends BaseConverter {

  private static String footprint = "$Revision$";

  /**
   * Single-slot array that receives the length from encodeStringToBytes; it is created on the
   * first encodeString call and reused after that.
   */
  private int[] lengthOut;
  /**
   * Holds the stream last passed to newDecodingReader or newSwappedStream; each returned wrapper
   * copies it into its own field when created, which is why both methods are synchronized.
   */
  private InputStream input;

  public AsciiConverter() {
    // Pre-sizes both shared buffers to the default of 256 entries.
    initBuffers();
  }

  @Override
  public boolean isSingleByte() {
    return true;
  }

  @Override
  public int getMaxBytesPerChar() {
    return 1;
  }

  @Override
  public int getMaxCharsPerByte() {
    return 1;
  }

  @Override
  public byte[] encodeString(String str) throws ConversionException {
	if (lengthOut == null)
	  lengthOut = new int[1];
	// encodeStringToBytes returns the shared byteBuffer, which may be longer than the string;
	// copying str.length() bytes gives the caller its own array, so "abc" yields exactly three
	// bytes even though the buffer holds 256.
	return java.util.Arrays.copyOf(encodeStringToBytes(str, lengthOut), str.length());
  }

  @Override
  public int encodeStringInto(String str, byte[] buffer, int offset)
      throws ConversionException {
	int len = str.length();
	ensureCharCapacity(len);
	// Chars are copied into charBuffer and then narrowed; the cast drops the high byte, so U+0141
	// becomes 0x41.
	str.getChars(0, len, charBuffer, 0);
	for (int i = 0; i < len; i++)
	  buffer[offset + i] = (byte) charBuffer[i];
	return len;
  }

  @Override
  public byte[] encodeChars(char[] chars, int offset, int length)
      throws ConversionException {
	// Sized to length so the loop can fill byteBuffer from index 0 whatever offset is.
	ensureCapacity(length);
	for (int i = 0; i < length; i++)
	  byteBuffer[i] = (byte) chars[offset + i];
	return java.util.Arrays.copyOf(byteBuffer, length);
  }

  @Override
  public int encodeCharsInto(char[] str, int offset, int length,
      byte[] buffer, int bufferOffset) throws ConversionException {
	// Writes straight into the caller's array with no staging; the caller must leave room for
	// length bytes from bufferOffset.
	for (int i = 0; i < length; i++)
	  buffer[bufferOffset + i] = (byte) str[offset + i];
	return length;
  }

  @Override
  public byte[] encodeStringToBytes(String str, int[] lengthOut)
      throws ConversionException {
	int len = str.length();
	ensureCapacity(len);
	str.getChars(0, len, charBuffer, 0);
	for (int i = 0; i < len; i++)
	  byteBuffer[i] = (byte) charBuffer[i];
	lengthOut[0] = len;
	// Only the first lengthOut[0] bytes are valid, and the next call that uses byteBuffer
	// overwrites them.
	return byteBuffer;
  }

  @Override
  public void convertStream(InputStream inputstream, int length,
      OutputStream outputstream) throws ConversionException {
	// With bufferSize entries, each pass reads at most bufferSize bytes; length counts the bytes
	// still owed, so the loop ends when it reaches zero.
	ensureCapacity(bufferSize);
	try {
	  while (length > 0) {
		int readLen = Math.min(length, bufferSize);
		int numRead = inputstream.read(byteBuffer, 0, readLen);
		// Input that ends before length bytes have been read is an error, not a short copy.
		if (numRead == -1)
		  throw new ConversionException(UtilLocalMessages.END_OF_STREAM);
		outputstream.write(byteBuffer, 0, numRead);
		length -= numRead;
	  }
	} catch (IOException ex) {
	  // The IOException is rethrown as a ConversionException that carries only its message.
	  throw ConversionException.fromMessage(ex.getMessage());
	}
  }

  @Override
  public void convertReader(Reader reader, int length,
      OutputStream outputstream) throws ConversionException {
	ensureCapacity(bufferSize);
	try {
	  while (length > 0) {
		int readLen = Math.min(length, bufferSize);
		int numRead = reader.read(charBuffer, 0, readLen);
		if (numRead == -1)
		  throw new ConversionException(UtilLocalMessages.END_OF_STREAM);
		// Same chunking as convertStream, but each char is narrowed to its low byte before
		// writing.
		for (int i = 0; i < numRead; i++)
		  byteBuffer[i] = (byte) charBuffer[i];
		outputstream.write(byteBuffer, 0, numRead);
		length -= numRead;
	  }
	} catch (IOException ex) {
	  throw ConversionException.fromMessage(ex.getMessage());
	}
  }

  private void decodeBytesIntoChars(byte[] bytes, int offset, char[] chars,
      int off2, int len) {
	for (int i = 0; i < len; i++)
	  chars[i + off2] = (char) (bytes[i + offset] & 0xFF);
  }

  /**
   * @return the converted String
   */
  @Override
  public String decodeBytes(byte[] bytes, int offset, int length)
      throws ConversionException {
	// Returns the shared EMPTY_STRING without touching the buffers.
	if (length == 0)
	  return EMPTY_STRING;
	ensureCapacity(length);
	decodeBytesIntoChars(bytes, offset, charBuffer, 0, length);
	return new String(charBuffer, 0, length);
  }

  /**
   * @return the number of converted bytes
   */
  @Override
  public int decodeBytesInto(byte[] bytes, int offset, int length,
      char[] chars, int offset2) throws ConversionException {
	if (length == 0)
	  return 0;
	if (length > bytes.length)
	  length = bytes.length;
	decodeBytesIntoChars(bytes, offset, chars, offset2, length);
	return length;
  }

  @Override
  public String decodeBytesPadded(byte[] bytes, int offset, int length,
      int padding) throws ConversionException {
	// The buffer must hold whichever is larger. Chars from length up to padding become spaces, so
	// "ab" with padding 5 gives "ab   ". A padding smaller than length cuts the string to padding
	// chars.
	ensureCapacity(StrictMath.max(length, padding));
	decodeBytesIntoChars(bytes, offset, charBuffer, 0, length);
	for (int i = length; i < padding; i++)
	  charBuffer[i] = ' ';
	return new String(charBuffer, 0, padding);
  }

  @Override
  public InputStream wrapInputStream(InputStream inputstream)
      throws ConversionException {
	// Bytes already equal their char values, so no decoding layer is added.
	return inputstream;
  }

  @Override
  public synchronized Reader newDecodingReader(InputStream inputstream)
      throws ConversionException {
	this.input = inputstream;
	return new Reader() {

	  private InputStream in = input;
	  private int length;
	  private byte[] buffer;

	  public int read() throws IOException {
		// End of stream (-1) passes through; any other byte is returned as a char code from 0 to
		// 255.
		int rval = in.read();
		if (rval == -1)
		  return -1;
		return (char) (rval & 0xFF);
	  }

	  public int read(char[] cbuf, int off, int len) throws IOException {
		// The staging array grows to the largest len requested and is reused between reads.
		if (buffer == null || buffer.length < len)
		  buffer = new byte[len];
		int clen = in.read(buffer, 0, len);
		// End of stream (-1) or a zero count is returned without decoding.
		if (clen <= 0)
		  return clen;
		decodeBytesIntoChars(buffer, 0, cbuf, off, clen);
		return clen;
	  }

	  public void close() throws IOException {
		in.close();
	  }
	};
  }

  @Override
  public synchronized InputStream newSwappedStream(InputStream inputstream,
      final int bytesPerChar) throws ConversionException {
	this.input = inputstream;
	return new InputStream() {

	  private InputStream in = input;

	  public int read() throws IOException {
		// Only bulk reads work, because each input byte yields two output bytes.
		throw new IOException(
		    "Single byte reads are not supported by this InputStream derivative");
	  }

	  public int read(byte[] b, int off, int _len) throws IOException {
		// Output comes in pairs, so len is rounded down to even and then halved: a request of 7
		// becomes 6, then 3 input bytes.
		int len = _len & ~1;

		if (len == 0)
		  return 0;

		len /= 2;

		// Reads from `in`, the stream captured when this wrapper was created.
		int clen = in.read(b, off, len);
		if (clen == -1)
		  return -1;

		// Expand in place from the end: each byte becomes a zero high byte plus the byte
		for (int i = off + clen * 2 - 1, j = clen - 1; j >= 0; j--) {
		  // Walking backwards works because each write position, at least off+j, never falls below
		  // the source position off+j, so every byte is read before it can be overwritten; input
		  // [A,B] becomes [0,A,0,B].
		  b[i--] = b[off + j];
		  b[i--] = 0x00;
		}
		// Reports the bytes produced, twice the bytes read.
		return clen * 2;
	  }

	  public void close() throws IOException {
		in.close();
	  }
	};
  }

  @Override
  protected ByteDecoder createDecodeContext() throws ConversionException {
	// These factories supply the coders pooled by BaseConverter's take and set context methods.
	return new AsciiByteToCharCoder();
  }

  @Override
  protected CharToByteCoder createEncodeContext() throws ConversionException {
	return new SimpleCharToByteCoder();
  }
}
