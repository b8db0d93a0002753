/*
 * Contract for a text transformer: initialize with properties, transform an input stream of a
 * given MIME type and encoding, then terminate.
 */
package com.ibm.es.nuvo.parser.transform;

import java.io.InputStream;
import java.util.Properties;

public interface TransformationManager {
	public void initialize(Properties properties) throws TransformationException;

	public void terminate() throws TransformationException;

	public InputStream transform(InputStream inputStream, String mimeType, String encoding, String timeout)
			throws TransformationException;
}
