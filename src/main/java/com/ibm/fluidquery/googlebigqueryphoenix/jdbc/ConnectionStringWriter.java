/*
 * Turns JDBC connection properties into options for a native Session, opens that Session, and
 * routes transactions, read-only changes and server errors through it. Opening starts in open() or
 * openWithProperties(), which build an HsqlProperties set and call openSession; openSession reads
 * fetch size, transaction, scroll and engine modes, calls Session.open and then drains pending
 * server errors into warnings. The fields session, sessionClosed, transactionMode, scrollableMode
 * and fetchSize are set during opening and read by the later transaction and close calls. Static
 * helpers resolve the schema map into a config file path, quote property values and normalize user
 * names.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.jdbc;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.Session;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.PropertyProvider;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.BatchException;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.Connection2;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.persist.HsqlProperties;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.Result;
import com.ibm.fluidquery.googlebigqueryutil.ConversionException;
import com.ibm.fluidquery.googlebigqueryutil.PropertiesResource;
import com.ibm.fluidquery.googlebigqueryutil.StringUtils;
import com.ibm.fluidquery.googlebigqueryutil.TempFile;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseConnectionProperties;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseData;
import com.ibm.fluidquery.jdbc.googlebigquerybase.MetaDataCache;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseExceptions;
import com.ibm.fluidquery.jdbc.googlebigquerybase.ColumnType;
import com.ibm.fluidquery.jdbc.googlebigquerybase.EscapeTranslator;
import com.ibm.fluidquery.jdbc.googlebigquerybase.AbstractConnectionImpl;
import com.ibm.fluidquery.jdbc.googlebigquerybase.StatementBase;
import com.ibm.fluidquery.jdbc.googlebigquerybase.WarningCollector;

import java.io.File;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Subclasses supply the project id, service account, adapter names and SQL type names; the session
 * lifecycle, transaction modes and exception wrapping are handled here.
 */
public abstract class ConnectionStringWriter extends AbstractConnectionImpl implements PropertyProvider {

    //JDBC URL-connection parameters
    public static final String createDbKey = "createdb";
    /**
     * Lower-case keys read from connectionProperties; openSession copies resultmemoryrows,
     * asyncqueuesize, resultmemorysize, fetchmemorysize and enablestreaming into the session
     * properties under a "cloud" prefix.
     */
    public static final String scrollableResultSetsKey = "enablescrollableresultsets";
    public static final String resultMemoryRowsKey = "resultmemoryrows";
    public static final String queryEvaluationModeKey = "queryevaluationmode";
    public static final String asyncQueueSizeKey = "asyncqueuesize";
    public static final String resultMemorySizeKey = "resultmemorysize";
    public static final String fetchMemorySizeKey = "fetchmemorysize";
    public static final String sqlEngineModeKey = "sqlenginemode";
    public static final String serverPortKey = "serverportnumber";
    public static final String serverHostKey = "serverHostName";
    /**
     * A non-empty persistenceInfo value skips the config file checks in resolveConfigFile and
     * makes openSession set hsqldb.lock_file to false.
     */
    public static final String persistenceInfoKey = "persistenceInfo";
    public static final String persistenceIdKey = "persistenceID";
    public static final String disableFeaturesKey = "disableFeatures";
    public static final String clientTimezoneKey = "clientTimezone";
    public static final String appWorkaroundsKey = "appworkarounds";
    public static final String enableStreamingKey = "enablestreaming";
    public static final String schemaDefinitionKey = "schemadefinition";

    /**
     * Two names for one switch: isRelativeSchemaAllowed reads the schema map name first and uses
     * the schema definition name only when the first is missing or empty.
     */
    public static final String allowRelativeSchemaMapKey = "allowrelativeschemamap";
    public static final String allowRelativeSchemaDefinitionKey = "allowrelativeschemadefinition";

    /**
     * openSession maps these names, compared case-insensitively, to sqlEngineMode 0 (direct), 1
     * (server), 2 (directserial) and 3 (broker); directEngineMode has the same text as directMode.
     */
    public static final String serverMode = "server";
    public static final String directMode = "direct";
    public static final String directSerialMode = "directserial";
    public static final String brokerMode = "broker";
    public static final String directEngineMode = "direct";
    /**
     * Kept as text and parsed back to the int 9001 when openSession supplies the default port.
     */
    public static final String defaultServerPort = Integer.toString(9001);
    public static final String defaultServerHost = "localhost";

