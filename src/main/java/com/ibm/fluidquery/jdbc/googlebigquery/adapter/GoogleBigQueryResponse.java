/*
 * Callbacks through which a query response hands its job id, page token, row counts and schema to
 * a handler, which also reports its page size.
 */
package com.ibm.fluidquery.jdbc.googlebigquery.adapter;

public interface GoogleBigQueryResponse
{
	boolean isReader();
	void setSchema(String url);
	int getPageSize();
	void setJobId(String jobId);
	void setTotalRows(long totalRows);
	void setPageToken(String pageToken);
	void setAffectedRows(long affectedRows);
}
