/*
 * Serves a ResourceEntity's content from a URL, setting headers from the result format and the
 * URL's path; each openStream call opens the URL afresh.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class UrlResourceEntity extends ResourceEntity {
	private URL url;

	public UrlResourceEntity(URL url, ResultFormat format) throws IOException {
		this.url = url;
		initHeaders(format, url.getPath());
	}

	/** Reads the data from the URL. **/
	@Override
	protected InputStream openStream() throws IOException {
		return url.openStream();
	}
}
