package com.ibm.fluidquery.googlebigqueryphoenix.api;

import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.CookieStore;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ActionRule;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ApiResponse;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.AsyncLogBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.OperationType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.OrderedProperties;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.PagingInfo;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ResultFormat;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ResultStatus;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.BaseAdapter;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.Command;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.DataSourceType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.ConnectionContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.DriverBase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.TableSpec;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.AbstractMetaDatabase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaDatabase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaMapBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetadataMigrator;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.Schema2;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties2;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.QueryVisitor;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TypeSystem;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.lib.ResourceSource;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.persist.HsqlProperties;
import com.ibm.fluidquery.googlebigqueryphoenix.jdbc.ConnectionStringWriter;
import com.ibm.fluidquery.googlebigqueryutil.StringUtils;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseConnection;
import com.ibm.fluidquery.jdbc.googlebigquerybase.DriverFactory;
import com.ibm.fluidquery.jdbc.googlebigquerybase.MetaDataCache;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Base implementation of the driver
 */
public abstract class AbstractSqlDriver extends DriverBase {

    /**
     * Stores the URL and, when a URL is given, reads the driver version
     * from a temporary connection.
     *
     * @param url The URL of the driver
     */
    public AbstractSqlDriver(String url) {
        this.url = url;
        String version = null;
        try {
            if (url != null) {
                // A connection is opened only to read the driver version and is closed right
                // after.
                BaseConnection connection = DriverFactory.createConnection(url);
                version = DriverFactory.creator.createDatabaseMetaData(connection, (MetaDataCache) null).getDriverVersion();
                connection.close();
            }
        } catch (SQLException e) {
            return;
        } finally {
            // The final field is assigned in finally, so it is set on every path, including the
            // early return on SQLException. In that case it stays null.
            driverVersion = version;
        }
    }

    /**
     * Creates the catalog handler for a connection.
     *
     * @param context The operating context for the connection
     * @param runtimeCache The runtime properties for the connection
     * @param sessionSpecs The session properties to utilize
     * @param entityDefinitions The metadata definitions for the connection
     * @return The Catalog handler appropriate to the connection
     */
    public abstract RequestContext createStatement(
        ConnectionContext context,
        ConnectionProperties2 runtimeCache,
        ConnectionProperties2 sessionSpecs,
        MetaDatabase entityDefinitions
    );

    /**
     * Resolves the properties for the given key from the cached properties of the URL.
     * @param key The key for the property
     * @return The resolved properties
     */
    private ConnectionProperties2 createPropertyForKey(String key) {
        return MetaDatabase.findOptions(getUrl()).resolveProperty(this, key);
    }

    /**
     * Resolves the session properties for the given key from the read-only cache of the URL.
     * @param key The key for the property
     * @return The resolved properties
     */
    private ConnectionProperties2 createSessionProperty(String key) {
        return MetaDatabase.findSettingsDef(getUrl()).getProperty(this, key);
    }

    /**
     * Returns the cookie store for the requests issued against the connection.
     *
     * @return The cookie store; by default there is none, so null is returned
     */
    public CookieStore getCookieStore() {
        return null;
    }

    /**
     * Creates the metadata database for the driver.
     *
     * @param entityDefinitions The entity definitions of the connection
     * @param runtimeCache The properties of the connection
     * @return The metadata database for the driver
     */
    @Override
    public abstract AbstractMetaDatabase createMetaDatabase(MetaDatabase entityDefinitions,
                                                            ConnectionProperties2 runtimeCache);

    /**
     * Returns a builder for the metadata mappings of this driver.
     *
     * @return A new builder bound to this driver
     */
    @Override
    public MetaMapBuilder createMetaMapBuilder() {
        return new MetaMapBuilder(this);
    }

    /**
     * Creates the specification of a table. Not supported by default.
     *
     * @param table The table to describe
     * @return The specification of the table
     */
    public TableSpec createTable(Schema2 table) {
        throw PhoenixError.unsupportedOperation("CREATE TABLE");
    }

    /**
     * Creates the command for column operations. Not supported by default.
     *
     * @return The command for column operations
     */
    public Command createCommand() {
        throw PhoenixError.unsupportedOperation("CREATE COLUMN");
    }

    /**
     * Creates the query plan for the given catalog.
     *
     * @return The query plan, null by default
     */
    public QueryVisitor createQueryPlan(RequestContext generator) {
        return null;
    }

    /**
     * Returns the session pool of the driver.
     *
     * @return The session pool, null by default
     */
    public SessionPool createSessionPool() {
        return null;
    }

