/*
 * Describes one fetch of limit rows at block index pageCount, along with how many leading and
 * trailing rows to drop, and trims the fetched rows after dispatch. getStart gives the first
 * fetched row as pageCount times limit, and getOffset gives the end of the kept rows within the
 * block.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PagedCursor;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PlanContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.QueryTask;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;

import java.util.ArrayList;

public class PageSlice extends QueryTask
{
    private final int pageCount;
    private int skipHead;
    private int skipTail;

    public PageSlice( RequestContext context, PagedCursor source, PlanContext options, PageCursor query, int pageCount0, int limit0, int skipHead0, int skipTail0, boolean progressive )
    {
        super(context,source,options,query,progressive,limit0);
        pageCount = pageCount0;
        // Negative skips are clamped to zero.
        skipHead = Math.max(0, skipHead0);
        skipTail = Math.max(0, skipTail0);
    }

    @Override
    public int getStart()
    {
        return pageCount * limit;
    }

    @Override
    public int getFetchSize()
    {
        return pageCount;
    }

    @Override
    public int getPageSize()
    {
        return skipHead;
    }

    @Override
    public int getOffset()
    {
        return limit - skipTail;
    }

    public int getSkipTail()
    {
        return skipTail;
    }

    @Override
    public void prepare()
    {
        // Clears both skips, so dispatch keeps every fetched row.
        skipHead = 0;
        skipTail = 0;
    }

    @Override
    protected void dispatch()
    {
        super.dispatch();
        // Keeps the rows from skipHead through skipHead + limit - skipHead - skipTail, clamped to
        // what arrived. With limit 50, skipHead 0 and skipTail 20, the first 30 of 50 rows are
        // kept; a short result of 25 rows keeps all 25.
        if (rows != null && (skipHead > 0 || skipTail > 0)) {
            ArrayList rows0 = rows;
            int limit0 = limit - skipHead - skipTail;
            rows = new ArrayList(limit0);
            int from = Math.min(skipHead, rows0.size());
            rows.addAll(rows0.subList(from, Math.max(from, Math.min(rows0.size(), skipHead + limit0))));
        }
    }
}
