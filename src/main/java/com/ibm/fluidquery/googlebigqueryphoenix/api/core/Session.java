/*
 * Opens and drives a client session against one of three backends: a socket server, a native
 * engine reached through JNI, or an in-process engine. Each backend is a SessionBase that sends a
 * request Result and returns the response. open() picks the backend, and the constructor sends the
 * connect request at once and keeps the values the response reports. All later calls go through
 * execute(), which turns error results into thrown exceptions and attaches this session to
 * successful ones. Fetch, close, cancel, option and transaction calls each rewrite fields of the
 * one shared reusableResult before sending it, so only one such request can be in flight at a
 * time.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

import com.ibm.fluidquery.googlebigqueryphoenix.api.io.DataLinkProtocol;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.PropertyTokenizer;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.Connection2;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.SessionFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.SessionInterface;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.TransactionControl;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.error.ErrorFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.lib.OutputChannel;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.persist.HsqlProperties;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.Result;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.server.HsqlSocketFactory;
import com.ibm.fluidquery.jdbc.broker6_00_3712.client.BrokerClientPlugin;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseDriver;
import com.ibm.fluidquery.phoenix.api.core.JniCommunicator;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Client-side session handler.
 * <p>
 * Requests are sent to a server over a socket, to a native engine through JNI,
 * or to an in-process engine.
 */
public class Session implements SessionInterface
{
    static String                     footprint                    = "$Revision$";

    /** Connection properties */
    public static final String        ADAPTER_PROPERTY             = "cloudadapter";
    public static final String        CONNECTION_STRING_PROPERTY   = "cloudconnectionstring";
    public static final String        CONFIG_OPTIONS_PROPERTY      = "cloudconfigoptions";
    public static final String        USER_PROPERTY                = "clouduser";
    public static final String        PASSWORD_PROPERTY            = "cloudpassword";
    public static final String        SCHEMA_PROPERTY              = "cloudschema";
    public static final String        DEFAULT_SCHEMA_PROPERTY      = "clouddefaultschema";
    public static final String        CREATE_DB_PROPERTY           = "cloudcreatedb";
    public static final String        CREATE_MAP_PROPERTY          = "cloudcreatemap";
    public static final String        PERSISTENCE_INFO_PROPERTY    = "cloudpersistenceinfo";
    public static final String        PERSISTENCE_ID_PROPERTY      = "cloudpersistenceid";
    public static final String        DISABLE_FEATURES_PROPERTY    = "clouddisablefeatures";
    public static final String        CLIENT_TIMEZONE_PROPERTY     = "cloudclienttimezone";
    public static final String        RESULT_MEMORY_ROWS_PROPERTY  = "cloudresultmemoryrows";
    public static final String        RESULT_MEMORY_SIZE_PROPERTY  = "cloudresultmemorysize";
    public static final String        FETCH_MEMORY_SIZE_PROPERTY   = "cloudfetchmemorysize";
    public static final String        APP_WORKAROUNDS_PROPERTY     = "cloudappworkarounds";
    public static final String        QUERY_EVALUATION_MODE_PROPERTY   = "cloudqueryevaluationmode";
    public static final String        ASYNC_QUEUE_SIZE_PROPERTY     = "cloudasyncqueuesize";
    /**
     * Read by open() with isPropertyTrue and passed to the socket and JNI backends, which switch
     * their row writer and reader to streaming.
     */
    public static final String        ENABLE_STREAMING_PROPERTY   = "cloudenablestreaming";

    /** Row Request values */
    public static final int           ROW_MODE_NONE                = 0;

    /** Row Streaming value */
    public static final int           ROW_MODE_FORWARD             = 1;

    /** Row Scrolling values */
    public static final int           ROW_MODE_SCROLL              = 2;

    /** Attributes of Session command */
    public static final int           SLOT_INDEX_0              = 0;
    public static final int           SLOT_INDEX_1              = 1;        // autoCommit
    public static final int           SLOT_INDEX_2              = 2;        // readOnly
    public static final int           SLOT_INDEX_3               = 3;

    /** Transaction COMMAND values */
    public static final int           TX_COMMIT                  = 0;

    /**
     * These match the actionType values that commitTransaction (0) and rollbackTransaction (1)
     * send.
     */
    public static final int           TX_ROLLBACK                = 1;

