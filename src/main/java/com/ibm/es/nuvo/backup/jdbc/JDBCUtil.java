package com.ibm.es.nuvo.backup.jdbc;

import com.ibm.es.nuvo.backup.BackupConfiguration;
import com.ibm.es.nuvo.backup.BackupUtil;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.util.Encryption;
import com.ibm.es.nuvo.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Internal utilities for the JDBC backup agent. Includes support for using
 * the Derby engine for testing.
 *
 */
public class JDBCUtil {

	/**
	 * Create an object to handle JDBC operations.
	 * @param configuration configuration settings for the new object. Must not be null.
	 * @throws ExtendedException if BC_JDBC_TABLE_NAME is not specified in configuration
	 */
	public JDBCUtil(BackupConfiguration configuration) throws ExtendedException {
		// Only the presence of the "testing" property matters; its value is ignored. When it is
		// set, the host, port, database, user and password are not required.
		this.testing = configuration.getProperty("testing") != null;
		
		// This runs before the required-property checks, so the driver and scheme overrides are
		// read even if construction then fails.
		checkForJDBCCustomization();

		this.tableName = BackupUtil.checkNonempty(configuration, JDBCBackupConfiguration.BC_JDBC_TABLE_NAME);
		if (!this.testing) {
			this.hostName = BackupUtil.checkNonempty(configuration, JDBCBackupConfiguration.BC_JDBC_DB_HOST_NAME);
			this.port = BackupUtil.checkNonempty(configuration, JDBCBackupConfiguration.BC_JDBC_DB_HOST_PORT);
			this.databaseName = BackupUtil.checkNonempty(configuration, JDBCBackupConfiguration.BC_JDBC_DB_NAME);
			this.userName = BackupUtil.checkNonempty(configuration, JDBCBackupConfiguration.BC_JDBC_USER_NAME);
			try {
				String encryptedpw = BackupUtil.checkNonempty(configuration, JDBCBackupConfiguration.BC_JDBC_PASSWORD);
				// Both a missing password and a failed decryption are reported as the same
				// X0049E.BNR message, with the original exception as the cause.
				this.password = Encryption.decrypt(encryptedpw);
			} catch (ExtendedException e) {
				// The password is missing or cannot be decrypted.
				throw new ExtendedException(new Message("X0049E.BNR"), e);
			}
		}
		
		// See what blob sizes the configuration wants (if any).
		String[] tr = new String[1];
		// If segBytes is missing or empty, configuredSegmentBytes stays at BLOB_BYTES. A value
		// that cannot be parsed also falls back to BLOB_BYTES. Zero, negative or oversized numbers
		// are stored unchecked.
		if (!StringUtils.noData(configuration.getProperty(JDBCBackupConfiguration.BC_JDBC_SEGMENT_BYTES), tr)) {
			try {
				this.configuredSegmentBytes = Long.parseLong(tr[0]);
			} catch (NumberFormatException nfe) {
				this.configuredSegmentBytes = BLOB_BYTES;
			}
		}
	}

	/**
	 * Test for, and extract data from, the JDBC customization property. If the customization 
	 * property exists, it should be a name/value pair. If a non-empty property exists,
	 * stash its name and value in instance variables for later use. 
	 * If there is a name but no value (no semicolon), leave the value instance variable
	 * empty.
	 */
	private void checkForJDBCCustomization() {
		// This reads a JVM system property, not the backup configuration, so it affects every
		// instance in the process.
		final String rawPropertyValue = System.getProperty(jdbcCustomizationPropertyName);
		final String[] tr = new String[1];
		
		if (StringUtils.noData(rawPropertyValue, tr)) {
			return;
		}
		
		// We have data, so look for the semicolon.
		int semiIx = tr[0].indexOf(';');
		// The value is split at the first semicolon only. "drv;jdbc:x:" gives the driver "drv" and
		// the scheme "jdbc:x:". ";jdbc:x:" gives an empty driver name and the scheme "jdbc:x:".
		if (semiIx >= 0) {
			externalJDBCDriverName = tr[0].substring(0, semiIx);
			externalJDBCScheme = tr[0].substring(semiIx + 1);
		} else {
			externalJDBCDriverName = tr[0];
		}
	}
	
	/**
	 * @return the largest allowed size for a blob, in bytes
	 */
	public long getConfiguredSegmentBytes() {
		return this.configuredSegmentBytes;
	}

