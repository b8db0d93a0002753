package com.ibm.fluidquery.jdbcx.googlebigquerybase;

import java.sql.Statement;

/**
 * Statement wrapper that releases its resources when it is finalized.
 */

public class CleanupStatementWrapper extends StatementWrapper
{
	private static String footprint = "$Revision$";

	/**
	 * Creates a cleanup statement wrapper around the given statement.
	 * 
	 * @param wrapper
	 *            The wrapped connection which opened this wrapper
	 * @param statement
	 *            The statement to wrap
	 */
	public CleanupStatementWrapper(BaseConnectionWrapper wrapper, Statement statement)
	{
		initialize(wrapper, statement);
	}

	@Override
	protected void finalize() throws Throwable
	{
		// Cleanup goes through the base class, which ends by calling Object.finalize.
		super.releaseResources();
	}
}