    /** Fetch direction values */
    public static final int           FETCH_FORWARD              = 0;

    public static final int           FETCH_REVERSE              = 1;

    public static final int           NO_FLAGS                     = 0;
    public static final int           NO_LIMIT                   = -1;

    public static final int           MAX_ROW_BUFFER               = 256;

    public final SessionBase          driver;
    /**
     * A single request object that fetchRows, openNavigator, close, cancelStatement, sendOption
     * and the transaction methods refill and resend instead of allocating a new one each time.
     */
    private final Result              reusableResult;
    /**
     * Both this field and stmtCallDepth are copied from the connect request, not from the server's
     * response.
     */
    private final int                 stmtCallLimit;
    private final int                 stmtCallDepth;

    /**
     * Set by the first close() and never cleared, so later close() calls return without sending
     * anything.
     */
    private boolean                   closed;

    /** Set from the connect response and by setReadOnly */
    private boolean                   readOnly;

    /** Initially true, changed by setAutoCommit */
    private boolean                   autoCommit                   = true;

    /** Values from the connect response */
    private final String              rowIdColumnName;
    private final String              rowIdTableName;
    private final String              serverVersion;

    /**
     * Errors delivered with the connect response, which takePendingErrors hands out once.
     */
    private com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException[] pendingErrors;

    /**
     * Opens a session using the engine selected by engineType:
     * 3 uses a server address obtained from the broker, 1 a network server,
     * 2 a native engine through JNI, anything else an in-process engine.
     */
    public static Session open(HsqlProperties urlProperties, String url, int resultMemoryRowCount,
                               int fetchMemoryRowCount, int engineType, String serverAddress,
                               int serverPort, boolean tls) {

        // The database name both goes into the connect request and names the per-database loggers.
        String dbName = urlProperties.getProperty("database");
        // The connect request carries the credentials as a connection string, the memory row
        // counts and the TLS choice as 1 or 0.
        Result dataFile = Result.newConnectRequest(url,
                                        PropertyTokenizer.toConnectionString(urlProperties.getCredentials()), dbName, 0,
                                        resultMemoryRowCount, fetchMemoryRowCount, tls ? 1 : 0);
        SessionBase session;
        boolean streamingEnabled = urlProperties.isPropertyTrue(ENABLE_STREAMING_PROPERTY);
        Logger logger = null;

        // Engine type 3 first asks the broker for a server address for the configured adapter,
        // then connects to it like a network server.
        if( engineType == 3 ) {
            long timer = System.currentTimeMillis();
            String loggerId = Connection2.getLoggerId(dbName);
            // Both the broker client and this logger are keyed by the logger id derived from the
            // database name.
            logger = Logger.getLogger("datadirect.cloud.broker." + loggerId);
            BrokerClientPlugin broker = new BrokerClientPlugin(loggerId, 1);
            String adapterName = urlProperties.getProperty(Session.ADAPTER_PROPERTY);
            String preferredVersion = BaseDriver.versionMessage(adapterName);
            
            try {
                // The adapter name and the version text from BaseDriver.versionMessage are sent so
                // the broker can pick a matching server.
                String cloudServerAddr = broker.requestCloudServerAddress(adapterName, preferredVersion);

                session = new SocketSession( 
                        BrokerClientPlugin.getHostFromAddress(cloudServerAddr),
                        BrokerClientPlugin.getPortFromAddress(cloudServerAddr),
                        false, streamingEnabled );
            }
            catch(Exception ex) {
                // The failure is logged at SEVERE with the time spent since the timer started, but
                // only if that level is enabled.
                if(logger.isLoggable(Level.SEVERE)) {
                    try {
                        AsyncLogBuilder builder = new AsyncLogBuilder(logger);
                        builder.withTiming(false, timer);
                        builder.withText(ex.getMessage());
                        builder.log(Level.SEVERE, "Session.newSessionDriver");
                    }
                    catch(Exception log_ex) {
                        // A failure while logging is itself logged at CONFIG and swallowed, so the
                        // original broker error is still the one reported.
                        logger.logp(Level.CONFIG, logger.getName(), "Session.execute", "error while logging", log_ex);
                    }
                }
                // Any broker or socket failure here surfaces as error code 1301.
                throw ErrorFactory.create(ex, 1301, 0, null);
            }
        } else {
            if( engineType == 1 ) {
                session = new SocketSession( serverAddress, serverPort, false, streamingEnabled );
            } else {
                if (engineType == 2) {
                    // The native engine is told only the adapter, as the string
                    // "cloudadapter=<value>".
                    JniCommunicator communicator = new JniCommunicator(
                            ADAPTER_PROPERTY + "=" + urlProperties.getProperty(ADAPTER_PROPERTY), null);
                    session = new JniSession(communicator, streamingEnabled);
                } else {
                    session = new DriverSession( dbName );
                }
            }
        }

        // The constructor performs the connect exchange, so this line can throw if the engine
        // rejects the connection.
        Session instance = new Session(session, dataFile);

        return instance;
    }

