/*
 * Runs native BigQuery SQL for one session on top of RequestContext. A statement is classified or
 * wrapped into an execution handle, run through a new GoogleBigQueryJob on each call, and its rows
 * come back through a row reader. The session keeps the last statement from
 * prepareStatement(String) and the last reader from openReader, so openReader reuses a Storage API
 * reader only when that statement set one. DDL can trigger a schema refresh that is applied and
 * committed through the connection's SchemaRefresher. When a server is named in the session
 * options, every outgoing HTTP request has its scheme, host and port replaced by that server's.
 */
package com.ibm.fluidquery.jdbc.googlebigquery.adapter;

import com.ibm.fluidquery.externals.com.google.cloud.bigquery.storage_1_7_2.v1.BigQueryReadClient;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpRequestBase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.AbstractSqlDriver;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.OperationType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.AsyncLogBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.ConnectionContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.ExecutionHandle;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.RowReader;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.DatabaseMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaDatabase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties2;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.QueryClause;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.Connection2;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.SchemaRefresher;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.SqlNode;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.Result;
import com.ibm.fluidquery.jdbc.googlebigquery.syntax.StatementClassifier;

import java.net.URI;
import java.util.logging.Level;

public class GoogleBigQuerySession  extends RequestContext
{
    /**
     * Create a session.
     * 
     * @param sqlDriver
     *            The base driver
     * @param connectionContext
     *            The current connection context
     * @param connProps
     *            the connection properties
     * @param sessionProps
     *            the session options
     * @param metaDatabase
     *            the meta database
     */
    public GoogleBigQuerySession(AbstractSqlDriver sqlDriver, ConnectionContext connectionContext,
                       ConnectionProperties2 connProps,
                       ConnectionProperties2 sessionProps,
                       MetaDatabase metaDatabase)
    {
        super(sqlDriver, connectionContext, connProps, sessionProps, metaDatabase);
    }
    
    @Override
    public String toNativeSql(QueryClause queryClause) throws PhoenixException
    {
        return null;
    }

    @Override
    public RowReader openReader(QueryClause queryClause, long rowLimit, boolean disableRewrite) throws PhoenixException
    {
        // The Storage API path depends on the statement field, which only prepareStatement(String)
        // sets; the SqlNode overload returns its handle without storing it.
        if (statement != null && statement.isStorageApiUsed()) {
            reader = statement.getAvroReader();
        } else {
            // Otherwise rows are fetched through GoogleBigQueryReader with a builder made from the
            // same clause. Either way the result is kept in reader for getReader.
            GoogleBigQueryBuilder sqlBuilder = new GoogleBigQueryBuilder(queryClause, this);
            reader = new GoogleBigQueryReader(queryClause, this, sqlBuilder, null);
        }
        return reader;
    }

    @Override
    public ExecutionHandle prepareStatement(String asNativeSql)
    {
        // This replaces any earlier statement, and openReader reads this field to choose the
        // Storage API path.
        statement =  new GoogleBigQueryStatement(asNativeSql);
        return statement;
    }
    
    /**
     * Parse a native SQL statement of any syntax
     * 
     * @param sqlNode
     *            the node holding a query or command
     * @return an execution handle, or null
     */
    @Override
    public ExecutionHandle prepareStatement(SqlNode sqlNode)
    {
        // The classifier may return null. The log then names the syntax HSQL, and null is returned
        // to the caller.
        ExecutionHandle executionHandle = StatementClassifier.classify(this, sqlNode.getSql());
        AsyncLogBuilder logger = getRowTracer();

        if (logger.isConfigEnabled())
        {
            logger.newEntry();
            logger.withPair("syntax", executionHandle == null ? "HSQL" : executionHandle.getDataSourceType().toString());
            if (executionHandle != null && executionHandle.getKind() != null)
            {
                logger.withPair("category", executionHandle.getKind().name());
            }
            logger.log(Level.CONFIG, "GoogleBigQuerySession.parseNativeStatement");

            // The FINE entries sit inside the CONFIG check, so they are written only when CONFIG
            // is enabled as well.
            if (logger.isEnabledFor(Level.FINE))
            {
                logger.newEntry();
                logger.withPair("sql", sqlNode.getSql());
                logger.log(Level.FINE, "GoogleBigQuerySession.parseNativeStatement.sql");

                if (executionHandle != null && executionHandle.getTableMetadata() != null)
                {
                    logger.newEntry();
                    logger.withPair("table", executionHandle.getTableMetadata().getDatabase().getName() + '.'
                            + executionHandle.getTableMetadata().getName());
                    // Column names are joined with commas and no spaces, so columns a, b and c log
                    // as "a,b,c". A table with no columns logs an empty string.
                    StringBuilder colNames = new StringBuilder();
                    for (ColumnMetadata col : executionHandle.getTableMetadata().getAllColumns())
                    {
                        if (colNames.length() > 0)
                        {
                            colNames.append(',');
                        }
                        colNames.append(col.getName());
                    }
                    logger.withPair("columns", colNames.toString());
                    logger.log(Level.FINE, "GoogleBigQuerySession.parseNativeStatement.table");
                }
            }
        }
        return executionHandle;
    }