	/*
	 * Simple getters
	 */
	/**
	 * @return the name of the table containing all the data for the
	 * backup agent that owns this object.
	 */
	public String getTableName() {
		return this.tableName;
	}

	/**
	 * @return the database user name for the backup agent that owns this object.
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * Confirm that the receiving object has a valid DB connection,
	 * creating one if needed.
	 * @throws ClassNotFoundException if the JDBC class name is bad
	 * @throws IOException if creating test database fails
	 * @throws SQLException if the connection is bad
	 */
	public final void ensureConnection() throws ClassNotFoundException, IOException, SQLException {
		synchronized(connectionLock) {
			// A connection is opened only once and then reused, until closeConnection or
			// rollbackAndClose clears it.
			if (this.databaseConnection == null) {
				Connection connection = null;
				boolean error = true;
				try {
					connection = this.testing ? openEmbeddedDerbyConnection() : openJDBCConnection(); 
					error = false;
				} finally {
					// The connection is published to the field only when opening succeeded. On
					// failure the field stays null, so the next call tries again.
					if (error) {
						BackupUtil.assuredClose(connection);
					} else {
						this.databaseConnection = connection;
					}
				}
			}
		}
	}
	
	/**
	 * Build and open a JDBC connection to a JDBC instance configured
	 * by this object.
	 * @return the new JDBC connection
	 * @throws ClassNotFoundException if driver fails
	 * @throws SQLException if JDBC instance does not connect correctly
	 */
	private Connection openJDBCConnection() throws ClassNotFoundException, SQLException {
		// Set up the DB2 driver.
		if (externalJDBCDriverName == null) {
			Class.forName(db2DriverName);
		} else {
			Class.forName(externalJDBCDriverName);
		}
		
		// Build the connection URL.
		StringBuilder connectionURL = new StringBuilder();
		// The scheme is used verbatim as the URL prefix, so an override must end in whatever
		// precedes "//".
		String scheme = (externalJDBCScheme == null) ? db2Scheme : externalJDBCScheme;
		String host = this.hostName;
		if (host.contains(":")) {
			// IPv6 address -- canonical representation
			// requires brackets.
			host = "[" + host + "]";
		}
		
		connectionURL.append(scheme).append(
				"//").append(host).append(":").append(this.port).append("/").append(
				this.databaseName);

		// Create the connection.
		return DriverManager.getConnection(connectionURL.toString(), userName, password);
	}
	