    private Session(SessionBase driver, Result open) {

        this.driver           = driver;
        // The connect exchange runs before any other field is set; if it fails, no Session object
        // is produced.
        Result response = this.driver.connect(open);

        if (response.isError()) {
            throw new com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException(response);
        }

        this.rowIdColumnName  = response.getRowIdColumnName();
        this.rowIdTableName   = response.getRowIdTableName();
        this.serverVersion    = response.getMainString();
        // Access mode 1 in the connect response means the session starts read-only.
        this.readOnly         = (response.accessMode == 1);
        this.pendingErrors    = response.errors;
        this.stmtCallLimit    = open.getStmtCallLimit();
        this.stmtCallDepth    = open.getStmtCallDepth();
        // Allocated only after a successful connect, because the connect request itself is the
        // caller's Result.
        this.reusableResult   = Result.newReusableRequest();
        this.closed           = false;
    }

    /**
     * Issues a command, request, etc. and obtains result data.
     * Error results are thrown as exceptions.
     * <p>
     * A single, owned Result object is reused internally.
     */
    public Result execute(Result f) {

        // Every backend response passes through here, so error results never reach callers as
        // return values.
        Result r = driver.execute(f);

        if (r.isError()) {
            throw com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError.fromResult(r);
        }

        // Successful results are bound to this session before being returned.
        r.setSession(this);

        return r;
    }

    public com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.RowBuffer openNavigator(long sid, int fetchMode, int fetchSize, com.ibm.fluidquery.googlebigqueryphoenix.sql.result.ResultMetadata md) {

        try {
            // Request type 13 with the caller's fetch mode and size opens rows for statement sid,
            // read forward; the metadata tells the reader how to decode them.
            reusableResult.setType(13);
            reusableResult.setStatementId(sid);
            reusableResult.setFetchMode(fetchMode);
            reusableResult.setFetchSize(fetchSize);
            reusableResult.fetchDirection = FETCH_FORWARD;
            reusableResult.metaDataRef.set(md);

            Result r = execute(reusableResult);

            // The response's navigator is expected to be a RowBuffer.
            return (com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.RowBuffer)r.getNavigator();
        }
        catch (com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException sym) {
            // Protocol errors pass through unchanged, while any other failure becomes error 1305
            // carrying the original exception's text.
            throw sym;
        }
        catch (Throwable t) {
            throw com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError.createErrorByCodeWithArgs(1305, t.toString());
        }
    }

    /**
     * Issues a server call to get the data for a result identified by the server (sid).
     */
    public Result fetchRows(long sid, int fetchSize, com.ibm.fluidquery.googlebigqueryphoenix.sql.result.ResultMetadata md) {

        try {
            reusableResult.setType(13);
            reusableResult.setStatementId(sid);
            reusableResult.setFetchMode(0);
            reusableResult.setFetchSize(fetchSize);
            // Unlike openNavigator, this uses fetch mode 0; the next rows are asked for forward.
            reusableResult.fetchDirection = FETCH_FORWARD;
            reusableResult.metaDataRef.set(md);

            Result r = execute(reusableResult);

            return r;
        }
        catch (com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException sym) {
            throw sym;
        }        
        catch (Throwable t) {
            throw com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError.createErrorByCodeWithArgs(1305, t.toString());
        }
    }

    /**
     * Releases a result whose rows the engine still holds under the handle. The engine drops a
     * result once it has sent its last rows, so the rest is asked for in one block, which is
     * dropped here.
     */
    public void release(long handle) {
        // A handle of 0 marks a result with nothing held by the engine, so no request is sent.
        if (handle != 0) {
            // Integer.MAX_VALUE as the fetch size asks for all remaining rows at once; no metadata
            // is passed and the returned rows are discarded.
            fetchRows(handle, Integer.MAX_VALUE, null);
        }
    }

