/*
 * Builds a physical BaseConnection for a data source by passing the inherited extractSimpleName
 * result for ds.toString() and "DataSource" to createConnection.
 */
package com.ibm.fluidquery.jdbcx.googlebigquerybase;

import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseConnection;
import com.ibm.fluidquery.jdbc.googlebigquerybase.DriverFactory;

class DataSourceHelper extends DriverFactory {
	private static String footprint = "$Revision$";


	protected static String dataSourceName(BaseDataSource ds) {
		return extractSimpleName(ds.toString(), "DataSource");
	}

	protected static BaseConnection connectionFor(BaseDataSource ds) {
		return createConnection(dataSourceName(ds));
	}
}
