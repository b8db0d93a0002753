package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.JsonNode;
import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.node.MissingNode;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.Header;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.ProtocolVersion;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.StatusLine;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.CloseableHttpResponse;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpRequestBase;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.utils.DateUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.JsonHttpResponse;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The response of one REST request: its status, headers and buffered body, which can be read as
 * a stream, as text or as JSON. Responses kept in the HTTP cache are shared: each holder calls
 * retain and release, and the body is freed when the last holder releases it.
 */
public class ApiResponse implements JsonHttpResponse {

    private final RequestContext context;
    private final HttpRequestBase request;
    private final CloseableHttpResponse response;
    private final BufferedResponseStream stream;
    private final long elapsedMillis;
    private final ResultFormat format;
    /**
     * Taken when this object is built, so max-age counts from construction, not from the
     * response's Date header.
     */
    private final long receivedAt = System.currentTimeMillis();
    /**
     * Starts at 1 for the creator's hold, so the creator must release as well.
     */
    private final AtomicInteger holders = new AtomicInteger(1);
    private JsonNode json;
    private boolean cached;
    private boolean zeroRows;

    public ApiResponse(RequestContext context, HttpRequestBase request, CloseableHttpResponse response,
            BufferedResponseStream stream, long elapsedMillis, ResultFormat format) throws IOException {
        this.context = context;
        this.request = request;
        this.response = response;
        this.stream = stream;
        this.elapsedMillis = elapsedMillis;
        // Both null and AUTO mean that the format is taken from Content-Type.
        this.format = format == null || format == ResultFormat.AUTO ? detectFormat(response) : format;
    }

    /**
     * The format named by the Content-Type header: JSON, XML, CSV or YAML, else TEXT.
     */
    private static ResultFormat detectFormat(CloseableHttpResponse response) {
        Header type = response.getFirstHeader("Content-Type");
        String mime = type == null ? "" : type.getValue().toLowerCase(Locale.ROOT);
        // The checks run in this order, so a type that contains both "json" and "xml" counts as
        // JSON. A missing header gives TEXT.
        if (mime.contains("json")) {
            return ResultFormat.JSON;
        }
        if (mime.contains("xml")) {
            return ResultFormat.XML;
        }
        if (mime.contains("csv")) {
            return ResultFormat.CSV;
        }
        if (mime.contains("yaml")) {
            return ResultFormat.YAML;
        }
        return ResultFormat.TEXT;
    }

    private StatusLine statusLine() {
        return response.getStatusLine();
    }

    @Override
    public int getStatusCode() {
        return statusLine().getStatusCode();
    }

    @Override
    public String getReasonPhrase() {
        return statusLine().getReasonPhrase();
    }

    @Override
    public ProtocolVersion getProtocolVersion() {
        return statusLine().getProtocolVersion();
    }

    public ResultFormat getFormat() {
        return format;
    }

    public long getElapsedMillis() {
        return elapsedMillis;
    }

    /**
     * The buffered body; reading it consumes it, but text and JSON views read from the buffer.
     */
    public BufferedResponseStream getStream() {
        return stream;
    }

    public InputStream getResourceStream() {
        return stream;
    }

    public InputStream getContentStream() {
        return stream;
    }

    /**
     * Whether the body is binary (protobuf), so that JSON paths cannot look into it.
     */
    public boolean isBinary() {
        // detectFormat never yields the protobuf formats, so this is true only when the
        // constructor was given one.
        return format == ResultFormat.PROTOBUF || format == ResultFormat.STREAM_PROTOBUF;
    }

    public boolean hasStream() {
        // A body that is present but empty counts as none.
        return stream != null && stream.getLength() > 0;
    }

    /** Number of bytes of the body. */
    public long getResponseBytes() {
        return stream == null ? 0 : stream.getLength();
    }

    public long getSize() {
        return getResponseBytes();
    }

    /** The body as UTF-8 text. */
    public String getContent() {
        // Decoded again on every call; unlike getJson, the text is not kept.
        return stream == null ? "" : TextUtils.fromUtf8Bytes(stream.peek(-1));
    }

    /**
     * The body parsed as JSON; a missing node when the body is empty.
     */
    public synchronized JsonNode getJson() {
        // The null check sits inside the synchronized method, so concurrent callers parse the body
        // only once and share the tree.
        if (json == null) {
            byte[] body = stream == null ? new byte[0] : stream.peek(-1);
            try {
                // An empty body gives MissingNode rather than null, so the parse is not repeated
                // and path lookups need no null checks.
                json = body.length == 0 ? MissingNode.getInstance() : TextUtils.JSON_MAPPER.readTree(body);
            } catch (IOException e) {
                // Malformed JSON is thrown as a PhoenixException and json stays null, so the next
                // call tries to parse again.
                throw PhoenixError.ioError(e);
            }
        }
        return json;
    }

