/*
 * Encodes and decodes through the Java platform's charset support for the encoding named at
 * construction. String and char array methods use String.getBytes and new String, and the stream
 * methods use InputStreamReader and OutputStreamWriter. Byte and char counts can differ here, so
 * the methods that write into caller arrays return the number of bytes or chars actually produced.
 */
package com.ibm.fluidquery.googlebigqueryutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * A Converter implementation that uses java built in conversion to and from UTF
 * to the desired code page.
 */
public class VmConverter extends BaseConverter {

	// STATICS
	private static String footprint = "$Revision$";

	// INSTANCE DATA

	private String encoding;
	/**
	 * Upper bound reported by the charset's encoder, truncated to an int.
	 */
	int maxBytesPerChar;
	/**
	 * Number of bytes the charset produces for the one-char string "0".
	 */
	int singleByteLength;

	// Encoding a string first verifies that the encoding name is valid.
	public VmConverter(String encodingName) throws ConversionException {
		try {
			" ".getBytes(encodingName);
			this.encoding = encodingName;
			maxBytesPerChar = (int) Charset.forName(encoding).newEncoder()
					.maxBytesPerChar();
			singleByteLength = "0".getBytes(encoding).length;
		} catch (UnsupportedEncodingException exc) {
			// An unsupported name raises error 1007 with that name.
			throw new ConversionException(
					1007, encodingName);
		}
		initBuffers();
	}

	@Override
	public boolean isSingleByte() {
		// True when the encoder's maximum equals the length of one encoded digit. For example, a
		// maximum of 3 with "0" taking 1 byte gives false.
		return maxBytesPerChar == singleByteLength;
	}

	@Override
	public int getMaxBytesPerChar() {
		return maxBytesPerChar;
	}

	@Override
	public int getMaxCharsPerByte() {
		return 1;
	}

	/**
	 * String to byte array lookup, where given target array is big enough
	 * for results.
	 */
	@Override
	public int encodeStringInto(String o, byte[] b, int offset)
			throws ConversionException {
		// Encodes into a temporary array, then copies it. The caller's array needs room for every
		// encoded byte past offset. The return value is that byte count, which can exceed the
		// string's length.
		try {
			byte[] b2 = o.getBytes(encoding);
			System.arraycopy(b2, 0, b, offset, b2.length);
			return b2.length;
		} catch (UnsupportedEncodingException exc) {
			throw ConversionException.fromMessage(exc.getMessage());
		}
	}

	/**
	 * Converts a Java String object to a byte[] in this encoding.
	 */
	@Override
	public byte[] encodeString(String string) throws ConversionException {
		try {
			return string.getBytes(encoding);
		} catch (UnsupportedEncodingException exc) {
			throw ConversionException.fromMessage(exc.getMessage());
		}
	}

	/**
	 * char[] array to byte[] array.
	 * 
	 * WATCHOUT, indeces/ranges off/len are relative to the given char[] array,
	 * NOT the byte[] array ! bPos is the byte offset in bytes2.
	 */
	@Override
	public int encodeCharsInto(char[] chars, int offset, int len, byte[] bytes2,
			int bPos) throws ConversionException {
		try {
			// Builds a String from the char range first, so offset and len count chars. The return
			// value is the number of bytes copied into bytes2 from bPos.
			byte b2[] = new String(chars, offset, len).getBytes(encoding);
			System.arraycopy(b2, 0, bytes2, bPos, b2.length);
			return b2.length;
		} catch (UnsupportedEncodingException exc) {
			throw ConversionException.fromMessage(exc.getMessage());
		}
	}

	@Override
	public byte[] encodeChars(char[] chars, int offset, int len)
			throws ConversionException {
		try {
			return new String(chars, offset, len).getBytes(encoding);
		} catch (UnsupportedEncodingException exc) {
			throw ConversionException.fromMessage(exc.getMessage());
		}
	}