    public void close() {

        if (closed) {
            return;
        }

        // The flag is set before the request goes out, so the session counts as closed even if the
        // close request fails.
        closed = true;

        try {
            // Request type 32 tells the engine to end the session; any Exception is ignored so
            // close() does not throw.
            reusableResult.setType(32);
            execute(reusableResult);

        } catch (Exception ex) {}
    }

    public void cancelStatement(long sid) {

        try {
            // Request type 40 asks the engine to cancel statement sid; every Throwable is
            // swallowed, so a cancel that fails or comes too late goes unreported.
            reusableResult.setType(40);
            reusableResult.setStatementId(sid);

            execute(reusableResult);
        } catch (Throwable t) {}
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean mode) {

        if (mode != readOnly) {
            // The option is sent only when the mode changes, and the local flag is updated only
            // after the send succeeds, so a failed send leaves readOnly as it was.
            sendOption(mode ? Boolean.TRUE : Boolean.FALSE, SLOT_INDEX_2);

            readOnly = mode;
        }
    }

    public boolean isAutoCommit() {
        return autoCommit;
    }

    public void setAutoCommit(boolean mode) throws com.ibm.fluidquery.googlebigqueryphoenix.sql.BatchException, com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException
    {        
        if(driver instanceof DriverSession) {
            DriverSession driverSession = (DriverSession) driver;
            // For the in-process engine with the transaction link enabled, the mode is pushed to
            // the current session's data link first, even when it equals the current value.
            if(driverSession.engine.settings.transactionLink.isEnabled()) {
                int id = driverSession.engine.getCurrentSession().id;
                DataLinkProtocol link = driverSession.engine.getDataLink(id);
                new TransactionControl(null, null, link).setAutoCommit(mode);
            }
        }

        // As in setReadOnly, the flag changes only after the engine accepts the option, sent in
        // slot 1.
        if (mode != autoCommit) {
            sendOption(mode ? Boolean.TRUE : Boolean.FALSE, SLOT_INDEX_1);

            autoCommit = mode;
        }
    }

    public int getStmtCallLimit() {
        return stmtCallLimit;
    }

    public int getStmtCallDepth() {
        return stmtCallDepth;
    }

    public void startTransaction() {

        reusableResult.setType(33);
        // All three transaction calls send request type 33 with an empty main string, and only
        // actionType differs: 12 starts, 0 commits and 1 rolls back.
        reusableResult.actionType = 12;
        reusableResult.setMainString("");
        execute(reusableResult);        
    }

    public void commitTransaction() {

        reusableResult.setType(33);
        reusableResult.actionType = 0;
        reusableResult.setMainString("");
        execute(reusableResult);        
    }

    public void rollbackTransaction() {

        reusableResult.setType(33);
        reusableResult.actionType = 1;
        reusableResult.setMainString("");
        execute(reusableResult);
    }

    public com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException[] takePendingErrors() {

        com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException[] errors = pendingErrors;
        // Cleared after the first read, so a second call returns null.
        pendingErrors = null;

        return errors;
    }

    public String getRowIdColumnName() {
        return rowIdColumnName;
    }

    public String getRowIdTableName() {
        return rowIdTableName;
    }

    /**
     * Sends an updated connection attribute to the server for the engine
     * to update.
     */
    private void sendOption(Object o, int type) {

        // Request type 6 carries an attribute change: index 0 holds the slot code and a later
        // index holds the new value.
        reusableResult.setType(6);

        Object[] parameterValues = reusableResult.getParameterValues();

        // The slot code goes in as a cached Integer.
        parameterValues[0] = com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFactory.cachedInteger(type);

        // Slots 0 and 3 put their value right after or at their own index, while slots 1 and 2
        // both put it at index 2; for example setAutoCommit(true) sends {1, ?, TRUE}. Any other
        // slot code sends no value.
        switch (type) {
            case SLOT_INDEX_0:
                parameterValues[SLOT_INDEX_1] = o;
                break;
            case SLOT_INDEX_1:
            case SLOT_INDEX_2:
                parameterValues[SLOT_INDEX_2] = o;
                break;
            case SLOT_INDEX_3:
                parameterValues[SLOT_INDEX_3] = o;
                break;
        }

        Result r = execute(reusableResult); 
        if(r.isError())
            throw com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError.fromResult(r); 
    }