    @Override
    public Result executeSpecial(Connection2 connection, ExecutionHandle handle, String sql) {
        GoogleBigQuerySession session = this;
        GoogleBigQueryJob job = new GoogleBigQueryJob(session);
        // A null connection is passed here, unlike executeQueryNative and executeNativeDdl.
        Result delegate = job.executeNativeQuery(handle, null);
        // Parameters are bound after execution, so the result metadata taken on the next line is
        // the one initResultMetadata built.
        handle.initResultMetadata(this);
        delegate.resultSetMetadata = handle.getResultMetadata();
        return delegate;
    }

    @Override
    public Result executeQueryNative(Connection2 connection, ExecutionHandle handle, String sql) {
        GoogleBigQuerySession session = this;
        // Each call builds a fresh job bound to this session, so no job object is reused between
        // executions.
        GoogleBigQueryJob job = new GoogleBigQueryJob(session);
        return job.executeNativeQuery(handle, connection);
    }

    @Override
    public Result executeNativeDdl(Connection2 connection, ExecutionHandle handle, String sql) {
        GoogleBigQuerySession session = this;
        GoogleBigQueryJob job = new GoogleBigQueryJob(session);
        Result delegate = job.executeNativeQuery(handle, connection);
        // Without the RefreshSchemaForDDL option, the DDL result is returned and the cached
        // metadata is left as it was.
        if (getSessionOptions().isTrue("RefreshSchemaForDDL")) {
            MetaDatabase sourceDb = connection.context.database;
            // The old schema must be read before refreshMetadata, which replaces it on the database.
            DatabaseMetadata oldSourceSchema = sourceDb.getSchema();
            sourceDb.refreshMetadata(session, null, true, null);
            DatabaseMetadata newSourceSchema = sourceDb.getSchema();
            // The refreshed schema takes the old schema's name, so both schemas given to
            // applyChange carry the same name.
            newSourceSchema.setName(oldSourceSchema.getName());
            SchemaRefresher refresher = connection.context.refresher;
            refresher.applyChange(connection, newSourceSchema, oldSourceSchema, false);
            refresher.commit();
        }
        return delegate;
    }
    
    /**
     * A server given with the connection (jdbc:ibm:googlebigquery:http://host:port, or the
     * servername, portnumber and encryptionMethod options) answers for the service: the REST and
     * token requests keep their paths and go there.
     */
    @Override
    public void beforeRequest(HttpRequestBase request, OperationType category)
    {
        // URI.create throws IllegalArgumentException if the rebuilt text is not a valid URI.
        request.setURI(URI.create(serviceUrl(request.getURI().toString())));
    }

    /**
     * The service URL moved to the server of the connection, or as given when none is set.
     */
    public String serviceUrl(String url)
    {
        // A null or empty servername returns the URL unchanged, whatever the port and encryption
        // options say.
        String server = getSessionOptions().getString("servername");
        if (TextUtils.isEmpty(server))
            return url;
        Integer port = getSessionOptions().getInteger("portnumber");
        // The path starts at the first '/' after "//". For "http:" the "//" is at 5, so the search
        // starts at 7; with a one-letter host the next '/' is at 8, and everything from index 8 on
        // is kept. Without "//", indexOf gives -1 and the search starts at 1.
        int path = url.indexOf('/', url.indexOf("//") + 2);
        return ("SSL".equalsIgnoreCase(getSessionOptions().getString("encryptionMethod")) ? "https://" : "http://") + server
                + (port == null || port == 0 ? "" : ":" + port) + (path < 0 ? "" : url.substring(path));
    }

    /**
     * This holds the last handle made by prepareStatement(String) and is null before the first
     * call.
     */
    private GoogleBigQueryStatement statement = null;
    
    //The current row reader
    private RowReader reader = null;
    
    /**
     * Returns the reader from the latest openReader call, or null if openReader has not run.
     */
    public RowReader getReader() {
        return reader;
    }

    //Storage API client
    private BigQueryReadClient storageApiClient = null;

    /**
     * Returns whatever setStorageApiClient last stored, or null before any call.
     */
    public BigQueryReadClient getStorageApiClient() {
        return storageApiClient;
    }

    public void setStorageApiClient(BigQueryReadClient storageApiClient) {
        this.storageApiClient = storageApiClient;
    }

}
