package com.ibm.fluidquery.googlebigqueryphoenix.api;

import com.ibm.fluidquery.googlebigqueryphoenix.api.query.QueryClause;

/**
 * Statement representing a query from the phoenix backend with forward only cursor. The
 * ForwardOnlyStatement is non scrollable.
 * 
 */
public class ForwardOnlyStatement extends AbstractRowReader {

    /**
     * Creates a statement with non-scrollable properties.
     * 
     * @param query
     *            Initial query to execute
     * @param requestContext
     *            Request context this statement belongs to
     * @param planContext
     *            The context representing a query.
     */
    public ForwardOnlyStatement(QueryClause query, RequestContext requestContext, PlanContext planContext) {
        super(query, requestContext, planContext);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isScrollable() {
        // Cursor movement is forward only for statements of this type.
        return false;
    }

}
