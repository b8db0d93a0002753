package com.ibm.es.nuvo.normalizer;

import java.io.IOException;
import java.io.Writer;

/**
 * An abstract class that normalizes a input character sequence.  
 * If associated with a writer, the normalizer also writes the normalized sequence without buffering.
 */
public abstract class Normalizer implements Appendable {

	private static final String copyright =
		"Example Vendor Confidential " + 
		"Source Materials " + 
		"© Copyright Example Vendor 2006, 2012. " +  
		"  Restricted Rights - Use, duplication or disclosure " +
		"restricted by contract with Example Vendor.";

	protected Writer writer;

	protected Normalizer(Writer writer) {
		this.writer = writer;
	}

	/**
	 * Normalizes the char array.  
	 * @param chars the char array
	 * @return this normalizer
	 * @throws IOException if an I/O error occurs
	 */
	public Normalizer append(char[] chars) throws IOException {
		// A null array throws NullPointerException here, before the subclass is called.
		return append(chars, 0, chars.length);
	}

	/**
	 * Normalizes the specified char subarray.  
	 * @param chars the char array
	 * @param off the start offset
	 * @param len the number of chars
	 * @return this normalizer
	 * @throws IOException  if an I/O error occurs
	 */
	public abstract Normalizer append(char[] chars, int off, int len) throws IOException;

	/**
	 * Normalizes the char sequence.  
	 * @param csq the char sequence
	 * @return this normalizer
	 * @throws IOException  If an I / O error occurs
	 */
	@Override
	public Appendable append(CharSequence csq) throws IOException {
		// The whole sequence is passed as start 0 and end length, so subclasses only implement the
		// ranged form.
		return append(csq, 0, csq.length());
	}

	/**
	 * Normalizes the specified char sequence subarray.  
	 * @param csq the char sequence
	 * @param start the start index (inclusive)
	 * @param end the end index (exclusive)
	 * @return this normalizer
	 * @throws IOException  if an I / O error occurs
	 */
	@Override
	public abstract Appendable append(CharSequence csq, int start, int end) throws IOException;

	/**
	 * Normalizes a character.
	 * @throws IOException  if an I / O error occurs
	 */
	@Override
	public abstract Appendable append(char c) throws IOException;

	/**
	 * Writes a code point to the writer, as a surrogate pair if it is supplementary.
	 * @throws IOException  if an I / O error occurs
	 */
	public Normalizer appendCodePoint(int cp) throws IOException {
		// Code points below 0x10000 fit in one char and are written as is; values above that are
		// split into a high and low surrogate.
		if (cp < Character.MIN_SUPPLEMENTARY_CODE_POINT) {
			writer.append((char) cp);
		} else {
			// Example: 0x1F600 minus 0x10000 is 0xF600; the top ten bits (0x3D) go to the high
			// surrogate and the low ten bits (0x200) to the low surrogate.
			cp -= Character.MIN_SUPPLEMENTARY_CODE_POINT;
			writer.append((char) (Character.MIN_HIGH_SURROGATE + (cp >> 10)));
			writer.append((char) (Character.MIN_LOW_SURROGATE + (cp & 0x3ff)));
		}
		return this;
	}

	/**
	 * Resets this normalizer.
	 */
	public void reset() {
	}

	/**
	 * Flushes this normalizer and optionally the writer.
	 *  
	 * @param flushAll true to flush the writer
     * @throws IOException if an I/O error occurs
	 */
	public void flush(boolean flushAll) throws IOException {
	}

	/**
	 * Sets the writer to write the normalized string.
	 * Resets the current normalization to empty.
	 * 
	 * @param writer the writer
	 */
	public void wrap(Writer writer) {
		// Subclass state from the previous writer is cleared before the new writer is set, so no
		// pending output reaches the wrong target.
		reset();
		this.writer = writer;
	}

}