    /**
     * The version of the engine, which it reports when the session connects.
     */
    public String getServerVersion() {
        return serverVersion;
    }

    /**
     * The engine's database metadata, as a result holding a MetaDataInfo. The engines send none
     * with the connection, so this is null and the database metadata keeps its defaults.
     */
    public Result getMetaDataResult() {
        return null;
    }

    public Connection2 getDatabase() {
        // Only the in-process backend exposes its engine; socket and JNI sessions get null.
        if (driver instanceof DriverSession) {
            return ((DriverSession) driver).engine;
        }

        return null;
    }

    public Result getLastResult() {
        if (driver instanceof DriverSession) {
            DriverSession session = (DriverSession) driver;

            // A pending result exists only for the in-process engine with the transaction link
            // enabled, and it is taken from the current session's data link; every other case
            // returns null.
            if (session.engine.settings.transactionLink.isEnabled()) {
                int id = session.engine.getCurrentSession().id;
                DataLinkProtocol link = session.engine.getDataLink(id);
                return link.getPendingResult();
            }
        }

        return null;
    }

    //========================================================================

    /**
     * Factors out methods needed across different execution types.
     */
    private static abstract class SessionBase
    {
        /**
         * The socket and JNI backends set this from the connection property, while the in-process
         * backend leaves it false.
         */
        boolean streamingEnabled = false;

        /** initial client-server setup */
        abstract Result connect(Result open);

        /** Run Result (input + response) */
        abstract Result execute(Result input);
    }

    /**
     * Exchanges requests and responses with a server over a socket.
     */
    private static class SocketSession extends SessionBase
    {
        /**
         * This size is also the starting buffer size of JniSession.
         */
        static final int                  DEFAULT_BUFFER_SIZE = 4096;

        /** Used to serialize data for the outbound stream */
        final byte []                     buffer  = new byte [DEFAULT_BUFFER_SIZE];

        private Socket                    socket;

        protected OutputChannel           binaryOutput;
        protected DataInputStream         dataInput;

        /** Maps Java objects to database data */
        protected ResponseWriter               rowWriter;

        /** Maps database data to Java objects */
        protected RequestReader               rowReader;

        private final GregorianCalendar    calendar       = new GregorianCalendar();

        SocketSession(String host, int port, boolean tls, boolean streamingEnabled) {

            try {
                // The socket factory chooses a plain or TLS socket from the tls argument.
                socket = HsqlSocketFactory.getInstance(tls).createSocket(host, port);

                binaryOutput = new OutputChannel(socket.getOutputStream());

                BufferedInputStream bufferedInput = new BufferedInputStream(socket.getInputStream());
                dataInput    = new DataInputStream(bufferedInput);

                rowWriter = new ResponseWriter(buffer, calendar);
                // The reader is built from the writer, and both share one calendar, so dates
                // written and read go through the same zone.
                rowReader = new RequestReader(rowWriter, calendar);

                // Requests are written to the socket's output channel, and responses are read from
                // the same buffered stream that dataInput wraps.
                rowWriter.setOutput(binaryOutput);
                rowReader.setInput(bufferedInput);

                this.streamingEnabled = streamingEnabled;
                // The writer and reader must agree on streaming, so both get the same flag.
                rowWriter.setStreaming(streamingEnabled);
                rowReader.setStreaming(streamingEnabled);
            } catch (Exception e) {
                // Any failure while setting up the socket or streams surfaces as error 1301.
                throw com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError.wrap(e, 1301, null);
            }
        }

        @Override
        Result connect(Result open) {
            // The connect request is sent like any other request on the same socket.
            return execute(open);
        }

        /**
         * Sends the request over the socket and reads the response.
         */
        @Override
        Result execute(Result request) {

            try {
                // Each request is written in full before its response is read on the same
                // connection, so requests and responses strictly alternate.
                sendRequest(request);

                return readResponse(request);
            } catch (Throwable e) {
                // Any failure during the exchange, including I/O errors, surfaces as error 1305.
                throw com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError.wrap(e, 1305, null);
            }
        }

