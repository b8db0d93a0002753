/*
 * Reads the settings for one URL from MetaDatabase's driver info when the driver is constructed,
 * and exposes them to the rest of the package through getters, including paging parameters held by
 * a ZephyrPagingParams. Entries use keys that start with "*"; absent or empty values fall back to
 * fixed defaults, and "*default.<name>" entries are gathered into a defaults map that is handed
 * out only as a copy. The driver also acts as the factory for connections, session pools, metadata
 * resources and optional query-plan visitors, which are built by reflection from a secondary
 * class. Drivers are recorded per URL in a static map on first construction, and type factories
 * are cached per URL as well.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr;

import com.ibm.fluidquery.googlebigqueryphoenix.api.AbstractSqlDriver;
import com.ibm.fluidquery.googlebigqueryphoenix.api.ObjectRegistry;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.AsyncLogBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.OrderedProperties;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.PagingInfo;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.BaseAdapter;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.Command;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.ConnectionContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.TableSpec;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.AbstractMetaDatabase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaDatabase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.Schema2;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties2;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.QueryVisitor;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TypeSystem;
import com.ibm.fluidquery.googlebigqueryphoenix.api.SessionPool;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException;
import com.ibm.fluidquery.googlebigqueryutil.StringUtils;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

public class ZephyrDriver extends AbstractSqlDriver {
    /**
     * Stays null when MetaDatabase finds no secondary class for the URL, which makes
     * createQueryPlan return null.
     */
    private Constructor<?> viewConstructor = null;
    /**
     * Holds the first driver built for each URL; later drivers with the same URL are not recorded,
     * so findInstance keeps returning the first one.
     */
    private static final Map<String, ZephyrDriver> instances = new HashMap<>();

    private PagingInfo metadata;
    private final String baseUrl;
    private final String oauthUrl;
    private final String fieldsUrl;
    private final boolean emptyFieldsAllowed;
    private final String resultsUrl;
    private final boolean caseSensitive;
    private final String internalUrl;
    private final int maxUrlLength;
    private final int maxParams;
    private final boolean bulkable;
    private final boolean csvHeaders;
    private final boolean updateUsesPatch;
    private final boolean insertUsesPut;

    private final Map<String, String> defaults;

    /**
     * Keyed by URL and shared by every driver with that URL, so the first factory built is reused
     * whichever instance asks for it.
     */
    private static final Map<String, TypeFactory> cachedOptions = new HashMap<>();

    public ZephyrDriver(String url) {
        super(url);

        Class<?> viewClass = MetaDatabase.findSecondaryClass(url);
        if (viewClass != null) {
            try {
                // The secondary class must have a public constructor taking a RequestContext;
                // otherwise construction fails with error 9936.
                this.viewConstructor = viewClass.getConstructor(RequestContext.class);
            } catch (NoSuchMethodException | SecurityException e) {
                throw PhoenixError.buildError(null, e, 9936,
                        new Object[]{"Something is wrong with the expression visitor " + viewClass.getName()});
            }
        }

        OrderedProperties info = MetaDatabase.findDriverInfo(url);

        this.baseUrl = nullIfEmpty(info.get("*base"));
        this.oauthUrl = nullIfEmpty(info.get("*oauth"));
        this.fieldsUrl = nullIfEmpty(info.get("*fields"));
        this.internalUrl = nullIfEmpty(info.get("*internal"));
        this.resultsUrl = nullIfEmpty(info.get("*results"));
        this.bulkable = StringUtils.isTrueValue((CharSequence) info.get("*bulkable"));
        this.caseSensitive = StringUtils.isTrueValue((CharSequence) info.get("*casesensitive"));
        // CSV headers are on unless the entry is an explicit false value, whereas bulkable and
        // caseSensitive are on only for an explicit true value.
        this.csvHeaders = !StringUtils.isFalseValue((CharSequence) info.get("*csvheaders"));
        final String limitStr = info.get("*maxurl");
        // A missing or empty "*maxurl" gives 4000, and a non-numeric value throws
        // NumberFormatException out of the constructor.
        this.maxUrlLength = TextUtils.isEmpty(limitStr) ? 4000 : Integer.parseInt(limitStr);
        final String paramStr = info.get("*maxparam");
        // Defaults to 0 when "*maxparam" is missing or empty; a non-numeric value also throws
        // NumberFormatException.
        this.maxParams = TextUtils.isEmpty(paramStr) ? 0 : Integer.parseInt(paramStr);
        final String emptyFieldsString = info.get("*emptyfields");
        // Empty fields are allowed when the entry is absent or empty, and otherwise only for a
        // true value.
        this.emptyFieldsAllowed = TextUtils.isEmpty(emptyFieldsString) || StringUtils.isTrueValue(emptyFieldsString);
        final String httpUpdate = info.get("*httpupdate");
        // Only "PATCH" in any case turns this on, so "patch" does and "PUT" does not;
        // insertUsesPut works the same way with "PUT".
        this.updateUsesPatch = TextUtils.isEmpty(httpUpdate) ? false : httpUpdate.equalsIgnoreCase("PATCH");
        final String httpInsert = info.get("*httpinsert");
        this.insertUsesPut = TextUtils.isEmpty(httpInsert) ? false : httpInsert.equalsIgnoreCase("PUT");

        this.defaults = new HashMap<String, String>();

        // The paging options are built with an empty second argument; the schema, catalog, search
        // path, limit and quoting getters below all read from this object.
        metadata = new ZephyrPagingParams(this, "");
        // Entries named "*default.<name>" are kept under <name>
        for (Map.Entry<?, ?> entry : info.entrySet()) {
            if (((String) entry.getKey()).startsWith("*default.")) {
                ((Map) defaults).put(((String) entry.getKey()).substring("*default.".length()), entry.getValue());
            }
        }

        if (!instances.containsKey(url)) {
            instances.put(url, this);
        }
    }

    @Override
    public String getProductName() {
        return "2";
    }

    @Override
    public RequestContext createStatement(final ConnectionContext connection, final ConnectionProperties2 base, final ConnectionProperties2 session, final MetaDatabase metaDatabase) {
        return new ZephyrConnection(this, connection, base, session, metaDatabase);
    }

    @Override
    public SessionPool createSessionPool() {
        return new ZephyrSessionFactory();
    }

    @Override
    public AbstractMetaDatabase createMetaDatabase(MetaDatabase metaDatabase, ConnectionProperties2 session) {
        return new ZephyrResource(metaDatabase, this, session);
    }

    @Override
    public Command createCommand() {
        // Always throws, because this driver supports neither commands nor table creation.
        throw PhoenixError.unsupportedOperation("");
    }

    @Override
    public TableSpec createTable(Schema2 schema) {
        throw PhoenixError.unsupportedOperation("");
    }

    @Override
    public QueryVisitor createQueryPlan(RequestContext requestContext) {
        // With no secondary class there is no query plan, and callers get null.
        if (viewConstructor == null) {
            return null;
        }

        try {
            // Builds a fresh visitor for the given context on each call; any failure, including
            // one thrown by the visitor's own constructor, becomes error 9940 carrying the
            // constructor name and the message.
            return (QueryVisitor) viewConstructor.newInstance(requestContext);
        } catch (Exception e) {
            throw requestContext.getErrorFactory().createError(e, 9940, new Object[]{viewConstructor.getName(),
                    e.getMessage()});
        }
    }

    @Override
    public PagingInfo getOptions() {
        return metadata;
    }

    public static ZephyrDriver findInstance(String url) {
        return instances.get(url);
    }

    private static String nullIfEmpty(String str) {
        return TextUtils.isEmpty(str) ? null : str;
    }

    final void processViews(final BaseZephyrHandler handler, final ObjectRegistry registry, AsyncLogBuilder logger) {
        // The registry's database is assumed to be a ZephyrResource, and any other type throws
        // ClassCastException. The logging above runs before the null check, so it may log "null".
        final Map<?, ?> pending = ((ZephyrResource) registry.getDatabase()).getPendingViews();

        if (logger.isEnabledFor(Level.FINE)) {
            logger.newEntry();
            logger.withPair("zi", Long.toHexString(handler.getInstanceId()));
            logger.withPair("pendingViews", describe(pending));
            logger.log(Level.FINE, getClass().getName() + ".processViews");
        }
        if (pending == null) {
            return;
        }

        // Each pending entry maps a view key to a string, which is passed to copyMembersFrom on
        // the matching table.
        for (Map.Entry<?, ?> e : pending.entrySet()) {
            final String key = (String) e.getKey();
            if (logger.isEnabledFor(Level.FINE)) {
                logger.newEntry();
                logger.withPair("zi", Long.toHexString(handler.getInstanceId()));
                logger.withPair("key", describe((Object) key));
                logger.withPair("pendingViews", describe(pending));
                logger.log(Level.FINE, getClass().getName() + ".processViews");
            }
            // Looks the key up in the registry and casts a match to ZephyrTable.
            final ZephyrTable t = (ZephyrTable) registry.findObject(key);
            // Keys with no registered table are logged at FINE and skipped, and the loop goes on
            // with the remaining entries.
            if (t == null) {
                if (logger.isEnabledFor(Level.FINE)) {
                    logger.newEntry();
                    logger.withPair("zi", Long.toHexString(handler.getInstanceId()));
                    logger.withPair("table", describe((Object) key));
                    logger.withText("missing_pseudo_table");
                    logger.log(Level.FINE, getClass().getName() + ".processViews");
                }
            }
            else {
                t.copyMembersFrom(registry, this, (String) e.getValue());
            }
        }
    }

    /**
     * Renders log values: null as "null", an empty string as empty text, other character sequences
     * in double quotes, maps as their key list, and anything else inside braces.
     */
    private static String describe(Object obj) {
        if (obj == null) {
            return "null";
        }
        if (obj instanceof String) {
            if (((String) obj).length() == 0) {
                // An empty String returns unquoted, while a non-empty one reaches the CharSequence
                // branch and is quoted, so abc is logged as "abc".
                return "";
            }
        }
        if (obj instanceof Map<?, ?>) {
            // Lists the map's keys as <k1,k2,...>
            StringBuilder sb = new StringBuilder();
            for (Object x : ((Map<?, ?>) obj).keySet()) {
                // Trace for keys a and b: "<" then "<a", then "<a," and "<a,b", and the final '>'
                // gives "<a,b>".
                sb.append(sb.length() == 0 ? '<' : ',').append(x);
            }
            return sb.append('>').toString();
        }
        if (obj instanceof CharSequence) {
            return '\"' + obj.toString() + '\"';
        }
        return '{' + obj.toString() + '}';
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getOauthUrl() {
        return oauthUrl;
    }

    public String getDefaultSchema() {
        return metadata.getRowOffsetParameter();
    }

    public String getDefaultCatalog() {
        return metadata.getPageNumberParameter();
    }

    public String getSearchPath() {
        return metadata.getPageSizeParameter();
    }

    int getMaxIdentifierLength() {
        return metadata.getFirstRowNumber();
    }

    int getMaxColumns() {
        return metadata.getFirstPageNumber();
    }

    int getMaxTables() {
        return metadata.getMaximumPageSize();
    }

    String getTableType() {
        return metadata.getNextPageElement();
    }

    String getQuoteString() {
        return metadata.getNextPageParameter();
    }

    String getCatalogSeparator() {
        return metadata.getTotalRowsElement();
    }

    String getEscapeString() {
        return metadata.getHasMoreElement();
    }

    String getFieldsUrl() {
        return fieldsUrl;
    }

    String getResultsUrl() {
        return resultsUrl;
    }

    int getMaxUrlLength() {
        return maxUrlLength;
    }

    int getMaxParams() {
        return maxParams;
    }

    boolean isEmptyFieldsAllowed() {
        return emptyFieldsAllowed;
    }

    public Map<String, String> getDefaults() {
        // Returns a copy, so callers can change their map without touching the driver's defaults.
        Map<String, String> temp = new HashMap<>(defaults.size());
        temp.putAll(defaults);
        return temp;
    }

    String getInternalUrl() {
        return internalUrl;
    }

    boolean isUpdateUsesPatch() {
        return updateUsesPatch;
    }

    boolean isInsertUsesPut() {
        return insertUsesPut;
    }

    boolean isBulkable() {
        return bulkable;
    }

    boolean isCsvHeaders() {
        return csvHeaders;
    }

    public TypeFactory getTypeFactory() {
        // Builds a TypeFactory from getSettings on the first request for this URL and stores it in
        // the static cache.
        TypeFactory temp = cachedOptions.get(this.getUrl());
        if (temp == null) {
            temp = new TypeFactory(getSettings());
            cachedOptions.put(this.getUrl(), temp);
        }
        return temp;
    }

    @Override
    public void configure(Properties props) {
        // The SQL layer ignores case exactly when the driver info did not mark the service as
        // case-sensitive.
        props.setProperty("sql.ignore_case", caseSensitive ? "false" : "true");
    }

    @Override
    public TypeSystem getTypeSystem() {
        return getTypeFactory();
    }

    @Override
    public BaseAdapter createAdapter(ConnectionContext connection, ConnectionProperties2 base, ConnectionProperties2 session, MetaDatabase database) throws ProtocolException {
        // Adapters are the same ZephyrConnection objects that createStatement builds.
        return createStatement(connection, base, session, database);
    }
}
