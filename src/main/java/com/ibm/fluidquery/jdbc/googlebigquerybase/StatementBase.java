package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.util.LinkedList;

/**
 * Base class for implementations of JDBC Statements 
 * 
 */

public abstract class StatementBase {

    private static String footprint = "$Revision$"; //$NON-NLS-1$

    // state constants

    public static final int STATE_IDLE = 0;

    public static final int STATE_PREPARED = 1;

    public static final int STATE_EXECUTING = 2;

    public static final int STATE_DONE = 3;

    public AbstractConnectionImpl connection;

    protected EscapeTranslator resultSetFactory;

    public BasePreparedStatement warningChain = null;

    protected WarningCollector errorHandler; // receives errors reported by this statement

    public String sqlText;

    protected com.ibm.fluidquery.jdbc.googlebigquerybase.QueryStatement currentQuery;

    protected com.ibm.fluidquery.googlebigqueryutil.GrowableArray queryOptions;

    protected static final int PARAM_KIND_NONE = 0;

    protected static final int PARAM_KIND_IN = 1;

    protected static final int PARAM_KIND_OUT = 2;

    protected static final int PARAM_KIND_INOUT = 3;

    protected int fetchDirection = 0;

    public int fetchSize = 0;

    protected int maxFieldSize = 0;

    private int resultSetHoldability;

    protected int maxRows = 0;

    protected int longDataCacheSize;

    // statement information used for parameter binding

    public int statementId;

    public ParameterSet parameters; // describes IN and OUT parameters

    public ColumnIndexList outputMetadata;

    protected boolean batchEnabled = false;

    protected String[] columnNames = null;

    protected ColumnDescriptors columnDescriptors = null;

    public static final int RESULT_KIND_QUERY = 0;

    public static final int RESULT_KIND_UPDATE = 1;

    int executionCount = 0;

    LinkedList<Integer> rowPositions = null;

    private boolean cancelRequested = false;

    private boolean bulkLoad = false;

    public String sqlComment = ""; //$NON-NLS-1$

    public static final String MSG_NOT_INSERT = "SQL statement is not an INSERT. Bulk load not possible"; //$NON-NLS-1$

    public static final String MSG_NO_TABLE_NAME = "The table name could not be determined for the specified query. It may be too complex. Bulk load not possible"; //$NON-NLS-1$

    public static final String MSG_NO_COLUMN_LIST = "The SQL statement did not specify a column list. Bulk load not possible"; //$NON-NLS-1$

    public static final String MSG_NO_COLUMN_METADATA = "Missing column metadata. Bulk load not possible"; //$NON-NLS-1$

    public static final String MSG_LITERALS_PRESENT = "Literals were present in the SQL. All values must be specified via parameters. Bulk load not possible"; //$NON-NLS-1$

    protected void requestCancel() {
        cancelRequested = true;
    }

    protected boolean isCancelRequested() {
        return cancelRequested;
    }

    public QueryStatement getQuery() {
        return currentQuery;
    }

    /**
     * Holdability is copied from the connection once. Later changes on the connection do not
     * affect this statement.
     */
    public void initialize(AbstractConnectionImpl connection, WarningCollector errorHandler) {
        this.connection = connection;
        this.errorHandler = errorHandler;
        resultSetHoldability = connection.getCurrentHoldability();
    }

    public void reportError(int errorCode, String errText, int errorPosition) {
        errorHandler.addWithStateAndCode(errorCode, errText, errorPosition);
    }

    protected void setFetchSize(int size) {
        fetchSize = size;
    }

    // set the absolute maximum field size in bytes

    public void setMaxFieldSize(int maxFieldSize) throws SQLException {

        // override in subclass if implemented for a type of statement
        this.maxFieldSize = maxFieldSize;
    }

    public void setMaxRows(int maxRows) throws SQLException {

        // override in subclass if implemented for a type of statement
        this.maxRows = maxRows;
    }

    public int getMaxRows() {
        return maxRows;
    }

