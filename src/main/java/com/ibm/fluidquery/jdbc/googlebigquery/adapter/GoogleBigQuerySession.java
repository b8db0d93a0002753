package com.ibm.fluidquery.jdbc.googlebigquery.adapter;

import com.ibm.fluidquery.externals.com.google.cloud.bigquery.storage_1_7_2.v1.BigQueryReadClient;
import com.ibm.fluidquery.googlebigqueryphoenix.api.AbstractSqlDriver;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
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
        // Only a statement prepared by prepareStatement and flagged as having used the Storage API
        // reuses its reader; otherwise a new reader is built from the clause on every call.
        if (statement != null && statement.isStorageApiUsed()) {
            reader = statement.getAvroReader();
        } else {
            GoogleBigQueryBuilder sqlBuilder = new GoogleBigQueryBuilder(queryClause, this);
            reader = new GoogleBigQueryReader(queryClause, this, sqlBuilder, null);
        }
        // The reader is also kept in the session so getReader returns the most recent one.
        return reader;
    }

    @Override
    public ExecutionHandle prepareStatement(String asNativeSql)
    {
        // Each call replaces the session's current statement, so openReader only sees the last
        // prepared one.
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
    public ExecutionHandle parseStatement(SqlNode sqlNode)
    {
        // A null handle means the statement was not classified, and it is logged as HSQL syntax.
        ExecutionHandle executionHandle = StatementClassifier.classifyStatement(this, sqlNode.getSql());

        if (logger.isLoggingEnabled())
        {
            logger.beginBlock();
            logger.log("syntax", executionHandle == null ? "HSQL" : executionHandle.getStatementType().toString());
            if (executionHandle != null && executionHandle.getCategory() != null)
            {
                logger.log("category", executionHandle.getCategory().name());
            }
            logger.logAt(Level.CONFIG, "GoogleBigQuerySession.parseNativeStatement");

            // The SQL text and table columns are only logged at FINE level, since they can be
            // large.
            if (logger.isFineEnabled())
            {
                logger.beginBlock();
                logger.log("sql", sqlNode.getSql());
                logger.logAt(Level.FINE, "GoogleBigQuerySession.parseNativeStatement.sql");

                if (executionHandle != null && executionHandle.getTable() != null)
                {
                    logger.beginBlock();
                    // The table is logged as schema.table, for example "sales.orders".
                    logger.log("table", executionHandle.getTable().getSchema().getName() + '.'
                            + executionHandle.getTable().getName());
                    StringBuilder colNames = new StringBuilder();
                    for (ColumnMetadata col : executionHandle.getTable().getColumns())
                    {
                        if (colNames.length() > 0)
                        {
                            colNames.append(',');
                        }
                        colNames.append(col.getName());
                    }
                    logger.log("columns", colNames.toString());
                    logger.logAt(Level.FINE, "GoogleBigQuerySession.parseNativeStatement.table");
                }
            }
        }
        return executionHandle;
    }

    @Override
    public Result executeWithMetadata(Connection2 connection, ExecutionHandle handle, String sql) {
        GoogleBigQuerySession session = this;
        GoogleBigQueryJob job = new GoogleBigQueryJob(session);
        // A null connection is passed here, unlike executeNative and executeDdl.
        Result delegate = job.executeNativeQuery(handle, null);
        // Parameters are bound after execution, so the result metadata taken on the next line is
        // the one bindParameters built.
        handle.bindParameters(this);
        delegate.resultMetadata = handle.getResultMetadata();
        return delegate;
    }

    @Override
    public Result executeNative(Connection2 connection, ExecutionHandle handle, String sql) {
        GoogleBigQuerySession session = this;
        GoogleBigQueryJob job = new GoogleBigQueryJob(session);
        Result delegate = job.executeNativeQuery(handle, connection);
        return delegate;
    }

    @Override
    public Result executeDdl(Connection2 connection, ExecutionHandle handle, String sql) {
        GoogleBigQuerySession session = this;
        GoogleBigQueryJob job = new GoogleBigQueryJob(session);
        Result delegate = job.executeNativeQuery(handle, connection);
        // The schema is only refreshed when the RefreshSchemaForDDL session option is set;
        // otherwise the cached metadata keeps the state from before the DDL.
        if (getSessionOptions().isTrue("RefreshSchemaForDDL")) {
            MetaDatabase sourceDb = connection.context.database;
            // The old schema must be read before refreshSchema, which replaces it on the database.
            DatabaseMetadata oldSourceSchema = sourceDb.getSchema();
            sourceDb.refreshSchema(session, null, true, null);
            DatabaseMetadata newSourceSchema = sourceDb.getSchema();
            // The refreshed schema keeps the old name, so applyChange compares the two under one
            // name.
            newSourceSchema.setName(oldSourceSchema.getName());
            SchemaRefresher refresher = connection.context.refresher;
            refresher.applyChange(connection, newSourceSchema, oldSourceSchema, false);
            // The change is only committed after applyChange has recorded it.
            refresher.commit();
        }
        return delegate;
    }
    
    private GoogleBigQueryStatement statement = null;
    
    //The current row reader
    private RowReader reader = null;
    
    public RowReader getReader() {
        return reader;
    }

    //Storage API client
    private BigQueryReadClient storageApiClient = null;

    public BigQueryReadClient getStorageApiClient() {
        return storageApiClient;
    }

    public void setStorageApiClient(BigQueryReadClient storageApiClient) {
        this.storageApiClient = storageApiClient;
    }

}
