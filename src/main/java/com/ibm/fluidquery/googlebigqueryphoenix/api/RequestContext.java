/*
 * Base session context that sends a driver's HTTP requests and turns the responses into
 * ApiResponse objects. The constructor reads the recording, debug and authentication options.
 * connect() authenticates, attaches a service session when the metadata source has settings, and
 * opens; disconnect() reverses this and releases the response cache. Every execute variant ends in
 * doRest. That method applies auth, proxy and cache rules, serves debug playback or local-scheme
 * responses, records each attempt, and picks OK, retry, re-login or failure from the action rule
 * matched to the response. While a service session is attached, the row offset, open count and
 * depth counters live in it; otherwise they are kept in this object's own fields. Static helpers
 * build URIs from server settings and find classpath resources by trying three class loaders in
 * turn.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api;

import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.core.JsonParseException;
import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.JsonMappingException;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.Header;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.HttpResponse;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.NameValuePair;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.StatusLine;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.message.BasicNameValuePair;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.protocol.HttpContext;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.config.RequestConfig;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.CloseableHttpResponse;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpEntityEnclosingRequestBase;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpGet;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpRequestBase;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.utils.URIBuilder;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.impl.client.CloseableHttpClient;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.impl.client.HttpClientBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.auth.AuthContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.auth.AuthMethod;
import com.ibm.fluidquery.googlebigqueryphoenix.api.auth.NoAuthMethod;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ActionRule;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ApiResponse;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.AsyncLogBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.BufferedResponseStream;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ByteBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.HttpCacheManager;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.HttpClientHelper;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.OperationType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.RecordedHttpResponse;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.RequestRecord;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.RequestStatistics;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ResultFormat;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ResultStatus;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.DataSource;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.DataValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.BaseAdapter;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.Batch;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.Command;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.ConnectionContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.DriverBase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.ResultHandle;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.RowReader;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.RowSource;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.TableSpec;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.AbstractField;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.BaseTableMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMeta;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.EnumDef;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaDatabase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ObjectDef;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.TableMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties2;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.GoogleBigQueryProperties;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.Query;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.QueryClause;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.NumberUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.ZephyrDriver;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.Connection2;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.DatabaseURLType;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.SqlConnectionInfo;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.lib.ResourceSource;
import com.ibm.fluidquery.phoenix.api.core.ResultPrinter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.regex.Pattern;

/**
 * Subclasses must supply toNativeSql and can override requiresLogin, beforeRequest, afterResponse
 * and createQueryHandler to hook into the request cycle. Most of the metadata, procedure and
 * table-changing operations here return null, -1 or an empty array, or throw an
 * unsupported-operation error.
 */
