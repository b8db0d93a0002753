/*
 * Looks up a spy XA connection class and its two-argument init method by reflection, once, when
 * the class loads. createSpyConnection then uses them to wrap a pooled XA connection in a spy
 * bound to the given spy logger.
 */
package com.ibm.fluidquery.jdbcx.googlebigquerybase;

import java.lang.reflect.Method;

import javax.sql.XAConnection;

class SpyBridge extends BaseLog
{
	private static final String footprint = "$Revision$";

	static String spyXAConnectionClassName = "com.ibm.fluidquery.jdbcspygooglebigquery.SpyXAConnection";
	static String xaConnectionClassName = "javax.sql.XAConnection";
	static String spyLoggerForDataSourceClassName = "com.ibm.fluidquery.jdbcspygooglebigquery.SpyLoggerForDataSource";
	static String initMethodName = "init";
	static Class spyConnectionClass = null;
	static Method initMethod = null;

	/**
	 * Any lookup failure is swallowed, leaving spyConnectionClass or initMethod null.
	 */
	static
	{
		try
		{
			spyConnectionClass = Class.forName(spyXAConnectionClassName);

			Class xaConnectionClass = Class.forName(xaConnectionClassName);
			Class spyLoggerClass = Class.forName(spyLoggerForDataSourceClassName);

			Class[] paramTypes = { xaConnectionClass, spyLoggerClass };
			initMethod = spyConnectionClass.getMethod(initMethodName, paramTypes);
		}
		catch (Exception e)
		{
		}
	}

	static XAConnection createSpyConnection(XAConnection connection, Object spyLogger)
	{
		XAConnection spyConnection = null;

		try
		{
			// The spy is built with its no-argument constructor and then bound through init. An
			// exception from either step is dropped, so the caller can get back null.
			spyConnection = (XAConnection) spyConnectionClass.newInstance();
			Object[] args = new Object[] { connection, spyLogger };
			initMethod.invoke(spyConnection, args);
		}
		catch (Exception e)
		{
		}

		return spyConnection;
	}
}
