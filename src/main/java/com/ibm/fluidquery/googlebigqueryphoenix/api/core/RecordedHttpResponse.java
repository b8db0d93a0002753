/*
 * Presents a replayed or synthesized HTTP response as a read-only CloseableHttpResponse that is
 * also its own StatusLine, and passes it to a ResponseHandler as the last step of either
 * constructor. The recording constructor reads a debug file in order: a 36-character recording id
 * and a request section that must match the live request, a status line, name=value headers with
 * an optional inline body, then the rest of the file as the entity. The other constructor wraps a
 * local file, jar URL, context resource or data URI in an entity, giving status 400 when none can
 * be made. Every mutator throws UnsupportedOperationException.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

import com.ibm.fluidquery.externals.org.apache.http_4_4_14.Header;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.HeaderIterator;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.HttpEntity;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.ProtocolVersion;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.StatusLine;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.entity.ByteArrayEntity;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.entity.ContentType;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.message.BasicHeader;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.params.HttpParams;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.ResponseHandler;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.CloseableHttpResponse;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpRequestBase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

public class RecordedHttpResponse implements StatusLine, CloseableHttpResponse {
	private final String reasonPhrase;
	private final Integer statusCode;
	private final Header[] headers;
	private final ProtocolVersion protocolVersion;
	/**
	 * Body given inline among the recorded headers by a length line; null when there is none, and
	 * null for synthesized responses.
	 */
	private final HttpEntity recordedEntity;
	/**
	 * Entity returned by getEntity: the bytes after the header block in a recording, or the
	 * resource entity, possibly null, for synthesized responses.
	 */
	private final HttpEntity entity;
	private final String recordingId;
	private Locale locale = null;
	/**
	 * Maps a lower-case header name to the first header with that name; stays null until a header
	 * is parsed, so lookups must check for null.
	 */
	private Map<String, BasicHeader> headerIndex = null;

	/**
	 * Kind of location a synthesized response reads from; its name becomes the status line's
	 * protocol, such as FILE/1.0.
	 */
	public static enum Source2 {
		RES, FILE, JAR, DATA;
	}

	public RecordedHttpResponse(HttpRequestBase request, ResponseHandler<CloseableHttpResponse> cb, File debugFile,
			String recordingId) throws IOException {
		// The reading steps must keep this order, since each parser consumes the stream up to
		// where the next one begins, and readEntity needs headerIndex filled by parseHeaders to
		// find Content-Type.
		try (InputStream file = new FileInputStream(debugFile)) {
			this.recordingId = readRecordHeader(request, debugFile, recordingId, file);
			// Parse the status line
			Object[] result = parseStatusLine(file);
			statusCode = ((Integer) result[0]).intValue();
			protocolVersion = new ProtocolVersion((String) result[1], (Integer) result[2], (Integer) result[3]);
			reasonPhrase = (String) result[4];
			// Parse the headers
			ParsedMessage parsed = parseHeaders(file);
			headers = parsed.headers;
			recordedEntity = parsed.body;
			// Read the entity
			entity = readEntity(file);
			// Pass to callback - if this crashes an exception is thrown
			cb.handleResponse(this);
		}
	}

	public RecordedHttpResponse(ResponseHandler<CloseableHttpResponse> cb, Source2 src, RequestContext ctx, String uri,
			ResultFormat format) throws IOException {
		ResourceEntity en = null;
		int st = 200;
		// Drops any query string first, so "data/a.json?v=2" is looked up as "data/a.json".
		int qm = uri.indexOf('?');
		if (qm > -1) {
			uri = uri.substring(0, qm);
		}
		switch (src) {
		case FILE:
			// Backslashes become slashes; a path starting with "//" is first tried after
			// trimLeadingChar, and the converted path as is is used when that file does not exist.
			String converted = uri.replace('\\', '/');
			File localFile = null;
			if (converted.startsWith("//")) {
				localFile = new File(TextUtils.trimLeadingChar(converted, '/'));
			}
			if (localFile == null || !localFile.exists()) {
				localFile = new File(converted);
			}
			// A missing file leaves the entity null and so gives status 400.
			if (localFile.exists()) {
				en = new ResourceEntity(localFile, format);
			}
			break;
		case JAR:
			// A malformed URI makes the URL constructor throw MalformedURLException, an
			// IOException, out of this constructor.
			en = new UrlResourceEntity(new URL(uri), format);
			break;
		case RES:
			// Builds the entity only when the context can resolve the resource.
			if (ctx.getResourceURL(uri) != null) {
				en = new ResourceEntity(ctx, uri, format);
			}
			break;
		case DATA:
			// An IllegalArgumentException from DataUriEntity is treated as a bad request, not
			// propagated.
			try {
				en = new DataUriEntity(ctx, uri, format);
			} catch (IllegalArgumentException ex) {
				en = null;
			}
			break;
		default:
			break;
		}
		if (en == null) {
			st = 400;
		}
		recordedEntity = null;
		entity = en;
		statusCode = st;
		protocolVersion = new ProtocolVersion(src.name(), 1, 0);
		// With one fixed header and no header index, containsHeader and getFirstHeader report
		// nothing, while getHeaders and getLastHeader still scan this array.
		headers = new Header[] { TextUtils.ACCEPT_ANY_DATA };
		headerIndex = null;
		locale = null;
		recordingId = null;
		// Reason phrase follows the status: 400 gives Bad Request, 404 Not Found, anything else
		// OK.
		switch (statusCode) {
		case 400:
			reasonPhrase = "Bad Request";
			break;
		case 404:
			reasonPhrase = "Not Found";
			break;
		default:
			reasonPhrase = "OK";
			break;
		}
		// Pass to callback - if this crashes an exception is thrown
		cb.handleResponse(this);
	}

	/**
	 * Checks and consumes the request section of a recording, returning its id. The id must equal
	 * recordingId when one is given, the method read up to the first space must equal the
	 * request's method, and the rest of that line must equal the request URI; each mismatch raises
	 * an IOException naming the file.
	 */
	private String readRecordHeader(HttpRequestBase request, File debugFile, String recordingId, InputStream file)
			throws IOException {
		// Read the GUID and ensure it's the same as the previous one
		ByteBuilder guid = new ByteBuilder(36);
		// Exactly 36 bytes form the id; skipLine then discards the rest of that line.
		for (int i = 0; i < 36; i++) {
			guid.appendAsciiByte(file.read());
		}
		String guidString = guid.toString();
		guid.clear();
		if ((recordingId != null) && !recordingId.equals(guidString)) {
			throw new IOException(
					"File " + debugFile.getAbsolutePath() + " is not part of the same debug recording as its predecessor");
		}
		// Ignore the CRLF, and read the method name
		skipLine(file);
		int ch = file.read();
		while (ch != ' ') {
			guid.appendAsciiByte(ch);
			ch = file.read();
		}
		if (!guid.toString().equals(request.getMethod())) {
			throw new IOException("File " + debugFile.getAbsolutePath() + " says method " + guid.toString()
					+ " but request was for " + request.getMethod());
		}
		// Read the URI
		guid.clear();
		readLine(file, guid);
		if (!guid.toString().equals(request.getURI().toString())) {
			throw new IOException("File " + debugFile.getAbsolutePath() + " says URI should be " + guid.toString()
					+ " but request was for " + request.getURI().toString());
		}
		// Skip up to and including the blank line that ends the request part
		byte[] previous = new byte[] { 0, 0, 0 };
		// previous holds the last three bytes read, so the loop stops after consuming the \n of
		// either \r\n\r\n or \n\n, or at end of stream; for "Host: x\r\n\r\n" it stops with the
		// stream at the status line.
		ch = file.read();
		while ((ch != -1) && !((previous[0] == '\r') && (previous[1] == '\n') && (previous[2] == '\r') && (ch == '\n'))
				&& !((previous[2] == '\n') && (ch == '\n'))) {
			previous[0] = previous[1];
			previous[1] = previous[2];
			previous[2] = (byte) ch;
			ch = file.read();
		}
		return guidString;
	}

	/**
	 * Consumes bytes up to and including the next \n, or to end of stream.
	 */
	static void skipLine(InputStream file) throws IOException {
		int ch = file.read();
		while ((ch != '\n') && (ch != -1)) {
			ch = file.read();
		}
	}

	/**
	 * Appends the rest of the line to out without \r or \n; the \n is consumed, so the next read
	 * starts on the following line.
	 */
	static void readLine(InputStream file, ByteBuilder out) throws IOException {
		int ch = file.read();
		while ((ch != '\n') && (ch != -1)) {
			if (ch != '\r') {
				out.appendAsciiByte(ch);
			}
			ch = file.read();
		}
	}

	public String getRecordingId() {
		return recordingId;
	}

	/**
	 * Parses a status line such as "200 HTTP/1.1 OK" into {200, "HTTP", 1, 1, "OK"}: digits give
	 * the code, text up to '/' the protocol, numbers before '.' and before ' ' the versions, and
	 * the rest of the line the reason.
	 */
	private Object[] parseStatusLine(InputStream in) throws IOException {
		// Get the status code
		int statusCode = 0;
		int ch = in.read();
		// The byte that ends the code, normally a space, is consumed and dropped.
		while (ch >= '0' && ch <= '9') {
			statusCode = statusCode * 10 + (ch - '0');
			ch = in.read();
		}
		// Read the protocol version we should respond with
		ByteBuilder proto = new ByteBuilder();
		ch = in.read();
		while (ch != '/') {
			proto.appendAsciiByte(ch);
			ch = in.read();
		}
		int majorVersion = 0;
		ch = in.read();
		while ((ch != '.') && (ch != -1)) {
			majorVersion = majorVersion * 10 + (ch - '0');
			ch = in.read();
		}
		int minorVersion = 0;
		ch = in.read();
		while ((ch != ' ') && (ch != -1)) {
			minorVersion = minorVersion * 10 + (ch - '0');
			ch = in.read();
		}
		String protocol = proto.toString();
		// Read the rest of the status line
		proto.clear();
		readLine(in, proto);
		String reasonPhrase = proto.toString();
		return new Object[] { statusCode, protocol, majorVersion, minorVersion, reasonPhrase };
	}

	// StatusLine methods

	@Override
	public StatusLine getStatusLine() {
		return this;
	}

	@Override
	public void setStatusLine(StatusLine sl) {
		throw new UnsupportedOperationException("setStatusLine(StatusLine)");
	}

	@Override
	public void setStatusLine(ProtocolVersion ver, int code) {
		throw new UnsupportedOperationException("setStatusLine(ProtocolVersion,int)");
	}

	@Override
	public void setStatusLine(ProtocolVersion ver, int code, String reason) {
		throw new UnsupportedOperationException("setStatusLine(ProtocolVersion,int,String)");
	}

	@Override
	public void setStatusCode(int code) {
		throw new UnsupportedOperationException("setStatusCode(int)");
	}

	@Override
	public void setReasonPhrase(String reason) {
		throw new UnsupportedOperationException("setReasonPhrase(String)");
	}

	@Override
	public int getStatusCode() {
		return statusCode;
	}

	@Override
	public String getReasonPhrase() {
		return reasonPhrase;
	}

	@Override
	public ProtocolVersion getProtocolVersion() {
		return protocolVersion;
	}

	// Header methods

	protected ParsedMessage parseHeaders(InputStream file) throws IOException {
		ArrayList<BasicHeader> headers = new ArrayList<>();
		byte body[] = null;
		headerIndex = null;
		ByteBuilder name = new ByteBuilder();
		Object value = null;
		int ch = file.read();
		// Each pass starts with ch holding a line's first byte: a \r is skipped, an empty line
		// ends the headers, a # line is a comment, and anything else is a header or a body length.
		do {
			if (ch == '\r') {
				// Ignore
			} else if (ch == '\n') {
				// The deliberately blank line separating headers and body
				break;
			} else if (ch == '#') {
				// A comment
				skipLine(file);
			} else {
				// Read in the next header
				while ((ch != '=') && (ch != '\r') && (ch != '\n')) {
					name.appendAsciiByte(ch);
					ch = file.read();
				}
				String nameStr = name.toString();
				name.clear();
				// For name=value, the value is the rest of the line; only the first header of a
				// given lower-case name enters headerIndex, so getFirstHeader keeps the earliest
				// duplicate.
				if (ch == '=') {
					readLine(file, name);
					BasicHeader header = new BasicHeader(nameStr, name.toString());
					headers.add(header);
					String key = nameStr.toLowerCase();
					if (headerIndex == null) {
						headerIndex = new HashMap<>();
					}
					if (!headerIndex.containsKey(key)) {
						headerIndex.put(key, header);
					}
					name.clear();
				} else {
					// A line without '=' gives the inline body length, and its \n is consumed so
					// the body starts on the next byte; for "5\r\nhello" the body is the five
					// bytes hello, and parsing ends there without a blank line.
					if (ch == '\r') {
						file.read();
					}
					// It's the body. Body header must be a plain integer
					int bodyBytes = Integer.parseInt(nameStr);
					body = new byte[bodyBytes];
					for (int i = 0; i < body.length; i++) {
						body[i] = (byte) file.read();
					}
					break;
				}
			}
			ch = file.read();
		} while (true);
		return new ParsedMessage(headers, body);
	}

	public HttpEntity getRecordedEntity() {
		return recordedEntity;
	}

	// We only need to support the most basic methods

	@Override
	public boolean containsHeader(String name) {
		// Case-insensitive by lower-casing the name; false when no header was parsed.
		return (headerIndex != null) && headerIndex.containsKey(name.toLowerCase());
	}

	@Override
	public Header[] getHeaders(String name) {
		String lowerCase = name.toLowerCase();
		// Collects every match in recorded order; an empty array when none match.
		ArrayList<Header> out = new ArrayList<>(headers.length);
		for (Header elem : headers) {
			if (elem.getName().equalsIgnoreCase(lowerCase)) {
				out.add(elem);
			}
		}
		Header[] result = new Header[out.size()];
		return out.toArray(result);
	}

	@Override
	public Header getFirstHeader(String name) {
		return (headerIndex == null) ? null : headerIndex.get(name.toLowerCase());
	}

	@Override
	public Header getLastHeader(String name) {
		String lca = name.toLowerCase();
		// Scans from the end, so the latest of duplicate headers wins, unlike getFirstHeader.
		for (int i = headers.length - 1; i >= 0; i--) {
			Header h = headers[i];
			if (h.getName().equalsIgnoreCase(lca)) {
				return h;
			}
		}
		return null;
	}

	@Override
	public Header[] getAllHeaders() {
		// Returns the stored array itself.
		return headers;
	}

	@Override
	public void addHeader(Header header) {
		throw new UnsupportedOperationException("addHeader(Header)");
	}

	@Override
	public void addHeader(String name, String value) {
		throw new UnsupportedOperationException("addHeader(String,String)");
	}

	@Override
	public void setHeader(Header header) {
		throw new UnsupportedOperationException("setHeader(Header)");
	}

	@Override
	public void setHeader(String name, String value) {
		throw new UnsupportedOperationException("setHeader(String,String)");
	}

	@Override
	public void setHeaders(Header[] headers) {
		throw new UnsupportedOperationException("setHeader(Header[])");
	}

	@Override
	public void removeHeader(Header header) {
		throw new UnsupportedOperationException("removeHeader(String)");
	}

	@Override
	public void removeHeaders(String name) {
		throw new UnsupportedOperationException("removeHeaders(String)");
	}

	/** Returns the headers in the current message. **/
	@Override
	public HeaderIterator headerIterator() {
		return new ArrayHeaderIterator(headers);
	}

	/** Returns the headers in the current message of the given name. **/
	@Override
	public HeaderIterator headerIterator(String name) {
		return new ArrayHeaderIterator(getHeaders(name));
	}

	/**
	 * Walks a fixed header array; next() throws NoSuchElementException at the end, while
	 * nextHeader() indexes without a check and fails there with ArrayIndexOutOfBoundsException.
	 */
	private class ArrayHeaderIterator implements HeaderIterator {
		private final Header[] headers;
		private int position = 0;

		private ArrayHeaderIterator(Header[] headers) {
			this.headers = headers;
		}

		public Header takeNext() {
			if (position < headers.length) {
				return headers[position++];
			} else {
				throw new NoSuchElementException();
			}
		}

		@Override
		public boolean hasNext() {
			return position < headers.length;
		}

		@Override
		public Header nextHeader() {
			return headers[position++];
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("PseudoHeaderIterator.remove()");
		}

		@Override
		public Object next() {
			return takeNext();
		}
	}

	// Entity methods

	private HttpEntity readEntity(InputStream file) throws IOException {
		ContentType ct = null;
		// Without a Content-Type header the entity gets no content type.
		Header contentType = getFirstHeader("Content-Type");
		if (contentType != null) {
			ct = ContentType.parse(contentType.getValue());
		}
		// Every byte left in the file becomes the body.
		return new ByteArrayEntity(TextUtils.readBytes(file, (byte[]) null), ct);
	}

	@Override
	public HttpEntity getEntity() {
		return entity;
	}

	@Override
	public void setEntity(HttpEntity entity) {
		throw new UnsupportedOperationException("setEntity(HttpEntity)");
	}

	// CloseableHttpResponse methods

	@Override
	public void close() throws IOException {
		// Nothing to do here
	}

	// Locale methods

	@Override
	public Locale getLocale() {
		// Falls back to the JVM default locale until setLocale is called.
		return (locale == null) ? Locale.getDefault() : locale;
	}

	@Override
	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	// Final parameter methods - not supported

	@Override
	public HttpParams getParams() {
		throw new UnsupportedOperationException("getParams()");
	}

	@Override
	public void setParams(HttpParams params) {
		throw new UnsupportedOperationException("setParams(HttpParams)");
	}

	/**
	 * Represents the as-recorded headers and body of a message.
	 */
	protected static class ParsedMessage {
		private BasicHeader[] headers;
		private HttpEntity body;

		/**
		 * Copies the header list into an array and wraps a non-null body in a ByteArrayEntity; a
		 * null body stays null.
		 */
		private ParsedMessage(ArrayList<BasicHeader> headers, byte[] body) {
			this.headers = headers.toArray(new BasicHeader[headers.size()]);
			this.body = (body == null) ? null : new ByteArrayEntity(body);
		}

		public BasicHeader[] getHeaders() {
			return headers;
		}
	}
}
