/*
 * Runs one query fetch by passing itself to the connection's select, then holds the results in one
 * of two modes: a buffered stream or a list of string-array rows. Whichever setter ran last fixes
 * the mode, and the row accessors and getStream throw when called in the other mode; before any
 * setter runs, none of them throw. Progress and completion are forwarded to an optional request
 * record as row counts and timestamps.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.BufferedResponseStream;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.PageCursor;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.PageFetcher;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.RequestRecord;

import java.util.ArrayList;
import java.util.Map;

public abstract class QueryTask extends PageFetcher implements Configurable, Marker {

	protected final PageCursor	buffer;
	protected ArrayList<String[]> rows = null;
	protected BufferedResponseStream stream = null;
	private final PlanContext sink;
	/**
	 * Null until a result setter runs, so the mode checks pass while no results exist; true means
	 * stream, false means rows.
	 */
	private Boolean streamMode = null;
	private final boolean streaming;
	private int iteratedCount;
	protected final int limit;
	
	public static final int STATUS_FAILED = -3;
	public static final int STATUS_PENDING = -2;
	public static final int STATUS_UNKNOWN = -1;

	private int maxCount = 0;

	private RequestRecord callback = null;

	protected QueryTask(RequestContext context, PagedCursor source, PlanContext sink, PageCursor buffer, boolean streaming, int limit) {
		super(context, source);
		this.sink = sink;
		this.buffer = buffer;
		this.streaming = streaming;
		this.limit = limit;
	}

	public abstract int getPageSize();
	public abstract int getOffset();
	
	@Override
	public final boolean isStreaming() { return streaming; }

	@Override
	public final int getLimit() { return limit; }

	public void prepare() { }
	
	@Override
	protected synchronized void execute() {
		if (done) return;
		try {
			if (!source.isClosed()) dispatch();
		} catch (Exception e) { error = e; }
		done = true;
	}

	protected void dispatch() {
		context.getConnection().select(context, this);
	}
	
	public PlanContext getSink() { return sink; }

	public void setStream(BufferedResponseStream stream) {
		streamMode = true;
		this.stream = stream;
		rows = null;
	}

	public void setRows(ArrayList<String[]> rows) {
		streamMode = false;
		// The iterated count equals the list size here, and is 0 for a null list.
		iteratedCount = (rows==null) ? 0 : rows.size();
		this.rows = rows;
		stream = null;
	}

	public void setRowsAt(ArrayList<String[]> rows, int lastRowPageRelative, int lastRowAbsolute) {
		streamMode = false;
		// Unlike setRows, the count is the caller's absolute last row, not the list size. A
		// relative index of -1 limits the buffer to 0, any index from 0 up becomes the limit, and
		// values below -1 leave the buffer as it was.
		iteratedCount = lastRowAbsolute;
		this.rows = rows;
		stream = null;
		if(lastRowPageRelative==-1)
			buffer.limit(0);
		else if(lastRowPageRelative>=0)
			buffer.limit(lastRowPageRelative);
	}

	public final int getReturnedCount() {
		if(streamMode!=null && streamMode) throw new RuntimeException("Cannot use returned() when using streaming mode");
		return rows == null ? 0 : rows.size();
	}

	public final int getIteratedCount() {
		if(streamMode!=null && streamMode) throw new RuntimeException("Cannot use iterated() when using streaming mode");
		return iteratedCount;
	}

	public final String[] getRow(int index) {
		if(streamMode!=null && streamMode) throw new RuntimeException("Cannot use get(int) when using streaming mode");
		return rows.get(index);
	}

	public final BufferedResponseStream getStream() {
		if(streamMode!=null && !streamMode) throw new RuntimeException("Cannot use stream() when not in streaming mode");
		return stream;
	}

	private Map<String,Object> properties = null;

	public void setProperties(Map<String,Object> properties) { this.properties = properties; }
	public Map<String,Object> getProperties() { return properties; }

	/**
	 * Raises the recorded maximum row count to n if n is larger.
	 * @param n The maximum row count for a block
	 */
	public void setMaxCount(int n) { if (n>maxCount) maxCount = n; }
	public int getMaxCount() { return maxCount; }

	/**
	 * Sets the request record that receives row counts and timestamps.
	 * @param rr May be null
	 */
	public void setCallback(RequestRecord rr) { callback = rr; }

	@Override
	public void onProgress(final int rowCount) {
		// A null callback is ignored; otherwise the row count is stored before the timestamp is
		// recorded.
		if (callback != null) {
			callback.setRowCount(rowCount);
			callback.recordTimestamp();
		}
	}
	
	@Override
	public void onComplete() {
		if (callback != null) 
			callback.recordTimestamp();
	}

}
