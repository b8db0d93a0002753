package com.ibm.fluidquery.jdbc.googlebigquery.adapter;

import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpGet;
import com.ibm.fluidquery.googlebigqueryphoenix.api.JsonStreamReader;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.PageFetcher;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ResultFormat;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.Row;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.ExecutionHandle;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaPath;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.TableMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties2;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.QueryClause;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;

/** A reader that can fetch pages and handle various paging strategies. */
public class GoogleBigQueryReader extends JsonStreamReader implements GoogleBigQueryResponse
{
	// Url of the query endpoint
	private String baseUrl;
	// Total number of rows in the result set. This may not be the same with the rowsAffected
	private long totalRows;
	// Job id of the query, used to fetch the pages after the first one
	private String jobId;
	// Query result has a page token to be able to fetch the next page
	private String pageToken;
	// Helper used to locate the rows array of a page
	private GoogleBigQueryContext ctx = new GoogleBigQueryContext();

	/**
	 * Only the top reader is eager; every nested reader is lazy and is given the top reader as
	 * parent, however deep it sits.
	 */
	public GoogleBigQueryReader(QueryClause plan, RequestContext requestContext, GoogleBigQueryBuilder params, GoogleBigQueryReader parent)
	{
		super(plan, requestContext, params);
		fetchSize = ((GoogleBigQueryBuilder) parameters).getPageSize();
		lastIndex = -1;
		lazy = parent != null;
		children = new GoogleBigQueryReader[getClause().getChildClauseCount()];
		for (int i = 0; i < children.length; i++)
			children[i] = new GoogleBigQueryReader(getClause().getChildClause(i), requestContext, params, parent == null ? this : parent);
	}

	@Override
	protected boolean supportsReadAhead()
	{
		return true;
	}

	@Override
	public void setTotalRows(long totalRows)
	{
		this.totalRows = totalRows;
		// The index of the last page, e.g. 250 rows at page size 100 give page 2.
		setLastPage(Math.max(0, (int) ((totalRows - 1) / fetchSize)));
	}

	@Override
	public void setAffectedRows(long numRows) {
	}

	@Override
	public void setSchema(String schemaUrl) {
	}

	@Override
	public void setPageToken(String pageToken)
	{
		this.pageToken = pageToken;
	}

	@Override
	public void setRootRecord(ExecutionHandle root)
	{
		super.setRootRecord(root);
		// The handle holds the first page; the pages after it are fetched by the job id
		firstPage = 1;
		setTotalRows(root.getReaderLength());
		jobId = ((GoogleBigQueryStatement) root).getJobId();
		pageToken = ((GoogleBigQueryStatement) root).getPageToken();
		// A result with no rows is marked finished so no page is ever requested.
		if (totalRows == 0)
			exhausted = true;
	}

	@Override
	public void setJobId(String jobId)
	{
		this.jobId = jobId;
	}

	@Override
	public int getPageSize()
	{
		return getFetchSize();
	}

	@Override
	public boolean isReader()
	{
		return true;
	}

	@Override
	protected MetaPath getColumnMeta(TableMetadata table)
	{
		return ((GoogleBigQueryBuilder) parameters).getTableMetaPath(table);
	}

	@Override
	protected MetaPath getColumnMeta(ColumnMetadata expr)
	{
		return ((GoogleBigQueryBuilder) parameters).getColumnMetaPath(expr);
	}

	@Override
	protected boolean fetchRecord()
	{
		// A result marked exhausted (no rows) has no page to read.
		if (exhausted)
			return false;
		// First check if there is a current reader and try to read an {object}
		if (reader == null && !readNextPage())
			return false;
		expect('{');
		Row row = createRootRecord();
		do
		{
			row.put(readNamedElement());
		}
		while (accept(','));
		// Have we reached the end of the page?
		expect('}');
		char c;
		// After a record, skips to the next comma, or on ']' closes the page so the next call
		// fetches a new one.
		do
		{
			c = readChar();
			if (c == ']')
			{
				TextUtils.closeQuietly(reader);
				reader = null;
				return true;
			}
		}
		while (c != ',');
		return true;
	}