    public int getResultSetHoldability() {
        return resultSetHoldability;
    }

    public void setResultSetHoldability(int holdability) {
        resultSetHoldability = holdability;
    }

    public void setLongDataCacheSize(int cacheSize) throws SQLException {
        longDataCacheSize = cacheSize;
    }

    public int getLongDataCacheSize() {
        return longDataCacheSize;
    }

    protected void setSQL(QueryStatement s) throws SQLException {
        currentQuery = s;
    }

    public void setCursorName(String cursor) throws SQLException {
        // When unsupported methods are configured to be ignored, the cursor name is dropped
        // without any error.
        if (this.connection.connection.throwUnsupportedMethods) {
            String args[] = { "Statement.setCursorName" }; //$NON-NLS-1$
            throw this.connection.exceptions.createExceptionWithArgsOnly(6003, args);
        }
    }

    protected final void setResultSetFactory(EscapeTranslator factory) {
        resultSetFactory = factory;
    }

    // set the parameter descriptors
    protected final void setParameterInfo(int statementId, ParameterSet params, ColumnIndexList resultCols) {
        this.statementId = statementId;
        this.parameters = params;
        this.outputMetadata = resultCols;
    }

    public void prepare() throws SQLException {
    }

    public void prepare(ParameterList params) throws SQLException {
        prepare();
    }

    protected final void setQueryOptions(com.ibm.fluidquery.googlebigqueryutil.GrowableArray options) {
        this.queryOptions = options;
    }

    // returns the position for the given named parameter
    public int getParameterPosition(String parameterName) {
        // The base class knows no named parameters and returns 0, no position (positions start
        // at 1). Subclasses that support named parameters override this.
        return 0;
    }

    public boolean supportsMoreResults() {
        return false;
    }

    public boolean supportsGeneratedKeys() {
        return false;
    }

    // get the max length of a statement for the given connection
    public int getMaxStatementLength() {
        return Integer.MAX_VALUE;
    }

    // whether this statement can handle the given query options
    public boolean canHandle(com.ibm.fluidquery.googlebigqueryutil.GrowableArray options) {
        return false;
    }

    public char getParameterSeparator() {
        return ' ';
    }

    public boolean isEscapingEnabled() {
        return false;
    }

    public boolean supportsBatchParameters() {
        return false;
    }

    public boolean supportsBatchUpdates() {
        return false;
    }

    public boolean supportsResultType(int resultType) {
        // whether the subclass supports this type of resultset or not
        return false;
    }

    public String getRowIdColumnName() {
        return null;
    }

    public abstract void execute() throws SQLException;

    public void executeBatch() throws SQLException, BatchUpdateException {
    }

    public abstract int getNextResultType() throws SQLException;

    // describe the columns in the current result set
    public abstract com.ibm.fluidquery.jdbc.googlebigquerybase.ColumnDescriptors describeColumns(com.ibm.fluidquery.jdbc.googlebigquerybase.ColumnDescriptors columnsComponent) throws SQLException;

    // describe autogenerated key columns
    public ColumnDescriptors describeAutoGeneratedKeyColumns() throws SQLException {
        return null;
    }

    public ColumnDescriptors describeKeyColumns(int tableId) throws SQLException {
        return null;
    }

    public void describeParameters(ParameterList params) throws SQLException {
    }

    // get the data for OUT parameters after the execute call
    public void getOutParameterData() throws SQLException {
    }

    public int getParameterCount() {
        return 0;
    }

    // advance result stream to the next result
    public abstract ImplResultSet getNextResultSet() throws SQLException;

    public ImplResultSet getResultSetAt(int position) throws SQLException {
        // default implementation just advances to the next result
        return getNextResultSet();
    }

    public ImplResultSet getAutoGeneratedKeyResultSet() throws SQLException {
        return null;
    }

    public void setupNextResultSet(ImplResultSet rs) throws SQLException {
    }

