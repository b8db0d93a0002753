/*
 * Collects one response page for a query task. The constructor renders the request through the
 * page builder and sizes the row buffer to the smaller of the builder's page index and the task
 * limit. setOutput must run before handleResponse, because it stores the response and allocates
 * the buffer. handleResponse sends the response to the page parser by format and records the
 * parsed count. getStatus turns that count, or any reported progress code, into a status.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ApiResponse;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.RequestRecord;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;

import java.util.ArrayList;

class ZephyrResultHandler implements com.ibm.fluidquery.googlebigqueryphoenix.api.QueryHandler {

	private boolean finished;
	private final int maxRows;
	private final com.ibm.fluidquery.googlebigqueryphoenix.api.QueryTask task;
	private ArrayList<String[]> rowBuffer;
	private final com.ibm.fluidquery.googlebigqueryphoenix.api.UriBuilder requestParams;
	private ApiResponse responseContext;
	private final PageRequestBuilder paginationStrategy;
	/**
	 * A value of -1 means no page has been handled yet.
	 */
	private int lastRowCount = -1;
	/**
	 * A value of -2 means no progress code has been reported, so getStatus derives the status from
	 * lastRowCount instead.
	 */
	private int resultCode = -2;
	private String nextLink = null;

	ZephyrResultHandler(BaseZephyrHandler handler, PageRequestBuilder requestStrategy
		, com.ibm.fluidquery.googlebigqueryphoenix.api.QueryTask task)
	{
		paginationStrategy = requestStrategy;
		requestParams = requestStrategy.renderRequest(handler, task);
		finished = false;
		this.task = task;
		maxRows = Math.min(requestStrategy.getPageIndex(),task.getLimit());
	}

	@Override
	public void updateProgress(int callbackParameter) {
  	resultCode = callbackParameter;
	}

	@Override
	public int getStatus() {
  	// With no reported code, a page shorter than the limit gives -1 and a full page gives -3; with
  	// a limit of 100, 40 rows gives -1 and 100 rows gives -3.
  	if(resultCode == -2 && lastRowCount >= 0)
  		return task.getLimit() > lastRowCount ? -1 : -3;
    return resultCode;
	}

	public void setLastRowCount(int rows) {
  	lastRowCount = rows;
	}

	public int getLastRowCount() {
  	return lastRowCount;
	}

	@Override
	public ApiResponse getOutput() {
		return responseContext;
	}

	@Override
	public void setOutput(ApiResponse out) {
		responseContext = out;
		// The buffer is replaced on every call, so rows from an earlier page are dropped.
		rowBuffer = new ArrayList(maxRows);
	}

	public PageRequestBuilder getPaginationStrategy() {
		return paginationStrategy;
	}

	@Override
	public com.ibm.fluidquery.googlebigqueryphoenix.api.UriBuilder getDescriptor() {
		return requestParams;
	}

	public ArrayList<String/*@notnull*/[]/*@notnull*/>/*@notnull*/ getRowBuffer() {
		return rowBuffer;
	}

	@Override
	public com.ibm.fluidquery.googlebigqueryphoenix.api.QueryTask getTask() {
		return task;
	}

	public void markFinished() {
		finished = true;
	}

	public boolean isFinished() {
		return finished;
	}

	@Override
	public void setCallbackHandle(RequestRecord callbackCookie) {
	}

	@Override
	public RequestRecord getCallback() {
		return null;
	}

	@Override
	public int handleResponse(com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext cantata/*@notnull*/,
		com.ibm.fluidquery.externals.org.apache.http_4_4_14.HttpResponse callbackParameter/*@nullable*/)
	{
		// Once the handler is marked finished, later responses are ignored and report zero rows.
		if(finished)
			return 0;
		int rowCount = 0;
		switch(responseContext.getFormat()) {
		case TEXT:
			rowCount = PageParser.parsePage((ZephyrConnection)cantata/*@notnull*/, this/*@notnull*/,
				responseContext, callbackParameter);
			break;
		case CSV:
	  	rowCount = PageParser.mapCsvRows((ZephyrConnection)cantata/*@notnull*/,
	  		this/*@notnull*/, responseContext);
			break;
		case JSON:
		case XML:
			rowCount = PageParser.parsePage((ZephyrConnection)cantata/*@notnull*/,
				this/*@notnull*/, responseContext, callbackParameter);
			// For JSON and XML, the content is reduced with TextUtils.retainChars using the
			// page-number parameter name. When that yields text, it is parsed as an unsigned
			// integer and stored as the progress code, which getStatus then returns.
			String totalPagesParam = getPaginationStrategy().getPageQuery().getPageNumberParamName();
			String numPages = totalPagesParam == null ? null :
				TextUtils.retainChars(responseContext.getContent(), totalPagesParam);
			if(numPages != null) {
				updateProgress(TextUtils.parseUnsignedInt(numPages));
			}
			break;
		case MAP:
		// MAP and EMPTY responses parse nothing, so a row count of 0 is recorded.
		case EMPTY:
			// ignore
	  	break;
		default:
			// Any other format rethrows the response's own error if it has one; otherwise it
			// raises an error that names the format.
			if(responseContext.getError() != null)
				throw responseContext.getError();
			throw cantata.createErrorFactory().errorWithMessage(
				(Exception)null, responseContext.getFormat()+
					" responses not handled at this time");
		}

		setLastRowCount(rowCount);
		// Returns the buffered row count, which can differ from the parser's count kept for
		// getStatus.
		return getRowBuffer().size();
	}

	@Override
	public com.ibm.fluidquery.googlebigqueryphoenix.api.PlanContext getSinkHandle() {
		return getPaginationStrategy();
	}
}
