/*
 * Serves as the base for a back end's connection implementation. It holds the state shared by one
 * BaseConnection: properties, warning collector, exception factory, logger, isolation level and
 * holdability. It also gives default answers to capability queries, which subclasses override
 * where their back end differs. initialize must run first, since it stores these collaborators,
 * allocates the per-type cache of ImplResultSet objects used by borrowStatement and
 * returnStatement, and creates the logger. Value holders come from createDataInstance, which maps
 * an internal type code to a BaseData subclass; the getDataInstance methods build one holder per
 * code lazily and then reuse it. A statement timeout is handled in two steps: prepareTimeout
 * records the statement, and processPendingTimeout cancels it under a bounded socket timeout.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.jdbc.extensions.DDBulkLoad;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.security.InvalidParameterException;
import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Superclass of the implementations of methods that interface with
 * the data source for the Connection class.
 */

public abstract class AbstractConnectionImpl {

    final static String footprint = "$Revision$";

	/**
	 * The connection this implementation works for; initialize sets it, and createDataInstance,
	 * createImplBulkLoad, checkConnectivity and applyClientInfoProperties all go through it.
	 */
	public BaseConnection connection;

	public static final int MODE_NONE = 0;
	public static final int MODE_FIRST = 1;
	public static final int MODE_SECOND = 2;
	public static final int MODE_THIRD = 3;
	public static final int MODE_FOURTH = 4;
	

	public static final int LEVEL_NONE = 0;
	public static final int LEVEL_LOW = 1;
	public static final int LEVEL_HIGH = 2;

	public static final String SERVICE_PRINCIPAL_NAME ="servicePrincipalName";
	public static final String LOGIN_CONFIG_NAME ="loginConfigName";
    public static final String DRIVER_ID = "JDBC_DRIVER_01";
	public static final String ZOOKEEPER_DISCOVERY = "zookeeperDiscovery";
	public static final String ZOOKEEPER_NAMESPACE = "zookeeperNamespace";
	public static final String SERVER_NAME= "servername";
    public static final String PORT_NUMBER= "portnumber";
    public static final String ENCRYPTION_METHOD ="encryptionMethod";
    public static final String AUTHENTICATION_METHOD ="authenticationMethod";
    public static final String ALTERNATE_SERVERS ="alternateservers";
    public static final String LOGIN_TIMEOUT = "loginTimeout";
    public static final String HOST_NAME_IN_CERTIFICATE= "hostNameInCertificate";

	/**
	 * Starts at 2, the value of Connection.TRANSACTION_READ_COMMITTED, which initialize assigns
	 * again; setIsolationLevel later stores any int without checking it.
	 */
	public int isolationLevel = 2;
	public BaseConnectionProperties connectionProperties;
	protected boolean readOnly;
	public WarningCollector messageHandler;
	public BaseExceptions exceptions;
	public com.ibm.fluidquery.googlebigqueryutil.AssertUtil debug;
	/**
	 * Default identifier quote character, a double quote.
	 */
	public char identifierQuote = '"';
	public boolean optionalFeatureEnabled = false;
	public boolean extendedFeatureEnabled = false;
	public boolean standardFeatureEnabled = true;
	public boolean baseFeatureEnabled = true;
	public boolean experimentalFeatureEnabled = false;
	public boolean legacyFeatureEnabled = false;
	/** Whether result sets of concurrency CONCUR_UPDATABLE are offered (UpdatableResultSet). */
	public boolean supportsUpdatableResults = true;
	/** Whether QueryStatement parses the SQL of this connection strictly. */
	public boolean strictParse;
	/** Passed to QueryStatement.hasPlaceholderValues when failover checksums rows. */
	public boolean placeholderEnabled;
	/** The connection option showBitGetStringAsInteger, set by BaseConnection. */
	public boolean showBitGetStringAsInteger;
	/** Passed to QueryStatement.isRepositionable when failover replays statements. */
	public int repositionMode;
	/**
	 * Set only by markClosed in this class; nothing here clears it.
	 */
	protected boolean closed;
	/**
	 * Number of rows in statementCache. initialize reads it when it allocates the cache, so a
	 * subclass that wants more rows must change it before initialize runs. With the default of 1,
	 * only type 0 is a valid index for borrowStatement and returnStatement.
	 */
	protected int poolSize = 1;

	/**
	 * Returns null until initialize has created the logger.
	 */
	public com.ibm.fluidquery.googlebigqueryutil.logging.JitLog getLogger() {
		return logger;
	}

