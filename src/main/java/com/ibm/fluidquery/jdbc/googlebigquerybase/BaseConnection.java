/*
 * Implements a JDBC Connection that keeps session state itself and passes wire-level work to an
 * AbstractConnectionImpl held in implConnection. initialize must run first: it reads the
 * connection properties, opens a server through openConnection, connect and connectToServers, then
 * sets up the statement pool, runs the initialization string and checks the license state. Many
 * public methods first reject a null implConnection or one whose status value is 1, then delegate
 * to it. When failover is enabled, an SQLException whose state begins with 08 leads to
 * attemptFailover, which swaps in a spare connection, and to replayFailoverLog, which reapplies
 * the settings recorded in replayLog. The caller-visible autoCommit flag and the server-side
 * manualTransactionMode flag are kept apart and brought into line lazily by syncTransactionState.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ddtek.jdbc.extensions.ExtEmbeddedConnection;
import com.ibm.fluidquery.jdbc.base.BaseConnectionInternal;
import com.ibm.fluidquery.jdbc.extensions.DDBulkLoad;
import com.ibm.fluidquery.jdbc.extensions.ExtConnection;
import com.ibm.fluidquery.jdbc.extensions.ExtStatementPoolMonitor;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.Socket;
import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.ClientInfoStatus;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.Executor;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.security.auth.Subject;
import javax.security.auth.x500.X500Principal;

/**
 * Closing sets implConnection to null, and that null is what most guards in this class test to
 * decide that the connection is closed.
 */
public class BaseConnection
  implements BaseConnectionInternal, ExtConnection, ExtEmbeddedConnection, Connection
  