    @Override
    public JsonNode getJsonBody() {
        return getJson();
    }

    public JsonNode getBody() {
        return getJson();
    }

    public JsonNode getRootNode() {
        return getJson();
    }

    public JsonNode getJsonNode() {
        return getJson();
    }

    /**
     * The error a 4xx or 5xx status stands for; null for a successful response.
     */
    public PhoenixException getError() {
        // Every status below 400, including 1xx and 3xx, counts as no error.
        if (getStatusCode() < 400) {
            return null;
        }
        return context.getErrorFactory().httpError(request, statusLine(), getContent());
    }

    public String getETag() {
        Header etag = response.getFirstHeader("ETag");
        return etag == null ? null : etag.getValue();
    }

    /**
     * When the response stops being fresh, in epoch milliseconds, from Cache-Control max-age or
     * Expires; 0 when the response gives neither.
     */
    public long getExpiry() {
        Header control = response.getFirstHeader("Cache-Control");
        if (control != null) {
            for (String part : TextUtils.splitChars(control.getValue(), ',')) {
                part = part.trim();
                // The match is case-sensitive and only the first max-age counts; a bad number
                // returns 0 without looking at Expires. For example, "public, max-age=60" received
                // at 1,000,000 gives 1,060,000.
                if (part.startsWith("max-age=")) {
                    try {
                        return receivedAt + Long.parseLong(part.substring(8).trim()) * 1000L;
                    } catch (NumberFormatException e) {
                        return 0;
                    }
                }
            }
        }
        Header expires = response.getFirstHeader("Expires");
        // DateUtils.parseDate returns null for a date it cannot read, which then gives 0.
        Date date = expires == null ? null : DateUtils.parseDate(expires.getValue());
        return date == null ? 0 : date.getTime();
    }

    /**
     * True when the response is no longer fresh at the given time; a response without freshness
     * information is never fresh.
     */
    public boolean isExpiredAt(long now) {
        long expiry = getExpiry();
        // An expiry of 0 means no freshness data, so such a response is always stale. A response
        // is also stale at exactly its expiry time.
        return expiry == 0 || now >= expiry;
    }

    public boolean isExpired(long now) {
        return isExpiredAt(now);
    }

    /** True when the response must not be kept (Cache-Control no-cache or no-store). */
    public boolean isNoCache() {
        Header control = response.getFirstHeader("Cache-Control");
        String value = control == null ? "" : control.getValue().toLowerCase(Locale.ROOT);
        // A plain substring match, so "no-cache=\"Set-Cookie\"" also counts.
        return value.contains("no-cache") || value.contains("no-store");
    }

    /**
     * Milliseconds to wait before a retry, from the Retry-After header (seconds); one second
     * when the header is absent or not a number.
     */
    public long getRetryAfter() {
        Header retry = response.getFirstHeader("Retry-After");
        if (retry != null) {
            try {
                // For example, "120" gives 120000 ms; an HTTP-date value falls back to the
                // default.
                return Long.parseLong(retry.getValue().trim()) * 1000L;
            } catch (NumberFormatException e) {
                // a date or other text: use the default
            }
        }
        return 1000L;
    }

    public void markCached() {
        cached = true;
    }

    public boolean isCached() {
        return cached;
    }

    /** Marks a response whose status means the request has no rows. */
    public void markZeroRows() {
        zeroRows = true;
    }

    /**
     * Adds a holder; null when the response was released by its last holder already.
     */
    public ApiResponse retain() {
        // A count of 0 means the body has already been closed; the compare-and-set keeps a retain
        // from reviving a freed response.
        while (true) {
            int count = holders.get();
            if (count <= 0) {
                return null;
            }
            if (holders.compareAndSet(count, count + 1)) {
                return this;
            }
        }
    }

    /**
     * Removes a holder; the last one closes the body and the connection.
     */
    public void release() {
        // Call once for each successful retain plus once for the creator; the close happens only
        // when the count reaches exactly 0.
        if (holders.decrementAndGet() == 0) {
            // Each is closed quietly, so a failure closing the stream still lets the response
            // close.
            TextUtils.closeQuietly(stream);
            TextUtils.closeQuietly(response);
        }
    }

    /**
     * Writes the status, size and time of the response to the log entry, and the body too when
     * asked.
     */
    public void logResponse(AsyncLogBuilder log, boolean withBody) {
        log.withField("status", getStatusCode());
        log.withField("bytes", getResponseBytes());
        log.withField("ms", elapsedMillis);
        if (withBody) {
            log.withText(getContent());
        }
    }

    @Override
    public String toString() {
        // Gives the status line only, for example "HTTP/1.1 404 Not Found", without the body.
        return statusLine().toString();
    }
}