	/**
	 * Must be called before any member that uses messageHandler, exceptions, logger or the
	 * statement cache. The cache arrays are allocated before the logger is created, so they
	 * already exist if logging setup fails. An InvalidParameterException from the logging
	 * configuration becomes SQLException 6103 with state 08001, with its message passed as the
	 * argument.
	 */
	protected final void initialize(
			BaseConnection connection,
			BaseConnectionProperties properties,
			WarningCollector messageHandler,
			BaseExceptions exceptions,
			com.ibm.fluidquery.googlebigqueryutil.AssertUtil debug) throws SQLException {
		this.connection = connection;
		this.connectionProperties = properties;
		this.messageHandler = messageHandler;
		this.exceptions = exceptions;
		this.debug = debug;
		readOnly = false;
		isolationLevel = java.sql.Connection.TRANSACTION_READ_COMMITTED;

		// One row per type index up to poolSize, each with STATEMENT_CACHE_SIZE (32) slots; the
		// counts start at 0.
		statementCache = new ImplResultSet[poolSize][];
		statementCacheCount = new int[poolSize];
		for (int i = 0; i < poolSize; i++)
			statementCache[i] = new ImplResultSet[STATEMENT_CACHE_SIZE];


		try {
			this.logger = com.ibm.fluidquery.googlebigqueryutil.logging.JitLogConfig.createLog(properties);
		} catch (InvalidParameterException ipe) {
			// Convert to an SQLException
			throw exceptions.createExceptionWithArgs(
					6103,
					new String[] { ipe.getMessage() },
					"08001");
		}


	}

	
	  public long getNoLimit() {
			return -2L;
	  }
	  
	public void setReadOnly(boolean readOnly) throws SQLException {
		this.readOnly = readOnly;
	}


	/**
	 * Forwards to messageHandler, so it needs initialize to have run.
	 */
	public void logMessage(
			int messageCode, 
			String textTag, 
			int sqlState) {
		messageHandler.addWithStateAndCode(
			messageCode, 
			textTag, 
			sqlState);
	}

	protected abstract MetaDataCache createImplDatabaseMetaData()
			throws SQLException;

	// propertyInfo - fill it in with the driver property info attributes for
	// this driver
	protected abstract void getImplPropertyInfo(BaseDriverPropertyInfos propertyInfos);

	public boolean isSupported() {
		return true;
	}

    public EscapeTranslator createEscapeTranslator() throws SQLException {
        return null; // No escape translation unless overridden
    }


	// modify the user-specified attributes or add any driver-specific attributes
	public void modifyUserSpecifiedConnectProperties(
			BaseConnectionProperties properties,
			BaseConnection conn,
			BaseExceptions ex) throws SQLException {
	}

	public abstract void open() throws SQLException;

	/*
	 * Copy to target the properties currently defined in source.
	 */
	public void copyProperties(BaseConnectionProperties source, BaseConnectionProperties target) throws SQLException {
		// Walks all keys of source. The three credential keys are moved through their char[]
		// getters and setters rather than put, and any other key is copied with put.
		Enumeration propertyNames = source.propertyNames();
		while (propertyNames.hasMoreElements()) {
			String key = (String) propertyNames.nextElement();
			// The key match is exact and case-sensitive, so "user" in lower case falls to the
			// generic put branch.
			if (key.compareTo("USER") == 0) {
				char[] user = source.getUser();
				// A null array is skipped, so target gets no value for that key.
				if (user != null) {
					target.setUser(user);
					// Overwrites the array that source returned with zeros once it has been handed
					// to target.
					for (int i = 0; i < user.length; i++) {
						user[i] = 0;
					}
				}
			} else if (key.compareTo("PASSWORD") == 0) {
				char[] password = source.getPassword();
				if (password != null) {
					target.setPassword(password);
					for (int i = 0; i < password.length; i++) {
						password[i] = 0;
					}
				}
			} else if (key.compareTo("NEWPASSWORD") == 0) {
				char[] password = source.getNewPassword();
				if (password != null) {
					target.setNewPassword(password);
					for (int i = 0; i < password.length; i++) {
						password[i] = 0;
					}
				}
			} else {
				// Every key other than the three credentials is copied as a plain value.
				target.put(key, source.get(key));
			}
		}
	}

	public abstract void close() throws SQLException;

	public void reset() throws SQLException {
	}

	protected abstract void startManualTransactionMode()
			throws SQLException;

	protected abstract void rollbackTransaction() throws SQLException;

	protected abstract void commitTransaction() throws SQLException;

    protected void setSavepoint(String tag) throws SQLException {
    }
    
    protected void releaseSavepoint(String tag) throws SQLException {
    }
    
    protected void rollbackToSavepoint(String tag) throws SQLException {
    }
    
    protected void clearSavepoint(String tag) throws SQLException {
    }

    /**
     * Set the catalog name for the <code>Connection</code>.
     *
     * @param name1 input catalog name
     */
    protected void setCatalog(String name1) throws SQLException {
    }

    protected String getCatalog() throws SQLException {
        return null;
    }

    protected int getTransactionIsolation() throws SQLException {
        return 0;
    }

    protected void setTransactionIsolation(int level) throws SQLException {
    }

    protected abstract void stopManualTransactionMode()
			throws SQLException;

	protected abstract StatementBase createImplStatement(
			int forwardOnly, 
			int concurrency) throws SQLException;
	
	/**
	 * Creates the statement through the subclass's createImplStatement with type and concurrency,
	 * then applies the holdability; no timeout is set here.
	 */
	protected StatementBase createStatementWithTimeout(int type, int concurrency, int holdability)
	throws SQLException {
		StatementBase stmt = createImplStatement(type, concurrency);
		stmt.setResultSetHoldability(holdability);
		return stmt;
	}

