/*
 * Adapts a CharSequence to the Reader API so stream-based consumers can read it, with one cursor
 * recording how far reads have advanced; close drops the sequence reference.
 */
package com.ibm.es.nuvo.tokenizer.std;

import java.io.IOException;
import java.io.Reader;

/**
 * <code>CharSequenceReader</code> reads the characters of a <code>CharSequence</code>.
 * 
 */
public class CharSequenceReader extends Reader {

	private static final String copyright = "Acme Confidential OCO Source Materials \u00A9 Copyright Acme Ltd. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Ltd."; //$NON-NLS-1$

	private CharSequence sequence;

	/**
	 * Index of the next character to hand out, from 0 up to the sequence length.
	 */
	private int pos;

	/**
	 * Constructor
	 * 
	 * @param sequence
	 * @see java.lang.CharSequence
	 */
	public CharSequenceReader(CharSequence sequence) {
		this.sequence = sequence;
		this.pos = 0;
	}

	/*
	 * @see java.io.Reader#read(char[], int, int)
	 */
	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		// Copies the smaller of len and the remaining count; e.g. length 10, pos 8, len 5 copies 2
		// characters, moves pos to 10, and the next call returns -1.
		int remain = this.sequence.length() - this.pos;
		if (remain > 0) {
			len = remain > len ? len : remain;
			for (int i = 0; i < len; i++) {
				cbuf[off + i] = this.sequence.charAt(this.pos + i);
			}
			this.pos += len;
			return len;
		}
		// End of stream once no characters remain.
		return -1;
	}

	/*
	 * @see java.io.Reader#close()
	 */
	@Override
	public void close() throws IOException {
		// Read must not be called after close, since the sequence is then null.
		this.sequence = null;
		this.pos = 0;
	}
}