{
  /**
   * Key read by connect; its value plus one becomes connectionAttempts, so a value of 5 makes six
   * passes over the server list.
   */
  public static final String CONNECTION_RETRY_COUNT_KEY = "connectionRetryCount";
  /**
   * Key read by initialize; only the text false, in any case, turns off the close call that
   * finalize makes.
   */
  public static final String CLEAN_UP_FINALIZATION_KEY = "doCleanUpDuringFinalization";
  public static final String ENABLE_CANCEL_TIMEOUT_KEY = "enableCancelTimeout";

  /**
   * When true, isClosed runs a live connectivity check with a zero timeout on a connection whose
   * status value is 2, instead of trusting the cached state; set from the validateIsClosed
   * property.
   */
  private boolean validateIsClosed = false;

  /**
   * Built once by getMetaData and reused; replayFailoverLog reinitializes this same object against
   * the new implConnection, so callers that hold it keep a working reference.
   */
  private BaseDatabaseMetaData metaData;
  /**
   * The mode last applied to implConnection, which can lag behind autoCommit. True makes commit
   * and rollback return without calling the server. initialize sets it to true, and
   * syncTransactionState sets it equal to autoCommit when they differ.
   */
  public boolean manualTransactionMode;
  /**
   * The autocommit flag callers see; setAutoCommit records it here and the server mode follows
   * later through syncTransactionState.
   */
  public boolean autoCommit = true;
  /**
   * Set by syncTransactionState(true) while autocommit is off; cleared by commit, rollback and
   * setAutoCommit(true). setCurrentUser and resetUser fail with 6124 while it is set.
   */
  boolean transactionStarted = false;
  private boolean readOnly;
  /**
   * Cached catalog name; null means unknown, and getCatalog then asks implConnection. Failover and
   * the preconnect step reset it to null.
   */
  private String currentCatalog;
  /**
   * First catalog seen on this connection; resetSessionState switches back to it when the current
   * catalog differs.
   */
  private String originalCatalog;
  /**
   * -1 means not read yet; getTransactionIsolation fills it from implConnection on first use.
   */
  private int transactionIsolation = -1;
  /**
   * Isolation level first read from the server, which resetSessionState restores when the level
   * was changed.
   */
  private int originalTransactionIsolation = -1;
  /**
   * Collects connection warnings; created in initialize with the message source of the exception
   * factory, so methods that add warnings need initialize to have run.
   */
  protected WarningCollector warnings;
  protected BaseExceptions exceptions;
  /**
   * When true, createStatement, prepareCall and prepareStatement fail with 6050 unless
   * licenseExtended is also true; unlock or setTransactionIsolation(2112) clears it.
   */
  protected boolean licensed;
  /**
   * With licensed also true, every new statement gets enableReplayMode; unlock clears it together
   * with licensed.
   */
  protected boolean licenseExtended;
  protected boolean licenseExpired;
  protected boolean licenseInvalid;
  protected boolean licenseValid;
  protected boolean licenseWarning;
  /**
   * Set to -1 by initialize to mark that no activity has been recorded yet.
   */
  long lastActivityTime;
  /**
   * Created only when maxPooledStatements or maxStatements is positive; while null,
   * prepareStatement and prepareCall build a new statement on every call.
   */
  StatementPool statementPool;
  ExtStatementPoolMonitor statementPoolMonitor = null;
  /**
   * Non-null only after the monitor was registered as an MBean; closeResources and abortConnection
   * unregister under this name.
   */
  ObjectName monitorName;
  /**
   * Shared by all connections and incremented once for each connection that builds a pool, so each
   * monitor id gets a distinct numeric suffix.
   */
  static long connectionCounter = 0L;

  /**
   * -1 unknown, 1 supported, 0 not supported; filled from metadata by validateSavepoint on first
   * use.
   */
  private int savepointSupport = -1;

  /**
   * Created lazily by validateSavepoint and dropped by replayFailoverLog when autocommit is off;
   * tracks the names of savepoints on the server.
   */
  private SavepointManager savepointManager;

  /**
   * Set by markConnectionAttached; connect then marks the current implementation closed before
   * connecting again.
   */
  protected boolean connectionAttached;

  /**
   * -1 unknown, 1 supported, 0 not supported; filled from metadata by checkTransactionSupport on
   * first use.
   */
  private int transactionSupport = -1;

  /**
   * Created on first use by getEscapeTranslator from implConnection.
   */
  EscapeTranslator escapeTranslator;
  /**
   * True only for the span of prepareStatement(String, int) with RETURN_GENERATED_KEYS, where the
   * four-argument prepareStatement reads it; that method's finally clears it so later prepares do
   * not inherit it.
   */
  private boolean returnGeneratedKeys = false;
  /**
   * Filled by the array forms of prepareStatement, read by the four-argument form, and reset to
   * null in their finally blocks.
   */
  protected String[] generatedKeyColumns = null;
  protected ColumnDescriptors generatedKeyInfo = null;

  boolean javaDoubleToString;

  /**
   * 1 unless the JDBCBehavior property is 0 on a Java spec version of at least 1.6;
   * usesNewJdbcBehavior tests for 1.
   */
  int jdbcBehavior = 1;
  public static final int INSENSITIVE_BUFFER_DEFAULT = 2048;
  public static final int LONG_DATA_CACHE_DEFAULT = 2097152;
  /**
   * Only the texts 0, 1 or 2 of the dateTimeBehavior property change it; other values keep 1.
   */
  int dateTimeBehavior = 1;
  String loadLibraryPath = null;
  /**
   * Bit set parsed from the workarounds property; bit value 1 lets the array forms of
   * prepareStatement fall back to a single generated key column when implConnection lacks native
   * support.
   */
  public int workarounds = 0;

  public static final int WORKAROUND_FLAG_ONE = 1;

  public static final int WORKAROUND_FLAG_TWO = 2;

  public static final int WORKAROUND_FLAG_FOUR = 4;
  /**
   * Reset to 0 by resetSessionState.
   */
  protected int sessionState = 0;

  /**
   * Client info values as accepted by implConnection, which may differ from what the caller
   * passed; empty means unset, and each setter returns early when the new value equals the stored
   * one.
   */
  private String clientAppName = "";
  private String clientHostName = "";
  private String clientUser = "";
  private String clientAcctInfo = "";
  private String clientProgramID = "";

  /**
   * Per-connection Calendar and char buffer kept as fields so they are created once per connection
   * rather than per use.
   */
  Calendar calendar = Calendar.getInstance();
  char[] charBuffer = new char[30];
  public String initialUser = null;
  public String currentUser = null;
  boolean cancelled = false;
  /**
   * Created in openConnection only when a login timeout is in force; it guards cancelled, and
   * isCancelled reports false without locking while it is null.
   */
  Object lockObject;
  /**
   * Set to 1 or 0 from StringUtils.isTrueValue on the convertNull property; stays 1 when the
   * property is absent.
   */
  public int convertNull = 1;
  /**
   * Stored with 5 added to what callers asked for; getNetworkTimeout subtracts it again, and 0
   * means no timeout and is stored unchanged.
   */
  public int networkTimeout = 0;
  /**
   * 0, 1 or 2 from the failoverMode property texts connect, extended and select; any unknown text
   * gives 0. A non-zero value turns on replay logging and failover for 08 states.
   */
  int failoverMode = 0;
  /**
   * 0 for nonAtomic or unknown text, 1 for atomic, 2 for atomicWithRepositioning, 3 for
   * disableIntegrityCheck; replayFailoverLog uses it to decide whether one failing statement stops
   * the whole replay.
   */
  int failoverGranularity = 0;
  boolean failoverPreconnect = false;
  /**
   * Spare implementation connection opened by connect when failoverPreconnect applies, or on
   * demand by attemptFailover, which moves it into implConnection and clears this field.
   */
  AbstractConnectionImpl alternateConnection = null;
  String alternateServers;
  /**
   * Number of full passes connectToServers makes over the server list.
   */
  int connectionAttempts;
  /**
   * Seconds slept between passes of connectToServers; 0 or less means no pause.
   */
  int connectionRetryDelay;
  boolean loadBalancing;
  /**
   * Index 0 holds the primary properties and later entries the alternates; entries set to null are
   * skipped by connectToServers.
   */
  ArrayList serverList;
  /**
   * One past the index of the server being tried, so after a success serverIndex - 1 is the entry
   * that connected.
   */
  int serverIndex;

  /**
   * Created only when failoverMode is non-zero; replayFailoverLog attaches failover errors to each
   * statement it holds.
   */
  LinkedList failoverStatements = null;
  /**
   * LinkedHashMap keyed by action name, so a later call of the same setter replaces the value but
   * keeps the first insertion position, and replay follows that order. Created only when
   * failoverMode is non-zero.
   */
  HashMap replayLog = null;
  /**
   * True while replayFailoverLog runs, so the setters it calls do not add their calls to replayLog
   * again.
   */
  boolean replaying = false;
  /**
   * Supplied through setAltServerList; when set and failover is on, connectToServers takes its
   * size as the loop bound and nulls unknown entries in it, but reads properties from serverList
   * entry 0.
   */
  ArrayList altServerList = null;
  public boolean enableBulkLoad = false;
  public int bulkLoadBatchSize;
  public int bulkLoadProtocol = 0;

  /**
   * Bit mask from the resultSetMetaDataOptions property; a missing or non-numeric value leaves 0.
   */
  public int resultSetMetaDataOptions = 0;
  /**
   * Filled once by getIdentifierCaseFlags.
   */
  private boolean[] identifierCaseFlags = null;
  /**
   * Cleared by initialize when doCleanUpDuringFinalization is false; finalize closes only while it
   * is true.
   */
  public boolean cleanUpOnFinalize = true;
  public boolean legacyCatalogBehavior = false;
  /**
   * Names the random source that buildServerList passes to RandomFactory when shuffling servers
   * for load balancing.
   */
  String randomGenerator;
  String secureRandomAlgorithm;
  /**
   * Set by abortConnection; translateException turns the next matching conversion failure into
   * 6203 with state 08S01 and clears it.
   */
  private boolean abortPending = false;
  DDBulkLoad bulkLoad = null;
  /**
   * Cleared only when throwExceptionForUnsupportedMethods is false in any case.
   */
  boolean throwUnsupportedMethods = true;
  /**
   * Set from the isTLSTunnel property; only the text true in any case gives true.
   */
  protected boolean tlsTunnel;
  //zookeeper
  public boolean zookeeperDiscovery=false;

  /**
   * Returns four flags in the order stores-lower, stores-lower-quoted, stores-upper,
   * stores-upper-quoted, read once from metadata and cached. If reading throws, the array is still
   * cached with the entries not yet filled left false, and it is not read again.
   */
  boolean[] getIdentifierCaseFlags()
  {
    if (identifierCaseFlags == null) {
      identifierCaseFlags = new boolean[4];
      try {
        BaseDatabaseMetaData bdmd = (BaseDatabaseMetaData)getMetaData();
        identifierCaseFlags[0] = bdmd.storesLowerCaseIdentifiers();
        identifierCaseFlags[1] = bdmd.storesLowerCaseQuotedIdentifiers();
        identifierCaseFlags[2] = bdmd.storesUpperCaseIdentifiers();
        identifierCaseFlags[3] = bdmd.storesUpperCaseQuotedIdentifiers();
      }
      catch (Exception dontCare)
      {
      }
    }
    return identifierCaseFlags;
  }

  @Override
  public Connection getSelfConnection()
    throws SQLException
  {
    return this;
  }

  @Override
  public DDBulkLoad createBulkLoadObject()
    throws SQLException
  {
    return this.implConnection.createBulkLoadObject();
  }

  /**
   * Closes the connection on garbage collection unless doCleanUpDuringFinalization is false;
   * super.finalize runs even when close throws.
   */
  @Override
  protected void finalize()
    throws Throwable
  {
    try
    {
      if (this.cleanUpOnFinalize)
        close();
    }
    finally {
      super.finalize();
    }
  }

  public String getDriverName()
  {
    return this.driverName;
  }

  /**
   * Builds the property description list once and caches it. Order matters: the implementation
   * adds its own entries between the generic ones, enableBulkLoad is added only when
   * implConnection supports generated keys and did not add it, and the userDefaults resource is
   * merged before randomGenerator and secureRandomAlgorithm are added.
   */
  public final BaseDriverPropertyInfos getDriverPropertyInfos()
  {
    if (this.driverPropertyInfos == null) {
      this.driverPropertyInfos = new BaseDriverPropertyInfos();

      String[] booleanValues = { "false", "true" };

      this.driverPropertyInfos.addInfo("bulkLoadBatchSize", 
        "Specifies the number of rows that the driver sends to the database at a time during bulk operations.", 
        "1000", null, false);

      // close and the failover path replace or null implConnection inside methods synchronized on
      // this object, so the call reads implConnection under the same lock.
      synchronized (this) {
        this.implConnection.getImplPropertyInfo(this.driverPropertyInfos);
      }

      this.driverPropertyInfos
    
        .addInfo(
        "alternateServers", 
        "List of server connection information used to attempt an alternate connections.", 
        "", 
        null, 
        false);

      if (DriverFactory.doesNotUseSunSql()) {
        this.driverPropertyInfos.addInfo("batchPerformanceWorkaround", "Batch Performance Workaround", "false", booleanValues, false);
      }

      this.driverPropertyInfos.addInfo("registerStatementPoolMonitorMBean", 
        "Specifies whether the driver should register the statement pool monitor as an MBean", "false", booleanValues, false);

      this.driverPropertyInfos.addInfo("maxPooledStatements", 
        "Maximum number of PreparedStatement objects to pool.", "0", null, false);

      this.driverPropertyInfos.addInfo("importStatementPool", 
        "File from which to load the contents of the statement pool.", "", null, false);

      this.driverPropertyInfos.addInfo("insensitiveResultSetBufferSize", 
        "Maximum memory in KB to use for client-side insensitive scrolling.", "2048", null, false);

      this.driverPropertyInfos.addInfo("connectionRetryCount", "Max number of times to attempt to retry a connection.", "5", null, false);
      this.driverPropertyInfos.addInfo("connectionRetryDelay", "Time to delay before retrying connection.", "1", null, false);
      
      this.driverPropertyInfos.addInfo("loadBalancing", 
        "Specifies whether to perform load balancing.", 
        "false", 
        booleanValues, 
        false);

      this.driverPropertyInfos
        .addInfo(
        "resultsetMetaDataOptions", 
        "Integer bit mask for configuring the information returned in ResultSetMetaData resultsets.", 
        "0", 
        null, 
        false);

      this.driverPropertyInfos.addInfo("javaDoubleToString", 
        "Specifies whether the Java Double to String conversion algorithm should be used.", "false", booleanValues, false);

      this.driverPropertyInfos.addInfo("initializationString", 
        "SQL executed after a connection is established.", "", null, false);

      this.driverPropertyInfos.addInfo("loadLibraryPath", "Fully qualified path to the type 2 security dll.", "", null, false);

      this.driverPropertyInfos.addInfo("workarounds", "Specify workarounds for third party applications.", "0", null, false);
      this.driverPropertyInfos.addInfo("convertNull", "Convert Null.", "1", null, false);
      this.driverPropertyInfos.addInfo("queryTimeout", "Sets the default queryTimeout for all Statements on this Connection", "0", null, false);
      
      
      
      this.driverPropertyInfos.addInfo("isTLSTunnel", "Enables SSLSocket for prelogin validation", "false", null, false);
      this.driverPropertyInfos.addInfo("CatalogOptions", "integer bitmask configuring the DatabaseMetadata catalog resultsets", "2", null, false);

      String[] failoverModes = { "connect", "extended", "select" };
      this.driverPropertyInfos.addInfo("failoverMode", 
        "Specifies the type of failover that the driver will attempt.", "connect", failoverModes, false);

      this.driverPropertyInfos.addInfo("failoverPreconnect", 
        "Specifies whether the driver will allocate a connection to the failover server at the time of a connection failure or at the time of the initial connect attempt.", "false", booleanValues, false);

      String[] granularities = { "nonAtomic", "atomic", "atomicWithRepositioning" };

      this.driverPropertyInfos
        .addInfo(
        "failoverGranularity", 
        "Specifies whether problems detected during a failover event constitute a failure of the entire failover process or whether the failover process will continue and be allowed to partially complete.", 
        "nonAtomic", 
        granularities, 
        false);
      this.driverPropertyInfos.addInfo("applicationName", "Client application name", "", null, false);
      // The defaults shown for clientUser and clientHostName are the current field values, which
      // are empty until set on this connection.
      this.driverPropertyInfos.addInfo("clientUser", "Client user name", this.clientUser, null, false);
      this.driverPropertyInfos.addInfo("clientHostName", "Client host name", this.clientHostName, null, false);
      this.driverPropertyInfos.addInfo("accountingInfo", "Client accounting string", "", null, false);
      // One driver name gets a fixed non-empty default program id; every other driver name gets an
      // empty default.
      if (this.driverName.equals("Sybase"))
        this.driverPropertyInfos.addInfo("programID", "Client product version or ID", "0000016a", null, false);
      else {
        this.driverPropertyInfos.addInfo("programID", "Client product version or ID", "", null, false);
      }
      String[] jdbcValues = { "0", "1" };
      this.driverPropertyInfos
        .addInfo(
        "JDBCBehavior", 
        "Specifies whether drivers running in a Java SE 6 JVM should use the older JDBC 3.0 metaData", 
        "1", 
        jdbcValues, 
        false);

      if ((this.implConnection.supportsGetGeneratedKeys()) && (this.driverPropertyInfos.getInfo("enableBulkLoad") == null)) {
        this.driverPropertyInfos
          .addInfo(
          "enableBulkLoad", 
          "Specifies whether the drivers will use the more performant bulk load protocols when the standard JDBC batch mechanism is used.", 
          "false", 
          booleanValues, 
          false);
      }

      this.driverPropertyInfos.addInfo("cryptoProtocolVersion", "Specifies the protocol versions enabled for use on the SSL connection.", "", null, false);

      // loadUserDefaults returns null when the resource is missing or unreadable, so
      // mergeProperties can receive null here.
      this.driverPropertyInfos.mergeProperties(loadUserDefaults());

      String[] randomValues = { "RANDOM", "SECURERANDOM" };
      this.driverPropertyInfos.addInfo("randomGenerator", "Specifies the type of seeding required i.e either Random or SecureRandom", 
        "SECURERANDOM", randomValues, false);

      this.driverPropertyInfos.addInfo("secureRandomAlgorithm", 
        "Specifies the name of the algorithm needed to generate the SecureRandom instance", "", null, false);
    }
    return this.driverPropertyInfos;
  }

  /**
   * Loads the userDefaults properties from the classpath; returns null rather than an empty set
   * when the resource is absent or an IOException occurs. The stream is closed in finally, and
   * errors while closing are ignored.
   */
  private Properties loadUserDefaults()
  {
    Properties results = new Properties();

    InputStream is = getClass().getResourceAsStream("/com/ibm/fluidquery/googlebigqueryutil/userDefaults.properties");
    try
    {
      if (is != null) {
        results.load(is);
      }
      else return null;

    }
    catch (IOException e)
    {
      return null;
    }
    finally {
      if (is != null)
        try {
          is.close();
        }
        catch (Throwable ignored)
        {
        }
    }
    return results;
  }

  public int getLongDataCacheSize()
  {
    return this.longDataCacheSize;
  }

  /**
   * Maps the configured size: below -1 falls back to defaultSize, -1 is kept, 0 becomes 2097152,
   * the LONG_DATA_CACHE_DEFAULT value, and any positive value passes through. For example -5 gives
   * defaultSize, 0 gives 2097152 and 4096 gives 4096.
   */
  int resolveLongDataCacheSize(int cacheSize, int defaultSize)
  {
    if (cacheSize < -1)
      return defaultSize;
    if (cacheSize == -1)
      return -1;
    if (cacheSize == 0) {
      return 2097152;
    }
    return cacheSize;
  }

  /**
   * Must run once before any other use. It sets up exceptions and warnings, reads connection
   * settings, opens the server connection, then configures pooling, timeouts, licensing and bulk
   * load. failoverMode, isTLSTunnel, failoverPreconnect and failoverGranularity are read with
   * get(...).equalsIgnoreCase and no null check, so a null from get for any of those keys throws
   * NullPointerException.
   */
  public final void initialize(BaseConnectionProperties connectionProperties, BaseExceptions exceptions, com.ibm.fluidquery.googlebigqueryutil.AssertUtil debug)
    throws SQLException
  {
    this.connectionProperties = connectionProperties;

    this.exceptions = exceptions;
    // Links the exception factory to this connection before any step can fail.
    this.exceptions.setConnection(this);
    this.debug = debug;

    this.warnings = new WarningCollector(exceptions.getMessages());
    this.readOnly = false;
    // Starts with manual mode true next to autoCommit true, so the two agree and
    // syncTransactionState has nothing to change at first.
    this.manualTransactionMode = true;

    if (connectionProperties.get("validateIsClosed") != null)
      this.validateIsClosed = connectionProperties.get("validateIsClosed").equalsIgnoreCase("true");
    // A missing or non-numeric loginTimeout leaves 0, which makes openConnection connect directly
    // without the timeout task.
    int connectionTimeout = 0;
    if (connectionProperties.get("loginTimeout") != null) {
      try {
        connectionTimeout = Integer.valueOf(connectionProperties.get("loginTimeout")).intValue();
      } catch (NumberFormatException e) {
      }
    }
    this.loadLibraryPath = connectionProperties.get("loadLibraryPath");

    if (connectionProperties.get("workarounds") != null) {
      try {
        this.workarounds = Integer.valueOf(connectionProperties.get("workarounds")).intValue();
      }
      catch (NumberFormatException numberFormatException)
      {
      }
    }

    // Only select and extended are recognized, in any case; connect or any other text gives mode
    // 0.
    String mode = connectionProperties.get("failoverMode");
    if (mode.equalsIgnoreCase("select"))
      this.failoverMode = 2;
    else if (mode.equalsIgnoreCase("extended"))
      this.failoverMode = 1;
    else {
      this.failoverMode = 0;
    }
    
    this.tlsTunnel=connectionProperties.get("isTLSTunnel").equalsIgnoreCase("true");
    

    if (connectionProperties.get("failoverPreconnect").equalsIgnoreCase("true"))
      this.failoverPreconnect = true;
    else this.failoverPreconnect = false;

    // nonAtomic and unrecognized texts leave 0.
    String granularity = connectionProperties.get("failoverGranularity");
    this.failoverGranularity = 0;
    if (granularity.equalsIgnoreCase("atomic"))
      this.failoverGranularity = 1;
    else if (granularity.equalsIgnoreCase("atomicWithRepositioning"))
      this.failoverGranularity = 2;
    else if (granularity.equalsIgnoreCase("disableIntegrityCheck")) {
      this.failoverGranularity = 3;
    }

    // Bulk load stays off when requested on an implementation without generated key support;
    // warning 6182 naming the property is added instead of failing.
    this.enableBulkLoad = false;
    if ("true".equalsIgnoreCase(connectionProperties.get("enableBulkLoad"))) {
      if (this.implConnection.supportsGetGeneratedKeys()) {
        this.enableBulkLoad = true;
      }
      else
      {
        String[] args = { "enableBulkLoad" };
        this.warnings.addWithArgs(6182, args);
      }
    }

    this.randomGenerator = connectionProperties.get("randomGenerator");
    this.secureRandomAlgorithm = connectionProperties.get("secureRandomAlgorithm");

    
    double javaVersion = com.ibm.fluidquery.googlebigqueryutil.JavaVersion.getSpecVersion();

    // JDBCBehavior is honoured only on a Java spec version of at least 1.6; below that
    // jdbcBehavior stays 1.
    if (javaVersion >= 1.6D) {
      String jdbcBehaviorProperty = connectionProperties.get("JDBCBehavior");

      if ((jdbcBehaviorProperty != null) && 
        (jdbcBehaviorProperty.equalsIgnoreCase("0"))) {
        this.jdbcBehavior = 0;
      }

    }

    // A missing, empty or non-numeric loginTimeoutInterrupt leaves 0, which openConnection passes
    // on to LoginTimeoutConnector.
    int loginTimeoutInterrupt = 0;
    try
    {
      String loginTimeoutInterruptString = connectionProperties.get("loginTimeoutInterrupt");
      if ((loginTimeoutInterruptString != null) && (loginTimeoutInterruptString.length() > 0)) {
        loginTimeoutInterrupt = Integer.parseInt(loginTimeoutInterruptString);
      }

    }
    catch (NumberFormatException ignored)
    {
    }

    // The failover containers are created only after the connection is open, so the first connect
    // never writes to replayLog; from here on setters log into it whenever failoverMode is
    // non-zero.
    this.implConnection = openConnection(connectionTimeout, loginTimeoutInterrupt);
    if (this.failoverMode != 0) {
      this.failoverStatements = new LinkedList();
      this.replayLog = new LinkedHashMap();
    }

    // Client info from the properties is applied right after opening, before the statement pool
    // and initialization string are set up.
    this.implConnection.applyClientInfoProperties();

    int maxPooledStatements = 0;
    String maxPooledStatementsProperty = connectionProperties.get("maxPooledStatements");
    if (maxPooledStatementsProperty != null) {
      try {
        maxPooledStatements = Integer.parseInt(maxPooledStatementsProperty);
      }
      catch (NumberFormatException ignored)
      {
      }
    }

    int maxStatements = 0;
    String maxStatementsProperty = connectionProperties.get("maxStatements");
    if (maxStatementsProperty != null) {
      try {
        maxStatements = Integer.parseInt(maxStatementsProperty);
      }
      catch (NumberFormatException ignored)
      {
      }
    }

    int usedStatementPool = 0;

    // The two pool size properties are alternatives: both non-zero fails with 6133, otherwise the
    // larger one wins, so maxStatements 50 with maxPooledStatements unset gives a pool of 50. A
    // negative value with the other at 0 gives no pool.
    if ((maxPooledStatements != 0) && (maxStatements != 0)) {
      throw exceptions.createException(6133);
    }
    int maxPreparedStatements = Math.max(maxPooledStatements, maxStatements);
    if (maxPreparedStatements > 0) {
      this.statementPool = new StatementPool(maxPreparedStatements);
      String portNumberProperty = connectionProperties.get("portNumber");

      // The id joins a fixed prefix, the lowercased driver name, the server name, the port when
      // present and the class-wide counter; driver x on host h port 1 as the third pooled
      // connection ends in _x_h_1_2.
      String monitorId = "jdbc_ibm_" + this.driverName.toLowerCase() + "_" + connectionProperties.get("serverName");
      if (portNumberProperty != null) {
        monitorId = monitorId + "_" + portNumberProperty;
      }
      monitorId = monitorId + "_" + connectionCounter++;
      this.statementPoolMonitor = new StatementPoolMonitorImpl(this.statementPool, monitorId, this);

      boolean registerStatementPoolMonitor = false;
      String registerStatementPoolMonitorProperty = connectionProperties.get("registerStatementPoolMonitorMBean");
      if ((registerStatementPoolMonitorProperty != null) && 
        (registerStatementPoolMonitorProperty.equalsIgnoreCase("true"))) {
        registerStatementPoolMonitor = true;
      }
      // Registration is optional and non-fatal: a failure becomes warning 6132 and monitorName
      // stays null, so close skips unregistering.
      if ((registerStatementPoolMonitor) && (javaVersion >= 1.5D)) {
        try {
          MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
          ObjectName localMonitorName = new ObjectName("com.ibm.fluidquery.jdbc:type=StatementPoolMonitor,name=" + monitorId);
          mbs.registerMBean(this.statementPoolMonitor, localMonitorName);
          this.monitorName = localMonitorName;
        } catch (Exception ex) {
          String[] args = { ex.getMessage() };
          this.warnings.addWithArgs(6132, args);
        }
      }

      // A non-empty importStatementPool names a file whose statements are loaded into the new pool
      // through the monitor.
      String importStatementPoolFile = connectionProperties.get("importStatementPool");
      if ((importStatementPoolFile != null) && (importStatementPoolFile.length() > 0))
        this.statementPoolMonitor.importStatements(importStatementPoolFile);
    }
    // new Boolean(String) is true only for the text true in any case; a missing property gives
    // false.
    this.javaDoubleToString = new Boolean(connectionProperties.get("javaDoubleToString")).booleanValue();

    String dateTimeBehaviorProperty = connectionProperties.get("dateTimeBehavior");
    if (dateTimeBehaviorProperty != null) {
      if (dateTimeBehaviorProperty.equalsIgnoreCase("0"))
        this.dateTimeBehavior = 0;
      else if (dateTimeBehaviorProperty.equalsIgnoreCase("1"))
        this.dateTimeBehavior = 1;
      else if (dateTimeBehaviorProperty.equalsIgnoreCase("2"))
        this.dateTimeBehavior = 2;
    }
    String convertNullProperty = connectionProperties.get("convertNull");
    if (convertNullProperty != null) {
      this.convertNull = (com.ibm.fluidquery.googlebigqueryutil.StringUtils.isTrueValue(convertNullProperty) ? 1 : 0);
    }
    // License flags are reset before LicenseChecker runs, so the checks below start from a known
    // state.
    this.licensed = false;
    this.licenseExpired = false;
    this.licenseInvalid = false;
    this.licenseValid = true;
    this.licenseWarning = false;

    this.lastActivityTime = -1L;
    // implConnection state is reset before the initialization string runs, so those statements run
    // on a freshly reset session.
    this.implConnection.resetState();
    // Runs after pooling and transaction state are ready, because it builds a statement through
    // createStatement; licensed is still false here, so the 6050 check in createStatement does not
    // block it.
    executeInitializationString();

    this.licensed = LicenseChecker.checkLicense(this);
    this.licenseExtended = LicenseChecker.isKeepAliveEnabled();

    try
    {
      // Integer.parseInt on a missing queryTimeout throws NumberFormatException, which is
      // swallowed and leaves 0 on a new object.
      this.queryTimeout = Integer.parseInt(connectionProperties.get("queryTimeout"));
    }
    catch (NumberFormatException ignored)
    {
    }
    // A positive timeout needs either timeout capability of implConnection, otherwise 6121; 0 and
    // -1 are accepted, and any other negative value fails with 6122.
    if ((this.queryTimeout > 0) && 
      (!this.implConnection.supportsTimeoutFlag()) && 
      (!this.implConnection.supportsQueryTimeout()))
      throw exceptions.createException(6121);
    if ((this.queryTimeout < 0) && (this.queryTimeout != -1)) {
      throw exceptions.createException(6122);
    }

    // The CPU license check runs only when no license was found and the state is still valid; the
    // term check runs only when a license warning was raised.
    boolean checkLicense = (!this.licensed) && (!this.licenseExpired) && (!this.licenseInvalid) && (this.licenseValid);

    if ((checkLicense) || (this.licenseWarning)) {
      BaseLicFileWrapper licFile = new BaseLicFileWrapper(this);
      if (checkLicense) {
        licFile.checkCpuLicense();
      }
      if (this.licenseWarning) {
        licFile.checkLicenseTerm();
      }
    }

    // Only positive sizes are kept; 0 or negative adds warning 6183 and leaves the field
    // unchanged, while non-numeric text is ignored silently.
    String bulkBatchSizeString = connectionProperties.get("bulkLoadBatchSize");
    if (bulkBatchSizeString != null) {
      try {
        int bs = Integer.parseInt(bulkBatchSizeString);
        if (bs > 0)
          this.bulkLoadBatchSize = bs;
        else {
          String[] args = { "bulkLoadBatchSize" };
          this.warnings.addWithArgs(6183, args);
        }
      }
      catch (Exception ignored)
      {
      }
    }
    // Values outside 0 to 3 and non-numeric text leave bulkLoadProtocol at 0.
    String bulkLoadProtocolString = connectionProperties.get("bulkLoadProtocol");
    if (bulkLoadProtocolString != null) {
      try {
        int protocol = Integer.parseInt(bulkLoadProtocolString);
        if ((protocol >= 0) && (protocol <= 3))
          this.bulkLoadProtocol = protocol;
      }
      catch (Exception ignored)
      {
      }

    }

    String resultSetMetaDataOptionsString = connectionProperties.get("resultSetMetaDataOptions");
    try
    {
      this.resultSetMetaDataOptions = Integer.parseInt(resultSetMetaDataOptionsString);
    }
    catch (Exception ignored)
    {
    }

    Object o = null;

    String throwUnsupportedExcpetionsProp = null;
    try {
      throwUnsupportedExcpetionsProp = connectionProperties.get("throwExceptionForUnsupportedMethods");
      if ((throwUnsupportedExcpetionsProp != null) && 
        (throwUnsupportedExcpetionsProp.equalsIgnoreCase("false")))
        this.throwUnsupportedMethods = false;
    }
    catch (Exception ignored)
    {
    }

    // The timestamp parse and range messages are static and filled only by the first connection to
    // reach this point; later connections reuse them.
    if (TimestampValue.parseErrorMessage_ == null) {
      TimestampValue.parseErrorMessage_ = exceptions.messages.getMessage(6186, null, false);

      TimestampValue.rangeErrorMessage_ = exceptions.messages.getMessage(6187, null, false);
    }

    String cleanUpOnFinalizeProp = connectionProperties.get("doCleanUpDuringFinalization");
    if ((cleanUpOnFinalizeProp != null) && 
      (cleanUpOnFinalizeProp.equalsIgnoreCase("false"))) {
      this.cleanUpOnFinalize = false;
    }
    String c = connectionProperties.get("LegacyCatalogBehavior");
    if ((c != null) && (c.equalsIgnoreCase("true"))) {
      try {
        this.legacyCatalogBehavior = true;
      }
      catch (Exception ignored)
      {
      }

    }

    // Passed to implConnection only when the property is present; Boolean.parseBoolean gives true
    // only for the text true in any case.
    String s = connectionProperties.get("showBitGetStringAsInteger");
    if (s != null)
      this.implConnection.showBitGetStringAsInteger = Boolean.parseBoolean(s);
  }

  /**
   * Splits the initializationString property into statements and runs them as one batch on a
   * temporary statement. A leading parenthesis must be matched by a trailing one and both are
   * stripped, so (x) runs x and (x fails with unmatched parenthesis. Any SQLException is rethrown
   * wrapped with code 6110, and the statement is closed in finally.
   */
  public void executeInitializationString()
    throws SQLException
  {
    BaseStatement st = null;
    try {
      String str = this.connectionProperties.get("initializationString");
      if (str == null) {
        return;
      }

      str = str.trim();
      if (str.length() > 0)
      {
        if (str.charAt(0) == '(') {
          int index = str.length() - 1;
          if (str.charAt(index) != ')') {
            throw new SQLException("unmatched parenthesis");
          }
          str = str.substring(1, index);
        }

        CharClassifier classifier = new CharClassifier();
        // Single and double quote characters are handed to CharClassifier as its two quote
        // characters.
        classifier.setInput(str, '\'', '"');

        String stmt = "";

        Token token = null;
        boolean gotSemicolon = false;
        // Tokens of type 6 or 15 flush the collected text as one batch entry when it is not blank;
        // type 6 also ends the loop, so the loop relies on the classifier eventually returning
        // type 6.
        while (!gotSemicolon) {
          token = classifier.nextToken();
          switch (token.type)
          {
          case 6:
            gotSemicolon = true;
            break;
          case 15:
            break;
          default:
            // keep collecting tokens until a separator or the end is reached
            stmt = stmt + token.value;
            continue;
          }

          stmt = stmt.trim();
          if (stmt.length() > 0) {
            // The statement is created lazily, so a string made only of blanks and separators runs
            // nothing; disableReplayMode is called on it before the first addBatch.
            if (st == null)
            {
              st = (BaseStatement)createStatement();
              st.disableReplayMode();
            }
            st.addBatch(stmt);
            stmt = "";
          }
        }

        if (st != null) {
          st.executeBatch();
        }
      }
    }
    catch (SQLException ex) {
      throw this.exceptions.buildExceptionWithCode(ex, 0, 6110);
    } finally {
      if (st != null)
        st.close();
    }
  }

  public synchronized void clearReplayLog()
  {
    if (this.replayLog != null)
      this.replayLog.clear();
  }

  /**
   * Returns the connection to a reusable state: clears warnings, rolls back an open server
   * transaction while ignoring errors, restores session settings including autocommit, then
   * empties replayLog so a later failover does not reapply settings made before the reset.
   */
  public final synchronized void reset()
    throws SQLException
  {
    if (this.implConnection != null) {
      clearWarningsAndRollback();
      resetSessionState(true);
    }
    if (this.replayLog != null)
      this.replayLog.clear();
  }

  /**
   * Same as reset, except that with maintainTransactions true the pending transaction is left
   * alone instead of rolled back.
   */
  public final synchronized void resetConnection(boolean maintainTransactions)
    throws SQLException
  {
    if (this.implConnection != null) {
      cleanupBeforeReset(maintainTransactions);
      resetSessionState(true);
    }
    if (this.replayLog != null)
      this.replayLog.clear();
  }

  /**
   * Initializes implConnection, which must already be assigned before initialize runs, fails with
   * 6094 when the implementation needs a user id and none is set, and connects. With a positive
   * timeout the connect runs through LoginTimeoutConnector inside doPrivileged, and any failure
   * closes the socket quietly before rethrowing.
   */
  private AbstractConnectionImpl openConnection(int connectionTimeout, int loginTimeoutInterrupt)
    throws SQLException
  {
    this.implConnection.initialize(this, this.connectionProperties, this.warnings, this.exceptions, this.debug);

    if ((!this.connectionProperties.hasUser()) && (this.implConnection.requiresUserId())) {
      throw this.exceptions.createException(6094);
    }
    this.implConnection.setReadOnly(this.readOnly);
    if (connectionTimeout > 0)
    {
      // lockObject exists only on this path, so setCancelled may only be called once a timed login
      // has started.
      this.lockObject = new Object();

      final BaseConnection connection = this;
      final int timeout = connectionTimeout;
      final int interrupt = loginTimeoutInterrupt;
      final BaseExceptions capturedExceptions = this.exceptions;
      final LoginTimeoutConnector task = new LoginTimeoutConnector();
      try
      {
        AccessController.doPrivileged(new PrivilegedExceptionAction()
        {
          @Override
          public Object run()
            throws SQLException
          {
            task.connect(connection, timeout, interrupt, capturedExceptions);

            return null;
          }
        });
      }
      catch (PrivilegedActionException e) {
        closeSocketQuietly();

        // run declares only SQLException, so the exception wrapped by PrivilegedActionException is
        // always an SQLException and the cast holds.
        throw ((SQLException)e.getException());
      }
    }
    else {
      connect();
    }

    return this.implConnection;
  }

  void setCancelled()
  {
    synchronized (this.lockObject) {
      this.cancelled = true;
    }
  }

  /**
   * Without a timed login there is no lock and no cancellation, so false is returned without
   * synchronizing.
   */
  public boolean isCancelled()
  {
    if (this.lockObject == null) {
      return false;
    }
    synchronized (this.lockObject) {
      return this.cancelled;
    }
  }

  /**
   * Reads retry, delay, load balancing and long-data cache settings, builds serverList and
   * searches it through connectToServers on implConnection. With failover preconnect and more than
   * one candidate server, it then opens alternateConnection with the server just used hidden, so
   * the spare connects elsewhere; a failure there just leaves no spare.
   */
  void connect()
    throws SQLException
  {
    // On a reattached connection the old implementation state is marked closed before connecting
    // again.
    if (this.connectionAttached)
    {
      this.implConnection.markClosed();
    }

    this.alternateServers = this.connectionProperties.get("alternateServers");

        
    try
    {
      // Retry count plus one gives the number of passes, so 5 means six; a missing or non-numeric
      // value keeps the previous connectionAttempts.
      this.connectionAttempts = (Integer.parseInt(this.connectionProperties
        .get(BaseConnection.CONNECTION_RETRY_COUNT_KEY)) + 1);
    }
    catch (NumberFormatException ignored)
    {
    }

    try {
      this.connectionRetryDelay = Integer.parseInt(this.connectionProperties
        .get("connectionRetryDelay"));
    }
    catch (NumberFormatException ignored)
    {
    }

    this.loadBalancing = false;
    // Load balancing is considered only when alternate servers are configured; with a single
    // server it stays off.
    if ((this.alternateServers != null) && (this.alternateServers.length() > 0)) {
      String sLoadBalancing = this.connectionProperties.get("loadBalancing");
      if ((sLoadBalancing != null) && (sLoadBalancing.equalsIgnoreCase("true"))) {
        this.loadBalancing = true;
      }

    }

    String sLongDataCacheSize = this.connectionProperties.get("longDataCacheSize");
    int longDataCacheSize = 0;
    try {
      if (sLongDataCacheSize != null)
        longDataCacheSize = Integer.parseInt(sLongDataCacheSize);
    }
    catch (Exception ignored)
    {
    }
    // A missing or non-numeric size is parsed as 0, which resolveLongDataCacheSize turns into
    // 2097152.
    this.longDataCacheSize = resolveLongDataCacheSize(longDataCacheSize, 2097152);

    // serverList is set to null first so buildServerList builds a new list from the current
    // properties instead of keeping an old one.
    this.serverList = null;
    this.serverList = buildServerList(this.serverList, this.connectionProperties, this.alternateServers, this.loadBalancing);

    this.serverIndex = 0;
    connectToServers(this.implConnection);

    if ((this.failoverMode != 0) && (this.failoverPreconnect) && (
      (this.serverList.size() > 1) || ((this.altServerList != null) && (this.altServerList.size() > 1))))
    {
      // serverIndex is one past the connected entry, so connectionIndex - 1 addresses it; a
      // success on the second server leaves serverIndex 2, and entry 1 is hidden.
      int connectionIndex = this.serverIndex;
      Object origProp = null;
      try
      {
        // hide the server in use so the alternate connection goes elsewhere
        if (this.serverList.size() > 1)
        {
          this.serverList.set(connectionIndex - 1, null);
        }
        else
        {
          origProp = this.altServerList.get(connectionIndex - 1);
          this.altServerList.set(connectionIndex - 1, null);
        }
        openAlternateConnection();
      }
      catch (SQLException ex)
      {
        this.alternateConnection = null;
      }
      finally
      {
        // For serverList the entry is restored with the properties implConnection actually used,
        // not the object that was there before.
        if (this.serverList.size() > 1)
        {
          this.serverList.set(connectionIndex - 1, this.implConnection.connectionProperties);
        }
        else
        {
          this.altServerList.set(connectionIndex - 1, origProp);
        }
        // Clearing the catalog cache makes the next getCatalog ask the server again.
        this.currentCatalog = null;
      }
    }
  }

  public ArrayList getServerList()
  {
    return this.serverList;
  }

  public void setServerList(ArrayList alternateServerList) {
    this.serverList = alternateServerList;
  }

  public void setConnectionAttempts(int connectionRetryCnt) {
    this.connectionAttempts = connectionRetryCnt;
  }

  /**
   * With a null list, builds one from the primary properties followed by one entry per alternate;
   * a non-null list is kept. Alternates are split on parentheses and commas, so (a:1,b:2) gives
   * tokens a:1 and b:2, each parsed as a URL under the driver scheme and copied by implConnection
   * onto a copy of the primary properties. An unparsable token fails with 6098.
   */
  public ArrayList buildServerList(ArrayList serverList, BaseConnectionProperties connectionProperties, String alternateServers, boolean loadBalancing)
    throws SQLException
  {
    ArrayList serverListOut = serverList;
    if (serverList == null) {
      serverListOut = new ArrayList();
      serverListOut.add(connectionProperties);

      if ((alternateServers != null) && (alternateServers.length() > 0))
      {
        BaseConnectionProperties alternateConnectionProperties = new BaseConnectionProperties();

        StringTokenizer tokenizer = new StringTokenizer(alternateServers, "(),");
        ArrayList sl = new ArrayList();

        while (tokenizer.hasMoreElements()) {
          sl.add(tokenizer.nextElement());
        }

        BaseURLParser parser = DriverFactory.loadURLParser(this.driverName);

        int numServers = sl.size();
        for (int i = 0; i < numServers; i++) {
          BaseConnectionProperties nextServer = connectionProperties.copy();
          StringBuilder sbnext = new StringBuilder("jdbc:ibm:");
          sbnext.append(this.driverName);
          sbnext.append("://");
          sbnext.append((String)sl.get(i));

          boolean parsed = parser.parse(this.driverName, sbnext.toString(), alternateConnectionProperties);
          if (!parsed) {
            throw this.exceptions.createException(6098);
          }
          this.implConnection.copyProperties(alternateConnectionProperties, nextServer);
          serverListOut.add(nextServer);
        }
      }
    }

    int listSize = serverListOut.size();

    // Places each entry at a random slot and probes forward with wraparound when it is taken, so
    // every slot is filled once. For three entries with draws 1, 1, 0: entry 0 goes to slot 1,
    // entry 1 probes from 1 to 2, entry 2 goes to 0, giving [e2, e0, e1].
    if ((loadBalancing) && (listSize > 1)) {
      Random gen = com.ibm.fluidquery.googlebigqueryutil.RandomFactory.createRandom(this.randomGenerator, this.secureRandomAlgorithm);

      ArrayList randomServerList = new ArrayList(listSize);

      for (int i = 0; i < listSize; i++) {
        randomServerList.add(null);
      }
      int index = 0;
      while (index < listSize) {
        int hash = gen.nextInt(listSize);

        while (randomServerList.get(hash) != null) {
          hash = (hash + 1) % listSize;
        }
        randomServerList.set(hash, serverListOut.get(index));
        index++;
      }

      return randomServerList;
    }
    return serverListOut;
  }

  @Override
  public final synchronized void clearWarnings()
    throws SQLException
  {
    if (this.warnings != null)
      this.warnings.clear();
  }

  /**
   * Rolls back an open server transaction, releases pool, MBean and implementation, then closes
   * any spare connection. A second call finds implConnection null and only checks the spare, which
   * is already null.
   */
  @Override
  public final synchronized void close() throws SQLException {
    if (this.implConnection != null) {
      clearWarningsAndRollback();

      closeResources();
    }

    if (this.alternateConnection != null) {
      this.alternateConnection.close();
      this.alternateConnection = null;
    }
  }

  /**
   * After an abort, one conversion failure with reason 1001 or flagged transient is reported as
   * 6203 with state 08S01; every other case, and later ones, go through mapException.
   */
  public SQLException translateException(BaseExceptions exceptions, com.ibm.fluidquery.googlebigqueryutil.ConversionException ex)
  {
    SQLException sqlex = null;
    if ((this.abortPending) && (
      (ex.getReason() == 1001) || (ex.isTransient()))) {
      this.abortPending = false;
      sqlex = exceptions.createExceptionWithText(6203, "08S01");
    }
    else
    {
      sqlex = exceptions.mapException(ex);
    }
    return sqlex;
  }

  @Override
  public void abort(Executor executor)
    throws SQLException
  {
    // The executor is not used; the abort runs on the calling thread.
    abortConnection();
  }

  /**
   * Closes the socket directly, with no rollback or orderly shutdown, then drops implConnection so
   * later calls see a closed connection. Fails with 6111 when there is no socket. Unlike
   * closeResources it neither empties the statement pool nor calls close on implConnection.
   */
  @Override
  public final void abortConnection()
    throws SQLException
  {
    if (this.implConnection != null) {
      Socket socket = this.implConnection.getSocket();
      if (socket == null) {
        throw this.exceptions.createException(6111);
      }
      try {
        socket.close();
      }
      catch (Exception ignored)
      {
      }
      this.abortPending = true;
      this.implConnection = null;

      if (this.monitorName != null) {
        try {
          MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
          mbs.unregisterMBean(this.monitorName);
        } catch (Exception ex) {
          String[] args = { ex.getMessage() };
          this.warnings.addWithArgs(6132, args);
        }
      }
      this.statementPoolMonitor = null;
      this.monitorName = null;
    }
  }

  /**
   * Drops the socket after a failed timed login. A NullPointerException from getSocket leads to a
   * 500 ms wait and a single second try; errors while closing are ignored.
   */
  private final void closeSocketQuietly()
    throws SQLException
  {
    if (this.implConnection != null) {
      Socket socket = null;
      try {
        socket = this.implConnection.getSocket();
        if (socket == null) {
          return;
        }
      }
      catch (NullPointerException nullpointer)
      {
        try {
          Thread.sleep(500L);
        }
        catch (Exception ignored)
        {
        }
        try {
          socket = this.implConnection.getSocket();
        }
        catch (Exception ignored)
        {
        }
      }
      if (socket != null)
        try {
          socket.close();
        }
        catch (Exception ignored)
        {
        }
    }
  }

  /**
   * Acts only while no license lock is set; with licensed true the call does nothing and the
   * connection stays open.
   */
  public final synchronized void closeAndRelease(boolean maintainTransactions)
    throws SQLException
  {
    if ((this.implConnection != null) && (!this.licensed)) {
      cleanupBeforeReset(maintainTransactions);
      closeResources();
    }
  }

  /**
   * implConnection must be non-null. Empties and drops the pool first, unregisters the monitor
   * with failures turned into warning 6132, then closes implConnection and sets it to null, which
   * marks this connection closed.
   */
  final void closeResources()
    throws SQLException
  {
    if (this.statementPool != null) {
      this.statementPool.empty();
      this.statementPool = null;
    }

    if (this.monitorName != null) {
      try {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        mbs.unregisterMBean(this.monitorName);
      } catch (Exception ex) {
        String[] args = { ex.getMessage() };
        this.warnings.addWithArgs(6132, args);
      }
    }
    this.statementPoolMonitor = null;
    this.monitorName = null;

    this.implConnection.close();
    this.implConnection = null;
  }

  /**
   * Clears four client info fields while the program id is kept, restores catalog and isolation
   * only when they were recorded and changed, turns autocommit on when asked, turns read-only off
   * and resets the implementation. These setters can add replayLog entries, which reset and
   * resetConnection clear afterwards.
   */
  final void resetSessionState(boolean resetCloseableAttributes)
    throws SQLException
  {
    this.clientAppName = "";
    this.clientHostName = "";
    this.clientUser = "";
    this.clientAcctInfo = "";

    if ((this.originalCatalog != null) && (this.currentCatalog != null) && (!this.originalCatalog.equals(this.currentCatalog))) {
      setCatalog(this.originalCatalog);
    }
    if ((this.originalTransactionIsolation != -1) && 
      (this.originalTransactionIsolation != this.transactionIsolation)) {
      setTransactionIsolation(this.originalTransactionIsolation);
    }

    if (resetCloseableAttributes) {
      setAutoCommit(true);
    }
    setReadOnly(false);
    this.implConnection.reset();
    this.sessionState = 0;
  }

  /**
   * A rollback is tried only while manual mode is off, meaning the server is in transaction mode,
   * and its errors are swallowed so closing always goes on.
   */
  final void clearWarningsAndRollback()
    throws SQLException
  {
    clearWarnings();
    if (!this.manualTransactionMode) {
      try {
        rollback();
      }
      catch (SQLException ignored) {
      }
    }
  }

  /**
   * Same as clearWarningsAndRollback, but maintainTransactions true skips the rollback.
   */
  final void cleanupBeforeReset(boolean maintainTransactions)
    throws SQLException
  {
    clearWarnings();

    if (!maintainTransactions) {
      if (!this.manualTransactionMode)
        try {
          rollback();
        }
        catch (SQLException ignored)
        {
        }
    }
  }

  /**
   * Checks the connection is usable, caches savepoint support from metadata on first call and
   * fails with 6003 naming jdbcMethod if it is missing, creates the manager lazily, and asks the
   * manager whether a non-null savepoint is still valid. Callers rely on savepointManager being
   * non-null afterwards.
   */
  final void validateSavepoint(String jdbcMethod, Savepoint savePt, boolean validateName)
    throws SQLException
  {
    if ((this.implConnection == null) || 
      (this.implConnection.isolationLevel == 1))
    {
      throw this.exceptions.createException(6082);
    }
    if (this.savepointSupport == -1) {
      this.savepointSupport = (getMetaData().supportsSavepoints() ? 1 : 0);
    }
    if (this.savepointSupport == 0) {
      String[] args = { jdbcMethod };
      throw this.exceptions.createExceptionWithArgsOnly(6003, args);
    }

    if (this.savepointManager == null) {
      this.savepointManager = new SavepointManager(this.exceptions, this);
    }
    if ((savePt != null) && 
      (!this.savepointManager.isValid(savePt, validateName)))
      throw this.exceptions.createException(6082);
  }



  /**
   * Does nothing while autocommit is on or manual mode is still on, so a commit before any
   * statement has synced the mode is a no-op. Savepoints are dropped before the server commit.
   * After a failover the commit is not reissued on the new connection; replayFailoverLog instead
   * marks tracked statements with 6138, since autoCommit is off.
   */
  @Override
  public final synchronized void commit()
    throws SQLException
  {
    if ((this.implConnection == null) || 
      (this.implConnection.isolationLevel == 1))
    {
      throw this.exceptions.createException(6009);
    }
    if ((this.autoCommit) || (this.manualTransactionMode)) {
      return;
    }

    if (this.savepointManager != null)
    {
      this.savepointManager.remove();
    }

    try
    {
      this.implConnection.commitTransaction();
    } catch (SQLException sqlex) {
      if (attemptFailover(sqlex)) {
        replayFailoverLog(null);
      }
      else
      {
        throw sqlex;
      }
    }
    this.transactionStarted = false;
  }

  @Override
  public final Statement createStatement()
    throws SQLException
  {
    if ((this.implConnection == null) || 
      (this.implConnection.isolationLevel == 1))
    {
      throw this.exceptions.createException(6009);
    }
    // Defaults to forward-only, read-only and the implementation's current holdability.
    return createStatement(1003, 1007, this.implConnection
      .getCurrentHoldability());
  }

  /**
   * Fails with 6050 under a license lock without keep-alive. When implConnection lacks updatable
   * results the statement is built read-only whatever was asked, and warnOnMismatch then adds
   * warning 6047. With both license flags set, the statement gets replay mode.
   */
  @Override
  public final synchronized Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
    throws SQLException
  {
    if ((this.implConnection == null) || 
      (this.implConnection.isolationLevel == 1))
    {
      throw this.exceptions.createException(6009);
    }
    if (this.licensed) {
      if (!this.licenseExtended) {
        throw this.exceptions.createException(6050);
      }
    }
    checkResultSetTypeAndConcurrency("createStatement", resultSetType, resultSetConcurrency);

    checkHoldability(resultSetHoldability);

    BaseStatement s = null;
    if (!this.implConnection.supportsUpdatableResults) {
      s = DriverFactory.creator.createStatement(this, resultSetType, 1007, resultSetHoldability);
    }
    else
    {
      s = DriverFactory.creator.createStatement(this, resultSetType, resultSetConcurrency, resultSetHoldability);
    }
    if ((this.licensed) && 
      (this.licenseExtended)) {
      s.enableReplayMode();
    }
    warnOnMismatch(s, resultSetType, resultSetConcurrency);

    return s;
  }

  /**
   * Accepts only the three JDBC result set types 1003 forward-only, 1004 scroll-insensitive and
   * 1005 scroll-sensitive, and the two concurrencies 1007 read-only and 1008 updatable; any other
   * value fails with 6002 naming jdbcMethod.
   */
  final void checkResultSetTypeAndConcurrency(String jdbcMethod, int resultSetType, int resultSetConcurrency)
    throws SQLException
  {
    boolean invalid = false;

    switch (resultSetType) {
    case 1003:
    case 1004:
    case 1005:
      break;
    default:
      invalid = true;
    }

    switch (resultSetConcurrency) {
    case 1007:
    case 1008:
      break;
    default:
      invalid = true;
    }

    if (invalid) {
      String[] args = { jdbcMethod };
      throw this.exceptions.createExceptionWithArgsOnly(6002, args);
    }
  }

  /**
   * 1 and 2 are the JDBC hold-over-commit and close-at-commit values; other values fail with 6196,
   * and a valid value the implementation cannot honour fails with 6109.
   */
  final void checkHoldability(int resultSetHoldability)
    throws SQLException
  {
    if ((resultSetHoldability != 1) && (resultSetHoldability != 2))
    {
      throw this.exceptions.createException(6196);
    }
    if (!this.implConnection.supportsResultSetHoldability(resultSetHoldability))
    {
      throw this.exceptions.createException(6109);
    }
  }

  /**
   * Compares the requested type and concurrency with what the statement reports and adds warning
   * 6046 or 6047 with state 01000; the statement is still returned.
   */
  private void warnOnMismatch(Statement s, int resultSetType, int resultSetConcurrency)
    throws SQLException
  {
    if (resultSetType != s.getResultSetType()) {
      this.warnings.add(6046, "01000");
    }

    if (resultSetConcurrency != s.getResultSetConcurrency())
      this.warnings.add(6047, "01000");
  }

  @Override
  public final synchronized boolean getAutoCommit()
    throws SQLException
  {
    return this.autoCommit;
  }

  public final synchronized boolean isManualTransaction()
  {
    return this.manualTransactionMode;
  }

  public final synchronized boolean isTransactionStarted()
  {
    return this.transactionStarted;
  }


  /**
   * Fetches the catalog once and caches it; the first value also becomes originalCatalog for
   * resetSessionState. After a failover the fetch is retried once on the new connection.
   */
  @Override
  public final synchronized String getCatalog()
    throws SQLException
  {
    if ((this.implConnection == null) || 
      (this.implConnection.isolationLevel == 1))
    {
      throw this.exceptions.createException(6009);
    }
    if (this.currentCatalog == null) {
      try {
        this.currentCatalog = this.implConnection.getCatalog();
      }
      catch (SQLException sqlex)
      {
        if (attemptFailover(sqlex)) {
          replayFailoverLog(null);

          this.currentCatalog = this.implConnection.getCatalog();
        }
        else {
          throw sqlex;
        }
      }
      if (this.originalCatalog == null) {
        this.originalCatalog = this.currentCatalog;
      }
    }
    return this.currentCatalog;
  }

  public boolean isJavaDoubleToString()
  {
    return this.javaDoubleToString;
  }

  public boolean usesNewJdbcBehavior()
  {
    return this.jdbcBehavior == 1;
  }

  public int getJDBCBehavior() {
    return this.jdbcBehavior;
  }

  public int getDateTimeBehavior() {
    return this.dateTimeBehavior;
  }

  public String getLoadLibraryPath() {
    return this.loadLibraryPath;
  }

  /**
   * Built once from the metadata cache of the implementation; replayFailoverLog refreshes the same
   * object after a failover.
   */
  @Override
  public final synchronized DatabaseMetaData getMetaData()
    throws SQLException
  {
    if ((this.implConnection == null) || 
      (this.implConnection.isolationLevel == 1))
    {
      throw this.exceptions.createException(6009);
    }

    if (this.metaData == null)
    {
      MetaDataCache mdc = this.implConnection.createImplDatabaseMetaData();
      mdc.initialize(this);
      this.metaData = DriverFactory.creator.createDatabaseMetaData(this, mdc);
    }
    return this.metaData;
  }

  /**
   * Reads the level from the server once and caches it; the first value also becomes
   * originalTransactionIsolation unless setTransactionIsolation recorded it earlier.
   */
  @Override
  public final synchronized int getTransactionIsolation()
    throws SQLException
  {
    if ((this.implConnection == null) || 
      (this.implConnection.isolationLevel == 1))
    {
      throw this.exceptions.createException(6009);
    }
    if (this.transactionIsolation == -1) {
      this.transactionIsolation = this.implConnection.getTransactionIsolation();
      if (this.originalTransactionIsolation == -1) {
        this.originalTransactionIsolation = this.transactionIsolation;
      }
    }
    return this.transactionIsolation;
  }

  /**
   * Returns a new empty map on every call; setTypeMap ignores its argument, so a custom type map
   * is never kept.
   */
  @Override
  public final Map getTypeMap()
    throws SQLException
  {
    return new HashMap();
  }

  @Override
  public final synchronized SQLWarning getWarnings()
    throws SQLException
  {
    if ((this.implConnection == null) || 
      (this.implConnection.isolationLevel == 1))
    {
      throw this.exceptions.createException(6009);
    }
    return this.warnings.getWarnings();
  }

  public WarningCollector getWarningsHolder()
    throws SQLException
  {
    return this.warnings;
  }

  public boolean isLicenseExpired() {
    return this.licenseExpired;
  }

  public long getLastActivityTime() {
    return this.lastActivityTime;
  }


  /**
   * Never throws: a null implementation or status value 1 means closed, status value 2 counts as
   * open unless validateIsClosed is set and the probe with timeout 0 fails, and any other status
   * counts as open.
   */
  @Override
  public final boolean isClosed()
  {
    boolean closed = this.implConnection == null;

    if (!closed) {
      synchronized (this) {
        switch (this.implConnection.isolationLevel) {
        case 1:
          closed = true;
          break;
        case 2:
          if (this.validateIsClosed)
            closed = !this.implConnection.checkConnectivity(0);
          break;
        }
      }
    }
    return closed;
  }

  @Override
  public final synchronized boolean isReadOnly()
    throws SQLException
  {
    if ((this.implConnection == null) || 
      (this.implConnection.isolationLevel == 1))
    {
      throw this.exceptions.createException(6009);
    }
    return this.readOnly;
  }

  /**
   * Runs the text through QueryStatement with the escape translator and returns the translated SQL
   * without executing it; when the implementation returns a component-versions key for the text,
   * that key is translated instead.
   */
  @Override
  public final String nativeSQL(String sql)
    throws SQLException
  {
    if ((this.implConnection == null) || 
      (this.implConnection.isolationLevel == 1))
    {
      throw this.exceptions.createException(6009);
    }
    EscapeTranslator translator = getEscapeTranslator();
    if (translator != null) {
      translator.setStatement(this.warnings);
    }

    String callKey = this.implConnection.getComponentVersionsKey(sql);
    if (callKey != null) {
      sql = callKey;
    }
    QueryStatement queryStatement = new QueryStatement(sql, 3, 
      this.implConnection.strictParse, translator, this.exceptions);

    return queryStatement.getSqlText();
  }

  @Override
  public final CallableStatement prepareCall(String sql)
    throws SQLException
  {
    if ((this.implConnection == null) || 
      (this.implConnection.isolationLevel == 1))
    {
      throw this.exceptions.createException(6009);
    }
    
    // One exact marker string is answered by a special call object from DriverFactory instead of a
    // prepared call; the first and third characters are checked before the full comparison.
    if ((sql != null) && (sql.charAt(0) == '-') && (sql.charAt(2) == '!')) {
      if (sql.equals("--!ddtc!\n{call ddtc(?)}")) {
        return DriverFactory.creator.createDdtcCall((Connection) this);
      }

    }

    return prepareCall(sql, 1003, 1007, this.implConnection
      .getCurrentHoldability());
  }

  /**
   * Tries the statement pool first with the text, type, concurrency and holdability. On a miss it
   * creates a new call statement, gives it replay mode under both license flags, and when pooling
   * passes it through the pool's createCallableStatement.
   */
  @Override
  public final synchronized CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
    throws SQLException
  {
    if ((this.implConnection == null) || 
      (this.implConnection.isolationLevel == 1))
    {
      throw this.exceptions.createException(6009);
    }
    if (this.licensed) {
      if (!this.licenseExtended) {
        throw this.exceptions.createException(6050);
      }
    }
    checkResultSetTypeAndConcurrency("prepareCall", resultSetType, resultSetConcurrency);

    checkHoldability(resultSetHoldability);

    CallableStatement result = null;
    if (this.statementPool != null) {
      result = this.statementPool.getCallableStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    if (result == null)
    {
      CallableStatementImpl stmtImpl = DriverFactory.creator.createCallableStatement(this, sql, resultSetType, resultSetConcurrency, resultSetHoldability);

      if ((this.licensed) && 
        (this.licenseExtended))
        stmtImpl.enableReplayMode();
      if (this.statementPool != null) {
        result = this.statementPool.createCallableStatement(stmtImpl);
      } else {
        result = stmtImpl;
      }
    }
    CallableStatement cstmt = result;
    warnOnMismatch(cstmt, resultSetType, resultSetConcurrency);

    return cstmt;
  }

  @Override
  public final PreparedStatement prepareStatement(String sql)
    throws SQLException
  {
    if ((this.implConnection == null) || 
      (this.implConnection.isolationLevel == 1))
    {
      throw this.exceptions.createException(6009);
    }
    return prepareStatement(sql, 1003, 1007, this.implConnection
      .getCurrentHoldability());
  }

  /**
   * Unlike the other creators, it first brings the server mode in line with autoCommit through
   * syncTransactionState, before even the closed check. The pool lookup also receives the
   * generated-key flag and column names, and a new statement receives generatedKeyInfo as well.
   */
  @Override
  public final synchronized PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
    throws SQLException
  {
    syncTransactionState(false);
    if ((this.implConnection == null) || 
      (this.implConnection.isolationLevel == 1))
    {
      throw this.exceptions.createException(6009);
    }
    if (this.licensed) {
      if (!this.licenseExtended) {
        throw this.exceptions.createException(6050);
      }
    }
    checkResultSetTypeAndConcurrency("prepareStatement", resultSetType, resultSetConcurrency);

    checkHoldability(resultSetHoldability);

    Object result = null;
    if (this.statementPool != null) {
      result = this.statementPool.getPreparedStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability, this.returnGeneratedKeys, this.generatedKeyColumns);
    }

    if (result == null) {
      BasePreparedStatement pstmt = DriverFactory.creator.createPreparedStatement(this, sql, resultSetType, resultSetConcurrency, resultSetHoldability, this.returnGeneratedKeys, this.generatedKeyInfo, this.generatedKeyColumns);

      if ((this.licensed) && 
        (this.licenseExtended)) {
        pstmt.enableReplayMode();
      }
      if (this.statementPool != null) {
        result = this.statementPool.createPreparedStatement(pstmt);
      } else {
        result = pstmt;
      }
    }
    PreparedStatement s = (PreparedStatement)result;
    warnOnMismatch(s, resultSetType, resultSetConcurrency);

    return s;
  }

  /**
   * Mirrors commit: a no-op while autocommit or manual mode is on, drops savepoints first, clears
   * transactionStarted, and does not reissue the rollback after a failover.
   */
  @Override
  public final synchronized void rollback()
    throws SQLException
  {
    if ((this.implConnection == null) || 
      (this.implConnection.isolationLevel == 1))
    {
      throw this.exceptions.createException(6009);
    }
    if ((this.autoCommit) || (this.manualTransactionMode))
    {
      return;
    }

    if (this.savepointManager != null)
    {
      this.savepointManager.remove();
    }

    try
    {
      this.implConnection.rollbackTransaction();
    }
    catch (SQLException sqlex)
    {
      if (attemptFailover(sqlex))
      {
        replayFailoverLog(null);
      }
      else {
        throw sqlex;
      }
    }
    this.transactionStarted = false;
  }

  /**
   * Turning autocommit off on a server without transaction support fails with 6113 and state
   * HYC00. Turning it on during a started transaction applies manual mode at once; otherwise the
   * server mode follows later through syncTransactionState. The change is logged for replay unless
   * it repeats the current value or a replay is running.
   */
  @Override
  public final synchronized void setAutoCommit(boolean autoCommit)
    throws SQLException
  {
    if ((this.implConnection == null) || 
      (this.implConnection.isolationLevel == 1))
    {
      throw this.exceptions.createException(6009);
    }

    checkTransactionSupport(autoCommit);

    if ((this.transactionStarted) && (autoCommit))
    {
      applyManualTransactionMode(true);
      this.transactionStarted = false;
    }

    if ((this.autoCommit != autoCommit) && 
      (this.failoverMode != 0) && (!this.replaying)) {
      this.replayLog.put("setAutoCommit", new Boolean(autoCommit));
    }
    this.autoCommit = autoCommit;
  }

  public final synchronized void setManualTransactionMode(boolean manualTransactions)
    throws SQLException
  {
    applyManualTransactionMode(manualTransactions);
  }

  /**
   * Switches only when the target differs from the current mode: true calls
   * stopManualTransactionMode and also drops savepoints, false calls startManualTransactionMode.
   * The flag is set before the call and restored in finally when the call fails, so a failed
   * switch keeps the old mode. A failover error followed by replay counts as success.
   */
  private void applyManualTransactionMode(boolean manualTransactions)
    throws SQLException
  {
    boolean prevMode = this.manualTransactionMode;
    boolean success = false;
    if (manualTransactions) {
      if (!this.manualTransactionMode) {
        try {
          this.manualTransactionMode = true;

          try
          {
            this.implConnection.stopManualTransactionMode();
          } catch (SQLException sqlex) {
            if (attemptFailover(sqlex)) {
              replayFailoverLog(null);
            }
            else {
              throw sqlex;
            }
          }
          success = true;

          if (this.savepointManager != null)
            this.savepointManager.remove();
        } finally {
          if (!success)
            this.manualTransactionMode = prevMode;
        }
      }
    }
    else if (this.manualTransactionMode) {
      try {
        this.manualTransactionMode = false;

        try
        {
          this.implConnection.startManualTransactionMode();
        } catch (SQLException sqlex) {
          if (attemptFailover(sqlex)) {
            replayFailoverLog(null);
          }
          else {
            throw sqlex;
          }
        }
        success = true;
      }
      finally {
        if (!success)
          this.manualTransactionMode = prevMode;
      }
    }
  }

  /**
   * If manual mode differs from autoCommit, sets it to autoCommit, wrapping failures with 6096.
   * Returns whether a transaction had already started and marks one started when asked while
   * autocommit is off. After setAutoCommit(false), the first call with true switches the server
   * mode, returns false and sets transactionStarted.
   */
  synchronized boolean syncTransactionState(boolean setTransactionStarted)
    throws SQLException
  {
    if (this.autoCommit != this.manualTransactionMode) {
      try {
        applyManualTransactionMode(this.autoCommit);
      }
      catch (SQLException ex) {
        throw this.exceptions.chainExceptionWithCode(ex, 6096);
      }
    }

    boolean existingTransactionStarted = this.transactionStarted;

    if ((!this.autoCommit) && (setTransactionStarted)) {
      this.transactionStarted = true;
    }
    return existingTransactionStarted;
  }

  /**
   * A call with the cached current name returns early. Otherwise originalCatalog is captured
   * through getCatalog before the change, so resetSessionState can restore it, and after a
   * failover the change is retried once.
   */
  @Override
  public final synchronized void setCatalog(String catalog)
    throws SQLException
  {
    if ((this.implConnection == null) || 
      (this.implConnection.isolationLevel == 1))
    {
      throw this.exceptions.createException(6009);
    }
    if ((this.currentCatalog != null) && (this.currentCatalog.equals(catalog)))
    {
      return;
    }

    if (this.originalCatalog == null) {
      this.originalCatalog = getCatalog();
    }
    try {
      this.implConnection.setCatalog(catalog);
    }
    catch (SQLException sqlex)
    {
      if (attemptFailover(sqlex)) {
        replayFailoverLog(null);
        this.implConnection.setCatalog(catalog);
      }
      else
      {
        throw sqlex;
      }
    }
    this.currentCatalog = new String(catalog);
    if ((this.failoverMode != 0) && (!this.replaying))
      this.replayLog.put("setCatalog", catalog);
  }

  /**
   * Updates the cache without contacting the server and seeds originalCatalog the first time.
   */
  public void setCurrentCatalog(String catalog)
  {
    this.currentCatalog = catalog;
    if (this.originalCatalog == null)
      this.originalCatalog = catalog;
  }

  /**
   * Sent to implConnection on every call, even when the value is unchanged, and logged for replay
   * when failover is on.
   */
  @Override
  public final synchronized void setReadOnly(boolean toThisValue)
    throws SQLException
  {
    if ((this.implConnection == null) || 
      (this.implConnection.isolationLevel == 1))
    {
      throw this.exceptions.createException(6009);
    }

    this.readOnly = toThisValue;

    this.implConnection.setReadOnly(this.readOnly);
    if ((this.failoverMode != 0) && (!this.replaying))
      this.replayLog.put("setReadOnly", new Boolean(toThisValue));
  }

  @Override
  public final synchronized void setTransactionIsolation(int level)
    throws SQLException
  {
    // special level 2112 only clears the license lock flag
    if (level == 2112)
    {
      this.licensed = false;
      return;
    }
    if ((this.implConnection == null) || 
      (this.implConnection.isolationLevel == 1))
    {
      throw this.exceptions.createException(6009);
    }
    // The server mode is synced before the level changes; the original level is captured from the
    // server the first time so resetSessionState can restore it.
    syncTransactionState(false);

    if (this.originalTransactionIsolation == -1) {
      this.originalTransactionIsolation = this.implConnection.getTransactionIsolation();
    }
    try
    {
      this.implConnection.setTransactionIsolation(level);
    }
    catch (SQLException sqlex)
    {
      if (attemptFailover(sqlex)) {
        replayFailoverLog(null);
        this.implConnection.setTransactionIsolation(level);
      }
      else
      {
        throw sqlex;
      }
    }
    // Replay logging happens only when the level differs from the cached one.
    if ((this.transactionIsolation != level) && 
      (this.failoverMode != 0) && (!this.replaying)) {
      this.replayLog.put("setTransactionIsolation", new Integer(level));
    }
    this.transactionIsolation = level;
  }

  @Override
  public final void setTypeMap(Map m)
    throws SQLException
  {
  }

  /**
   * Returns true when no license lock remains. Under a lock, a successful LicenseChecker.unlock
   * clears it and also clears licenseExtended, so later statements no longer get replay mode.
   */
  @Override
  public final boolean unlock(String licenseString)
    throws SQLException
  {
    synchronized (this) {
      if (this.licensed) {
        this.licensed = (!LicenseChecker.unlock(licenseString));
        if ((!this.licensed) && (this.licenseExtended)) {
          this.licenseExtended = false;
        }
      }

      return !this.licensed;
    }
  }

  /**
   * implConnection must be non-null the first time, since the translator is created from it.
   */
  public final EscapeTranslator getEscapeTranslator()
    throws SQLException
  {
    if (this.escapeTranslator == null) {
      this.escapeTranslator = this.implConnection.createEscapeTranslator();
    }

    return this.escapeTranslator;
  }

  /**
   * Splits on semicolons and then at the first equals sign, so a=1;b=x=y;c gives a mapped to 1 and
   * b to x=y, while c is dropped for lacking an equals sign. A later duplicate key overwrites the
   * earlier one.
   */
  public static Properties parseUrlProperties(String urlProperties)
  {
    Properties properties = new Properties();
    StringTokenizer tokenizer = new StringTokenizer(urlProperties, ";");
    while (tokenizer.hasMoreTokens()) {
      String token = tokenizer.nextToken();
      int equalsIndex = token.indexOf('=');
      if (equalsIndex != -1) {
        properties.put(token.substring(0, equalsIndex), token.substring(equalsIndex + 1));
      }
    }
    return properties;
  }

  public final BaseConnectionProperties getConnectionProperties() {
    return this.connectionProperties;
  }

  /**
   * Unlike most setters it has no closed check, so it needs a live implConnection; the value is
   * logged for replay when failover is on.
   */
  @Override
  public void setHoldability(int holdability)
    throws SQLException
  {
    checkHoldability(holdability);
    this.implConnection.setCurrentHoldability(holdability);

    if ((this.failoverMode != 0) && (!this.replaying))
      this.replayLog.put("setHoldability", new Integer(holdability));
  }

  @Override
  public int getHoldability()
    throws SQLException
  {
    return this.implConnection.getCurrentHoldability();
  }

  public BaseExceptions getExceptions() {
    return this.exceptions;
  }

  /**
   * After syncing, manual mode still on means autocommit, which fails with 6027 and state 25S01.
   * The manager assigns a name, the server sets it, and on an error without failover the manager
   * entry is released again so client and server agree.
   */
  @Override
  public final Savepoint setSavepoint()
    throws SQLException
  {
    Savepoint savePoint;
    synchronized (this)
    {
      validateSavepoint("Connection.setSavepoint", null, false);

      syncTransactionState(false);

      Object obj = null;
      if (this.manualTransactionMode) {
        throw this.exceptions.createExceptionWithText(6027, "25S01");
      }

      savePoint = this.savepointManager.createSavepoint(null);
      try {
        this.implConnection.setSavepoint(this.savepointManager.nameOf(savePoint));
      }
      catch (SQLException sqlex) {
        if (attemptFailover(sqlex)) {
          replayFailoverLog(null);
        }
        else {
          this.savepointManager.releaseSavepoint(savePoint, false);

          throw sqlex;
        }
      }
    }
    return savePoint;
  }

  /**
   * Same flow as setSavepoint(); a name the manager already holds is first cleared on the server,
   * then a savepoint is created under that name.
   */
  @Override
  public final Savepoint setSavepoint(String name)
    throws SQLException
  {
    Savepoint savePoint;
    synchronized (this)
    {
      validateSavepoint("Connection.setSavepoint", null, false);

      syncTransactionState(false);

      Object obj = null;
      if (this.manualTransactionMode) {
        throw this.exceptions.createExceptionWithText(6027, "25S01");
      }

      if (this.savepointManager.findSavepoint(name) != null)
      {
        this.implConnection.clearSavepoint(name);

        Object obj1 = null;
      }

      savePoint = this.savepointManager.createSavepoint(name);
      try {
        this.implConnection.setSavepoint(name);
      }
      catch (SQLException sqlex) {
        if (attemptFailover(sqlex)) {
          replayFailoverLog(null);
        }
        else {
          this.savepointManager.releaseSavepoint(savePoint, false);

          throw sqlex;
        }
      }
    }
    return savePoint;
  }

  /**
   * Validates the savepoint including its name and rejects autocommit with 6027; while manual mode
   * is on it does nothing. The manager entry is released before the server call, so on a server
   * error without failover the savepoint is already gone on the client side.
   */
  @Override
  public final void rollback(Savepoint savePoint)
    throws SQLException
  {
    synchronized (this) {
      validateSavepoint("Connection.rollback(Savepoint)", savePoint, true);

      if (this.autoCommit) {
        throw this.exceptions.createExceptionWithText(6027, "25S01");
      }

      if (!this.manualTransactionMode)
      {
        String shortName = this.savepointManager.nameOf(savePoint);

        this.savepointManager.releaseSavepoint(savePoint, true);
        try {
          this.implConnection.rollbackToSavepoint(shortName);
        }
        catch (SQLException sqlex) {
          if (attemptFailover(sqlex))
            replayFailoverLog(null);
          else
            throw sqlex;
        }
      }
    }
  }

  /**
   * Same flow as rollback(Savepoint), but calls releaseSavepoint on the server.
   */
  @Override
  public final void releaseSavepoint(Savepoint savePoint)
    throws SQLException
  {
    synchronized (this) {
      validateSavepoint("releaseSavepoint.rollback", savePoint, true);

      if (this.autoCommit) {
        throw this.exceptions.createExceptionWithText(6027, "25S01");
      }

      if (!this.manualTransactionMode)
      {
        String shortName = this.savepointManager.nameOf(savePoint);

        this.savepointManager.releaseSavepoint(savePoint, true);
        try {
          this.implConnection.releaseSavepoint(shortName);
        }
        catch (SQLException sqlex)
        {
          if (attemptFailover(sqlex))
            replayFailoverLog(null);
          else
            throw sqlex;
        }
      }
    }
  }

  @Override
  public Statement createStatement(int resultSetType, int resultSetConcurrency)
    throws SQLException
  {
    return createStatement(resultSetType, resultSetConcurrency, this.implConnection.getCurrentHoldability());
  }

  @Override
  public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
    throws SQLException
  {
    if ((this.implConnection == null) || 
      (this.implConnection.isolationLevel == 1))
    {
      throw this.exceptions.createException(6009);
    }
    return prepareStatement(sql, resultSetType, resultSetConcurrency, this.implConnection
      .getCurrentHoldability());
  }

  @Override
  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
    throws SQLException
  {
    if ((this.implConnection == null) || 
      (this.implConnection.isolationLevel == 1))
    {
      throw this.exceptions.createException(6009);
    }
    return prepareCall(sql, resultSetType, resultSetConcurrency, this.implConnection
      .getCurrentHoldability());
  }

  /**
   * 2 is NO_GENERATED_KEYS and gives a plain prepare; 1 is RETURN_GENERATED_KEYS, needs metadata
   * support (else 6003) and sets returnGeneratedKeys for the nested prepare only; any other value
   * fails with 6069. finally clears the flag on every path.
   */
  @Override
  public PreparedStatement prepareStatement(String sql, int autoky)
    throws SQLException
  {
    try
    {
      if (autoky == 2) {
        PreparedStatement pstmt = prepareStatement(sql);
        if ((this.licensed) && 
          (this.licenseExtended)) {
          ((BasePreparedStatement)pstmt).enableReplayMode();
        }
        return pstmt;
      }
      if (autoky != 1) {
        String[] args = { "Connection.prepareStatement" };
        throw this.exceptions.createExceptionWithArgsOnly(6069, args);
      }

      if (!getMetaData().supportsGetGeneratedKeys()) {
        String[] args2 = { "Connection.prepareStatement" };
        throw this.exceptions.createExceptionWithArgsOnly(6003, args2);
      }
      this.returnGeneratedKeys = true;

      PreparedStatement pstmt = prepareStatement(sql);
      if ((this.licensed) && 
        (this.licenseExtended)) {
        ((BasePreparedStatement)pstmt).enableReplayMode();
      }
      return pstmt;
    } finally {
      this.returnGeneratedKeys = false;
    }
  }

  /**
   * With native generated key support, the indexes are resolved to column names and descriptors by
   * an empty select on the insert target, and the fields carry them into the four-argument
   * prepare. Without it, bit value 1 of workarounds allows exactly one index and falls back to the
   * RETURN_GENERATED_KEYS form. Null or empty arrays fail with 6069; on the fallback a length
   * other than one fails with 6118.
   */
  @Override
  public PreparedStatement prepareStatement(String sql, int[] kYES)
    throws SQLException
  {
    if ((this.implConnection == null) || 
      (this.implConnection.isolationLevel == 1))
    {
      throw this.exceptions.createException(6009);
    }
    try
    {
      if (this.implConnection.supportsGetGeneratedKeys()) {
        if ((kYES == null) || (kYES.length == 0)) {
          String[] args = { "Connection.prepareStatement(String, int[])" };

          throw this.exceptions.createExceptionWithArgsOnly(6069, args);
        }
        this.generatedKeyInfo = new ColumnDescriptors();
        this.generatedKeyColumns = new String[kYES.length];

        collectGeneratedKeyColumnsByIndex(sql, kYES, this.generatedKeyColumns, this.generatedKeyInfo);

        PreparedStatement pstmt = prepareStatement(sql);
        if ((this.licensed) && 
          (this.licenseExtended)) {
          ((BasePreparedStatement)pstmt).enableReplayMode();
        }
        return pstmt;
      }
      if ((!getMetaData().supportsGetGeneratedKeys()) || 
        ((this.workarounds & 0x1) <= 0)) {
        String[] args = { "Connection.prepareStatement(String, int[])" };

        throw this.exceptions.createExceptionWithArgsOnly(6003, args);
      }
      if (kYES == null) {
        String[] args2 = { "Connection.prepareStatement(String, int[])" };

        throw this.exceptions.createExceptionWithArgsOnly(6069, args2);
      }
      if (kYES.length != 1) {
        String[] args3 = { "indexes" };
        throw this.exceptions.createExceptionWithArgsOnly(6118, args3);
      }

      PreparedStatement pstmt = prepareStatement(sql, 1);
      if ((this.licensed) && 
        (this.licenseExtended)) {
        ((BasePreparedStatement)pstmt).enableReplayMode();
      }
      PreparedStatement preparedStatement = pstmt;
      return preparedStatement;
    } finally {
      this.generatedKeyColumns = null;
      this.generatedKeyInfo = null;
    }
  }

  /**
   * Names become generatedKeyColumns as given; descriptors are fetched only when implConnection
   * reports supportsPooling, otherwise generatedKeyInfo is null. The fallback rules match the
   * index form, with names as the 6118 argument.
   */
  @Override
  public PreparedStatement prepareStatement(String sql, String[] kYN)
    throws SQLException
  {
    if ((this.implConnection == null) || 
      (this.implConnection.isolationLevel == 1))
    {
      throw this.exceptions.createException(6009);
    }
    try
    {
      if (this.implConnection.supportsGetGeneratedKeys()) {
        if ((kYN == null) || (kYN.length == 0)) {
          String[] args = { "Connection.prepareStatement(String, String[])" };

          throw this.exceptions.createExceptionWithArgsOnly(6069, args);
        }
        this.generatedKeyColumns = kYN;
        if (this.implConnection.supportsPooling()) {
          this.generatedKeyInfo = new ColumnDescriptors();
          collectGeneratedKeyColumnsByName(sql, kYN, this.generatedKeyInfo);
        } else {
          this.generatedKeyInfo = null;
        }
        PreparedStatement pstmt = prepareStatement(sql);
        if ((this.licensed) && 
          (this.licenseExtended)) {
          ((BasePreparedStatement)pstmt).enableReplayMode();
        }
        return pstmt;
      }
      if ((!getMetaData().supportsGetGeneratedKeys()) || 
        ((this.workarounds & 0x1) <= 0)) {
        String[] args = { "Connection.prepareStatement(String, String[])" };

        throw this.exceptions.createExceptionWithArgsOnly(6003, args);
      }
      if (kYN == null) {
        String[] args = { "Connection.prepareStatement(String, String[])" };

        throw this.exceptions.createExceptionWithArgsOnly(6069, args);
      }

      if (kYN.length != 1) {
        String[] args = { "names" };
        throw this.exceptions.createExceptionWithArgsOnly(6118, args);
      }

      PreparedStatement pstmt = prepareStatement(sql, 1);
      if ((this.licensed) && 
        (this.licenseExtended)) {
        ((BasePreparedStatement)pstmt).enableReplayMode();
      }
      PreparedStatement preparedStatement = pstmt;
      return preparedStatement;
    }
    finally
    {
      this.generatedKeyColumns = null;
      this.generatedKeyInfo = null;
    }
  }

  public void markConnectionAttached()
  {
    this.connectionAttached = true;
  }

  /**
   * Null keys and non-string values are ignored. Five client info names, matched in any case, go
   * to their own setters, which log their own replay entries. Any other key goes to implConnection
   * and is logged under one setAttribute entry, so only the last such key is kept for replay.
   */
  @Override
  public synchronized void setAttribute(String key, Object value)
    throws SQLException
  {
    if ((this.implConnection == null) || 
      (this.implConnection.isolationLevel == 1))
    {
      throw this.exceptions.createException(6009);
    }
    if (key == null) {
      return;
    }

    if (!(value instanceof String)) {
      return;
    }
    String valueString = (String)value;
    if (valueString == null) {
      valueString = "";
    }

    if (key.equalsIgnoreCase("AccountingInfo")) {
      setClientAccountingInfo(valueString);
    } else if (key.equalsIgnoreCase("ApplicationName")) {
      setClientApplicationName(valueString);
    } else if (key.equalsIgnoreCase("ClientHostName")) {
      setClientHostName(valueString);
    } else if (key.equalsIgnoreCase("ClientUser")) {
      setClientUser(valueString);
    } else if (key.equalsIgnoreCase("ProgramID")) {
      setClientProgramID(valueString);
    }
    else {
      this.implConnection.setAttribute(key, valueString);
      if ((this.failoverMode != 0) && (!this.replaying)) {
        Object[] vector = new Object[2];
        vector[0] = key;
        vector[1] = valueString;
        this.replayLog.put("setAttribute", vector);
      }
    }
  }

  /**
   * The five client info names come from the cached fields; any other key is asked of
   * implConnection.
   */
  @Override
  public synchronized Object getAttribute(String key)
    throws SQLException
  {
    if ((this.implConnection == null) || 
      (this.implConnection.isolationLevel == 1))
    {
      throw this.exceptions.createException(6009);
    }

    if (key == null) {
      return null;
    }

    if (key.equalsIgnoreCase("AccountingInfo")) {
      return this.clientAcctInfo;
    }
    if (key.equalsIgnoreCase("ApplicationName")) {
      return this.clientAppName;
    }
    if (key.equalsIgnoreCase("ClientHostName")) {
      return this.clientHostName;
    }
    if (key.equalsIgnoreCase("ClientUser")) {
      return this.clientUser;
    }
    if (key.equalsIgnoreCase("ProgramID")) {
      return this.clientProgramID;
    }

    return this.implConnection.getAttribute(key);
  }

  /**
   * Null fails with 6069 and a value equal to the stored one returns at once. implConnection
   * returns the value it accepted; when that differs, warning 6100 is added and the accepted value
   * is stored, while replayLog keeps the value the caller passed.
   */
  @Override
  public synchronized void setClientApplicationName(String appName)
    throws SQLException
  {
    if ((this.implConnection == null) || 
      (this.implConnection.isolationLevel == 1))
    {
      throw this.exceptions.createException(6009);
    }
    if (appName == null) {
      String[] args = { "ExtConnection.setClientApplicationName" };
      throw this.exceptions.createExceptionWithArgsOnly(6069, args);
    }
    if (appName.compareTo(this.clientAppName) == 0) {
      return;
    }
    String currentAcctInfo = "";
    String translated = null;
    try {
      translated = this.implConnection.applyClientApplicationName(appName);
    }
    catch (SQLException sqlex)
    {
      if (attemptFailover(sqlex)) {
        replayFailoverLog(null);

        translated = this.implConnection.applyClientApplicationName(appName);
      }
      else
      {
        throw sqlex;
      }
    }
   
    if (!translated.equals(appName)) {
      this.warnings.add(6100);
    }
    this.clientAppName = translated;
    if ((this.failoverMode != 0) && 
      (!this.replaying))
      this.replayLog.put("setClientApplicationName", appName);
  }

  @Override
  public synchronized String getClientApplicationName()
    throws SQLException
  {
    return this.clientAppName;
  }

  @Override
  public void setApplicationName(String appName) throws SQLException
  {
    setClientApplicationName(appName);
  }

  @Override
  public String getApplicationName()
    throws SQLException
  {
    return getClientApplicationName();
  }

  /**
   * Same flow as setClientApplicationName, using applyClientHostName.
   */
  @Override
  public synchronized void setClientHostName(String host)
    throws SQLException
  {
    if ((this.implConnection == null) || 
      (this.implConnection.isolationLevel == 1))
    {
      throw this.exceptions.createException(6009);
    }
    if (host == null) {
      String[] args = { "ExtConnection.setClientHostName" };
      throw this.exceptions.createExceptionWithArgsOnly(6069, args);
    }
    if (host.compareTo(this.clientHostName) == 0) {
      return;
    }
    String currentAcctInfo = "";
    String translated = null;
    try {
      translated = this.implConnection.applyClientHostName(host);
    }
    catch (SQLException sqlex)
    {
      if (attemptFailover(sqlex)) {
        replayFailoverLog(null);

        translated = this.implConnection.applyClientHostName(host);
      }
      else
      {
        throw sqlex;
      }
    }
    if (!translated.equals(host)) {
      this.warnings.add(6100);
    }
    this.clientHostName = translated;
    if ((this.failoverMode != 0) && 
      (!this.replaying))
      this.replayLog.put("setClientHostName", host);
  }

  @Override
  public synchronized String getClientHostName()
    throws SQLException
  {
    return this.clientHostName;
  }

  /**
   * Same flow as setClientApplicationName, using applyClientUser.
   */
  @Override
  public synchronized void setClientUser(String user)
    throws SQLException
  {
    if ((this.implConnection == null) || 
      (this.implConnection.isolationLevel == 1))
    {
      throw this.exceptions.createException(6009);
    }
    if (user == null) {
      String[] args = { "ExtConnection.setClientUser" };
      throw this.exceptions.createExceptionWithArgsOnly(6069, args);
    }
    if (user.compareTo(this.clientUser) == 0) {
      return;
    }
    String currentAcctInfo = "";
    String translated = null;
    try {
      translated = this.implConnection.applyClientUser(user);
    }
    catch (SQLException sqlex)
    {
      if (attemptFailover(sqlex)) {
        replayFailoverLog(null);

        translated = this.implConnection.applyClientUser(user);
      }
      else
      {
        throw sqlex;
      }
    }
    if (!translated.equals(user)) {
      this.warnings.add(6100);
    }
    this.clientUser = translated;
    if ((this.failoverMode != 0) && 
      (!this.replaying))
      this.replayLog.put("setClientUser", user);
  }

  @Override
  public synchronized String getClientUser()
    throws SQLException
  {
    return this.clientUser;
  }

  /**
   * Same flow as setClientApplicationName, using applyClientAccountingInfo.
   */
  @Override
  public synchronized void setClientAccountingInfo(String info)
    throws SQLException
  {
    if ((this.implConnection == null) || 
      (this.implConnection.isolationLevel == 1))
    {
      throw this.exceptions.createException(6009);
    }
    if (info == null) {
      String[] args = { "ExtConnection.setClientAccountingInfo" };
      throw this.exceptions.createExceptionWithArgsOnly(6069, args);
    }
    if (info.compareTo(this.clientAcctInfo) == 0) {
      return;
    }
    String currentAcctInfo = "";
    String translated = null;
    try {
      translated = this.implConnection.applyClientAccountingInfo(info);
    }
    catch (SQLException sqlex)
    {
      if (attemptFailover(sqlex)) {
        replayFailoverLog(null);

        translated = this.implConnection.applyClientAccountingInfo(info);
      }
      else
      {
        throw sqlex;
      }
    }

    if (!translated.equals(info)) {
      this.warnings.add(6100);
    }
    this.clientAcctInfo = translated;
    if ((this.failoverMode != 0) && 
      (!this.replaying))
      this.replayLog.put("setClientAccountingInfo", info);
  }

  @Override
  public synchronized String getClientAccountingInfo()
    throws SQLException
  {
    return this.clientAcctInfo;
  }

  @Override
  public void setAccountingInfo(String info)
    throws SQLException
  {
    setClientAccountingInfo(info);
  }

  @Override
  public String getAccountingInfo()
    throws SQLException
  {
    return getClientAccountingInfo();
  }

  /**
   * Same flow as setClientApplicationName, using applyClientProgramID.
   */
  @Override
  public synchronized void setClientProgramID(String id)
    throws SQLException
  {
    if ((this.implConnection == null) || 
      (this.implConnection.isolationLevel == 1))
    {
      throw this.exceptions.createException(6009);
    }
    if (id == null) {
      String[] args = { "ExtConnection.setClientProgramID" };
      throw this.exceptions.createExceptionWithArgsOnly(6069, args);
    }
    if (id.compareTo(this.clientProgramID) == 0) {
      return;
    }
    String currentAcctInfo = "";
    String translated = null;
    try {
      translated = this.implConnection.applyClientProgramID(id);
    }
    catch (SQLException sqlex)
    {
      if (attemptFailover(sqlex)) {
        replayFailoverLog(null);

        translated = this.implConnection.applyClientProgramID(id);
      }
      else
      {
        throw sqlex;
      }
    }

    if (!translated.equals(id)) {
      this.warnings.add(6100);
    }
    this.clientProgramID = translated;
    if ((this.failoverMode != 0) && 
      (!this.replaying))
      this.replayLog.put("setClientProgramID", id);
  }

  @Override
  public synchronized String getClientProgramID()
    throws SQLException
  {
    return this.clientProgramID;
  }

  @Override
  public void setProgramID(String id)
    throws SQLException
  {
    setClientProgramID(id);
  }

  @Override
  public String getProgramID()
    throws SQLException
  {
    return getClientProgramID();
  }

  /**
   * The first call fetches the user from implConnection and also records it as initialUser, the
   * user that resetUser switches back to.
   */
  @Override
  public synchronized String getCurrentUser()
    throws SQLException
  {
    if (this.currentUser == null) {
      this.currentUser = this.implConnection.getCurrentUser();
      this.initialUser = this.currentUser;
    }
    return this.currentUser;
  }

  @Override
  public synchronized void setCurrentUser(String user)
    throws SQLException
  {
    setCurrentUser(user, null);
  }

  /**
   * Needs reauthentication support (else 6119) and a non-null user (else 6069); switching fails
   * with 6124 while a transaction is started. currentUser is re-read in finally, even when the
   * switch fails, so it follows the server. The user and hints are logged together under
   * setCurrentUser2.
   */
  @Override
  public synchronized void setCurrentUser(String user, Properties securityHints)
    throws SQLException
  {
    if (supportsReauthentication())
    {
      if (user == null) {
        String[] args = { "ExtConnection.setCurrentUser" };
        throw this.exceptions.createExceptionWithArgsOnly(6069, args);
      }

      if (this.currentUser == null) {
        this.currentUser = this.implConnection.getCurrentUser();
        this.initialUser = this.currentUser;
      }
      if (user.equals(this.currentUser)) {
        return;
      }

      if (this.transactionStarted) {
        String[] args2 = { "setCurrentUser" };
        throw this.exceptions.createExceptionWithArgsOnly(6124, args2);
      }

      try {
        this.implConnection.setCurrentUser(user, securityHints);
      }
      catch (SQLException sqlex)
      {
        if (attemptFailover(sqlex)) {
          replayFailoverLog(null);
          this.implConnection.setCurrentUser(user, securityHints);
        }
        else
        {
          throw sqlex;
        }
      } finally {
        try {
          this.currentUser = this.implConnection.getCurrentUser();
        }
        catch (SQLException sqlex)
        {
          if (attemptFailover(sqlex))
          {
            replayFailoverLog(null);
            this.currentUser = this.implConnection.getCurrentUser();
          }
          else
          {
            throw sqlex;
          }
        }
      }

      if ((this.failoverMode != 0) && 
        (!this.replaying)) {
        Object[] vector = new Object[2];
        vector[0] = new String(user);
        vector[1] = securityHints;
        this.replayLog.put("setCurrentUser2", vector);
      }
    }
    else {
      throw this.exceptions.createException(6119);
    }
  }

  @Override
  public synchronized void setCurrentUser(Subject subject)
    throws SQLException
  {
    setCurrentUser(subject, null);
  }

  /**
   * Needs exactly one principal, else 6120. For an X.500 principal the user is the text between
   * CN= or cn= and the next comma, so CN=app1,O=x gives app1; no CN, or CN as the last component,
   * fails with 6134. Other principals use getName as it is.
   */
  @Override
  public synchronized void setCurrentUser(Subject subject, Properties securityHints)
    throws SQLException
  {
    if (supportsReauthentication()) {
      if (subject == null) {
        String[] args = { "ExtConnection.setCurrentUser" };
        throw this.exceptions.createExceptionWithArgsOnly(6069, args);
      }
      Set principals = subject.getPrincipals();
      if (principals.size() != 1) {
        throw this.exceptions.createException(6120);
      }

      Principal principal = (Principal)principals.iterator().next();

      String principalName = principal.getName();
      String user = null;
      if ((principal instanceof X500Principal)) {
        // use the common name part of the distinguished name
        int index = principalName.indexOf("CN=");
        if (index == -1) {
          index = principalName.indexOf("cn=");
        }
        if (index == -1) {
          throw this.exceptions.createException(6134);
        }
        int endIndex = principalName.indexOf(',', index);
        if (endIndex == -1) {
          throw this.exceptions.createException(6134);
        }
        user = principalName.substring(index + 3, endIndex);
      } else {
        user = principalName;
      }
      setCurrentUser(user, securityHints); } else {
      throw this.exceptions.createException(6119);
    }
  }

  /**
   * Acts only when the current user differs from initialUser and no transaction is started.
   * currentUser is re-read in the inner finally, so it is refreshed even when resetUser fails; a
   * failover error ends after replay without rethrowing.
   */
  @Override
  public synchronized void resetUser()
    throws SQLException
  {
    if (supportsReauthentication()) {
      if ((this.currentUser != null) && 
        (!this.currentUser.equals(this.initialUser))) {
        if (this.transactionStarted) {
          String[] args = { "resetUser" };
          throw this.exceptions.createExceptionWithArgsOnly(6124, args);
        }

        try
        {
          try
          {
            this.implConnection.resetUser();
          } finally {
            this.currentUser = this.implConnection.getCurrentUser();
          }
        }
        catch (SQLException sqlex)
        {
          if (attemptFailover(sqlex)) {
            replayFailoverLog(null);
          }
          else {
            throw sqlex;
          }
        }
      }
    }
    else {
      throw this.exceptions.createException(6119);
    }
  }

  @Override
  public synchronized boolean supportsReauthentication()
    throws SQLException
  {
    return this.implConnection.supportsReauthentication();
  }

  /**
   * Support is read from metadata once; only turning autocommit off is refused, with 6113 and
   * state HYC00.
   */
  final void checkTransactionSupport(boolean autoCommit)
    throws SQLException
  {
    if (this.transactionSupport == -1) {
      this.transactionSupport = (getMetaData().supportsTransactions() ? 1 : 0);
    }

    if ((!autoCommit) && (this.transactionSupport == 0))
      throw this.exceptions.createExceptionWithText(6113, "HYC00");
  }

  /**
   * Builds an empty-result select over the target table of an INSERT statement,
   * or returns null when the statement is not an INSERT.
   */
  protected String buildMetadataQuery(String sql, String cols)
    throws SQLException
  {
    CharClassifier classifier = new CharClassifier();
    Object o = null;
    String tableName = null;
    boolean foundInsert = false;
    classifier.setInput(sql, '\'', '"');
    Token token = classifier.nextToken();
    // Scans until a token of type 6 or 11. The first type 9 token must read insert or the scan
    // stops with no table. Type 17 tokens are then skipped, an optional into is consumed the same
    // way, and the next token starts the name; every later token is appended until a type 9 token
    // reading values.
    while ((token.type != 6) && (token.type != 11)) {
      if (!foundInsert) {
        if (token.type == 9) {
          if (!token.value.toLowerCase().equals("insert")) {
            break;
          }
          Token next;
          for (next = classifier.nextToken(); next.type == 17; next = classifier.nextToken()) {
          }
          if (next.value.toLowerCase().equals("into")) {
            for (next = classifier.nextToken(); next.type == 17; next = classifier.nextToken()) {
            }
          }
          foundInsert = true;
          tableName = next.value;
        }
        token = classifier.nextToken();
        continue;
      }
      if ((token.type == 9) && (token.value.toLowerCase().equals("values"))) {
        break;
      }
      tableName = tableName + token.value;
      token = classifier.nextToken();
    }
    // The where 0=1 select returns no rows but still gives result set metadata for the target
    // columns.
    if ((tableName != null) && (tableName.length() != 0)) {
      return "select " + cols + " from " + tableName + " where 0=1";
    }
    return null;
  }

  /**
   * Runs the empty select with * and maps each 1-based index to a column name and descriptor in
   * order. An index above the column count stops the loop and, once the result set and statement
   * are closed, fails with 6069. For a non-insert statement it returns without filling columns, so
   * their entries stay null.
   */
  protected void collectGeneratedKeyColumnsByIndex(String sql, int[] indexes, String[] columns, ColumnDescriptors colInfo)
    throws SQLException
  {
    String metadataQuery = buildMetadataQuery(sql, "*");

    if (metadataQuery == null) {
      return;
    }
    BaseStatement stmt = null;
    ResultSet metaDataRS = null;
    boolean badIndexes = false;
    try {
      stmt = DriverFactory.creator.createStatement(this, 1003, 1007, this.implConnection
        .getCurrentHoldability());
      metaDataRS = stmt.executeQuery(metadataQuery);

      ResultMeta md = (ResultMeta)metaDataRS.getMetaData();
      if (md != null) {
        int totalColumns = md.getColumnCount();
        int indexesLength = indexes.length;
        for (int i = 0; i < indexesLength; i++) {
          if (indexes[i] > totalColumns) {
            badIndexes = true;
            break;
          }
          columns[i] = md.getColumnName(indexes[i]);
          colInfo.add(md.columns.getColumn(indexes[i]));
        }
      }
    } finally {
      if (metaDataRS != null) metaDataRS.close();
      if (stmt != null) stmt.close();
    }
    if (badIndexes) {
      String[] args = { "Connection.prepareStatement(String, int[])" };

      throw this.exceptions.createExceptionWithArgsOnly(6069, args);
    }
  }

  /**
   * Joins the names with commas, so id and code give id,code, and adds the first N column
   * descriptors of the empty select, which are the named columns in the same order.
   */
  protected void collectGeneratedKeyColumnsByName(String sql, String[] columnNames, ColumnDescriptors columnInfo)
    throws SQLException
  {
    String columnsClause = columnNames[0];
    for (int i = 1; i < columnNames.length; 
      i++) columnsClause = columnsClause + "," + columnNames[i];
    String metadataQuery = buildMetadataQuery(sql, columnsClause);

    if (metadataQuery == null)
    {
      return;
    }
    BaseStatement stmt = null;
    ResultSet metaDataRS = null;
    try {
      stmt = DriverFactory.creator.createStatement(this, 1003, 1007, this.implConnection
        .getCurrentHoldability());
      metaDataRS = stmt.executeQuery(metadataQuery);
      ResultMeta md = (ResultMeta)metaDataRS.getMetaData();
      if (md != null) {
        int totalColumns = md.getColumnCount();
        int namesLength = columnNames.length;
        for (int i = 1; i <= namesLength; i++)
          columnInfo.add(md.columns.getColumn(i));
      }
    }
    finally {
      if (metaDataRS != null) metaDataRS.close();
      if (stmt != null) stmt.close();
    }
  }

  /**
   * Puts the five client fields into a new Properties and passes it to
   * implConnection.setAttributes before returning it.
   */
  @Override
  public synchronized Properties getClientInfo()
    throws SQLException
  {
    if ((this.implConnection == null) || 
      (this.implConnection.isolationLevel == 1))
    {
      throw this.exceptions.createException(6009);
    }

    Properties props = new Properties();
    props.put("AccountingInfo", this.clientAcctInfo);
    props.put("ApplicationName", this.clientAppName);
    props.put("ClientHostName", this.clientHostName);
    props.put("ClientUser", this.clientUser);
    props.put("ProgramID", this.clientProgramID);

    this.implConnection.setAttributes(props);

    return props;
  }

  @Override
  public synchronized String getClientInfo(String name)
    throws SQLException
  {
    if ((this.implConnection == null) || 
      (this.implConnection.isolationLevel == 1))
    {
      throw this.exceptions.createException(6009);
    }
    return (String)getAttribute(name);
  }

  /**
   * Applies each name in turn; the first failure stops the loop and reports only that name, while
   * names applied earlier stay applied.
   */
  @Override
  public synchronized void setClientInfo(Properties clientInfo)
    throws SQLClientInfoException
  {
    if (clientInfo != null) {
      String name = "";
      Enumeration properties = clientInfo.propertyNames();
      while (properties.hasMoreElements()) {
        name = (String)properties.nextElement();
        setClientInfo(name, clientInfo.getProperty(name));
      }
    }
  }

  /**
   * Any SQLException becomes SQLClientInfoException with the name mapped to status 0, which
   * toClientInfoStatus turns into REASON_UNKNOWN. On success, warning 6123 naming the property is
   * added every time.
   */
  @Override
  public synchronized void setClientInfo(String name, String value)
    throws SQLClientInfoException
  {
    try
    {
      if (this.implConnection == null) {
        throw this.exceptions.createException(6009);
      }
      setAttribute(name, value);
    } catch (SQLException ex) {
      Map exceptions = new HashMap();
      exceptions.put(name, new Integer(0));
      throw createClientInfoException(ex.getMessage(), exceptions);
    }

    String[] args = { name };
    this.warnings.addWithArgs(6123, args);
  }

  /**
   * Converts each integer status in rawMap to its ClientInfoStatus through toClientInfoStatus.
   */
  public static SQLClientInfoException createClientInfoException(String reason, Map rawMap)
  {
    HashMap failedPropertiesMap = new HashMap(rawMap.size());
    Iterator it = rawMap.keySet().iterator();
    while (it.hasNext()) {
      String key = (String)it.next();
      Integer status = (Integer)rawMap.get(key);
      failedPropertiesMap.put(key, toClientInfoStatus(status
        .intValue()));
    }
    return new SQLClientInfoException(reason, failedPropertiesMap);
  }
  /**
   * 1, 2 and 3 map to unknown property, invalid value and truncated value; any other number, 0
   * included, maps to REASON_UNKNOWN.
   */
  public static ClientInfoStatus toClientInfoStatus(int status) {
    switch (status) {
    case 1:
      return ClientInfoStatus.REASON_UNKNOWN_PROPERTY;
    case 2:
      return ClientInfoStatus.REASON_VALUE_INVALID;
    case 3:
      return ClientInfoStatus.REASON_VALUE_TRUNCATED;
    }
    return ClientInfoStatus.REASON_UNKNOWN;
  }

  /**
   * A negative timeout fails with 6069. A closed connection or status value 1 gives false without
   * throwing, status value 2 runs the connectivity probe with the timeout, and any other status
   * counts as valid.
   */
  @Override
  public final boolean isValid(int timeout)
    throws SQLException
  {
    if (timeout < 0) {
      String[] args = { "Connection.isValid" };
      throw this.exceptions.createExceptionWithArgsOnly(6069, args);
    }

    boolean valid = this.implConnection != null;
    if (!valid) return valid;
    synchronized (this) {
      switch (this.implConnection.isolationLevel) {
      case 1:
        valid = false;
        break;
      case 2:
        valid = this.implConnection.checkConnectivity(timeout);
      }
    }

    return valid;
  }

  @Override
  public ExtStatementPoolMonitor getStatementPoolMonitor() throws SQLException
  {
    if ((this.implConnection == null) || 
      (this.implConnection.isolationLevel == 1))
    {
      throw this.exceptions.createException(6009);
    }
    // Null when no statement pool was configured.
    return this.statementPoolMonitor; }

  /**
   * Applies defaultNetworkTimeout after each successful open. A positive value has 5 added before
   * reaching implConnection, as setNetworkTimeout does, so 30 is stored as 35. Zero, negative or
   * non-numeric values add warning 6183; an implementation without socket timeouts adds 6188; a
   * failing set becomes a warning instead of an exception.
   */
  private void configureNetworkTimeout(AbstractConnectionImpl implConnection)
  {
    String operation = "defaultNetworkTimeout";
    String value = this.connectionProperties.get(operation);
    if (value != null) {
      if (implConnection.supportsSocketTimeout()) {
        try {
          int networkTimeoutValue = Integer.parseInt(value);
          if (networkTimeoutValue > 0) {
            try
            {
              networkTimeoutValue += 5;
              implConnection.setNetworkTimeout(networkTimeoutValue);

              this.networkTimeout = networkTimeoutValue;
            } catch (Exception ex) {
              SQLException sqlex = this.exceptions.mapException(ex);
              this.warnings.addSQLException(sqlex);
            }
          } else {
            String[] args = { "'" + operation + "'" };
            this.warnings.addWithArgs(6183, args);
          }
        }
        catch (Exception ex) {
          String[] args = { "'" + operation + "'" };
          this.warnings.addWithArgs(6183, args);
        }
      } else {
        this.warnings.add(6188);
      }
    }
  }

  /**
   * Makes connectionAttempts passes over the server list, the first starting at serverIndex. Each
   * non-null entry is installed in implConnection, which gets status value 2 and is opened. On
   * success, earlier failures become warnings plus 6141 naming the working server. A failure with
   * an 08 state is chained and the search moves on; any other failure is thrown at once.
   */
  private void connectToServers(AbstractConnectionImpl implConnection)
    throws SQLException
  {
    SQLException exception = null;
    SQLException connectionFailure = null;
    Object o = null;
    int startIndex = this.serverIndex;

    for (int i = 0; i < this.connectionAttempts; i++) {
      boolean serverUnknown = false;
      int serverArraySize;   

      // With altServerList and failover on, the count comes from altServerList, but every attempt
      // reads serverList entry 0.
      if ((this.altServerList != null) && (this.failoverMode != 0)) {
        serverArraySize = this.altServerList.size();
      }
      else {
        serverArraySize = this.serverList.size();
      }
      this.zookeeperDiscovery = Boolean.valueOf(this.connectionProperties.get("zookeeperDiscovery"));
      for (int j = startIndex; j < serverArraySize; j++) {
        // serverIndex is one past j, so a success on j leaves serverIndex - 1 pointing at the
        // connected entry.
        this.serverIndex = (j + 1);
        BaseConnectionProperties connectionPropertiesLocal;
        if ((this.altServerList != null) && (this.failoverMode != 0))
          connectionPropertiesLocal = (BaseConnectionProperties)this.serverList.get(0);
        else
          connectionPropertiesLocal = (BaseConnectionProperties)this.serverList.get(j);
        if (connectionPropertiesLocal == null) {
          continue;
        }

        try
        {
          // A timed login can cancel the search; the method then returns without opening and
          // without throwing.
          if (isCancelled()) {
            return;
          }

          implConnection.connectionProperties = connectionPropertiesLocal;
          implConnection.setIsolationLevel(2);

          com.ibm.fluidquery.googlebigqueryutil.logging.JitLogApi logger = implConnection.getLogger();
          if (logger.isConfig()) {
            openWithLogging(logger, implConnection);
          }
          else {
            implConnection.open();
          }
          configureNetworkTimeout(implConnection);

          // Earlier failures of this search are kept as warnings even though a server finally
          // connected.
          while (exception != null) {
            this.warnings.addSQLException(exception);
            exception = exception.getNextException();
          }

          if (connectionFailure != null) {
            String[] args = { connectionPropertiesLocal.get("servername"), 
              connectionPropertiesLocal
              .get("portnumber"), 
              implConnection.getDatabaseName() };

            this.warnings.addWithArgsAndState(6141, args, 
              "01000");
          }
          return;
        } catch (SQLException sqlex) {
          // After a failure the loop bound is re-read from serverList.
          serverArraySize = this.serverList.size();

          String[] args = { connectionPropertiesLocal.get("servername") };
          com.ibm.fluidquery.googlebigqueryutil.ConversionException cex = new com.ibm.fluidquery.googlebigqueryutil.ConversionException(1021, args);
          String cexString = cex.getMessage();
          // A failure whose message contains the text of conversion message 1021 for this server
          // sets serverUnknown and nulls its entry, so later passes skip it.
          if (sqlex.getSQLState().startsWith("08")) {
            // an unknown server is removed from the list
            if (sqlex.getMessage().indexOf(cexString) != -1) {
              serverUnknown = true;
              if ((this.altServerList != null) && (this.failoverMode != 0))
                this.altServerList.set(j, null);
              else
                this.serverList.set(j, null);
            }

            // exception keeps the first failure as chain head and connectionFailure tracks the
            // tail, so all failures are chained in the order they happened.
            if (exception == null)
              exception = sqlex;
            if (connectionFailure != null)
              connectionFailure.setNextException(sqlex);
            connectionFailure = sqlex;
          }
          else {
            throw sqlex;
          }
        }
      }
      // A pass that saw any unknown server with a list size of 1 fails at once, with no further
      // passes.
      if ((serverUnknown) && (serverArraySize == 1))
      {
        throw exception;
      }
      // With a non-null list buildServerList only reshuffles when load balancing is on, so each
      // retry pass may try servers in a new order.
      this.serverList = buildServerList(this.serverList, this.connectionProperties, this.alternateServers, this.loadBalancing);

      startIndex = 0;
      this.serverIndex = 0;
      if (this.connectionRetryDelay > 0) {
        try {
          // connectionRetryDelay is in seconds: 2 sleeps 2000 ms. An interrupt only ends the sleep
          // early.
          Thread.sleep(this.connectionRetryDelay * 1000);
        } catch (InterruptedException e) {
        }
      }
    }
    // When every pass fails with alternates configured, 6142 with state 08S01 heads the chain of
    // individual failures.
    if ((this.alternateServers != null) && (this.alternateServers.length() > 0))
    {
      String[] args2 = { this.alternateServers };
      SQLException alternateException = this.exceptions.createExceptionWithArgs(6142, args2, "08S01");

      alternateException.setNextException(exception);
      exception = alternateException;
    }
    throw exception;
  }

  /**
   * Wraps open with CONFIG-level enter and exit records; the exit record is written in finally, so
   * a failure logs success false before the exception goes on. connId uses the hash of
   * this.implConnection, which differs from the parameter while a spare is being opened.
   */
  void openWithLogging(com.ibm.fluidquery.googlebigqueryutil.logging.JitLogApi logger, AbstractConnectionImpl implConnection)
    throws SQLException
  {
    boolean success = false;
    logger.enter()
      .appendField("connId", Integer.valueOf(this.implConnection.hashCode()))
      .appendBoolean("autoGeneratedKeysRequested", this.returnGeneratedKeys).appendString("currentCatalog", this.currentCatalog)
      .appendField("connectionStatus", Integer.valueOf(implConnection.isolationLevel)).appendBoolean("readOnlyMode", implConnection.readOnly)
      .appendString("databaseName", implConnection.getDatabaseName()).log(java.util.logging.Level.CONFIG, "BaseConnection.open");
    try {
      implConnection.open();
      success = true;
    } finally {
      logger.exit().appendField("connId", Integer.valueOf(this.implConnection.hashCode())).appendBoolean("success", success)
        .appendField("connectionStatus", Integer.valueOf(implConnection.isolationLevel)).appendBoolean("readOnlyMode", implConnection.readOnly)
        .appendString("databaseName", implConnection.getDatabaseName()).log(java.util.logging.Level.CONFIG, "BaseConnection.open");
    }
  }

  /**
   * Builds a fresh implementation for the same driver name, sharing this connection's properties,
   * warnings and exceptions, and connects it with the same server search.
   */
  AbstractConnectionImpl createFailoverConnection()
    throws SQLException
  {
    AbstractConnectionImpl failoverConnection = DriverFactory.loadConnectionImpl(this.driverName);
    failoverConnection.initialize(this, this.connectionProperties, this.warnings, this.exceptions, this.debug);
    connectToServers(failoverConnection);
    return failoverConnection;
  }

  /**
   * Creates and connects the spare; when implConnection is null, the spare is also installed as
   * implConnection before connecting.
   */
  public void openAlternateConnection()
    throws SQLException
  {
    this.alternateConnection = DriverFactory.loadConnectionImpl(this.driverName);
    this.alternateConnection.initialize(this, this.connectionProperties, this.warnings, this.exceptions, this.debug);

    if (this.implConnection == null) {
      this.implConnection = this.alternateConnection;
    }
    connectToServers(this.alternateConnection);
  }

  /**
   * Returns false, leaving the caller to rethrow, unless failover is on and the state starts with
   * 08. Otherwise it opens a spare if there is none, swaps it in, clears cached catalog and client
   * info with currentUser set to empty rather than null, resets state, reruns the initialization
   * string and applies client info. A failure there becomes 6144 with state 08S01 and the cause
   * chained.
   */
  boolean attemptFailover(SQLException sqlex)
    throws SQLException
  {
    if ((this.failoverMode != 0) && (sqlex.getSQLState() != null) && (sqlex.getSQLState().startsWith("08")))
    {
      try
      {
        if (this.alternateConnection == null) {
          openAlternateConnection();
        }
        this.implConnection = this.alternateConnection;
        this.alternateConnection = null;
        this.currentCatalog = null;
        this.currentUser = "";

        this.clientAppName = "";
        this.clientHostName = "";
        this.clientUser = "";
        this.clientAcctInfo = "";
        this.clientProgramID = "";
        this.implConnection.resetState();
        executeInitializationString();

        this.implConnection.applyClientInfoProperties();
      }
      catch (SQLException ex) {
        String[] args = { this.alternateServers };
        SQLException sqlex2 = this.exceptions.createExceptionWithArgs(6144, args, "08S01");
        sqlex2.setNextException(ex);
        throw sqlex2;
      }
      return true;
    }
    return false;
  }

  /**
   * Runs after attemptFailover. Refreshes metadata, walks replayLog in insertion order, rebinds
   * tracked statements and replays setter calls with replaying set, then attaches failover errors.
   * A replay failure marks every tracked statement with 6143, closes this connection and throws;
   * stmt, when given, has its pending exception thrown.
   */
  void replayFailoverLog(BaseStatement stmt)
    throws SQLException
  {
    this.replaying = true;
    String currentServer = this.implConnection.connectionProperties.get("serverName");
    String currentPort = this.implConnection.connectionProperties.get("portNumber");
    String currentDatabase = this.implConnection.getDatabaseName();

    boolean autoRepositionAll = false;

    // dataSource is cleared and the cache rebuilt against the new implementation while the same
    // metaData object is kept.
    if (this.metaData != null) {
      this.metaData.dataSource = null;
      MetaDataCache mdc = this.implConnection.createImplDatabaseMetaData();
      mdc.initialize(this);
      this.metaData.init(this, mdc);
    }
    try
    {
      for (Iterator it = this.replayLog.entrySet().iterator(); it.hasNext();) {
        Map.Entry mapEntry = (Map.Entry)it.next();
        String action = (String)mapEntry.getKey();

        // Keys starting with CS rebind a statement to the new connection and replay its settings.
        // autoRepositionAll reflects only the latest CS entry, which governs the EX entries after
        // it. When repositioning is not possible, prepared statements and stmt itself get 6139
        // naming their SQL.
        if (action.startsWith("CS")) {
          BaseStatement failedStmt = (BaseStatement)mapEntry.getValue();
          try {
            if ((failedStmt == null) || (failedStmt.delegate == null)) continue;
            failedStmt.pendingException = null;
            failedStmt.pendingExceptionThrown = false;
            failedStmt.delegate.setConnection(this.implConnection);
            failedStmt.replayPendingSettings();

            failedStmt.failoverState = failedStmt.state;
            failedStmt.removeOpenResultsForReplay();
            if ((failedStmt.delegate.currentQuery != null) && 
              (failedStmt.delegate.currentQuery.isRepositionable(this.implConnection.repositionMode)))
            {
              autoRepositionAll = true;
            }
            else
            {
              autoRepositionAll = false;
            }
            if ((!autoRepositionAll) && ((
              ((failedStmt instanceof BasePreparedStatement)) || (failedStmt == stmt))))
            {
              String[] args2 = new String[1];
              if (failedStmt.delegate.currentQuery != null)
                args2[0] = failedStmt.delegate.currentQuery.getSqlText();
              else
                args2[0] = null;
              failedStmt.pendingException = this.exceptions.createExceptionWithArgsOnly(6139, args2);
            }
          }
          catch (SQLException ex)
          {
            if (failedStmt.pendingException != null) {
              ex.setNextException(failedStmt.pendingException);
            }
            // With granularity 0 the error stays on the statement and the replay goes on, wrapped
            // in 6138 with state 40001 when failoverMode is not 1 and autocommit is on; any other
            // granularity stops the replay by rethrowing.
            if (this.failoverGranularity == 0) {
              if ((this.failoverMode != 1) && (this.autoCommit)) {
                String[] args = { currentServer, currentPort, 
                  currentDatabase };

                SQLException failoverException = this.exceptions.createExceptionWithArgs(6138, args, "40001");

                failoverException.setNextException(ex);
                failedStmt.pendingException = failoverException;
              } else {
                failedStmt.pendingException = ex;
              }
            } else {
              failedStmt.pendingException = ex;

              throw ex;
            }

          }

        }
        else if (action.startsWith("EX")) {
          BaseStatement failedStmt = (BaseStatement)mapEntry.getValue();
          if ((failedStmt == null) || (failedStmt.delegate == null)) continue;
          // Keys starting with EX replay an execution only in mode 2 with autocommit on, no
          // pending error and repositioning possible; a clean run then repositions the result set
          // and adds warning 6140 naming the new server.
          if ((this.failoverMode == 2) && (failedStmt.pendingException == null) && 
            (this.autoCommit) && (autoRepositionAll)) {
            try {
              failedStmt.replayFailoverExecution();
            } catch (SQLException ex) {
              // Any granularity other than 0 stops the whole replay on an execution failure.
              if (this.failoverGranularity != 0) {
                failedStmt.pendingException = ex;

                throw ex;
              }
              if ((this.failoverMode != 1) && (this.autoCommit)) {
                String[] args2 = { currentServer, currentPort, 
                  currentDatabase };

                SQLException failoverException = this.exceptions.createExceptionWithArgs(6138, args2, "40001");

                failoverException.setNextException(ex);
                failedStmt.pendingException = failoverException;
              }
              else {
                failedStmt.pendingException = ex;
              }
            }

            if (failedStmt.pendingException == null) {
              try {
                failedStmt.repositionResultSet();
              } catch (SQLException ex) {
                // Repositioning failures under granularity 0 or 1 become 6145 with state 40003 and
                // the replay goes on; granularity 2 or 3 stop it.
                if ((this.failoverGranularity == 0) || (this.failoverGranularity == 1))
                {
                  String[] args2 = { currentServer, currentPort, 
                    currentDatabase };

                  SQLException repositionException = this.exceptions.createExceptionWithArgs(6145, args2, "40003");

                  repositionException.setNextException(ex);
                  failedStmt.pendingException = repositionException;
                }
                else {
                  failedStmt.pendingException = ex;

                  throw ex;
                }
              }
            }
            if (failedStmt.pendingException == null) {
              String[] args2 = { currentServer, currentPort, 
                currentDatabase };

              failedStmt.warnings.addWithArgsAndState(6140, args2, "01000");
            }
          }
        } else if (action.equals("setAutoCommit")) {
          // Setter entries call the public setters again on the new connection, with all their
          // normal checks; replaying keeps them out of the log.
          setAutoCommit(((Boolean)mapEntry.getValue()).booleanValue());
        } else if (action.equals("setCatalog")) {
          setCatalog((String)mapEntry.getValue());
        } else if (action.equals("setHoldability")) {
          setHoldability(((Integer)mapEntry.getValue()).intValue());
        } else if (action.equals("setReadOnly")) {
          setReadOnly(((Boolean)mapEntry.getValue()).booleanValue());
        } else if (action.equals("setTransactionIsolation")) {
          setTransactionIsolation(((Integer)mapEntry.getValue()).intValue());
        }
        else if (action.equals("setClientAccountingInfo"))
          setClientAccountingInfo((String)mapEntry.getValue());
        else if (action.equals("setClientApplicationName"))
          setClientApplicationName((String)mapEntry.getValue());
        else if (action.equals("setClientHostName"))
          setClientHostName((String)mapEntry.getValue());
        else if (action.equals("setClientUser"))
          setClientUser((String)mapEntry.getValue());
        else if (action.equals("setCurrentUser2")) {
          Object[] vector = (Object[])mapEntry.getValue();
          setCurrentUser((String)vector[0], (Properties)vector[1]);
        }
        else if (action.equals("setClientProgramID"))
          setClientProgramID((String)mapEntry.getValue());
        else if (action.equals("setAttribute")) {
          Object[] vector = (Object[])mapEntry.getValue();
          setAttribute((String)vector[0], vector[1]);
        }
      }
    }
    catch (SQLException replayException)
    {
      // Every tracked statement gets 6143 placed in front of any existing pending error.
      if (this.failoverStatements != null) {
        int size = this.failoverStatements.size();
        for (int i = 0; i < size; i++) {
          // The elements are cast to BaseStatement, so failoverStatements must only hold
          // BaseStatement objects.
          BaseStatement s = (BaseStatement)this.failoverStatements.get(i);
          String[] args2 = { this.alternateServers };
          SQLException failoverException = this.exceptions.createExceptionWithArgs(6143, args2, "08S01");

          if (s.pendingException == null)
          {
            s.pendingException = failoverException;
          } else {
            failoverException.setNextException(s.pendingException);
            s.pendingException = failoverException;
          }
        }
      }
      // The connection is closed, then the caller gets stmt's pending error or a new 6143 with
      // state 08S01.
      close();

      if (stmt != null) {
        stmt.pendingExceptionThrown = true;
        throw stmt.pendingException;
      }
      String[] args2 = { this.alternateServers };
      throw this.exceptions.createExceptionWithArgs(6143, args2, "08S01");
    }
    finally
    {
      // replaying is cleared in finally, so later setters log again even after a failed replay.
      this.replaying = false;
    }
    
    // In extended mode or with autocommit off, every tracked statement gets 6138 with state 40001
    // placed in front of any existing pending error.
    if (((this.failoverMode == 1) || (!this.autoCommit)) && 
      (this.failoverStatements != null)) {
      int size = this.failoverStatements.size();
      for (int i = 0; i < size; i++) {
        BaseStatement s = (BaseStatement)this.failoverStatements.get(i);
        String[] args2 = { currentServer, currentPort, currentDatabase };

        SQLException failoverException = this.exceptions.createExceptionWithArgs(6138, args2, "40001");

        if (s.pendingException == null)
        {
          s.pendingException = failoverException;
        } else {
          failoverException.setNextException(s.pendingException);
          s.pendingException = failoverException;
        }
      }
    }

    // Savepoint state is dropped when autocommit is off; validateSavepoint creates a new manager
    // on the next savepoint call.
    if ((!this.autoCommit) && (this.savepointManager != null)) {
      this.savepointManager.remove();
      this.savepointManager = null;
    }

    // The new connection is treated as being in manual mode, so the next syncTransactionState
    // applies the mode that matches autoCommit.
    this.manualTransactionMode = true;
    if ((stmt != null) && (stmt.pendingException != null)) {
      stmt.pendingExceptionThrown = true;
      throw stmt.pendingException;
    }
  }

  public int getFailoverMode()
  {
    return this.failoverMode;
  }

  public void setFailoverMode(int i)
  {
    this.failoverMode = i;
  }

  /**
   * Only 0 and 1 change the flag; any other value leaves it as it is.
   */
  public void setFailoverPreconnect(int i) {
    if (i == 0)
      this.failoverPreconnect = false;
    else if (i == 1)
      this.failoverPreconnect = true;
  }

  public ArrayList getAltServerList()
  {
    return this.altServerList;
  }

  public void setAltServerList(ArrayList altServerList) {
    this.altServerList = altServerList;
  }

  /**
   * One past the server entry last tried by connectToServers.
   */
  public int getServerIndex()
  {
    return this.serverIndex;
  }

  public boolean getEnableBulkLoad()
  {
    return this.enableBulkLoad;
  }

  public int getBulkLoadBatchSize() {
    return this.bulkLoadBatchSize;
  }

  public int getBulkLoadProtocol() {
    return this.bulkLoadProtocol;
  }

  /**
   * Availability is decided by implConnection.supportsNamedParameters; otherwise the call fails
   * with 6137 naming the method.
   */
  @Override
  public Array createArrayOf(String typeName, Object[] elements)
    throws SQLException
  {
    if (this.implConnection.supportsNamedParameters()) {
      return this.implConnection.createArray(typeName, elements);
    }
    String[] args = { "Connection.createArrayOf(String typeName, Object[] elements)" };

    throw this.exceptions.createExceptionWithArgsOnly(6137, args);
  }

  /**
   * Builds a new blob over a fresh block buffer stream source owned by this connection.
   */
  @Override
  public Blob createBlob()
    throws SQLException
  {
    if ((this.implConnection == null) || 
      (this.implConnection.isolationLevel == 1))
    {
      throw this.exceptions.createException(6009);
    }
    com.ibm.fluidquery.googlebigqueryutil.BlockTempBuffer blockBuffer = new com.ibm.fluidquery.googlebigqueryutil.BlockTempBuffer();
    StreamBlobSource blobSource = new StreamBlobSource(this.exceptions, blockBuffer);

    return new BlobImpl(blobSource, this, this.exceptions);
  }

  /**
   * Same as createBlob but with a reader-based clob source.
   */
  @Override
  public Clob createClob()
    throws SQLException
  {
    if ((this.implConnection == null) || 
      (this.implConnection.isolationLevel == 1))
    {
      throw this.exceptions.createException(6009);
    }
    com.ibm.fluidquery.googlebigqueryutil.BlockTempBuffer blockBuffer = new com.ibm.fluidquery.googlebigqueryutil.BlockTempBuffer();
    ReaderClobSource clobSource = new ReaderClobSource(this.exceptions, blockBuffer);

    return new ClobImpl(clobSource, this, this.exceptions);
  }

  /**
   * Availability is decided by implConnection.supportsSavepoints; otherwise the call fails with
   * 6137 naming the method.
   */
  @Override
  public Struct createStruct(String typeName, Object[] attributes)
    throws SQLException
  {
    if (this.implConnection.supportsSavepoints()) {
      return this.implConnection.createStruct(typeName, attributes);
    }
    String[] args = { "Connection.createStruct(String typeName, Object[] attributes)" };

    throw this.exceptions.createExceptionWithArgsOnly(6137, args);
  }

  /**
   * Same check and delegation as createArrayOf.
   */
  @Override
  public Array createArray(String typeName, Object[] elements)
    throws SQLException
  {
    if (this.implConnection.supportsNamedParameters()) {
      return this.implConnection.createArray(typeName, elements);
    }
    String[] args = { "Connection.createArray(String typeName, Object[] elements)" };

    throw this.exceptions.createExceptionWithArgsOnly(6137, args);
  }

  @Override
  public String getCommunicationCharset()
    throws SQLException
  {
    if ((this.implConnection == null) || 
      (this.implConnection.isolationLevel == 1))
    {
      throw this.exceptions.createException(6009);
    }
    return this.implConnection.getCommunicationCharset();
  }

  @Override
  public String getUnicodeCommunicationCharset() throws SQLException {
    if ((this.implConnection == null) || 
      (this.implConnection.isolationLevel == 1))
    {
      throw this.exceptions.createException(6009);
    }
    return this.implConnection.getUnicodeCommunicationCharset();
  }

  /**
   * Undoes the +5 added when setting, so a stored 35 reports 30 and 0 stays 0; fails with 6189
   * without socket timeout support.
   */
  @Override
  public int getNetworkTimeout() throws SQLException {
    if ((this.implConnection == null) || 
      (this.implConnection.isolationLevel == 1))
    {
      throw this.exceptions.createException(6009);
    }
    if (this.implConnection.supportsSocketTimeout()) {
      if (this.networkTimeout == 0) {
        return 0;
      }
      return this.networkTimeout - 5;
    }

    throw this.exceptions.createException(6189);
  }

  /**
   * A negative value fails with 6190 naming it; 0 passes through unchanged and a positive value
   * gets 5 added, so 30 becomes 35 in both implConnection and networkTimeout. Without socket
   * timeout support it fails with 6189.
   */
  @Override
  public void setNetworkTimeout(int networkTimeout)
    throws SQLException
  {
    if ((this.implConnection == null) || 
      (this.implConnection.isolationLevel == 1))
    {
      throw this.exceptions.createException(6009);
    }
    if (this.implConnection.supportsSocketTimeout()) {
      if (networkTimeout < 0) {
        String[] args = { String.valueOf(networkTimeout) };
        throw this.exceptions
          .createExceptionWithArgsOnly(6190, args);
      }

      int implNetworkTimeout = networkTimeout;
      if (0 != implNetworkTimeout) {
        implNetworkTimeout += 5;
      }
      try
      {
        this.implConnection.setNetworkTimeout(implNetworkTimeout);
        this.networkTimeout = implNetworkTimeout;
      } catch (Exception ex) {
        throw this.exceptions.mapException(ex);
      }
    } else {
      throw this.exceptions.createException(6189);
    }
  }

  public String getDriverVersion()
    throws SQLException
  {
    String UNKNOWN_ID = "??";
    String driverVersion = "";
    String buildId = UNKNOWN_ID;
    try
    {
      com.ibm.fluidquery.googlebigqueryutil.PropertiesResource driverProperties = new com.ibm.fluidquery.googlebigqueryutil.PropertiesResource(this.implConnection.getClass(), this.driverName.toLowerCase() + ".properties");

      Properties props = driverProperties.getAsProperties();

      buildId = props.getProperty("buildid", UNKNOWN_ID);
      driverVersion = getComponentVersions();
    }
    catch (com.ibm.fluidquery.googlebigqueryutil.ConversionException ex) {
      throw this.exceptions.mapException(ex);
    }
    return Integer.toString(BaseDatabaseMetaData.readDriverVersionProperty("driverMajorVersion", this)) + "." + 
      Integer.toString(BaseDatabaseMetaData.readDriverVersionProperty("driverMinorVersion", this)) + "." + 
      Integer.toString(BaseDatabaseMetaData.readDriverVersionProperty("servicePackNumber", this)) + "." + 
      buildId + 
      driverVersion;
  }

  /**
   * Builds a suffix of the form (F<base build>.U<util build>) with a leading space from two
   * properties resources, using ?? for a missing build id, so base 6 and util 7 give  (F6.U7);
   * implConnection then turns it into the final text.
   */
  String getComponentVersions()
    throws com.ibm.fluidquery.googlebigqueryutil.ConversionException
  {
    String UNKNOWN_ID = "??";

    com.ibm.fluidquery.googlebigqueryutil.PropertiesResource baseProperties = new com.ibm.fluidquery.googlebigqueryutil.PropertiesResource(getClass(), "base.properties");

    Properties props = baseProperties.getAsProperties();
    String driverBuildId = props.getProperty("buildid", UNKNOWN_ID);

    com.ibm.fluidquery.googlebigqueryutil.PropertiesResource utilProperties = new com.ibm.fluidquery.googlebigqueryutil.PropertiesResource(new com.ibm.fluidquery.googlebigqueryutil.BuildInfo()
      .getClass(), "util.properties");

    props = utilProperties.getAsProperties();
    String componentBuildId = props.getProperty("buildid", UNKNOWN_ID);

    String currentVersion = " (F" + 
      driverBuildId + ".U" + componentBuildId + 
      ")";

    return this.implConnection.getComponentVersions(currentVersion);
  }

  /**
   * Returns what getBatchCounts of implConnection gives, or null once the connection is closed.
   */
  @Override
  public int[] getServerVersionNumbers()
    throws SQLException
  {
    return this.implConnection != null ? this.implConnection.getBatchCounts() : null;
  }

  /**
   * Ignored once the connection is closed.
   */
  @Override
  public void setD2CClientTimeZone(String timeZone)
    throws SQLException
  {
    if (this.implConnection != null)
      this.implConnection.setD2CClientTimeZone(timeZone);
  }

  /**
   * Unlike createClob it only checks for a null implementation, not for status value 1.
   */
  @Override
  public NClob createNClob()
    throws SQLException
  {
    if (this.implConnection == null) {
      throw this.exceptions.createException(6009);
    }
    com.ibm.fluidquery.googlebigqueryutil.BlockTempBuffer blockBuffer = new com.ibm.fluidquery.googlebigqueryutil.BlockTempBuffer();
    ReaderClobSource clobSource = new ReaderClobSource(this.exceptions, blockBuffer);

    return new NClobImpl(clobSource, this, this.exceptions);
  }

  @Override
  public SQLXML createSQLXML()
    throws SQLException
  {
    if (this.implConnection == null) {
      throw this.exceptions.createException(6009);
    }
    return new SqlXmlValue(this.exceptions);
  }

  @Override
  public boolean isWrapperFor(Class<?> iface)
  {
    return WrapperSupport.canCast(iface, this);
  }

  /**
   * Throws with state HY000 when this object cannot be cast to iface, instead of returning null.
   */
  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    T ret = WrapperSupport.castOrNull(iface, this);
    if (ret == null) {
      throw new SQLException("Cannot unwrap object to class " + iface.getCanonicalName(), "HY000");
    }
    return ret;
  }

  /**
   * Uppercase form of the retry count key.
   */
  public static final String CONNECTION_RETRY_COUNT_UPPER = "connectionRetryCount"
    .toUpperCase();
  public static final int STATE_CLOSED = 0;
  public static final int STATE_UNUSED = 1;
  public static final int STATE_OPEN = 2;
  public static final int STATE_ABORTED = 3;

  public static final short NO_LIMIT_SHORT = -1;


  static final String footprint = "$Revision$";

  /**
   * Default statement timeout set by initialize; 0, -1 and positive values pass its checks.
   */
  int queryTimeout;
  public String driverName;
  protected BaseConnectionProperties connectionProperties;
  BaseDriverPropertyInfos driverPropertyInfos = null;
  com.ibm.fluidquery.googlebigqueryutil.AssertUtil debug;
  /**
   * Null once closed or aborted and replaced by the spare during failover; many methods treat null
   * as closed.
   */
  public AbstractConnectionImpl implConnection;
  /**
   * Resolved by connect through resolveLongDataCacheSize, so it is -1, a positive value or the
   * default.
   */
  private int longDataCacheSize;

  // JDBC 4.1: the connection has no current schema of its own, so setSchema is ignored as the
  // interface allows; the network timeout goes through the ExtConnection form.
  @Override
  public void setSchema(String schema) throws SQLException {
  }

  @Override
  public String getSchema() throws SQLException {
    return null;
  }

  /**
   * The executor is not used, and the value gets the same +5 adjustment as the single-argument
   * form.
   */
  @Override
  public void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds) throws SQLException {
    setNetworkTimeout(milliseconds);
  }
}
