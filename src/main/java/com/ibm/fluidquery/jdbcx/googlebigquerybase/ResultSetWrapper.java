/*
 * Wraps a driver ResultSet for a connection wrapper, optionally under a parent statement wrapper.
 * Each constructor binds these through the parent's attach right after super(), and finalization
 * calls the parent's releaseResources.
 */
package com.ibm.fluidquery.jdbcx.googlebigquerybase;

import java.sql.ResultSet;

public class ResultSetWrapper extends WrappedResultSet {
    
    private static String footprint = "$Revision$"; //$NON-NLS-1$

    public ResultSetWrapper(ResultSet target, BaseConnectionWrapper conn) {
        super();
        attach(target, conn);
    }

    public ResultSetWrapper(StatementWrapper parent, ResultSet target, BaseConnectionWrapper conn) {
        super();
        attach(parent, target, conn);
    }

    @Override
    protected void finalize() throws Throwable {
        super.releaseResources();
    }
}