    static final int scrollableOff = 1;

    /**
     * Value 3 serves both as the "Full" transaction mode and as the only scrollable mode besides
     * scrollableOff that openSession accepts.
     */
    static final int fullTransactionMode = 3;
    public static final String defaultEmpty = "";
    public static final int defaultFetchLimit     = 100;

    public static final int defaultScrollMode = scrollableOff;
    
    /**
     * Null until openSession succeeds and set back to null by close.
     */
    Session session;

    /**
     * Once true, close returns at once, so repeated closes do not reach the session again.
     */
    boolean sessionClosed;
    private int                  fetchSize;
    private int                  transactionMode;
    private int                  scrollableMode = defaultScrollMode;
    /**
     * Default for the StmtCallLimit property, passed to Session.open as the call limit.
     */
    protected int stmtCallLimit = 0;
    /**
     * Created on first use by getCalendar, or replaced by setTimeZone.
     */
    private              Calendar         calendar;

    private   int           sqlEngineMode;
    
    /**
     * Any SQLException from close is swallowed so finalization never throws.
     */
    @Override
	protected void finalize() {
        try { close(); } catch (SQLException e) {}
    }
    
    /**
     * Builds the logging configuration for the given log file, or null when FINER logging is off.
     */
	public static String buildLogConfig(final String url, final String filename) {
        // The log file is set up first, then a logger is looked up by a fixed prefix plus the
        // file's base name: "/tmp/x.log" gives "datadirect.jdbc.cloud.x.log". At FINER the result
        // is "(log=(generic)...CloudCommonLoggingWriter:datadirect.jdbc.cloud.x.log)", and
        // ";logIS=yes" is added before ")" only when FINEST is also loggable.
        Connection2.initLogFile(url, filename);
        final String nm = new File(filename).getName();
        final String io = "datadirect.jdbc.cloud.";
        final String name = io + nm; // qualified name
        final Logger lg = Logger.getLogger(name);
        if (lg.isLoggable(Level.FINER)) {
            final StringBuilder res = new StringBuilder();
            res.append("(log=(generic)com.ibm.fluidquery.googlebigqueryphoenix.jdbc.CloudCommonLoggingWriter:");
            res.append(name);
            if (lg.isLoggable(Level.FINEST)) res.append(";logIS=yes");
            res.append(")");
            return res.toString();
        }
        return null;
    }
    
    
      @Override
	protected String getCatalog() throws SQLException {
        return defaultEmpty;
    }


      @Override
	public void close() throws SQLException {
        // Repeated calls are no-ops once sessionClosed is set, so finalize can call close again without
        // effect.
        if (sessionClosed) return;
        // Clearing the field after closing means getSession returns null afterwards.
        if (session != null) session.close();
        session = null;
        sessionClosed = true;
    }

      @Override
	public boolean supportsQueryTimeout() {
        return true;
    }

      @Override
	protected boolean enableXlobOnLongVarX() {
        return true;
    }

    /** Optional: supply a meta data instance */
      @Override
	protected MetaDataCache createImplDatabaseMetaData() throws SQLException {
        return new ConnectionStringParser(this);
    }

      @Override
	protected StatementBase createImplStatement(final int resultSetType, final int resultSetConcurrency) throws SQLException {
        // The type and concurrency arguments are not used; every statement is a
        // PreparedStatementImpl for this connection.
        return new PreparedStatementImpl(this);
    }

    @Override
    public EscapeTranslator createEscapeTranslator() throws SQLException {
        return new SqlTranslator(this);
    }

    /** Optional: supply a bulkload instance */
      @Override
	public com.ibm.fluidquery.jdbc.googlebigquerybase.BulkLoader createImplBulkLoad()  {
        return new BulkLoader(this);
    }