	/**
	 * Delegates to the metadata factory held by DriverFactory.creator.
	 */
	protected ResultMeta wrapObject(Object columnData, BaseExceptions exceptions) {
		return DriverFactory.creator.createResultSetMetaData(columnData, exceptions);
	}

	
	/**
	 * Maps this method's internal type codes to java.sql.Types. For example, 1 gives TINYINT and
	 * 19 gives BLOB, codes 15 through 18 all give LONGVARCHAR, and 21, 0 or any code outside the
	 * list give Types.NULL. The (byte) casts on the labels leave the constants 1 to 23 unchanged.
	 * These codes are not the numbering createDataInstance uses: there 9 builds DateData, here 9
	 * is BIT.
	 */
	public static int mapSqlType(int internalType)
	{
		int outType=0;
		switch (internalType) {
			case (byte) 1:
				outType = Types.TINYINT;
				break;
			case (byte) 2:
				outType = Types.BINARY;
				break;
			case (byte) 3:
				outType = Types.SMALLINT;
				break;
			case (byte) 4:
				outType = Types.INTEGER;
				break;
			case (byte) 5:
				outType = Types.BIGINT;
				break;
			case (byte) 6:
				outType = Types.REAL;
				break;
			case (byte) 7:
				outType = Types.DOUBLE;
				break;
			case (byte) 8:
				outType = Types.NUMERIC;
				break;
			case (byte) 9:
				outType = Types.BIT;
				break;
			case (byte) 10:
				outType = Types.CHAR;
				break;
			case (byte) 11:
				outType = Types.DATE;
				break;
			case (byte) 12:
				outType = Types.TIME;
				break;
			case (byte) 13:
				outType = Types.TIMESTAMP;
				break;
			case (byte) 14:
				outType = Types.LONGVARBINARY;
				break;
			case (byte) 15:
				outType = Types.LONGVARCHAR;
				break;
			case (byte) 16:
				outType = Types.LONGVARCHAR;
				break;
			case (byte) 17:
				outType = Types.LONGVARCHAR;
				break;
			case (byte) 18:
				outType = Types.LONGVARCHAR;
				break;
			case (byte) 19: // BLOB
				outType = Types.BLOB;
				break;
			case (byte) 20: // CLOB
				outType = Types.CLOB;
				break;
			case (byte) 22: // ARRAY
				outType = Types.ARRAY;
				break;
			case (byte) 23: // STRUCT
				outType = Types.STRUCT;
				break;
			// Reached for 21, for values above 23 and for zero or negatives, all mapped to
			// Types.NULL.
			default:
				outType = Types.NULL;
		}
		return outType;
	}


	/**
	 * Capability answers of the base class; a subclass overrides the ones its back end handles
	 * differently.
	 */
	public boolean supportsBatch() {
		return true;
	}

	public boolean supportsNamedParameters() {
		return false;
	}

	public boolean supportsSavepoints() {
		return false;
	}

	public boolean supportsGetGeneratedKeys() {
		return false;
	}

	/**
	 * Builds a new BulkLoader bound to the connection on each call.
	 */
	public BulkLoader createImplBulkLoad() {
		return new BulkLoader(connection);
	}

	public int getMaxRows() {
		// No maxrows limitation
		return 0;
	}

	public boolean supportsScrollable() {
		return true;
	}

	public boolean supportsTimeoutFlag() {
		return false;
	}

	public boolean supportsQueryTimeout() {
		return false;
	}

	public boolean supportsSocketTimeout() {
		return false;
	}

	/**
	 * Null in the base class. setNetworkTimeout and processPendingTimeout call methods on the
	 * returned socket, so an implementation that uses them must return its live socket.
	 */
	public Socket getSocket() {
		return null;
	}


	/**
	 * Per Socket.setSoTimeout, 0 means wait without limit and a negative value is rejected.
	 */
	public void setNetworkTimeout(int millis) throws IOException {
		getSocket().setSoTimeout( millis );
	}


	protected void markClosed() {
		closed = true;
	}

	protected boolean isLoggedIn() {
		// default behavior
		return false;
	}


	protected int getServerVersion() {
		return 0;
	}

	protected boolean supportsAutoCommit() {
        // by default, JDBC auto-commits are supported.
		return true;
	}


	protected boolean supportsRowId() {
		return false;
	}

	protected String[] getSupportedOptions() {
			return null;
	}

	
    /**
     * Default answer is false for any user name and password.
     */
    protected boolean checkCompatibility(String username,
                                          String password) 
        throws SQLException {
    	return false;
    }
    

	/**
	 * Stores the level without validation; getTransactionIsolation in this class still returns 0
	 * regardless.
	 */
	public void setIsolationLevel(int isolationLevel) {
		this.isolationLevel = isolationLevel;
	}



	protected boolean enableXlobOnLongVarX() {
		return false;
	}

	/**
	 * Pops from the row chosen by type; statementCacheCount[type] is the index of the top slot.
	 * With count 2 it returns cached[2] and leaves the count at 1, and once the count is -1 it
	 * returns null. Counts start at 0, so a borrow before any return gives the empty slot 0, that
	 * is null, and moves the count to -1. The popped slot is not cleared, and a type outside 0 to
	 * poolSize-1 throws ArrayIndexOutOfBoundsException.
	 */
	public ImplResultSet borrowStatement(int type) {
		ImplResultSet result = null;
		ImplResultSet[] cached = statementCache[type];
		int c = statementCacheCount[type];
		if (c >= 0) {
			result = cached[c--];
			statementCacheCount[type] = c;
		}
		return result;
	}

