package com.ibm.es.nuvo.normalizer;

import java.io.IOException;
import java.io.Writer;

/**
 * A writer that sends what is written to it through a normalizer, which writes the normalized
 * text into the wrapped writer.
 */
public abstract class NormalizedWriter extends Writer {

	protected final Writer writer;
	protected final Normalizer normalizer;

	protected NormalizedWriter(Writer writer, Normalizer normalizer) {
		this.writer = writer;
		this.normalizer = normalizer;
		// From here on the normalizer writes its output into the wrapped writer.
		normalizer.wrap(writer);
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		normalizer.append(cbuf, off, len);
	}

	@Override
	public void write(String str, int off, int len) throws IOException {
		// Normalizer.append takes an end index, so the length is turned into one.
		normalizer.append(str, off, off + len);
	}

	@Override
	public void write(int c) throws IOException {
		// Keeps only the low 16 bits, as Writer.write(int) does; a supplementary character must be
		// written as its surrogate pair.
		normalizer.append((char) c);
	}

	@Override
	public Writer append(CharSequence csq, int start, int end) throws IOException {
		normalizer.append(csq, start, end);
		return this;
	}

	/**
	 * Normalizes and writes all pending text, then flushes the wrapped writer.
	 */
	@Override
	public void flush() throws IOException {
		normalizer.flush(true);
		writer.flush();
	}

	@Override
	public void close() throws IOException {
		// Pending text is written before the wrapped writer closes, so none is lost.
		flush();
		writer.close();
	}
}