	private boolean readNextPage()
	{
		TextUtils.closeQuietly(reader);
		PageFetcher fetch = nextPage();
		if (fetch != null)
		{
			reader = new BufferedReader(new InputStreamReader(fetch.getResult().getStream(), TextUtils.UTF8));
			try
			{
				// Find the position of the rows array
				int[] bppc = ctx.skipToBracket(this, reader, false);
				int retries = 0;
				// While the rows array is not found the job is polled again and the stream
				// re-read, with no retry limit; a failed poll ends the read with its error.
				while (bppc == null)
				{
					retries++;
					if (logger.isFatalEnabled())
					{
						logger.newEntry();
						// These diagnostics are written only when fatal logging is enabled, though
						// logged at FINER.
						logger.withPair("response", fetch.getResult().getStream().toString());
						logger.withField("retry", retries);
						logger.log(Level.FINER, "readNextPage");
					}
					reader.close();
					((GoogleBigQueryPage) fetch).poll(context, jobId);
					if (fetch.getError() instanceof PhoenixException)
						throw (PhoenixException) fetch.getError();
					if (fetch.getError() != null)
						throw PhoenixError.createLoggedError(null, fetch.getError(), 9900);
					// The previous poll has affected the stream, we need another reader
					reader = new BufferedReader(new InputStreamReader(fetch.getResult().getStream(), TextUtils.UTF8));
					bppc = ctx.skipToBracket(this, reader, false);
				}
				// The result set might be empty
				if (totalRows == 0)
				{
					return false;
				}
				// Set the new reading context that the reader has
				line = bppc[0];
				column = bppc[1];
				charCount = bppc[2];
				if (logger.isFatalEnabled()){
					logger.newEntry();
					logger.withField("line", line);
					logger.withField("column", column);
					logger.withField("offset", charCount);
					logger.withField("chr", bppc[3]);
					if (bppc[3] != '['){
						logger.withPair("text", new String(fetch.getResult().getStream().peek(charCount), TextUtils.UTF8));
					}
					logger.log(Level.FINER, "readNextPage");
				}
				switch (bppc[3])
				{
				// -1 means the stream ended before the rows array (error 9952); any other
				// character than '[' fails with 9949.
				case -1:
					fail(9952, new String[]{});
					return false;
				case '[':
					return true;
				default:
					fail(9949, "[", Character.toString((char) bppc[3]));
					return false;
				}
			}
			catch (IOException e)
			{
				throw PhoenixError.ioError(e);
			}
		}
		return false;
	}
	
	@Override
	protected PageFetcher createPageFetcher()
	{
		if (baseUrl == null)
		{
			String project = context.getSessionOptions().getString("Project");
			StringBuilder sb = new StringBuilder("https://");
			String domain = "www.googleapis.com";
			sb.append(domain)
				.append("/bigquery/v2/projects/")
				.append(project)
				.append("/queries");
			baseUrl = sb.toString();
		}
		PageFetcher fetch;
		// The first page is fetched by a GoogleBigQueryPage; the follow-up url carries a {jobId} placeholder
		if (getCurrentPage() == 0)
		{
			String firstPage = baseUrl + "?pp=0";
			String nextPage = baseUrl + "/{jobId}?pp=0&maxResults=" + fetchSize;
			String location = context.getSessionOptions().getString("Location");
			if (!TextUtils.isEmpty(location))
				nextPage += "&location=" + location;
			if (logger.isFatalEnabled())
			{
				logger.newEntry();
				logger.withPair("uri", baseUrl);
				logger.log(Level.FINER, "createPage");
			}
			fetch = new GoogleBigQueryPage(context, this, firstPage, nextPage, ((GoogleBigQueryBuilder) parameters));
		}
		else
		{
			ConnectionProperties2 options = context.getSessionOptions();
			String firstPage = baseUrl + '/' + jobId + "?pp=0&maxResults=" + fetchSize;
			String location = options.getString("Location");
			if (!TextUtils.isEmpty(location))
				firstPage += "&location=" + location;
			String pageUrl;
			// ReadAhead of 1 or less follows page tokens in order; a larger value addresses pages
			// directly by start index.
			if (options.getInteger("ReadAhead") <= 1)
			{
				// Without read-ahead the pages are chained through the page token
				if (pageToken == null)
					return null;
				pageUrl = firstPage + "&pageToken=" + pageToken;
				// The token is used only once
				pageToken = null;
			}
			else
			{
				// Computed in long so fetchSize * page cannot overflow int; e.g. page 3 at
				// size 100 starts at row 300.
				long startIndex = (long) fetchSize * getCurrentPage();
				if (startIndex >= totalRows)
					return null;
				pageUrl = firstPage + "&startIndex=" + startIndex;
			}
			HttpGet req = new HttpGet(pageUrl);
			if (logger.isFatalEnabled())
			{
				logger.newEntry();
				logger.withField("page", getCurrentPage());
				logger.withPair("uri", pageUrl);
				logger.log(Level.FINER, "createPage");
			}
			fetch = new PageFetcher(context, this, req, ResultFormat.STREAM_JSON);
		}
		return fetch;
	}
}
