/*
 * Wraps a DatabaseMetaData for a connection wrapper by passing both to the inherited init. On
 * finalization it releases the connection through the superclass.
 */
package com.ibm.fluidquery.jdbcx.googlebigquerybase;

import java.sql.DatabaseMetaData;

public class DatabaseMetaDataWrapper extends BaseMetaData {
    private static String footprint = "$Revision$";

    public DatabaseMetaDataWrapper(DatabaseMetaData combMD, BaseConnectionWrapper creatingConnectionWrapper) {
        init(combMD, creatingConnectionWrapper);
    }

    protected void finalize() throws Throwable {
        super.releaseConnection();
    }
}