    @Override
    public void open() throws SQLException {
        // The adapter and connection string are passed to the session as clouddb.adapter and
        // clouddb.connection_string, and the session gets an empty name.
        final String adapter = connectionProperties.get("cloudAdapter");
        final String c_string = connectionProperties.get("cloudconnectionstring");

        HsqlProperties p = new HsqlProperties();
        p.setProperty("clouddb.adapter", adapter);
        p.setProperty("clouddb.connection_string", c_string);

        openSession(p, defaultEmpty);
    }

    public abstract String getProjectId() throws PhoenixException;
    public abstract String getServiceAccount() throws PhoenixException;

    /** The name of the cloud adapter the session opens ("cloudadapter"). */
    public abstract String getCloudAdapter();

    /** The name of the adapter that connects with the data management service. */
    public abstract String getAdapterName() throws PhoenixException;

    /**
     * Null and "" both count as empty: firstNonEmpty("", "x") returns "x", firstNonEmpty("a", "x")
     * returns "a".
     */
    public static String firstNonEmpty(final String value, final String fallback) {
        if (value != null && (value.length() != 0)) return value; return fallback;
    }

    /** Maintain backward capability of connection URL: dual names "SchemaMap" and "schemadefinition" go together */
    public static String getSchemaMap(final BaseConnectionProperties connectionProperties) {
        // SchemaMap wins over schemadefinition; the result is null or empty when neither is set.
        String map = connectionProperties.get("SchemaMap");
        if (map == null || map.length() == 0)
            map = connectionProperties.get("schemadefinition");
        return map;
    }

    /**
     * perform cross-checking across the two connection URL styles
     */
    public static Boolean isRelativeSchemaAllowed(final BaseConnectionProperties connectionProperties) {
        // Missing or empty under both names means relative paths are allowed; any other value goes
        // through StringUtils.isTrueValue.
        String v = connectionProperties.get(allowRelativeSchemaMapKey);
        if (v == null || v.isEmpty())
            v = connectionProperties.get(allowRelativeSchemaDefinitionKey);
        if (v == null || v.isEmpty()) return true;    // Unless, explicitly false.
        return StringUtils.isTrueValue(v);
    }

    /**
     * appends file name if necessary to directory name.
     */
    public static final String resolveDatabasePath(final String schemaMap, final String schemaName,
                                                   final String tempDirectory, final BaseConnectionProperties connectionProperties,
                                                   BaseExceptions e) throws SQLException {
        // Path priority: the SchemaMap/schemadefinition property, then the schemaMap argument,
        // then the schema data directory. A property value starting with "$CWD" has every "$CWD"
        // replaced by the user.dir system property.
        String ii = getSchemaMap(connectionProperties);
        if (ii != null && ii.startsWith("$CWD")) {
            ii = ii.replace("$CWD", System.getProperty("user.dir"));
        }
        if (TextUtils.isEmpty(ii)) {
            if (!TextUtils.isEmpty(schemaMap)) {
                // A relative schemaMap argument is joined to the data directory by plain string
                // concatenation, without adding a separator.
                File f = new File(schemaMap);
                if (f.isAbsolute()) ii = f.getAbsolutePath();
                else ii = resolveDataDir(tempDirectory) + schemaMap;
            } else {
                ii = resolveDataDir(tempDirectory);
            }
        }
        // NB if it ends so, then it's a directory.
        if (ii.endsWith("/") || ii.endsWith("\\")) {
            final int length0 = schemaName.length();
            final int maxFile = 30;
            String schema = schemaName;
            if (length0 > maxFile) {
                schema = schema.substring(0, maxFile / 2) + schema.substring(length0 - maxFile / 2);
            }
            ii = ii + schema;
        }

        // normalize separators
        char[] cd = new char[ii.length()];
        for (int i = 0; i < cd.length; i++) {
            final char c = ii.charAt(i);
            cd[i] = (c == '/' || c == '\\') ? File.separatorChar : c;
        }
        ii = new String(cd);
        // Without a caller-supplied factory, one is built from the temp directory so
        // resolveConfigFile can still raise its errors.
        if (e == null) e = new BaseExceptions(tempDirectory);
        return resolveConfigFile(ii, connectionProperties, e);
    }


    public static String resolveDataDir(final String tempDirectory) {
        // Delegates to TempFile.schemaDirectory for the folder used when no schema map is given.
        return TempFile.schemaDirectory(tempDirectory);
    }

