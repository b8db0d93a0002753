package com.ibm.es.nuvo.tokenizer;

import com.ibm.es.nuvo.parser.Segment;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

/**
 * A class to combine all input data segments into a single input stream. Each
 * segment is written as its name, a flags character, its text and a ':'
 * delimiter, with every character encoded as two big-endian bytes.
 */
class SegmentsInputStream extends InputStream {

	private static final String copyright = "Acme Confidential OCO Source Materials \u00a9 Copyright Acme Ltd. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Ltd.";

	private List<Segment> allSegments = new LinkedList<Segment>();
	private CharSequenceInputStream is = new CharSequenceInputStream();
	private SegmentCharSequence segment = new SegmentCharSequence();

	SegmentsInputStream() {
	}

	void addSegments(List<Segment> segments) {
		// named segments are only kept when flag 2048 is set
		for (Segment s : segments) {
			// A segment with no name is always kept; a named one only when test(2048) is true.
			if ((s.getName() == null) || (s.test(2048))) {
				allSegments.add(s);
			}
		}
	}

	public int read() throws IOException {
		int ret = is.read();
		// A loop rather than one retry, because the next segment may itself be empty of bytes;
		// every segment yields at least two chars here, so one reset normally suffices.
		while (ret < 0) {
			if (allSegments.size() == 0) {
				return -1;
			}
			segment.reset(allSegments.remove(0));
			is.reset(segment);
			ret = is.read();
		}
		return ret;
	}

	public int read(byte[] buf, int offs, int len) throws IOException {
		int ret = 0;
		while (ret < len) {
			int current = is.read(buf, offs + ret, len - ret);
			// Zero means the current segment is used up (or none is loaded yet), so move to the
			// next one until len bytes are filled or no segments remain.
			if (current == 0) {
				if (allSegments.size() == 0) {
					// Returns -1 at end of data when nothing was read and len is greater than 0.
					return ((ret == 0) && (len > 0)) ? -1 : ret;
				}
				segment.reset(allSegments.remove(0));
				is.reset(segment);
			} else {
				ret += current;
			}
		}
		return ret;
	}

	public void close() throws IOException {
		allSegments.clear();
		is.close();
	}

	/**
	 * Only drops the pending segments; bytes left in the current one are still read.
	 */
	public synchronized void reset() throws IOException {
		allSegments.clear();
	}

	private static class SegmentCharSequence implements CharSequence {

		private String name;
		private CharSequence text;
		private int threshold = -1;
		private int length = 0;
		private int flags;
		private static char DELIMITER = ':';

		SegmentCharSequence() {
		}

		SegmentCharSequence(Segment segment) {
			this();
			reset(segment);
		}

		public void reset(Segment segment) {
			name = segment.getName();
			text = segment;
			// Layout is name chars, then one flags char at index threshold, then text, then ':'.
			// Example: name "ab", text "xyz" gives threshold 2, length 7: a b F x y z :.
			threshold = (name != null) ? name.length() : 0;
			length = threshold + text.length() + 2;
			flags = segment.getFlags();
		}

		public char charAt(int i) {
			if (i <= threshold) {
				// The flags value is cast to char, so only its low 16 bits appear in the stream.
				return ((i == threshold) ? (char) flags : name.charAt(i));
			} else if (i < length) {
				return ((i == (length - 1)) ? DELIMITER : text.charAt(i - threshold - 1));
			} else {
				throw new IndexOutOfBoundsException();
			}
		}

		public int length() {
			return length;
		}

		public CharSequence subSequence(int i, int j) {
			throw new UnsupportedOperationException("Not implemented.");
		}
	}

	private static class CharSequenceInputStream extends InputStream {

		private CharSequence chars;
		private int index;
		private int cp;

		CharSequenceInputStream() {
		}

		CharSequenceInputStream(CharSequence chars) {
			this();
			reset(chars);
		}

		public void reset(CharSequence chars) {
			this.chars = chars;
			this.index = 0;
		}

		public void close() throws IOException {
			this.index = 0;
			this.chars = null;
		}

		public int read() throws IOException {
			if ((this.chars != null) && (this.index < this.chars.length() * 2)) {
				if (this.index % 2 == 0) {
					// Each char becomes two bytes, high then low; odd indexes reuse the char read
					// at the even one. Surrogates are encoded as separate chars, so the high
					// byte is in 0..255.
					cp = this.chars.charAt(this.index++ / 2);
					return cp >> 8;
				} else {
					this.index++;
					// cp is never negative, so this is the low byte in 0..255.
					return cp % 256;
				}
			} else {
				return -1;
			}
		}

		public int read(byte[] buf, int offs, int len) throws IOException {
			int ret = 0;
			while ((this.chars != null) && (ret < len) && (this.index < this.chars.length() * 2)) {
				if (this.index % 2 == 0) {
					cp = this.chars.charAt(this.index++ / 2);
					buf[offs + ret++] = (byte) (cp >> 8);
				} else {
					this.index++;
					buf[offs + ret++] = (byte) (cp % 256);
				}
			}
			return ret;
		}
	}
}
