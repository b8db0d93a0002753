/*
 * Chooses and applies the decoder for an HTTP response body: detectEncoding reads the entity's
 * Content-Encoding header, and the chosen constant's decode wraps a raw stream, passing it through
 * unchanged, gunzipping it or inflating it.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

import com.ibm.fluidquery.externals.org.apache.http_4_4_14.Header;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.HeaderElement;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.HttpResponse;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.entity.DeflateInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

enum ContentEncoding {
	IDENTITY {
		@Override
		public InputStream decode(InputStream ips) throws IOException {
			return ips;
		}
	},
	GZIP {
		@Override
		public InputStream decode(InputStream ips) throws IOException {
			return new GZIPInputStream(ips);
		}
	},
	DEFLATE {
		@Override
		public InputStream decode(InputStream ips) throws IOException {
			return new DeflateInputStream(ips);
		}
	};

	/**
	 * Returns a stream that yields the decoded bytes; GZIP reads the gzip header as soon as it is
	 * built, so bad input can throw here.
	 */
	public abstract InputStream decode(InputStream input) throws IOException;

	// Detects the response's content encoding. We return the first recognized
	// element of the Content-Encoding header.
	static ContentEncoding detectEncoding(HttpResponse response) {
		if (response.getEntity() != null) {
			Header contentHeader = response.getEntity().getContentEncoding();
			if (contentHeader != null) {
				for (HeaderElement e : contentHeader.getElements()) {
					// Names are compared exactly, so only lower-case values match, and unknown
					// elements are skipped.
					if ("gzip".equals(e.getName()) || "x-gzip".equals(e.getName())) {
						return GZIP;
					} else if ("deflate".equals(e.getName())) {
						return DEFLATE;
					}
				}
			}
		}
		// Also used when there is no entity or no header.
		return IDENTITY;
	}
}
