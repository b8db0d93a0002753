/*
 * Read-only paging settings for a query: start row, row limit, fetch size and streaming.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api;

public interface Configurable {
	
	public int getStart();
	public int getLimit();
	public int getFetchSize();
	public boolean isStreaming();
	
}