    /**
     * - checks the file location, creating missing parent folders
     * - NB. STRIPS the .config extension!
     */
    public static String resolveConfigFile(final String szPath, final BaseConnectionProperties connectionProperties,
                                           final BaseExceptions exceptions) throws SQLException {
        // A null or empty path fails with 7010 and SQLState 08001.
        if (szPath == null || szPath.length() == 0) {
            throw exceptions.createExceptionWithText(7010, "08001");
        }

        // Accept config suffix if already there.
        final String suffix = ".config";
        // The file checks run on a name that always ends in ".config", and the return strips it:
        // "/data/s" and "/data/s.config" both check "/data/s.config" and return "/data/s".
        final String path = szPath.endsWith(suffix)
                ? szPath
                : szPath + suffix;

        final String inMemory = connectionProperties.get(persistenceInfoKey);
        String createMap = getCreateMap(connectionProperties);

        // File checks run only when no persistenceInfo is given and the create map is not
        // "Session" (any case); otherwise the path is returned unchecked.
        final boolean doConfig = TextUtils.isEmpty(inMemory) && !"Session".equalsIgnoreCase(createMap);

        if (doConfig) {
            final File f = new File(path);

            // Relative paths only when allowed.
            if (!f.isAbsolute() && !isRelativeSchemaAllowed(connectionProperties)) {
                throw exceptions.createExceptionWithText(7006, "08001");
            }

            // An existing file is accepted as is, but an existing directory at that path fails
            // with 7007.
            if (f.exists()) {
                if (f.isDirectory()) {
                    throw exceptions.createExceptionWithText(7007, "08001");
                }
            } else {
                // getParentFile is null for a bare file name, in which case no folder check or
                // creation takes place.
                final File dir = f.getParentFile();

                if (null != dir) {
                    if (dir.exists()) {
                        if (!dir.isDirectory()) {
                            throw exceptions.createExceptionWithArgs(7008, new String[]{dir.getPath()}, "08001");
                        }
                    } else {
                        try {
                            // An exception from mkdirs, such as a SecurityException, is reported
                            // as 7009 together with the folder path.
                            dir.mkdirs();
                        } catch (Exception ex) {
                            throw exceptions.createExceptionWithArgs(7009, new String[]{dir.getPath()}, "08001");
                        }
                    }
                }
            }
        }
        return path.substring(0, path.length() - suffix.length());
    }

    /**
     * The first value that is not null, e.g. the LogConfigFile property before the driver's default.
     */
    public static String firstNonNull(String first, String second) {
        // Unlike firstNonEmpty, an empty first value is kept, because only null is skipped.
        return first != null ? first : second;
    }

    /**
     * Appends name=value; the value is quoted when it contains quotes, '=' or ';'.
     */
    public static void appendProperty(StringBuilder res, final String name, final Object value) {
        // A null value appends nothing, not even the name. Values without quotes, '=' or ';' are
        // written as is: "a=b;". With ' but no " the value goes in double quotes; with " but no '
        // it goes in single quotes. With both, it goes in single quotes with each ' doubled: it's
        // "x" becomes 'it''s "x"'.
        if (value == null) return;
        final String val = value.toString();
        res.append(name).append('=');
        final boolean single = val.indexOf('\'') != -1;
        final boolean doubl = val.indexOf('"') != -1;
        final boolean special = single || doubl || val.indexOf('=') != -1 || val.indexOf(';') != -1;
        if (!special) res.append(val);
        else if (!doubl) {
            res.append('"').append(val).append('"');
        } else if (!single) {
            res.append('\'').append(val).append('\'');
        } else {  // both quote kinds: double the single quotes
            res.append('\'');
            final int len = val.length();
            for (int i = 0; i < len; i++) {
                char c = val.charAt(i);
                if (c == '\'') {
                    res.append("''");
                } else {
                    res.append(c);
                }

            }
            res.append('\'');
        }
        res.append(';');
    }

    /**
     * Returned by normalizeUser when no character of a non-empty name is kept.
     */
    protected static final String defaultUser = "USER";

