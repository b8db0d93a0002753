package com.ibm.es.nuvo.normalizer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;

/**
 * A string buffer that normalizes all text appended to it; the kind of normalization is given by
 * the subclass. The buffer reads like a CharSequence of the normalized text.
 * <p>
 * Each append is normalized on its own: a combining mark appended alone does not compose with
 * the text appended before it.
 */
public abstract class NormalizedStringBuffer implements CharSequence, Appendable {

	private static final int DEFAULT_CAPACITY = 16;

	private final StringBuilder buffer;
	private final Writer normalizedWriter;

	protected NormalizedStringBuffer() {
		this(DEFAULT_CAPACITY);
	}

	/**
	 * createNormalizedWriter runs during this constructor, before subclass fields are set, so
	 * implementations must not use instance fields of the subclass.
	 */
	protected NormalizedStringBuffer(int capacity) {
		buffer = new StringBuilder(capacity);
		normalizedWriter = createNormalizedWriter(new Writer() {
			@Override
			public void write(char[] cbuf, int off, int len) {
				buffer.append(cbuf, off, len);
			}

			@Override
			public void write(String str, int off, int len) {
				// StringBuilder.append takes an end index, not a length.
				buffer.append(str, off, off + len);
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
	}

	/**
	 * @param target where the normalized text goes
	 * @return the writer that normalizes into the target
	 */
	protected abstract Writer createNormalizedWriter(Writer target);

	@Override
	public NormalizedStringBuffer append(CharSequence csq) {
		// Null appends the four characters "null", as Appendable requires.
		return (csq == null) ? append("null") : append(csq, 0, csq.length());
	}

	@Override
	public NormalizedStringBuffer append(CharSequence csq, int start, int end) {
		try {
			normalizedWriter.append(csq, start, end);
			// Flushing after every append puts the normalized text into the buffer at once, so
			// length and charAt see it. This is also why a separate append does not compose with
			// the text before it.
			normalizedWriter.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return this;
	}

	public NormalizedStringBuffer append(char[] chars, int offset, int length) {
		try {
			normalizedWriter.write(chars, offset, length);
			normalizedWriter.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return this;
	}

	@Override
	public NormalizedStringBuffer append(char c) {
		try {
			normalizedWriter.write(c);
			normalizedWriter.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return this;
	}

	/**
	 * Cuts the normalized text, so an index counts normalized characters, not the characters that
	 * were appended.
	 */
	public void setLength(int length) {
		buffer.setLength(length);
	}

	public int length() {
		return buffer.length();
	}

	public char charAt(int index) {
		return buffer.charAt(index);
	}

	public CharSequence subSequence(int start, int end) {
		return buffer.subSequence(start, end);
	}

	public String substring(int start, int end) {
		return buffer.substring(start, end);
	}

	@Override
	public String toString() {
		return buffer.toString();
	}
}
