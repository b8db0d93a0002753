/*
 * Fetches BigQuery query results. The constructor builds a JSON POST from the builder's request
 * text and sends it at once as the first page. poll later sends a GET to the poll URL for a job.
 * Neither call throws a request failure: the response goes to result or the exception to error,
 * and no request is sent once source is exhausted.
 */
package com.ibm.fluidquery.jdbc.googlebigquery.adapter;

import com.ibm.fluidquery.externals.org.apache.http_4_4_14.entity.ByteArrayEntity;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpGet;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpPost;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.OperationType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.PageFetcher;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ResultFormat;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;

/**
 * The GoogleBigQueryPage class adds a "poll" method to the PageFetcher class. Its job is to construct
 * and execute HTTP <b>GET</b> requests using the provided Job ID.
 */
class GoogleBigQueryPage extends PageFetcher
{
	private HttpPost postRequest;
	private String urlTemplate;

	protected GoogleBigQueryPage(RequestContext context, GoogleBigQueryReader owner, String postUrl, String pollUrl, GoogleBigQueryBuilder builder)
	{
		super(context, owner);

		postRequest = new HttpPost(postUrl);
		postRequest.setHeader(TextUtils.CONTENT_TYPE_JSON);
		postRequest.setHeader(TextUtils.ACCEPT_JSON);
		postRequest.setHeader(TextUtils.ACCEPT_CHARSET_UTF8);
		postRequest.setHeader("User-Agent", "Acme Labs GoogleBigQuery Driver (gzip)");
		String request = builder.getRequest();
		// The body is encoded as UTF-8 bytes, matching the charset header.
		ByteArrayEntity postBody = new ByteArrayEntity(request.getBytes(TextUtils.UTF8));
		postRequest.setEntity(postBody);

		urlTemplate = pollUrl;

		try
		{
			if(!source.isExhausted())
				result = context.execute(postRequest, OperationType.SELECT, null, ResultFormat.STREAM_JSON, "firstPage");
		}
		catch(Exception e)
		{
			error = e;
		}
		// done is set even when the request failed or was skipped, so callers must check error and
		// result.
		done = true;
	}

	void poll(RequestContext context, String jobId)
	{
		// Every {jobId} placeholder in the template is replaced; unlike the constructor, poll does
		// not set done.
		HttpGet poll = new HttpGet(urlTemplate.replace("{jobId}", jobId));
		poll.setHeader(TextUtils.ACCEPT_JSON);
		poll.setHeader(TextUtils.ACCEPT_CHARSET_UTF8);
		poll.setHeader("User-Agent", "Acme Labs GoogleBigQuery Driver (gzip)");

		try
		{
			if(!source.isExhausted())
				result = context.execute(poll, OperationType.SELECT, null, ResultFormat.STREAM_JSON, "poll");
		}
		catch(Exception e)
		{
			error = e;
		}
	}

}
