package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.AsyncLogBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.OrderedProperties;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.BaseAdapter;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.ConnectionContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.DataLinkProtocol;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.ExecutionHandle;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.PropertyTokenizer;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.StatementKind;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.DatabaseMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaDatabase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.NestedMode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.Schema2;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.TableMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.dbinfo.SystemTables;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.dbinfo.MetadataRequest;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.error.ErrorFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.map.SqlValueMapper;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.RowCursor;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.RowCursor2;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.RowNavigator;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.persist.HsqlProperties;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.Result;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.ResultMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.SqlDataType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.hsqldb.ColumnBase;
import org.hsqldb.HsqlNameManager.HsqlName;
import org.hsqldb.Session;
import org.hsqldb.Statement;
import org.hsqldb.navigator.RowSetNavigator;
import org.hsqldb.result.ResultMetaData;
import org.hsqldb.result.ResultProperties;
import org.hsqldb.types.Type;

/**
 * A session of the embedded SQL engine. It runs the requests of one driver connection: a
 * statement the adapter takes as native SQL of the service goes to the service through the
 * adapter; any other statement, such as those on INFORMATION_SCHEMA, runs in the engine's own
 * database, an HSQLDB in-memory database to which the session hands on. That database holds a
 * table for each table of the adapter's schemas; a statement that reads such a table gets the
 * table's rows from the service first.
 */
public class Connection2 implements SessionParams
{
    private static final ThreadLocal<Connection2> CURRENT = new ThreadLocal<Connection2>();

    /** Session attribute slots of {@link Result#SETSESSIONATTR} requests. */
    private static final int SLOT_AUTOCOMMIT = 1;
    private static final int SLOT_READONLY = 2;

    private static final Set<String> LOG_FILES = new HashSet<String>();

    /** The database the session works in. */
    public final Database database;
    /** The session's id, unique in its database. */
    public final int id;
    public final Logger logger;
    public final Tracer tracer;
    private final AsyncLogBuilder logContext;
    private final PhoenixError errors;

    /** The adapters of the session, one for each schema of the database. */
    public final List<RequestContext> handles = new ArrayList<RequestContext>();
    /** What the session shares with its adapters. */
    public final SqlContext context;
    /** The cursors opened on tables of the service while a statement runs. */
    public final Storage.CursorRegistry cursors = new Storage.CursorRegistry();
    /** The stores of the rows that statements materialize. */
    public final Storage.StoreManager storeManager = new Storage.StoreManager();
    /** The values of the parameters of the statement that runs. */
    public final ParameterData parameterData = new ParameterData();
    public final Settings settings = new Settings();
    public final ConnectionState state = new ConnectionState();
    /** The calendar of the driver's time zone, in which the client's date and time values are meant. */
    public final Calendar clientCalendar;
    /** The calendar of the session's time zone. */
    public final GregorianCalendar sessionCalendar;

    private final Session engine;
    private final SqlSession sqlSession;
    private final Map<Long, Prepared> prepared = new HashMap<Long, Prepared>();
    private final List<PhoenixException> warnings = new ArrayList<PhoenixException>();
    private long nextStatementId = 1;
    private String sql;
    private int queryTimeout;
    private char[] charBuffer = new char[32];
    private boolean closed;
    /** Whether the engine keeps its tables of tables the service dropped, when the schema changes. */
    boolean keepDroppedTables;

    private Connection2(Database database, int id, Session engine, SqlSession sqlSession, AsyncLogBuilder log,
            PhoenixError errors) {
        this.database = database;
        this.id = id;
        this.engine = engine;
        this.sqlSession = sqlSession;
        this.logContext = log;
        this.errors = errors;
        this.logger = Logger.getLogger("datadirect.cloud.sql." + getLoggerId(database.path));
        this.tracer = new Tracer(new AsyncLogBuilder(logger));
        this.context = new SqlContext(database.metaDatabase);
        String zone = sqlSession.connectionProperties.getProperty("cloudclienttimezone");
        TimeZone timeZone = zone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(zone);
        this.clientCalendar = new GregorianCalendar(timeZone);
        this.sessionCalendar = new GregorianCalendar(timeZone);
    }

    // ------------------------------------------------------------------ static entry points