    /**
     * Retrieves a flag indicating whether batching is supported.
     *
     * @return true by default
     */
    public boolean isBatchEnabled() {
        return true;
    }

    /**
     * Returns the table specification, as created by {@link #createTable(Schema2)}.
     *
     * @param table The table to create
     * @return The table specification
     */
    @Override
    public final TableSpec createTableSpec(Schema2 table) {
        // This is final so that subclasses customize createTable rather than this entry point.
        return createTable(table);
    }

    /**
     * Returns whether the given key is supported.
     *
     * @param key The key to check
     * @return true by default
     */
    public boolean isSupportedKey(String key) {
        return true;
    }

    /**
     * Cache of the session properties by key.
     */
    private final Map<String, ConnectionProperties2> lookupCache = new HashMap<>();

    /**
     * Cache of the properties by key.
     */
    private final Map<String, ConnectionProperties2> metadataCache = new HashMap<>();

    /**
     * Returns the command for column operations, as created by {@link #createColumn()}.
     *
     * @return The command for column operations
     */
    @Override
    public final Command getColumnCommand() {
        // This is final; subclasses override createColumn instead.
        return createCommand();
    }

    /**
     * Returns the properties for the given key, creating and caching them on first use.
     *
     * @param key The key for the property to search (null is resolved as an empty key)
     * @return The properties for the key
     */
    @Override
    public final synchronized ConnectionProperties2 parseSessionOptions(String key) {
        ConnectionProperties2 runtimeCache = metadataCache.get(key);
        if (runtimeCache == null) {
            // A null key is resolved as "" but cached under null. Because of this, null and "" get
            // separate cache entries here.
            runtimeCache = createPropertyForKey(key == null ? "" : key);
            metadataCache.put(key, runtimeCache);
        }
        return runtimeCache;
    }

    /**
     * Returns the session properties for the given key, creating and caching them on first use.
     * A cached entry gets its dirty and locked flags reset.
     *
     * @param key The key for the property to search (null is treated as an empty key)
     * @return The session properties for the key
     */
    @Override
    public final synchronized ConnectionProperties2 parseConfigOptions(String key) {
        // The key is normalized before the lookup, so null and "" share one cached entry.
        if (key == null) {
            key = "";
        }

        ConnectionProperties2 runtimeCache = lookupCache.get(key);
        if (runtimeCache == null) {
            runtimeCache = createSessionProperty(key);
            lookupCache.put(key, runtimeCache);
        } else {
            // Reset the flags of the cached entry
            runtimeCache.setDirty(false);
            runtimeCache.setLocked(false);
        }
        return runtimeCache;
    }

    /**
     * Resolves the session properties for the given key, based on the passed properties.
     *
     * @param key The key for the properties (null is treated as an empty key)
     * @param refValues The properties to base the result on
     * @return The resolved properties
     */
    public final synchronized ConnectionProperties2 mergeConfigOptions(
        String key,
        ConnectionProperties2 refValues
    ) {
        if (key == null) {
            key = "";
        }

        // This call is not cached; every call resolves again against the given template.
        return MetaDatabase.findSettingsDef(getUrl()).getPropertyOrDefault(this, key, refValues);
    }

    public final String getUrl() {
        return url;
    }

    /**
     * The URL set at construction time.
     */
    private final String url;

    public PagingInfo getOptions() {
        return null;
    }

    /**
     * @return The URL of this driver as converted by {@link PhoenixDriver}.
     */
    public final String getJdbcUrl() {
        // Conversion is left to PhoenixDriver; the stored URL itself is never changed.
        return PhoenixDriver.toNativeUrl(url);
    }

    /**
     * The driver version read at construction time; null if no URL was given
     * or reading it failed.
     */
    private final String driverVersion;

    /**
     * It will retrieve the driver's version, in case anyone needs to check it.
     */
    public final String getDriverVersion() {
        return driverVersion;
    }

    public abstract String getProductName();

    /**
     * Handles a means to tweak the name of the provided input, giving
     * callers the chance to inspect the name for consistent usage
     *
     * @param name The name to normalize
     */
    public String normalizeName(String name) {
        return name;
    }

    private Boolean readOnly = null;

    /**
     * Returns whether the driver is read-only, based on the "*readonly" setting.
     * An empty or missing setting counts as read-only.
     *
     * @return true if the driver is read-only
     */
    public boolean isReadOnly() {
        if (readOnly == null) {
            // The value is read once and kept for the life of the driver. Later changes to the
            // settings are not seen.
            String value = getSettings().get("*readonly");
            // A missing or empty setting makes the driver read-only; only an explicit non-true
            // value turns it off.
            readOnly = TextUtils.isEmpty(value) || StringUtils.isTrueValue(value);
        }
        return readOnly;
    }