	/**
	 * Pushes onto the row chosen by the object's type field. With count 30 the object goes to slot
	 * 31 and the count becomes 31; at 31 the condition fails and the object is dropped with the
	 * count unchanged, so a row holds at most 32. Before any borrow the count is 0, so the first
	 * return lands in slot 1.
	 */
	public void returnStatement(ImplResultSet implResultSet) {
		ImplResultSet[] cached = statementCache[implResultSet.type];
		int c = statementCacheCount[implResultSet.type];
		if (c < STATEMENT_CACHE_SIZE - 1)
			cached[++c] = implResultSet;
		statementCacheCount[implResultSet.type] = c;
	}

	public boolean supportsPooling() {
		return false;
	}


	public boolean requiresUserId() {
		return true;
	}

	/**
	 * Records what processPendingTimeout will act on and marks the timeout pending; it must come
	 * first, since processPendingTimeout reads these fields.
	 */
	void prepareTimeout(BaseConnection timeoutConnection, StatementBase implStatement, int timeoutSeconds) {
		this.timeoutConnection = timeoutConnection;
		this.implStatement = implStatement;
		this.timeoutSeconds = timeoutSeconds;
		timeoutPending = true;
	}

	/*
	 * Handles the pending timeout of the registered statement, bounding the
	 * wait with a socket timeout and restoring the previous one afterwards.
	 */
	public void processPendingTimeout() throws SQLException {
		Socket socket = null;
		int oldTimeout = 0;
		try {
			// Cleared before anything can fail, so the flag is off after this call even when
			// cancel throws.
			timeoutPending = false;
			// With a positive timeout, the socket wait is bounded to timeoutSeconds * 1000 ms (5
			// seconds gives 5000 ms), and the previous value is kept for the finally block.
			if (timeoutSeconds > 0) {
				socket = getSocket();
				oldTimeout = socket.getSoTimeout();
				socket.setSoTimeout(timeoutSeconds * 1000);
			}
			implStatement.cancel();
		} catch (Exception e) {
			// Exceptions that are not SQLException end here, and the method returns normally.
			if (e instanceof SQLException) {
				SQLException sqlException = (SQLException) e;
				// A message containing SOCKET_TIMEOUT_KEY leads to three steps: closing the
				// socket, detaching the implementation from timeoutConnection by nulling its
				// implConnection, and throwing error 6106 with state 08S01. Close failures are
				// ignored.
				if (sqlException.getMessage().indexOf(SOCKET_TIMEOUT_KEY) != -1) {
					try {
						socket.close();
					} catch (IOException e2) {}
					timeoutConnection.implConnection = null;
					throw exceptions.createExceptionWithText(6106, "08S01");
				}
				// Any other SQLException is rethrown as it is.
				throw sqlException;
			}
		} finally {
			// Runs on every path and puts back the saved socket timeout, ignoring a
			// SocketException. socket stays null when timeoutSeconds was not positive, so nothing
			// is restored then.
			try {
				if (socket != null) {
					socket.setSoTimeout(oldTimeout);
				}
			} catch (SocketException e) {}
		}
	}


	private BaseConnection timeoutConnection;
	private StatementBase implStatement;
	/**
	 * Substring that processPendingTimeout looks for in an SQLException message.
	 */
	public static final String SOCKET_TIMEOUT_KEY="SOCKETTIMEOUT";
	private int timeoutSeconds;
	public boolean timeoutPending;

	/**
	 * Slots per row of statementCache.
	 */
	private final int STATEMENT_CACHE_SIZE = 32;

	/**
	 * Indexed by type first, then by slot; returnStatement fills it and borrowStatement empties
	 * it.
	 */
	private ImplResultSet[][] statementCache;

	/**
	 * Per type, the index of the top slot; -1 after the row has been emptied.
	 */
	private int[] statementCacheCount;
	
	private int defaultHoldability; // Default Holdability Settings
	private int currentHoldability; // Current Holdability Settings
	/**
	 * Lazily built holders, one per type code named in the field; each is null until its
	 * getDataInstance method first runs.
	 */
	private BaseData dataInstance15 = null;
	private BaseData dataInstance8 = null;
	private BaseData dataInstance14 = null;
	private BaseData dataInstance19 = null;
	private BaseData dataInstance9 = null;
	private BaseData dataInstance1 = null;
	private BaseData dataInstance2 = null;
	private BaseData dataInstance18 = null;
	private BaseData dataInstance20 = null;
	private BaseData dataInstance11 = null;
	private BaseData dataInstance201 = null;
	private BaseData dataInstance202 = null;
	private BaseData dataInstance116 = null;
	private BaseData dataInstance117 = null;
	private BaseData dataInstance7 = null;
	private BaseData dataInstance6 = null;
	private BaseData dataInstance4 = null;
	private BaseData dataInstance5 = null;
	private BaseData dataInstance3 = null;
	private BaseData dataInstance21 = null;
	private BaseData dataInstance10 = null;
	private BaseData dataInstance12 = null;
	private BaseData dataInstance13 = null;
	private BaseData dataInstance17 = null;
	private BaseData dataInstance16 = null;
	boolean stateChanged = false;

