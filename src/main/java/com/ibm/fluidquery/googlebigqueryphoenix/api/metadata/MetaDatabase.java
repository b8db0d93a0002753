/*
 * Keeps a static, case-insensitive registry of driver adapters keyed by adapter type code, and per
 * instance manages the metadata files stored under one base path: the .config map file, the
 * adapter's .native cache and related data files. open() works out the create-map mode, writes the
 * config map if needed, loads it through MetaDatabaseLoader and checks the stored options against
 * the requested ones with describeOptionMismatch. It then builds and connects a RequestContext and
 * calls loadMetadata, which reads the serialized .native file or fetches metadata through the
 * adapter and normalizes it into a DatabaseMetadata via a MetaMapBuilder. On a full reload,
 * diffSchemas and diffTables merge the previous snapshot into the fresh one. Fields such as
 * opened, createMapMode, currentTable, schema and the stored session carry state from the first
 * open to later opens, refreshes and updates, so open must succeed before those calls.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import com.ibm.fluidquery.googlebigqueryphoenix.api.AbstractSqlDriver;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.SessionPool;
import com.ibm.fluidquery.googlebigqueryphoenix.api.SqlErrors;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.AsyncLogBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.OrderedProperties;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.ConnectionContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties2;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.PropertyProvider;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.GoogleBigQueryProperties;
import com.ibm.fluidquery.googlebigqueryphoenix.api.schematool.SchemaViewItem;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TypeConversion;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.BaseZephyrHandler;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.RowPostProcessor;
import com.ibm.fluidquery.googlebigqueryphoenix.jdbc.ConnectionStringWriter;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.EngineException;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.NameManager.QualifiedName;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.SqlSession;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.lib.ResourceSource;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.persist.HsqlProperties;
import com.ibm.fluidquery.googlebigqueryutil.PropertiesResource;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseDriver;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;

public class MetaDatabase extends FieldKey implements MetaHandler {

    static String footprint = "$Revision$";

    /**
     * Suffixes appended to dbPath to name the data files that deleteDataFiles removes. Callers
     * pass the suffixes they want kept; the .native file is added separately because its name also
     * contains the adapter type.
     */
    private final static String[] DEFAULT_SUFFIXES = {".config", ".log", ".script", ".cache",
            ".properties", ".backup", ".app.log", ".rest"};

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    /**
     * Fallback catalog name that open passes to isCachedPath while no schema has been loaded yet.
     */
    private String schemaName;

    /** set once open() has completed */
    private boolean opened;

    /** base path of the map files */
    final String dbPath;

    /**
     * Used only to name the logger ("datadirect.cloud.sql." plus this value) and the
     * ConnectionContext that open returns.
     */
    private final String logName;

    /** path to config file */
    final String configFilePath;

    /** in-memory schema metadata */
    DatabaseMetadata schema;

    /**
     * Nothing in this class assigns this field. open reads it right after MetaDatabaseLoader.load,
     * which receives this instance, and takes the stored adapter type, session options, config
     * options, name and schema views from it.
     */
    MetaMapInfo connectionInfo;

    public MapDatabase connector;

    /**
     * Indexed directly by getTableAt and sized by getTableCount; this class never assigns it.
     */
    MetaUser[] tables;

    final HashMap<String, TextNode> pendingEntries = new HashMap<String, TextNode>();

    /**
     * Lookup by exact, case-sensitive user name for findTable and resolveSchemaName. open fails
     * with error 9037 when the normalized user has no entry.
     */
    final HashMap<String, MetaUser> tablesByName = new HashMap<String, MetaUser>();

    private int flags;

    private int openCount;

    /**
     * Mode captured on the first successful open. Later opens that ask for a create/replace mode
     * (1 or 3) must match it.
     */
    private int createMapMode;

    /**
     * User entry chosen on the first open. A later local-mode open must name the same user,
     * compared ignoring case.
     */
    private MetaUser currentTable;

    /**
     * Entries are assembled step by step (newEntry, withField, withTag, withPair, withStack) and
     * emitted by log. describeOptionMismatch and logMismatchHeader add to one shared in-progress
     * entry, so calls that interleave on this logger mix their fields.
     */
    final AsyncLogBuilder logger;

    /**
     * Wraps caught exceptions into engine errors with a numeric code and an argument, such as the
     * path involved.
     */
    public final PhoenixError executor;

    /**
     * Session passed to the most recent open. It is null until open runs, and the refresh, update,
     * backup and delete paths read its resources and connection properties.
     */
    private SqlSession context;

    /**
     * Taken from the registry in the constructor. findAdapter returns null for an unregistered
     * code, so the adapter type must be registered before construction, because the constructor
     * immediately calls createSessionPool on it.
     */
    AbstractSqlDriver adapter;

    /**
     * Set during a first open. It is true when the configured adapter reports a remote session or
     * a session pool exists. It decides whether userName keeps the user and whether a reopen may
     * switch users.
     */
    private boolean remoteMode;

    /**
     * Asks the adapter directly instead of returning remoteMode, so the answer does not depend on
     * open having run.
     */
    public boolean isRemote() {
        return adapter.isRemote();
    }

    /**
     * Defaults to an empty array, so getRefreshMapNew answers false until setRefreshOptions
     * supplies a list containing the marker.
     */
    private Object[] refreshOptions = new Object[] {};

    /**
     * Derives the config map path by appending ".config" to dbPath: for example "/d/map1" gives
     * "/d/map1.config". The adapter type must already be registered.
     */
    public MetaDatabase(String adapterTypeCode, String logName, String dbPath) {
        this.logger = new AsyncLogBuilder(Logger.getLogger("datadirect.cloud.sql." + logName));
        this.executor = new PhoenixError(null, this.logger);
        this.logName = logName;
        this.dbPath = dbPath;
        this.configFilePath = dbPath + ".config";
        this.connector = null;
        this.adapter = MetaDatabase.findAdapter(adapterTypeCode);
        this.settings = adapter.createSessionPool();
    }

    // used by tests
    public MetaDatabase() {
        // Test-only instance: adapter, context, paths and settings stay null, so only members that
        // touch none of them can be used.
        this.settings = null;
        this.logName = null;
        this.logger = new AsyncLogBuilder(Logger.getLogger("datadirect.cloud.sql.test"));
        this.executor = new PhoenixError(null, this.logger);
        this.dbPath = null;
        this.configFilePath = null;
    }

    /**
     * Session pool created by the adapter, or null on the test constructor. A non-null pool makes
     * open treat the session as remote.
     */
    private final SessionPool settings;

    public SessionPool getSettings() {
        return settings;
    }

    AsyncLogBuilder getLogger() {
        return this.logger;
    }

    public AbstractSqlDriver getAdapter() {
        return this.adapter;
    }

    public String getDbPath() {
        return this.dbPath;
    }

    /**
     * Everything registered for one adapter type: the adapter, its option and connection-property
     * definitions, two handler classes, the JDBC driver class found by naming convention, the
     * driver's properties and the build id read from them.
     */
    private static class DriverEntry {
        private final Class<? extends BaseDriver> driverClass;
        private final AbstractSqlDriver adapter;
        private final GoogleBigQueryProperties options;
        private final ConnectionProperties settingsDef;
        private final Class<? extends BaseZephyrHandler> primaryClass;
        private final Class<? extends RowPostProcessor> secondaryClass;
        private final OrderedProperties driverInfo;

        private final String buildId;

        private DriverEntry(String adapterTypeCode, AbstractSqlDriver adapter,
                GoogleBigQueryProperties optionsClass, ConnectionProperties configDef,
                Class<? extends BaseZephyrHandler> primaryClass,
                Class<? extends RowPostProcessor> secondaryClass) {
            // Class name follows a fixed convention: type code "Xyz" gives
            // "com.ibm.fluidquery.jdbc.xyz.XyzDriver".
            String driverName = "com.ibm.fluidquery.jdbc." //
                    + adapterTypeCode.toLowerCase()
                    + '.'
                    + adapterTypeCode + "Driver";

            try {
                this.adapter = adapter;
                this.options = optionsClass;
                this.settingsDef = configDef;
                this.primaryClass = primaryClass;
                this.secondaryClass = secondaryClass;
                // Class.forName loads and initializes the driver class. The cast is unchecked, so
                // a class that is not a BaseDriver is not caught here.
                this.driverClass = (Class<? extends BaseDriver>) Class.forName(driverName);

                // findDriverInfo may have loaded the properties of a not-yet-registered type into
                // DRIVER_CACHE. Registration takes those over and removes them from the cache, so
                // each type's properties are held in one place.
                OrderedProperties cachedDriverProps =
                        DRIVER_CACHE.get(adapterTypeCode);
                if (cachedDriverProps == null) {
                    PropertiesResource driverProps =
                            new PropertiesResource(this.driverClass,
                                    adapterTypeCode.toLowerCase() + ".properties");
                    this.driverInfo = new OrderedProperties(driverProps);
                } else {
                    // take over the cached properties
                    DRIVER_CACHE.remove(adapterTypeCode);
                    this.driverInfo = cachedDriverProps;
                }
                // Falls back to "????" when the properties have no buildid entry; getBuildId
                // returns the same text for unregistered types.
                this.buildId = this.driverInfo.getProperty("buildid", "????");
            } catch (ClassNotFoundException e) {
                // A missing driver class becomes error 9970 with the class name; any other failure
                // becomes an EngineException with SQLSTATE HY000 and code 6013.
                throw PhoenixError.buildError(null, e, 9970, new Object[] {driverName});
            } catch (Exception e) {
                throw new EngineException(e, e.getMessage(), "HY000", 6013);
            }
        }
    }

    /**
     * Case-insensitive TreeMap, so "xyz" and "XYZ" name the same entry, and keys iterate in
     * case-insensitive sorted order. All lookups lock on this map.
     */
    private static final Map<String, DriverEntry> DRIVER_REGISTRY =
            new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Driver properties keyed by type code, also case-insensitive, guarded by the DRIVER_REGISTRY
     * lock.
     */
    private static final Map<String, OrderedProperties> DRIVER_CACHE =
            new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * The first registration of a type code wins; later calls with the same code in any letter
     * case are ignored. A failing DriverEntry constructor throws before anything is stored.
     */
    public static synchronized void register(String adapterTypeCode, AbstractSqlDriver adapter,
            GoogleBigQueryProperties optionsClass, ConnectionProperties configDef,
            Class<? extends BaseZephyrHandler> primaryClass,
            Class<? extends RowPostProcessor> secondaryClass) {
        synchronized (DRIVER_REGISTRY) {
            if (MetaDatabase.DRIVER_REGISTRY.get(adapterTypeCode) == null) {
                DriverEntry entry = new DriverEntry(adapterTypeCode, adapter, optionsClass,
                        configDef, primaryClass, secondaryClass);
                DRIVER_REGISTRY.put(adapterTypeCode, entry);
            }
        }
    }

    /**
     * Returns null for an unregistered type code, so callers that dereference the result need the
     * type registered first.
     */
    public static AbstractSqlDriver findAdapter(String adapterTypeCode) {
        synchronized (DRIVER_REGISTRY) {
            DriverEntry entry = DRIVER_REGISTRY.get(adapterTypeCode);
            return entry == null ? null : entry.adapter;
        }
    }

    /**
     * Compares class names rather than Class objects and scans entries in key order, returning the
     * first adapter whose driver class has the same fully qualified name, or null.
     */
    public static AbstractSqlDriver findAdapterForDriver(final BaseDriver driver) {

        String driverName = driver.getClass().getName();

        synchronized (DRIVER_REGISTRY) {
            Iterator<DriverEntry> iterator = DRIVER_REGISTRY.values().iterator();

            while (iterator.hasNext()) {
                DriverEntry entry = iterator.next();
                if (driverName.equals(entry.driverClass.getName())) {
                    return entry.adapter;
                }
            }
        }
        return null;
    }

    public static GoogleBigQueryProperties findOptions(String adapterTypeCode) {
        synchronized (DRIVER_REGISTRY) {
            final DriverEntry entry = DRIVER_REGISTRY.get(adapterTypeCode);
            return entry == null ? null : entry.options;
        }
    }

    public static ConnectionProperties findSettingsDef(String adapterTypeCode) {
        synchronized (DRIVER_REGISTRY) {
            final DriverEntry entry = DRIVER_REGISTRY.get(adapterTypeCode);
            return entry == null ? null : entry.settingsDef;
        }
    }

    public static Class<? extends BaseZephyrHandler> findPrimaryClass(String adapterTypeCode) {
        synchronized (DRIVER_REGISTRY) {
            final DriverEntry entry = DRIVER_REGISTRY.get(adapterTypeCode);
            return entry == null ? null : entry.primaryClass;
        }
    }

    public static Class<? extends RowPostProcessor> findSecondaryClass(String adapterTypeCode) {
        synchronized (DRIVER_REGISTRY) {
            final DriverEntry entry = DRIVER_REGISTRY.get(adapterTypeCode);
            return entry == null ? null : entry.secondaryClass;
        }
    }

    /**
     * Registered types return their entry's properties. Otherwise the cache is tried, and failing
     * that the properties are loaded from the driver class found by naming convention. Any load
     * failure becomes an EngineException with HY000 and 6013.
     */
    public static OrderedProperties findDriverInfo(String driverType) {

        synchronized (DRIVER_REGISTRY) {
            final DriverEntry entry = DRIVER_REGISTRY.get(driverType);

            if (entry == null) {
                // Driver was not registered. Let's see if it is in the cache
                // already...
                OrderedProperties cachedDriverProps =
                        DRIVER_CACHE.get(driverType);

                if (cachedDriverProps == null) {
                    // Driver was not registered and not in the cache, load it now
                    try {
                        String driverName =
                                "com.ibm.fluidquery.jdbc." //
                                        + driverType.toLowerCase()//
                                        + '.'
                                        + driverType + "Driver";
                        Class<?> driverClass = Class.forName(driverName);
                        PropertiesResource driverProps =
                                new PropertiesResource(driverClass,
                                        driverType.toLowerCase() + ".properties");
                        OrderedProperties orderedDriverProps =
                                new OrderedProperties(driverProps);
                        cachedDriverProps = orderedDriverProps;
                    } catch (Exception exception) {
                        throw new EngineException(exception, exception.getMessage(), "HY000",
                                6013);
                    }

                }

                return cachedDriverProps;
            }

            else {
                return entry.driverInfo;
            }
        }
    }

    public static String getBuildId(String adapterTypeCode) {

        synchronized (DRIVER_REGISTRY) {
            final DriverEntry entry = DRIVER_REGISTRY.get(adapterTypeCode);
            return entry == null ? "????" : entry.buildId;
        }
    }

    /**
     * The registry lock is held only for the lookup. An unregistered type falls back to
     * Class.forName on the conventional driver name, and a missing class raises error 9970.
     */
    public static Class<? extends BaseDriver> loadDriverClass(String adapterTypeCode) {

        synchronized (DRIVER_REGISTRY) {
            final DriverEntry entry = DRIVER_REGISTRY.get(adapterTypeCode);
            if (entry != null) {
                return entry.driverClass;
            }
        }

        String clsname = "com.ibm.fluidquery.jdbc." //
                + adapterTypeCode.toLowerCase()//
                + '.'
                + adapterTypeCode + "Driver";

        try {
            return (Class<? extends BaseDriver>) Class.forName(clsname);
        } catch (ClassNotFoundException e) {
            throw PhoenixError.buildError(null, e, 9970, new Object[] {clsname});
        }
    }

    /**
     * Copies the keys under the lock, so the returned array is a stable snapshot in
     * case-insensitive sorted order.
     */
    public static String[] getRegisteredNames() {
        String[] names;

        synchronized (DRIVER_REGISTRY) {
            names = new String[DRIVER_REGISTRY.size()];
            int index = 0;

            for (String name : DRIVER_REGISTRY.keySet()) {
                names[index++] = name;
            }
        }

        return names;
    }

    /**
     * Opens the metadata database.
     *
     * @return the connection context
     */

    public ConnectionContext open(HsqlProperties opts, final SqlSession context) {
        // Stored first because deleteDataFiles, reached below through verifyDeletable, reads this
        // session's resources.
        this.context = context;

        int newCreateMapMode;
        PhoenixException optionMismatchError = null;
        // Property keys in opts are looked up in lower case, so this reads "jit_logger".
        final String jitLogging = opts.getProperty("JIT_LOGGER".toLowerCase());
        final String user = opts.getProperty("clouduser");
        // A missing user is normalized as the empty string, so table lookup and map writing always
        // get a non-null name.
        final String cUser = this.adapter.normalizeUser(user == null ? "" : user);

        final String appSpecifiedOptions = opts.getProperty("appspecifiedoptions");
        final String connectionStringOptions = opts.getProperty("cloudconnectionstring");
        final String configOptions = opts.getProperty("cloudconfigoptions");
        final String srcSchema = opts.getProperty("cloudschema");
        final String srcAdaptor = opts.getProperty("cloudadapter");

        boolean mapWritteN = false;

        boolean configExists = true;

        MetaDatabaseWriter writer = null;
        ConnectionContext cc = new ConnectionContext(this.logName);

        // The checks below treat mode 1 and mode 3 as create/replace (existing files are
        // discarded). Mode 2 refuses to create a missing map and skips the config-option
        // comparison.
        newCreateMapMode = readCreateMapMode(opts);

        final boolean createOrReplace =
                (newCreateMapMode == 1 || newCreateMapMode == 3);

        try {
            // The first successful open builds everything; later opens on the same instance only
            // validate that the request is compatible.
            if (this.opened == false) {
                this.createMapMode = newCreateMapMode;
                configExists = context.getResources().exists(this.configFilePath);

                // The adapter named by the cloudadapter option is configured here, so that option
                // must name a registered type or this call fails.
                AbstractSqlDriver isFolder = findAdapter(srcAdaptor);
                isFolder.configure(opts);
                remoteMode = isFolder.isRemoteSession() || settings != null;

                // Local: For local mode sessions, we set the cUser as null.
                this.userName = remoteMode ? cUser : null;

                // create/replace mode discards the existing map files
                if (configExists) {
                    // Deletes every data file, including .native. Clearing configExists makes the
                    // map be rewritten below and lets the catch blocks remove the new config if
                    // open fails.
                    if (createOrReplace) {
                        deleteDataFiles(srcAdaptor, new String[0]);
                        configExists = false;
                    }
                }

                ConnectionProperties2 connTags =
                        isFolder.parseSessionOptions(connectionStringOptions);

                ConnectionProperties2 configOpts =
                        isFolder.parseConfigOptions(configOptions);

                if (configExists == false) {
                    // With mode 2, a missing map is an error (465 with the base path) instead of
                    // being created.
                    if (newCreateMapMode == 2) {
                        throw PhoenixError.createErrorByCodeWithArgs(465, this.dbPath);
                    }
                    String connOptsString = connTags.getPrimaryText();
                    String configOptsString = configOpts.getPrimaryText();

                    writer = new MetaDatabaseWriter();
                    // mapWritteN records that a fresh map was written, which later forces a
                    // rewrite with the real default schema name once metadata is loaded.
                    mapWritteN = writeMapFile(context, writer, srcAdaptor, cUser, srcSchema,
                            connOptsString, configOptsString, null, configOpts);
                }
                try {
                    MetaDatabaseLoader.load(this, context.getResources(), isFolder, this.userName,
                            createOrReplace, connTags, configOpts);
                } catch (PhoenixException pE) {
                    // For error -9525 the older version is cut from the message between "version
                    // of " and ", but ". For example, "…version of 1, but …" yields "1".
                    if (pE.getErrorCode() == -9525) {
                        String message = pE.getMessage();
                        String oldVersion = message.substring(
                                message.indexOf("version of ") + "version of ".length(),
                                message.indexOf(", but "));
                        // Migration happens only when the session enables EnableSchemaMigration
                        // and the adapter accepts the old version; otherwise the original error is
                        // rethrown.
                        if (connTags.getBoolean("EnableSchemaMigration")
                                && isFolder.canMigrateFrom(oldVersion)) {
                            try {
                                // keep the map file(s), discard the other data files
                                if ("1".equals(oldVersion)) {
                                    this.deleteDataFiles(srcAdaptor, ".config");
                                } else {
                                    this.deleteDataFiles(srcAdaptor, ".config", ".script");
                                }
                            } catch (EngineException ex) {
                                // A failed deletion (9089 from verifyDeletable) is rethrown with
                                // an explanatory argument. Other EngineExceptions from deletion
                                // are ignored and the migration continues.
                                if (ex.getErrorCode() == -9089) {
                                    throw PhoenixError.createErrorByCodeWithArgs(9089,
                                            "Auto Upgrade of Map files failed.");
                                }
                            }
                            // Marks the config as newly written so the catch blocks delete it if
                            // anything later fails.
                            configExists = false;
                            // Write the config file again.
                            String connOptsString = connTags.getPrimaryText();
                            String configOptsString = configOpts.getPrimaryText();
                            writer = new MetaDatabaseWriter();
                            mapWritteN = writeMapFile(context, writer, srcAdaptor, cUser, srcSchema,
                                    connOptsString, configOptsString, null, configOpts);
                            MetaDatabaseLoader.load(this, context.getResources(), isFolder,
                                    this.userName,
                                    createOrReplace, connTags, configOpts);
                        } else {
                            throw pE;
                        }
                    } else {
                        throw pE;
                    }
                }

                // Only a map that already existed before this call is compared against the
                // application options. A mismatch is fatal only with ConfigOptionsMismatchIsError;
                // otherwise it is kept and later sent as a warning.
                if (configExists) {
                    if (newCreateMapMode != 2) {
                        optionMismatchError = checkConfigOptions(appSpecifiedOptions);
                        if (optionMismatchError != null) {
                            if (connTags.getBoolean("ConfigOptionsMismatchIsError")) {
                                throw optionMismatchError;
                            }
                        }
                    }
                }
            } else {
                // A reopen may not ask for a different create/replace mode from the first open.
                // The mismatch is logged at CONFIG with old and new values and raised as 9090.
                if (createOrReplace && this.createMapMode != newCreateMapMode) {
                    if (this.logger.isEnabledFor(Level.CONFIG)) {
                        this.logger.newEntry();
                        this.logger.withField("CONFIG_OPTIONS_MISMATCH", 3);
                        this.logger.withTag("createMap").withField("old", this.createMapMode) //
                                .withField("new", newCreateMapMode) //
                                .withStack();
                        this.logger.log(Level.CONFIG, "MetaDatabase.open");
                    }

                    // The second argument reads, for example, "createMap=1" vs. "createMap=3"
                    // (each quoted) when the first open used mode 1 and this one mode 3.
                    throw SqlErrors.create(9090, new Object[] {"configuration",
                            "\"createMap=" + this.createMapMode + "\" vs. \"createMap="
                                    + newCreateMapMode + '"'});
                }

                // Reopen path: the same config comparison as the first open, with the fatal flag
                // read from the connection string parsed by this.adapter.
                if (newCreateMapMode != 2) {
                    optionMismatchError = checkConfigOptions(appSpecifiedOptions);

                    if (optionMismatchError != null) {
                        ConnectionProperties2 configOpts =
                                this.adapter.parseSessionOptions(connectionStringOptions);
                        if (configOpts.getBoolean("ConfigOptionsMismatchIsError")) {
                            throw optionMismatchError;
                        }
                    }
                }

            }

            {
                // The normalized user must have an entry loaded from the map, otherwise open fails
                // with 9037.
                MetaUser table = this.findTable(cUser);

                if (table == null) {
                    throw PhoenixError.createErrorByCodeWithArgs(9037, cUser);
                }

                // Remote sessions may reopen with any known user. Local sessions must repeat the
                // first user, ignoring case; otherwise 9038 names both.
                if (this.opened == true) {

                    String s = this.currentTable.getName();

                    if (!(s.equalsIgnoreCase(cUser)) && remoteMode == false) {
                        throw SqlErrors.create(9038, new Object[] {s, cUser});
                    }
                } else {
                    this.currentTable = table;
                }

            }

            {
                RequestContext rs;
                String customConnectionString;

                // The driver comes from the adapter type stored in the map. The requested session
                // options are appended after the stored ones, separated by ';', before parsing.
                AbstractSqlDriver drv = findAdapter(this.connectionInfo.getAdapterType());
                StringBuilder connectionOptions = new StringBuilder();
                connectionOptions.append(this.connectionInfo.getSessionOptions());
                connectionOptions.append(";");
                connectionOptions.append(connectionStringOptions);
                ConnectionProperties2 newSessionOpts =
                        drv.parseSessionOptions(connectionOptions.toString());

                // Compares the stored options on their own with the merged set. A null result
                // means no relevant difference; AllowPortChange lets PORTNUMBER differ without
                // error.
                customConnectionString = this.describeOptionMismatch(1, //
                        drv.parseSessionOptions(this.connectionInfo.getSessionOptions())
                                .getPrimaryText(),
                        newSessionOpts.getPrimaryText(),
                        newSessionOpts.getBoolean("AllowPortChange"));

                // If a mismatch is found, the returned string will have the
                // mismatched options.
                if (customConnectionString != null) {
                    // Any other session-option difference is fatal, reported as 9090 with the
                    // "Existing…Specified…" text.
                    throw SqlErrors.create(9090, new Object[] {"session", customConnectionString});
                }

                ConnectionProperties2 newConfigOpts =
                        drv.parseConfigOptions(this.connectionInfo.getConfigOptions());

                // The request context combines the merged session options with the stored config
                // options. On a reopen it receives the already loaded schema before connecting.
                rs = drv.createStatement(cc, newSessionOpts, newConfigOpts, this);
                rs.setRecordKey(opts.getProperty("__connectionid"));
                if (opened)
                    rs.setDatabaseMetadata(this.schema);

                rs.setSessionLabel(jitLogging);
                rs.connect();

                // Metadata is loaded only on the first open; reopens share the schema already
                // built.
                if (this.opened == false) {

                    boolean refresh = newSessionOpts.getBoolean("RefreshSchema");
                    // Config options marked dirty are written to the map before metadata loading,
                    // and the flag is cleared so the same change is not written twice.
                    if (newConfigOpts.isDirty()) {
                        if (null == writer) {
                            writer = new MetaDatabaseWriter();
                        }
                        String connOptsString = newSessionOpts.getPrimaryText();
                        String configOptsString = newConfigOpts.getPrimaryText();
                        writeMapFile(context, writer, srcAdaptor, cUser,
                                srcSchema, connOptsString, configOptsString, null, newConfigOpts);
                        newConfigOpts.setDirty(false);
                    }
                    // A locked config forces a refresh and is then unlocked.
                    if (newConfigOpts.isLocked()) {
                        refresh = true;
                        newConfigOpts.setLocked(false);
                    }
                    // Otherwise, unless in mode 2, the request context decides via isCachedPath
                    // for the current catalog, or for schemaName while no schema exists.
                    if (!refresh && newCreateMapMode != 2) {
                        refresh = rs.isCachedPath(schema != null ? schema.getCatalog() : schemaName);
                    }
                    // Without an IdentifierCase setting, drivers that support catalogs use 0 and
                    // others use 1.
                    Integer idcase = newConfigOpts.getInteger("IdentifierCase");
                    if (idcase == null) {
                        idcase = drv.supportsCatalogs() ? 0 : 1;
                    }
                    context.setIdentifierCase(idcase);
                    this.loadMetadata(rs, refresh, false, null, context);
                    // A new map, a refresh or still-dirty options trigger a map rewrite carrying
                    // the default schema name just loaded. The same name is set on the current
                    // user and on the schema.
                    if (mapWritteN || refresh || newConfigOpts.isDirty()) {
                        String defName;
                        List<SchemaViewItem> t;
                        t = new LinkedList<>();

                        defName = this.schema.getDefaultSchema().name;
                        this.currentTable.setDefaultSchemaName(defName);
                        this.schema.setName(defName);
                        if (null == writer) {
                            writer = new MetaDatabaseWriter();
                        }

                        String connOptsString = newSessionOpts.getPrimaryText();
                        String configOptsString = newConfigOpts.getPrimaryText();
                        writeMapFile(context, writer, srcAdaptor, cUser, defName,
                                connOptsString, configOptsString, t, newConfigOpts);
                        newConfigOpts.setDirty(false);
                    }

                    rs.setDatabaseMetadata(this.schema);

                }
                {
                    // Registers one row source per loaded schema on the returned context, named
                    // after the schema.
                    int c;

                    c = this.schema.getSchemaCount();

                    for (int i = 0; i < c; i++) {
                        cc.addRowSource(rs, this.schema.getSchema(i).getName());
                    }
                }

                // A tolerated config mismatch reaches the client as a warning with SQLSTATE 01000,
                // followed by message 9094.
                if (null != optionMismatchError) {
                    optionMismatchError.setSqlState("01000");
                    rs.sendOrQueue(optionMismatchError);
                    rs.sendOrQueue(PhoenixError.createErrorByCode(9094));
                }
            }

            // Set only after every step succeeded. A failed first open leaves opened false, so the
            // next call runs the full first-open path again.
            this.opened = true;
        } catch (EngineException he) {
            // When this call created the config file, it is deleted so a failed open leaves no
            // half-built map. Failure to delete is only logged.
            if (!configExists) {
                try {
                    context.getResources().delete(this.configFilePath);
                } catch (Throwable t) {
                    if (this.logger.isEnabledFor(Level.CONFIG)) {
                        this.logger.withName("failed cleanup of config file");
                        this.logger.log(Level.CONFIG, "MetaDatabase.open", t);
                    }
                }
            }
            if (logger.isEnabledFor(Level.CONFIG)) {
                this.logger.log(Level.CONFIG, "MetaDatabase.open.he", he);
            }

            // Engine errors pass through unchanged; any other exception is wrapped below as error
            // 458.
            throw he;
        } catch (Exception e) {
            if (!configExists) {
                try {
                    context.getResources().delete(this.configFilePath);
                } catch (Throwable t) {
                    if (this.logger.isEnabledFor(Level.CONFIG)) {
                        this.logger.withName("failed cleanup of config file");
                        this.logger.log(Level.CONFIG, "MetaDatabase.open", t);
                    }
                }
            }
            if (logger.isEnabledFor(Level.CONFIG)) {
                this.logger.log(Level.CONFIG, "MetaDatabase.open.e", e);
            }
            throw executor.createError(e, 458, null);
        }
        return cc;
    }

    /**
     * Builds dbPath plus each default suffix not listed in skipDatafiles, plus dbPath.TYPE.native
     * unless ".native" is skipped. For example, base "/d/m", type "xyz" and skip ".config" give
     * "/d/m.log", …, "/d/m.XYZ.native", all handed to verifyDeletable.
     */
    protected void deleteDataFiles(final String adaptorType, final String... skipDatafiles) {
        final List<String> files = new ArrayList<>();
        final List<String> skipFiles = Arrays.asList(skipDatafiles);

        for (String suffix : DEFAULT_SUFFIXES) {
            if (!skipFiles.contains(suffix)) {
                files.add(this.dbPath + suffix);
            }
        }
        if (!skipFiles.contains(".native")) {
            files.add(this.dbPath + '.' + adaptorType.toUpperCase() + ".native");
        }
        verifyDeletable(files);
    }

    /**
     * Walks two ';'-separated option lists pair by pair at matching positions, so both must list
     * options in the same order. For example, "A=1;B=2" against "A=1;B=3" returns Existing: "B=2",
     * Specified: "B=3" (each quoted). The loop stops when either list runs out, so extra trailing
     * options in the longer list are not compared. Returns null when nothing reportable differs.
     */
    public String describeOptionMismatch(int events, String existingOptions, String newOptions,
            boolean portNumberAllowed) {
        StringBuilder oldOpts;
        StringBuilder newOpts;
        int endExisting;
        int endSpecified;
        boolean headerNeeded;
        String optName;
        String optNameSpecified;
        boolean allowed;
        String optEqExisting;
        String optEqSpecified;
        String optValueExisting;
        String optValueSpecified;

        // Identical strings return null immediately, without logging.
        if (existingOptions.equals(newOptions)) {
            return null;
        }

        oldOpts = null;
        newOpts = null;
        endExisting = 0;
        endSpecified = 0;
        headerNeeded = true;

        // Each step moves past the ';' that ended the previous option in each string;
        // findOptionEnd skips separators inside quotes or braces.
        for (int existing = 0, specified = 0; existing < existingOptions.length()
                && specified < newOptions.length();
                existing = endExisting + 1, specified = endSpecified + 1) {
            endExisting = findOptionEnd(existingOptions, existing);
            endSpecified = findOptionEnd(newOptions, specified);

            optEqExisting = existingOptions.substring(existing, endExisting);
            optEqSpecified = newOptions.substring(specified, endSpecified);

            // Equal pairs are skipped. Differing pairs are split at the first '=' into name and
            // value for logging and reporting.
            if (!optEqExisting.equals(optEqSpecified)) {
                allowed = true;

                optName = optionKey(optEqExisting);
                optNameSpecified = optionKey(optEqSpecified);
                optValueExisting = optionValue(optEqExisting);
                optValueSpecified = optionValue(optEqSpecified);

                if (optName.equals(optNameSpecified)) {
                    // When port changes are allowed, a differing PORTNUMBER value is neither
                    // logged nor reported: "PORTNUMBER=443" against "PORTNUMBER=8443" is ignored.
                    if (optName.equals("PORTNUMBER") && portNumberAllowed == true) {
                        allowed = false;
                    } else {
                        if (headerNeeded == true) {
                            headerNeeded = false;
                            logMismatchHeader(events);
                        }

                        logger.withTag(optName) //
                                .withPair("old", optValueExisting) //
                                .withPair("new", optValueSpecified) //
                                .withStack();
                    }
                } else {
                    // Different option names at the same position are logged as two tags: the old
                    // name with its old value and the new name with its new value.
                    if (headerNeeded == true) {
                        headerNeeded = false;
                        logMismatchHeader(events);
                    }

                    logger.withTag(optName) //
                            .withPair("old", optValueExisting) //
                            .withStack();

                    logger.withTag(optNameSpecified) //
                            .withPair("new", optValueSpecified) //
                            .withStack();
                }

                // Reported pairs are collected into the two builders, joined with ';'; each
                // builder is created on first use with the source string's length as capacity.
                if (allowed == true) {
                    if (oldOpts == null) {
                        oldOpts = new StringBuilder(existingOptions.length());
                    } else {
                        oldOpts.append(';');
                    }

                    if (newOpts == null) {
                        newOpts = new StringBuilder(newOptions.length());
                    } else {
                        newOpts.append(';');
                    }

                    oldOpts.append(optEqExisting);
                    newOpts.append(optEqSpecified);
                }
            }
        }

        // Emits the entry built by logMismatchHeader and the tags, if CONFIG logging is on.
        if (logger.isEnabledFor(Level.CONFIG)) {
            logger.log(Level.CONFIG, "MetaDatabase.open");
        }

        // Non-null only if at least one difference was not an allowed PORTNUMBER change.
        return oldOpts != null ? "Existing: \"" + oldOpts.toString() + "\", Specified: \""
                + newOpts.toString() + '"' : null;
    }

    /**
     * Starts a fresh log entry tagged with the event code (1 for session, 2 for configuration in
     * this class) and, once the map is loaded, its adapter type and name.
     */
    private void logMismatchHeader(int events) {
        if (this.logger.isEnabledFor(Level.CONFIG)) {
            this.logger.newEntry() //
                    .withField("CONFIG_OPTIONS_MISMATCH", events); //

            if (this.connectionInfo != null) {
                logger.withPair("adapter", connectionInfo.getAdapterType()) //
                        .withPair("name", connectionInfo.getName());
            }
        }
    }

    /**
     * Returns the text before the first '=', or the whole text when there is none: "Host=a=b"
     * gives "Host".
     */
    private static String optionKey(String eqString) {
        int equalsAt = eqString.indexOf('=');

        if (equalsAt == -1) {
            return eqString;
        }

        return eqString.substring(0, equalsAt);
    }

    /**
     * Returns the text after the first '='. Without '=', indexOf gives -1, so the whole string is
     * returned.
     */
    private static String optionValue(String eqString) {
        return eqString.substring(eqString.indexOf('=') + 1);
    }

    // index of the ';' ending the option at eqAt, ignoring quoted and braced text
    private static int findOptionEnd(String connectOpts, int eqAt) {
        // A space marks "outside quotes". A quote or '{' sets the closing character to wait for,
        // and ';' inside is ignored: in "Pwd={a;b};X=1" from index 0 the result is 9. An unclosed
        // quote runs to the end of the string.
        char quote = ' ';

        for (int index = eqAt; index < connectOpts.length(); index++) {
            char ch = connectOpts.charAt(index);

            if (quote == ' ') {
                if (ch == ';') {
                    return index;
                } else if (ch == '\'' || ch == '"' || ch == '{') {
                    quote = (ch == '{' ? '}' : ch);
                }
            } else if (quote == ch) {
                quote = ' ';
            }
        }

        return connectOpts.length();
    }

    /**
     * Instance wrapper that loads metadata for this database's own base path.
     */
    private void loadMetadata(RequestContext rs, boolean bForceReload, boolean bfullreload,
            HashMap<String, Integer> loadStat, SqlSession context) {
        loadMetadata(this, this.dbPath, rs, bForceReload, bfullreload, loadStat, context);
    }

    private static void loadMetadata(final MetaDatabase mdb, final String path, RequestContext rs,
            boolean bForceReload, boolean bfullreload, HashMap<String, Integer> loadStat,
            SqlSession context) {
        // Uses the request context's driver, which open took from the map's adapter type, not
        // this.adapter.
        final AbstractSqlDriver adapter = rs.getDriver();

        final ConnectionProperties2 configOpts =
                adapter.parseConfigOptions(mdb.connectionInfo.getConfigOptions());

        String nativeFilePath = null;
        String configFilePath = null;
        ResourceSource src = context.getResources();
        // Previous native metadata, kept so that a full reload can diff against it.
        AbstractMetaDatabase nativeMetaDb = (mdb.schema == null ? null : mdb.schema.connection);

        try {
            boolean bNativeLoaded = false;

            AbstractMetaDatabase db = adapter.createMetaDatabase(mdb, configOpts);
            db.init(rs);

            // Native cache name is base path, upper-cased adapter URL and ".native": "/d/m" and
            // "xyz" give "/d/m.XYZ.native".
            nativeFilePath = path + '.' + adapter.getUrl().toUpperCase() + ".native";

            // The native cache is read and written only when the metadata object reports literal
            // support.
            boolean canWriteNative = db.isLiteralsSupported();

            // The cached file is used only when it exists, no reload is forced and no load
            // statistics were requested. migrateNative runs on it before it is read.
            if (canWriteNative && src.exists(nativeFilePath) && (bForceReload == false)
                    && (loadStat == null)) {
                // load pre-serialized file
                adapter.createResultMetadata(context.getResources(), mdb.logger)
                        .migrateNative(nativeFilePath, configOpts);
                if (mdb.logger.isErrorEnabled()) {
                    mdb.logger.newEntry();
                    mdb.logger.withText(")|( Reading .native");
                    mdb.logger.log(Level.FINE, "MetaDatabase.loadNativeFileInternal");
                }

                try (InputStream in = context.getResources().openInput(nativeFilePath)) {
                    // db.load reports whether the file was usable; false falls through to building
                    // metadata from the request context.
                    bNativeLoaded = db.load(in, path);
                }
            }

            if (bNativeLoaded == false) {

                if (mdb.logger.isErrorEnabled()) {
                    mdb.logger.newEntry();
                    mdb.logger.withText(")|( Creating Metadata");
                    mdb.logger.log(Level.FINE, "MetaDatabase");
                }

                // A normal load calls loadFrom. A full reload calls initialize and, when earlier
                // native metadata exists, merges it into the new data with diffSchemas.
                if (bfullreload == false) {
                    db.loadFrom(rs);
                } else {
                    db.initialize(rs, bfullreload);
                    if (nativeMetaDb != null) {
                        mdb.diffSchemas(nativeMetaDb, db);
                    }
                }

            }

            // Schema views stored in the map are applied whether the metadata came from the cache
            // or was rebuilt.
            db.applyAll(rs, mdb.connectionInfo.getSchemaViews());

            // Freshly built metadata is saved to the cache. If saving fails, the partial file is
            // deleted so the next load rebuilds it, and the error is rethrown as error 452.
            if ((bNativeLoaded == false) && canWriteNative) {
                final int m = ResourceSource.getFileMode(nativeFilePath, configOpts);

                try {
                    try (OutputStream out = new BufferedOutputStream(src.openOutput(nativeFilePath, m),
                            16384)) {
                        db.save(out);
                    }
                } catch (Exception e) {
                    src.delete(nativeFilePath);
                    throw e;
                }
            }

            // When the context needs a login and its authenticator asks for it, it reauthenticates
            // before the map builder queries the source.
            if (rs.requiresLogin()) {
                if (rs.getAuthenticator().needsAuthentication()) {
                    rs.getAuthenticator().reauthenticate(rs);
                }
            }
            // The builder gets the config options, the loaded tables and this database; the
            // normalized result replaces mdb.schema.
            MetaMapBuilder builder = adapter.createMetaMapBuilder();
            builder.setProperties(configOpts).setTables(db).setSource(mdb);

            builder.beginTable(rs);

            if (mdb.logger.isErrorEnabled()) {
                mdb.logger.newEntry();
                mdb.logger.withText(")|( Normalizing");
                mdb.logger.log(Level.FINE, "MetaDatabase");
            }
            mdb.schema = builder.buildMetaMap(rs);

            db.onSaved(rs);

            String citaRoot;
            // optional DITA export of the data model
            if ((citaRoot = System.getProperty("dd.dita")) != null) {
                File ditaRoot = new File(citaRoot);

                if (ditaRoot.isDirectory()) {
                    DitaModelWriter dita =
                            new DitaModelWriter();
                    String results =
                            dita.writeDataModel(ditaRoot, mdb, System.getProperty("dd.long"));
                    System.setProperty("dd.emit", results);
                }
            }

            // With PersistMetaMap, the schema is also written to base path, map name and ".map".
            // On an error before the stream is closed, the file is closed and deleted.
            // XMLStreamException is printed and does not stop the load.
            if (configOpts.getBoolean("PersistMetaMap")) {
                OutputStream out = null;
                try {
                    String mapFilePath = path + '.' + mdb.connectionInfo.getName() + ".map";
                    out = new BufferedOutputStream(src.openOutput(mapFilePath, 0),
                            16384);
                    mdb.schema.write(out);
                    // close this stream so we can remove the file.
                    out.close();
                    out = null;

                } catch (XMLStreamException e) {
                    e.printStackTrace();
                } finally {
                    if (out != null) {
                        out.close();
                        // If we hit an exception, we can delete the file to
                        // recreate it.
                        src.delete(path + '.' + mdb.connectionInfo.getName() + ".map");
                    }
                }

            }
        } catch (final FileNotFoundException fnfe) {
            // A missing file becomes error 467 and other I/O errors become 452, with the native
            // file path as the argument.
            throw mdb.executor.createError(fnfe, 467,
                    configFilePath == null ? nativeFilePath : configFilePath);
        } catch (final IOException ioe) {
            throw mdb.executor.createError(ioe, 452,
                    configFilePath == null ? nativeFilePath : configFilePath);
        }
    }

    /**
     * Copies the config map and the native cache to names ending in '.', a yyyyMMddHHmmssSSS
     * timestamp and ".backup". Both copies use the same suffix so they can be paired. Needs the
     * session stored by open.
     */
    public void backupFiles() {

        StringBuilder suffix = new StringBuilder(new SimpleDateFormat("'.'yyyyMMddHHmmssSSS'.backup'")
                .format(Long.valueOf(System.currentTimeMillis())));

        String configFile = this.dbPath + ".config";
        String backupConfigFile = configFile + suffix;
        String adaptor = context.connectionProperties.getProperty("cloudadapter");
        String nativeFilePathProper = this.dbPath + "." + adaptor + ".native";
        String backupNativeFilePathProper = nativeFilePathProper + suffix;

        context.getResources().copyFile(configFile, backupConfigFile, true);
        context.getResources().copyFile(nativeFilePathProper, backupNativeFilePathProper, true);
    }

    /**
     * Rewrites the config map with the current default schema name and with the options held by
     * the request context. The user is read from the session's connection properties and
     * normalized as in open.
     */
    public void refreshMap(SqlSession session, RequestContext rs) {
        String user = session.connectionProperties.getProperty("clouduser");
        user = (user == null ? "" : user);
        user = adapter.normalizeUser(user);

        String defName;

        defName = this.schema.getDefaultSchema().name;
        this.currentTable.setDefaultSchemaName(defName);
        this.schema.setName(defName);

        this.writeMapFile(session, new MetaDatabaseWriter(),
                session.connectionProperties.getProperty("cloudadapter"), user, defName,
                rs.getSessionOptions().getPrimaryText(), rs.getConfigOptions().getPrimaryText(), null,
                rs.getConfigOptions());
    }

    /**
     * For file-system resources the config path must not be a directory (9549), and its parent
     * must be a directory (9550) or is created. The map is written through a 16 KB buffer with the
     * file mode taken from the config options. Returns true once the writer finished.
     */
    private boolean writeMapFile(final SqlSession context, MetaDatabaseWriter writer, String adptr,
            String cloudUser, String sourceSchema, String serrializedConnOptions,
            String configOptionsString, List<SchemaViewItem> t, ConnectionProperties2 configOpts) {

        boolean bMapWritten = false;
        OutputStream out = null;

        try {
            try {
                if (context.getResources().isFileSystem()) {
                    File cfgFile = new File(this.configFilePath);
                    if (cfgFile.exists()) {
                        if (cfgFile.isDirectory()) {
                            throw PhoenixError.createErrorByCode(9549);
                        }
                    } else {
                        // create the parent directory if it is missing
                        File dirFile = cfgFile.getParentFile();
                        if (null != dirFile) {
                            if (dirFile.exists()) {
                                if (!dirFile.isDirectory()) {
                                    throw PhoenixError.createErrorByCodeWithArgs(9550, dirFile.getPath());
                                }
                            } else {
                                try {
                                    dirFile.mkdirs();
                                } catch (Exception e) {
                                    throw executor.createError(e, 9273, this.configFilePath);
                                }
                            }
                        }
                    }
                }

                final int m = ResourceSource.getFileMode(this.configFilePath, configOpts);

                out = new BufferedOutputStream(context.getResources().openOutput(this.configFilePath, m),
                        16384);
                writer.write(this, adptr, cloudUser, sourceSchema, serrializedConnOptions,
                        configOptionsString, t, out, configOpts);
                bMapWritten = true;

                // close this stream so we can
                // remove the file.
                out.close();
                out = null;
            } finally {
                // Reached with an open stream only when writing failed; the partial config file is
                // removed so it is recreated on the next attempt.
                if (out != null) {
                    out.close();
                    // If we hit an exception, we can delete the file to
                    // recreate it.
                    context.getResources().delete(this.configFilePath);
                }
            }
        } catch (FileNotFoundException fnfe) {
            // A missing file maps to 9273 and other I/O errors to 452, both with the config path.
            throw executor.createError(fnfe, 9273, this.configFilePath);
        } catch (final IOException ioe) {
            throw executor.createError(ioe, 452, this.configFilePath);
        }

        return bMapWritten;
    }

    public void refreshMetadata(RequestContext rc, Schema2 changedSchema,
            boolean bfullreload, HashMap<String, Integer> loadStatistics) {
        // bfullreload is passed as the force-reload flag while full reload stays false, so no
        // schema diff runs. Non-null load statistics also bypass the native cache.
        loadMetadata(rc, bfullreload, false, loadStatistics, context);
        refreshMap(context, rc);
    }

    public void setRefreshOptions(Object[] opts) {
        this.refreshOptions = opts;
    }

    public Boolean getRefreshMapNew() {
        // True only when the options array holds an element equal to "REFRESH_MAP_NEW".
        return this.refreshOptions != null
                && java.util.Arrays.asList(this.refreshOptions).indexOf("REFRESH_MAP_NEW") > -1;
    }

    public void updateMetadata(RequestContext rc, boolean newTables, boolean newColumns) {
        // When both tables and columns are requested, the driver may veto the refresh by returning
        // an exception, which is thrown.
        if (newTables && newColumns) {
            PhoenixException pex = rc.getDriver().checkRefresh(this);
            if (pex != null)
                throw pex;
        }
        // Files are backed up first when any refresh is requested and BackupOnRefreshMap is set.
        if ((newTables || newColumns) && rc.getSessionOptions().getBoolean("BackupOnRefreshMap")) {
            backupFiles();
        }
        // Reloads the map without create/replace, then reloads metadata: newTables forces a
        // reload, newColumns a full reload with diffing. Finally the map is rewritten.
        MetaDatabaseLoader.load(this, context.getResources(), rc.getDriver(), userName, false,
                rc.getSessionOptions(), rc.getConfigOptions());
        loadMetadata(rc, newTables, newColumns, null, context);
        refreshMap(context, rc);
    }

    private PhoenixException checkConfigOptions(String user_options) {
        // Empty application options mean nothing to compare. Otherwise they are merged onto the
        // stored config and compared with event code 2. PORTNUMBER gets no exemption here.
        if (!TextUtils.isEmpty(user_options)) {
            ConnectionProperties2 cfg = adapter.parseConfigOptions(this.connectionInfo.getConfigOptions());
            ConnectionProperties2 usr = adapter.mergeConfigOptions(user_options, cfg);
            String mismatch = describeOptionMismatch(2, cfg.getPrimaryText(),
                    usr.getPrimaryText(), false);
            // If a mismatch is found, the returned string will have the mismatched options
            if (mismatch != null)
                return SqlErrors.create(9090, new Object[] {"configuration", mismatch});
        }
        return null;
    }

    /**
     * Resolves in order: the user's default schema from the map, then the session's current
     * schema, then "PUBLIC". Needs the session stored by open.
     */
    public String resolveSchemaName(String table_name) {
        String schemaName = null;
        MetaUser user = this.tablesByName.get(table_name);
        if (null != user) {
            schemaName = user.getDefaultSchemaName();
            if (null != schemaName) {
                return schemaName;
            }
        }

        QualifiedName current = this.context.sessionData.getCurrentSchema();

        if (current != null) {
            return current.getNameString();
        }

        return "PUBLIC";
    }

    /**
     * Returns null for an unknown schema name.
     */
    public Schema2 findSchemaByName(String schemaName) {
        return this.schema.schemasByName.get(schemaName);
    }

    public MetaUser findTable(String table_name) {
        return this.tablesByName.get(table_name);
    }

    public SqlSession getSession() {
        return this.context;
    }

    public TableMetadata findColumn(QualifiedName schema_table_name) {
        // Expects the schema to exist, since the table lookup is made on the schema found first.
        return this.findSchemaByName(schema_table_name.schema.name)
                .getTableByName(schema_table_name.name);
    }

    public Schema2 getSchemaAt(int index) {
        return this.schema.schemas[index];
    }

    public int getSchemaCount() {
        return this.schema.schemas.length;
    }

    public MetaUser getTableAt(int index) {
        return this.tables[index];
    }

    public int getTableCount() {
        return this.tables.length;
    }

    /**
     * Deletes each path in order, skipping missing ones. The first delete that fails is logged at
     * FINE and raises 9089; earlier files are already gone and later ones are untouched.
     */
    private void verifyDeletable(final List<String> files) {
        final ResourceSource src = context.getResources();
        final int len = files.size();
        for (int i = 0; i < len; i++) {
            String path = files.get(i);
            if (src.exists(path) && !src.delete(path)) {
                if (this.logger.isEnabledFor(Level.FINE)) {
                    this.logger.log(Level.FINE, "CREATEMODE: Unable to delete: " + path);
                }
                throw PhoenixError.createErrorByCode(9089);
            }
        }
    }

    /**
     * A mode name matches ignoring case and returns its position. Otherwise a number inside the
     * array's index range is accepted as is. Anything else gives -1.
     */
    private static int findModeIndex(String optionValue) {

        for (int i = 0; i < PropertyProvider.CREATE_MAP_MODES.length; i++) {
            if (PropertyProvider.CREATE_MAP_MODES[i].equalsIgnoreCase(optionValue)) {
                return i;
            }
        }

        int num = TypeConversion.toInt(optionValue);
        if (num >= 0 && num < PropertyProvider.CREATE_MAP_MODES.length) {
            return num;
        }

        return -1;
    }

    /**
     * An empty or unrecognized CreateMap value falls back to the CreateMap default in the
     * adapter's registered options, stored as a Short.
     */
    private int readCreateMapMode(HsqlProperties opts) {

        String optionValue;
        int modeOrdinal;

        modeOrdinal = -1;

        optionValue = ConnectionStringWriter.getCreateMap(opts.getProperties());

        if ((optionValue != null) && (false == optionValue.isEmpty())) {
            modeOrdinal = findModeIndex(optionValue);
        }

        if (modeOrdinal == -1) {

            GoogleBigQueryProperties optsDef = MetaDatabase.findOptions(this.adapter.getUrl());

            modeOrdinal =
                    ((Short) optsDef.getProperties().getEntry("CreateMap").getValue())
                            .intValue();
        }

        return modeOrdinal;
    }

    public DatabaseMetadata getSchema() {
        return this.schema;
    }

    public MetaMapInfo getConnectInfo() {
        return this.connectionInfo;
    }

    /**
     * First, native packages missing from the new metadata are moved into it. Then each new
     * package is either marked as new (result true) or matched with its native counterpart: native
     * objects it lacks are copied in, and shared objects go through diffTables with the native
     * object as the old side. Returns true when anything is new or migrated.
     */
    public boolean diffSchemas(AbstractMetaDatabase native_meta, AbstractMetaDatabase cloud_meta) {

        if (this.logger.isErrorEnabled()) {
            this.logger.newEntry();
            this.logger.withText(")|( Schema diffing");
            this.logger.log(Level.FINE, "MetaDatabase");
        }

        boolean bsuccess = false;

        {
            int pkg_count = native_meta.getPackageCount();
            MetaPackage new_pkg;
            MetaPackage old_pkg;

            for (int i = 0; i < pkg_count; i++) {
                old_pkg = native_meta.getPackageAt(i);

                if (null != (new_pkg = cloud_meta.getPackageByName(old_pkg.name))) {
                    // nothing to do
                } else {
                    old_pkg.database = cloud_meta;
                    cloud_meta.addPackage(old_pkg);
                }
            }
            pkg_count = cloud_meta.getPackageCount();

            for (int i = 0; i < pkg_count; i++) {
                old_pkg = cloud_meta.getPackageAt(i);

                if (null == (new_pkg = native_meta.getPackageByName(old_pkg.name))) {
                    bsuccess = true;
                } else {

                    old_pkg.setModified(false);

                    int obj_count = new_pkg.getObjectCount();

                    for (int k = 0; k < obj_count; k++) {
                        MetaObject new_obj = new_pkg.getObject(k);

                        if ((old_pkg.findObject(new_obj.name) == null)) {
                            new_obj.schema = old_pkg;
                            old_pkg.addObject(new_obj);
                        }

                    }
                    obj_count = old_pkg.getObjectCount();

                    for (int k = 0; k < obj_count; k++) {
                        MetaObject old_obj = old_pkg.getObject(k);
                        MetaObject new_obj = new_pkg.findObject(old_obj.name);

                        if (null != new_obj) {
                            old_obj.setModified(false);
                            bsuccess |= diffTables(new_obj, old_obj);
                        } else {
                            bsuccess = true;
                        }
                    }
                }
            }
        }

        return bsuccess;
    }

    private String getDiffKey(MetaItem mc) {
        boolean variant;
        String key = null;
        MetaItem p = mc.getScope();

        // A member counts as a variant arm when its scope is an aggregate whose kind has the
        // variant ordinal.
        variant = p == null ? false
                : p.isAggregate()
                        && ((ComplexField) p).getKind().getValueOrdinal() == SqlType.variantOrdinal;

        // Variant arms are keyed by native type name (aggregates) or native type (primitives).
        // Every other member gets null, and the caller uses its full path instead.
        if (variant == true) {

            if (mc.isAggregate() == true) {
                key = ((ComplexField) mc).getNativeTypeName();
            } else {
                key = ((AbstractField) mc).getNativeType();
            }
        }

        return key;
    }

    /**
     * Matches members of old_obj and new_obj by diff key. The merged list keeps old_obj's order,
     * using the matching new member when one exists and the old member otherwise, and then appends
     * unmatched new members as hidden. Returns true when new_obj has more members, a nested diff
     * reports migration, or a primitive became an aggregate.
     */
    boolean diffTables(MemberContainer old_obj, MemberContainer new_obj) {
        int old_column_count = old_obj.getMembers().size();
        int new_column_count = new_obj.getMembers().size();

        HashMap<String, MetaItem> map = new HashMap<String, MetaItem>();

        ArrayList<MetaItem> old_columns = new ArrayList<MetaItem>();
        boolean bMigrated;

        for (int k = 0; k < new_column_count; k++) {
            MetaItem new_column = new_obj.getMember(k);

            String key = getDiffKey(new_column);
            map.put(key == null ? new_column.getFullPath() : key, new_column);
        }

        // For example, 3 old members against 4 new ones counts as migrated before any member is
        // compared.
        bMigrated = old_column_count < new_column_count;

        for (int k = 0; k < old_column_count; k++) {
            MetaItem old_column = old_obj.getMember(k);
            String key = getDiffKey(old_column);
            ComplexField p;
            MetaItem mc = map.remove(key == null ? old_column.getFullPath() : key);
            int style;

            if (mc == null) {
                old_columns.add(old_obj.getMember(k));
            } else {
                old_columns.add(mc);

                // Adds 1 when the old member is primitive and 2 when the new one is: 0 means both
                // aggregate, 1 old primitive and new aggregate, 2 old aggregate and new primitive,
                // 3 both primitive.
                style = old_column.isAggregate() == false ? 1 : 0;
                style += mc.isAggregate() == false ? 2 : 0;

                switch (style) {
                    case 0: // both aggregates
                        ComplexField container = (ComplexField) old_column;
                        p = (ComplexField) mc;

                        // Same kind means the aggregates are compared recursively. When the kind
                        // changed to VARIANT, both the variant and its arm for the old kind are
                        // shown but marked deprecated. Any other kind change leaves the new
                        // member's flags as they were.
                        if (container.getKind() == p.getKind()) {
                            mc.setHidden(false);
                            bMigrated |= diffTables(container, p);
                        } else {
                            if (p.getKind() == ComplexKind.VARIANT) {
                                mc.setHidden(false);
                                mc.setDeprecated(true);

                                // arm of the variant matching the old kind
                                mc =
                                        p.getVariantMember(container.getKind().getValueOrdinal());

                                mc.setHidden(false);
                                mc.setDeprecated(true);

                            }
                        }
                        break;
                    case 1: // primitive versus aggregate
                        // A primitive that became an aggregate needs the aggregate's simple-type
                        // arm, which is shown and deprecated. Without that arm, error 9931 names
                        // both members.
                        p = (ComplexField) mc;

                        bMigrated = true;
                        MetaItem member = p.getVariantMember(SqlType.simpleOrdinal);

                        if (member != null) {
                            member.setHidden(false);
                            member.setDeprecated(true);
                        } else {
                            throw PhoenixError.createErrorByCodeWithArgs(9931,
                                    new Object[] {old_column, mc});
                        }
                        break;
                    case 2: // aggregate versus primitive
                        // An aggregate that became a primitive cannot be merged and always raises
                        // 9931.
                        throw PhoenixError.createErrorByCodeWithArgs(9931,
                                new Object[] {old_column, mc});

                    default:
                        mc.setHidden(false);
                        break;
                }
            }
        }

        // members of new_obj without a counterpart in old_obj are hidden
        for (MetaItem mc : map.values()) {
            // They come after all old-order members, in HashMap iteration order, which is
            // unspecified.
            mc.setHidden(true);
            old_columns.add(mc);
        }

        new_obj.addMembers(old_columns);

        return bMigrated;
    }

    public int getOpenCount() {
        return openCount;
    }

    public void setOpenCount(int openCount) {
        this.openCount = openCount;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Normalized user for remote sessions and null for local ones, set on the first open and
     * passed to MetaDatabaseLoader.load by open and updateMetadata.
     */
    private String userName = null;

}
