package com.ibm.fluidquery.googlebigqueryphoenix.api;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ApiResponse;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.PageFetcher;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.RowNode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.ExecutionHandle;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.RowReader;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.AbstractField;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaObject;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.QueryClause;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.DataType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TypeCodec;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public abstract class PagedCursor implements RowReader {

    protected int startRow;
    protected int endRow;

    protected int skipped = 0;

    protected int lastIndex = -1;
    /** Request context for this source. */
    protected final RequestContext context;
    /** Query clause representing the source. */
    protected final QueryClause clause;

    protected boolean exhausted;

    protected String cursorKey = null;

    protected String cursorToken = null;

    protected String cursorName = null;

    /** Set upon close; cannot be reopened. */
    protected boolean closed;
    /** Default page size. */
    public static final int DEFAULT_PAGE_SIZE = 100;
    /** Maximum number of pages to fetch as a read-ahead. */
    private final int readAhead;
    /** Read-ahead optimization setting. */
    private final int readAheadOptimization;
    /** List of pending or pre-fetched pages. */
    private final List<PageFetcher> queue = new LinkedList<PageFetcher>();
    /** Next page to fetch. */
    protected int firstPage;
    /** Fetch size for these paged records.  Derived from connection property. */
    protected Integer fetchSize;
    /** Flag for next fetchPage() to fetch ahead again. */
    private boolean firstFetch = true;



    /**
     * Create a paged cursor which will scroll a result set.
     *
     * @param context request context for this cursor
     */
    public PagedCursor(RequestContext context) {
        this.context = context;
        this.readAhead = context.getSessionOptions().getInteger("ReadAhead");
        this.readAheadOptimization = context.getSessionOptions().getInteger("ReadAheadOptimization");
        this.clause = null;
    }


    /**
     * Create a paged cursor feeding into the pipeline.

     * @param clause source clause which will request the feeding cursor
     * @param context request context for this cursor
     */
    public PagedCursor(QueryClause clause, RequestContext context) {
        this.clause = clause;
        this.context = context;
        this.readAhead = context.getSessionOptions().getInteger("ReadAhead");
        this.readAheadOptimization = context.getSessionOptions().getInteger("ReadAheadOptimization");
        this.fetchSize = context.getSessionOptions().getInteger("WSFetchSize");

        // The owner level caps the fetch size; when WSFetchSize is unset or not positive the owner
        // level is used instead, so fetchSize stays null only if the option is null and the cast
        // fails first.
        int rows = ((ColumnFactory)clause.getMetadata().getInfo()).getOwnerLevel();
        if (fetchSize == null || fetchSize <= 0) {
            fetchSize = rows;
        } else if (rows > 0) {
            fetchSize = Math.min(rows, fetchSize);
        }

        IntPair rowRange = null;
        if(this.clause.getRange() instanceof IntPair) {
            rowRange = this.clause.getRange();
        }
        // Determine start row. If not needed, fix it at zero.
        startRow = rowRange == null || rowRange.getRow() < 0 || !usesStartRow() ? 0 : rowRange.getRow();
        // Determine end row. If not needed, fix it at a really-big number.
        endRow = rowRange == null || rowRange.getColumn() < 0 || !usesEndRow() ? Integer.MAX_VALUE : rowRange.getColumn();
        // Compute page numbers
        if(fetchSize != null && fetchSize > 0) {
            // Pages are computed only for a positive fetch size, since computePages divides by it;
            // otherwise firstPage and lastPage stay at zero until set later.
            computePages(0, -1);
        }
    }


    /**
     * Compute the range of pages needed to fetch the rows from the start row,
     * limited by count when it is given.
     *
     * @param pad number of rows behind the desired start row to begin fetching
     * @param count expected number of rows, or -1 if unknown
     */
    protected void computePages(int pad, long count) {
        int start = this.startRow;
        int end = this.endRow;
        // The pad widens the window: the start moves back and the end moves forward by the same
        // amount.
        int desiredStart = Math.max(0, start - pad);
        int desiredEnd = (int)Math.min(((long)end) + pad, Integer.MAX_VALUE);
        if (count >= 0)
            desiredEnd = (int)Math.min(count, Integer.MAX_VALUE);
        // Get fetchSize and page numbers. A start row in use goes to the service as the query's
        // OFFSET (GoogleBigQueryBuilder), so its result begins at page 0.
        firstPage = usesStartRow() ? 0 : desiredStart / fetchSize;
        // Add fetchSize ensures we ask for an extra page at the end so we see short page response
        lastPage = (int)Math.min(((long)desiredStart) + desiredEnd + fetchSize, Integer.MAX_VALUE);
        // With start 0, end 250 and fetchSize 100, the sum is 350, and (350 - 1) / 100 gives last
        // page 3, which is pages 0 to 3.
        lastPage = (lastPage - 1) / fetchSize;
    }


    /**
     * @return first page to fetch
     */
    public int getFirstPage() {
        return firstPage;
    }

    /** Last page to fetch. */
    protected int lastPage;


    /** @return last page to fetch */
    public int getLastPage() {
        return lastPage;
    }


    /**
     * Get the clause behind this object, to specify what kind of cursor to create.
     *
     * @return clause
     */
    public final QueryClause getClause() {
        return clause;
    }


    /**
     * The clause row position is typically used to set startRow during construction.
     *
     * @return true to use clause position as startRow
     */
    protected boolean usesStartRow() {
        return true;
    }


    /**
     * The clause row position is typically used to set endRow during construction.
     *
     * @return true to use clause position as endRow
     */
    protected boolean usesEndRow() {
        return true;
    }


    /**
     * Determine whether a page fetcher can support read-ahead mode.
     * I.e. can it handle multiple simultaneous requests at once?
     *
     * @return true if enqueues can be done asynchronously
     */
    protected boolean supportsReadAhead() {
        return false;
    }

    @Override
    public int getRowCount() {
        return this.clause.getRowCount();
    }

    @Override
    public int getChildCount() { return 0; }

    @Override
    public int getAvailableCount() { return 0; }


    @Override
    public RowReader getReader( int i ) { return null; }

    @Override
    public RowNode getColumnCursor(int ordinal) {
        return null;
    }

    /**
     * Get the typed column at an ordinal.
     *
     * @param ordinal column index
     * @return typed column
     */
    public TypedColumn getTypedColumn(int ordinal) {
        return (TypedColumn) this.clause.getColumn(ordinal).getColumnSpec();
    }


    public ColumnFactory getColumnFactory() {
        return (ColumnFactory)this.clause.getMetadata().getInfo();
    }

    /**
     * No values are held here.
     */
    @Override
    public Object getValue(int i, DataType columnType){
        return null;
    }


    @Override
    public void close(){
        // close all outstanding read-ahead streams
        while (!queue.isEmpty())
        {
            // Every queued fetcher is drained, whether or not it ran, so no pre-fetched response
            // stream is left open after close.
            final PageFetcher fetcher = queue.remove(0);
            final ApiResponse resp = fetcher.getResult();

            if (resp != null && resp.hasStream())
                TextUtils.closeQuietly(resp.getStream());
        }
        // The flag is set after draining, so a later nextPage or fetchPage returns null instead of
        // queueing more work.
        closed = true;
    }

    public boolean isExhausted() {
        return exhausted;
    }

    @Override
    public final boolean isClosed() {
        return this.closed;
    }

    @Override
    public boolean isStreamed() {
        //The paged cursor is meant for non streamed data.
        return false;
    }

    @Override
    public long getTotalSize() {
        return 0;
    }

    /**
     * Get a codec to write data for the column at the designated
     * zero-based index.  Defaults to getting a codec from the
     * above clause.
     *
     * @param context request context
     * @param ordinal column index
     * @return corresponding type codec
     */
    public TypeCodec<?, ?, ?> getCodec(RequestContext context, int ordinal)
    {
        final int typeCode = this.clause.getColumn(ordinal).getColumnSpec().getTypeCode();
        return context.getDriver().getTypeSystem().getTypeById(typeCode).getConverter();
    }

    public void setRootRecord(ExecutionHandle handle){}

    /*******************************************************************************
     * The following section contains code for page fetching.
     */

    protected final PageFetcher nextPage()  {
        if (this.isClosed()){
            return null;
        }

        // Read-ahead needs both a positive ReadAhead option and a subclass that accepts
        // simultaneous requests; otherwise pages are fetched one at a time.
        boolean doReadAhead = readAhead > 0 && supportsReadAhead();

        // On a fresh fetch, skip read-ahead when a cursor is already in use.
        if(doReadAhead && firstFetch){
            // On the first fetch after a reset, a cursor key already in use disables read-ahead.
            // With ReadAheadOptimization set to 1, a cursor name or token does the same.
            if(cursorKey != null){
                doReadAhead = false;
            }else{
                if(readAheadOptimization == 1 && (cursorName != null || cursorToken != null))
                    doReadAhead = false;
            }
        }


        if(doReadAhead){
            //Pre fetches (including the first request page request).
            while(queue.size() <= readAhead)
            {
                // The loop queues up to readAhead + 1 fetchers, which covers the page consumed now
                // plus readAhead more. It stops early at the last page or when no fetcher is
                // created.
                final PageFetcher newFetcher = this.fetchPage();
                if (newFetcher == null)
                    break;
                try {
                    // A rejected submit leaves that fetcher in the queue anyway; it is run
                    // synchronously below when its turn comes.
                    context.getExecutor().submit(newFetcher);
                } catch (RejectedExecutionException ex) {
                    // We filled the queue, so stop fetching.
                    break;
                }
            }

        }else{
            //Request page without pre fetching
            fetchPage();
        }

        // This is cleared only after the first request, so the cursor checks above apply just once
        // per reset made by setLastPage.
        firstFetch = false;

        // Get first fetcher in queue
        final PageFetcher fetcher = this.queue.isEmpty() ? null : this.queue.remove(0);
        // Close?
        if (this.isClosed() || fetcher == null )
        {
            return null;
        }

        // The head fetcher is always run here on the calling thread, with read-ahead turned off,
        // even if it was also submitted to the executor.
        fetcher.disableReadAhead();
        fetcher.run();
        // If error, throw it.

        if (fetcher.getError() != null){
            if(fetcher.getError() instanceof PhoenixException){
                // A PhoenixException is rethrown as it is; any other error is wrapped as logged
                // error 9900.
                throw (PhoenixException) fetcher.getError();
            }else{
                throw PhoenixError.createLoggedError(null, fetcher.getError(), 9900);
            }
        }

        fetcher.onComplete();
        // The row index resets to -1 for each new page, so the next row read starts at the page's
        // first row.
        this.lastIndex = -1;

        return fetcher;
    }




    /**
     * Fetch the next page (invoked only by nextPage(), above).
     *
     * @return next page or null
     */
    private synchronized PageFetcher fetchPage() {

        // Check for page 'maximum'
        if (this.firstPage > this.lastPage)
            return null;

        if (this.isClosed())
            return null;

        // Create page fetcher for this specific page
        final PageFetcher fetcher = this.createPageFetcher();
        if (fetcher == null)
            return null;

        // The counter is advanced only after a fetcher exists, so a null from createPageFetcher
        // does not skip a page.
        this.firstPage++;
        queue.add(fetcher);
        return fetcher;
    }


    /**
     * The number of rows a page holds, which is the fetch size.
     */
    public int getLogicalPageSize() {
        return getFetchSize();
    }

    /**
     * Whether the rows to read are limited: the end row is set.
     */
    public boolean hasRowBudget() {
        return endRow != Integer.MAX_VALUE;
    }

    public int getRowBudget() {
        return endRow;
    }

    public void setRowBudget(int rows) {
        endRow = rows;
    }

    public final int getFetchSize() {
        // Zero is reported when no fetch size is set.
        return fetchSize == null ? 0 : fetchSize;
    }

    protected PageFetcher createPageFetcher(){
        return null;
    };


    /**
     * Set the last page number associated with this scroll.
     *
     * @param lastPage last page to fetch
     */
    public final void setLastPage(int lastPage) {
        this.lastPage = lastPage;
        // Changing the last page resets the first-fetch state, so the read-ahead checks in
        // nextPage run again.
        this.firstFetch = true;
    }


    /** @return true if no pages have been fetched yet */
    public final boolean isFirstFetch() {
        return this.firstFetch;
    }

    /**
     * Return the current page number.
     *
     * @return current page number
     */
    protected final int getCurrentPage()
    {
        return this.firstPage;
    }


    public int getStartRow() {
        return startRow;
    }

    public void setStartRow(int startRow) {
        this.startRow = startRow;
    }

    @Override
    public MetaObject getMetadata() {
        return this.getColumnFactory();
    }

    @Override
    public AbstractField getFieldAt(int ordinal){
        return this.getTypedColumn(ordinal);
    }
}
