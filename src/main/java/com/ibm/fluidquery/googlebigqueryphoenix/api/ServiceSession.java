package com.ibm.fluidquery.googlebigqueryphoenix.api;

import com.ibm.fluidquery.externals.org.apache.http_4_4_14.protocol.HttpContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.auth.AuthMethod;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.AsyncLogBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.RandomSource;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.SessionInfo;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.SqlConnection;

public abstract class ServiceSession extends SqlConnection implements SessionInfo {

    /** Driver responsible for this connection. */
    private final AbstractSqlDriver driver;
    /** Logger for this session. */
    protected final AsyncLogBuilder logBuilder;
    /** Retains a string representation of connection options (for subsequent connections) */
    private final String optionsText;
    /** time of last access, in milliseconds from the epoch. */
    private long lastAccessTime;
    /** running total of rows, modified by addRowsRead and setRowsRead methods */
    private long rowsRead;
    /** the authentication method. */
    private final AuthMethod authMethod;
    /** counter used to assign a different id to each session. */
    private static long sessionCounter = RandomSource.nextSecureLong();
    /** the session id. */
    private final long sessionId;
    /**
     * The open count keeps track on the number of statements or sessions
     * using this connector.
     */
    private int openCount = 0;

    /** the transaction depth. */
    private int txDepth = 0;
    /**
     * The savepoint depth.
     */
    private int savepointDepth = 0;

    /**
     * The batch depth.
     */
    private int batchDepth = 0;


    /**
     * default constructor which provides information such as the driver, logbuilder and
     * additional options used to build the session.
     *
     * @param context the request context
     */
    public ServiceSession(RequestContext context) {
        this.logBuilder = context.getRowTracer();
        this.driver = context.getDriver();
        this.optionsText = context.getSessionOptions().getSecondaryText();
        this.authMethod = context.getAuthenticator();
        // The constructor registers this session as the context's connection before the id is
        // assigned.
        context.connection = this;
        synchronized (driver)
        {
            // The counter is static and starts at a random value, but it is incremented under the
            // driver's lock. Sessions of different drivers would therefore not be serialised
            // against each other.
            sessionId = (sessionCounter += 1);
        }
    }

    /**
     * Open the session.
     *
     * @param context the request context
     */
    public abstract void onOpen(RequestContext context);

    /**
     * Close the session or session pool.
     *
     * @param context the request context
     */
    public abstract void onClose(RequestContext context);


    /**
     * Execute a query statement.
     *
     * @param context the request context
     * @param query, the marker, which represents the query and the data source.
     * @return a QueryResult which contains the response body
     */
    public  QueryResult select(RequestContext context, Marker query){
        return null;
    }

    /**
     * Execute a update statement.
     *
     * @param context the request context
     * @param query the SQL query
     * @return a QueryResult which contains the response body
     */
    public  QueryResult update(RequestContext context, Marker query){
        return null;
    }


    /**
     * Execute an insert.
     *
     * @param context the request context
     * @param query, the marker, which represents the rows and the data source.
     * @return a QueryResult which contains the insert result
     */
    public  QueryResult insert(RequestContext context, Marker query){
        return null;
    }

    /**
     * Execute a delete.
     *
     * @param context the request context
     * @param query the marker, which represents the rows and the data source.
     * @return a QueryResult which contains the delete response.
     */
    public QueryResult delete(RequestContext context, Marker query){
        return null;
    }


    public AbstractSqlDriver getDriver(){
        return this.driver;
    }

    public AsyncLogBuilder getLogBuilder(){
        return this.logBuilder;
    }

    public String getOptionsText(){
        return this.optionsText;
    }
    /**
     * Updates and returns the last time that the session has been used.
     *
     * @return current time of last access, in milliseconds from the epoch
     */
    final long touch() {
        // This stores and returns the same timestamp, so a caller can use the value without
        // reading it again.
        return (lastAccessTime = System.currentTimeMillis());
    }

    /**
     * get the latest time that the session has been used.
     *
     * @return time of last access, in milliseconds from the epoch
     */
    final long getLastAccessTime() {
        return (lastAccessTime);
    }

    public long getSessionId()
    {
        return this.sessionId;
    }

    /*
     * Beyond this point methods are those for "logical sessions".
     */
    /**
     * Get the open count.
     */
    @Override
    public int getOpenCount()
    {
        return this.openCount;
    }


    @Override
    public void recordCall(boolean multiUse) {
        // The multiUse argument does not affect the count.
        this.openCount++;
    }


    @Override
    public void setOpenCount(int value) {
        this.openCount = value;
    }


    @Override
    public int getReadCount() {
        // Totals are not tracked on a single session; the call always throws.
        throw new UnsupportedOperationException("\"Total\" methods only applicable at Session level");
    }


    @Override
    public int getWriteCount() {
        throw new UnsupportedOperationException("\"Total\" methods only applicable at Session level");
    }


    @Override
    public long getRowOffset() {
        return this.rowsRead;
    }


    @Override
    public void addRowOffset(int delta) {
        // The delta is added to a long, so a running total beyond the int range does not overflow
        // here.
        this.rowsRead += delta;
    }


    @Override
    public void setRowOffset(long value) {
        this.rowsRead = value;
    }

    @Override
    public int getTxDepth() {
        return txDepth;
    }


    @Override
    public void incrementTxDepth() {
        ++this.txDepth;
    }

    @Override
    public void decrementTxDepth() {
        // The depth counters are not bounded below, so unmatched decrements can take them
        // negative.
        --this.txDepth;
    }

    @Override
    public void setTxDepth(int txDepth) {
        this.txDepth = txDepth;
    }

    @Override
    public int getSavepointDepth() {
        return savepointDepth;
    }


    @Override
    public void incrementSavepoint() {
        ++this.savepointDepth;
    }

    @Override
    public void decrementSavepoint() {
        --this.savepointDepth;
    }

    @Override
    public void setSavepointDepth(int count) {
        this.savepointDepth = count;
    }

    @Override
    public int getBatchDepth() {
        return batchDepth;
    }

    @Override
    public void incrementBatch() {
        ++this.batchDepth;
    }

    @Override
    public void decrementBatch() {
        --this.batchDepth;
    }

    @Override
    public void setBatchDepth(int batchDepth) {
        this.batchDepth = batchDepth;
    }

    public AuthMethod getAuthMethod(){
        return this.authMethod;
    }

    public HttpContext getHttpContext(){
        return null;
    }


}
