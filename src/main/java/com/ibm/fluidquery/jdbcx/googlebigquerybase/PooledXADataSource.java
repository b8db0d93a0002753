package com.ibm.fluidquery.jdbcx.googlebigquerybase;

import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseConnection;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseConnectionProperties;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseDriver;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseDriverPropertyInfos;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseExceptions;
import com.ibm.fluidquery.jdbc.googlebigquerybase.DriverFactory;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

/**
 * BigQueryData source to be used with JNDI in connection pooling environments.
 * 
 * 
 */
public class PooledXADataSource extends BaseDataSource implements XADataSource
{
	private static String footprint = "$Revision$";

	/**
	 * Constructs a new instance.
	 */
	public PooledXADataSource()
	{
	}

	// Retrieve an XA connection for this data source, using the default user
	// and password. [javax.sql.XADataSource]
	public XAConnection getXAConnection() throws SQLException
	{
		// The spy logger is rebuilt on each call whenever spy attributes are set.
		if (this.spyAttributes != null)
			this.spyLogger = SpyBridge.GetSpyLoggerForDataSource(this, this.spyAttributes);

		if (this.spyLogger != null)
			SpyBridge.Println(this.spyLogger, "\nDataSource.getXAConnection()");

		PooledXAConnection pooledConnection;
		try
		{
			BaseConnection connection = openConnection();
			pooledConnection = DriverFactory.creator.createPooledXAConnection(this, connection);
		}
		catch (SQLException e)
		{
			// With spying on, the error is passed through the spy logger before it is thrown.
			if (this.spyLogger != null)
				throw SpyBridge.GetSqlException(this.spyLogger, e);
			else
				throw e;
		}

		if (this.spyLogger == null)
			return pooledConnection;
		else
		{
			// If the spy classes cannot be loaded, this returns null and not the connection.
			XAConnection connection = SpyBridge.createSpyConnection(pooledConnection, this.spyLogger);
			SpyBridge.Println(this.spyLogger, "OK (" + connection + ")");
			return connection;
		}
	}

	// Retrieve an XA connection for this data source, using the supplied user
	// and password. [javax.sql.XADataSource]
	public XAConnection getXAConnection(String user, String password) throws SQLException
	{
		if (this.spyAttributes != null)
			this.spyLogger = SpyBridge.GetSpyLoggerForDataSource(this, this.spyAttributes);

		if (this.spyLogger != null)
		{
			SpyBridge.Println(this.spyLogger, "\nDataSource.getXAConnection(String user, String password)");
			SpyBridge.Println(this.spyLogger, "user = " + user);
			// The password is masked in the log and never written out.
			SpyBridge.Println(this.spyLogger, "password = ********");
		}

		PooledXAConnection pooledConnection;
		try
		{
			BaseConnection connection = openConnectionWithCredentials(user, password);
			pooledConnection = DriverFactory.creator.createPooledXAConnection(this, connection);
		}
		catch (SQLException e)
		{
			if (this.spyLogger != null)
				throw SpyBridge.GetSqlException(this.spyLogger, e);
			else
				throw e;
		}

		if (this.spyLogger == null)
			return pooledConnection;
		else
		{
			XAConnection connection = SpyBridge.createSpyConnection(pooledConnection, this.spyLogger);
			SpyBridge.Println(this.spyLogger, "OK (" + connection + ")");
			return connection;
		}
	}

	/**
	 * Creates the XA resource for the given connection. Subclasses override
	 * this; the base version returns null.
	 * 
	 * @param connection
	 *            The real physical connection
	 * @return The XA resource for the connection, or null
	 * @exception SQLException
	 *                If an error occurs creating the underlying session
	 */
	protected BaseXAResource createPhysicalConnection(BaseConnection connection) throws SQLException
	{
		return null;
	}

	private BaseConnection openConnection() throws SQLException
	{
		BaseExceptions exceptions;

		exceptions = setupExceptionHandling();

		// Validate properties and create connection object
		BaseConnection connection = DataSourceHelper.connectionFor(this);
		BaseDriverPropertyInfos infos = connection.getDriverPropertyInfos();
		BaseConnectionProperties conProps = getConnectionProperties(infos, connection, exceptions);

		// The logger is stored in a field shared by all connections from this data source, so the
		// last one opened wins.
		debug = BaseDriver.createLogger(conProps);
		connection.markConnectionAttached();

		// Initialize connection object
		conProps.validate(infos, exceptions);

		connection.initialize(conProps, exceptions, debug);

		return connection;
	}

	/**
	 * Open a connection to the database, specifying the user and password
	 * properties that must be used when opening the connection.
	 * 
	 * @param user
	 *            user name to be used for connection opening
	 * @param password
	 *            password to be used for connection opening
	 * @return a real BigQuery connection
	 * @exception SQLException
	 *                if the connection cannot be established
	 */
	private BaseConnection openConnectionWithCredentials(String user, String password) throws SQLException
	{
		BaseExceptions exceptions;

		exceptions = setupExceptionHandling();

		// Validate properties and create connection object
		BaseConnection connection = DataSourceHelper.connectionFor(this);
		BaseDriverPropertyInfos infos = connection.getDriverPropertyInfos();
		BaseConnectionProperties conProps = getConnectionProperties(infos, connection, exceptions);
		// A null user or password throws NullPointerException here.
		conProps.setUser(user.toCharArray());
		conProps.setPassword(password.toCharArray());

		debug = BaseDriver.createLogger(conProps);
		connection.markConnectionAttached();

		// Initialize connection object
		conProps.validate(infos, exceptions);

		connection.initialize(conProps, exceptions, debug);

		return connection;
	}
}
