package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.SQLException;

/**
 * Result set of a statement on a connection with failover (DirectClassCreator): moving the cursor
 * first reports an error the statement kept from a failover, as CheckedStatement does.
 */
public class CheckedResultSet extends BigQueryResultSet
{
	private static String footprint = "$Revision$";

	public CheckedResultSet(BaseStatement stmt, ColumnDescriptors columns, ImplResultSet resultSet)
		throws SQLException
	{
		super(stmt, columns, resultSet);
	}

	@Override
	public boolean next() throws SQLException
	{
		// A result set with no statement moves its cursor without this check.
		if (statement != null)
			statement.throwPendingException();
		return super.next();
	}
}