	/**
	 * Build and return a JDBC connection to an embedded Derby engine.
	 * Create and fill the directory <code>derbyDirectory</code> if needed.
	 * @return the requested connection
	 * @throws ClassNotFoundException if the embedded Derby driver is not available
	 * @throws IOException if canonicalizing the relative path to <code>derbyDirectory</code> fails
	 * @throws SQLException if using the new engine fails
	 */
	private Connection openEmbeddedDerbyConnection() throws ClassNotFoundException, IOException, SQLException {
		try {
			Class.forName(derbyDriverName);
			
			// The database directory is placed relative to the
			// system temporary directory.
			File tmpDirectory = new File(System.getProperty("java.io.tmpdir"));
			File dbDirectory = new File(tmpDirectory, derbyDirectory);
			// Whether the directory exists is checked before connecting, because connecting with
			// the create flag brings it into existence.
			boolean preexisting = dbDirectory.exists();
			
			// Build the connection URL.
			StringBuilder connectionURL = new StringBuilder(128);
			// Derby URLs have no "//host" part; the absolute directory path follows the scheme
			// directly.
			connectionURL.append(derbyScheme).append(dbDirectory.getCanonicalPath());
			if (!preexisting) {
				connectionURL.append(derbyCreateFlag);
			}
			Connection connection = DriverManager.getConnection(connectionURL.toString());
			// The tables are created only for a new database, so a directory that already exists
			// must already hold the schema.
			if (!preexisting) {
				// Create the tables.
				Statement s = connection.createStatement();
				for ( int j = 0; j < derbyCreateDDL.length; j++ ) {
					s.execute(derbyCreateDDL[j]);
				}
				// This commit assumes the connection is not in autocommit mode.
				connection.commit();
			}
			return connection;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (SQLException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Disconnect from the current DB instance.
	 * @throws SQLException if closing fails
	 */
	public void closeConnection() throws SQLException {
		synchronized (connectionLock) {
			if (this.databaseConnection != null) {
				closeConnectionPrivate();
			}
		}
	}

	/**
	 * Commit a JDBC database transaction under the control of the receiver
	 * of the message. Does nothing if the connection is in 'autocommit'
	 * mode.
	 * @throws SQLException if commit fails
	 */
	public void commit() throws SQLException {
		synchronized (connectionLock) {
			// This throws NullPointerException if no connection has been opened. The same holds
			// for createStatement, prepareStatement, rollback and setAutoCommit.
			if (!this.databaseConnection.getAutoCommit()) {
				this.databaseConnection.commit();
			}
		}
	}
	
	/**
	 * Create a Statement for this connection in a thread-safe manner.
	 * @return the new Statement. Never null.
	 * @throws SQLException if creation fails
	 */
	public Statement createStatement() throws SQLException {
		synchronized (connectionLock) {
			// Statements are only created under the lock. Executing them and closing them happens
			// outside it, in the caller.
			return this.databaseConnection.createStatement();
		}
	}
	
	/**
	 * Create a PreparedStatement for this connection in a thread-safe manner.
	 * @param sqlString SQL for the new statement
	 * @return the new Statement. Never null.
	 * @throws SQLException if creation fails
	 */
	public PreparedStatement prepareStatement(final String sqlString) throws SQLException {
		synchronized (connectionLock) {
			return this.databaseConnection.prepareStatement(sqlString);
		}
	}

	/**
	 * Roll back recent changes to the database that are 
	 * not yet committed. Does nothing if the connection is in 'autocommit'
	 * mode.
	 * @throws SQLException if rollback fails
	 */
	public void rollback() throws SQLException {
		synchronized (connectionLock) {
			rollbackPrivate();
		}
	}

	/**
	 * Roll back recent changes to the database (if any) and close the connection.
	 * Failures of the rollback are ignored.
	 * @throws SQLException if closing fails
	 */
	public void rollbackAndClose() throws SQLException {
		synchronized (connectionLock) {
			// A rollback failure is swallowed so that closing still happens. Only a close failure
			// is reported.
			if (this.databaseConnection != null) {
				try {
					rollbackPrivate();
				} catch (SQLException e) {
					// Ignore this exception: the connection is
					// closed anyway.
				}
				closeConnectionPrivate();
			}
		}
	}

	public void setAutoCommit(boolean yesno) throws SQLException {
		synchronized (connectionLock) {
			// The setter is called only when the mode actually changes.
			if (this.databaseConnection.getAutoCommit() != yesno) {
				this.databaseConnection.setAutoCommit(yesno);
			}
		}
	}

	private void closeConnectionPrivate() throws SQLException {
		try {
			this.databaseConnection.close();
		} finally {
			// The field is cleared even if close() throws, so a later ensureConnection opens a
			// fresh connection.
			this.databaseConnection = null;
		}
	}

	/**
	 * Use the specified JDBC connection to create a new DB2 backup table
	 * and its index, unless the table already exists.
	 * @param connection Connection to the DB2 instance.
	 */
	private void createDB2V9BackupTable(final Connection connection) throws SQLException {
		// The catalog lookup uses the upper-cased name, while the create statements use the name
		// as configured.
		String tableNameUC = tableName.toUpperCase();
				
		ResultSet resultSet = null;
		PreparedStatement statement = null;
		try {
			// See if the table is already here.
			String SQL = "SELECT NAME FROM SYSIBM.SYSTABLES WHERE NAME = ?";
			statement = connection.prepareStatement(SQL);
			statement.setString(1, tableNameUC);
			resultSet = statement.executeQuery();
			boolean	found = resultSet.next();
			if (!found) {
				SQL = "CREATE TABLE ? (mtime BIGINT, blobid INTEGER, segid VARCHAR(512), checksum BIGINT, content BLOB(2G))";
				statement = connection.prepareStatement(SQL);
				statement.setString(1, tableName);
				statement.executeQuery();
				SQL = "CREATE INDEX segididx ON ?(segid)";
				statement = connection.prepareStatement(SQL);
				statement.setString(1, tableName);
				statement.executeQuery();
			}
			// This commit, and the rollback on error, are skipped in autocommit mode, where each
			// statement has already taken effect.
			if (!connection.getAutoCommit()) {
				connection.commit();
			}
		} catch (SQLException sqle) {
			if (!connection.getAutoCommit()) {
				try {
					connection.rollback();
				} catch (SQLException se) {
					// Keep the original exception.
				}
			}
			// The original SQLException is rethrown even if the rollback also failed.
			throw sqle;
		} finally {
			BackupUtil.assuredClose(resultSet);
			// Only the last prepared statement is closed here.
			BackupUtil.assuredClose(statement);
		}
	}

	/**
	 * Roll back to the last committed state in the backing store.
	 * Does nothing if the connection is in 'autocommit' mode.
	 * 
	 * @throws SQLException if the rollback fails in an unexpected manner
	 */
	private void rollbackPrivate() throws SQLException {
		// This throws NullPointerException when no connection is open. rollbackAndClose checks for
		// null before calling it.
		if (!this.databaseConnection.getAutoCommit()) {
			this.databaseConnection.rollback();
		}		
	}

	/** The largest number of bytes allowed for any segment of the collection. */
	private long configuredSegmentBytes = BLOB_BYTES;
	
	/** 'true' iff the configuration asks for the embedded Derby test database. */
	private boolean testing; 
	
	/** Property name for JDBC customization. 
	 * <p>
	 * If this property exists, its value should be<BR> 
	 * <code><emph>name-of-JDBC-driver</emph>;<emph>line-prefix</emph></code><BR>
	 * where <emph>line-prefix</emph> is everything necessary to stand for the
	 * protocol scheme (e.g., initial characters of the JDBC URL sent to DriverManager.getConnection()).<BR>
	 * Without a semicolon, the whole value is taken as the driver name and
	 * the default DB2 scheme is kept.
	 */
	private static String jdbcCustomizationPropertyName = "BRJDBCDS";
	
	/** The driver name to use in place of the default for DB2, if any. */
	private String externalJDBCDriverName;
	/** The URL prefix to use in place of the default for DB2, if any. */
	private String externalJDBCScheme;
	
	/** The live connection if any. */
	private Connection databaseConnection;
	
	/** Object used to serialize access to the databaseConnection. */
	private Object connectionLock = new Object();

	/** Name of default DB2 driver. Requires external support. */
	private static final String db2DriverName = "com.ibm.db2.jcc.DB2Driver";
	/** Scheme for default DB2 connection. Requires external support. */
	private static final String db2Scheme = "jdbc:db2:";
	/** Driver class for the embedded Derby test engine. */
	private static final String derbyDriverName = "org.apache.derby.jdbc.EmbeddedDriver";
	/** Scheme for test derby connection; embedded. */
	private static final String derbyScheme = "jdbc:derby:";
	/** URL attribute asking Derby to create the database. */
	private static final String derbyCreateFlag = ";create=true";

	/** The location of files managed by the embedded Derby engine,
	 * relative to the system temporary directory.
	 * All files managed by Derby are inside this directory.
	 */
	public static final String derbyDirectory = "../BackupTestDB";
	
	/** The maximum number of bytes allowed per blob segment of any instance. */
	private static final long BLOB_BYTES = Integer.MAX_VALUE * 1L + 1L; // i.e., 2 ^ 31 [*not* 2^32 - 1!]
	
	/** The schema information for the Derby driver. */
	private static final String[] derbyCreateDDL = {
		"CREATE TABLE backuptable(mtime BIGINT, blobid INTEGER, segid VARCHAR(512), checksum BIGINT, content BLOB(2G))",
		"CREATE INDEX segididx ON backuptable (segid)",
	};

	/** Name of the JDBC table holding backup data
	  * for one collection. */
	private String tableName;
	/** IP address, hostname, etc., of the host holding the DB instance. */
	private String hostName;
	/** Port number of the JDBC instance. */
	private String port;
	/** Database name for the JDBC instance. */
	private String databaseName;
	/** User name for JDBC access. */
	private String userName;
	/** Password (in cleartext) for <code>userName</code>. */
	private String password;

	private static final String COPYRIGHT = 
		"Sample Vendor Confidential " +
		"OCO Source Materials " +
		"© Copyright Sample Vendor 2006, 2012. " +
		"  US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Sample Vendor.";
}