    /**
     * Creates an error for the given cause, codes and message arguments.
     *
     * @param cause The cause of the error (can be null)
     * @param error The error code
     * @param detail The detail code of the error
     * @param args The arguments to complete the message
     * @return The created error
     */
    public PhoenixException createError(Throwable cause, int error, int detail, Object[] args) {
        return new PhoenixError(getUrl(), null).buildError(cause, error, detail, args);
    }

    /**
     * Loads the settings of the session and reads the ignore-case flag.
     * @param props The properties to load
     */
    @Override
    public final void configure(HsqlProperties props)
    {
        // Order matters: the base class loads first, then subclasses see the raw properties in
        // applyProperties, and only then is the ignore-case flag read.
        super.configure(props);

        Properties properties = props.getProperties();
        configure(properties);

        // A missing property gives false here, assuming isTrueValue rejects null, so identifiers
        // stay case-sensitive.
        ignoreCase = StringUtils.isTrueValue(properties.getProperty(IGNORE_CASE_PROPERTY));
    }

    /**
     * It will return the identifier casing issued for the driver
     *
     * @return Whether the identifiers are case sensitive, or not
     */
    public final boolean isCaseSensitive() {
        return !ignoreCase;
    }

    /**
     * Whether identifiers should be case-insensitive. It defaults to false.
     */
    private boolean ignoreCase = false;

    /**
     * The property to enforce that identifiers are case-insensitive
     */
    public static final String IGNORE_CASE_PROPERTY = "sql.ignore_case";

    /**
     * Lets drivers apply the loaded properties; does nothing by default.
     *
     * @param properties The loaded properties
     */
    public void configure(Properties properties) { }

    /**
     * Returns the current type system
     *
     * @return The type system used on the connection at this time
     */
    public abstract TypeSystem<?> getTypeSystem();

    /**
     * Returns whether catalogs are supported (this value defaults to true).
     *
     * @return true if catalogs are supported
     */
    public boolean supportsCatalogs() {
        return true;
    }

    /**
     * Returns whether savepoints are supported
     * (this value defaults to false)
     *
     * @return true if savepoints are used in the connection
     */
    public boolean supportsSavepoints() {
        return false;
    }

    /**
     * It will return whether multiple results are supported (this value defaults to false)
     * @return true if multiple results are used in the connection
     */
    public boolean supportsMultipleResults() {
        return false;
    }

    /**
     * The adapter type code, which is the URL the driver was built with.
     */
    public final String getName() {
        return getUrl();
    }

    public String normalizeUser(String user) {
        return ConnectionStringWriter.normalizeUser(user);
    }

    /**
     * Whether the schema map of the connection is kept as a map database (true by default).
     */
    public boolean supportsMapDatabase() {
        return true;
    }

    /**
     * Whether the engine runs in another process (false: it runs in the driver's process).
     */
    public boolean isRemote() {
        return false;
    }

    public boolean isRemoteSession() {
        return isRemote();
    }

    /**
     * Whether a schema map written by the given driver version can be migrated (none by default).
     */
    public boolean canMigrateFrom(String version) {
        return false;
    }

    /**
     * The error that prevents refreshing the schema map of the database, or null when it may be
     * refreshed.
     */
    public PhoenixException checkRefresh(MetaDatabase database) {
        return null;
    }

    /**
     * Retrieves the settings of the driver for its URL.
     *
     * @return The settings of the driver
     */
    public OrderedProperties getSettings() {
        return MetaDatabase.findDriverInfo(getUrl());
    }

    /**
     * Creates the metadata handler for a result.
     *
     * @param dynamicType The source of the result
     * @param readBuffer The builder passed to the handler
     * @return The metadata handler
     */
    public MetadataMigrator createResultMetadata(ResourceSource dynamicType,
                                                 AsyncLogBuilder readBuffer) {
        return new MetadataMigrator(this, dynamicType, readBuffer);
    }

    /**
     * Finds the rule matching the response of an operation.
     *
     * @param status The status mapping, keyed by operation ordinal * 1000 + status code
     * @param type The type of the operation
     * @param result The response (null is looked up as status 900)
     * @return The first matching rule, or the fail rule if none matches
     */
    ActionRule findStatusResult(Map<Integer, List<ActionRule>> status,
         OperationType type, ApiResponse result) {
        // A null response is looked up under status 900, the same code allowed for "*http.900"
        // keys in buildStatusMap.
        int status2 = result == null ? 900 : result.getStatusCode();
        // The key must match the index built in buildStatusMap. For example, type ordinal 1 with
        // status 200 looks up 1200.
        List<ActionRule> actionRules = status.get(type.ordinal() * 1000 + status2);
        if (actionRules == null) {
            return failResult;
        }

        // Rules are tried in list order; the first whose matches() returns true wins.
        for (ActionRule r : actionRules) {
            if (r.matches(result)) {
                return r;
            }
        }
        return failResult;
    }

