/*
 * Runs one HTTP GET for a page of a paged source, either by a direct call to execute or as a
 * Runnable on a read-ahead thread, and keeps the response or exception for later polling. When
 * read-ahead is enabled, run renames the thread for the duration of the fetch and afterwards
 * charges the thread's CPU time to the context statistics. execute is synchronized and checks
 * done, so once a fetch has finished, later calls return without fetching again. Callers read
 * getResult or getError after done is set.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpGet;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpRequestBase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PagedCursor;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixDriver;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.SqlProfiler;

import java.net.URI;

public class PageFetcher implements Runnable
{
    protected final RequestContext context;
    protected final PagedCursor source;
    protected HttpRequestBase request;
    protected final ResultFormat format;

    protected ApiResponse result;
    protected Exception error;
    /**
     * Volatile, so other threads see completion without taking the lock.
     */
    protected volatile boolean done;
    private final int debugLatency;
    private boolean readAhead = true;

    public PageFetcher(RequestContext context, PagedCursor source, HttpGet request, ResultFormat format)
    {
        this.context = context;
        this.source = source;
        this.request = request;
        this.format = format;
        this.done = false;
        this.result = null;
        this.error = null;

        // A value of zero or less disables the artificial delay in execute.
        debugLatency = context.getSessionOptions().getInteger("DebugPageLatency");
    }

    protected PageFetcher(RequestContext context, PagedCursor source)
    {
        this(context, source, null, null);
    }

    public PagedCursor getSource()
    {
        return source;
    }

    public void disableReadAhead()
    {
        readAhead = false;
    }

    @Override
    public final void run()
    {
        if ( !done ) {
            long cputime = SqlProfiler.THREAD_MX_BEAN.getCurrentThreadCpuTime();
            String threadName = null;
            // Only read-ahead runs rename the thread and record CPU time; otherwise threadName
            // stays null and the finally block does nothing.
            if ( readAhead ) {
                threadName = Thread.currentThread().getName();
                Thread.currentThread().setName(threadName + "-readahead-" + context.getDataSource().getName().toLowerCase());
            }
            try {
                    execute();
            } finally {
               if ( threadName != null ) {
                  Thread.currentThread().setName(threadName);
                  // Adds the CPU time this thread used during execute.
                  cputime = SqlProfiler.THREAD_MX_BEAN.getCurrentThreadCpuTime() - cputime;
                  context.getStatistics().addCpuTime(1, cputime);
               }
            }
        }
    }

    protected synchronized void execute()
    {
        if ( done ) {
            return;
        }

        if ( debugLatency > 0 ) {
            PhoenixDriver.sleepQuietly(debugLatency);
        }
        try {
             // A closed source is not fetched, but done is still set, leaving both result and
             // error null.
             if ( !source.isClosed() ) {
                 result = context.executeGet((HttpGet)request, format, "");
             }
        } catch (Exception e) {
            // Failures are stored rather than thrown, so the caller can inspect them through
            // getError.
            error = e;
        }
        done = true;
    }

    public URI getUri()
    {
        return request.getURI();
    }

    public ApiResponse getResult()
    {
        return result;
    }

    public Exception getError()
    {
        return error;
    }

    public void setRequest(HttpRequestBase request)
    {
        this.request = request;
    }

    /**
     * Empty hook that subclasses may override.
     */
    public void onProgress(int timeslice)
    {
    }

    public void onComplete()
    {
    }
}