    {defaultHoldability=ResultSet.HOLD_CURSORS_OVER_COMMIT;
    // Both holdabilities start at HOLD_CURSORS_OVER_COMMIT before any constructor body runs;
    // setDefaultHoldability later moves both, setCurrentHoldability only the current one.
    currentHoldability=defaultHoldability;}

	/*
	 * Applies the client information given in the connection properties.
	 * Communication errors (SQL state 08xxx) are rethrown, others become warnings.
	 */
	protected void applyClientInfoProperties() throws SQLException {
		String applicationName = connectionProperties.get("applicationName");
		String clientUser = connectionProperties.get("clientUser");
		String clientHostName = connectionProperties.get("clientHostName");
		String accountingInfo = connectionProperties.get("accountingInfo");
		String programID = connectionProperties.get("programID");
		// sessionState is forced to 0 while the client setters run and restored in the finally
		// block, even when a setter throws.
		int savedMode = connection.sessionState;
		connection.sessionState = 0;
		try {
			// A value is applied only when it is non-null and non-empty.
			if (applicationName != null && applicationName.length() > 0) {
				try {
					connection.setClientApplicationName(applicationName);
				} catch (SQLException e) {
					// A state beginning with 08 aborts the method and skips the remaining values.
					// Any other failure becomes a warning, and the next value is still applied;
					// the same rule repeats for each of the five values.
					if (e.getSQLState().startsWith("08")) {
						throw e;
					}
					messageHandler.addSQLException(e);
				}
			}
			if (clientUser != null && clientUser.length() > 0) {
				try {
					connection.setClientUser(clientUser);
				} catch (SQLException e) {
					if (e.getSQLState().startsWith("08")) {
						throw e;
					}
					messageHandler.addSQLException(e);
				}
			}
			if (clientHostName != null && clientHostName.length() > 0) {
				try {
					connection.setClientHostName(clientHostName);
				} catch (SQLException e) {
					if (e.getSQLState().startsWith("08")) {
						throw e;
					}
					messageHandler.addSQLException(e);
				}
			}
			if (accountingInfo != null && accountingInfo.length() > 0) {
				try {
					connection.setClientAccountingInfo(accountingInfo);
				} catch (SQLException e) {
					if (e.getSQLState().startsWith("08")) {
						throw e;
					}
					messageHandler.addSQLException(e);
				}
			}
			if (programID != null && programID.length() > 0) {
				try {
					connection.setClientProgramID(programID);
				} catch (SQLException e) {
					if (e.getSQLState().startsWith("08")) {
						throw e;
					}
					messageHandler.addSQLException(e);
				}
			}
		} finally {
			connection.sessionState = savedMode;
		}
	}

	public final int getCurrentHoldability() {
		return currentHoldability;
	}

	public final void setCurrentHoldability(int currentHoldability) throws SQLException {
		this.currentHoldability = currentHoldability;
	}

	protected final int getDefaultHoldability() {
		return defaultHoldability;
	}

	/**
	 * Moves the current holdability as well, so a later getCurrentHoldability returns the new
	 * default.
	 */
	protected final void setDefaultHoldability(int defaultHoldability) {
		this.defaultHoldability = defaultHoldability;
		currentHoldability = defaultHoldability;
	}

	/**
	 * Only the default holdability counts as supported: with the default HOLD_CURSORS_OVER_COMMIT,
	 * a request for CLOSE_CURSORS_AT_COMMIT gives false.
	 */
	protected boolean supportsResultSetHoldability(int holdability) throws SQLException {
		return holdability == defaultHoldability;
	}

	protected boolean supportsReauthentication() {
		return false;
	}

	/**
	 * Returns an empty string, not null, unless overridden.
	 */
	protected String getCurrentUser() throws SQLException {
		return "";
	}

	protected void setCurrentUser(String currentUser, Properties props) throws SQLException {
	}

	protected void resetUser() throws SQLException {
	}

	protected void resetState() throws SQLException {
	}

	/**
	 * The seconds from the last prepareTimeout, 0 before any.
	 */
	public int getTimeoutSeconds() {
		return timeoutSeconds;
	}


	/**
	 * Read from the databaseName connection property.
	 */
	public String getDatabaseName() {
		return this.connectionProperties.get("databaseName");
	}


	 public String getCharset() {
	    return null;
	 }


	   public int getDefaultFetchSize() {
	    return 0;
	  }


	 /**
	  * Maps the JVM's file.encoding through XmlResultSet.toCodePageName; when that yields null,
	  * "utf-8" is used.
	  */
	 public String getBulkCsvFileDefaultEncoding() {
	      String encoding = XmlResultSet.toCodePageName(System.getProperty("file.encoding"));
	       if (encoding == null)
	    	   encoding = "utf-8";
	       return encoding;
	 }


	 public boolean getBulkSupportsTimeout() {
		 return false;
	 }


	 /**
	  * Builds the holder for type 15 once, through createDataInstance with
	  * NullColumnType.INSTANCE, then returns the same object on every later call. The getters
	  * below follow the same pattern, each for the code in its name; here 15 yields StreamData.
	  */
	 public BaseData getDataInstance15() {
		if (dataInstance15 == null){
			dataInstance15 = this.createDataInstance(15, NullColumnType.INSTANCE );			
		}
		return dataInstance15;
	}