    // Status mapping of this driver, loaded lazily
    private Map<Integer, List<ActionRule>> statusMapping = null;

    Map<Integer, List<ActionRule>> getStatusMap() {
        // Two caches are used. The instance field avoids repeated lookups, and the static map lets
        // drivers with the same URL share one built map.
        if (statusMapping == null) {
            statusMapping = statusMappingCache.get(getUrl());
            if (statusMapping == null) {
                statusMapping = buildStatusMap(getSettings());
                statusMappingCache.put(getUrl(), statusMapping);
            }
        }
        return statusMapping;
    }

    /**
     * This map is static, so it is keyed by URL across all driver instances.
     */
    private static final Map<String, Map<Integer, List<ActionRule>>> statusMappingCache =
        new HashMap<String, Map<Integer, List<ActionRule>>>();

    /**
     * Will create the status map out of the "*http." settings.
     *
     * A key has the form "*http.CODE", optionally followed by "^" and the initials of the
     * operation types ('c' stands for 'i', 'r' for 's') and by "@" and the match of the rule.
     * Without "^" the rule applies to all operation types.
     *
     * @param runtimeSettings The settings to read the status mapping from
     * @return The status map, or the default statuses if no mapping is set
     */
    private synchronized HashMap<Integer, List<ActionRule>> buildStatusMap(OrderedProperties runtimeSettings) {
        HashMap<Integer, List<ActionRule>> r = new HashMap<Integer, List<ActionRule>>();
        StringBuilder prefixes = new StringBuilder();

        // Only keys starting with "*http." are read. If there are none, the map stays empty and
        // the default statuses are added at the end.
        for (Map.Entry next : runtimeSettings.entrySet()) {
            String key = (String) next.getKey();
            if (key.startsWith("*http.")) {
                int period = key.indexOf('.');
                // The code is the three characters right after the first period, so
                // "*http.404^s@x" gives 404. A key shorter than that, or with non-digits there,
                // makes substring or parseInt throw.
                int code = Integer.parseInt(key.substring(period + 1, period + 4));
                // Accepted codes are 100 to 599 and exactly 900. 900 is the code findStatusResult
                // uses when there is no response, so a "*http.900" rule catches missing responses.
                if (code < 100 || (code > 599 && code < 900) || code > 900) {
                    throw PhoenixError.createErrorByCodeWithArgs(9972,
                        new Object[] { key, next.getValue() });
                }
                // indexOf returns -1 when there is no '^', so the pre-increment below turns that
                // into 0. Without '^', the rule applies to every operation type.
                int from = key.indexOf('^');
                prefixes.setLength(0);
                if (++from == 0) {
                    prefixes.append(OperationType.getInitials());
                } else {
                    // Only lowercase letters after '^' are read as operation initials. The first
                    // other character, such as '@', ends the list. 'c' and 'r' are mapped to 'i'
                    // and 's' before the lookup.
                    while ((from < key.length()) && (key.charAt(from) >= 'a') && (key.charAt(from) <= 'z')) {
                        char ch = key.charAt(from++);
                        switch (ch) {
                        case 'c':
                            prefixes.append('i');
                            break;
                        case 'r':
                            prefixes.append('s');
                            break;
                        default:
                            prefixes.append(ch);
                        }
                    }
                }
                // Everything after the first '@' becomes the match of the rule. Without '@' the
                // match is null.
                int entity = key.indexOf('@');
                for (int i = 0; i < prefixes.length(); ++i) {
                    int value = OperationType.getInitials().indexOf(prefixes.charAt(i));
                    // An initial that is not among OperationType.getInitials() rejects the whole
                    // key with the same error as a bad code.
                    if (value < 0) {
                        throw PhoenixError.createErrorByCodeWithArgs(9972,
                            new Object[] { key, next.getValue() });
                    }
                    // The index must be built the same way as in findStatusResult: ordinal * 1000
                    // + code. For example, ordinal 2 with code 404 gives 2404. Codes stay below
                    // 1000, so keys of different types never collide.
                    int index = value * 1000 + code;
                    List<ActionRule> rules = r.get(index);
                    if (rules == null) {
                        rules = new ArrayList<ActionRule>();
                        r.put(index, rules);
                    }
                    // Rules are appended in the iteration order of the settings, and
                    // findStatusResult returns the first one that matches.
                    rules.add(new ActionRule(entity == -1 ? null : key.substring(entity + 1), (String) next.getValue()));
                }
            }
        }
        // Defaults are used only when no "*http." setting was found. Once any mapping is
        // configured, the defaults are not merged in.
        if (r.size() == 0) {
            addDefaultStatuses(r);
        }
        return r;
    }

