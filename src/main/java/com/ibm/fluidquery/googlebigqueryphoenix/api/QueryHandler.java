/*
 * Contract for an object that drives one query over HTTP: it reports row-count progress and a
 * status, holds the output, plan context, URI builder and task, maps each HTTP response to an int,
 * and keeps a request record callback.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api;

import com.ibm.fluidquery.externals.org.apache.http_4_4_14.HttpResponse;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ApiResponse;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.RequestRecord;

public interface QueryHandler {

	public void updateProgress(int rowCount);
	public int getStatus();
	public ApiResponse getOutput();
	public void setOutput(ApiResponse v);
	public PlanContext getSinkHandle();
	public UriBuilder getDescriptor();
	public QueryTask getTask();
	
	
	public int handleResponse(RequestContext context, HttpResponse response);
	public void setCallbackHandle(RequestRecord callback);
	public RequestRecord getCallback();
	
}