	/**
	 * Type 8 yields DecimalData, built without the connection in its constructor;
	 * createDataInstance assigns the connection afterwards.
	 */
	public BaseData getDataInstance8() {
		if (dataInstance8 == null){
			dataInstance8 = this.createDataInstance(8, NullColumnType.INSTANCE );			
		}
		return dataInstance8;
	}


	/**
	 * Type 14 yields StreamData(14), one of the LOB codes isLobType reports.
	 */
	public BaseData getDataInstance14() {
		if (dataInstance14 == null){
			dataInstance14 = this.createDataInstance(14, NullColumnType.INSTANCE );			
		}
		return dataInstance14;
	}


	public BaseData getDataInstance19() {
		if (dataInstance19 == null){
			dataInstance19 = this.createDataInstance(19, NullColumnType.INSTANCE );			
		}
		return dataInstance19;
	}


	public BaseData getDataInstance9() {
		if (dataInstance9 == null){
			dataInstance9 = this.createDataInstance(9, NullColumnType.INSTANCE );			
		}
		return dataInstance9;
	}


	public BaseData getDataInstance1() {
		if (dataInstance1 == null){
			dataInstance1 = this.createDataInstance(1, NullColumnType.INSTANCE );			
		}
		return dataInstance1;
	}


	public BaseData getDataInstance2() {
		if (dataInstance2 == null){
			dataInstance2 = this.createDataInstance(2, NullColumnType.INSTANCE );			
		}
		return dataInstance2;
	}


	public BaseData getDataInstance18() {
		if (dataInstance18 == null){
			dataInstance18 = this.createDataInstance(18, NullColumnType.INSTANCE );			
		}
		return dataInstance18;
	}


	public BaseData getDataInstance20() {
		if (dataInstance20 == null){
			dataInstance20 = this.createDataInstance(20, NullColumnType.INSTANCE );			
		}
		return dataInstance20;
	}


	public BaseData getDataInstance11() {
		if (dataInstance11 == null){
			dataInstance11 = this.createDataInstance(11, NullColumnType.INSTANCE );			
		}
		return dataInstance11;
	}


	/**
	 * Type 201 yields DateData2; codes above 100 are served by the same createDataInstance switch.
	 */
	public BaseData getDataInstance201() {
		if (dataInstance201 == null){
			dataInstance201 = this.createDataInstance(201, NullColumnType.INSTANCE );			
		}
		return dataInstance201;
	}


	public BaseData getDataInstance202() {
		if (dataInstance202 == null){
			dataInstance202 = this.createDataInstance(202, NullColumnType.INSTANCE );			
		}
		return dataInstance202;
	}


	/**
	 * Type 116 yields TimestampData.
	 */
	public BaseData getDataInstance116() {
		if (dataInstance116 == null){
			dataInstance116 = this.createDataInstance(116, NullColumnType.INSTANCE );			
		}
		return dataInstance116;
	}


	public BaseData getDataInstance117() {
		if (dataInstance117 == null){
			dataInstance117 = this.createDataInstance(117, NullColumnType.INSTANCE );			
		}
		return dataInstance117;
	}


	public BaseData getDataInstance7() {
		if (dataInstance7 == null){
			dataInstance7 = this.createDataInstance(7, NullColumnType.INSTANCE );			
		}
		return dataInstance7;
	}


	public BaseData getDataInstance6() {
		if (dataInstance6 == null){
			dataInstance6 = this.createDataInstance(6, NullColumnType.INSTANCE );			
		}
		return dataInstance6;
	}


	public BaseData getDataInstance4() {
		if (dataInstance4 == null){
			dataInstance4 = this.createDataInstance(4, NullColumnType.INSTANCE );			
		}
		return dataInstance4;
	}


	public BaseData getDataInstance5() {
		if (dataInstance5 == null){
			dataInstance5 = this.createDataInstance(5, NullColumnType.INSTANCE );			
		}
		return dataInstance5;
	}


	public BaseData getDataInstance3() {
		if (dataInstance3 == null){
			dataInstance3 = this.createDataInstance(3, NullColumnType.INSTANCE );			
		}
		return dataInstance3;
	}


	/**
	 * Type 21 yields BigNumericData, a code that mapSqlType maps to Types.NULL.
	 */
	public BaseData getDataInstance21() {
		if (dataInstance21 == null){
			dataInstance21 = this.createDataInstance(21, NullColumnType.INSTANCE );			
		}
		return dataInstance21;
	}


	public BaseData getDataInstance10() {
		if (dataInstance10 == null){
			dataInstance10 = this.createDataInstance(10, NullColumnType.INSTANCE );			
		}
		return dataInstance10;
	}


	public BaseData getDataInstance12() {
		if (dataInstance12 == null){
			dataInstance12 = this.createDataInstance(12, NullColumnType.INSTANCE );			
		}
		return dataInstance12;
	}


	public BaseData getDataInstance13() {
		if (dataInstance13 == null){
			dataInstance13 = this.createDataInstance(13, NullColumnType.INSTANCE );			
		}
		return dataInstance13;
	}


	public BaseData getDataInstance17() {
		if (dataInstance17 == null){
			dataInstance17 = this.createDataInstance(17, NullColumnType.INSTANCE );			
		}
		return dataInstance17;
	}


