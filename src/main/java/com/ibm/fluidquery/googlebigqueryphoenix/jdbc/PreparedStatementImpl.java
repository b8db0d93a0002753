/*
 * Runs prepared and direct statements through the session held by connectionWriter, and turns each
 * returned Result chain into column descriptors, result sets, update counts, out-parameter values
 * and batch exceptions. prepare() sends the SQL once and keeps the server cursor handle, the
 * parameter types and modes, and the column descriptors. execute() and executeBatch() then send
 * converted parameter values against that cursor, or send the SQL text itself when no cursor
 * exists. After each send, processResultChain sorts the chained results into warnings, batch
 * failures, generated keys and appended results. Callers then read the outcome through
 * getNextResultType, getNextResultSet and getNextRowsAffectedCount. No method may be called after
 * close(), which nulls connectionWriter and the prepared state.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.jdbc;

import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.RowCursor;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.Result;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.ResultMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.IntPair;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.LongIntPair;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.SqlDataType;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.BinaryData;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.map.SqlValueMapper;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.TimestampParser;
import com.ibm.fluidquery.jdbc.googlebigquerybase.ColumnDescriptors;
import com.ibm.fluidquery.jdbc.googlebigquerybase.ColumnInfo;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseData;
import com.ibm.fluidquery.jdbc.googlebigquerybase.ReaderData;
import com.ibm.fluidquery.jdbc.googlebigquerybase.NullColumnType;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BulkLoader;
import com.ibm.fluidquery.jdbc.googlebigquerybase.ImplResultSet;
import com.ibm.fluidquery.jdbc.googlebigquerybase.ArrayResultSet;
import com.ibm.fluidquery.jdbc.googlebigquerybase.StatementBase;
import com.ibm.fluidquery.jdbc.googlebigquerybase.ParameterValue;
import com.ibm.fluidquery.jdbc.googlebigquerybase.ParameterData;
import com.ibm.fluidquery.jdbc.googlebigquerybase.ParameterList;
import com.ibm.fluidquery.jdbc.googlebigquerybase.QueryStatement;

import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;

public class PreparedStatementImpl extends StatementBase {

    static String footprint = "$Revision$";
    static final int PARAM_IN = 1;
    static final int PARAM_OUT = 2;
    /**
     * Supplies the session, exception factory, calendar and type-name lookups used by every
     * request; close() sets it to null.
     */
    private ConnectionStringWriter connectionWriter;
    /**
     * Makes close() run once; it is set even when closing the cursor fails.
     */
    private boolean closed;
    /**
     * Holds the head of the last response. prepare and execute clear it before sending, and an
     * out-parameter response can advance it to the next chained result.
     */
    protected Result currentResult;
    /**
     * Holds the batch request, built on the first executeBatch from the parameter types and cursor
     * handle current at that time, then reused; its rows are cleared after each send.
     */
    protected Result batchResult;
    /**
     * Holds one count per queued parameter set from the last executeBatch; it is null before any
     * batch runs.
     */
    private int[] batchRowsAffected;
    /**
     * Is 0 until the first execute, which sets 2 for a result set or 3 for an update count;
     * getNextResultType hands the value out once and then leaves 1.
     */
    private int nextResultType = 0;
    /**
     * Holds 0 when no server cursor is open. A nonzero handle from prepare makes execute bind
     * parameters to the cursor instead of resending the SQL text.
     */
    protected long cursorHandle;
    int resultCount;
    ResultMetadata resultSetData;
    /**
     * Despite its name, holds the parameter metadata from prepare: types, modes and nullable
     * flags, all indexed by parameter position.
     */
    ResultMetadata resultSetMetadata;
    SqlDataType[] parameterTypes;
    byte[] paramModes;
    long[] columnOffsets;
    /**
     * Set to true by sendPrepare as soon as one parameter type reports isLarge(); sendPrepare
     * never sets it back to false.
     */
    boolean hasLargeColumns;
    /**
     * Holds the flags returned by prepare and passes them back with every cursor execute.
     */
    int resultFlags;
    /**
     * Set by setSQL to 1 or 0 and copied onto every execute request.
     */
    int inSchemaQuery;
    protected boolean cacheEnabled;
    protected Result previousResult;
    protected Result outputResult;
    private String[] paramNames;
    /**
     * Holds the statement type from setSQL. Type 1 is refused by executeBatch and is the only type
     * that can set inSchemaQuery to 1.
     */
    private int statementType;
    /**
     * Holds the type-20 result found in the last response chain, or null. If several appear, the
     * last one wins.
     */
    private Result autoKeyResult;
    /**
     * Caches the descriptors built from autoKeyResult, so later calls do not rebuild them.
     */
    private ColumnDescriptors autoKeyColumns;
    private BaseData[][] autoKeyRows = null;
    /**
     * Holds one descriptor per result column, rebuilt by prepare or execute whenever a response
     * carries result metadata.
     */
    CloudResultConfig[] columns;
    /**
     * Holds the first error result (type 2) of the last chain; any later error results are
     * appended to it, so the failures can be walked with peekNext and nextResult.
     */
    Result batchFailure;

    PreparedStatementImpl(ConnectionStringWriter connectionWriter) {
		super();
        this.connectionWriter = connectionWriter;
    }

    /** The query timeout in seconds (0: none), which the engine gives the service's job. */
    private int queryTimeout;

    /**
     * Only stores the value. execute passes it with each request, while prepare always sends a
     * timeout of 0.
     */
    @Override
    public void setQueryTimeout(int timeout) {
        this.queryTimeout = timeout;
    }

    @Override
    public void close()
            throws SQLException {
        // A second close returns at once, without touching the server.
        if (this.closed)
            return;
        // A failure from closing the cursor is held back until the rest of the state is released,
        // so the statement still ends up closed before the exception is rethrown.
        SQLException closeFailure = null;
        if (this.cursorHandle != 0L) {
            try {
                closeCursor();
            } catch (SQLException e) {
                closeFailure = e;
            }
        }
        this.batchResult = null;
        this.currentResult = null;
        this.connectionWriter = null;
        this.parameterTypes = null;
        this.paramModes = null;
        this.paramNames = null;
        this.outputResult = null;
        this.previousResult = null;
        this.autoKeyResult = null;
        this.autoKeyColumns = null;
        this.autoKeyRows = null;
        // Set even when closeCursor failed, so a later close() does not retry the server request.
        this.closed = true;

        if (closeFailure != null)
            throw closeFailure;
    }

    /**
     * Asks the server to close the open cursor, but only when the session is still open. The
     * finally block resets the handle to 0 whether or not the request fails, so a failed close is
     * not repeated and later executes send the SQL text.
     */
    void closeCursor()
            throws SQLException {
        if (this.cursorHandle != 0L) {
            try {
                if (!this.connectionWriter.sessionClosed) {
                    try {
                        this.connectionWriter.session.execute(Result.closeRequest(this.cursorHandle));
                        // Server errors attached to the close response are reported through
                        // errorHandler before returning.
                        this.connectionWriter.reportServerErrors(this.errorHandler);
                    } catch (ProtocolException e) {
                        this.cursorHandle = 0L;
                        throw this.connectionWriter.wrapServerException(e);
                    }
                }
            } finally {
                this.cursorHandle = 0L;
            }
        }
    }

    @Override
    public String getRowIdColumnName() {
        String columnName = null;
        if (this.connectionWriter.supportsRowId()) {
            try {
                columnName = this.connectionWriter.session.getRowIdColumnName();
            } catch (Exception e) {
            }
        }
        return columnName;
    }

    @Override
    public void describeParameters(ParameterList params) throws SQLException {
        // Requires a prior prepare. parameterTypes, paramModes and the nullable flags are
        // parallel arrays indexed by parameter position.
        int i = this.parameterTypes.length;
        for (int j = 0; j < i; j++) {
            ParameterData parameterData = new ParameterData();
            SqlDataType parameterType = this.parameterTypes[j];
            int sqlType = parameterType.getSqlType();
            parameterData.typeName = parameterType.getTypeName();
            parameterData.setType(sqlType);
            parameterData.mode = this.paramModes[j];
            parameterData.nullable = this.resultSetMetadata.nullableFlags[j];
            parameterData.precision = parameterType.getPrecision();
            parameterData.scale = parameterType.getScale();
            parameterData.className = parameterType.getClassName();
            parameterData.signed = parameterType.isSigned();

            // A user type id other than -1 replaces the built-in type name with the name the
            // connection gives that id.
            int userTypeId = parameterType.getUserTypeId();
            if (userTypeId != -1) {
                parameterData.typeName = this.connectionWriter.getTypeName(userTypeId);
            }
            // Slots are filled from index 0, in the same order as parameterTypes.
            params.setStream(j, parameterData);
        }
    }

    @Override
    public ColumnDescriptors describeColumns(ColumnDescriptors columnsComponent) throws SQLException {

        // With describe mode 0 (neither a DatabaseMetaData listing, whose statement id is its
        // kind, nor a session state that supplies descriptors) or no descriptors supplied, a
        // fresh set is built from the columns of the last prepare or execute.
        if ((this.sessionState == 0 && this.statementId == 0) || (columnsComponent == null)) {
            ColumnDescriptors descriptors = new ColumnDescriptors();
            for (CloudResultConfig column : this.columns) {
                descriptors.add(column);
            }

            return descriptors;
        }
        // This branch reads the current result, so an execute or prepare must have left
        // currentResult non-null.
        ResultMetadata metadata = getCurrentResult().metadata;
        int i = columnsComponent.getCount(1);
        for (int j = 0; j < i; j++) {
            ColumnInfo columnInfo = columnsComponent.getColumn(j + 1);
            // Only columns of java.sql.Types VARCHAR (12) get their precision and display size
            // refreshed. The match is by position: descriptor j+1 takes the values of metadata
            // column j.
            if (columnInfo.type == 12) {
                SqlDataType columnType = metadata.columnTypes[j];
                columnInfo.precision = columnType.getPrecision();
                columnInfo.displaySize = columnType.getDisplaySize();
            }

        }

        return columnsComponent;
    }

    private Result getCurrentResult() {
        return this.currentResult;
    }

    /**
     * Builds one CloudResultConfig per result column, copying names, flags and sizes from the
     * metadata. Its switch picks the value and binder object from the column's type code, grouping
     * the java.sql.Types codes together with the other codes listed beside them. Any code not
     * listed throws exception 6033, which makes the whole prepare or execute fail.
     */
    private CloudResultConfig[] buildColumnMetadata(ResultMetadata metadata)
            throws SQLException {
        int i = metadata.getColumnCount();
        CloudResultConfig[] resultColumns = new CloudResultConfig[i];
        // When the metadata says catalogs cannot appear in table definitions, every column gets an
        // empty catalog name.
        boolean catalogsSupported = this.connection.connection.getMetaData().supportsCatalogsInTableDefinitions();

        for (int j = 0; j < i; j++) {
            SqlDataType columnType = metadata.columnTypes[j];
            CloudResultConfig column = new CloudResultConfig(columnType.getSqlType());
            column.label = metadata.columnLabels[j];
            column.name = metadata.columns[j].getColumnName();
            column.tableName = metadata.columns[j].getTableName();
            if (catalogsSupported) {
                column.catalogName = metadata.columns[j].getCatalogName();
            } else
                column.catalogName = "";
            column.schemaName = metadata.columns[j].getSchemaName();

            // As for parameters, a user type id other than -1 takes its type name from the
            // connection.
            int userTypeId = columnType.getUserTypeId();
            if (userTypeId != -1)
                column.typeName = this.connectionWriter.getTypeName(userTypeId);
            else {
                column.typeName = columnType.getTypeName();
            }
            column.writable = metadata.columns[j].isWritable();
            column.isReadOnly = (!column.writable);
            column.caseSensitive = metadata.columns[j].isCaseSensitive();
            column.searchable = metadata.columns[j].isSearchable();

            column.displaySize = columnType.getDisplaySize();
            column.precision = columnType.getPrecision();
            column.scale = columnType.getScale();
            column.signed = columnType.isSigned();
            // Stays false when the type has no decimal settings.
            column.useDecimal = (columnType.hasDecimalSettings() ? columnType.getDecimalSettings().isEnabled() : false);

            column.nullability = (metadata.columns[j].isNullable() ? 4 : 1);

            switch (column.type) {
                case -1:
                case 1:
                case 12:
                case -15:
                case -9: {
                    column.typeCode = ValueBinder.TYPE_CODE_STRING;
                    column.valueObject = new StringValue(this.connectionWriter.connection);
                    break;
                }
                case -6:
                case 4:
                case 5: {
                    column.typeCode = ValueBinder.TYPE_CODE_INTEGER;
                    column.valueObject = new IntValue(this.connectionWriter.connection);
                    break;
                }
                case -5: {
                    column.typeCode = ValueBinder.TYPE_CODE_BIGINT;
                    column.valueObject = new LongValue(this.connectionWriter.connection);
                    break;
                }
                case 6:
                case 7:
                case 8: {
                    column.typeCode = ValueBinder.TYPE_CODE_FLOAT;
                    column.valueObject = new FloatValue(this.connectionWriter.connection, column.type);

                    break;
                }
                case 2:
                case 3: {
                    column.typeCode = ValueBinder.TYPE_CODE_DECIMAL;
                    column.valueObject = new GenericValue(this.connectionWriter.connection);

                    break;
                }
                case -7: {
                    column.typeCode = ValueBinder.TYPE_CODE_BIT;
                    column.valueObject = new BooleanValue(this.connectionWriter.connection);
                    break;
                }
                case 16: {
                    column.typeCode = ValueBinder.TYPE_CODE_BOOLEAN;
                    column.valueObject = new ScalarValue(this.connectionWriter.connection);
                    break;
                }
                case -2:
                case -3:
                case -4:
                case -11: {
                    column.typeCode = ValueBinder.TYPE_CODE_BINARY;
                    column.valueObject = new BytesValue(this.connectionWriter.connection);
                    break;
                }
                case 92:
                case 94:
                case 2013: {
                    column.typeCode = ValueBinder.TYPE_CODE_TIME;
                    column.valueObject = new TimeValue(this.connectionWriter.connection, column.scale);
                    break;
                }
                case 93:
                case 95:
                case 2014: {
                    column.typeCode = ValueBinder.TYPE_CODE_TIMESTAMP;
                    column.valueObject = new SqlTimestampValue(this.connectionWriter.connection, column.scale);
                    break;
                }
                case 91: {
                    column.typeCode = ValueBinder.TYPE_CODE_DATE;
                    column.valueObject = new TimestampValue(this.connectionWriter.connection);
                    break;
                }
                default:
                    throw this.connectionWriter.exceptions.createException(6033);
            }

            // The same object serves as the value holder and as the binder, so every value class
            // chosen above must implement ValueBinder, or this cast throws.
            column.binder = ((ValueBinder) column.valueObject);

            resultColumns[j] = column;
        }

        return resultColumns;
    }

    @Override
    public void prepare()
            throws SQLException {
        // Sends the SQL text of the current query, so setSQL must run first.
        sendPrepare(this.currentQuery.getSqlText());
    }

    private void sendPrepare(String sql)
            throws SQLException {
        // Clearing this first means a failed prepare leaves no result from an earlier prepare
        // behind.
        this.currentResult = null;
        // A prepare request sends a fetch size, timeout and flags of 0. The configured query
        // timeout is applied only at execute.
        int fetchSize = 0;
        int timeout = 0;
        int flags = 0;

        Result request = Result.createPrepare();
        request.setQuery(sql, this.maxRows, fetchSize, 0, timeout, flags, this.batchEnabled ? 1 : 2, null, null);
        try {
            this.currentResult = this.connectionWriter.session.execute(request);
            this.connectionWriter.reportServerErrors(this.errorHandler);
            // A response of type 2 is an error result and is turned into an SQLException.
            if (this.currentResult.getResultType() == 2) {
                throw this.connectionWriter.toSqlException(this.currentResult);
            }
        } catch (ProtocolException e) {
            throw this.connectionWriter.wrapServerException(e);
        }

        // A nonzero handle makes later executes send parameter values to this cursor.
        this.cursorHandle = this.currentResult.getCursorId();
        this.resultCount = this.currentResult.getResultCount();
        this.resultSetData = this.currentResult.metadata;
        // Without result metadata, for example for statements that return no rows, columns keeps
        // its earlier value.
        if (this.resultSetData != null) {
            this.columns = buildColumnMetadata(this.resultSetData);
        }
        // The response is expected to carry parameter metadata here, even when there are no
        // parameters.
        this.resultSetMetadata = this.currentResult.resultSetMetadata;
        this.parameterTypes = this.resultSetMetadata.getColumnTypes();
        this.paramModes = this.resultSetMetadata.paramModes;

        this.resultFlags = this.currentResult.resultFlags;

        int parameterCount = this.resultSetMetadata.getColumnCount();
        // The loop stops at the first large parameter. For example, with types [INTEGER, large,
        // VARCHAR] it sets the flag at n = 1 and stops there.
        this.columnOffsets = new long[parameterCount];
        for (int n = 0; n < parameterCount; n++)
            if (this.parameterTypes[n].isLarge()) {
                this.hasLargeColumns = true;
                break;
            }
    }

    @Override
    public boolean supportsBatchParameters() {
        return true;
    }

    @Override
    public void executeBatch() throws SQLException, BatchUpdateException {
        // Statements of type 1 cannot be batched and fail with exception 6053.
        if (this.statementType == 1)
            throw this.connectionWriter.exceptions.createException(6053);
        // queryOptions holds one ParameterList per queued set; when it is null the batch has 0
        // sets.
        int setCount = this.queryOptions == null ? 0 : this.queryOptions.size();

        // For example, with three queued sets the array starts as [-2, -2, -2], which is
        // SUCCESS_NO_INFO, and server counts overwrite it by position.
        this.batchRowsAffected = new int[setCount];
        for (int j = 0; j < setCount; j++) {
            // SUCCESS_NO_INFO stays for any set the server reports no count for.
            this.batchRowsAffected[j] = Statement.SUCCESS_NO_INFO;
        }

        if (this.batchResult == null) {
            this.batchResult = Result.createForCursor(this.parameterTypes, this.cursorHandle);
            this.batchResult.initBatch();
        }
        for (int m = 0; m < setCount; m++) {
            // Each queued set becomes one row of the batch request, in queue order.
            Object[] parameters = buildBatchParameters(m);
            this.batchResult.addRow(parameters);
        }

        this.batchResult.getNavigator().getRowCount();

        try {
            this.currentResult = this.connectionWriter.session.execute(this.batchResult);
        } catch (ProtocolException e) {
            throw this.connectionWriter.wrapServerException(e);
        } finally {
            // Runs even when the send fails, so the warnings, failures and keys seen are those of
            // the chain now in currentResult. Clearing the rows afterwards means the next batch
            // starts empty.
            processResultChain();

            this.batchResult.getNavigator().clear();
        }

        if (this.currentResult.hasError()) {
            throw this.connectionWriter.toSqlException(this.currentResult);
        }

        // The response holds one row per executed set, whose first value is an Integer update
        // count.
        RowCursor rows = this.currentResult.getNavigator();
        int[] updateCounts = new int[rows.getRowCount()];
        int failedCount = 0;

        for (int index = 0; index < updateCounts.length; index++) {
            updateCounts[index] = ((Integer) rows.nextRow()[0]).intValue();
            // Guards against the server returning more counts than there are queued sets.
            if (index < this.batchRowsAffected.length) {
                this.batchRowsAffected[index] = updateCounts[index];
            }
            // Any EXECUTE_FAILED count makes the batch throw.
            if (updateCounts[index] == Statement.EXECUTE_FAILED)
                failedCount++;
        }
        // For example, counts [1, -3, 1] give failedCount 1, since -3 is EXECUTE_FAILED. With no
        // error results, the exception carries the server counts; otherwise it carries
        // batchRowsAffected.
        if (failedCount > 0) {
            if (this.batchFailure == null) {
                throw new BatchUpdateException(updateCounts);
            }
            // Collects batchFailure and every result chained after it, in order.
            ArrayList failures = new ArrayList();
            failures.add(this.batchFailure);
            Result chained = this.batchFailure;
            while (chained.peekNext() != null) {
                chained = chained.nextResult();
                failures.add(chained);
            }
            int resultIndex = failures.size();
            SQLException nextException = null;
            // Chain the failures from last to first; the first one becomes the BatchUpdateException
            do {
                resultIndex--;
                Result failure = (Result) failures.get(resultIndex);
                if (resultIndex == 0) {
                    String message = failure.getMessage();
                    // Message 6001 wraps the first failure's text, and that failure's SQL state
                    // and error code are kept.
                    String batchMessage = this.connectionWriter.exceptions.getMessages().getMessage(6001, new String[]{message}, true);
                    String sqlState = failure.getSqlState();
                    int errorCode = failure.getErrorCode();
                    BatchUpdateException batchException = new BatchUpdateException(batchMessage, sqlState, errorCode, this.batchRowsAffected);
                    if (nextException != null) {
                        batchException.setNextException(nextException);
                    }
                    throw batchException;
                }
                SQLException exception = this.connectionWriter.toSqlException(failure);
                if (nextException != null) {
                    exception.setNextException(nextException);
                }
                nextException = exception;
            }
            while (true);
        }
    }

    /**
     * Walks the results chained after currentResult and files each one by type: 19 becomes a
     * warning with message 6001, 2 joins batchFailure, 20 becomes autoKeyResult, and 3 is appended
     * to currentResult. All other types are ignored, and the head result itself is never examined.
     */
    void processResultChain()
            throws SQLException {
        // Reset first, so keys and failures from an earlier execute never carry over, even when
        // there is no result.
        this.autoKeyResult = null;
        this.batchFailure = null;
        if (this.currentResult == null)
            return;
        Result result = this.currentResult;
        while (result.peekNext() != null) {
            result = result.nextResult();
            if (result.getResultType() == 19) {
                String[] messageArgs = new String[]{result.getMessage()};
                String sqlState = result.getSqlState();
                int errorCode = result.getErrorCode();
                this.errorHandler.addFullWarning(6001, messageArgs, sqlState, errorCode);
            } else if (result.getResultType() == 2) {
                if (this.batchFailure != null)
                    this.batchFailure.append(result);
                else
                    this.batchFailure = result;
            } else if (result.getResultType() == 20) {
                this.autoKeyResult = result;
            } else if (result.getResultType() == 3)
                this.currentResult.append(result);
        }
    }

    @Override
    public int[] getBatchRowsAffectedCount() {
        // Returns null before the first executeBatch.
        return this.batchRowsAffected;
    }

    @Override
    public void setSQL(QueryStatement statement)
            throws SQLException {
        super.setSQL(statement);

        this.statementType = statement.getType();
        // Only type-1 statements with a nonzero connection fetch size get 1, and 0 is used instead
        // when the SQL for this connection starts with INFORMATION_SCHEMA. For example, with fetch
        // size 100, text "INFORMATION_SCHEMA.TABLES" gives 0 and any other text gives 1.
        if ((this.statementType == 1) && (this.connectionWriter.getFetchSize() != 0)) {
            String sql = statement.getSqlFor(this.connectionWriter.connection);
            this.inSchemaQuery = 1;
            if ((sql != null) && (sql.startsWith("INFORMATION_SCHEMA")))
                this.inSchemaQuery = 0;
        } else {
            this.inSchemaQuery = 0;
        }
    }

    @Override
    public void execute()
            throws SQLException {
        // Cleared first so that a failed send leaves no stale result to process.
        this.currentResult = null;
        int fetchSize = this.connectionWriter.getFetchSize();
        int timeout = this.queryTimeout;
        int flags = 0;

        Result request;
        if (this.cursorHandle != 0L) {
            request = Result.createForCursor(this.parameterTypes, this.cursorHandle);

            // The values come from the first queued parameter set (index 0), so queryOptions must
            // hold at least that one set.
            request.setParameters(buildBatchParameters(0), this.maxRows, fetchSize, this.resultFlags, timeout);
        } else {
            request = Result.createExecute();
            // Without a cursor the SQL text is sent again, this time with the fetch size and query
            // timeout.
            request.setQuery(this.currentQuery.getSqlText(), this.maxRows, fetchSize, 0, timeout, flags, this.batchEnabled ? 1 : 2, null, null);
        }

        request.inSchemaQuery = this.inSchemaQuery;
        try {
            this.currentResult = this.connectionWriter.session.execute(request);
        } catch (ProtocolException e) {
            throw this.connectionWriter.wrapServerException(e);
        } finally {
            // Runs even when the send throws, resetting the generated keys and batch failures for
            // this call.
            processResultChain();
        }
        if (this.currentResult.statusCode == 2) {
            throw this.connectionWriter.toSqlException(this.currentResult);
        }
        // Status 43 marks an out-parameter response. Its values are copied into the out parameters
        // first, and then the next chained result, if any, becomes the one reported to the caller.
        if (this.currentResult.statusCode == 43) {
            getOutParameterData();
            Result next = this.currentResult.peekNext();
            if (next != null) {
                this.currentResult = next;
                this.resultSetData = this.currentResult.metadata;
                // Here columns are rebuilt only for cursor statements; statements without a cursor
                // rebuild them just below.
                if ((this.currentResult.isResultSet()) && (this.resultSetData != null) && (this.cursorHandle != 0L))
                    this.columns = buildColumnMetadata(this.resultSetData);
            }
        }
        if (this.currentResult.isResultSet()) {
            this.nextResultType = 2;
            // Cursor statements otherwise keep the descriptors built at prepare.
            if (this.cursorHandle == 0L)
                this.columns = buildColumnMetadata(this.currentResult.metadata);
        } else {
            this.nextResultType = 3;
        }
    }

    /**
     * Converts one queued parameter set into the values sent on the wire, chosen by each
     * parameter's type code. Null parameters stay null, and codes not listed fall through to
     * getObject() with no conversion.
     */
    private Object[] buildBatchParameters(int setIndex)
            throws SQLException {
        int i = this.parameterTypes.length;
        Object[] values = new Object[i];
        // setIndex selects one queued parameter set. Parameters inside it are numbered from 1, so
        // slot j reads parameter j+1.
        ParameterList parameters = (ParameterList) this.queryOptions.elementAt(setIndex);
        for (int j = 0; j < i; j++) {
            ParameterValue parameter = parameters.getInParameter(j + 1);
            Object value;
            if (parameter.isNull()) {
                value = null;
            } else {
                int typeCode = this.parameterTypes[j].typeCode;
                long epochMillis;
                switch (typeCode) {
                    case 25: {
                        value = ValueFactory.cachedLong(parameter.getLong(this.connectionWriter.exceptions));
                        break;
                    }
                    case -6:
                    case 4:
                    case 5: {
                        value = ValueFactory.cachedInteger(parameter.getInt(this.connectionWriter.exceptions));

                        break;
                    }
                    case 60:
                    case 61:
                    case -4: {
                        // Integer.MAX_VALUE: the bytes are read with no length cap.
                        byte[] bytes = parameter.getBytes(Integer.MAX_VALUE, this.connectionWriter.exceptions);

                        value = new BinaryData(bytes, true);
                        break;
                    }
                    // A parameter whose data type is 18 is reader data and is read to its end; all
                    // others are taken as strings.
                    case -1:
                    case 1:
                    case 12: {
                        String text;
                        if (parameter.getType() == 18) {
                            text = ((ReaderData) parameter.getData()).readText(Integer.MAX_VALUE, this.connectionWriter.exceptions, Boolean.valueOf(false));
                        } else {
                            text = parameter.getString(Integer.MAX_VALUE, this.connectionWriter.exceptions);
                        }

                        value = SqlValueMapper.toStringValue(text);
                        break;
                    }
                    case 6:
                    case 7:
                    case 8: {
                        // The double is passed as its raw IEEE bit pattern, so values such as NaN
                        // and -0.0 keep their exact bits.
                        value = SqlValueMapper.fromDoubleBits(Double.doubleToLongBits(parameter.getDouble(this.connectionWriter.exceptions)));

                        break;
                    }
                    case 16: {
                        value = SqlValueMapper.fromBoolean(parameter.getBoolean(this.connectionWriter.exceptions));
                        break;
                    }
                    case 2:
                    case 3: {
                        value = SqlValueMapper.fromBigDecimal(parameter.getBigDecimal(this.connectionWriter.exceptions));

                        break;
                    }
                    // DATE values become seconds since the epoch, and the source data type picks
                    // the path: 11 is a date, 13 a timestamp, 10 a string parsed by
                    // TimestampParser, and anything else goes through getDateInCalendar.
                    case 91: {
                        BaseData data = parameter.getData();
                        int dataType = data.getType();
                        if (dataType == 11) {
                            epochMillis = data.getDateNoConvert().getTime();
                            Calendar calendar = this.connectionWriter.getCalendar();
                            // The millis are shifted by the calendar zone's offset at that
                            // instant. For example, 0 ms in a zone one hour ahead of UTC gives
                            // 3600000 ms, which becomes the pair (3600, 0, 0).
                            calendar.setTimeInMillis(epochMillis + calendar.getTimeZone().getOffset(epochMillis));

                            long shiftedMillis = calendar.getTimeInMillis();

                            value = new LongIntPair(shiftedMillis / 1000L, 0, 0);
                        } else if (dataType == 13) {
                            com.ibm.fluidquery.jdbc.googlebigquerybase.TimestampValue timestamp = parameter.getTimestamp(this.connectionWriter.exceptions);

                            long millis = timestamp.getMillis();

                            Calendar calendar = this.connectionWriter.getCalendar();
                            calendar.setTimeInMillis(millis);
                            long localMillis = calendar.getTimeInMillis();
                            // The offset is sent in seconds as the third element. For example, an
                            // offset of -18000000 ms gives -18000.
                            int offsetSeconds = calendar.getTimeZone().getOffset(localMillis) / 1000;

                            value = new LongIntPair(localMillis / 1000L, 0, offsetSeconds);
                        } else if (dataType == 10) {
                            try {
                                long parsedMillis = TimestampParser.parseMillis(data.getString(-1, this.connectionWriter.exceptions));

                                value = new LongIntPair(parsedMillis);
                            } catch (ProtocolException e) {
                                throw this.connectionWriter.wrapServerException(e);
                            }
                        } else {
                            long dateMillis = parameter.getDateInCalendar(this.connectionWriter.getCalendar(), this.connectionWriter.exceptions).getTime();
                            value = new LongIntPair(dateMillis / 1000L, 0, 0);
                        }
                        break;
                    }
                    case 92: {
                        BaseData data = parameter.getData();
                        int n;
                        if ((n = data.getType()) == 12) {
                            epochMillis = data.getTimeNoConvert().getTime();
                            // The millisecond remainder becomes nanoseconds. For example, 1234 ms
                            // gives 234 * 1000000 = 234000000.
                            n = (int) (epochMillis % 1000L * 1000000L);
                        } else if ((parameter.isNull()) || (n != 13)) {
                            epochMillis = parameter.getTime(this.connectionWriter.exceptions).getTime();

                            n = (int) (epochMillis % 1000L * 1000000L);
                        } else {
                            // Only the hour, minute and second of the timestamp, read in the
                            // connection calendar, are kept, set on a cleared calendar. The nanos
                            // are taken from the timestamp.
                            com.ibm.fluidquery.jdbc.googlebigquerybase.TimestampValue timestamp = data.getTimestampNoConvert();

                            Calendar calendar = this.connectionWriter.getCalendar();
                            calendar.setTimeInMillis(timestamp.getMillis());

                            int hour = calendar.get(Calendar.HOUR_OF_DAY);
                            int minute = calendar.get(Calendar.MINUTE);
                            int second = calendar.get(Calendar.SECOND);

                            calendar.clear();
                            calendar.set(Calendar.HOUR_OF_DAY, hour);
                            calendar.set(Calendar.MINUTE, minute);
                            calendar.set(Calendar.SECOND, second);

                            epochMillis = calendar.getTimeInMillis();
                            n = timestamp.getNanos();
                        }
                        Calendar calendar = this.connectionWriter.getCalendar();
                        calendar.setTimeInMillis(epochMillis);

                        // For example, 13:05:07 gives 13*3600 + 5*60 + 7 = 47107 seconds into the
                        // day.
                        int secondOfDay = calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND);

                        value = new IntPair(secondOfDay, n, 0);
                        break;
                    }
                    // TIMESTAMP values become (seconds since the epoch, nanos, zone offset in
                    // seconds). Time data (12) and date data (11) send 0 nanos.
                    case 93: {
                        BaseData data = parameter.getData();
                        if (data.getType() == 12) {
                            long timeMillis = data.getTimeNoConvert().getTime();
                            int zoneOffset = this.connectionWriter.getCalendar().getTimeZone().getOffset(timeMillis);

                            value = new LongIntPair(timeMillis / 1000L, 0, zoneOffset / 1000);
                        } else if (data.getType() == 11) {
                            long dateMillis = data.getDateNoConvert().getTime();
                            Calendar calendar = this.connectionWriter.getCalendar();
                            int zoneOffset = calendar.getTimeZone().getOffset(dateMillis);
                            calendar.setTimeInMillis(dateMillis);

                            long localMillis = calendar.getTimeInMillis();

                            value = new LongIntPair(localMillis / 1000L, 0, zoneOffset / 1000);
                        } else {
                            com.ibm.fluidquery.jdbc.googlebigquerybase.TimestampValue timestamp = parameter.getTimestamp(this.connectionWriter.exceptions);

                            epochMillis = timestamp.getMillis();
                            int nanos = timestamp.getNanos();

                            int offsetSeconds = this.connectionWriter.getCalendar().getTimeZone().getOffset(epochMillis) / 1000;

                            // For example, 1500 ms with nanos 500000000 in a zone at offset 0
                            // gives (1, 500000000, 0).
                            value = new LongIntPair(epochMillis / 1000L, nanos, offsetSeconds);
                        }
                        break;
                    }
                    default:
                        value = parameter.getObject();
                }

            }
            values[j] = value;
        }
        return values;
    }

    @Override
    public void setupNextResultSet(ImplResultSet rs)
            throws SQLException {
        ((ColumnarResult) rs).bindResult(this.currentResult, this.currentResult.metadata, this.columns);
    }

    @Override
    public ImplResultSet getNextResultSet()
            throws SQLException {
        ColumnarResult resultSet = new ColumnarResult(this.connectionWriter.connection);
        resultSet.bindResult(this.currentResult, this.currentResult.metadata, this.columns);
        return resultSet;
    }

    @Override
    public int getNextResultType()
            throws SQLException {
        // Each value is handed out once. For example, after a query, the first call returns 2 and
        // every later call returns 1 until the next execute.
        int type = this.nextResultType;
        this.nextResultType = 1;
        return type;
    }

    @Override
    public int getNextRowsAffectedCount()
            throws SQLException {
        // Returns -1 when there is no result or when the result is a result set.
        return (this.currentResult == null) || ((this.currentResult.isResultSet())) ? -1 : this.currentResult.getUpdateCount();
    }

    @Override
    public ColumnDescriptors describeAutoGeneratedKeyColumns()
            throws SQLException {
        // Returns null when the last chain had no key result. Otherwise the descriptors are built
        // once and cached until close().
        if ((this.autoKeyColumns == null) && (this.autoKeyResult != null)) {
            CloudResultConfig[] keyColumns = buildColumnMetadata(this.autoKeyResult.metadata);
            ColumnDescriptors descriptors = new ColumnDescriptors();
            for (CloudResultConfig column : keyColumns) {
                descriptors.add(column);
            }
            this.autoKeyColumns = descriptors;
        }
        return this.autoKeyColumns;
    }

    @Override
    public ImplResultSet getAutoGeneratedKeyResultSet()
            throws SQLException {
        // Returns null unless batchEnabled is set and the last response chain carried a key
        // result.
        if ((!this.batchEnabled) || (this.autoKeyResult == null)) {
            return null;
        }
        int columnCount = this.autoKeyResult.metadata.getColumnCount();
        RowCursor rows = this.autoKeyResult.navigator;
        // Every key value is copied into a BaseData array sized by the cursor's row count, and the
        // copy is served as an ArrayResultSet.
        this.autoKeyRows = new BaseData[rows.getRowCount()][columnCount];
        int row = 0;
        while (rows.hasNext()) {
            Object[] rowValues = rows.nextRow();
            for (int k = 0; k < columnCount; k++) {
                Object value = rowValues[k];
                this.autoKeyRows[row][k] = this.connectionWriter.createData(value, NullColumnType.INSTANCE);
            }
            row++;
        }
        return new ArrayResultSet(this.autoKeyRows);
    }

    private boolean parameterNamesChanged(String[] names) {
        if ((this.paramNames == null) && (names == null))
            return false;
        if ((this.paramNames == null) && (names != null))
            return true;
        if ((this.paramNames != null) && (names == null))
            return true;
        if (this.paramNames.length != names.length)
            return true;
        int i = this.paramNames.length;
        for (int j = 0; j < i; j++) {
            if (!this.paramNames[j].equals(names[j]))
                return true;
        }
        return false;
    }

    @Override
    public void getOutParameterData()
            throws SQLException {
        // Acts only on out-parameter responses (status 43) that have values and queued parameters.
        if ((this.currentResult == null) || (this.currentResult.statusCode != 43)) {
            return;
        }

        Object[] outValues = this.currentResult.getOutValues();

        int valueCount = outValues == null ? 0 : outValues.length;
        if ((valueCount <= 0) || (this.queryOptions == null)) {
            return;
        }

        ParameterList parameters = (ParameterList) this.queryOptions.elementAt(0);

        for (int i = 0; i < valueCount; i++) {
            // Out value i goes to out parameter i+1 of the first queued set, and values with no
            // matching out parameter are skipped.
            ParameterValue parameter = parameters.getOutParameter(i + 1);

            if (parameter == null) {
                continue;
            }
            // Only the string types VARCHAR, CHAR and LONGVARCHAR receive their values here;
            // values of every other type are left unset.
            switch (parameter.sqlType) {
                case 12:
                case 1:
                case -1:
                    String value = (String) outValues[i];

                    parameter.setString(value);

                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public BulkLoader getImplDDBulkLoad() {
        // The bulk loader is created by the connection writer.
        return this.connectionWriter.createImplBulkLoad();
    }

}
