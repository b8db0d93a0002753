/*
 * Query plan that positions results by a fixed start offset and a row limit instead of by pages.
 * The limit goes to QueryTask, and the start is kept locally. Page-based sizing reports zero or
 * throws.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PagedCursor;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PlanContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.QueryTask;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;

/**
 * Query plan which pages by a fixed skip offset and a take limit instead of pages
 */
public class SkipTakePlan extends QueryTask
{
    private final int offset;

    public SkipTakePlan(RequestContext context, PagedCursor cursor, PlanContext plan, PageCursor skipTop,
                        int offset, int limit, boolean boundByRemainder)
    {
        super(context, cursor, plan, skipTop, boundByRemainder, limit);
        this.offset = offset;
    }

    @Override
    public int getStart()
    {
        return offset;
    }

    @Override
    public int getPageSize()
    {
        return 0;
    }

    /**
     * Returns the inherited limit from the constructor; the skip position comes from getStart.
     */
    @Override
    public int getOffset()
    {
        return limit;
    }

    @Override
    public int getFetchSize()
    {
        throw new UnsupportedOperationException("Pages not used in SkipTake plan");
    }
}