	@Override
	public byte[] encodeStringToBytes(String s, int[] l)
			throws ConversionException {
		// The array is new and its whole length is valid; l[0] repeats that length.
		byte[] b = encodeString(s);
		l[0] = b.length;
		return b;
	}

	@Override
	public void convertStream(InputStream in, int len, OutputStream out)
			throws ConversionException {
		// Each input byte is taken as the char with the same value, 0 to 255, and written through
		// a writer in the target encoding, so out may receive more than len bytes. Example: byte
		// 0xE9 becomes U+00E9, which UTF-8 writes as two bytes.
		ensureCapacity(bufferSize);
		try {
			OutputStreamWriter writer = new OutputStreamWriter(out, encoding);
			while (len > 0) {
				int stride = Math.min(len, bufferSize);
				int count = in.read(byteBuffer, 0, stride);
				if (count == -1)
					throw new ConversionException(
							UtilLocalMessages.END_OF_STREAM);
				for (int i = 0; i < count; i++) {
					charBuffer[i] = (char) (byteBuffer[i] & 0xff);
				}
				writer.write(charBuffer, 0, count);
				len -= count;
			}
			// Flushes but does not close the writer, so out stays open for the caller.
			writer.flush();
		} catch (IOException exc) {
			throw ConversionException.fromMessage(exc.getMessage());
		}
	}

	@Override
	public void convertReader(Reader reader, int len, OutputStream out)
			throws ConversionException {
		ensureCapacity(bufferSize);
		try {
			OutputStreamWriter writer = new OutputStreamWriter(out, encoding);
			// Here len counts chars, and a reader that ends early raises END_OF_STREAM.
			while (len > 0) {
				int stride = Math.min(len, bufferSize);
				int count = reader.read(charBuffer, 0, stride);
				if (count == -1)
					throw new ConversionException(
							UtilLocalMessages.END_OF_STREAM);
				writer.write(charBuffer, 0, count);
				len -= count;
			}
			writer.flush();
		} catch (IOException exc) {
			throw ConversionException.fromMessage(exc.getMessage());
		}
	}

	/**
	 * Decodes the given byte[].
	 */
	@Override
	public String decodeBytes(byte[] bytes, int offset, int dataLength)
			throws ConversionException {
		// Zero bytes return EMPTY_STRING without decoding.
		if (0 == dataLength)
			return EMPTY_STRING;
		try {
			return new String(bytes, offset, dataLength, encoding);
		} catch (UnsupportedEncodingException exc) {
			throw ConversionException.fromMessage(exc.getMessage());
		}
	}

	/**
	 * Same as {@link #decodeBytes}, but uses given char[] and "offset".
	 * "offset" is the index in bytes[] !!! バイトから文字列
	 */
	@Override
	public int decodeBytesInto(byte[] bytes, int offset, int dataLength,
			char[] array, int arrayOffset) throws ConversionException {
		if (0 == dataLength)
			return 0;
		try {
			// dataLength is reused for the decoded char count, then clipped to the room left in
			// array, so chars that do not fit are dropped. Example: 10 bytes that decode to 6
			// chars, with 4 slots left, write 4 chars and return 4.
			String u = new String(bytes, offset, dataLength, encoding);
			dataLength = u.length();
			if (dataLength > array.length - arrayOffset) {
				dataLength = array.length - arrayOffset;
			}
			u.getChars(0, dataLength, array, arrayOffset);
		} catch (UnsupportedEncodingException exc) {
			throw ConversionException.fromMessage(exc.getMessage());
		}
		return dataLength;
	}

