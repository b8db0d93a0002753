package com.ibm.es.nuvo.normalizer;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes a compact string into the wrapped writer that does not
 * contain two or more embedded consecutive spaces.<br>
 * Each consecutive sequence of space chars is replaced by the first char in the sequence.
 */
public class SpaceCharCompactionWriter extends Writer {
	
	private Writer writer;
	private boolean ignoreSpace;
	
	public SpaceCharCompactionWriter(Writer out) {
		writer = out;
		ignoreSpace = false;
	}
	
	@Override
	public void flush() throws IOException {
		// Flush and close end the current run, so a space after a flush is written again.
		ignoreSpace = false;
		writer.flush();
	}
	
	@Override
	public void close() throws IOException {
		ignoreSpace = false;
		writer.close();
	}
	
	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		
		boolean isSpace = false;
		int end = off + len;
		
		for (int i = off; i < end; i++) {
			
			int j;
			
			j = i;
			// While ignoreSpace is set, the previous chunk ended on a space, so leading spaces
			// here are dropped; the flag carries the run across write calls.
			if (ignoreSpace) {
				while (j < end) {
					if (!(isSpace = Character.isSpaceChar(cbuf[j]))) {
						break;
					}
					j++;
				}
				i = isSpace ? j : j - 1;
			} else {
				while (j < end) {
					if ((isSpace = Character.isSpaceChar(cbuf[j]))) {
						break;
					}					
					j++;
				}				
				// When a space stops the scan, that first space is written with the text before
				// it; the following spaces are then skipped.
				this.writer.write(cbuf, i, isSpace ? j - i + 1 : j - i);
				i = isSpace ? j - 1 : j;
			}
			
			ignoreSpace = isSpace;
		}
	}

}
