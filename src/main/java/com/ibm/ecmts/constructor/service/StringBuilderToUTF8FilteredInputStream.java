package com.ibm.ecmts.constructor.service;

import java.io.InputStream;

/**
 * Reads the characters [start, start + length) of a StringBuilder as UTF-8 bytes, without copying
 * them into a String first. Each character passes through filter(int) before it is encoded; a
 * surrogate without its pair is written as '?'.
 */
public class StringBuilderToUTF8FilteredInputStream extends InputStream {

	private final StringBuilder content;
	private final int end;
	private int position;
	// the UTF-8 bytes of the current character not read yet
	private final byte[] encoded = new byte[4];
	private int encodedStart = 0;
	private int encodedEnd = 0;

	public StringBuilderToUTF8FilteredInputStream(StringBuilder content, int start, int length) {
		this.content = content;
		this.position = start;
		// The range is not checked against the builder's length. The builder is read live while
		// the stream is consumed, and charAt throws on a position past its end.
		this.end = start + length;
	}

	/**
	 * Returns the code point to write in place of the given one.
	 */
	protected int filter(int codePoint) {
		// Lone surrogates are replaced because UTF-8 cannot encode them. Valid pairs are combined
		// into one code point in encodeNext before this is called.
		return Character.isSurrogate((char) codePoint) ? '?' : codePoint;
	}

	@Override
	public int read() {
		if (encodedStart == encodedEnd && !encodeNext()) {
			return -1;
		}
		// The mask turns the signed byte into 0..255, as read() must. For example, the byte 0xC3
		// is returned as 195, not -61.
		return encoded[encodedStart++] & 0xFF;
	}

	@Override
	public int read(byte[] b, int off, int len) {
		if (len == 0) {
			return 0;
		}
		int count = 0;
		while (count < len) {
			if (encodedStart == encodedEnd && !encodeNext()) {
				break;
			}
			int n = Math.min(len - count, encodedEnd - encodedStart);
			System.arraycopy(encoded, encodedStart, b, off + count, n);
			encodedStart += n;
			count += n;
		}
		// -1 is returned only when the range is exhausted and nothing was copied. A partial read
		// returns its count.
		return count == 0 ? -1 : count;
	}

	@Override
	public int available() {
		// This counts only the bytes of the current character that are already encoded, so it may
		// be 0 before the end.
		return encodedEnd - encodedStart;
	}

	/**
	 * Encodes the next character into the buffer; false at the end of the range.
	 */
	private boolean encodeNext() {
		if (position >= end) {
			return false;
		}
		char c = content.charAt(position++);
		int codePoint = c;
		// A high surrogate at the last position of the range is never paired with a character past
		// end. Such a split pair is filtered as a lone surrogate.
		if (Character.isHighSurrogate(c) && position < end && Character.isLowSurrogate(content.charAt(position))) {
			codePoint = Character.toCodePoint(c, content.charAt(position++));
		}
		codePoint = filter(codePoint);
		// The buffer holds one character at a time, so a new character always starts at index 0.
		encodedStart = 0;
		if (codePoint < 0x80) {
			encoded[0] = (byte) codePoint;
			encodedEnd = 1;
		} else if (codePoint < 0x800) {
			// For example, U+00E9 gives 0xC3 0xA9.
			encoded[0] = (byte) (0xC0 | (codePoint >> 6));
			encoded[1] = (byte) (0x80 | (codePoint & 0x3F));
			encodedEnd = 2;
		} else if (codePoint < 0x10000) {
			encoded[0] = (byte) (0xE0 | (codePoint >> 12));
			encoded[1] = (byte) (0x80 | ((codePoint >> 6) & 0x3F));
			encoded[2] = (byte) (0x80 | (codePoint & 0x3F));
			encodedEnd = 3;
		} else {
			// For example, U+1F600 gives 0xF0 0x9F 0x98 0x80.
			encoded[0] = (byte) (0xF0 | (codePoint >> 18));
			encoded[1] = (byte) (0x80 | ((codePoint >> 12) & 0x3F));
			encoded[2] = (byte) (0x80 | ((codePoint >> 6) & 0x3F));
			encoded[3] = (byte) (0x80 | (codePoint & 0x3F));
			encodedEnd = 4;
		}
		return true;
	}
}
