/*
 * Tracks a row window, as a position plus a remaining count, over a paged source and turns it into
 * successive QueryTask pages. The constructors choose the paging mode and derive the window from
 * the query's range. nextPage dispatches by mode to planNone, planOffset, planTokenPage or
 * planPages; each builds a PageSlice or SkipTakePlan and advances position and remaining as a side
 * effect. limit, setState and advance let callers shrink or reset the window, and stop disables
 * the smaller-page search in planPages.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

import com.ibm.fluidquery.googlebigqueryphoenix.api.AbstractRowReader;
import com.ibm.fluidquery.googlebigqueryphoenix.api.IntPair;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PagedCursor;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PlanContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.QueryTask;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.QueryClause;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.PageRequestBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.PagedReader;

public class PageCursor
{
    private final RequestContext context;
    private final PagedCursor source;
    private final PlanContext options;
    /**
     * Row index of the next row to plan; planNone sets it to Integer.MAX_VALUE.
     */
    private int position;
    private final PagingMode mode;
    /**
     * Rows still to plan: Integer.MAX_VALUE means unbounded, and zero makes nextPage return null.
     */
    private int remaining;
    private boolean stopped;

    public PageCursor( RequestContext context, PagedReader source, QueryClause query, PageRequestBuilder options )
    {
        this(context, query, options, source, options.getQueryMetadata().getOwner().getMode());
    }

    public PageCursor( RequestContext context, AbstractRowReader source, QueryClause query, PlanContext plan )
    {
        // A column factory with no owner means no paging.
        this(context, query, plan, source, source.getColumnFactory().getOwner() == null
                ? PagingMode.NONE
                : source.getColumnFactory().getOwner().getMode());
    }

    private PageCursor(RequestContext context, QueryClause query, PlanContext plan, PagedCursor source, PagingMode mode)
    {
        IntPair range = query.getRange();
        // With no range, or when the settings override it, the window is unbounded from row zero.
        if (range == null || query.getSettings().getRangeOverride() != null) {
            position = 0;
            remaining = Integer.MAX_VALUE;
        } else if (mode == PagingMode.TOKEN) {
            position = 0;
            remaining = range.getRow() + range.getColumn();
        } else {
            // Otherwise the pair is an offset and a count: range (20, 10) gives position 20 and
            // remaining 10.
            position = range.getRow();
            remaining = range.getColumn();
        }
        this.stopped = false;
        this.mode = mode;
        this.options = plan;
        this.source = source;
        this.context = context;
    }

    public int getPosition()
    {
        return position;
    }

    public void stop()
    {
        this.stopped = true;
    }

    public QueryTask nextPage(boolean progressive)
    {
        QueryTask next = remaining == 0 ? null : selectPage(progressive);
        // A page with limit zero is discarded, so null means that nothing is left to fetch.
        return next != null && next.getLimit() != 0 ? next : null;
    }

    private QueryTask selectPage(boolean progressive)
    {
        int start = position;
        int end = position + remaining;
        int pageSize = source.getLogicalPageSize();
        PagingMode mode = this.mode;
        // When the plan has an output, paging is bypassed and the whole window goes through
        // planNone.
        mode = options.hasOutput() ? PagingMode.NONE : mode;

        switch (mode) {
            case NONE:
                return planNone(context, source, options, progressive, start, end);
            case OFFSET:
                return planOffset(context, source, options, progressive, start, remaining, pageSize);
            case TOKEN:
                return planTokenPage(context, source, options, progressive, end, pageSize);
            default:
                return planPages(context, source, options, progressive, start, end, pageSize);
        }
    }

    protected QueryTask planPages(RequestContext context, PagedCursor source, PlanContext options, boolean progressive, int start, int end, int pageSize)
    {
        // A window that ends within the first page becomes one slice of page zero with limit end,
        // skipping start rows. With pageSize 100, start 10 and end 40, 40 rows are fetched, 10 are
        // skipped, and the window is used up.
        if (end <= pageSize && !stopped) {
            PageSlice slice = new PageSlice(context, source, options, this, 0, end, start, 0, progressive);
            position += remaining;
            remaining = 0;
            return slice;
        }
        int slicea = start/pageSize;
        int skip = position % pageSize;
        int halfPage = pageSize >> 1;

        QueryTask page = null;

        // When start lies in the back half of its page and less than a page remains, a smaller
        // divisor page size is sought whose aligned block ends exactly at end. With pageSize 100,
        // start 160 and end 180, size 20 gives block 8, which covers rows 160 to 180.
        if (skip >= halfPage && remaining < pageSize && !stopped) {
            for (int trypageSize = 1; trypageSize <= halfPage; trypageSize++) {
                if (source.getLogicalPageSize() % trypageSize == 0) {
                    int pastSlice = start/trypageSize;
                    int sliceEnd = (pastSlice * trypageSize) + trypageSize;
                    if (sliceEnd == end) {
                        page = new PageSlice(context, source, options, this, pastSlice, trypageSize, start - (pastSlice * trypageSize), sliceEnd - end, progressive);
                        position = sliceEnd;
                        // Deducts the rows this page delivers: limit minus the head and tail
                        // skips.
                        remaining -= (trypageSize - page.getPageSize() - ((PageSlice) page).getSkipTail());
                        break;
                    }
                }
            }
        }

        // Falls back to the full logical page that holds start, skipping rows before start and
        // after end.
        if (page == null) {
            int logicalPageSize = source.getLogicalPageSize();
            int pageSlice = start / logicalPageSize;
            int sliceStart = pageSlice * logicalPageSize;
            int sliceEnd = (pageSlice * logicalPageSize) + logicalPageSize;
            page = new PageSlice(context, source, options, this, pageSlice, logicalPageSize, start - sliceStart, sliceEnd - end, progressive);
            int pageSplitClean = (end - 1) % logicalPageSize;
            int pageIncludesRow = (page.getFetchSize() * logicalPageSize);
            // If end lies in the first half of this page, a smaller divisor page aligned to the
            // slice start is sought. With size 100, start 100 and end 130, a 50-row block 2
            // covering rows 100 to 150 is chosen, with 20 tail rows skipped.
            if (end >= sliceStart && end < sliceEnd && pageSplitClean <= halfPage && !stopped) {
                for (int trypageSize = 1; trypageSize <= halfPage; trypageSize++) {
                    if (source.getLogicalPageSize() % trypageSize == 0) {
                        int pastSlice = (end - 1) / trypageSize;
                        if ((pastSlice * trypageSize) == pageIncludesRow) {
                            sliceEnd = (pastSlice * trypageSize) + trypageSize;
                            if (sliceEnd >= end) {
                                page = new PageSlice(context, source, options, this, pastSlice, trypageSize, start - (pastSlice * trypageSize), sliceEnd - end, progressive);
                                break;
                            }
                        }
                    }
                }
            }

            // Moves past the fetched block; in the example above, (2 + 1) * 50 = 150.
            position = (page.getFetchSize() + 1) * page.getLimit();

            remaining -= (page.getLimit() - page.getPageSize() - ((PageSlice) page).getSkipTail());
        }

        // A positive row budget is reduced by fetch size times limit.
        if (source.hasRowBudget() && source.getRowBudget() > 0) {
            source.setRowBudget(source.getRowBudget() - (page.getFetchSize() * page.getLimit()));
        }

        return page;
    }

    protected QueryTask planTokenPage(RequestContext context, PagedCursor source, PlanContext options, boolean progressive, int end, int pageSize)
    {
        // Requests pageSize rows from the current position, passing end as the tail skip; position
        // and remaining move by the page's limit.
        QueryTask page = new PageSlice(context, source, options, this, 0, pageSize, position, end, progressive);
        position += page.getLimit();
        remaining -= page.getLimit();
        return page;
    }

    protected QueryTask planOffset(RequestContext context, PagedCursor source, PlanContext options, boolean progressive, int start, int remaining, int pageSize)
    {
        // Takes at most one page from start; with pageSize 100 and 250 rows remaining, the takes
        // are 100, 100 and 50.
        int take = Math.min(pageSize, remaining);
        QueryTask page = new SkipTakePlan(context, source, options, this, start, take, progressive);
        position += page.getLimit();
        this.remaining -= page.getLimit();
        return page;
    }

    protected QueryTask planNone(RequestContext context, PagedCursor source, PlanContext options, boolean progressive, int start, int remaining)
    {
        // A non-progressive request yields null, so nextPage returns null and the window is left
        // unchanged.
        if (!progressive) {
            return null;
        }
        PageSlice slice = new PageSlice(context, source, options, this, 0, remaining, start, 0, progressive);
        // One slice covers the whole window, after which the cursor counts as used up.
        this.position = Integer.MAX_VALUE;
        this.remaining = 0;
        return slice;
    }

    public void limit(int position0)
    {
        // Caps the window to end at row position0. With position 40 and remaining 100, limit(70)
        // leaves 30; a cap at or before position leaves 0.
        remaining = Math.min(remaining, Math.max(0, position0-position));
    }

    public void setState(int position0, int remaining0)
    {
        position = position0;
        remaining = remaining0;
    }

    public void advance(int offset)
    {
        // Moves the start forward by offset rows and shrinks remaining by the same amount, so
        // position + remaining stays the same.
        position += offset;
        remaining -= offset;
    }
}