	/**
	 * Decodes the given bytes into the instance charBuffer[] and pads the
	 * result with spaces up to fieldLength.
	 */
	@Override
	public String decodeBytesPadded(byte[] bytes, int offset, int dataLength,
			int fieldLength) throws ConversionException {
		try {
			String uStr = new String(bytes, offset, dataLength, encoding);
			// dataLength now counts decoded chars. A fieldLength below it returns only the first
			// fieldLength chars.
			dataLength = uStr.length();
			ensureCapacity(Math.max(dataLength, fieldLength));
			uStr.getChars(0, dataLength, charBuffer, 0);

			for (int i = dataLength; i < fieldLength; i++) {
				charBuffer[i] = ' ';
			}
			return new String(charBuffer, 0, fieldLength);
		} catch (UnsupportedEncodingException exc) {
			throw ConversionException.fromMessage(exc.getMessage());
		}
	}

	/**
	 * Returns a reader for a given InputStream of encoded data.
	 */

	private InputStream _in;
	private int readBufferSize;

	@Override
	public Reader newDecodingReader(InputStream in) throws ConversionException {
		try {
			// Creates a new reader over in on each call. An unsupported name raises error 1007.
			return new InputStreamReader(in, encoding);
		} catch (UnsupportedEncodingException exc) {
			throw new ConversionException(
					1007, encoding);
		}
	}


	/**
	 * Returns a stream that yields each decoded char as two bytes,
	 * high byte first.
	 */
	@Override
	public synchronized InputStream newSwappedStream(InputStream in, int readBufferSize) throws ConversionException {
		// The stream copies _in into its own field while it is being built. The method is
		// synchronized, so another call to it cannot replace _in in between.
		this._in = in;
		this.readBufferSize = readBufferSize;
		return new InputStream() {

			private InputStream in = _in;
			// Holds decoded chars not yet handed out: charPos is the next one, and charCount is
			// how many the last reader call returned (-1 after the end).
			char[] charBuf = new char[8192];
			int charPos = 0;
			int charCount = 0;
			private Reader reader;

			{
				try {
					reader = new InputStreamReader(in, encoding);
				} catch (Exception exc) {
					throw new ConversionException(
							1007,
							encoding);
				}

			}



            private void prepareReader() throws IOException  {
            }

			@Override
			public int read() throws IOException {
				throw new IOException(
						"Single byte reads are not supported by this InputStream derivative");
			}

			@Override
			public int read(byte[] b, int offset, int count) throws IOException {

				// Rounds count down to an even number, since each char takes two bytes. For
				// example, 5 becomes 4, which is room for two chars.
				int finalCount = count & 0xfffffffe;
				if (finalCount == 0)
					return 0;
				int accum = 0;
				while (accum < finalCount) {
					// Copies as many buffered chars as fit in half the remaining room, each as the
					// high byte, then the low byte.
					if (charCount > 0 && charPos < charCount) {
						int xc;//xfer count
						if ((finalCount - accum) / 2 < charCount - charPos) {
							xc = (finalCount - accum) / 2;
						} else {
							xc = charCount - charPos;
						}
						
						for (int i = 0; i < xc; i++) {
							b[offset + (accum++)] = (byte) (charBuf[charPos] >> 8);
							b[offset + (accum++)] = (byte) charBuf[charPos];
							charPos++;
						}
						
					} else {
						// The buffer is exhausted, so it is refilled from the reader. At the end
						// of input, the call returns -1 only if it copied nothing; otherwise it
						// returns the bytes gathered so far.
						charCount = reader.read(charBuf, 0, charBuf.length);
						if (charCount == -1) {
							if (accum == 0)
								return -1;
							else
								return accum;
						}
						charPos = 0;
					}
				}
				return accum;
			}



			@Override
			public void close() throws IOException {
				this.in.close();
			}
		};
	}

	/**
	 * Creates a decoder for this encoding.
	 */
	@Override
	protected ByteDecoder createDecodeContext() throws ConversionException {
		// The decoder and encoder below are built from the encoding name alone.
		return new CharsetStreamDecoder(encoding);
	}

	@Override
	protected CharToByteCoder createEncodeContext() throws ConversionException {
		return new SimpleCharToByteCoder(encoding);
	}
}