    protected void addDefaultStatuses(HashMap<Integer, List<ActionRule>> statuses) {
        List<ActionRule> success = new ArrayList<ActionRule>();
        success.add(new ActionRule(null, ResultStatus.OK.name()));
        // The same success list instance is shared by all three entries. Only status 200 of
        // SELECT, LOGIN and API maps to OK; every other status falls through to failResult.
        OperationType[] iters = { OperationType.SELECT,
                                OperationType.LOGIN, OperationType.API };
        for (OperationType iter : iters) {
            statuses.put(iter.ordinal() * 1000 + 200, success);
        }
    }

    // Rule returned when no mapping matches
    private final ActionRule failResult = new ActionRule(null, ResultStatus.FAIL.name());

    /**
     * @return The format for plain text responses, from the "*plaintextresponse" setting
     * (defaults to {@code ResultFormat.STREAM_CSV})
     */
    public ResultFormat getPlainTextResponse() {
        // The result is computed on first use and kept afterwards.
        if (plainTextResponse == null) {
            String stringValue = getSettings().get("*plaintextresponse");
            if (stringValue == null) {
                plainTextResponse = ResultFormat.STREAM_CSV;
            } else {
                // The setting is trimmed and upper-cased, so " stream_csv " selects STREAM_CSV. A
                // name that is not a ResultFormat constant makes valueOf throw
                // IllegalArgumentException on every call, because nothing gets cached.
                plainTextResponse = ResultFormat.valueOf(stringValue.trim().toUpperCase());
            }
        }
        return plainTextResponse;
    }

    private ResultFormat plainTextResponse = null;

    /**
     * @return The format for HTML error responses, from the "*htmlerrorresponse" setting
     * (defaults to {@code ResultFormat.ERROR})
     */
    public ResultFormat getHtmlErrorResponse() {
        if (htmlErrorResponse == null) {
            String stringValue = getSettings().get("*htmlerrorresponse");
            if (stringValue == null) {
                htmlErrorResponse = ResultFormat.ERROR;
            } else {
                // The same parsing as for the plain text format applies: trimmed, upper-cased, and
                // an unknown name throws.
                htmlErrorResponse = ResultFormat.valueOf(stringValue.trim().toUpperCase());
            }
        }
        return htmlErrorResponse;
    }

    private ResultFormat htmlErrorResponse = null;


    /**
     * Returns the SQL dialect of the data source when the driver has one fixed dialect, or null
     * (the default) when the dialect is chosen per statement.
     */
    public DataSourceType getDialect() {
        return null;
    }

    /**
     * Returns whether the map of a schema maps, besides the tables and columns of the stored map,
     * only the objects and fields the stored map does not hold (true by default: the objects of a
     * stored map are marked unmodified and its fields visible; new ones are modified and hidden,
     * so a map built without a stored one maps everything).
     */
    public boolean isOnlyModified() {
        return true;
    }

    /**
     * Returns whether the names of nested tables and columns are made singular or plural
     * (this value defaults to false).
     */
    public boolean isInflectionEnabled() {
        return false;
    }

    /**
     * Returns whether paging is supported (this value defaults to true).
     */
    public boolean supportsPaging() {
        return true;
    }

    /**
     * @param meta The metadata of the connection
     * @return The error for the initialization, null by default
     */
    public PhoenixException createInitError(MetaDatabase meta) {
        return null;
    }

    /**
     * Returns the adapter for a connection, as created by
     * {@link #createStatement(ConnectionContext, ConnectionProperties2, ConnectionProperties2, MetaDatabase)}.
     *
     * @param driverWrapper The operating context for the connection
     * @param runtimeCache The runtime properties for the connection
     * @param sessionSpecs The session properties to utilize
     * @param entityDefinitions The metadata definitions for the connection
     * @return The catalog used by the current driver
     */
    @Override
    public BaseAdapter createAdapter(
        ConnectionContext driverWrapper,
        ConnectionProperties2 runtimeCache,
        ConnectionProperties2 sessionSpecs,
        MetaDatabase entityDefinitions
    ) throws ProtocolException {
        // Every adapter is the Catalog produced by the subclass's createStatement.
        return createStatement(driverWrapper, runtimeCache, sessionSpecs, entityDefinitions);
    }
}