    /**
     * Opens a session for a connect request: the properties it carries name the database, the
     * adapter and its options; its main string holds the options the property cloudconnectionstring
     * leaves out, the secrets (tokens, client secret, passwords), which join the session's options so
     * that the adapter signs in with them.
     *
     * @return the connect response, or an error result
     */
    public static Result connect(AsyncLogBuilder log, PhoenixError errorHandler, Result open) {
        try {
            Properties properties = PropertyTokenizer.parse(open.getCredentials(), errorHandler);
            HsqlProperties options = new HsqlProperties(properties);
            String path = open.getDatabaseName();
            if (path == null) {
                path = options.getProperty("database");
            }
            if (path == null) {
                throw ErrorFactory.create(1301, "no database");
            }
            options.setProperty("database", path);
            String secrets = open.getMainString();
            if (secrets != null && !secrets.isEmpty()) {
                String shared = options.getProperty("cloudconnectionstring", "");
                options.setProperty("cloudconnectionstring",
                        shared.isEmpty() || shared.endsWith(";") ? shared + secrets : shared + ';' + secrets);
            }
            Database database = Database.open(path, options);
            Connection2 session = database.newSession(options, log, errorHandler);
            try {
                session.openAdapters(options);
                if (open.accessMode == 1) {
                    session.engine.setReadOnly(true);
                }
            } catch (RuntimeException e) {
                session.close();
                throw e;
            }
            SessionFactory.register(session);
            Result response = Result.newConnectResponse(database.id, session.id, open.accessMode, null, null,
                    session.takeWarnings());
            response.setMainString(getVersion(options.getProperty("cloudadapter")));
            return response;
        } catch (Throwable t) {
            return Result.fromError(t);
        }
    }

    /**
     * The engine's version, which the connect response carries: major.minor.service pack.build of
     * the adapter it runs, from the properties of the adapter's driver.
     */
    public static String getVersion(String adapter) {
        OrderedProperties info = MetaDatabase.findDriverInfo(adapter);
        return info.getProperty("driverMajorVersion", "0") + '.' + info.getProperty("driverMinorVersion", "0") + '.'
                + info.getProperty("servicePackNumber", "0") + '.' + info.getProperty("buildid", "0");
    }