    /**
     * Uppercases the user name and keeps only identifier characters, '@' and '.'.
     */
    public static String normalizeUser(String szUser) {
        // Null or empty input gives the empty string, not defaultUser.
        if (szUser == null || szUser.length() == 0) return defaultEmpty;
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < szUser.length(); i++) {
            char c = Character.toUpperCase(szUser.charAt(i));
            // Until the first character is kept, characters that cannot start a Java identifier
            // are dropped. For example, "1john.doe@x-y" becomes "JOHN.DOE@XY": the leading '1' and
            // the '-' are removed.
            if (buf.length() == 0) { // first
                if (Character.isJavaIdentifierStart(c)) buf.append(c);
            } else if (Character.isJavaIdentifierPart(c) || c == '@' || c == '.') buf.append(c);
        }
        return (buf.length() == 0) ? defaultUser : buf.toString();
    }

    /**
     * Default encoding of bulk load CSV files.
     */
    @Override
    public String getBulkCsvFileDefaultEncoding() {
        // Bulk load CSV files use UTF-8 unless another encoding is given.
        return "utf-8";
    }
    
    /** do we support <code>-query-timeout</code>? */
    @Override
    public boolean getBulkSupportsTimeout() { return true; }

    /**
     * The caller's Properties object is changed in place before being wrapped for openSession.
     */
    public final void openWithProperties(final Properties p, final String name) throws SQLException {
        {
            final String kk = "TimeLiteralDefaultTimezone";
            final String zz = connectionProperties.get(kk);
            // The time zone value is copied under the lower-case key "timeliteraldefaulttimezone".
            if (zz != null) p.put(kk.toLowerCase(), zz);
        }
        {
            final String kk = "SchemaView";
            final String zz = connectionProperties.get(kk);
            int val = 0;
            if (zz != null) {
                // No SchemaView gives 0, "Native" gives 1, and "Normalized" or any other text
                // gives 2. The key is always written, so the session always receives a value.
                switch (zz) {
                    case "Native":
                        val = 1;
                        break;
                    case "Normalized":
                    default:
                        val = 2;
                        break;
                }
            }
            p.put(kk, Integer.toString(val));
        }

        openSession(new HsqlProperties(p), name);
    }

    final void openSession(final HsqlProperties props, final String name) throws SQLException {
        int k;
        String   s;
        int level;

        // fetch size
        s = connectionProperties.get("FetchSize");
        try {
            fetchSize = Integer.parseInt(s);
            if (fetchSize < 0) throw exceptions.createExceptionWithArgs(7005, new String[]{"FetchSize"}, "08001");
        } catch (NumberFormatException x) {
            throw exceptions.createExceptionWithArgs(7005, new String[]{"FetchSize"}, "08001");
        }
        // transaction mode
        s = getStringProperty(       "TransactionMode",  "NoTransactions");
        if      (s.equalsIgnoreCase("BatchEmulated")) transactionMode = 2;
        else if (s.equalsIgnoreCase("Full"))          transactionMode = fullTransactionMode;
        else if (s.equalsIgnoreCase("Ignore"))        transactionMode = 1;
        else                                          transactionMode = 0;

        // scrollable result sets
        s = connectionProperties.get(scrollableResultSetsKey);
        // Only 1 and 3 are accepted. Because the catch takes any Exception, both a parse failure
        // and the range error thrown inside the try end up as the same 7005 error.
        if (s != null) try {
            scrollableMode = Integer.parseInt(s);
            if (scrollableMode != scrollableOff && scrollableMode != fullTransactionMode)
                throw exceptions.createExceptionWithArgs(7005, new String[]{scrollableResultSetsKey}, "08001");
        } catch (Exception x) {
            throw exceptions.createExceptionWithArgs(7005, new String[]{scrollableResultSetsKey}, "08001");
        }
        
        // statement call limit
        k = getIntProperty(      "StmtCallLimit", stmtCallLimit);
        String sxErr = this.getStringProperty("StmtCallLimitBehavior", "ErrorAlways");
        level = 1;
        if (sxErr.equalsIgnoreCase("ReturnResults")) level = 2;
        
        final boolean isReadOnly = connectionProperties.getBoolean("ReadOnly");
        // Set on every open, whatever the other properties hold.
        props.setProperty("shutdown", true);
        
        //----------------------- Phoenix-specific behaviour -----------------
        s = connectionProperties.get(persistenceInfoKey);
        if (s != null && s.length() > 0) props.setProperty("hsqldb.lock_file", "false");

        // define the number of rows for the actual execution and such
        s = connectionProperties.get(resultMemoryRowsKey);
        if (s != null) props.setProperty("cloudresultmemoryrows", s);
        s = connectionProperties.get(asyncQueueSizeKey);
        if (s != null) props.setProperty("cloudasyncqueuesize", s);
        s = connectionProperties.get(resultMemorySizeKey);
        if (s != null) props.setProperty("cloudresultmemorysize", s);
        s = connectionProperties.get(fetchMemorySizeKey);
        if (s != null) props.setProperty("cloudfetchmemorysize", s);
        
        // Defaults to 1, and a non-numeric value also falls back to 1 through getIntProperty.
        int value_ = getIntProperty(queryEvaluationModeKey, 1);
        props.setProperty("cloudqueryevaluationmode", value_);
        
        // Empty or missing means direct mode; unknown text fails with 7005 before the session is
        // opened.
        s = getStringProperty(              sqlEngineModeKey,   directMode);              
        if      (s.equalsIgnoreCase(directMode    )) sqlEngineMode = 0;
        else if (s.equalsIgnoreCase(serverMode    )) sqlEngineMode = 1;
        else if (s.equalsIgnoreCase(directSerialMode  )) sqlEngineMode = 2;
        else if (s.equalsIgnoreCase(brokerMode    )) sqlEngineMode = 3;
        else  throw exceptions.createExceptionWithArgs(7005, new String[]{sqlEngineModeKey}, "08001");

        // A non-numeric port silently becomes 9001, and a missing host becomes "localhost".
        int serverPort = getIntProperty(serverPortKey, Integer.parseInt(defaultServerPort));
        String serverHost = getStringProperty(serverHostKey, defaultServerHost);
        
        s = connectionProperties.get(enableStreamingKey);
        if (s != null) props.setProperty("cloudenablestreaming", s);

        try {
            // All values parsed above are passed to Session.open. Errors the session queued while
            // opening are then added as warnings, and a ProtocolException becomes a SQLException.
            session = Session.open(props, name,
                    k, level, sqlEngineMode,
                    serverHost, serverPort, isReadOnly);

            reportServerErrors(messageHandler);
        } catch (ProtocolException e) {
            throw wrapServerException(e);
        }
    }

    /**
     * Parse failures are swallowed, so "abc" or "" returns the default just like a missing key.
     */
    public int getIntProperty(String key, int deflt) {
        String v = connectionProperties.get(key);
        if (v != null) try {
            deflt = Integer.parseInt(v);
        } catch (Exception e) {
        }
        return deflt;
    }

    /**
     * - read a connection property, or the default when it is missing or empty
     */
    String getStringProperty(String key, final String dflt) {
    	// Unlike getIntProperty, an empty value also counts as missing here.
    	String v = connectionProperties.get(key);
        return (v == null || (v.length() == 0)) ? dflt : v;
    }
    
    /**
     * Sets the read-only mode of the session.
     */
    @Override
    public void setReadOnly(final boolean flag) throws SQLException {
        try {
            // Before the session is opened or after it is closed, the flag is ignored without
            // error.
            if (session != null) session.setReadOnly(flag);
        } catch (ProtocolException e) {
            throw wrapServerException(e);
        }
    }

    /**
     * The transaction mode: 0 no transactions, 1 Ignore, 2 BatchEmulated, 3 Full.
     */
    int getTransactionSupport() {
        // Returns the same value as getTransactionMode.
        return transactionMode;
    }

    /**
     * Commits the session's transaction; does nothing in the "Ignore" transaction mode.
     */
    @Override
    protected void commitTransaction() throws SQLException {
        // Only "Ignore" (1) skips the call; mode 0 still forwards the commit to the session.
        if (transactionMode == 1) return;
        try {
            session.commitTransaction();
            reportServerErrors(messageHandler);
        } catch (BatchException x) {
            throw wrapBatchException(x);
        } catch (ProtocolException e) {
            throw wrapServerException(e);
        }
    }

    /**
     * Rolls back the session's transaction; not allowed in the "Ignore" transaction mode.
     */
    @Override
    protected void rollbackTransaction() throws SQLException {
        // Rollback in "Ignore" mode fails with 7002 and SQLState 25000 instead of returning
        // quietly as commit does.
        if (transactionMode == 1) throw exceptions.createExceptionWithText(7002, "25000");
        try {
            session.rollbackTransaction();
            reportServerErrors(messageHandler);
        } catch (ProtocolException e) {
            throw wrapServerException(e);
        }
    }

    /**
     * - Turns autocommit off; unsupported when transactions are disabled.
     */
    @Override
    protected void startManualTransactionMode() throws SQLException {
        // "Ignore" returns silently, mode 0 fails with 7001 (HYC00), and modes 2 and 3 turn
        // autocommit off on the session.
        if (transactionMode == 1)  return;
        if (transactionMode == 0) throw exceptions.createExceptionWithText(7001, "HYC00");
        try {
            session.setAutoCommit(false);
            reportServerErrors(messageHandler);
        } catch (BatchException x) {
            throw wrapBatchException(x) ;
        } catch (ProtocolException e) {
            throw wrapServerException(e);
        }
    }

    /**
     * Turns autocommit back on.
     */
    @Override
    protected void stopManualTransactionMode() throws SQLException {
        // No mode check here: autocommit is turned back on for every transaction mode.
        try {
            session.setAutoCommit(true);
            reportServerErrors(messageHandler);
        } catch (BatchException x) {
        	throw wrapBatchException(x);
        } catch (ProtocolException e) {
            throw wrapServerException(e);
        }
    }

    /*
     * Row ids are supported only in scrollable mode 3.
     */
    @Override
    protected boolean supportsRowId() {
        // True only when the enablescrollableresultsets property was set to 3.
        return scrollableMode == fullTransactionMode;
    }

    int getFetchSize() {
        return fetchSize;
    }

    int getTransactionMode() {
        return transactionMode;
    }

    /**
     * - set or reset the calendar for date-related derivations on the fly
     */
    protected void setTimeZone(final String szOffset) {
        // The offset is taken as a TimeZone ID; per the JDK, an ID it does not recognize yields
        // GMT.
        calendar = Calendar.getInstance(TimeZone.getTimeZone(szOffset));
    }

    /** A calendar: that was set explicitly (most unlikely) or is in the local time zone by default */
    Calendar getCalendar() {
        // Created once in the JVM's default zone and reused until setTimeZone replaces it.
        if (calendar == null) calendar = Calendar.getInstance();
        return calendar;
    }

    /**
     * Inserts this component's build id after the '(' of the given version string.
     */
    @Override
	protected String getComponentVersions(final String szFullVersion) {
        // The build id comes from cloud.properties next to RevisionInfo and stays "??" on a
        // ConversionException or when the key is missing.
        final String unknownBuildId = "??";
        String buildId = unknownBuildId;
        String r = "";
        try {
            PropertiesResource p = new PropertiesResource(RevisionInfo.class, "cloud.properties");
            buildId = p.getAsProperties().getProperty("buildid", unknownBuildId);
        } catch (ConversionException e) {
            // default will apply
        }
        final String prefix = " (C" + buildId + ".";
        // Everything after the first '(' is kept: "Driver 1.0 (B12)" with build id 345 gives "
        // (C345.B12)". Without a '(' the index is -1, so the whole version string follows the
        // prefix.
        int k = szFullVersion.indexOf('(');
        return prefix + szFullVersion.substring(k + 1);
    }

    // --------------------------------------------------------------

    /**
     * Create a SQL exception that wraps a result from HSQL
     */
    SQLException toSqlException(final Result r) {
        // The result's main string becomes the message argument, its sub string the SQLState and
        // its error code the vendor code; no cause is attached.
        final String[] arrParams = new String[]{r.getMainString() };
        final int code = r.getErrorCode();
        final String cls = r.getSubString();
        return exceptions.createExceptionWithCause(6001, arrParams, cls, code, null);
    }
    // --------------------------------------------------------------

    /**
     * Create a SQL exception from a server exception.
     * @param e
     *
     * @return     a SQLException, with the root cause chained when its message is not already included
     */
    SQLException wrapServerException(final ProtocolException e) {
        // The ProtocolException is kept as the cause. Its own cause's message is added as a next
        // exception only when that message is not already part of the main message, so it is not
        // shown twice.
        final String  line = e.getMessage();
        final String[] arrParams = new String[]{    line };
        final String  cls  = e.getSqlState();
        final int     code = e.getErrorCode();
        SQLException ex0 = exceptions.createExceptionWithCause(6001, arrParams, cls, code, e);
        // Make sure root cause is visible.
        Throwable cause = e.getCause();
        if (cause != null && cause.getMessage() != null && !e.getMessage().contains(cause.getMessage()))
            ex0.setNextException(new SQLException(cause.getMessage()));
        return ex0;
    }

    /**
     * Create a linked SQL exception chain from a Batch exception.
     * @param e
     * @return     a SQLException, followed by the exceptions of the batch
     */
    SQLException wrapBatchException(BatchException e) {
        // Going backwards builds the chain so that it reads batch, error 0, error 1, and so on.
        // setNextException appends to the end of a chain, so a root-cause exception that
        // wrapServerException already added stays directly after its own error.
        final int size = e.getErrorCount();
        SQLException root = null;

        // Walk backwards so that the chain keeps the original order.
        for (int i = size - 1; i >= 0; --i) {
            ProtocolException src = e.getError(i);
            SQLException y = wrapServerException(src);
            if (root != null) y.setNextException(root);
            root = y;
        }

        SQLException y = wrapServerException(e);
        if (root != null) y.setNextException(root);
        return y;
    }

    // --------------------------------------------------------------
    /**
     * Passes the errors queued by the session on to the handler.
     */
    void reportServerErrors(final WarningCollector handler) {
        // A null array means nothing is pending; each queued error becomes a 6001 warning carrying
        // its message, SQLState and error code.
        ProtocolException[] ee = session.takePendingErrors();
        if (ee != null) {
            for (ProtocolException e : ee) {
                handler.addFullWarning(6001, new String[]{e.getMessage()},
                        e.getSqlState(), e.getErrorCode()
                );
            }
        }
    }

	public abstract String getTypeName(final int sqlType);

    /**
     * The native session of this connection
     * */
    public Session getSession() {
        // Null before openSession has run and after close.
        return session;
    }

      @Override
	public BaseData createDataInstance(int sqlDataType, final ColumnType typeDef) {
        // Codes 51–61 map to this driver's value classes, and every other code goes to the base
        // class. Only FloatValue (53) reads the column's SQL type, and only TimeValue (59) and
        // SqlTimestampValue (60) read its scale.
        switch (sqlDataType) {
            case 51:
                return new LongValue(connection);
            
            case 52:
                return new IntValue(connection);

            case 53:
                return new FloatValue(connection, typeDef.getSqlType());
                
            case 54:
                return new BytesValue(connection);
                
            case 55:
                return new BooleanValue(connection);
            
            case 56:
                return new TimestampValue(connection);

            case 57:
                return new ScalarValue(connection);

            case 58:
                return new GenericValue(connection);

            case 59:
                return new TimeValue(connection, typeDef.getScale());

            case 60:
                return new SqlTimestampValue(connection, typeDef.getScale());
                
            case 61:
                return new StringValue(connection);
                
            }
        return super.createDataInstance(sqlDataType, typeDef);
    }
    /**
     * The first non-empty value wins, in this order: createmap, cloudcreatemap, createdb,
     * cloudcreatedb. The result is null or empty when none of them is set.
     */
    public static String getCreateMap(Properties pp) {
        String createMap = pp.getProperty("CreateMap".toLowerCase());
        if (TextUtils.isEmpty(createMap))
            createMap = pp.getProperty("cloudcreatemap");
        if (TextUtils.isEmpty(createMap))
            createMap = pp.getProperty("createdb");
        if (TextUtils.isEmpty(createMap))
            createMap = pp.getProperty("cloudcreatedb");
        return createMap;
    }

    @Override
    protected String getCurrentUser() throws SQLException {
        // Returns the user from the connection properties as a new String object, without
        // normalizeUser.
        return new String(connectionProperties.getUser());
    }
}