	/**
	 * Type 16 yields BinaryStreamData.
	 */
	public BaseData getDataInstance16() {
		if (dataInstance16 == null){
			dataInstance16 = this.createDataInstance(16, NullColumnType.INSTANCE );			
		}
		return dataInstance16;
	}


	/**
	 * Returns its input unchanged unless overridden.
	 */
	protected String getComponentVersions(String inputProperties) {
        return inputProperties;		
	}


	/**
	 * The translate methods return the given name unchanged; a subclass can rewrite names for its
	 * back end.
	 */
	protected String translateParameterName(String url) throws SQLException {
		return url;		
	}


	protected String translateProcedureName(String url) throws SQLException {
		return url;		
	}


	protected String translateColumnName(String url) throws SQLException {
		return url;		
	}


	
	/**
	 * No-op attribute hooks; getAttribute returns null for every name.
	 */
	public void setAttributes(final java.util.Properties properties) throws SQLException
	{
	}

	public void setAttribute(String propertyName, Object value) throws SQLException
	{
	}

	public String getAttribute(String propertyName) throws SQLException
	{
		return null;	
	}


	protected String translateObjectName(String url) throws SQLException {
		return url;		
	}


	protected String translateSchemaName(String url) throws SQLException {
		return url;		
	}


	protected String translateCatalogName(String url) throws SQLException {
		return url;		
	}


	protected String translateStatementText(String url) throws SQLException {
		return url;		
	}


	/**
	 * Returns null unless overridden, as does createStruct.
	 */
	protected Array createArray(String baseTypeName, Object[] elements) throws SQLException {
		return null;
	}


	protected Struct createStruct(String sqlTypeName, Object[] attributes) throws SQLException {
		return null;
	}

	/**
	 * Checks connection to the server works. If not, a warning is recorded.
	 * @param queryTimeoutSeconds - number of seconds of timeout
	 * @return true if the connectivity has been tested successfully, false otherwise.
	 */
	protected boolean checkConnectivity(int queryTimeoutSeconds) {

		boolean connectivityTest = true;

		// Test the connection.  Needed to detect a stale connection from when the server
		// disconnected the session.
		Statement s = null;
		try {
			s = connection.createStatement();
			((BaseStatement) s).disableReplayMode();
			int oldQT = 0; // initialised only to keep the compiler happy
			// The query timeout is set only when the implementation reports either timeout
			// capability. The old value is restored only after execute returns, not when it
			// throws; the statement is closed either way in finally.
			boolean setQueryTimeout =
				(connection.implConnection.supportsQueryTimeout() || connection.implConnection.supportsTimeoutFlag());
			if (setQueryTimeout){
				oldQT = s.getQueryTimeout();
				s.setQueryTimeout(queryTimeoutSeconds);
			}
			
			// Any reply from the server, even an error for this text, shows the session is alive,
			// so only the states tested below count as a failure.
			s.execute("Test Server Connectivity");
			
			if (setQueryTimeout) s.setQueryTimeout(oldQT);
		
		} catch (SQLException e) {
			// A state beginning with 08, such as 08S01, or HYT00 marks the test failed and records
			// warning 6001 with the message. Any other state, such as 42000, leaves the result
			// true.
			if (((e.getSQLState().charAt(0) == '0') && (e.getSQLState().charAt(1) == '8')) || e.getSQLState().equalsIgnoreCase("HYT00")) {
				connectivityTest = false;
				messageHandler.addWithArgsAndState(
					6001,
					new String[] { e.getMessage()},
					e.getSQLState());

			}
		}
		finally{
			// Close failures are ignored, so they cannot change the result.
			if (s != null) {
				try { s.close(); } 
				catch (SQLException e2) {}
			}
		}
		return connectivityTest;
	}

	/**
	 * Both charset getters throw error 6003 naming the method unless a subclass overrides them.
	 */
	public String getCommunicationCharset() throws SQLException {
        String[] args = {"Connection.getCommunicationCharset"};
        throw exceptions.createExceptionWithArgsOnly(
            6003, args);
	}


	public String getUnicodeCommunicationCharset() throws SQLException {
        String[] args = {"Connection.getUnicodeCommunicationCharset"};
        throw exceptions.createExceptionWithArgsOnly(
            6003, args);
	}


	public boolean isWrapper() {
		return false;
	}

	/**
	 * Licence term expiration of this driver in milliseconds, or -2 when the implementation does
	 * not fix one and LicenseChecker reads it from connectjdbc.properties.
	 */
	public long getLicenseExpiration() {
		return BaseLicense.NO_PREDEFINED_EXPIRATION_TIME;
	}

	/**
	 * Builds the holder for jdbctype and stores v with the same code; the base createDataInstance
	 * does not use columnType.
	 */
	public BaseData createDataWithValue(
			int jdbctype, 
			ColumnType columnType,
			Object v) throws SQLException {
		BaseData data = createDataInstance(jdbctype, columnType);
		data.setData(jdbctype, v);
		return data;
	}

	/** Whether createBulkLoadObject gives a bulk loader of the back end (the base class has none). */
	public boolean supportsNativeBulkLoad() {
		return false;
	}