public abstract class RequestContext extends BaseAdapter
    implements AuthContext {
    /**
     * Name of the descriptor file kept inside a debug record or playback directory. It holds a
     * recording name and the last snapshot index written for it.
     */
    private static final String RECORD_FILE_NAME = ".pxrecord";
    /**
     * Compiled case-insensitively from the RecordRESTEntities option, and null when that option is
     * empty; in that case no response body is ever attached to a request record.
     */
    private final Pattern recordEntitiesPattern;

    private final ConnectionProperties2 sessionOptions;
    /**
     * Chosen in the constructor and replaced by the service session's auth method when
     * connectSession finds one. doRest passes every request through it before sending.
     */
    private AuthMethod authenticator;

    /**
     * Built lazily by getHttpClient together with the two proxy configs below, so those configs
     * are only meaningful once this field is non-null.
     */
    private CloseableHttpClient httpClient = null;
    /**
     * Set by connectSession. While it is non-null, the counter methods delegate to it instead of
     * this object's fields, so the counts are shared through the session.
     */
    protected ServiceSession connection;
    private RequestConfig defaultRequestConfig;
    private RequestConfig sslRequestConfig;

    /**
     * Non-null only when RecordRESTEvents is true. doRest adds one RequestRecord per attempt while
     * holding the lock on this list.
     */
    private final ArrayList<RequestRecord> restEvents;
    /**
     * Name of the current debug recording. It is taken from recordKey or a random UUID on the
     * first recorded exchange, or from the first played-back response.
     */
    private String recordId;
    /**
     * From the DebugRecord option, and null when that option is empty. When set, recordExchange
     * writes each exchange into a numbered snapshot file here.
     */
    private final File debugRecordDir;
    /**
     * From the DebugPlayback option. When set, doRest answers every request from snapshot files in
     * this directory and makes no network call.
     */
    private final File debugPlaybackDir;
    /**
     * Index of the next snapshot file. Zero means the index has not yet been read from the
     * descriptor file, so both the record path and the playback path reread the descriptor while
     * it is still zero.
     */
    private int snapshotIndex = 0;

    /** Optional user-specified key used for recording events. */
    private String recordKey;

    private boolean flagged;

    private DataSource dataSource = null;
    private String sessionLabel = null;

    /**
     * Shared response cache obtained per context. doRest looks requests up in it and stashes fresh
     * responses in it; disconnect releases it.
     */
    private final HttpCacheManager restCache;

    /**
     * Created on first use by getExecutor and then reused for the life of this context.
     */
    private ExecutorService executor;

    private final RequestStatistics statistics = new RequestStatistics();

    /**
     * Zero-length array returned by getTables, so no new array is made on each call.
     */
    private static final ObjectDef[] emptyAuthMethods = new ObjectDef[0];

    public static final int OPTION_VALUE_2 = 2;
    public static final int OPTION_VALUE_4 = 4;

    /**
     * Local counters used only while no service session is attached; each getter and setter below
     * switches to the session's value once connection is set.
     */
    private int callCount = 0;
    private int openCount = 0; 
    private long rowOffset = 0;
    private int txDepth = 0;
    private int savepointDepth = 0;
    private int batchDepth = 0;

    /**
     * Read and write call totals are kept here whether or not a session is attached.
     */
    private int readCount = 0;
    private int writeCount = 0;

    /**
     * Time of the last login made by refreshLogin without a service session. doRest takes a
     * snapshot of it so that several failing requests trigger only one login.
     */
    private long lastLoginTime = 0L;

    /**
     * Besides storing the options, picks the authenticator. With no options registered for the
     * driver URL a NoAuthMethod is used; otherwise the options choose one by the
     * authenticationMethod name, which stays null when that property is absent.
     */
    public RequestContext(AbstractSqlDriver config, ConnectionContext connectionContext, 
        ConnectionProperties2 sessionOptions, ConnectionProperties2 configOptions, MetaDatabase metadataSource) {
        super(config, connectionContext, metadataSource);

        this.sessionOptions = sessionOptions;
        this.pendingProps = configOptions;

        // The presence of this list also decides, in doRest, whether Authorization headers are
        // left out of debug snapshots: they are left out when the list is null.
        restEvents = sessionOptions.isTrue("RecordRESTEvents") ? new ArrayList<>() : null;
        restCache = HttpCacheManager.getInstance(this);

        String tmp = sessionOptions.getString("DebugRecord");
        debugRecordDir = TextUtils.isEmpty(tmp) ? null : new File(tmp);
        
        tmp = sessionOptions.getString("DebugPlayback");
        debugPlaybackDir = TextUtils.isEmpty(tmp) ? null : new File(tmp);

        tmp = sessionOptions.getString("RecordRESTEntities");
        recordEntitiesPattern = TextUtils.isEmpty(tmp) ? null
                : Pattern.compile(tmp, Pattern.CASE_INSENSITIVE);
        // -----------------------------------------------------------------------------------------------------
        // Base Auth Method
        // -----------------------------------------------------------------------------------------------------
        String authMtdName = null;
        // Null when no options are registered for the driver URL, which leads to the no-auth
        // branch below.
        GoogleBigQueryProperties properties = MetaDatabase.findOptions(config.getUrl());

        if (sessionOptions.hasProperty("authenticationMethod")) {
        	authMtdName = sessionOptions.getString("authenticationMethod");
        }
        
        if (properties == null) {
        	authenticator = new NoAuthMethod();
        }
        else {
        	authenticator = properties.selectAuthMethod(authMtdName);
        }
    }

    /**
     * Opens the service session for this context and takes over its authenticator, if it has one.
     */
    private void connectSession() {
        if (connection != null) {
            throw getErrorFactory().errorForCode(9505);
        }
        // Logs the server name and both option strings at FINE before attaching.
        if (rowTracer.isEnabledFor(Level.FINE)) {
            rowTracer.newEntry().withPair("ServerName", sessionOptions.getString("servername"))
                    .withPair("SessionOptionsString", sessionOptions.getPrimaryText())
                    .withPair("ConfigOptionsString", pendingProps.getPrimaryText())
                    .log(Level.FINE, getClass().getName() + ".open");
        }
        try {
            // Attaching goes through the metadata source settings, which connect() has already
            // checked for null.
            connection = metadataSource.getSettings().attach(this);
            AuthMethod m = connection.getAuthMethod();
            if (m != null) {
                this.authenticator = m;
            }
            openCount++;
        } catch (PhoenixException pe) {
            // A login failure (9900) is reported as error 9957
            if (pe.getErrorCode() == 9900) {
                throw PhoenixError.buildError(null, pe, 9957, new Object[] { pe.getMessage() });
            }
            throw pe;
        }
    }

    /**
     * Authenticates (unless the subclass does its own login), opens the service session if settings
     * are available, and opens this context.
     */
    public final void connect() {
        // Order: the authenticator runs first unless requiresLogin says the subclass logs in
        // itself, then the session is attached only when settings exist, then open() notifies the
        // attached session.
        if (!requiresLogin()) {
            authenticator.authenticate(this);
        }
        if (metadataSource.getSettings() != null) {
            connectSession();
        }
        open();
    }

    /**
     * Re-authenticates and reopens this context.
     */
    private final void relogin() {
        // Used by refreshLogin when renewing without a session. It calls reauthenticate rather
        // than authenticate, then open() notifies any attached session.
        authenticator.reauthenticate(this);
        open();
    }

    /**
     * Closes the service session, this context and releases the REST cache.
     */
    public final void disconnect() {
        // Detaches only when settings exist, mirroring connect. close() still runs and the cache
        // is released in every case.
        if (metadataSource.getSettings() != null) {
            metadataSource.getSettings().detach(this);
        }
        close();
        restCache.release();
    }

    @Override
    public void open() {
        if (connection != null) {
            // Only notifies the attached session; with no session open() does nothing.
            connection.onOpen(this);
        }
    }

    @Override
    public void close() {
        if (connection != null) {
            connection.onClose(this);
        }
    }

    /**
     * Whether the subclass performs its own login, so that the authenticator is not run on connect.
     */
    public boolean requiresLogin() {
        // Returning true makes connect() skip the authenticator, leaving the login to the
        // subclass.
        return false;
    }

    /**
     * Create a CloseableHttpClient object.
     * 
     * @return the shared client
     */
    public synchronized CloseableHttpClient getHttpClient() {
        // Synchronized so that one client is built per context. The helper configures the builder
        // from the driver and session options and also supplies the HTTP and HTTPS proxy configs
        // read by getRequestConfig.
        if (httpClient == null) {
            HttpClientBuilder clientBuilder = HttpClientBuilder.create();
            HttpClientHelper helper = new HttpClientHelper(config, sessionOptions);
            helper.configure(clientBuilder);
            httpClient = clientBuilder.build();
            defaultRequestConfig = helper.getHttpProxyConfig();
            sslRequestConfig = helper.getHttpsProxyConfig();
        }
        return httpClient;
    }

    /**
     * Creates a provider-specific query handler. Returns {@code null} by default.
     */
    public QueryHandler createQueryHandler(QueryTask task, UriBuilder settings) {
        return null;
    }

    /**
     * Returns the proxy request config for the request, or {@code null} when no proxy is configured
     * or the host is excluded from proxying by the {@code http.nonProxyHosts} system property.
     */
    private RequestConfig getRequestConfig(HttpRequestBase request) {
        // Forces the client to be built, because the proxy configs read below are only set at that
        // point.
        if (httpClient == null) {
            getHttpClient();
        }
        // HTTPS requests use the SSL proxy config and all other requests use the default one.
        boolean isSSL = "https".equals(request.getURI().getScheme());
        RequestConfig config = isSSL ? sslRequestConfig : defaultRequestConfig;
        if (config == null) {
            return null; // No proxy configured
        }
        // Check for non-proxied host
        String nonProxyHosts = System.getProperty("http.nonProxyHosts");
        if (TextUtils.isEmpty(nonProxyHosts)) {
            return config; // No per-host, proxy exceptions set
        }
        String host = request.getURI().getHost();
        String [] hosts = TextUtils.splitChars(nonProxyHosts, '|');
        for (String h : hosts) {
            switch ((h.startsWith("*") ? 1 : 0) + (h.endsWith("*") ? 2 : 0)) {
            case 0: // No '*'
                if (host.equals(h)) {
                    return null; // No proxy for this server.
                }
                break;
            case 1: // Leading '*'
                if (host.endsWith(h.substring(1))) {
                    return null; // No proxy for this server.
                }
                break;
            case 2: // Trailing '*'
                if (host.startsWith(h.substring(0, h.length() - 1))) {
                    return null; // No proxy for this server.
                }
                break;
            // A lone '*' has length 1 and so matches every host. An entry such as '*mid*' matches
            // any host that contains 'mid'.
            default: // Leading and trailing '*', or a lone '*'
                if (h.length() < 2 || host.contains(h.substring(1, h.length() - 1))) {
                    return null; // No proxy for this server.
                }
                break;
            }
        }
        // Reached only when no entry matched, so the proxy is used.
        return config;
    }

    /**
     * Create the error context for this session, based on the current log settings.
     * 
     * @return the error factory
     */
    @Override
    public PhoenixError createErrorFactory() {
        // Builds a new error factory from the driver URL and the current row tracer on each call.
        return new PhoenixError(config.getUrl(), getRowTracer());
    }

    /**
     * Get the config object that created this session.
     * 
     * @return The config
     */
    public final AbstractSqlDriver getDriver() {
        return config;
    }

    /**
     * @return The session options
     */
    @Override
    public final ConnectionProperties2 getSessionOptions() {
        return sessionOptions;
    }

    /**
     * @return The config options
     */
    @Override
    public final ConnectionProperties2 getConfigOptions() {
        return pendingProps;
    }

    public boolean isUppercaseIdentifiers() {
        // Read from the config options, not the session options.
        return pendingProps.getBoolean("UppercaseIdentifiers");
    }

    public final HttpCacheManager getRecordCache() {
        return restCache;
    }

    @Override
    public abstract String toNativeSql(QueryClause where);

    @Override
    public long countRowsFor(TableMetadata metadata) {
        // Returns -1 for every table unless a subclass overrides it.
        return -1L;
    }

    @Override
    public ResultHandle loadObjects(ObjectDef procedure, EnumDef[] parameters,
            Object[] values) {
        return null;
    }

    @Override
    public void applyRange(QueryClause clause, int start, int limit) {
        // Stores the start and limit on the clause unchanged; no SQL is generated here.
        clause.setRange(new IntPair(start, limit));
    }

    public Map<String, String> getDefaultQueryOptions() {
        Map options = new HashMap<>();

        Map defaults = getSessionOptions().getMap("DefaultQueryOptions");
        if (defaults != null) {
            for (Object item : defaults.entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                options.put(((String) entry.getKey()) + "/*", entry.getValue());
            }
        }

        return options;
    }

    @Override
    public ObjectDef[] getTables() {
        return emptyAuthMethods;
    }

    @Override
    public void createObject(ObjectDef object) {
    }

    @Override
    public int executeBatch(Batch batch) {
        // Batches are not supported at this level; every call throws error 9073.
        throw SqlErrors.create(9073);
    }

    public void setCallCount(int i) {
        callCount = i;
    }

    public int getCallCount() {
        return callCount;
    }

    @Override
    public void recordCall(boolean read) {
        if (connection == null) {
            openCount++;
        } else {
            connection.recordCall(read);
        }
        if (read) {
            readCount++;
        } else {
            writeCount++;
        }
    }

    @Override
    public int getOpenCount() {
        if (connection == null) {
            return openCount;
        }
        return connection.getOpenCount();
    }

    @Override
    public void setOpenCount(int i) {
        if (connection == null) {
            openCount = i;
        } else {
            connection.setOpenCount(i);
        }
    }

    @Override
    public int getReadCount() {
        return readCount;
    }

    @Override
    public int getWriteCount() {
        return writeCount;
    }

    @Override
    public long getRowOffset() {
        if (connection == null) {
            return rowOffset;
        }
        return connection.getRowOffset();
    }

    @Override
    public void addRowOffset(int i) {
        if (connection == null) {
            // doRest adds the row count of each SELECT here, so the offset grows as pages are
            // read.
            rowOffset += i;
        } else {
            connection.addRowOffset(i);
        }
    }

    @Override
    public void setRowOffset(long l) {
        if (connection == null) {
            rowOffset = l;
        } else {
            connection.setRowOffset(l);
        }
    }

    @Override
    public int getTxDepth() {
        if (connection == null) {
            return txDepth;
        }
        return connection.getTxDepth();
    }

    @Override
    public void incrementTxDepth() {
        // Transaction, savepoint and batch depths are plain counters with no lower bound; a
        // decrement without a matching increment takes them below zero.
        if (connection == null) {
            txDepth++;
        } else {
            connection.incrementTxDepth();
        }
    }

    @Override
    public void decrementTxDepth() {
        if (connection == null) {
            txDepth--;
        } else {
            connection.decrementTxDepth();
        }
    }

    @Override
    public void setTxDepth(int i) {
        if (connection == null) {
            txDepth = i;
        } else {
            connection.setTxDepth(i);
        }
    }

    @Override
    public int getSavepointDepth() {
        if (connection == null) {
            return savepointDepth;
        }
        return connection.getSavepointDepth();
    }

    @Override
    public void incrementSavepoint() {
        if (connection == null) {
            savepointDepth++;
        } else {
            connection.incrementSavepoint();
        }
    }

    @Override
    public void decrementSavepoint() {
        if (connection == null) {
            savepointDepth--;
        } else {
            connection.decrementSavepoint();
        }
    }

    @Override
    public void setSavepointDepth(int i) {
        if (connection == null) {
            savepointDepth = i;
        } else {
            connection.setSavepointDepth(i);
        }
    }

    @Override
    public int getBatchDepth() {
        if (connection == null) {
            return batchDepth;
        }
        return connection.getBatchDepth();
    }

    @Override
    public void incrementBatch() {
        if (connection == null) {
            batchDepth++;
        } else {
            connection.incrementBatch();
        }
    }

    @Override
    public void decrementBatch() {
        if (connection == null) {
            batchDepth--;
        } else {
            connection.decrementBatch();
        }
    }

    @Override
    public void setBatchDepth(int i) {
        if (connection == null) {
            batchDepth = i;
        } else {
            connection.setBatchDepth(i);
        }
    }

    @Override
    public int toDriverType(int typeCode) {
        // Maps every type code to 0 unless a subclass overrides it.
        return 0;
    }

    @Override
    public RowSource openRowSource(RowSource.AccessPlan accessPlan) {
        return null;
    }

    
    // -----------------------------------------------------------------------------------------------------
    // TABLE MANIPULATION METHODS
    // -----------------------------------------------------------------------------------------------------
    
    /** Create a table. */
    @Override
    public HashMap<String, Integer> getColumnMap(TableSpec tableSpec) {
        throw PhoenixError.unsupportedOperation("CREATE TABLE");
    }

    /** Drop a table. */
    @Override
    public HashMap<String, Integer> getColumnsFor(TableMetadata table, boolean ifExists) {
        throw PhoenixError.unsupportedOperation("DROP TABLE");
    }

    /** Add a column in the table. */
    @Override
    public HashMap<String, Integer> getColumnsForQuery(TableMetadata table, Command alterCommand, int addToPosition) {
        throw PhoenixError.unsupportedOperation("ALTER TABLE ADD COLUMN");
    }

    /** Drop a column in the table. */
    @Override
    public HashMap<String, Integer> getColumnMapFor(ColumnMetadata column) {
        throw PhoenixError.unsupportedOperation("ALTER TABLE DROP COLUMN");
    }

    /** Add a foreign key constraint. */
    @Override
    public HashMap<String, Integer> getColumnMapByKey(TableMetadata foreignTable, ColumnMetadata foreignFK, BaseTableMetadata primaryTable) {
        throw PhoenixError.unsupportedOperation("ALTER TABLE ADD FOREIGN KEY");
    }

    // -----------------------------------------------------------------------------------------------------

    @Override
    public long countRows() {
        return System.currentTimeMillis();
    }

    @Override
    public RowReader openTable(TableMetadata table, Query headerterms,
            long nLimit) {
        return null;
    }

    /** return the database server name. */
    @Override
    public String getName() {
        // Server name and version come from the driver, not from the server.
        return config.getProductName();
    }

    @Override
    public String getVersion() {
        return config.getDriverVersion();
    }

    /** Return the string denoting a NULL value in SQL queries. */
    @Override
    public String getNullString() {
        return null;
    }

    /**
     * Returns the live list, or null when recording is off. doRest adds to it while holding the
     * lock on the list itself.
     */
    public final List<RequestRecord> getRestEvents() {
        return restEvents;
    }

    /**
     * Builds a URI from the given base, moving any query string of the base into the parameters.
     * 
     * @param base
     * @param qparams
     * @return the URI
     * @throws URISyntaxException
     */
    public final URI toUri(String base, List<NameValuePair> qparams)
        throws URISyntaxException {
        // Splits any query string off the base and adds its pairs to a copy of qparams, so the
        // caller's list is left unchanged. For example, '/v2/jobs?a=1&b=2' with qparams [c=3]
        // gives path '/v2/jobs' and parameters c=3, a=1, b=2. Each pair must contain '=': without
        // one, indexOf returns -1 and substring throws.
        int qi = base.indexOf('?');
        if (qi != -1) {
            String[] params = TextUtils.splitChars(base.substring(qi + 1), '&');
            if (qparams == null) {
                qparams = new ArrayList<NameValuePair>(params.length);
            } else {
                qparams = new ArrayList<NameValuePair>(qparams);
            }
            base = base.substring(0, qi);
            for (String param : params) {
                int ei = param.indexOf('=');
                qparams.add(new BasicNameValuePair(param.substring(0, ei), param.substring(ei + 1)));
            }
        }
        // The server, port and scheme come from the session settings through createUriBuilder.
        return createUriBuilder(base, qparams, null)
        .build();
    }

    /**
     * Creates a URI builder for the given path from the session's server settings.
     * 
     * @param base
     * @param qparams
     * @param serverInfo
     * @return the builder
     */
    public final URIBuilder createUriBuilder(CharSequence base, List<NameValuePair> qparams,
        XmlConnectionMetadata serverInfo) {
        // Resolves the server in this order: a ZephyrDriver base URL, the servername option, then
        // the server metadata's base URI. If none is found, base itself becomes the whole
        // location: the encryption method is cleared and the service path dropped. If a server is
        // found and base is an absolute URL, only its path, query and fragment are kept.
        String encryptionMethod = sessionOptions.getString("encryptionMethod");
        Integer port = sessionOptions.getInteger("portnumber");
        // Stays true except when a ZephyrDriver reports no base URL; in that case an http: or
        // https: prefix on the fallback server name does not change the encryption method.
        boolean overrideServer = true;
        if (serverInfo == null && getDatabaseMetadata() != null) {
            // Server metadata is only looked up when the caller passed none and database metadata
            // exists.
            serverInfo = (XmlConnectionMetadata) getDatabaseMetadata().getConnection();
        }
        String servername = null;

        String servicePath = sessionOptions.getString("ServerPath");

        if ((config instanceof ZephyrDriver)) {
            servername = ((ZephyrDriver) config).getBaseUrl();
            overrideServer = servername != null;
        }

        if (servername == null) {
            servername = sessionOptions.getString("servername");
            if (serverInfo != null && servername == null) {
                servername = serverInfo.getBaseUri();
            }
            if (servername == null) {
                // Clearing the encryption method makes buildUriBuilder take the scheme from a
                // file: or res: prefix on base, and otherwise fall back to 'file'.
                encryptionMethod = "";
                servername = base.toString();
                servicePath = null;
                base = null;
            } else {
                if (base != null) {
                    try {
                        // A MalformedURLException means base is already a relative path, and it is
                        // kept as given.
                        base = getRelativePath(base);
                    } catch (MalformedURLException ex) {
                        // not an absolute URL; keep it as given
                    }
                }
            }
        }

        // recheck servername as it could have changed
        if (overrideServer) {
            if (servername.startsWith("https:")) {
                encryptionMethod = "SSL";
            }
            if (servername.startsWith("http:")) {
                encryptionMethod = "NoEncryption";
            }
        }

        return buildUriBuilder(encryptionMethod, servername, port,
            servicePath, base, qparams);
    }

    protected String getRelativePath(CharSequence base) throws MalformedURLException {
        URL baseURL = new URL(base.toString());
        StringBuilder fullPath = new StringBuilder(baseURL.getPath());
        if (baseURL.getQuery() != null) {
            fullPath.append('?').append(baseURL.getQuery());
        }
        if (baseURL.getRef() != null) {
            fullPath.append('#').append(baseURL.getRef());
        }
        return fullPath.toString();
    }

    /**
     * The URI of a path on the session's server, with the given query parameters.
     */
    public final URI buildUri(String base, List<NameValuePair> qparams)
        throws URISyntaxException {
        // Same as toUri: the query string in base is merged into the parameters.
        return toUri(base, qparams);
    }

    /**
     * A URI builder for a path on the given server, or the session's server when null.
     */
    public final URIBuilder buildUri(CharSequence base, List<NameValuePair> qparams,
        XmlConnectionMetadata serverInfo) {
        // Passing null serverInfo uses the current database metadata's server settings, if any.
        return createUriBuilder(base, qparams, serverInfo);
    }

    public static final URIBuilder buildUri(String encryptionMethod,
        String serverName, Integer port, String servicePath, CharSequence path,
        List<NameValuePair> params) {
        // Static alias of buildUriBuilder with the same arguments.
        return buildUriBuilder(encryptionMethod, serverName, port, servicePath, path, params);
    }

    public static final URIBuilder buildUriBuilder(String encryptionMethod,
        String serverName, Integer port, String servicePath, CharSequence path,
        List<NameValuePair> params) {
        // A null port becomes 0, which means no explicit port is set on the builder.
        if (port == null) {
            port = 0;
        }
        String scheme;
        // Encryption method names are compared case-insensitively. A default port (443 for https,
        // 80 for http) is cleared so that it does not appear in the URI.
        if ("SSL".equalsIgnoreCase(encryptionMethod)) {
            scheme = "https";
            if (port.intValue() == 443) {
                port = 0;
            }
        } else if ("NoEncryption".equalsIgnoreCase(encryptionMethod)) {
            scheme = "http";
            if (port.intValue() == 80) {
                port = 0;
            }
        } else {
            // Any other encryption method, including an empty or null one, gives the file scheme.
            scheme = "file";
        }
        if (serverName == null) {
            serverName = "";
        }
        // The http: and https: prefixes are only stripped here, and the scheme still comes from
        // encryptionMethod. The file: and res: prefixes also set the scheme themselves.
        if (serverName.length() > 0) {
            if (serverName.startsWith("https:")) {
                serverName = serverName.substring(6);
            } else if (serverName.startsWith("http:")) {
                serverName = serverName.substring(5);
            } else if (serverName.startsWith("file:")) {
                serverName = serverName.substring(5);
                scheme = "file";
            } else if (serverName.startsWith("res:")) {
                serverName = serverName.substring(4);
                scheme = "res";
            }
        }
        // Removes the '//' left after stripping a prefix, so that the host starts the string.
        serverName = TextUtils.trimLeadingChar(serverName, '/');

        // If servername contains a path, split it off as the service path
        String domain;
        // A path inside the server name replaces the servicePath argument. For example, 'srv/bq'
        // gives domain 'srv' and service path '/bq'.
        int sli = serverName.indexOf('/');
        if (sli > -1) {
            servicePath = serverName.substring(sli);
            domain = serverName.substring(0, sli);
        } else {
            domain = serverName;
        }

        // Normalize the ending and the beginning slashes when joining base and path.
        CharSequence fullPath;
        // Joins the base and the path with exactly one slash. '/v2/' with '/jobs' gives
        // '/v2/jobs', '/v2' with 'jobs' gives '/v2/jobs', '/v2' with '' gives '/v2/', and a null
        // path leaves the base as it is.
        String base = servicePath;
        if (base == null) {
            base = "/";
        } else if (!base.startsWith("/")) {
            base = '/' + base;
        }
        if (base.endsWith("/") && path != null && path.length() > 0
            && path.charAt(0) == '/') {
            fullPath = base + path.toString().substring(1);
        } else if (path == null) {
            fullPath = base;
        } else if (!base.endsWith("/") && (path.length() == 0 || path.charAt(0) != '/')) {
            fullPath = (base + '/') + path;
        } else {
            fullPath = base + path;
        }

        URIBuilder u = new URIBuilder();
        u.setScheme(scheme);
        u.setHost(domain);
        u.setPath(fullPath.toString());
        // Only a positive port is set; zero leaves the scheme's default.
        if (port.intValue() > 0) {
            u.setPort(port);
        }
        if (params != null) {
            u.setParameters(params);
        }
        return u;
    }

    /**
     * Executes the request, reading the response in the given format.
     */
    public final ApiResponse execute(HttpRequestBase request, OperationType operation,
        QueryHandler errorResolver, ResultFormat format, String location) {
        // Passes the caller's format straight through, unlike the overload below, which asks for
        // ResultFormat.AUTO.
        return executeWithFormat(request, operation, errorResolver, format, location);
    }

    /**
     * Executes the request, detecting the response format.
     */
    public final ApiResponse execute(HttpRequestBase request, OperationType operation,
        QueryHandler errorResolver, String location) {
        return executeRequest(request, operation, errorResolver, location);
    }

    public final ApiResponse executeRequest(HttpRequestBase request, OperationType operation,
        QueryHandler errorResolver, String location) {
        try {
            // Recovery, passed on to the response stream, is enabled only for SELECT operations.
            // The finally block resets the request through TextUtils whether doRest returns or
            // throws.
            return doRest(request, operation, errorResolver, operation == OperationType.SELECT,
                ResultFormat.AUTO, location, connection);
        } finally {
            TextUtils.resetQuietly(request);
        }
    }

    public final ApiResponse executeWithFormat(HttpRequestBase request, OperationType operation,
        QueryHandler errorResolver, ResultFormat format, String location) {
        try {
            return doRest(request, operation, errorResolver, operation == OperationType.SELECT,
                format, location, connection);
        } finally {
            TextUtils.resetQuietly(request);
        }
    }

    public final ApiResponse executeGet(HttpGet request, ResultFormat format, String location) {
        try {
            // GET requests are always treated as SELECT, with no error resolver, so no rows are
            // counted by a resolver.
            return doRest(request, OperationType.SELECT, null, true, format, location,
                connection);
        } finally {
            TextUtils.resetQuietly(request);
        }
    }

    /**
     * Executes the request within the given service session instead of this context's own one.
     */
    public final ApiResponse executeInSession(HttpRequestBase request, OperationType operation,
        QueryHandler errorResolver, ResultFormat format, String location,
        ServiceSession session) {
        try {
            // The given session supplies the HTTP context and the last-access time used to decide
            // whether a re-login is needed; the counters still go through this context.
            return doRest(request, operation, errorResolver, operation == OperationType.SELECT,
                format, location, session);
        } finally {
            TextUtils.resetQuietly(request);
        }
    }

    public final void setRecordKey(String value) {
        // Takes effect only while snapshotIndex is still 0, because the recording name and start
        // index are read once. An empty key and a null key are treated alike in playback.
        recordKey = value;
    }

    public void setSessionLabel(String name) {
        sessionLabel = name;
    }

    public String getSessionLabel() {
        return sessionLabel;
    }

    /**
     * Executes the request with retries, caching, debug recording/playback and status-based actions.
     * 
     * @return an ApiResponse object
     */
    private final ApiResponse doRest(HttpRequestBase request, OperationType operation,
        QueryHandler errorResolver, boolean recover, ResultFormat format, String location,
        ServiceSession session) {

        // Snapshot of the last login time, or of the session's last access time, before the
        // request is sent. refreshLogin logs in again only if that value is still unchanged, so
        // when several requests fail on the same stale login, only the first one logs in.
        long lastLoginTime = session == null ? this.lastLoginTime : session.getLastAccessTime();

        // Auth and the subclass hook are applied here and again after a RESET or REAUTHENTICATE,
        // so that retries carry fresh credentials.
        authenticator.applyAuth(this, request, operation.getCategory());
        beforeRequest(request, operation.getCategory());

        CloseableHttpResponse response = null;
        RequestRecord c = null;
        AsyncLogBuilder rowTracer = getRowTracer();
        PhoenixError errorFactory = getErrorFactory();

        boolean reloginUsed = false;

        // The loop makes at most maxRetryCount + 1 attempts; a LOGIN gets exactly one retry,
        // regardless of WSRetryCount.
        int maxRetryCount = operation == OperationType.LOGIN
            ? 1 : sessionOptions.getInteger("WSRetryCount").intValue();
        // Overall time budget: attempts multiplied by WSTimeout seconds. For example, WSRetryCount
        // 3 and WSTimeout 60 give 4 * 60 * 1000 = 240000 ms from t0, after which no further pause
        // is started.
        long globalMaxFailTime =
            (maxRetryCount + 1)
                    * sessionOptions.getInteger("WSTimeout").intValue() * 1000L;
        long t0 = System.currentTimeMillis();
        long maxFailTime = t0 + globalMaxFailTime;
        long t1 = 0L;
        long t2 = t0;
        // Shared by every attempt. It buffers the response body, which recordExchange and the
        // request records read back with peek(-1).
        BufferedResponseStream stream =
            new BufferedResponseStream(recover, restEvents == null);
        
        // A WSCompressData value of 1 sends an empty Accept-Encoding header; any other value
        // accepts gzip, x-gzip and deflate.
        if (sessionOptions.getInteger("WSCompressData").intValue() == 1) {
        	request.setHeader("Accept-Encoding", "");
        } else {
       		request.setHeader("Accept-Encoding", "gzip,x-gzip,deflate");
        }
        // A User-Agent set by the caller is kept; otherwise a default naming the driver URL is
        // added.
        if (request.getFirstHeader("User-Agent") == null) {
            request.setHeader("User-Agent",
                    "Acme Data " + config.getUrl() + " Driver");
        }
        
        IOException ioe = null;
        // The status handling below changes maxRetryCount while the loop runs: OK and ZERO_ROWS
        // set it to 0, RETRY_ONCE sets it to 1 and RETRY_GOOGLE caps it at 5.
        for (int i = 0; i <= maxRetryCount; i++) {
            ioe = null;
            response = null;
            Connection2 con = getSessionParams();
            // The record label is the SQL text of the current session parameters, or '--' followed
            // by the location when there are none.
            String label = con == null ? "--" + location : con.getSql();
            // newRequest is set only when a real HTTP call was made; only such responses are
            // stashed in the cache. cached marks, in the request record, answers that came from
            // the cache.
            boolean newRequest = false;
            boolean cached = false; // Whether response was taken from cache
            try {
                if (rowTracer.isEnabledFor(Level.FINE)) {
                    rowTracer.newEntry();
                    logRequest(rowTracer, operation, request);
                    rowTracer.log(Level.FINE, location);
                }

                IOException failure = null;
                try {
					// t2 marks the start of this attempt; t0 stays the start of the whole call.
					t2 = System.currentTimeMillis();
					// In playback mode no network call is made. The first request reads the
					// descriptor to find the start index for recordKey, and later requests move to
					// the next index. If no descriptor exists, the first request plays snapshot 0
					// and writes index 0; the next still sees 0, rereads the descriptor and gets
					// 1.
					if (debugPlaybackDir != null) {
					    snapshotIndex = snapshotIndex == 0
					            ? readRecordDescriptor(debugPlaybackDir, recordKey == null ? "" : recordKey)
					            : (snapshotIndex + 1);
					    File f = getSnapshotFile(debugPlaybackDir, snapshotIndex);
					    response = new RecordedHttpResponse(request, stream, f, recordId);
					    if (recordId == null) {
					        recordId = ((RecordedHttpResponse) response).getRecordingId();
					    }
					    writeRecordDescriptor(debugPlaybackDir, recordKey == null ? "" : recordKey, snapshotIndex);
					} else if (request.getURI().getScheme() != null
					        && !request.getURI().getScheme().equals("file")) {
					    // The res, data and jar schemes are answered locally through
					    // RecordedHttpResponse, without the cache or the HTTP client.
					    if (request.getURI().getScheme().equals("res")) {
					        String path = TextUtils.trimLeadingChar(request.getURI().getSchemeSpecificPart(), '/');
					        response = new RecordedHttpResponse(stream,
					            RecordedHttpResponse.Source2.RES, this, path, format);
					    } else if (request.getURI().getScheme().equals("data")) {
					        response = new RecordedHttpResponse(stream,
					            RecordedHttpResponse.Source2.DATA, this,
					            request.getURI().toString(), format);
					    } else if (request.getURI().getScheme().equals("jar")) {
					        response = new RecordedHttpResponse(stream,
					            RecordedHttpResponse.Source2.JAR, this,
					            request.getURI().toString(), format);
					    } else {
							// A cache hit is handed to the error resolver even when a server call
							// still follows; the server's response replaces it below through
							// setOutput. Returning from here still runs both finally blocks, so
							// the attempt is counted and recorded with cached set to true.
							ApiResponse res = restCache.find(request);
							if (res != null) {
							    if (errorResolver != null) {
							        errorResolver.setOutput(res);
							    }
							    // A pinned cache, or an unexpired entry without ETag, answers without a server call.
							    if (restCache.isPinned()) {
							        cached = true;
							        return res;
							    }
							    if (res.getETag() == null && !res.isExpired(t2)) {
							        cached = true;
							        return res;
							    }
							}
							// The proxy settings are applied only when a proxy applies to this
							// host; otherwise the request keeps its own config.
							RequestConfig requestConfig = getRequestConfig(request);
							if (requestConfig != null) {
							    request.setConfig(requestConfig);
							}
							boolean etagSent = false;
							// A cached entry with an ETag turns the request into a conditional
							// one.
							if (res != null && res.getETag() != null) {
							    etagSent = true;
							    request.setHeader("If-None-Match", res.getETag());
							}
							HttpContext httpContext = (session == null ? null
							        : session.getHttpContext());
							// Uses the session's HTTP context when a session was given, so state
							// such as cookies can carry across its requests.
							response = (CloseableHttpResponse) getHttpClient().execute(request, stream, httpContext);
							// On a 304 the cached copy is returned
							if (etagSent && response.getStatusLine().getStatusCode() == 304) {
								recordExchange(request, operation, label, con, t2, response, stream,
								        restEvents == null);
								cached = true;
								return res;
							}
							newRequest = true; // real request is made
					    }
					} else { // Is a file
					    String path = request.getURI().getSchemeSpecificPart();
					    response = new RecordedHttpResponse(stream, RecordedHttpResponse.Source2.FILE, this, path, format);
					}
        
					// Writes a snapshot only when a debug record directory is set; Authorization
					// headers are left out when REST event recording is off.
					recordExchange(request, operation, label, con, t2, response, stream,
							restEvents == null);
                } catch (ConnectException ce) {
                    failure = ce;
                } catch (IOException ex) {
                    failure = ex;
                    throw ex;
                } finally {
                    // Every attempt, including cache hits and failures, is counted through
                    // recordCall(false) and so adds to the write count.
                    recordCall(false);
                    t1 = System.currentTimeMillis();
                    int dt = (int) (t1 - t2);
                    if (restEvents != null) {
                        // Without a resolver the record gets limit 0. With a resolver whose sink
                        // has no output yet, start and limit come from its task; otherwise they
                        // stay 0 and 1.
                        int start = 0;
                        int limit = 1;
                        int rh = -1;
                        if (errorResolver != null) {
                            rh = errorResolver.getSinkHandle().getId();
                            if (!errorResolver.getSinkHandle().hasOutput()) {
                                start = errorResolver.getTask().getStart();
                                limit = errorResolver.getTask().getLimit();
                            }
                        } else {
                            limit = 0;
                        }
                        // dt is this attempt's time, while t0 and t1 span the whole call up to
                        // now. The record is added even when the attempt failed, with the error
                        // attached.
                        c = new RequestRecord(label, request, response, dt, t0, t1, start, limit, rh, cached);
                        if (failure != null) {
                            c.recordError(failure);
                        }
                        synchronized (restEvents) {
                            restEvents.add(c);
                        }
                    }
                }

                if (rowTracer.isEnabledFor(Level.FINE)) {
                    rowTracer.newEntry();
                    logResponse(rowTracer, operation, response, failure);
                    rowTracer.log(Level.FINE, location);
                }

                ApiResponse h = null;
                try {
                    if (response != null) {
                        // Wraps the buffered stream; the elapsed time passed is measured from the
                        // start of the whole call, not of this attempt.
                        h = new ApiResponse(this, request, response,
                            stream, t1 - t0, format);
                        // Health checks and responses from playback, local schemes or files are
                        // not cached.
                        if (newRequest && operation != OperationType.HEALTH) {
                            restCache.stash(operation, request, h);
                        }

                        if (c != null) {
                            // Set number of bytes in REST body response.
                            c.setFormat(h.getFormat());
                            c.setResponseBytes(h.getResponseBytes());
                            // The name must match the whole pattern; for example, 'jobs.*' matches
                            // 'Jobs.query' but not 'listjobs'.
                            if (matchesRecordEntity(c.getRequestName())) {
                                c.setTag(TextUtils.fromUtf8Bytes(stream.peek(-1)));
                            }
                        }
                    }
                } catch (ConnectException ce) {
                    // ignored; the status lookup below decides on the missing response
                } catch (IOException ex) {
                    // Logs with the attempt's duration and converts the exception: a JSON parse or
                    // mapping error becomes a message error, and any other I/O error a socket
                    // error.
                    handleRestError(request.getURI().toString(), ex, t1 - t2);
                    throw getErrorFactory().socketError(ex, "I/O Error in mapping response",
                        "[uri=" + request.getURI().toString() + ']', false);
                }
                // The fresh response replaces any cache hit given to the resolver earlier.
                if (errorResolver != null && h != null) {
                    errorResolver.setOutput(h);
                }
                // Action rules come from the server metadata when it has them, and otherwise from
                // the driver's status map. They are matched on the operation category and the
                // response, which is null when the connection failed.
                Map spec = null;
                if (getDatabaseMetadata() != null) {
                    XmlConnectionMetadata tsi = (XmlConnectionMetadata) getDatabaseMetadata().getConnection();
                    if (tsi != null) {
                        spec = tsi.getActions();
                    }
                }
                if (spec == null) {
                    spec = config.getStatusMap();
                }
                ActionRule policy = config.findStatusResult(spec, operation.getCategory(), h);
                long pauseTime = -1L;
                int pause = 0;
                ResultStatus status = policy.getAction();
                // We don't allow REAUTHENTICATE on LOGIN or HEALTH; GOODBYE always counts as OK.
                if ((operation == OperationType.LOGIN || operation == OperationType.HEALTH) && status == ResultStatus.REAUTHENTICATE) {
                	status = ResultStatus.FAIL;
                }
                if (operation == OperationType.GOODBYE) {
                	status = ResultStatus.OK;
                }
                // Act on response
                switch (status) {
                    // OK ends the loop: with maxRetryCount at 0 the code below returns the
                    // response. The resolver gets the request record, which is null when recording
                    // is off.
                    case OK:
                        maxRetryCount = 0;
                        if (errorResolver != null) {
                            errorResolver.setCallbackHandle(c);
                        }
                        break;
                    // Marks the response as having zero rows. The row step below is skipped unless
                    // the rule's own action is OK, so the record's row count stays 0.
                    case ZERO_ROWS:
                        h.markZeroRows();
                        maxRetryCount = 0;
                        if (c != null) {
                            c.setRowCount(0);
                        }
                        break;
                    // Waits for the response's retry-after value, or 1 ms with no response. The
                    // retry budget is left unchanged, so this is bounded by WSRetryCount.
                    case RETRY_AFTER:
                        pause = 1;
                        pauseTime = h == null ? 1L : h.getRetryAfter();
                        break;
                    // Retries only after the first attempt, allowing exactly one retry; the same
                    // status on a later attempt fails.
                    case RETRY_ONCE:
                        if (i == 0) {
                            maxRetryCount = 1;
                            pause = 1;
                            pauseTime = h == null ? 1L : h.getRetryAfter();
                            break;
                        }
                        throw createFailure(operation, policy, h, null, request, location,
                                errorResolver != null && errorResolver.getSinkHandle().hasOutput());
                    case RETRY_GOOGLE:
                        // Exponential back-off with random jitter, at most 5 retries
                        pause = 1;
                        // For example, i = 0 waits 1000 to 2000 ms and i = 2 waits 4000 to 5000
                        // ms.
                        pauseTime = (long) (1000.0
                        * (Math.pow(2.0, i)
                                + Math.random()));
                        if (maxRetryCount > 5) {
                            maxRetryCount = 5;
                        }
                        break;
                    case RETRY_AWS:
                        pause = 1;
                        // Waits 100, 200, 400 ms and so on. The 300000 ms cap first applies at i =
                        // 12, where 100 * 4096 = 409600.
                        pauseTime = (long) (100.0 * Math.pow(2.0, i));
                        if (pauseTime > 300000L) {
                            pauseTime = 300000L;
                        }
                        break;
                    case RETRY_FIXED:
                        pause = 1;
                        // Uses the server metadata's delay, or 1000 ms when there is none.
                        pauseTime = (getDatabaseMetadata() == null || getDatabaseMetadata().getConnection() == null)
                            ? 1000L
                            : ((XmlConnectionMetadata) getDatabaseMetadata().getConnection()).getDelay();
                        break;
				    case RESET:
					    // Log in again
					    refreshLogin(lastLoginTime, false);
					    // For a LOGIN request the loop does not retry: with pause 0, the code
					    // below returns the current response.
					    if (operation == OperationType.LOGIN) {
						    pause = 0;
						    break;
					    }
                        authenticator.applyAuth(this, request, operation.getCategory());
                        beforeRequest(request, operation.getCategory());
					    pause = 1;
					    break;
				    case REAUTHENTICATE:
					    // Only one re-authentication is allowed per doRest call; a second one in
					    // the same call fails.
					    if (reloginUsed) {
						    throw createFailure(operation, policy, h, null, request, location,
						            errorResolver != null && errorResolver.getSinkHandle().hasOutput());
					    }
					    reloginUsed = true;
					    refreshLogin(lastLoginTime, true);
					    if (operation == OperationType.LOGIN) {
						    pause = 0;
						    break;
					    }
					    authenticator.handleResponse(response, operation.getCategory());
                        authenticator.applyAuth(this, request, operation.getCategory());
					    beforeRequest(request, operation.getCategory());
					    pause = 1;
					    // With WSRetryCount 0 this still allows one retry after re-authenticating.
					    if (i == 0 && maxRetryCount == 0) {
						    maxRetryCount = 1;
					    }
					    break;
                    case FAIL:
                    default:
                        // Any status not listed ends the call. With no response the failure
                        // becomes an I/O error, and otherwise an HTTP error built from the
                        // response.
                        if (failure != null && !(failure instanceof IOException)) {
                            failure = new IOException(failure);
                        }
                        throw createFailure(operation, policy, h, failure, request, location,
                                errorResolver != null && errorResolver.getSinkHandle().hasOutput());
                }
                if (pause != 0) {
                    // The deadline is checked only before a pause, so attempts without a pause are
                    // not limited by it.
                    if (System.currentTimeMillis() > maxFailTime) {
                        throw errorFactory.errorWithMessage((Exception) null,
                            "No valid response after maximum retries and maximum wait time has been exceeded.");
                    }
                    
                    if (pauseTime > 0L) {
                	    // Make sure that the specified delay does not exceed maximum fail time.
	                    long now = System.currentTimeMillis();
	                    // Shortens the pause so that it ends at the deadline. For example, a 5000
	                    // ms pause with 2000 ms left becomes 2000 ms.
	                    if (now + pauseTime > maxFailTime) {
	                        pauseTime = Math.max(0L, maxFailTime - now);
	                    }
                    }
                    
                    if (pauseTime > 0L) {
                        try {
                    	    // Delay before re-attempting the request
                            Thread.sleep(pauseTime);
                        } catch (InterruptedException ie) {
                            // Restores the interrupt flag before giving up, so that callers can
                            // still see it.
                            Thread.currentThread().interrupt();
                            throw errorFactory.errorWithMessage((Exception) null, 
                                "No valid response and retry has been aborted.");
                        }
                    }
                    // The outer finally still runs, closing this attempt's response before the
                    // next one.
                    continue;
                }
                int rows = 0;
                // Uses the rule's own action, so a GOODBYE turned into OK above does not have its
                // rows handled.
                if (policy.getAction() == ResultStatus.OK && errorResolver != null) {
                    rows = errorResolver.handleResponse(this, response);
                    if (c != null) {
                        c.setRowCount(rows);
                    }
                }
                // Only rows returned by a SELECT advance the row offset.
                if (rows > 0 && operation == OperationType.SELECT) {
                    addRowOffset(rows);
                }
                return h;
            } catch (ConnectException ce) {
				// I/O errors reaching this point are kept, and the loop goes straight to the next
				// attempt without a pause or a deadline check.
				ioe = ce;
            } catch (SocketTimeoutException ste) {
				ioe = ste;
            } catch (IOException ex) {
				ioe = ex;
            } finally {
				// The authenticator sees every attempt's response, which may be null.
				// afterResponse runs only when no I/O exception was caught. The response is closed
				// on every exit, including returns, so callers never receive an open HTTP
				// response.
				authenticator.handleResponse(response, operation.getCategory());
				if (ioe == null) {
				    afterResponse(response, operation.getCategory());
				}
				TextUtils.closeQuietly(response);
            }
        }
        if (ioe != null) {
            // handleRestError throws for the last I/O error, so the generic message below is used
            // only when the retries ran out on statuses.
            handleRestError(request.getURI().toString(), ioe, t1 - t2);
        }
        throw errorFactory.errorWithMessage((Exception) null, "No valid response after maximum retries has been exceeded.");
    }
    
    /** Return the debug record file for the given snapshot index. */
    private static File getSnapshotFile(File dir, int index) {
        // Snapshot files are named 'snapshot.' plus the index padded through NumberUtils.
        return new File(dir, "snapshot." + NumberUtils.toPaddedString(
                index, 10, 5));
    }
    
    
    /** Update the record descriptor file with the given name and snapshot index. */
    protected void writeRecordDescriptor(
            File dir, String name, int currentIndex) throws IOException {
        // Overwrites the descriptor with: int length, the UTF-8 name bytes, and an int index,
        // written in DataOutputStream's big-endian form.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(
                new File(dir, RECORD_FILE_NAME)))) {
            byte [] b = name.getBytes(TextUtils.UTF8);
            out.writeInt(b.length);
            out.write(b);
            out.writeInt(currentIndex);
        }
    }
    
    /** Reads the record descriptor for the given name, returning the next snapshot index or 0. */    
    protected int readRecordDescriptor(File dir, String name) throws IOException {
        // Returns the stored index + 1 when the stored name equals name. For example, a file
        // holding name 'k1' and index 7 gives 8 when read with 'k1' and 0 when read with 'k2'. A
        // missing or short file also gives 0.
        File f = new File(dir, RECORD_FILE_NAME);
        if (!f.exists()) {
            return 0;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            // Check the name to ensure it's what we last put here.
            int len;
            try {
                len = in.readInt();
            } catch (EOFException ex) {
                return 0;
            }
            byte [] b = new byte[len];
            if (in.read(b) < len) {
                return 0;
            }
            if (!name.equals(new String(b, TextUtils.UTF8))) {
                return 0;
            }
            // Read a snapshot index.
            try {
                return in.readInt() + 1;
            } catch (EOFException ex) {
                return 0;
            }
        }
    }
    

    
    /** Logs in (false) or re-authenticates (true) once, unless that already happened since <var>age</var>. **/
    private synchronized void refreshLogin(long age, boolean renew) {
        if (connection == null) {
            if (age == lastLoginTime) {
                if (renew) {
                    relogin();
                } else {
                    // Runs the full connect() path here, including the auth-method selection
                    // through any session it attaches.
                    connect();
                }
                lastLoginTime = System.currentTimeMillis();
            }
        } else if (age == connection.getLastAccessTime()) {
            if (renew) {
                authenticator.reauthenticate(this);
            } else {
                authenticator.authenticate(this);
            }
            connection.onOpen(this);
            lastLoginTime = connection.touch();
        }
    }

    /**
     * Chooses an I/O failure when there is no response and an HTTP failure otherwise, and logs the
     * details at CONFIG. batchIdentity is true when the resolver's sink already has output.
     */
    private PhoenixException createFailure(
            OperationType operation, ActionRule policy, ApiResponse h, IOException ioe, HttpRequestBase request, String location, boolean batchIdentity) {
        PhoenixException e;
        if (h == null) {
            e = createIoFailure(policy, ioe);
        } else {
            e = createHttpFailure(operation, policy, h, request, location, batchIdentity);
        }
        if (e != null) {
            AsyncLogBuilder rowTracer = getRowTracer();
            if (rowTracer.isEnabledFor(Level.CONFIG)) {
                rowTracer.newEntry();
                rowTracer.withPair("operation", operation.toString());
                rowTracer.withPair("action", policy.toString());
                rowTracer.withPair("method", request.getMethod());
                rowTracer.withPair("uri", request.getURI().toString());
                rowTracer.withFlag("identity", batchIdentity);
                if (h == null) {
                    rowTracer.withPair("error", "ConnectException");
                } else {
                    rowTracer.withField("status", Integer.valueOf(h.getStatusCode()));
                }
                if (location != null) {
                    rowTracer.withPair("location", location);
                }
                rowTracer.withPair("exception", e.getMessage());
                rowTracer.log(Level.CONFIG, "doREST");
            }
        }
        return e;
    }

    private void logRequest(
            AsyncLogBuilder rowTracer, OperationType operation, HttpRequestBase request) {
        // Logs the method paired with the full URI, then the headers masked by logHeaders.
        rowTracer.withPair("Operation", operation.toString());
        rowTracer.withPair(request.getMethod(), request.getURI().toString());
        logHeaders(rowTracer, request.getAllHeaders());
    }

    private void logResponse(
            AsyncLogBuilder rowTracer, OperationType operation, HttpResponse response, Exception ex) {
        rowTracer.withPair("Operation", operation.toString());
        if (response == null) {
            if (ex != null) {
                rowTracer.withPair(ex.getClass().getName(), ex.getMessage());
            }
        } else {
            // The status code, reason phrase and protocol are grouped under a StatusLine tag
            // before the headers.
            StatusLine statusLine = response.getStatusLine();
            rowTracer.withTag("StatusLine");
            rowTracer.withField("status", Integer.valueOf(statusLine.getStatusCode()));
            rowTracer.withPair("reason", statusLine.getReasonPhrase());
            rowTracer.withPair("protocol", statusLine.getProtocolVersion().toString());
            rowTracer.withStack();

            logHeaders(rowTracer, response.getAllHeaders());
        }
    }

    /** Logs the headers, masking authorization values. */
    private void logHeaders(AsyncLogBuilder rowTracer, Header [] headers) {
        // An empty header array adds nothing, not even the Headers tag. A header with a null value
        // is logged by its name alone in brackets.
        if (headers.length == 0) {
            return;
        }
        rowTracer.withTag("Headers");
        for (Header h : headers) {
            String value = h.getValue();
            if (value == null) {
                rowTracer.withTexts("[", h.getName(), "]");
            } else {
                if ("authorization".equalsIgnoreCase(h.getName())) {
                    // Keeps the Basic or Bearer scheme word so that the log still shows which auth
                    // type was sent.
                    if (value.startsWith("Basic ")) {
                        value = "Basic XXXXXXXXXX";
                    } else if (value.startsWith("Bearer ")) {
                        value = "Bearer XXXXXXXXXX";
                    } else {
                        value = "XXXXXXXXXX";
                    }
                }
                rowTracer.withPair(h.getName(), value);
            }
        }
        rowTracer.withStack();
    }

    /**
     * Logs the given running time and error for the given <var>uri</var>. If <var>ex</var> is
     * non-null, it gets wrapped in a PhoenixException and thrown.
     * 
     * @param uri
     * @param ex
     * @param timeRan
     */
    public void handleRestError(String uri, Exception ex, long timeRan) {
        // With a null exception this only logs at FINE; any non-null exception is logged at CONFIG
        // and then thrown.
        String msg = "";
        if (ex != null) {
            StringWriter strOut = new StringWriter();
            PrintWriter wtr = new PrintWriter(strOut);
            ex.printStackTrace(wtr);
            wtr.flush();
            msg = "[exception=" + strOut.toString() + "]";
        }
        Level level = (ex == null) ? Level.FINE : Level.CONFIG;
        AsyncLogBuilder rowTracer = getRowTracer();
        if (rowTracer.isEnabledFor(level)) {
            rowTracer.newEntry().withPair("uri", uri)
            .withPair("e", msg)
            .withField("duration", Long.valueOf(timeRan))
            .log(level, "PhoenixSession.doREST");
        }
        // The Jackson checks must come before the IOException check because those Jackson
        // exceptions are IOException subclasses.
        if (ex instanceof JsonMappingException || ex instanceof JsonParseException
                || ex instanceof IllegalStateException) {
            throw getErrorFactory().errorWithMessage(ex, uri);
        }
        if (ex instanceof IOException) {
            throw getErrorFactory().socketError((IOException) ex, ex.getMessage(), "[uri=" + uri + ']', false);
        }
        if (ex != null) {
            throw getErrorFactory().wrappedError(ex);
        }
    }

    /**
     * Create a PhoenixException for the given http error response.
     */
    public PhoenixException createHttpFailure(OperationType operation, ActionRule policy, ApiResponse h, HttpRequestBase request, String location, boolean batchIdentity) {
        // The message text comes from the matched action rule, formatted with the response.
        String text = policy.formatMessage(h);
        PhoenixError factory = getErrorFactory();
        return factory.httpError(request, h, text);
    }

    /**
     * Create a PhoenixException for a request that got no response (such as a socket exception).
     */
    private PhoenixException createIoFailure(ActionRule policy, IOException cause) {
        // Uses the rule's message when it gives one, and otherwise the cause's own message.
        String text = policy.formatMessage((ApiResponse) null);
        return PhoenixError.ioErrorForHost(cause, text == null ? cause.getMessage() : text);
    }

    /**
     * Called in doRest after auth is applied, both before the first attempt and after each
     * re-login; the default does nothing.
     */
    public void beforeRequest(HttpRequestBase request, OperationType category) {
    }

    /**
     * Called after each attempt that ended without an I/O exception; the response may be null when
     * the connection failed.
     */
    public void afterResponse(CloseableHttpResponse response, OperationType category) {
    }

    public ServiceSession getConnection() {
        return connection;
    }

    public RequestStatistics getStatistics() {
        return statistics;
    }

    /**
     * Runs the read-ahead page fetches of this context's cursors. Made on first use; its threads
     * are daemon threads.
     */
    public synchronized ExecutorService getExecutor() {
        if (executor == null) {
            // The thread factory marks each thread as a daemon, so the pool does not keep the JVM
            // running.
            executor = Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task);
                thread.setDaemon(true);
                return thread;
            });
        }
        return executor;
    }

    public AuthMethod getAuthenticator() {
        return this.authenticator;
    }

    @Override
    public String lookupCredential(String[] keySet) {
        // Resolves credential keys against the session options and, when database metadata exists,
        // its server settings.
        XmlConnectionMetadata tsi =
                getDatabaseMetadata() == null ? null
                        : (XmlConnectionMetadata) getDatabaseMetadata().getConnection();
        return sessionOptions.resolveKeys(keySet, tsi);
    }

    public String resolveOption(String propertyName) {
        XmlConnectionMetadata tsi =
            getDatabaseMetadata() == null ? null
                : (XmlConnectionMetadata) getDatabaseMetadata().getConnection();
        return sessionOptions.resolveKey(propertyName, tsi);
    }

    public QueryVisitorBase getHeaderSource() {
        return null;
    }

    /**
     * Check whether the RequestContext is for a JDBC-session
     */
    public boolean isJdbcUrl() {
        // False when the metadata source has no session.
        SqlConnectionInfo th = metadataSource.getSession();
        return th != null && th.getUrlType() == DatabaseURLType.S_JDBC;
    }

    public ResourceSource getLibraryHandle() {
        // Requires a session on the metadata source; it is read without a null check.
        return metadataSource.getSession().getResourceSource();
    }
	
    /**
     * Writes the request and response headers, optional request body and the response body into
     * the next snapshot file of the debug record directory.
     * @param request
     * @param operation
     * @param sqlStmt
     * @param sessionParams
     * @param t0
     * @param response
     * @param controller
     * @param disableAuth
     * @throws IOException 
     */
    private void recordExchange(HttpRequestBase request,
         OperationType operation, String sqlStmt, Connection2 sessionParams, long t0,
         CloseableHttpResponse response, 
         BufferedResponseStream controller,
         boolean disableAuth) throws IOException {
    	
        // Does nothing unless a debug record directory is set.
        if (debugRecordDir == null) {
            return;
        }
        // On the first recorded exchange the recording name is taken from recordKey or a new UUID,
        // and the start index is read from the descriptor for that name.
        if (snapshotIndex == 0) {
            recordId = recordKey != null ? recordKey : UUID.randomUUID().toString();
            snapshotIndex = readRecordDescriptor(debugRecordDir, recordId);
        }
        
        StringBuilder hdrs = new StringBuilder();
        // The first line holds the recording id, a timestamp and format version 2; a request line,
        // Operation and Duration comments follow.
        hdrs.append(recordId).append(' ');
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        hdrs.append(format.format(new Date(System.currentTimeMillis())));
        hdrs.append(" 2\r\n"); // version 2 of this format.
        hdrs.append(request.getMethod()).append(' ').append(request.getURI().toString()).append("\r\n");
        hdrs.append("# Operation=").append(operation).append("\r\n");
        hdrs.append("# Duration=").append(ResultPrinter.formatDuration(System.currentTimeMillis() - t0)).append("\r\n");
        // The SQL comment is written only when the session parameters have SQL text; the label
        // passed in is written with line breaks turned into spaces.
        if (sessionParams != null && !TextUtils.isEmpty(sessionParams.getSql())) {
            String sql = sqlStmt.replaceAll("[\r\n]", " ");
            hdrs.append("# SQL=").append(sql).append("\r\n");
        }
        for (Header h : request.getAllHeaders()) {
            // Authorization headers are left out only when disableAuth is set, which doRest does
            // when REST event recording is off.
            if (disableAuth && h.getName().equalsIgnoreCase("Authorization")) {
                continue;
            }
            hdrs.append(h.getName()).append('=');
            if (h.getValue() != null) {
                hdrs.append(h.getValue());
            }
            hdrs.append("\r\n");
        }
        if (request instanceof HttpEntityEnclosingRequestBase) {
            HttpEntityEnclosingRequestBase r = (HttpEntityEnclosingRequestBase) request;
            if (r != null && r.getEntity() != null) {
                // Reads the whole request body and closes the stream it came from.
                InputStream cont = r.getEntity().getContent();
                byte[] bytes = TextUtils.readBytes(cont, null);
                cont.close();
                if (bytes.length > 0) {
                     // Each byte is widened to a char from 0 to 255, and the header text is later
                     // written as UTF-8. A byte such as 0xE9 therefore takes two bytes in the
                     // file, while the count written before it is the original byte length.
                     char[] reqData = new char[bytes.length];
                     for (int i = 0; i < bytes.length; ++i) {
                         reqData[i] = (char) (0xFF & bytes[i]);
                     }
                     hdrs.append(bytes.length).append("\r\n");
                     hdrs.append(reqData).append("\r\n");
                }
            }
        }
        // A blank line ends the request part; the response status line and headers follow, then
        // another blank line.
        hdrs.append("\r\n");
        hdrs.append(response.getStatusLine().getStatusCode()).append(' ');
        hdrs.append(response.getStatusLine().getProtocolVersion()).append(' ');
        hdrs.append(response.getStatusLine().getReasonPhrase()).append("\r\n");
        for (Header h : response.getAllHeaders()) {
            hdrs.append(h.getName()).append('=');
            if (h.getValue() != null) {
                hdrs.append(h.getValue());
            }
            hdrs.append("\r\n");
        }
        hdrs.append("\r\n");
                    
        File f = getSnapshotFile(debugRecordDir, snapshotIndex);
        // The headers are written first, then the whole buffered response body taken from the
        // stream.
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(TextUtils.toUtf8Bytes(hdrs));
            out.write(controller.peek(-1));
        }
        // The descriptor records the index just written, and the in-memory index moves on to the
        // next file.
        writeRecordDescriptor(debugRecordDir, recordId, snapshotIndex);
        snapshotIndex++;
    }
        
    /**
     * Returns the URL to the given resource, using this context's driver and log.
     * 
     * @param resourceName
     *            the path to the resource
     * 
     * @return the URL, or null if not found
     */
    public URL getResourceURL(String resourceName) {
        // Uses this context's driver and row tracer, so nothing is taken from the current
        // connection.
        return findResourceURL(config, rowTracer, resourceName);
    }

    /**
     * Returns the InputStream to the given resource, using this context's driver and log.
     * 
     * @param resourceName
     *            the path to the resource
     * 
     * @return the InputStream, or null if not found
     */
    public InputStream getResourceStream(String resourceName) {
        return findResourceStream(config, rowTracer, resourceName);
    }

    /**
     * Given a driver and a log, get the URL to the given resource. These lookups get run in this
     * order:
     * <ul>
     * <li>The driver's class</li>
     * <li>The current thread's context class loader</li>
     * <li>This class's loader</li>
     * </ul>
     * 
     * @param driver
     *            the driver, or null to use the current connection's
     * @param rowTracer
     *            the log, or null to use the current connection's
     * @param name
     *            of file to find
     */
    public static URL findResourceURL(
            AbstractSqlDriver driver, AsyncLogBuilder rowTracer, String name) {
        // A null driver or log is filled from the current Connection2, using the owner of its
        // first handle as the driver; each may still be null if no connection is current.
        if (driver == null || rowTracer == null) {
            Connection2 lastContext = Connection2.current();
            if (lastContext != null) {
                if (driver == null) {
                    driver = (AbstractSqlDriver) lastContext.handles.get(0).getOwner();
                }
                if (rowTracer == null) {
                    rowTracer = lastContext.getRowTracer();
                }
            }
        }
        // The path is normalised before any lookup, so all three lookups use the same absolute
        // form.
        name = normalizeResourcePath(name);

        URL url = null;
        Class<?> type = null;
        // The driver's class is loaded through its URL; when none is found, the lookup starts at
        // the context class loader.
        if (driver != null) {
            type = MetaDatabase.loadDriverClass(driver.getUrl());
        }
        if (type != null) {
            url = type.getResource(name);
            if (rowTracer != null && rowTracer.isErrorEnabled()) {
                rowTracer.newEntry().withPair("context", type.toString())
                        .withPair("loader", type.getClassLoader().toString())
                        .withPair("name", name);
                if (url != null) {
                    rowTracer.withPair("url", url.toString());
                }
                rowTracer.log(Level.FINE, "PhoenixSession.getResourceURL");
            }
        }

        if (url == null) {
            // Tried only when the driver class gave no URL; each step is logged with the loader it
            // used.
            url = Thread.currentThread().getContextClassLoader().getResource(name);
            if (rowTracer != null && rowTracer.isErrorEnabled()) {
                rowTracer.newEntry().withPair("context", "<current thread>")
                        .withPair("loader",
                                Thread.currentThread().getContextClassLoader().toString())
                        .withPair("name", name);
                if (url != null) {
                    rowTracer.withPair("url", url.toString());
                }
                rowTracer.log(Level.FINE, "PhoenixSession.getResourceURL");
            }

            if (url == null) {
                // Last resort: this class's own resource lookup.
                url = RequestContext.class.getResource(name);
                if (rowTracer != null && rowTracer.isErrorEnabled()) {
                    rowTracer.newEntry().withPair("context", RequestContext.class.toString())
                            .withPair("loader", RequestContext.class.getClassLoader().toString())
                            .withPair("name", name);
                    if (url != null) {
                        rowTracer.withPair("url", url.toString());
                    }
                    rowTracer.log(Level.FINE, "PhoenixSession.getResourceURL");
                }
            }
        }
        return url;
    }

    /**
     * Returns the InputStream to the given resource, looked up in this order:
     * <ul>
     * <li>The driver's class</li>
     * <li>The current thread's context class loader</li>
     * <li>This class's loader</li>
     * </ul>
     * 
     * @param name
     *            the path to the resource
     * 
     * @return the InputStream, or null if not found
     */
    public static InputStream findResourceStream(AbstractSqlDriver driver,
            AsyncLogBuilder log, String name) {

        // Same fallback as findResourceURL for a null driver or log.
        if (driver == null || log == null) {
            Connection2 lastContext = Connection2.current();
            if (lastContext != null) {
                if (driver == null) {
                    driver = (AbstractSqlDriver) lastContext.handles.get(0).getOwner();
                }
                if (log == null) {
                    log = lastContext.getRowTracer();
                }
            }
        }
        name = normalizeResourcePath(name);
        InputStream is = null;
        Class<?> type = null;
        if (driver != null) {
            type = MetaDatabase.loadDriverClass(driver.getUrl());
        }
        if (type != null) {
            is = type.getResourceAsStream(name);
            if (log != null && log.isErrorEnabled()) {
                log.newEntry()
                        .withPair("context", type.toString())
                        .withPair("loader", type.getClassLoader().toString())
                        .withPair("name", name);
                if (is != null) {
                    log.withPair("is", is.getClass().getName() + "@" + is.hashCode());
                }
                log.log(Level.FINE, "PhoenixSession.getResourceStream");
            }
        }
        if (is == null) {
            is = Thread.currentThread().getContextClassLoader().getResourceAsStream(name);
            if (log != null && log.isErrorEnabled()) {
                log.newEntry()
                    .withPair("context", "<current thread>")
                    .withPair("loader",
                        Thread.currentThread().getContextClassLoader().toString())
                    .withPair("name", name);
                if (is != null) {
                    log.withPair("is", is.getClass().getName() + "@" + is.hashCode());
                }
                log.log(Level.FINE, "PhoenixSession.getResourceStream");
            }

            if (is == null) {
                is = RequestContext.class.getResourceAsStream(name);
                if (log != null && log.isErrorEnabled()) {
                    log.newEntry()
                            .withPair("context", RequestContext.class.toString())
                            .withPair("loader", RequestContext.class.getClassLoader().toString())
                            .withPair("name", name);
                    if (is != null) {
                        log.withPair("is", is.getClass().getName() + "@" + is.hashCode());
                    }
                    log.log(Level.FINE, "PhoenixSession.getResourceStream");
                }

            }
        }
        return is;
    }
    
    /**
     * Returns true if the response body of a request with the given <var>requestName</var> should
     * be attached to its request record.
     */
    public boolean matchesRecordEntity(String requestName) {
        // The whole request name must match, compared case-insensitively; the result is always
        // false when no pattern was configured.
        return recordEntitiesPattern != null
                && recordEntitiesPattern.matcher(requestName).matches();
    }


    /**
     * Normalizes a resource path into an absolute Unix-style path: strips a "res:" prefix and
     * leading slashes, converts backslashes and prepends a single '/'.
     * 
     * @param name
     * @return the normalized path
     */
    private static String normalizeResourcePath(String name) {
        // For example, 'res:\\dir\\file.json' gives '/dir/file.json', '//a/b' gives '/a/b', and ''
        // gives '/'. The array needs only one extra slot, because the result is at most one char
        // longer than the input.
        int len = name.length();
        char [] c = new char[len + 1];
        int i = 0;
        c[i++] = '/';
        int j = name.startsWith("res:") ? 4 : 0;
        while (j < len && (name.charAt(j) == '/' || name.charAt(j) == '\\')) {
            j++;
        }
        while (j < len) {
            char k = name.charAt(j++);
            c[i++] = (k == '\\' ? '/' : k);
        }
        return new String(c, 0, i);
    }

    public void setFlagged(boolean value) {
        this.flagged = value;
    }

    public boolean isFlagged() {
        return flagged;
    }

    /**
     * Associates a data source with this connection. The previous data source, if it is a different
     * one, is reset.
     * 
     * @param value
     *            the source to set
     */
    public void setDataSource(DataSource value) {
        // Setting the same object again does not reset it. Setting null resets the previous source
        // and clears it.
        if (dataSource != null && dataSource != value) {
            dataSource.reset();
        }
        this.dataSource = value;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

	public boolean isCachedPath(String path) {
		return false;
	}

    public ByteBuilder appendValue(
            ByteBuilder sql, DataValue val, boolean addParens) {
        // Appends the value's JSON text, wrapped in parentheses when addParens asks for them.
        sql.appendText(val.appendJson(new StringBuilder(), addParens).toString()); 
        return sql;
    }

    public ColumnMeta getColumnMeta(AbstractField attr) {
        return null;
    }

    public ColumnMeta getMetadataSource() {
        return null;
    }

	@Override
	public DriverBase getOwner() {
		// The owner is the driver that created this context.
		return this.getDriver();
	}
}
