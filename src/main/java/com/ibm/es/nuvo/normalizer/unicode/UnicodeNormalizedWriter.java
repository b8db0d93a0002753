/*
 * Wraps a Writer so that text written through it is normalized to the chosen Unicode form before
 * output.
 */
package com.ibm.es.nuvo.normalizer.unicode;

import com.ibm.es.nuvo.normalizer.NormalizedWriter;

import java.io.Writer;

/**
 * Unicode aware NormalizedWriters.
 */
public class UnicodeNormalizedWriter extends NormalizedWriter {

	public UnicodeNormalizedWriter(Writer writer, Form form) {
		// Each writer gets its own normalizer, since the normalizer buffers pending characters for
		// one stream.
		super(writer, new UnicodeNormalizer(form));
	}

}
