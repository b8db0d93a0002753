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
    private ConnectionStringWriter connectionWriter;
    private boolean closed;
    protected Result currentResult;
    protected Result batchResult;
    private int[] batchRowsAffected;
    private int nextResultType = 0;
    protected long cursorHandle;
    int resultCount;
    ResultMetadata resultSetData;
    ResultMetadata resultSetMetadata;
    SqlDataType[] columnDescriptors2;
    byte[] paramModes;
    long[] columnOffsets;
    boolean hasLargeColumns;
    int resultFlags;
    int inSchemaQuery;
    protected boolean cacheEnabled;
    protected Result previousResult;
    protected Result outputResult;
    private String[] paramNames;
    private int statementType;
    private Result autoKeyResult;
    private ColumnDescriptors autoKeyColumns;
    private BaseData[][] autoKeyRows = null;
    CloudResultConfig[] columns;
    Result batchFailure;

    PreparedStatementImpl(ConnectionStringWriter paramPhoenixConnection) {
		super();
        this.connectionWriter = paramPhoenixConnection;
    }

    /** The query timeout in seconds (0: none), which the engine gives the service's job. */
    private int queryTimeout;

    @Override
    public void setQueryTimeout(int timeout) {
        this.queryTimeout = timeout;
    }

    @Override
    public void close()
            throws SQLException {
        // A second close does nothing.
        if (this.closed)
            return;
        // A failure closing the cursor is held back so the remaining state is still released and
        // the statement marked closed. It is rethrown at the end.
        SQLException localPhoenixSQLException = null;
        if (this.cursorHandle != 0L) {
            try {
                closeCursor();
            } catch (SQLException localSQLException) {
                localPhoenixSQLException = localSQLException;
            }
        }
        this.batchResult = null;
        this.currentResult = null;
        this.connectionWriter = null;
        this.columnDescriptors2 = null;
        this.paramModes = null;
        this.paramNames = null;
        this.outputResult = null;
        this.previousResult = null;
        this.autoKeyResult = null;
        this.autoKeyColumns = null;
        this.autoKeyRows = null;
        this.closed = true;

        if (localPhoenixSQLException != null)
            throw localPhoenixSQLException;
    }

    /**
     * Asks the server to release the cursor unless the connection is already closed. Either way
     * the handle ends as 0, so the close is never sent twice for one handle.
     */
    void closeCursor()
            throws SQLException {
        if (this.cursorHandle != 0L) {
            try {
                if (!this.connectionWriter.closed2) {
                    try {
                        this.connectionWriter.session.execute(Result.closeRequest(this.cursorHandle));
                        this.connectionWriter.reportServerErrors(this.errorHandler);
                    } catch (ProtocolException localProtocolException) {
                        this.cursorHandle = 0L;
                        throw this.connectionWriter.wrapServerException(localProtocolException);
                    }
                }
            } finally {
                this.cursorHandle = 0L;
            }
        }
    }

    @Override
    public String getRowIdColumnName() {
        String str = null;
        if (this.connectionWriter.supportsRowId()) {
            // Any failure from the session is swallowed and the caller gets null, the same as when
            // row ids are unsupported.
            try {
                str = this.connectionWriter.session.getRowIdColumnName();
            } catch (Exception localException) {
            }
        }
        return str;
    }

    @Override
    public void describeParameters(ParameterList paramParameterList) throws SQLException {
        // Requires a prior prepare. columnDescriptors2, paramModes and the nullable flags are
        // parallel arrays indexed by parameter position.
        int i = this.columnDescriptors2.length;
        for (int j = 0; j < i; j++) {
            ParameterData localParameterData = new ParameterData();
            SqlDataType localSqlDataType = this.columnDescriptors2[j];
            int k = localSqlDataType.getSqlType();
            localParameterData.typeName = localSqlDataType.getTypeName();
            localParameterData.setType(k);
            localParameterData.mode = this.paramModes[j];
            localParameterData.nullable = this.resultSetMetadata.nullableFlags[j];
            localParameterData.precision = localSqlDataType.getPrecision();
            localParameterData.scale = localSqlDataType.getScale();
            localParameterData.className = localSqlDataType.getClassName();
            localParameterData.signed = localSqlDataType.isSigned();

            int m = localSqlDataType.getUserTypeId();
            // -1 means no user-defined type. Otherwise the connection's name for that type
            // replaces the base type name.
            if (m != -1) {
                localParameterData.typeName = this.connectionWriter.getTypeName(m);
            }
            paramParameterList.setStream(j, localParameterData);
        }
    }

    @Override
    public ColumnDescriptors describeColumns(ColumnDescriptors paramColumnDescriptors) throws SQLException {

        // With describe mode 0 (neither a DatabaseMetaData listing, whose statement id is its
        // kind, nor a session state that supplies descriptors) or no descriptors supplied, a
        // fresh set is built from the columns of the last prepare or execute.
        if ((this.sessionState == 0 && this.statementId == 0) || (paramColumnDescriptors == null)) {
            ColumnDescriptors localColumnDescriptors = new ColumnDescriptors();
            CloudResultConfig[] arrayOfPhoenixColumn2 = this.columns;
            for (CloudResultConfig localPhoenixColumn1 : arrayOfPhoenixColumn2) {
                localColumnDescriptors.add(localPhoenixColumn1);
            }

            return localColumnDescriptors;
        }
        ResultMetadata localResultMetadata1 = getCurrentResult().metadata;
        int i = paramColumnDescriptors.getCount(1);
        for (int j = 0; j < i; j++) {
            // Descriptors are numbered from 1 and metadata columns from 0. Only type-12 columns
            // get precision and display size refreshed from the current result; the others are
            // returned as given.
            ColumnInfo localColumnInfo = paramColumnDescriptors.getColumn(j + 1);
            if (localColumnInfo.type == 12) {
                SqlDataType localSqlDataType = localResultMetadata1.columnTypes[j];
                localColumnInfo.precision = localSqlDataType.getPrecision();
                localColumnInfo.displaySize = localSqlDataType.getDisplaySize();
            }

        }

        return paramColumnDescriptors;
    }

    private Result getCurrentResult() {
        return this.currentResult;
    }

    /**
     * Builds one column per result column. A column type with no case below raises error 6033, and
     * no columns are returned.
     */
    private CloudResultConfig[] buildColumnMetadata(ResultMetadata paramResultMetadata)
            throws SQLException {
        int i = paramResultMetadata.getColumnCount();
        CloudResultConfig[] arrayOfPhoenixColumn = new CloudResultConfig[i];
        // When the database does not support catalogs in table definitions, every catalog name is
        // the empty string.
        boolean bool = this.connection.connection.getMetaData().supportsCatalogsInTableDefinitions();

        for (int j = 0; j < i; j++) {
            SqlDataType localSqlDataType1 = paramResultMetadata.columnTypes[j];
            CloudResultConfig localPhoenixColumn = new CloudResultConfig(localSqlDataType1.getSqlType());
            localPhoenixColumn.label = paramResultMetadata.columnLabels[j];
            localPhoenixColumn.name = paramResultMetadata.columns[j].getColumnName();
            localPhoenixColumn.tableName = paramResultMetadata.columns[j].getTableName();
            if (bool) {
                localPhoenixColumn.catalogName = paramResultMetadata.columns[j].getCatalogName();
            } else
                localPhoenixColumn.catalogName = "";
            localPhoenixColumn.schemaName = paramResultMetadata.columns[j].getSchemaName();

            int n = localSqlDataType1.getUserTypeId();
            if (n != -1)
                localPhoenixColumn.typeName = this.connectionWriter.getTypeName(n);
            else {
                localPhoenixColumn.typeName = localSqlDataType1.getTypeName();
            }
            localPhoenixColumn.writable = paramResultMetadata.columns[j].isWritable();
            // isReadOnly is always the inverse of writable.
            localPhoenixColumn.isReadOnly = (!localPhoenixColumn.writable);
            localPhoenixColumn.caseSensitive = paramResultMetadata.columns[j].isCaseSensitive();
            localPhoenixColumn.searchable = paramResultMetadata.columns[j].isSearchable();

            localPhoenixColumn.displaySize = localSqlDataType1.getDisplaySize();
            localPhoenixColumn.precision = localSqlDataType1.getPrecision();
            localPhoenixColumn.scale = localSqlDataType1.getScale();
            localPhoenixColumn.signed = localSqlDataType1.isSigned();
            localPhoenixColumn.useDecimal = (localSqlDataType1.hasDecimalSettings() ? localSqlDataType1.getDecimalSettings().isEnabled() : false);

            localPhoenixColumn.nullability = (paramResultMetadata.columns[j].isNullable() ? 4 : 1);

            // Each group of type codes shares one value class and type code. The time and
            // timestamp groups also receive the column scale.
            switch (localPhoenixColumn.type) {
                case -1:
                case 1:
                case 12:
                case -15:
                case -9: {
                    localPhoenixColumn.typeCode = ValueBinder.TYPE_CODE_STRING;
                    localPhoenixColumn.valueObject = new StringValue(this.connectionWriter.connection);
                    break;
                }
                case -6:
                case 4:
                case 5: {
                    localPhoenixColumn.typeCode = ValueBinder.TYPE_CODE_INTEGER;
                    localPhoenixColumn.valueObject = new IntValue(this.connectionWriter.connection);
                    break;
                }
                case -5: {
                    localPhoenixColumn.typeCode = ValueBinder.TYPE_CODE_BIGINT;
                    localPhoenixColumn.valueObject = new LongValue(this.connectionWriter.connection);
                    break;
                }
                case 6:
                case 7:
                case 8: {
                    localPhoenixColumn.typeCode = ValueBinder.TYPE_CODE_FLOAT;
                    localPhoenixColumn.valueObject = new FloatValue(this.connectionWriter.connection, localPhoenixColumn.type);

                    break;
                }
                case 2:
                case 3: {
                    localPhoenixColumn.typeCode = ValueBinder.TYPE_CODE_DECIMAL;
                    localPhoenixColumn.valueObject = new DecimalValue(this.connectionWriter.connection);

                    break;
                }
                case -7: {
                    localPhoenixColumn.typeCode = ValueBinder.TYPE_CODE_BIT;
                    localPhoenixColumn.valueObject = new BooleanValue(this.connectionWriter.connection);
                    break;
                }
                case 16: {
                    localPhoenixColumn.typeCode = ValueBinder.TYPE_CODE_BOOLEAN;
                    localPhoenixColumn.valueObject = new ScalarValue(this.connectionWriter.connection);
                    break;
                }
                case -2:
                case -3:
                case -4:
                case -11: {
                    localPhoenixColumn.typeCode = ValueBinder.TYPE_CODE_BINARY;
                    localPhoenixColumn.valueObject = new BytesValue(this.connectionWriter.connection);
                    break;
                }
                case 92:
                case 94:
                case 2013: {
                    localPhoenixColumn.typeCode = ValueBinder.TYPE_CODE_TIME;
                    localPhoenixColumn.valueObject = new TimeValue(this.connectionWriter.connection, localPhoenixColumn.scale);
                    break;
                }
                case 93:
                case 95:
                case 2014: {
                    localPhoenixColumn.typeCode = ValueBinder.TYPE_CODE_TIMESTAMP;
                    localPhoenixColumn.valueObject = new SqlTimestampValue(this.connectionWriter.connection, localPhoenixColumn.scale);
                    break;
                }
                case 91: {
                    localPhoenixColumn.typeCode = ValueBinder.TYPE_CODE_DATE;
                    localPhoenixColumn.valueObject = new SqlDateValue(this.connectionWriter.connection);
                    break;
                }
                default:
                    throw this.connectionWriter.exceptions.createException(6033);
            }

            // Every value object doubles as the column's binder, so each class created above must
            // implement ValueBinder.
            localPhoenixColumn.binder = ((ValueBinder) localPhoenixColumn.valueObject);

            arrayOfPhoenixColumn[j] = localPhoenixColumn;
        }

        return arrayOfPhoenixColumn;
    }

    @Override
    public void prepare()
            throws SQLException {
        sendPrepare(this.currentQuery.getSqlText());
    }

    private void sendPrepare(String paramString)
            throws SQLException {
        // Cleared first so a failed prepare leaves no stale result.
        this.currentResult = null;
        int i = 0;
        int j = 0;
        int k = 0;

        Result localResult1 = Result.createPrepare();
        localResult1.setQuery(paramString, this.maxRows, i, 0, j, k, this.batchEnabled ? 1 : 2, null, null);
        try {
            this.currentResult = this.connectionWriter.session.execute(localResult1);
            this.connectionWriter.reportServerErrors(this.errorHandler);
            // Type 2 is treated as a failed reply and converted to an SQLException.
            if (this.currentResult.getResultType() == 2) {
                throw this.connectionWriter.toSqlException(this.currentResult);
            }
        } catch (ProtocolException localProtocolException) {
            throw this.connectionWriter.wrapServerException(localProtocolException);
        }

        // With this handle set, later execute calls send parameters against the cursor instead of
        // resending the SQL text.
        this.cursorHandle = this.currentResult.getCursorId();
        this.resultCount = this.currentResult.getResultCount();
        this.resultSetData = this.currentResult.metadata;
        // Without result metadata the columns keep their previous value.
        if (this.resultSetData != null) {
            this.columns = buildColumnMetadata(this.resultSetData);
        }
        this.resultSetMetadata = this.currentResult.resultSetMetadata;
        this.columnDescriptors2 = this.resultSetMetadata.getColumnTypes();
        this.paramModes = this.resultSetMetadata.paramModes;

        this.resultFlags = this.currentResult.resultFlags;

        // columnOffsets has one slot per parameter. The loop stops at the first large parameter,
        // and the flag is only ever set here, never cleared.
        int m = this.resultSetMetadata.getColumnCount();
        this.columnOffsets = new long[m];
        for (int n = 0; n < m; n++)
            if (this.columnDescriptors2[n].isLarge()) {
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
        // Statements of type 1 cannot be batched; error 6053 is raised.
        if (this.statementType == 1)
            throw this.connectionWriter.exceptions.createException(6053);
        // One parameter set per queued entry. With no entries an empty batch is still sent.
        int i = this.queryOptions == null ? 0 : this.queryOptions.size();

        this.batchRowsAffected = new int[i];
        for (int j = 0; j < i; j++) {
            // SUCCESS_NO_INFO stays for any set the server reports no count for.
            this.batchRowsAffected[j] = Statement.SUCCESS_NO_INFO;
        }

        if (this.batchResult == null) {
            // Built once per statement against the prepared cursor and then reused; its rows are
            // cleared after every send.
            this.batchResult = Result.createForCursor(this.columnDescriptors2, this.cursorHandle);
            this.batchResult.initBatch();
        }
        for (int m = 0; m < i; m++) {
            Object[] arrayOfObject = buildBatchParameters(m);
            this.batchResult.addRow(arrayOfObject);
        }

        this.batchResult.getNavigator().getRowCount();

        try {
            this.currentResult = this.connectionWriter.session.execute(this.batchResult);
        } catch (ProtocolException localProtocolException) {
            throw this.connectionWriter.wrapServerException(localProtocolException);
        } finally {
            // Runs even when the send fails, so warnings, failures and generated keys are
            // collected before the rows are cleared.
            processResultChain();

            this.batchResult.getNavigator().clear();
        }

        if (this.currentResult.hasError()) {
            throw this.connectionWriter.toSqlException(this.currentResult);
        }

        RowCursor localRowCursor = this.currentResult.getNavigator();
        int[] updateCounts = new int[localRowCursor.getRowCount()];
        int failedCount = 0;

        for (int index = 0; index < updateCounts.length; index++) {
            updateCounts[index] = ((Integer) localRowCursor.nextRow()[0]).intValue();
            // The server may report more counts than sets were queued. Only the first
            // batchRowsAffected.length are kept, while the full array goes into the count-only
            // BatchUpdateException.
            if (index < this.batchRowsAffected.length) {
                this.batchRowsAffected[index] = updateCounts[index];
            }
            // Any EXECUTE_FAILED count makes the batch throw.
            if (updateCounts[index] == Statement.EXECUTE_FAILED)
                failedCount++;
        }
        if (failedCount > 0) {
            if (this.batchFailure == null) {
                // Failed counts arrived but the server sent no failure result, so the exception
                // carries the counts only.
                throw new BatchUpdateException(updateCounts);
            }
            ArrayList localArrayList = new ArrayList();
            localArrayList.add(this.batchFailure);
            Result localResult = this.batchFailure;
            // batchFailure and everything appended to it form one chain. It is flattened into a
            // list so it can be walked backwards.
            while (localResult.peekNext() != null) {
                localResult = localResult.nextResult();
                localArrayList.add(localResult);
            }
            int resultIndex = localArrayList.size();
            SQLException localSQLException1 = null;
            // Chain the failures from last to first; the first one becomes the BatchUpdateException
            do {
                resultIndex--;
                Result localResult1 = (Result) localArrayList.get(resultIndex);
                // The list always holds at least batchFailure, so this branch is always reached
                // and ends the loop by throwing.
                if (resultIndex == 0) {
                    String str1 = localResult1.getMessage();
                    Object localObject2 = this.connectionWriter.exceptions.getMessages().getMessage(6001, new String[]{str1}, true);
                    String str2 = localResult1.getSqlState();
                    int errorCode = localResult1.getErrorCode();
                    // Wraps the first failure's text in message 6001 and keeps its SQL state,
                    // error code and the per-set counts.
                    BatchUpdateException localBatchUpdateException = new BatchUpdateException((String) localObject2, str2, errorCode, this.batchRowsAffected);
                    if (localSQLException1 != null) {
                        localBatchUpdateException.setNextException(localSQLException1);
                    }
                    throw localBatchUpdateException;
                }
                SQLException localSQLException2 = this.connectionWriter.toSqlException(localResult1);
                if (localSQLException1 != null) {
                    localSQLException2.setNextException(localSQLException1);
                }
                localSQLException1 = localSQLException2;
            }
            while (true);
        }
    }

    void processResultChain()
            throws SQLException {
        // Resetting these first keeps keys or failures from an earlier execution from carrying
        // over.
        this.autoKeyResult = null;
        this.batchFailure = null;
        if (this.currentResult == null)
            return;
        Result localResult = this.currentResult;
        while (localResult.peekNext() != null) {
            localResult = localResult.nextResult();
            if (localResult.getResultType() == 19) {
                String[] arrayOfString = new String[]{localResult.getMessage()};
                String str = localResult.getSqlState();
                int i = localResult.getErrorCode();
                // Type 19 is reported through the error handler as message 6001 and does not stop
                // execution.
                this.errorHandler.addFullWarning(6001, arrayOfString, str, i);
            } else if (localResult.getResultType() == 2) {
                // Type 2 results are gathered into one chain headed by the first, which
                // executeBatch turns into the exception chain.
                if (this.batchFailure != null)
                    this.batchFailure.append(localResult);
                else
                    this.batchFailure = localResult;
            } else if (localResult.getResultType() == 20) {
                // When several type-20 results arrive, the last one wins.
                this.autoKeyResult = localResult;
            } else if (localResult.getResultType() == 3)
                this.currentResult.append(localResult);
        }
    }

    @Override
    public int[] getBatchRowsAffectedCount() {
        return this.batchRowsAffected;
    }

    @Override
    public void setSQL(QueryStatement paramQueryStatement)
            throws SQLException {
        super.setSQL(paramQueryStatement);

        this.statementType = paramQueryStatement.getType();
        // inSchemaQuery is 1 only for type-1 statements with a nonzero fetch size whose SQL does
        // not start with "INFORMATION_SCHEMA". The check is case-sensitive.
        if ((this.statementType == 1) && (this.connectionWriter.getFetchSize() != 0)) {
            String str = paramQueryStatement.getSqlFor(this.connectionWriter.connection);
            this.inSchemaQuery = 1;
            if ((str != null) && (str.startsWith("INFORMATION_SCHEMA")))
                this.inSchemaQuery = 0;
        } else {
            this.inSchemaQuery = 0;
        }
    }

    @Override
    public void execute()
            throws SQLException {
        this.currentResult = null;
        int i = this.connectionWriter.getFetchSize();
        int j = this.queryTimeout;
        int k = 0;

        Result localResult1;
        // With a prepared cursor only the first parameter set is sent. Without one the SQL text
        // goes out directly.
        if (this.cursorHandle != 0L) {
            localResult1 = Result.createForCursor(this.columnDescriptors2, this.cursorHandle);

            localResult1.setParameters(buildBatchParameters(0), this.maxRows, i, this.resultFlags, j);
        } else {
            localResult1 = Result.createExecute();
            localResult1.setQuery(this.currentQuery.getSqlText(), this.maxRows, i, 0, j, k, this.batchEnabled ? 1 : 2, null, null);
        }

        localResult1.inSchemaQuery = this.inSchemaQuery;
        try {
            this.currentResult = this.connectionWriter.session.execute(localResult1);
        } catch (ProtocolException localProtocolException) {
            throw this.connectionWriter.wrapServerException(localProtocolException);
        } finally {
            processResultChain();
        }
        // Status 2 is an error reply.
        if (this.currentResult.statusCode == 2) {
            throw this.connectionWriter.toSqlException(this.currentResult);
        }
        // Status 43 carries out-parameter values. They are copied first, then the next chained
        // result, if any, becomes current.
        if (this.currentResult.statusCode == 43) {
            getOutParameterData();
            Result localResult2 = this.currentResult.peekNext();
            if (localResult2 != null) {
                this.currentResult = localResult2;
                this.resultSetData = this.currentResult.metadata;
                // For a prepared cursor the columns are rebuilt only when that next result is a
                // result set with metadata.
                if ((this.currentResult.isResultSet()) && (this.resultSetData != null) && (this.cursorHandle != 0L))
                    this.columns = buildColumnMetadata(this.resultSetData);
            }
        }
        if (this.currentResult.isResultSet()) {
            // 2 reports a result set and 3 an update count to getNextResultType. Prepared cursors
            // keep the columns built earlier.
            this.nextResultType = 2;
            if (this.cursorHandle == 0L)
                this.columns = buildColumnMetadata(this.currentResult.metadata);
        } else {
            this.nextResultType = 3;
        }
    }

    private Object[] buildBatchParameters(int paramInt)
            throws SQLException {
        int i = this.columnDescriptors2.length;
        Object[] arrayOfObject = new Object[i];
        // paramInt selects one queued parameter set. Parameters inside it are numbered from 1, so
        // slot j reads parameter j+1.
        ParameterList localParameterList = (ParameterList) this.queryOptions.elementAt(paramInt);
        for (int j = 0; j < i; j++) {
            ParameterValue localParameterValue = localParameterList.getInParameter(j + 1);
            Object localObject;
            // A null parameter becomes null whatever its column type; the switch below only sees
            // non-null values.
            if (localParameterValue.isNull()) {
                localObject = null;
            } else {
                int k = this.columnDescriptors2[j].typeCode;
                long l;
                switch (k) {
                    case 25: {
                        localObject = ValueFactory.cachedLong(localParameterValue.getLong(this.connectionWriter.exceptions));
                        break;
                    }
                    case -6:
                    case 4:
                    case 5: {
                        localObject = ValueFactory.cachedInteger(localParameterValue.getInt(this.connectionWriter.exceptions));

                        break;
                    }
                    case 60:
                    case 61:
                    case -4: {
                        // Integer.MAX_VALUE: the bytes are read with no length cap.
                        byte[] arrayOfByte = localParameterValue.getBytes(Integer.MAX_VALUE, this.connectionWriter.exceptions);

                        localObject = new BinaryData(arrayOfByte, true);
                        break;
                    }
                    case -1:
                    case 1:
                    case 12: {
                        String str;
                        // Parameters of type 18 are read through their reader rather than as a
                        // string. Either way the limit is Integer.MAX_VALUE.
                        if (localParameterValue.getType() == 18) {
                            str = ((ReaderData) localParameterValue.getData()).readText(Integer.MAX_VALUE, this.connectionWriter.exceptions, Boolean.valueOf(false));
                        } else {
                            str = localParameterValue.getString(Integer.MAX_VALUE, this.connectionWriter.exceptions);
                        }

                        localObject = SqlValueMapper.toStringValue(str);
                        break;
                    }
                    case 6:
                    case 7:
                    case 8: {
                        // Doubles cross as raw bits, so signed zero survives and every NaN becomes
                        // the canonical NaN.
                        localObject = SqlValueMapper.fromDoubleBits(Double.doubleToLongBits(localParameterValue.getDouble(this.connectionWriter.exceptions)));

                        break;
                    }
                    case 16: {
                        localObject = SqlValueMapper.fromBoolean(localParameterValue.getBoolean(this.connectionWriter.exceptions));
                        break;
                    }
                    case 2:
                    case 3: {
                        localObject = SqlValueMapper.fromBigDecimal(localParameterValue.getBigDecimal(this.connectionWriter.exceptions));

                        break;
                    }
                    case 91: {
                        BaseData localBaseData = localParameterValue.getData();
                        int m = localBaseData.getType();
                        if (m == 11) {
                            l = localBaseData.getDateNoConvert().getTime();
                            Calendar localCalendar2 = this.connectionWriter.getCalendar();
                            // Shifts the instant by the calendar zone's offset at that instant
                            // before cutting to whole seconds. At UTC+1, 0 ms becomes 3600000 ms
                            // and is sent as 3600.
                            localCalendar2.setTimeInMillis(l + localCalendar2.getTimeZone().getOffset(l));

                            long shiftedMillis = localCalendar2.getTimeInMillis();

                            localObject = new LongIntPair(shiftedMillis / 1000L, 0, 0);
                        } else if (m == 13) {
                            com.ibm.fluidquery.jdbc.googlebigquerybase.TimestampValue localDateTimeValue2 = localParameterValue.getTimestamp(this.connectionWriter.exceptions);

                            long millis = localDateTimeValue2.getMillis();

                            Calendar localCalendar3 = this.connectionWriter.getCalendar();
                            localCalendar3.setTimeInMillis(millis);
                            long localMillis = localCalendar3.getTimeInMillis();
                            // The zone offset is sent in seconds next to the epoch seconds; an
                            // offset of 19800000 ms is sent as 19800.
                            int offsetSeconds = localCalendar3.getTimeZone().getOffset(localMillis) / 1000;

                            localObject = new LongIntPair(localMillis / 1000L, 0, offsetSeconds);
                        } else if (m == 10) {
                            try {
                                // Text is parsed into milliseconds. A parse failure is rethrown as
                                // a server exception.
                                long parsedMillis = TimestampParser.parseMillis(localBaseData.getString(-1, this.connectionWriter.exceptions));

                                localObject = new LongIntPair(parsedMillis);
                            } catch (ProtocolException localProtocolException1) {
                                throw this.connectionWriter.wrapServerException(localProtocolException1);
                            }
                        } else {
                            long dateMillis = localParameterValue.getDateInCalendar(this.connectionWriter.getCalendar(), this.connectionWriter.exceptions).getTime();
                            localObject = new LongIntPair(dateMillis / 1000L, 0, 0);
                        }
                        break;
                    }
                    case 92: {
                        BaseData localBaseData = localParameterValue.getData();
                        int n;
                        if ((n = localBaseData.getType()) == 12) {
                            l = localBaseData.getTimeNoConvert().getTime();
                            // The millisecond remainder is scaled to nanoseconds: 1234 ms leaves
                            // 234, which is sent as 234000000.
                            n = (int) (l % 1000L * 1000000L);
                        } else if ((localParameterValue.isNull()) || (n != 13)) {
                            l = localParameterValue.getTime(this.connectionWriter.exceptions).getTime();

                            n = (int) (l % 1000L * 1000000L);
                        } else {
                            com.ibm.fluidquery.jdbc.googlebigquerybase.TimestampValue localDateTimeValue1 = localBaseData.getTimestampNoConvert();

                            Calendar localCalendar1 = this.connectionWriter.getCalendar();
                            localCalendar1.setTimeInMillis(localDateTimeValue1.getMillis());

                            int hour = localCalendar1.get(Calendar.HOUR_OF_DAY);
                            int minute = localCalendar1.get(Calendar.MINUTE);
                            int second = localCalendar1.get(Calendar.SECOND);

                            // Clearing the calendar and setting only hour, minute and second drops
                            // the timestamp's date, so only the time of day is kept. The
                            // nanoseconds come from the timestamp itself.
                            localCalendar1.clear();
                            localCalendar1.set(Calendar.HOUR_OF_DAY, hour);
                            localCalendar1.set(Calendar.MINUTE, minute);
                            localCalendar1.set(Calendar.SECOND, second);

                            l = localCalendar1.getTimeInMillis();
                            n = localDateTimeValue1.getNanos();
                        }
                        Calendar localCalendar = this.connectionWriter.getCalendar();
                        localCalendar.setTimeInMillis(l);

                        // Seconds since midnight from the calendar's HOUR_OF_DAY, MINUTE and
                        // SECOND fields; 13:05:30 gives 13*3600 + 5*60 + 30 = 47130.
                        int secondOfDay = localCalendar.get(Calendar.HOUR_OF_DAY) * 3600 + localCalendar.get(Calendar.MINUTE) * 60 + localCalendar.get(Calendar.SECOND);

                        localObject = new IntPair(secondOfDay, n, 0);
                        break;
                    }
                    case 93: {
                        BaseData localBaseData = localParameterValue.getData();
                        if (localBaseData.getType() == 12) {
                            long timeMillis = localBaseData.getTimeNoConvert().getTime();
                            int zoneOffset = this.connectionWriter.getCalendar().getTimeZone().getOffset(timeMillis);

                            // A time-only value goes out as epoch seconds with zero nanoseconds,
                            // plus the calendar zone's offset in seconds.
                            localObject = new LongIntPair(timeMillis / 1000L, 0, zoneOffset / 1000);
                        } else if (localBaseData.getType() == 11) {
                            long dateMillis = localBaseData.getDateNoConvert().getTime();
                            Calendar localCalendar1 = this.connectionWriter.getCalendar();
                            int zoneOffset = localCalendar1.getTimeZone().getOffset(dateMillis);
                            localCalendar1.setTimeInMillis(dateMillis);

                            long localMillis = localCalendar1.getTimeInMillis();

                            localObject = new LongIntPair(localMillis / 1000L, 0, zoneOffset / 1000);
                        } else {
                            com.ibm.fluidquery.jdbc.googlebigquerybase.TimestampValue localDateTimeValue3 = localParameterValue.getTimestamp(this.connectionWriter.exceptions);

                            l = localDateTimeValue3.getMillis();
                            int nanos = localDateTimeValue3.getNanos();

                            int offsetSeconds = this.connectionWriter.getCalendar().getTimeZone().getOffset(l) / 1000;

                            // Only this branch carries nanoseconds; the time and date branches
                            // above always send zero.
                            localObject = new LongIntPair(l / 1000L, nanos, offsetSeconds);
                        }
                        break;
                    }
                    // Codes not listed fall back to the parameter's own object.
                    default:
                        localObject = localParameterValue.getObject();
                }

            }
            arrayOfObject[j] = localObject;
        }
        return arrayOfObject;
    }

    @Override
    public void setupNextResultSet(ImplResultSet paramPhoenixResultSet)
            throws SQLException {
        ((ColumnarResult) paramPhoenixResultSet).bindResult(this.currentResult, this.currentResult.metadata, this.columns);
    }

    /**
     * Each call creates a new result set bound to the current result and its columns.
     */
    @Override
    public ImplResultSet getNextResultSet()
            throws SQLException {
        ColumnarResult localResultSetImpl = new ColumnarResult(this.connectionWriter.connection);
        localResultSetImpl.bindResult(this.currentResult, this.currentResult.metadata, this.columns);
        return localResultSetImpl;
    }

    @Override
    public int getNextResultType()
            throws SQLException {
        // Each value is handed out once; after that 1 is returned until the next execute.
        int i = this.nextResultType;
        this.nextResultType = 1;
        return i;
    }

    @Override
    public int getNextRowsAffectedCount()
            throws SQLException {
        // Returns -1 when there is no result or the result is a result set.
        return (this.currentResult == null) || ((this.currentResult.isResultSet())) ? -1 : this.currentResult.getUpdateCount();
    }

    @Override
    public ColumnDescriptors describeAutoGeneratedKeyColumns()
            throws SQLException {
        // Built lazily from the auto-key result and kept until close. The method returns null when
        // neither exists.
        if ((this.autoKeyColumns == null) && (this.autoKeyResult != null)) {
            CloudResultConfig[] arrayOfPhoenixColumn = buildColumnMetadata(this.autoKeyResult.metadata);
            ColumnDescriptors localColumnDescriptors = new ColumnDescriptors();
            CloudResultConfig[] arrayOfPhoenixColumn2 = arrayOfPhoenixColumn;
            for (CloudResultConfig localPhoenixColumn1 : arrayOfPhoenixColumn2) {
                localColumnDescriptors.add(localPhoenixColumn1);
            }
            this.autoKeyColumns = localColumnDescriptors;
        }
        return this.autoKeyColumns;
    }

    @Override
    public ImplResultSet getAutoGeneratedKeyResultSet()
            throws SQLException {
        // Keys are returned only when batching is enabled and an auto-key result is present;
        // otherwise the result is null.
        if ((!this.batchEnabled) || (this.autoKeyResult == null)) {
            return null;
        }
        int i = this.autoKeyResult.metadata.getColumnCount();
        RowCursor localRowCursor = this.autoKeyResult.navigator;
        this.autoKeyRows = new BaseData[localRowCursor.getRowCount()][i];
        int j = 0;
        // Walks the result's navigator and wraps every value with NullColumnType into an array of
        // row count by column count.
        while (localRowCursor.hasNext()) {
            Object[] arrayOfObject = localRowCursor.nextRow();
            for (int k = 0; k < i; k++) {
                Object localObject = arrayOfObject[k];
                this.autoKeyRows[j][k] = this.connectionWriter.createData(localObject, NullColumnType.INSTANCE);
            }
            j++;
        }
        return new ArrayResultSet(this.autoKeyRows);
    }

    /**
     * Null-aware comparison: two nulls match and a single null does not. Otherwise the lengths,
     * then each name by equals, must agree; {"a","b"} against {"a","c"} counts as changed.
     */
    private boolean parameterNamesChanged(String[] paramArrayOfString) {
        if ((this.paramNames == null) && (paramArrayOfString == null))
            return false;
        if ((this.paramNames == null) && (paramArrayOfString != null))
            return true;
        if ((this.paramNames != null) && (paramArrayOfString == null))
            return true;
        if (this.paramNames.length != paramArrayOfString.length)
            return true;
        int i = this.paramNames.length;
        for (int j = 0; j < i; j++) {
            if (!this.paramNames[j].equals(paramArrayOfString[j]))
                return true;
        }
        return false;
    }

    @Override
    public void getOutParameterData()
            throws SQLException {
        // Only a status-43 reply carries out values. They go to the first parameter set by
        // position, so value i lands in out parameter i+1.
        if ((this.currentResult == null) || (this.currentResult.statusCode != 43)) {
            return;
        }

        Object[] arrayOfObject = this.currentResult.getOutValues();

        int j = arrayOfObject == null ? 0 : arrayOfObject.length;
        if ((j <= 0) || (this.queryOptions == null)) {
            return;
        }

        ParameterList localParameterList = (ParameterList) this.queryOptions.elementAt(0);

        for (int i = 0; i < j; i++) {
            ParameterValue localParameterValue = localParameterList.getOutParameter(i + 1);

            // Positions without an out parameter are skipped.
            if (localParameterValue == null) {
                continue;
            }
            // Only character-typed out parameters (types 12, 1 and -1) receive their value; others
            // are left unchanged.
            switch (localParameterValue.sqlType) {
                case 12:
                case 1:
                case -1:
                    String str = (String) arrayOfObject[i];

                    localParameterValue.setString(str);

                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public BulkLoader getImplDDBulkLoad() {
        return this.connectionWriter.createImplBulkLoad();
    }

}
