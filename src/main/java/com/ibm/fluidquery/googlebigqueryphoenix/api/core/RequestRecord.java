/*
 * Records one HTTP exchange for reporting. The constructor captures name, method, URL, paging
 * position, body length, attempt and byte counts, status and response content type. Later calls
 * fill in format, row count, response size, tag and error, while recordTimestamp widens a
 * start-to-end time window. fillRow then flattens the record into one 22-column row. Strings pass
 * through a per-record intern map, so equal strings are shared only within a single record.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

import com.ibm.fluidquery.externals.org.apache.http_4_4_14.Header;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.HttpEntity;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.HttpResponse;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.StatusLine;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpEntityEnclosingRequestBase;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpRequestBase;

import java.util.HashMap;
import java.util.Map;

public class RequestRecord {
    /**
     * A HashMap accepts a null key, and intern of null returns null without storing anything,
     * because the mapping function then yields null.
     */
    private final Map<String, String> internPool = new HashMap<>();
    private final String requestName;
    private final String method;
    private final String url;
    private final String threadName;
    private final int pageSize;
    private final int pageNumber;
    private final int rowOffset;
    private final int attemptCount;
    private final long bytesSent;
    private final long bytesReceived;
    /**
     * Long.MIN_VALUE marks a time not yet recorded; fillRow reports it as 0.
     */
    private long startTime = -9223372036854775808L;
    private long endTime = -9223372036854775808L;
    private final int statusCode;
    private final long requestBodyLength;
    private final boolean fromCache;
    private int rowCount;
    private long responseBytes;
    private String format;
    private String responseContentType;
    private String errorMessage;
    private String tag;

    /**
     * request must be non-null; a null response gives status 0 and no content type. A negative
     * page size, page number or row offset later appears as a null column.
     */
    public RequestRecord(String requestName, HttpRequestBase request, HttpResponse response, int attemptCount, long bytesSent, long bytesReceived, int pageSize, int pageNumber, int rowOffset, boolean fromCache) {
        StatusLine statusLine = response == null ? null : response.getStatusLine();
        this.requestName = this.intern(requestName);
        this.method = this.intern(request.getMethod());
        this.url = this.intern(request.getURI().toString());
        this.pageSize = pageSize;
        this.pageNumber = pageNumber;
        this.rowOffset = rowOffset;
        this.requestBodyLength = this.contentLengthOf(request);
        this.attemptCount = attemptCount;
        this.bytesSent = bytesSent;
        this.bytesReceived = bytesReceived;
        this.statusCode = statusLine == null ? 0 : statusLine.getStatusCode();
        this.responseContentType = response == null ? null : this.intern(contentTypeOf(response));
        this.errorMessage = null;
        this.threadName = this.intern(Thread.currentThread().getName());
        this.fromCache = fromCache;
        this.tag = null;
    }

    private static String contentTypeOf(HttpResponse response) {
        Header header = response.getFirstHeader("Content-Type");
        return header == null ? null : header.getValue();
    }

    public String getRequestName() {
        return this.requestName;
    }

    /**
     * Only requests that carry an entity have a body length. HttpEntity reports a negative length
     * when it is unknown, and fillRow turns only 0 into null.
     */
    private long contentLengthOf(HttpRequestBase request) {
        if (request instanceof HttpEntityEnclosingRequestBase) {
            HttpEntity entity = ((HttpEntityEnclosingRequestBase) request).getEntity();
            return entity == null ? 0L : entity.getContentLength();
        } else {
            return 0L;
        }
    }

    private String intern(String value) {
        return this.internPool.computeIfAbsent(value, (k) -> {
            return value;
        });
    }

    public void setFormat(ResultFormat format) {
        this.format = format == null ? null : this.intern(format.toString());
    }

    public void setResponseBytes(long responseBytes) {
        this.responseBytes = responseBytes;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * The first call sets the start, and every call can only move the end forward: calls at 1000
     * and then 1500 give start 1000 and end 1500.
     */
    public void recordTimestamp() {
        Long now = System.currentTimeMillis();
        if (this.startTime == -9223372036854775808L) {
            this.startTime = now;
        }
        this.endTime = Math.max(this.endTime, now);
    }

    /**
     * error must be non-null; a null message leaves errorMessage null.
     */
    public void recordError(Throwable error) {
        this.errorMessage = this.intern(error.getMessage());
    }

    /**
     * row needs at least 22 slots. Column 0 is the 1-based position, so index 0 gives 1, and
     * counts below zero become null. rowCount stays 0 until setRowCount is called, so an unset
     * count shows as 0 rather than null.
     */
    public void fillRow(int index, Object[] row) {
        row[0] = index + 1;
        row[1] = this.requestName;
        row[2] = this.method;
        row[3] = this.url;
        row[4] = this.pageSize < 0 ? null : this.pageSize;
        row[5] = this.pageNumber < 0 ? null : this.pageNumber;
        row[6] = this.rowOffset < 0 ? null : this.rowOffset;
        row[7] = this.rowCount < 0 ? null : this.rowCount;
        row[8] = this.responseBytes;
        row[9] = this.attemptCount;
        row[10] = this.statusCode;
        row[11] = this.format;
        row[12] = this.responseContentType;
        row[13] = this.errorMessage;
        row[14] = this.requestBodyLength == 0L ? null : this.requestBodyLength;
        row[15] = this.bytesSent;
        row[16] = this.bytesReceived;
        row[17] = this.threadName;
        row[18] = this.fromCache;
        row[19] = this.startTime == -9223372036854775808L ? 0L : this.startTime;
        row[20] = this.endTime == -9223372036854775808L ? 0L : this.endTime;
        row[21] = this.tag;
    }
}