    public void attachResultSet(int index, ImplResultSet rs) throws SQLException {
        setupNextResultSet(rs);
    }
    // advance count stream to the next count
    public abstract int getNextRowsAffectedCount() throws SQLException;

    public int[] getBatchRowsAffectedCount() throws SQLException {
        return null;
    }

    public void cancel() throws SQLException {
    }

    public void cancelAt(int position) throws SQLException {
        cancel();
    }

    /**
     * Returns true, meaning processing continues after cancelling this position.
     */
    public boolean cancelAndContinue(int position) throws SQLException {

        cancelAt(position); // default is always to continue
        return true;
    }

    public void afterExecute() throws SQLException {
    }

    // close this statement
    public abstract void close() throws SQLException;

    public void reset() throws SQLException {
        // Only the cancel flag is cleared. All other statement state is kept.
        this.cancelRequested = false;
    }

    public void setQueryTimeout(int timeout) throws SQLException {
        // override in subclass to implement for a particular type of statement
    }

    public void setConnection(AbstractConnectionImpl conn) {
        this.connection = conn;
    }

    public boolean isUpdateCountPending() throws SQLException {
        return false;
    }

    public boolean isBatchPending() {
        return false;
    }

    public BulkLoader getImplDDBulkLoad() {
        return null;
    }

    public String getSqlState() {
        return null;
    }

    public void setStatementName(String stmtId) {}

    public String getStatementName() {
        return null;
    }

    // Session state of the connection when this statement was made (BaseConnection.sessionState).
    public int sessionState;

    // True while BaseStatement.executeUpdateInternal runs the statement for an update count.
    protected boolean updateMode;

    public void setUpdateMode(boolean updateMode) {
        this.updateMode = updateMode;
    }

    /**
     * The options (QueryStatement.FLAG_*) to parse the given SQL with. Subclasses that need the
     * parse tree for more than the statement type override this.
     */
    public int classifyQuery(String sql) {
        return QueryStatement.FLAG_NONE;
    }

    /**
     * Sets the parameters of the next execution; they are the single entry of the query options,
     * where a batch keeps one entry per row (setQueryOptions).
     */
    public void setParameters(ParameterList params) {
        com.ibm.fluidquery.googlebigqueryutil.GrowableArray options = null;
        if (params != null) {
            options = new com.ibm.fluidquery.googlebigqueryutil.GrowableArray();
            options.addElement(params);
        }
        setQueryOptions(options);
    }

    // Whether a parameter batch may run as one statement with the values as literals.
    public boolean useLiteralBatch() {
        return false;
    }

    // Most parameter markers one execution takes.
    public int getMaxParameterCount() {
        return Integer.MAX_VALUE;
    }

    // Positions of the OUT parameters that return cursors, or null for none.
    public int[] getCursorParameterIndexes() {
        return null;
    }
       
    
    public ImplResultSet [] getAllResultSets () {
        return null;
    }
    
    public int [] getAllRowsAffectedCounts () {
        return null;
    }
    
    public String buildSql(ParameterValue pValue) throws SQLException {
        return null;
    }

    public void setBulkLoad(boolean bulkLoad) {
        this.bulkLoad = bulkLoad;
    }

    public boolean isBulkLoad() {
        return this.bulkLoad;
    }

    /**
     * Reuses an existing ChainedBatchException so its chain is kept, and otherwise wraps e.
     */
    public BatchUpdateException toBatchException(SQLException e, int[] updateCounts) throws SQLException {

        ChainedBatchException batchException;
        if (e instanceof ChainedBatchException) {
            batchException = (ChainedBatchException) e;
        } else {
            batchException = new ChainedBatchException(e, null);
        }

        // In a manual-commit transaction the counts are replaced with an empty array, because the
        // batch's effects may not persist. In auto-commit mode the partial counts are reported.
        if(connection.connection.getMetaData().supportsTransactions() && !connection.connection.getAutoCommit()) {
            batchException.setUpdateCounts(new int[0]);
        } else {
            batchException.setUpdateCounts(updateCounts);    
        }
        return batchException;
    }

}