        private Result readResponse(Result request) throws IOException {

            Result response = Result.readResult(request, dataInput, rowReader
            );

            // After each response, both the writer and the reader are pointed back at the
            // 4096-byte array before the next request.
            rowWriter.reset(buffer);

            rowReader.resetBuffer(buffer.length);

            return response;
        }

        private void sendRequest(Result f) throws IOException {

            f.write(null, binaryOutput, rowWriter);
        }
    }

    /**
     * Directly calls JNI methods
     */
    private static class JniSession extends SessionBase
    {
        /**
         * Not final: after each call it is replaced by the writer's buffer, so a buffer that grew
         * for a large request is reused for the next one.
         */
        private byte[] buffer;
        private final JniCommunicator jniCommunicator;
        private final GregorianCalendar    calendar       = new GregorianCalendar();

        JniSession(JniCommunicator jni, boolean streamingEnabled) {
            buffer = new byte[SocketSession.DEFAULT_BUFFER_SIZE];
            jniCommunicator = jni;
            this.streamingEnabled = streamingEnabled;
        }

        /**
         * Serializes the request, passes it to the native engine and parses the response.
         */
        @Override
        Result execute(Result request) {
            // A fresh writer is made for each call, but it reuses the buffer and calendar kept by
            // the session.
            ResponseWriter rowWriter = new ResponseWriter(buffer, calendar);
            rowWriter.setStreaming(streamingEnabled);

            try {
                // Serialization errors here, and parse errors below, surface as error 458.
                request.serialize(rowWriter, false);
            }
            catch(IOException ioe) {
                throw com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError.wrap(ioe, 458, null);
            }

            // The writer may hand back a different array than the one it was given, so the field
            // is refreshed before the send.
            buffer = rowWriter.getBuffer();

            // The native engine receives the serialized bytes and returns the whole response as
            // one array.
            byte[] response = jniCommunicator.execute(buffer);

            return parseResponse(response, request);
        }

        Result parseResponse(byte[] response, Result request) {
            // The response length is an int read from offset 1; byte 0 is passed separately to
            // parseResult.
            int len = JniCommunicator.extractInt(response, 1);

            ByteArrayInputStream inputStream = new ByteArrayInputStream(response, 0, len);
            DataInputStream dataInput = new DataInputStream(inputStream);

            // The row reader views the response bytes after the first one, len - 1 bytes long,
            // using the session's calendar.
            RequestReader rowReader = new RequestReader(response, 1, len - 1, calendar);

            try {
                // The first response byte is passed as its own argument to parseResult.
                return Result.parseResult(null, request, response[0], dataInput, rowReader, true);
            }
            catch(IOException ioe) {
                throw com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError.wrap(ioe, 458, null);
            }
        }

        @Override
        Result connect(Result open) {
            return execute(open);
        }
    }

    /**
     * Shares the internal engine instance with the JDBC driver to exchange
     * data without network overhead
     */
    private static class DriverSession extends SessionBase
    {
        /** Shared instance of engine */
        private Connection2                   engine;
        private final Logger                logger;
        private final AsyncLogBuilder       logSession;
        private final com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError                errorHandler;

        DriverSession(String dbName) {
            // The logger is named per database, in the same way as the broker logger in open().
            String loggerId = Connection2.getLoggerId(dbName);
            logger = Logger.getLogger("datadirect.cloud.drivercommunication." + loggerId);
            logSession = new AsyncLogBuilder(logger);
            errorHandler = new com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError(null, logSession);
        }

        /**
         * Initial client-server establishes shared reference to the database engine.
         */
        @Override
        Result connect(Result open) {

            // The connect request goes straight to the in-process engine, with logging and error
            // handling supplied by this backend.
            Result r = Connection2.connect(logSession, errorHandler, open);

            // The engine is looked up only on success, using the database and session ids from the
            // response; on error it stays null, and the Session constructor throws before execute
            // can be reached.
            if (!r.isError()) {
                engine = SessionFactory.getDatabase(r.getDatabaseId(),
                        r.getSessionId());
            }

            return r;
        }

        /**
         * Runs the request on the in-process engine.
         */
        @Override
        Result execute(Result request) {
            // Requests run directly on the shared engine object, with no serialization.
            return engine.execute(request);
        }
    }
}
