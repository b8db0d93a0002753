package com.ibm.es.nuvo.util.transform;

import com.ibm.es.nuvo.parser.transform.TransformationException;
import com.ibm.es.nuvo.parser.transform.TransformationManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class TransformedDocumentInputStream extends InputStream {

	/** temporary files deleted when the stream is closed */
	private File[] docs = null;

	private InputStream input = null;

	/**
	 * Ctor of transformation input stream
	 * @param srcInput input document stream
	 * @param format format type (e.g. html)
	 * @param manager transformation manager
	 * @param uri id of document being transformed
	 * @param extension file extension of document
	 * @throws TransformationException if transformation fails.
	 * @throws IOException if input stream cannot be read or written to
	 */
	public TransformedDocumentInputStream(InputStream srcInput, String format, TransformationManager manager, String uri, String extension)
		throws TransformationException, IOException {

		// Call parser
		input = manager.transform(srcInput, format, uri, extension);

		// A null result from the transformation manager is reported as ERRER_EMPTY, not as a
		// NullPointerException later on.
		if (input == null) {
			// throw transformation error
			throw new TransformIOException(TransformIOException.ERRER_EMPTY);
		}
	}

	public int read(byte[] b, int off, int len) throws IOException {

		ensureOpen();
		return input.read(b, off, len);
	}

	public int read() throws IOException {

		ensureOpen();
		return input.read();
	}

	/**
	 * close may be called more than once, since the stream and temporary files are cleared once
	 * released.
	 */
	public void close() {
		if (docs != null) {
			for (int i = 0; i < docs.length; i++) {
				File tmp = docs[i];
				if (tmp != null) {
					if (tmp.exists()) {
						boolean dv = tmp.delete();
						if (dv) {
							// A file whose delete fails stays in the array, so a later close tries
							// to delete it again.
							docs[i] = null;
						}
					}
				}
			}
		}

		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
			}
			input = null;
		}
	}

	/**
	 * Every read after close fails with an IOException instead of a NullPointerException.
	 */
	private void ensureOpen() throws IOException {
		if (input == null) {
			throw new IOException("stream is closed.");
		}
	}

}