    /** A name for the loggers of a database, made of the letters and digits of its path's last part. */
    public static String getLoggerId(String dbName) {
        if (dbName == null) {
            return "";
        }
        String name = new File(dbName).getName();
        StringBuilder id = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            id.append(Character.isLetterOrDigit(c) ? c : '_');
        }
        return id.toString();
    }

    /** The engine's session, which converts values of text. */
    public Session getEngineSession() {
        return engine;
    }

    /** The query timeout, in seconds, of the statement that runs at the service; 0 for none. */
    public int getQueryTimeout() {
        return queryTimeout;
    }

    /** The session that runs a request in this thread, or null. */
    public static Connection2 current() {
        return CURRENT.get();
    }

    /** The session that runs a request in this thread, or null. */
    public static Connection2 getCurrent() {
        return CURRENT.get();
    }

    /**
     * Reads, once for each database, the logging configuration file that sets the levels of the
     * driver's loggers (a DataSource's LogConfigFile).
     *
     * @param url the logging configuration file, or null
     * @param filename the database the configuration is read for
     */
    public static void initLogFile(String url, String filename) {
        String name = "datadirect.jdbc.cloud." + new File(filename).getName();
        synchronized (LOG_FILES) {
            if (LOG_FILES.add(name) && url != null) {
                File file = new File(url);
                loadProperties(file.getName(), file.getParent());
            }
        }
    }

    /**
     * Reads a logging configuration file, if there is one, from the folder given or else from
     * the working folder.
     */
    public static void loadProperties(String fileName, String folder) {
        File file = new File(folder == null || folder.isEmpty() ? "." : folder, fileName);
        if (!file.isFile()) {
            return;
        }
        try (InputStream in = new FileInputStream(file)) {
            LogManager.getLogManager().readConfiguration(in);
        } catch (IOException e) {
            Logger.getLogger("datadirect.cloud.sql").log(Level.WARNING, "cannot read " + file, e);
        }
    }

    /**
     * Configures a host that runs the engine: the logging configuration named by the first
     * argument is read; the second gives the properties of the connections to come.
     */
    public static void configure(String loggingConfig, String connectConfig) {
        if (loggingConfig != null && !loggingConfig.isEmpty()) {
            File file = new File(loggingConfig);
            loadProperties(file.getName(), file.getParent());
        }
    }

    /** The name of the adapter that the connect properties name. */
    public static String getDriverName(String connectConfig) {
        if (connectConfig == null) {
            return "";
        }
        PhoenixError errors = new PhoenixError(null, new AsyncLogBuilder(Logger.getLogger("datadirect.cloud.sql")));
        String adapter = PropertyTokenizer.parse(connectConfig, errors).getProperty("cloudadapter");
        return adapter == null ? "" : adapter;
    }

    // ------------------------------------------------------------------ session

    /**
     * Opens the adapters of the session through the database's metadata, and gives the engine's
     * own database a table for each table of the adapters' schemas.
     */
    private void openAdapters(HsqlProperties options) {
        CURRENT.set(this);
        try {
            ConnectionContext connection = database.metaDatabase.open(options, sqlSession);
            connection.setSink(this);
            context.connection = connection;
            for (int i = 0; i < connection.getRowSourceCount(); i++) {
                RequestContext adapter = (RequestContext) connection.getRowSourceAt(i);
                if (!handles.contains(adapter)) {
                    handles.add(adapter);
                }
            }
            database.mirrorTables(engine, true);
        } finally {
            CURRENT.remove();
        }
    }

    /** Brings the engine's tables in line with the adapter's schema after it changed. */
    void refreshTables() {
        database.mirrorTables(engine, keepDroppedTables);
    }

    /** Connects a session that a host created for an open session. */
    public void open() {
        if (closed) {
            throw ErrorFactory.create(1301, "session " + id + " is closed");
        }
    }

    /** A warning for the driver: it goes with the next response. */
    public void send(PhoenixException warning) {
        synchronized (warnings) {
            warnings.add(warning);
        }
    }

    private ProtocolException[] takeWarnings() {
        synchronized (warnings) {
            ProtocolException[] list = new ProtocolException[warnings.size()];
            for (int i = 0; i < list.length; i++) {
                PhoenixException w = warnings.get(i);
                list[i] = w instanceof ProtocolException ? (ProtocolException) w
                        : new ProtocolException(w, w.getMessage(), w.getSqlState(), w.getErrorCode());
            }
            warnings.clear();
            return list;
        }
    }

    /** The adapter that serves a table of the service. */
    public BaseAdapter adapterFor(TableMetadata table) {
        BaseAdapter adapter = context.connection.getRowSourceFor(table);
        return adapter != null ? adapter : context.connection.getRowSourceAt(0);
    }

    /** The adapter that serves a table of the service. */
    public BaseAdapter getAdapter(TableMetadata table) {
        return adapterFor(table);
    }

    /** The session whose requests run now: this one. */
    public Connection2 getCurrentSession() {
        return this;
    }

    /**
     * The link through which a session takes part in a transaction of the host. Sessions have
     * none unless the settings enable it.
     */
    public DataLinkProtocol getDataLink(int sessionId) {
        return settings.transactionLink.link;
    }

    public AsyncLogBuilder getLogContext() {
        return logContext;
    }

    public AsyncLogBuilder getRowTracer() {
        return tracer.builder;
    }

    /** The text of the statement that runs. */
    public String getSql() {
        return sql;
    }

    /** What a profiler of the rows of a statement reports on. */
    public String getWorkContext() {
        return "session " + id + ": " + sql;
    }

    @Override
    public GregorianCalendar getCalendar() {
        return sessionCalendar;
    }

    /**
     * The offset of the session's time zone from UTC now, in seconds: the zone of the date and
     * time values that conversions make for the session.
     */
    public int getMaxScale() {
        return sessionCalendar.getTimeZone().getOffset(System.currentTimeMillis()) / 1000;
    }

    public Calendar getTimestampCalendar() {
        return clientCalendar;
    }

    public Calendar getTimeCalendar() {
        return clientCalendar;
    }

    /** A buffer of at least the given size, reused by the session. */
    public char[] getCharBuffer(int size) {
        if (charBuffer.length < size) {
            charBuffer = new char[size];
        }
        return charBuffer;
    }

    public boolean isClosed() {
        return closed;
    }

    private void close() {
        if (closed) {
            return;
        }
        closed = true;
        cursors.closeAll();
        for (RequestContext adapter : handles) {
            try {
                adapter.disconnect();
            } catch (RuntimeException e) {
                logger.log(Level.CONFIG, "disconnect failed", e);
            }
        }
        engine.close();
        SessionFactory.unregister(this);
    }

    // ------------------------------------------------------------------ requests

    /**
     * Runs a request of the driver.
     *
     * @return the response; an error result when the request fails
     */
    public Result execute(Result request) {
        Connection2 previous = CURRENT.get();
        CURRENT.set(this);
        try {
            Result response = dispatch(request);
            if (response == Result.EMPTY || response == Result.SINGLE) {
                // the shared update counts get no warnings chained to them
                response = new Result(Result.UPDATECOUNT, response.getUpdateCount());
            }
            ProtocolException[] pending = takeWarnings();
            for (ProtocolException w : pending) {
                response.append(Result.newWarning(w));
            }
            return response;
        } catch (Throwable t) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "request failed", t);
            }
            return Result.fromError(t);
        } finally {
            cursors.closeAll();
            sql = null;
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }

    private Result dispatch(Result request) {
        switch (request.getResultType()) {
            case Result.EXECDIRECT:
                sql = request.getSql();
                return executeDirect(request);
            case Result.PREPARE:
                sql = request.getSql();
                return prepare(request);
            case Result.EXECUTE:
                return executePrepared(request, request.getParameterValues());
            case Result.BATCHEXECUTE:
                return executeBatch(request);
            case Result.FREESTMT:
                freeStatement(request.statementId);
                return new Result(Result.UPDATECOUNT, 0);
            case Result.TX:
                return transaction(request.actionType);
            case Result.SETSESSIONATTR:
                return setAttribute(request.getParameterValues());
            case Result.CANCEL:
                return new Result(Result.UPDATECOUNT, 0);
            case Result.DISCONNECT:
                close();
                return new Result(Result.UPDATECOUNT, 0);
            default:
                throw ErrorFactory.create(ErrorFactory.GENERAL_ERROR,
                        "request " + Result.packetTypeName((byte) request.getResultType()));
        }
    }

    /** The adapter that takes a statement as native SQL, with the handle it made, or null. */
    private Prepared classify(String text) {
        SqlNode node = new SqlNode(text);
        for (RequestContext adapter : handles) {
            ExecutionHandle handle = adapter.prepareStatement(node);
            if (handle != null) {
                return new Prepared(adapter, handle, text);
            }
        }
        return null;
    }

    private Result executeDirect(Result request) {
        MetadataRequest listing = MetadataRequest.parse(request.getSql());
        if (listing != null) {
            return runListing(listing);
        }
        Prepared nativeStatement = classify(request.getSql());
        if (nativeStatement != null) {
            parameterData.values = null;
            return runNative(nativeStatement, request.maxRows, request.queryTimeout);
        }
        org.hsqldb.result.Result r = org.hsqldb.result.Result.newExecuteDirectRequest();
        r.setPrepareOrExecuteProperties(request.getSql(), request.maxRows, request.fetchSize, 0,
                request.queryTimeout, ResultProperties.defaultPropsValue, 2, null, null);
        loadTablesReadBy(request.getSql());
        return fromEngine(engine.execute(r));
    }

    private Result prepare(Result request) {
        Prepared statement = classify(request.getSql());
        long statementId;
        Result response;
        MetadataRequest listing = MetadataRequest.parse(request.getSql());
        if (listing != null) {
            // a listing of DatabaseMetaData: its query on the system tables, without parameters
            statement = new Prepared(null, null, request.getSql());
            statement.listing = listing;
            statement.columns = metadataOf(engine.compileStatement(listing.sql).getResultMetaData());
            statement.parameters = ResultMetadata.create(0);
            statementId = nextStatementId++;
            response = Result.newPrepareResponse(statementId, statement.columns, statement.parameters);
        } else if (statement != null) {
            Result described = statement.adapter.executeSpecial(this, statement.handle, statement.sql);
            ResultMetadata columns = described.metadata == null ? ResultMetadata.create(0) : described.metadata;
            ResultMetadata parameters = described.resultSetMetadata == null ? ResultMetadata.create(0)
                    : described.resultSetMetadata;
            columns.prepareData();
            parameters.prepareData();
            statementId = nextStatementId++;
            statement.columns = columns;
            statement.parameters = parameters;
            response = Result.newPrepareResponse(statementId, columns, parameters);
        } else {
            org.hsqldb.result.Result r = org.hsqldb.result.Result.newPrepareStatementRequest();
            r.setPrepareOrExecuteProperties(request.getSql(), request.maxRows, request.fetchSize, 0,
                    request.queryTimeout, ResultProperties.defaultPropsValue, 2, null, null);
            org.hsqldb.result.Result ack = engine.execute(r);
            if (ack.isError()) {
                return fromEngine(ack);
            }
            statement = new Prepared(null, null, request.getSql());
            statement.engineId = ack.getStatementID();
            statement.columns = metadataOf(ack.metaData);
            statement.parameters = metadataOf(ack.parameterMetaData);
            statement.engineParameterTypes = ack.parameterMetaData.getParameterTypes();
            statementId = nextStatementId++;
            response = Result.newPrepareResponse(statementId, statement.columns, statement.parameters);
        }
        prepared.put(Long.valueOf(statementId), statement);
        return response;
    }

    private Prepared preparedStatement(long statementId) {
        Prepared statement = prepared.get(Long.valueOf(statementId));
        if (statement == null) {
            throw ErrorFactory.create(ErrorFactory.GENERAL_ERROR, "no statement " + statementId);
        }
        return statement;
    }

    private Result executePrepared(Result request, Object[] values) {
        Prepared statement = preparedStatement(request.statementId);
        sql = statement.sql;
        if (statement.listing != null) {
            return runListing(statement.listing);
        }
        if (statement.adapter != null) {
            parameterData.values = values;
            try {
                return runNative(statement, request.maxRows, request.queryTimeout);
            } catch (RuntimeException e) {
                return Result.fromError(e);
            } finally {
                parameterData.values = null;
            }
        }
        org.hsqldb.result.Result r = org.hsqldb.result.Result.newPreparedExecuteRequest(
                statement.engineParameterTypes, statement.engineId);
        r.setPreparedExecuteProperties(values == null ? new Object[0] : values, request.maxRows,
                request.fetchSize, ResultProperties.defaultPropsValue, request.queryTimeout);
        loadTablesReadBy(statement.sql);
        return fromEngine(engine.execute(r));
    }

    /** Runs the statement once for each row of parameter values; a failed row counts -3. */
    private Result executeBatch(Result request) {
        RowCursor rows = request.getNavigator();
        RowNavigator counts = new RowNavigator(this, null);
        Result errorsOfBatch = null;
        rows.reset();
        while (rows.next()) {
            Result r = executePrepared(request, rows.getRow());
            if (r.isError()) {
                counts.addRow(new Object[] {Integer.valueOf(-3)});
                if (errorsOfBatch == null) {
                    errorsOfBatch = r;
                } else {
                    errorsOfBatch.append(r);
                }
            } else {
                counts.addRow(new Object[] {Integer.valueOf(r.isResultSet() ? -2 : r.getUpdateCount())});
            }
        }
        Result response = new Result(Result.BATCHEXECRESPONSE);
        response.navigator = counts;
        if (errorsOfBatch != null) {
            response.append(errorsOfBatch);
        }
        return response;
    }

    /** Answers a listing of DatabaseMetaData from the engine's system tables. */
    private Result runListing(MetadataRequest listing) {
        return fromEngine(engine.executeCompiledStatement(engine.compileStatement(listing.sql), listing.values, 0));
    }

    private void freeStatement(long statementId) {
        Prepared statement = prepared.remove(Long.valueOf(statementId));
        if (statement != null && statement.adapter == null && statement.listing == null) {
            engine.execute(org.hsqldb.result.Result.newFreeStmtRequest(statement.engineId));
        }
    }

    /**
     * Runs a statement the adapter took: DDL through the adapter's DDL path, other statements
     * through its native path; the rows of a query come from the service through the handle.
     */
    private Result runNative(Prepared statement, int maxRows, int queryTimeout) {
        RequestContext adapter = statement.adapter;
        ExecutionHandle handle = statement.handle;
        Result result;
        // the adapter's job takes the statement's query timeout while it runs
        this.queryTimeout = queryTimeout;
        try {
            if (isDdl(handle)) {
                result = adapter.executeNativeDdl(this, handle, statement.sql);
            } else {
                result = adapter.executeQueryNative(this, handle, statement.sql);
            }
        } finally {
            this.queryTimeout = 0;
        }
        if (result.isResultSet()) {
            result.metadata.prepareData();
            if (result.navigator == null) {
                handle.getResult(this, adapter, result);
            }
            if (maxRows > 0) {
                RowCursor all = result.navigator;
                RowNavigator limited = new RowNavigator(this, result.metadata);
                all.reset();
                while (limited.getRowCount() < maxRows && all.next()) {
                    limited.addRow(all.getRow());
                }
                result.navigator = limited;
            }
            result.navigator.reset();
        }
        return result;
    }

    private static boolean isDdl(ExecutionHandle handle) {
        return handle.getKind() == StatementKind.DDL;
    }

    private Result transaction(int action) {
        switch (action) {
            case Result.TX_COMMIT:
                engine.commit(false);
                break;
            case Result.TX_ROLLBACK:
                engine.rollback(false);
                break;
            case Result.TX_START:
                engine.startTransaction();
                break;
            default:
                throw ErrorFactory.create(ErrorFactory.GENERAL_ERROR, "transaction action " + action);
        }
        return new Result(Result.UPDATECOUNT, 0);
    }

    private Result setAttribute(Object[] values) {
        int slot = ((Number) values[0]).intValue();
        switch (slot) {
            case SLOT_AUTOCOMMIT:
                engine.setAutoCommit(((Boolean) values[2]).booleanValue());
                break;
            case SLOT_READONLY:
                engine.setReadOnly(((Boolean) values[2]).booleanValue());
                break;
            default:
                break;
        }
        return new Result(Result.UPDATECOUNT, 0);
    }

    /**
     * Fills the engine's tables that a statement reads and that stand for tables of the service
     * with the rows the service holds now.
     */
    private void loadTablesReadBy(String text) {
        Statement compiled;
        try {
            compiled = engine.compileStatement(text);
        } catch (RuntimeException e) {
            // the statement is run anyway and reports its own error
            return;
        }
        HsqlName[] names = compiled.getTableNamesForRead();
        for (HsqlName name : names) {
            TableMetadata table = database.remoteTable(name.schema == null ? null : name.schema.name, name.name);
            if (table != null) {
                loadTable(name, table);
            }
        }
    }

    private void loadTable(HsqlName name, TableMetadata table) {
        String target = quote(name.schema.name) + '.' + quote(name.name);
        engine.executeDirectStatement("DELETE FROM " + target);
        int width = table.getColumnCount();
        StringBuilder insert = new StringBuilder("INSERT INTO ").append(target).append(" VALUES (");
        for (int i = 0; i < width; i++) {
            insert.append(i == 0 ? "?" : ",?");
        }
        Statement statement = engine.compileStatement(insert.append(')').toString());
        Type[] types = statement.getParametersMetaData().getParameterTypes();
        ScanNode scan = new ScanNode(new TableSource(table), null, null, null, null);
        scan.indexed = true;
        RowCursor2 rows = scan.openCursor(this);
        try {
            while (rows.next()) {
                Object[] row = rows.getRow();
                Object[] values = new Object[width];
                for (int i = 0; i < width; i++) {
                    values[i] = SqlValueMapper.toEngine(row[i], types[i], engine);
                }
                org.hsqldb.result.Result r = engine.executeCompiledStatement(statement, values, 0);
                if (r.isError()) {
                    throw new ProtocolException(r.getMainString(), r.getSubString(), r.getErrorCode());
                }
            }
        } finally {
            rows.close();
        }
    }

    static String quote(String identifier) {
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }

    // ------------------------------------------------------------------ engine results

    private Result fromEngine(org.hsqldb.result.Result r) {
        Result result;
        switch (r.getType()) {
            case org.hsqldb.result.ResultConstants.ERROR:
                result = Result.fromError(new ProtocolException(r.getMainString(), r.getSubString(), r.getErrorCode()));
                break;
            case org.hsqldb.result.ResultConstants.DATA: {
                ResultMetadata md = metadataOf(r.metaData);
                RowNavigator rows = new RowNavigator(this, md);
                RowSetNavigator nav = r.getNavigator();
                int width = md.getColumnCount();
                nav.beforeFirst();
                while (nav.next()) {
                    Object[] data = nav.getCurrent();
                    Object[] row = new Object[width];
                    for (int i = 0; i < width; i++) {
                        row[i] = SqlValueMapper.fromEngine(data[i], engine);
                    }
                    rows.addRow(row);
                }
                nav.release();
                result = Result.newDataResult(md, rows);
                break;
            }
            default:
                result = new Result(Result.UPDATECOUNT, r.getUpdateCount());
                break;
        }
        for (org.hsqldb.result.Result c = r.getChainedResult(); c != null; c = c.getChainedResult()) {
            if (c.isWarning()) {
                Result w = Result.fromError(new ProtocolException(c.getMainString(), c.getSubString(), c.getErrorCode()));
                w.setType(Result.WARNING);
                result.append(w);
            }
        }
        return result;
    }

    private static ResultMetadata metadataOf(ResultMetaData md) {
        int count = md.getColumnCount();
        SqlDataType[] types = new SqlDataType[count];
        Type[] engineTypes = md.columnTypes;
        for (int i = 0; i < count; i++) {
            types[i] = SqlDataType.fromEngineType(engineTypes[i]);
        }
        ResultMetadata result = ResultMetadata.create(types, null, count, count);
        for (int i = 0; i < count; i++) {
            if (md.columns != null && md.columns[i] != null) {
                ColumnBase c = md.columns[i];
                String name = c.getNameString();
                if ((name == null || name.isEmpty()) && md.columnLabels != null) {
                    name = md.columnLabels[i]; // a computed column is named by its label
                }
                ColumnInfo info = new ColumnInfo(c.getCatalogNameString(), c.getSchemaNameString(),
                        c.getTableNameString(), name);
                info.setSqlType(types[i]);
                info.setNullable(c.getNullability() != 0);
                info.setWritable(c.isWriteable());
                result.columns[i] = info;
                result.nullableFlags[i] = c.getNullability();
                result.searchableFlags[i] = (byte) (c.isSearchable() ? 1 : 0);
            }
            if (md.columnLabels != null) {
                result.columnLabels[i] = md.columnLabels[i];
            }
            if (md.paramModes != null) {
                result.paramModes[i] = md.paramModes[i];
            }
            if (md.paramNullable != null) {
                result.nullableFlags[i] = md.paramNullable[i];
            }
        }
        result.prepareData();
        return result;
    }

    // ------------------------------------------------------------------ parts

    /**
     * A database of the engine: the adapter's metadata of the service, loaded from and kept in the
     * files at its path, and the engine's own in-memory database, shared by the sessions that
     * connect to the same path.
     */
    public static final class Database
    {
        private static final Map<String, Database> OPEN = new HashMap<String, Database>();
        private static int lastId;

        final int id;
        final String path;
        final MetaDatabase metaDatabase;
        /** Ids of the stores and indexes of rows the sessions materialize. */
        public final Storage storageIds = new Storage();
        /** Ids of the indexes the sessions create. */
        public final Sequence idSequence = new Sequence();
        private final String engineName;
        private final Map<String, TableMetadata> remoteTables = new ConcurrentHashMap<String, TableMetadata>();
        private int lastSessionId;

        private Database(int id, String path, MetaDatabase metaDatabase) {
            this.id = id;
            this.path = path;
            this.metaDatabase = metaDatabase;
            this.engineName = "phoenix" + id;
        }

        static synchronized Database open(String path, HsqlProperties options) {
            Database database = OPEN.get(path);
            if (database == null) {
                String adapter = options.getProperty("cloudadapter");
                if (MetaDatabase.findAdapter(adapter) == null) {
                    // a driver registers its adapter when its class loads, as in a server's JVM
                    MetaDatabase.loadDriverClass(adapter);
                }
                MetaDatabase meta = new MetaDatabase(adapter, getLoggerId(path), path);
                database = new Database(++lastId, path, meta);
                OPEN.put(path, database);
            }
            return database;
        }

        static synchronized Database find(int id) {
            for (Database database : OPEN.values()) {
                if (database.id == id) {
                    return database;
                }
            }
            return null;
        }

        synchronized Connection2 newSession(HsqlProperties options, AsyncLogBuilder log, PhoenixError errors) {
            HsqlProperties engineOptions = new HsqlProperties();
            metaDatabase.getAdapter().configure(engineOptions);
            Session engine = org.hsqldb.DatabaseManager.newSession("mem:", engineName, "SA", "", engineOptions,
                    TimeZone.getDefault());
            SystemTables.install(engine.database, this::normalizationType);
            return new Connection2(this, ++lastSessionId, engine, new SqlSession(options), log, errors);
        }

        /**
         * Creates in the engine's database, for each table of the adapter's schemas it does not
         * hold yet, a table of the same schema, name and columns; unless told to keep them, drops
         * the tables of tables the schemas no longer hold.
         */
        synchronized void mirrorTables(Session engine, boolean keepDropped) {
            DatabaseMetadata schemas = metaDatabase.getSchema();
            if (schemas == null) {
                return;
            }
            Map<String, TableMetadata> present = new HashMap<String, TableMetadata>();
            for (int s = 0; s < schemas.getSchemaCount(); s++) {
                Schema2 schema = schemas.getSchema(s);
                for (int t = 0; t < schema.getTableCount(); t++) {
                    TableMetadata table = schema.getTable(t);
                    String key = schema.getName() + '\u0000' + table.getName();
                    present.put(key, table);
                    if (remoteTables.containsKey(key)) {
                        remoteTables.put(key, table);
                        continue;
                    }
                    run(engine, "CREATE SCHEMA " + quote(schema.getName()) + " AUTHORIZATION DBA", true);
                    StringBuilder create = new StringBuilder("CREATE TABLE ").append(quote(schema.getName()))
                            .append('.').append(quote(table.getName())).append(" (");
                    for (int c = 0; c < table.getColumnCount(); c++) {
                        ColumnMetadata column = table.getColumn(c);
                        create.append(c == 0 ? "" : ", ").append(quote(column.getName())).append(' ')
                                .append(columnType(column));
                    }
                    run(engine, create.append(')').toString(), false);
                    remoteTables.put(key, table);
                }
            }
            if (!keepDropped) {
                for (java.util.Iterator<Map.Entry<String, TableMetadata>> it = remoteTables.entrySet().iterator();
                        it.hasNext();) {
                    Map.Entry<String, TableMetadata> entry = it.next();
                    if (!present.containsKey(entry.getKey())) {
                        String[] names = entry.getKey().split("\u0000");
                        run(engine, "DROP TABLE " + quote(names[0]) + '.' + quote(names[1]), true);
                        it.remove();
                    }
                }
            }
        }

        /** The type of the engine's column that stands for a column of the service. */
        private static String columnType(ColumnMetadata column) {
            SqlDataType type = SqlDataType.getDataType(column.getType().getTypeCode(), column.getSqlWidth(), column.getScale(), -1);
            return type.getEngineType().getTypeDefinition();
        }

        private static void run(Session engine, String statement, boolean mayExist) {
            org.hsqldb.result.Result r = engine.executeDirectStatement(statement);
            if (r.isError() && !mayExist) {
                throw new ProtocolException(r.getMainString(), r.getSubString(), r.getErrorCode());
            }
        }

        /**
         * How the engine's table of the given schema and name stands for the nested data of a table
         * of the service: NORMALIZE or UNWIND, or null for other tables (SYSTEM_TABLES).
         */
        String normalizationType(String schema, String table) {
            TableMetadata remote = remoteTables.get(schema + '\u0000' + table);
            if (remote == null || remote.getMetadata() == null) {
                return null;
            }
            return (remote.getOverrideSource() != null ? NestedMode.UNWIND : NestedMode.NORMALIZE).name();
        }

        /** The table of the service that the engine's table of the given schema and name stands for. */
        synchronized TableMetadata remoteTable(String schema, String table) {
            return remoteTables.get(schema + '\u0000' + table);
        }
    }

    /** A source of increasing ids. */
    public static final class Sequence
    {
        private long last;

        public synchronized long nextValue() {
            return ++last;
        }
    }

    /** A statement the session prepared. */
    private static final class Prepared
    {
        final RequestContext adapter;
        final ExecutionHandle handle;
        final String sql;
        long engineId;
        Type[] engineParameterTypes;
        ResultMetadata columns;
        ResultMetadata parameters;
        /** The listing of DatabaseMetaData the statement is, or null. */
        MetadataRequest listing;

        Prepared(RequestContext adapter, ExecutionHandle handle, String sql) {
            this.adapter = adapter;
            this.handle = handle;
            this.sql = sql;
        }
    }

    /** The values of the parameters of the statement that runs, for the adapter that sends them. */
    public static final class ParameterData
    {
        Object[] values;

        public Object[] getValues() {
            return values;
        }
    }

    /** The settings of the session. */
    public static final class Settings
    {
        /** The host's transaction the session takes part in; none unless a host sets it. */
        public final TransactionLink transactionLink = new TransactionLink();
    }

    /** A host's transaction a session takes part in. */
    public static final class TransactionLink
    {
        DataLinkProtocol link;

        public boolean isEnabled() {
            return link != null;
        }
    }

    /** Log entries of the session: an event, its values, then the log call. */
    public static final class Tracer
    {
        final AsyncLogBuilder builder;

        Tracer(AsyncLogBuilder builder) {
            this.builder = builder;
        }

        public Tracer event(String name) {
            builder.newEntry().withName(name);
            return this;
        }

        public Tracer with(String name, Object value) {
            builder.withField(name, value);
            return this;
        }

        public void log(Level level, String method) {
            builder.log(level, method);
        }
    }
}