	/**
	 * The base class always throws HY000 with message 6165, matching supportsNativeBulkLoad
	 * returning false.
	 */
	public DDBulkLoad createBulkLoadObject() throws SQLException {
		BaseMessages msg = new BaseMessages();
		throw new SQLException(msg.getMessage(6165, null, false),"HY000");
	}

	/**
	 * Chooses the BaseData subclass for an internal type code; some classes take the connection in
	 * their constructor, others do not. Several codes (102, 104, 112, 118 to 120 and every
	 * unlisted code) fall to GenericData, which keeps the code. Codes 107 and 121 share
	 * PackedTimeData, which receives the code, and columnType is not read here.
	 */
	public BaseData createDataInstance(int type, ColumnType columnType) 
	{
		BaseData d;
		switch (type) {
			case 1:
				d = new StringData2(connection);
				break;
			case 2:
				d = new BytesData();
				break;
			case 3:
				d = new DecimalData2(connection);
				break;
			case 4:
				d = new IntegerData(connection);
				break;
			case 5:
				d = new BigIntData(connection);
				break;
			case 6:
				d = new RealData(connection);
				break;
			case 7:
				d = new DoubleData(connection);
				break;
			case 8:
				d = new DecimalData();
				break;
			case 9:
				d = new DateData(connection);
				break;
			case 10:
				d = new CharData();
				break;
			case 11:
				d = new DateData3();
				break;
			case 12:
				d = new TimeData2();
				break;
			case 13:
				d = new TimestampData3();
				break;
			case 14:
				d = new StreamData(14);
				break;
			case 15:
				d = new StreamData();
				break;
			case 16:
				d = new BinaryStreamData();
				break;
			case 17:
				d = new StreamData2();
				break;
			case 18:
				d = new ReaderData();
				break;
			case 19:
				d = new BlobData();
				break;
			case 20:
				d = new ObjectData();
				break;
			case 21:
				d = new BigNumericData();
				break;
			case 101:
				d = new UuidData();
				break;
			case 102:
				d = new GenericData(type);
				break;
			case 103:
				d = new BytesData2();
				break;
			case 104:
				d = new GenericData(type);
				break;
			case 107:
			case 121:
				d = new PackedTimeData(type);
				break;
			case 112:
				d = new GenericData(type);
				break;
			case 113:
				d = new BinaryTimeBaseData();
				break;
			case 114:
				d = new BinaryData4();
				break;
			case 115:
				d = new TimestampData2();
				break;
			case 116:
				d = new TimestampData();
				break;
			case 117:
				d = new BinaryData2();
				break;
			case 118:
				d = new GenericData(type);
				break;
			case 119:
			case 120:
				d = new GenericData(type);
				break;
			case 201:
				d = new DateData2();
				break;
			case 202:
				d = new TimeData();
				break;
			case 207:
				d = new DoubleData(connection, type);
				break;
			case 208:
				d = new StringBaseData();
				break;
			case 209:
				d = new StringData3();
				break;
			case 210:
				d = new StringData4();
				break;
			default:
				d = new GenericData(type);
				break;
		}
		// The connection is assigned before initialize for every type, including holders built
		// with no-argument constructors.
		d.connection = connection;
		d.initialize();
		return d;
	}

	public BaseData createData(Object value, ColumnType columnType) throws SQLException {
		// BaseData.internalTypeFor derives the type code from the value and the column's SQL type;
		// the same code picks the holder and tags the value.
		int type = BaseData.internalTypeFor(value, columnType.getSqlType());
		BaseData newData = this.createDataInstance(type, columnType);
		newData.setData(type, value);
		return newData;
	}

	/**
	 * Codes 14 through 20 count as LOBs; in createDataInstance they are the stream, reader, blob
	 * and object holders. For example, 19 gives true and 21 gives false.
	 */
	public boolean isLobType(int type) {
		switch (type) {
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
				return true;
			default:
				return false;
		}
	}


	/**
	 * Returns null unless overridden, as does getBatchCounts.
	 */
	public String getComponentVersionsKey(String inputProperties) {
		return null;
	}
	 
	public int[] getBatchCounts() throws SQLException {
		return null;
    }

	public void setD2CClientTimeZone(String gmtOffSet) throws SQLException {        
    }

	// The client information values (Connection.setClientInfo) as this implementation keeps
	// them; one may shorten a value, and BaseConnection then adds warning 6100.
	protected String applyClientApplicationName(String value) throws SQLException {
		return value;
	}

	protected String applyClientHostName(String value) throws SQLException {
		return value;
	}

	protected String applyClientUser(String value) throws SQLException {
		return value;
	}

	protected String applyClientAccountingInfo(String value) throws SQLException {
		return value;
	}

	protected String applyClientProgramID(String value) throws SQLException {
		return value;
	}

	public boolean supportsUnicodeStream() {
		return true;
	}

	public boolean supportsArrays() {
		return true;
	}

	/**
	 * How UpdatableResultSet inserts a row with no values: 1 with "default values"; other styles
	 * are the implementation's.
	 */
	public int getInsertStyle() {
		return 1;
	}

    /**
     * Created in initialize from the connection properties; null before that.
     */
    protected com.ibm.fluidquery.googlebigqueryutil.logging.JitLog logger;

}
