/*
 * Holds the Connection a pooled object was taken from. It can be created empty and filled later
 * through init, which the one-argument constructor also calls.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.Connection;

/**
 * The connection a pooled object was taken from (BaseClassCreator.wrapConnection).
 */
public class PooledConnectionWrapper
{
	private static String footprint = "$Revision$";

	protected Connection connection;

	public PooledConnectionWrapper()
	{
	}

	public PooledConnectionWrapper(Connection connection)
	{
		init(connection);
	}

	public void init(Connection connection)
	{
		this.connection = connection;
	}
}
