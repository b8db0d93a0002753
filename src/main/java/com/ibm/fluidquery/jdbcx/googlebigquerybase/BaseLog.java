package com.ibm.fluidquery.jdbcx.googlebigquerybase;

import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseConnection;
import com.ibm.fluidquery.jdbcspygooglebigquery.SpyConnection;
import com.ibm.fluidquery.jdbcspygooglebigquery.SpyLogger;
import com.ibm.fluidquery.jdbcspygooglebigquery.SpyLoggerForDataSource;
import com.ibm.fluidquery.jdbcspygooglebigquery.SpyPooledConnection;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.PooledConnection;

/**  
 * This code is used by the driver internally. 
 * The spy logger for data sources is looked up reflectively, so a missing
 * spy logger class only disables logging instead of failing the driver.
 */

class BaseLog
{
	private static final String footprint = "$Revision$";

	//Names used to look up the spy logger reflectively
	static String dataSourceClassName = "javax.sql.DataSource";
	static String spyLoggerForDataSourceClassName = "com.ibm.fluidquery.jdbcspygooglebigquery.SpyLoggerForDataSource";
	static String stringClassName = "java.lang.String";
	static String throwableClassName = "java.lang.Throwable";
	static String propertiesClassName = "java.util.Properties";
	static String initMethodname = "init";
	static String spyLoggerForDataSourcePrintlnMethodname = "println";
	static String spyLoggerForDataSourceSqlExceptionMethodname = "sqlException";
	static String spyLoggerForDataSourceSetOptionsMethodname = "setOptions";
	
	/**
	 * These stay null if the static block fails part way, so a field set before the failure may be
	 * usable while later ones are not.
	 */
	static Class spyLoggerForDataSourceClass = null;
	static Method spyLoggerForDataSourceInitMethod = null;
	static Method spyLoggerForDataSourcePrintlnMethod = null;
	static Method spyLoggerForDataSourceSQLExceptionMethod = null;
	static Method spyLoggerForDataSourceSetOptionsMethod = null;
	
	/**
	 * Each lookup runs in order inside one try, so a missing class or method stops every later
	 * lookup; the driver still loads and logging is simply unavailable.
	 */
	static
	{	
		try
		{
			Class dataSourceClass;
			Class stringClass;
			Class throwableClass;
			Class propertiesClass;
			Class dataSourceParams[];
			Class stringParams[];
			Class throwableParams[];
			Class propertiesParams[];
	
			//load the class files and find the appropriate methods for the key methods 
			
			spyLoggerForDataSourceClass = Class.forName(spyLoggerForDataSourceClassName);
			dataSourceClass = Class.forName(dataSourceClassName);
			dataSourceParams = new Class[] {dataSourceClass};
			spyLoggerForDataSourceInitMethod = spyLoggerForDataSourceClass.getMethod(initMethodname, dataSourceParams);
			
			stringClass = Class.forName(stringClassName);
			stringParams = new Class[] {stringClass};
			spyLoggerForDataSourcePrintlnMethod = spyLoggerForDataSourceClass.getMethod(spyLoggerForDataSourcePrintlnMethodname, stringParams);
			
			throwableClass = Class.forName(throwableClassName);
			throwableParams = new Class[] {throwableClass};
			spyLoggerForDataSourceSQLExceptionMethod = spyLoggerForDataSourceClass.getMethod(spyLoggerForDataSourceSqlExceptionMethodname, throwableParams);

			propertiesClass = Class.forName(propertiesClassName);
			propertiesParams = new Class[] {propertiesClass};
			spyLoggerForDataSourceSetOptionsMethod = spyLoggerForDataSourceClass.getMethod(spyLoggerForDataSourceSetOptionsMethodname, propertiesParams);
		}
		catch (Exception e)
		{
			//we will have a problem loading the spy logger 
			//but we should carry on
			System.out.println (e.getMessage());
		}
	}
	
	/**
	 * Returns null when the class could not be loaded, since newInstance on a null class throws
	 * and is swallowed here.
	 */
	static Object GetSpyLoggerForDataSource(BaseDataSource ds, String properties)
	{
		Object o = null;
		try
		{
			o = spyLoggerForDataSourceClass.newInstance();
			Object [] args = {ds}; 
			// If init or setOptions fails, the instance already created is still returned,
			// possibly only partly set up.
			spyLoggerForDataSourceInitMethod.invoke(o, args);
			// A null or empty property string skips setOptions, leaving the logger with its
			// defaults.
			if (properties != null && properties.length() != 0)
			{
				Object [] properties_object_array = { BaseConnection.parseUrlProperties(properties) };
				spyLoggerForDataSourceSetOptionsMethod.invoke(o, properties_object_array);
			}
		}
		catch (Exception e)
		{
			//we will have a problem loading the spy logger, carry on
			//with whatever has been created so far
		}
		return o;
	} 
	
	/**
	 * A null logger makes this a no-op, and any failure to print is swallowed so logging never
	 * interrupts the caller.
	 */
	static void Println( Object spyLogForDataSourceObject, String message)
	{
		if (spyLogForDataSourceObject != null)
		{
			try
			{
				Object [] object_array = { message };
				spyLoggerForDataSourcePrintlnMethod.invoke(spyLogForDataSourceObject, object_array);
			}
			catch (Exception e)
			{
				//we will have a problem loading the spy logger 
				//but just carry on
			}
		}
	}	

	/**
	 * With no logger the original exception is returned unchanged.
	 */
	static SQLException GetSqlException( Object spyLogForDataSourceObject, SQLException sqlException)
	{
		if (spyLogForDataSourceObject == null)
			return sqlException;
		SQLException ex = null;
		//we have a logger, so try to use it
		try 
		{
			Object [] obj_array = { sqlException };
			// If the reflective call fails, ex stays null and null is returned rather than the
			// original exception.
			ex = (SQLException)spyLoggerForDataSourceSQLExceptionMethod.invoke(spyLogForDataSourceObject, obj_array);
		} 
		catch (Exception e)
		{
			//oops, something went wrong...
		}
		return ex;
	}
	
	/**
	 * With no logger the plain connection is returned; otherwise the result is null if the cast or
	 * wrapping throws.
	 */
	static Connection GetSpyConnection( Connection connection, Object spyLogForDataSourceObject)
	{
		if (spyLogForDataSourceObject == null)
			return connection;
		Connection c = null;
		//we have a logger, so try to use it
		try
		{
			// The object must also be a SpyLogger, or the cast fails and the method returns null.
			SpyLogger spy_logger = ((SpyLogger)spyLogForDataSourceObject);
    		c = new SpyConnection(connection, spy_logger);
		}
		catch (Exception e)
		{
			//the logger could not be used, just carry on
		}
		return c;
	}
	
	/**
	 * Same rules as GetSpyConnection, but the logger must be a SpyLoggerForDataSource.
	 */
	static PooledConnection GetSpyPooledConnection( PooledConnection pooledConnection, Object spyLogForDataSourceObject)
	{
		if (spyLogForDataSourceObject == null)
			return pooledConnection;
		PooledConnection c = null;
		//we have a logger, so try to use it
		try
		{
			SpyLoggerForDataSource spy_logger = ((SpyLoggerForDataSource)spyLogForDataSourceObject);
    		c = new SpyPooledConnection(pooledConnection, spy_logger);
		}
		catch (Exception e)
		{
			//the logger could not be used, just carry on
		}	
		return c;
	}
}
