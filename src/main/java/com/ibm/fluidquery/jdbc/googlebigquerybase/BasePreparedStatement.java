/*
 * Implements a JDBC PreparedStatement over a delegate: setters bind values into currentParams,
 * addBatch queues those lists in batches, and the execute methods pass the queued rows to the
 * delegate. A single execution queues currentParams as the only row in beginExecution, then
 * validates the rows and takes a snapshot of them before the base class runs. executeBatch and the
 * overridden dispatch hooks choose how a batch runs: natively on the delegate, as one joined
 * statement, as chunked multi-row statements with cached SQL and handles, as literal SQL through a
 * fallback Statement, or one row at a time. Parameter metadata is built on demand, either by
 * parsing INSERT, UPDATE and DELETE text with an inner tokenizer and reading table column
 * metadata, or by preparing probe queries. initialize must run before any setter or execute call,
 * and binding and execution synchronize on lock.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;

import com.ibm.fluidquery.googlebigqueryutil.GrowableArray;
import com.ibm.fluidquery.googlebigqueryutil.JavaVersion;
import com.ibm.fluidquery.googlebigqueryutil.logging.JitLogApi;

public class BasePreparedStatement extends BaseStatement implements PreparedStatement
{
    private static String footprint = "$Revision$";
    /**
     * Parameter list the setters write into. addBatch stores it in batches and replaces it with a
     * new list built from it; close sets it to null.
     */
    public ParameterList currentParams;
    /**
     * Set by loadParameterMetadata after the first description, so the delegate and the probe
     * queries are asked at most once per statement.
     */
    boolean parameterMetadataLoaded = false;

    /**
     * Queued row parameter lists. Only the first batchCount entries are live; later slots stay in
     * place so addBatch can recycle them.
     */
    private GrowableArray batches;
    /**
     * Number of live rows in batches. clearPendingBatch and endExecution reset it to zero without
     * emptying the array.
     */
    private int batchCount = 0;
    /**
     * Reused holder for the first batchCount rows, passed to the delegate as query options by
     * beginExecution. Later runs clear it rather than allocate a new one.
     */
    private GrowableArray batchSnapshot;
    /**
     * True only while executeBatch runs. It stops beginExecution from queuing currentParams again
     * and makes shouldKeepWarnings keep warnings across rows.
     */
    private boolean inBatchExecution = false;
	/**
	 * When true, addBatch places currentParams in slot 0 and sets batchCount to 1 instead of
	 * appending. Internal callers set it only around their own addBatch call.
	 */
	private boolean addingBatch = false;

    /**
     * When non-null, getStatementDelegate returns this wrapper instead of the statement itself.
     */
    PooledPreparedStatement pooledWrapper;
    /**
     * The values passed to initialize, -1 before it runs. They are kept here because initialize
     * overwrites resultSetType and resultSetConcurrency with values derived from scrollState and
     * rowIdState.
     */
    int requestedResultSetType = -1;
    int requestedResultSetConcurrency = -1;
    int resultSetHoldability = -1;

    public boolean poolable = true;
    // Set on the pooled statements when their StatementPool is frozen.
    boolean reserved;

    boolean resultPending;

    // Bulk batch optimization fields:
    private String repeatedSqlPart = null;
    /**
     * Delegate statement name of the handle prepared for cachedBatchSql. executeBulkBatch closes
     * it and stores a new one whenever the parameter total of a chunk changes.
     */
    private String cachedStatementKey = null;
    /**
     * Parameter total that cachedBatchSql was built for. executeUpdateBatch resets it to zero, so
     * its first chunk builds the text from scratch.
     */
    private int lastBatchParamCount = 0;
    /**
     * Multi-row SQL: the original text, then a comma and repeatedSqlPart for each further row.
     * executeBulkBatch and executeUpdateBatch share it.
     */
    private String cachedBatchSql = null;
    /**
     * Created on first use by executeUpdateBatch to run the literal multi-row text, then reused
     * for later chunks and batches.
     */
    private Statement fallbackStatement;

	private static final int PARAM_KIND_0 = 0, PARAM_KIND_1 = 1, PARAM_KIND_2 = 2, PARAM_KIND_3 = 3, PARAM_KIND_4 = 4,
			PARAM_KIND_5 = 5, PARAM_KIND_6 = 6, PARAM_KIND_7 = 7, PARAM_KIND_8 = 8, PARAM_KIND_9 = 9, PARAM_KIND_10 = 10, PARAM_KIND_11 = 11, PARAM_KIND_12 = 12, PARAM_KIND_13 = 13, PARAM_KIND_14 = 14, PARAM_KIND_15 = 15, PARAM_KIND_16 = 16;

	/**
	 * Returns true for the java.sql.Types codes NCHAR (-15), NVARCHAR (-9), LONGNVARCHAR (-16) and
	 * NCLOB (2011). The setObject overloads use it to send Clobs from elsewhere through
	 * setNCharacterStream rather than setCharacterStream.
	 */
	public static boolean isNationalCharType(int sqlType)
	{
		switch (sqlType)
		{
		case -15:
		case -9:
		case -16:
		case 2011:
			return true;
		}
		return false;
	}

	/**
	 * Leaves every field at its default value; batches, delegate settings and parsed SQL exist
	 * only after initialize has run.
	 */
	public BasePreparedStatement()
	{
	}

	public BasePreparedStatement(BaseConnection connection, String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability, boolean generatedKeysRequested, ColumnDescriptors columnDescriptors, String[] columnNames) throws SQLException
	{

		initialize(connection, sql, resultSetType, resultSetConcurrency, resultSetHoldability, generatedKeysRequested, columnDescriptors, columnNames);
	}

	/**
	 * Runs the base initialization first, because the delegate filled in below comes from there.
	 * It then checks and parses the SQL and derives the effective result set type and concurrency,
	 * keeping the requested values separately.
	 */
	public void initialize(BaseConnection connection, String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability, boolean generatedKeysRequested, ColumnDescriptors columnDescriptors, String[] columnNames) throws SQLException
	{

		super.initialize(connection, resultSetType, resultSetConcurrency, resultSetHoldability, generatedKeysRequested);

		// The delegate reports warnings to this statement. batchEnabled holds the generated-keys
		// request that getReturnGeneratedKeys reads back.
		this.delegate.warningChain = this;
		this.delegate.batchEnabled = generatedKeysRequested;
		this.requestedResultSetType = resultSetType;
		this.requestedResultSetConcurrency = resultSetConcurrency;
		this.resultSetHoldability = resultSetHoldability;
		this.delegate.columnDescriptors = columnDescriptors;
		this.delegate.columnNames = columnNames;
		this.delegate.sessionState = connection.sessionState;

		checkSqlNotEmpty(sql);
		prepareSql(sql);

		this.batches = new GrowableArray();

		// Concurrency follows rowIdState, not the argument: 1 gives CONCUR_READ_ONLY (1007) and
		// any other value gives CONCUR_UPDATABLE (1008).
		if (this.rowIdState == 1)
			this.resultSetConcurrency = 1007;
		else
		{
			this.resultSetConcurrency = 1008;

		}

		// Type follows scrollState: 1 gives TYPE_FORWARD_ONLY (1003), 2 or 3 give
		// TYPE_SCROLL_INSENSITIVE (1004), and any other value gives TYPE_SCROLL_SENSITIVE (1005).
		if (this.scrollState == 1)
			this.resultSetType = 1003;
		else if ((this.scrollState == 3) || (this.scrollState == 2))
			this.resultSetType = 1004;
		else
		{
			this.resultSetType = 1005;
		}

		this.resultPending = false;
	}

	/**
	 * Below Java spec version 1.6, codes pass through unchanged. From 1.6 on, -8 becomes -15 and
	 * -10 becomes 2011, and every other code is returned as given. setNull and the typed setObject
	 * overloads call it before choosing a binding.
	 */
	protected int mapLegacyType(int sqlType)
	{
		if (JavaVersion.getSpecVersion() < 1.6D)
		{
			return sqlType;
		}

		if (sqlType == -8)
			return -15;
		if (sqlType == -10)
		{
			return 2011;
		}

		return sqlType;
	}

	public int getRequestedResultSetType()
	{
		return this.requestedResultSetType;
	}

	public int getRequestedResultSetConcurrency()
	{
		return this.requestedResultSetConcurrency;
	}

	/**
	 * Reads the delegate flag that initialize copied from generatedKeysRequested.
	 */
	public boolean getReturnGeneratedKeys()
	{
		return this.delegate.batchEnabled;
	}

	public String[] getColumnNames()
	{
		return this.delegate.columnNames;
	}

	public int getBatchCount()
	{
		return this.batchCount;
	}

	/**
	 * Resets the statement, installs and prepares the query on the delegate, then attaches
	 * currentParams. A list is created from the query's parameter count only when none exists, so
	 * an existing list and its values are reused as they are.
	 */
	@Override
	final void applyQuery(QueryStatement query, boolean close) throws SQLException
	{
		resetToIdle(false);

		this.delegate.setSQL(query);
		this.delegate.prepare();

		if (this.currentParams == null)
			this.currentParams = new ParameterList(this.delegate.currentQuery
					.getParameterCount(), this.exceptions, this.connection);
		this.delegate.setParameters(this.currentParams);
		transitionTo(2);
	}

	/**
	 * Lets callers hand out the pooled wrapper, when there is one, rather than the inner
	 * statement.
	 */
	final PreparedStatement getStatementDelegate()
	{
		if (this.pooledWrapper != null)
		{
			return this.pooledWrapper;
		}

		return this;
	}

	/**
	 * Parameters are reset only when state is not 4, the state the public methods reject. Batch
	 * rows, the snapshot and currentParams are then dropped before the base close runs.
	 */
	@Override
	public void close() throws SQLException
	{
		synchronized (this.lock)
		{
			if (this.state != 4)
			{

				clearParameters();
			}
			this.currentParams = null;
			this.batchSnapshot = null;

			this.batches = null;
			super.close();
		}
	}

	@Override
	public ResultSet executeQuery() throws SQLException
	{
		synchronized (this.lock)
		{
			// Guard shared by the public methods: state 4, a missing implConnection or an
			// isolationLevel of 1 raises error 6009 before anything is bound or sent.
			if ((this.state == 4) || (this.connection.implConnection == null)
					|| (this.connection.implConnection.isolationLevel == 1))
			{

				throw this.exceptions.createException(6009);
			}

			transitionTo(2);
			return super.buildResultSet();
		}
	}

	/**
	 * Outside executeBatch, unless exactly one row is queued, currentParams is queued as the only
	 * row through the addingBatch path. For example, a plain execute() with no rows puts
	 * currentParams in slot 0 with batchCount 1. Every live row is then validated and copied into
	 * batchSnapshot for the delegate before the base class starts.
	 */
	@Override
	void beginExecution() throws SQLException
	{
		if ((!this.inBatchExecution) && (this.batchCount != 1))
		{
			this.addingBatch = true;
			addBatch();
			this.addingBatch = false;
		}

		validateAllBatches();

		if (this.batchSnapshot == null) {
			this.batchSnapshot = new GrowableArray(this.batchCount);
		} else {
			this.batchSnapshot.clear();
		}
		for (int i = 0; i < this.batchCount; i++)
		{
			this.batchSnapshot.addElement(this.batches.elementAt(i));
		}
		this.delegate.setQueryOptions(this.batchSnapshot);

		super.beginExecution();
	}

	/**
	 * Resets batchCount after the base class finishes, so the row queued by beginExecution is not
	 * counted by a later addBatch or executeBatch.
	 */
	@Override
	final void endExecution(boolean executionSuccess) throws SQLException
	{
		super.endExecution(executionSuccess);
		clearPendingBatch();
	}

	/**
	 * Every overload of execute, executeQuery, executeUpdate and addBatch that takes SQL raises
	 * error 6011 naming itself, because this statement only runs the SQL it was prepared with.
	 */
	@Override
	public ResultSet executeQuery(String sql) throws SQLException
	{
		String[] args = { "executeQuery(String sql)" };
		throw this.exceptions.createExceptionWithArgsOnly(6011, args);
	}

	/**
	 * Checks rows 0 to batchCount - 1 in order. The first null or incomplete list stops the run
	 * before the delegate sees any row.
	 */
	private void validateAllBatches() throws SQLException
	{
		for (int i = 0; i < this.batchCount; i++)
		{
			ParameterList params = (ParameterList) this.batches
					.elementAt(i);
			validateParams(params);
		}
	}

	/**
	 * A null list counts as incomplete, and both raise error 6010 with SQLSTATE 07009.
	 */
	private void validateParams(ParameterList parameters)
			throws SQLException
	{
		if ((parameters == null) || (!parameters.isComplete()))
		{
			throw this.exceptions.createExceptionWithText(6010, "07009");
		}
	}

	/**
	 * Same guard and state change as executeQuery, after which the base class performs the update
	 * and returns its count.
	 */
	@Override
	public int executeUpdate() throws SQLException
	{
		synchronized (this.lock)
		{
			if ((this.state == 4) || (this.connection.implConnection == null)
					|| (this.connection.implConnection.isolationLevel == 1))
			{

				throw this.exceptions.createException(6009);
			}

			transitionTo(2);
			return super.executeUpdateInternal();
		}
	}

	@Override
	public int executeUpdate(String sql) throws SQLException
	{
		String[] args = { "executeUpdate(String sql)" };
		throw this.exceptions.createExceptionWithArgsOnly(6011, args);
	}

	@Override
	public int executeUpdate(String sql, int autoGeneratedKeys)
			throws SQLException
	{
		String[] args = {
				"executeUpdate(String sql, int autoGeneratedKeys)"
			};
		throw this.exceptions.createExceptionWithArgsOnly(6011, args);
	}

	/**
	 * Called by bindParameter for every bind. Types 0, 2000, 2001 and 2006 are always refused with
	 * error 6022 and SQLSTATE HY004. Type 2002 passes only when supportsSavepoints is true, 2003
	 * only when supportsNamedParameters is true, and all other codes pass. setNull and setObject
	 * turn type 0 into 1 before binding, so those calls do not reach the first case.
	 */
	final void checkBulkSupport(int sqlType) throws SQLException
	{
		switch (sqlType)
		{
		case 0:
		case 2000:
		case 2001:
		case 2006:
			throw this.exceptions.createExceptionWithText(6022, "HY004");
		case 2002:
			if (!this.connection.implConnection.supportsSavepoints())
			{

				throw this.exceptions.createExceptionWithText(6022, "HY004");
			}
			break;
		case 2003:
			if (!this.connection.implConnection.supportsNamedParameters())
			{

				throw this.exceptions.createExceptionWithText(6022, "HY004");
			}
			break;
		}
	}

	/**
	 * Returns false, so bulk row sending is used in place of the sequential path, when the
	 * connection supports generated keys and bulk load is enabled. Otherwise the base class
	 * decides.
	 */
	@Override
	protected final boolean shouldUseSequentialBatch()
	{
		if ((this.connection.implConnection.supportsGetGeneratedKeys()) && (this.connection.getEnableBulkLoad()))
		{

			return false;
		}
		return super.shouldUseSequentialBatch();
	}

	/**
	 * Returns an empty array without touching the delegate when no rows are queued. The native
	 * path runs when the delegate supports batch parameters and shouldUseSequentialBatch is false;
	 * otherwise executeBatchDispatch chooses a rewrite. Failures other than BatchUpdateException
	 * come back as a ChainedBatchException with an empty count array.
	 */
	@Override
	public int[] executeBatch() throws SQLException
	{
		int[] counts = null;

		synchronized (this.lock)
		{
			if ((this.state == 4) || (this.connection.implConnection == null)
					|| (this.connection.implConnection.isolationLevel == 1))
			{

				throw this.exceptions.createException(6009);
			}

			if (this.batchCount == 0)
			{
				return new int[0];
			}
			try
			{
				this.inBatchExecution = true;
				// Warnings are cleared once per batch. shouldKeepWarnings returns true while
				// inBatchExecution is set, so warnings from all rows accumulate.
				this.warnings.clear();
				if ((this.delegate.supportsBatchParameters())
						&& (!shouldUseSequentialBatch()))
				{
					transitionTo(1);
					this.nativeBatchExecute = true;
					// When attemptFailover returns false, the error is handled and rethrown. When
					// it returns true, the failover log is replayed and the batch is retried once,
					// and a second failure reaches the outer catch.
					try {
						executeOnDelegate();
					} catch ( SQLException e ) {
						if (!this.connection.attemptFailover(e)) {
							handleExecuteError(e);
							throw e;
						}
						this.connection.replayFailoverLog(this);
						executeOnDelegate();
					}
					counts = this.delegate.getBatchRowsAffectedCount();
				} else
					counts = executeBatchDispatch(this.batches);
			}
			catch (SQLException e)
			{

				if ((e instanceof BatchUpdateException))
				{
					throw e;
				}

				throw new ChainedBatchException(e,
						new int[0]);
			}
			finally
			{
				// Runs on success and on failure, so after a failed batch the rows must be added
				// again before another executeBatch.
				clearPendingBatch();
				this.inBatchExecution = false;
				this.nativeBatchExecute = false;
			}
		}
		// A null result from the chosen path becomes error 6090, wrapped with an empty count
		// array.
		if (counts == null)
		{
			throw new ChainedBatchException(this.exceptions
					.createException(6090), new int[0]);
		}
		return counts;
	}

	@Override
	boolean shouldKeepWarnings()
	{
		return this.inBatchExecution;
	}

	/**
	 * Checks in this order: bulk batching when the delegate supports batch parameters, literal
	 * multi-row SQL when useLiteralBatch is true, otherwise the base class strategy. executeBatch
	 * reaches the first branch only when shouldUseSequentialBatch has returned true.
	 */
	@Override
	protected final int[] executeBatchDispatch(GrowableArray autogeneratedKeys)
			throws SQLException
	{
		if (this.delegate.supportsBatchParameters()) {
			return executeBulkBatch();
		}
		if (this.delegate.useLiteralBatch()) {
			return executeUpdateBatch();
		}
		return super.executeBatchDispatch(autogeneratedKeys);
	}

	/**
	 * Runs all rows in one round trip by joining the statement text batchCount times and binding
	 * every row into one combined list. The finally block reparses the original SQL and restores
	 * currentParams on success or failure, so the statement can still run single rows afterwards.
	 */
	@Override
	protected final int[] executeBatchConcatenated() throws SQLException
	{
		ParameterList origParams = this.currentParams;
		ParameterList combinedParams = null;
		String origSql = this.delegate.currentQuery.getSql();
		QueryStatement combinedQuery = null;
		StringBuilder sqlBuilder = null;
		int paramCount = this.delegate.currentQuery.getParameterCount();
		// One combined parameter list holds every row back to back. Parameter parameterIndex of
		// row goes to row * count + parameterIndex, so with 3 parameters row 2 uses indices 7 to 9.
		int totalParamCount = this.batchCount * paramCount;

		combinedParams = new ParameterList(totalParamCount, this.exceptions,
				this.connection);
		ParameterValue param = null;
		sqlBuilder = new StringBuilder();
		for (int row = 0; row < this.batchCount; row++)
		{
			ParameterList rowParams = (ParameterList) this.batches
					.elementAt(row);

			for (int parameterIndex = 1; parameterIndex <= rowParams.count(); parameterIndex++)
			{
				// A missing value in any row raises error 6010 before anything is sent.
				param = rowParams.getParameter(parameterIndex, 1);

				if (param == null)
				{
					throw this.exceptions.createExceptionWithText(6010, "07009");
				}

				combinedParams.setParameter(row
						* rowParams.count() + parameterIndex, 1,
						param);
			}

			// The delegate's separator goes only between copies; for 3 rows the text is copy,
			// separator, copy, separator, copy.
			if (row != 0)
				sqlBuilder.append(this.delegate.getParameterSeparator());
			sqlBuilder
					.append(this.delegate.currentQuery.getSql());
		}
		try
		{
			GrowableArray queryOptions = new GrowableArray();
			queryOptions
					.addElement(combinedParams);
			// The combined list becomes the only query option before the joined text replaces the
			// delegate's SQL.
			transitionTo(1);
			this.delegate.setQueryOptions(queryOptions);

			String combinedSql;

			combinedSql = sqlBuilder.toString();
			combinedQuery = new QueryStatement(combinedSql, this.delegate.classifyQuery(combinedSql),
					this.connection.implConnection.strictParse, this.connection
							.getEscapeTranslator(), this.exceptions);

			this.delegate.setSQL(combinedQuery);
			// With config logging on, the same begin, execute and end sequence runs inside
			// executeWithTrace, so the start and end are logged.
			try {
				JitLogApi m = this.connection.implConnection.getLogger();
				if (m.isConfig()) {
					executeWithTrace(m);
				} else {
					super.beginExecution();
					this.delegate.execute();
					super.endExecution(true);
				}
			} catch ( SQLException e ) {
				// Same failover rule as executeBatch. The retry runs execute and endExecution
				// again without a second beginExecution.
				if (!this.connection.attemptFailover(e)) {
					handleExecuteError(e);
					throw e;
				}
				this.connection.replayFailoverLog(this);
				this.delegate.execute();
				super.endExecution(true);
			}
			// Per-row counts for batchCount rows are gathered from the single execution.
			return collectBatchCounts(this.batchCount);
		}
		finally
		{
			prepareSql(origSql);
			transitionTo(1);
			this.currentParams = origParams;
		}
	}

	/**
	 * executionFinished becomes true only after all three calls return, so the end log entry
	 * records whether the run failed.
	 */
	void executeWithTrace(JitLogApi logger) throws SQLException
	{
		boolean executionFinished = false;
		logExecuteStart(logger,
				"BasePreparedStatement.executeAllStatementsAtOnce");
		try
		{
			super.beginExecution();
			this.delegate.execute();
			super.endExecution(true);
			executionFinished = true;
		} finally {
			logExecuteEnd(logger, "BasePreparedStatement.executeAllStatementsAtOnce", executionFinished);
		}
	}

	/**
	 * Sends rows in chunks, each as one multi-row statement: the original SQL plus repeatedSqlPart
	 * for every extra row. The SQL and the delegate statement name are cached across chunks of
	 * equal size and across calls. The finally block reparses the original SQL and restores the
	 * statement name, state and currentParams.
	 */
	protected final int[] executeBulkBatch() throws SQLException
	{
		ParameterList origParams = this.currentParams;
		QueryStatement origQuery = this.delegate.currentQuery;
		String origSql = origQuery.getSql();

		// Computed once per statement from the VALUES text of the parsed original SQL, and reused
		// by later batches.
		if (this.repeatedSqlPart == null)
		{
			QueryStatement tmpQS;
				tmpQS = new QueryStatement(origSql,
						this.delegate.classifyQuery(origSql), this.connection.implConnection.strictParse, this.connection
								.getEscapeTranslator(), this.exceptions);

			this.repeatedSqlPart = tmpQS.getValuesText();
		}

		// Saved so the finally block can put the delegate back on the statement name it had before
		// the chunks ran.
		String origDelegateKey = this.delegate.getStatementName();
		QueryStatement modifiedStatement = null;

		int realLimit = this.delegate.getMaxParameterCount();
		int[] counts = new int[this.batchCount];
		Object unusedObject = null;

		ParameterList chunkParams = null;

		int maxAllowedParamCount = origQuery.getParameterCount();
		// Rows per round trip come from the delegate's parameter limit divided by the markers per
		// row. For example, a limit of 1000 with 3 markers gives 333 rows, so 700 rows run as 333,
		// 333 and 34. If the limit is not above the per-row count, one row goes per chunk. A
		// statement with zero markers also runs one row per chunk.
		int batchChunkSize = (maxAllowedParamCount > 0) && (realLimit > maxAllowedParamCount) ? realLimit / maxAllowedParamCount : 1;
		int chunkParamCount = 0;
		StringBuilder stringBuilder = new StringBuilder();
		try
		{
			for (int batchStartIndex = 0; batchStartIndex < batchCount; batchStartIndex += chunkParamCount)
			{
				// Each chunk takes the smaller of the remaining rows and batchChunkSize, which is
				// at least 1, so the loop always advances by at least one row.
				chunkParamCount = batchCount - batchStartIndex < batchChunkSize ? batchCount - batchStartIndex : batchChunkSize;

				int paramCount = chunkParamCount * maxAllowedParamCount;
				// The multi-row SQL and the cached server handle are rebuilt only when the chunk's
				// parameter total changes. This is normally on the first chunk and on a shorter
				// final chunk. Equal-sized chunks reuse cachedBatchSql and cachedStatementKey.
				int paramCountDiff = ((paramCount != lastBatchParamCount) || (this.cachedBatchSql == null)) ? 1 : 0;

				chunkParams = new ParameterList(paramCount, this.exceptions, this.connection);

				if (paramCountDiff != 0)
					stringBuilder.setLength(0);
				for (int i = 0; i < chunkParamCount; i++)
				{
					ParameterList singleParamList = (ParameterList)this.batches.elementAt(i + batchStartIndex);
					ParameterValue pv = null;
					ParameterData stream = null;
					for (int j = 1; j <= singleParamList.count(); j++)
					{

						pv = singleParamList.getParameter(j, 1);

						// Values are 1-based and descriptions are 0-based. With 3 parameters, the
						// second value of row 1 goes to index 5 and its description to index 4.
						stream = singleParamList.requireStream(j - 1);

						if (pv == null)
						{
							throw this.exceptions.createExceptionWithText(6010, "07009");
						}

						chunkParams.setParameter(i * singleParamList.count() + j, 1, pv);

						chunkParams.setStream(i * singleParamList.count() + j - 1, stream);
					}

					// The first row adds the whole original SQL and each later row adds a comma
					// plus repeatedSqlPart. If that part were "(?,?)", a 3-row chunk would be the
					// original text followed by ",(?,?),(?,?)".
					if (paramCountDiff != 0)
					{
						if (i != 0) {
							stringBuilder.append(',').append(this.repeatedSqlPart);
						}
						else {
							stringBuilder.append(origSql);
						}
					}
				}

				if (paramCountDiff != 0)
				{
					this.lastBatchParamCount = paramCount;
					this.cachedBatchSql = stringBuilder.toString();

				}

				GrowableArray chunkBatches = new GrowableArray();
				chunkBatches.addElement(chunkParams);

				transitionTo(1);
				this.delegate.setQueryOptions(chunkBatches);
				String modGeneratedSql = null;

					// The cached text is reparsed into a new statement for every chunk, even when
					// the text was not rebuilt.
					modGeneratedSql = this.cachedBatchSql;

					modifiedStatement = new QueryStatement(modGeneratedSql, this.delegate.classifyQuery(modGeneratedSql),
							this.connection.implConnection.strictParse, this.connection
									.getEscapeTranslator(), this.exceptions);

				this.delegate.setSQL(modifiedStatement);

				// Calls the base beginExecution directly, skipping this class's override, so no
				// row is queued.
				super.beginExecution();

				// When the total has changed, the old cached handle is closed under its own name,
				// the parameters are set, and the delegate's resulting name is cached. Equal
				// totals reuse the cached name.
				if (paramCountDiff != 0) {
					if (this.cachedStatementKey != null)
					{
						this.delegate.setStatementName(this.cachedStatementKey);
						this.delegate.close();
					}
					this.delegate.setParameters(chunkParams);
					this.cachedStatementKey = this.delegate.getStatementName();
				}
				else {
					this.delegate.setStatementName(this.cachedStatementKey);
				}

				this.delegate.execute();
				super.endExecution(true);

				int[] chunkCounts = collectBatchCounts(chunkParamCount);

				// Only the first element of each chunk's counts is added, so the running total
				// collects in counts[0] and the other slots stay zero.
				counts[0] += chunkCounts[0];
			}
		}
		catch (SQLException e)
		{
			// The delegate turns the failure into a batch exception that carries the counts
			// gathered so far.
			throw this.delegate.toBatchException(e, counts);
		}
		finally
		{
			// Runs on success and on failure, rebuilding the original statement and name so single
			// executions see the prepared SQL again.
			QueryStatement origSqlMd;

				origSqlMd = new QueryStatement(origSql, this.delegate.classifyQuery(origSql),
						this.connection.implConnection.strictParse, this.connection
								.getEscapeTranslator(), this.exceptions);

			this.delegate.setSQL(origSqlMd);
			this.delegate.setStatementName(origDelegateKey);
			transitionTo(1);
			this.currentParams = origParams;
		}
		return counts;
	}

	/**
	 * Writes every value into the SQL as text and runs each multi-row chunk through the
	 * executeUpdate of fallbackStatement, instead of binding on the delegate. Chunk sizing matches
	 * executeBulkBatch. The cached text is reset at the start, and for a shorter final chunk it is
	 * trimmed rather than rebuilt.
	 */
	protected final int[] executeUpdateBatch() throws SQLException
	{
		QueryStatement origQuery = this.delegate.currentQuery;
		String origSql = origQuery.getSql();

		QueryStatement tmpQS;

		if (this.repeatedSqlPart == null)
		{
				tmpQS = new QueryStatement(origSql,
						this.delegate.classifyQuery(origSql), this.connection.implConnection.strictParse, this.connection
								.getEscapeTranslator(), this.exceptions);

			this.repeatedSqlPart = tmpQS.getValuesText();
		}

		int batchStartIndex = 0;
		int batchChunkSize = 0;
		int[] batchCounts = new int[this.batchCount];

		ParameterList singleParamList = null;
		ParameterValue parameterValue = null;

		int realLimit = this.delegate.getMaxParameterCount();
		int chunkParamCount = 0;
		int maxAllowedParamCount = origQuery.getParameterCount();
		batchChunkSize = (maxAllowedParamCount > 0) && (realLimit > maxAllowedParamCount) ? realLimit / maxAllowedParamCount : 1;

		// Setting the total to zero makes the first chunk build the text in full, even if
		// cachedBatchSql still holds text from an earlier call.
		this.lastBatchParamCount = 0;

		while (batchStartIndex < this.batchCount)
		{
			chunkParamCount = this.batchCount - batchStartIndex < batchChunkSize ? this.batchCount - batchStartIndex : batchChunkSize;

			int paramCount = chunkParamCount * maxAllowedParamCount;
			// Example with 3 markers and 700 rows at 333 per chunk: the first chunk builds text
			// for 999 parameters. The final chunk of 34 rows (102 parameters) drops (999 - 102) /
			// 3 = 299 groups, each repeatedSqlPart.length() + 1 characters long, the extra
			// character being the comma.
			if ((paramCount != this.lastBatchParamCount) || (this.cachedBatchSql == null))
			{

				if (0 == this.lastBatchParamCount)
				{
					StringBuilder stringBuilder = new StringBuilder();
					for (int i = 0; i < chunkParamCount; i++)
					{
						if (i != 0)
							stringBuilder.append(',').append(this.repeatedSqlPart);
						else {
							stringBuilder.append(origSql);
						}

					}

					this.cachedBatchSql = stringBuilder.toString();
				}
				else {
					// Drop the trailing row groups no longer needed for a smaller chunk
					this.cachedBatchSql = this.cachedBatchSql.substring(0,
							this.cachedBatchSql.length() - (this.lastBatchParamCount - paramCount)
									/ maxAllowedParamCount
									* (this.repeatedSqlPart.length() + 1));
				}

				this.lastBatchParamCount = paramCount;
			}

			// A new statement is parsed from the cached text for every chunk, because setParameter
			// fills its markers with literal text.
			QueryStatement batchQuery = new QueryStatement(this.cachedBatchSql, this.delegate.classifyQuery(this.cachedBatchSql),
					this.connection.implConnection.strictParse, this.connection
							.getEscapeTranslator(), this.exceptions);


			for (int i = 0; i < chunkParamCount; i++)
			{
				singleParamList = (ParameterList)this.batches.elementAt(batchStartIndex + i);
				ParameterValue pv = null;
				for (int j = 1; j <= singleParamList.count(); j++)
				{

					pv = singleParamList.getParameter(j, 1);

					if (pv == null)
					{
						throw this.exceptions.createExceptionWithText(6010, "07009");
					}

					// Indices here are 0-based: with 3 parameters, the first value of row 2 fills
					// index 6. buildSql renders each value as SQL text.
					batchQuery.setParameter(i * singleParamList.count() + j - 1, this.delegate.buildSql(pv));
				}
			}

			// When the fallback is a BaseStatement, its delegate gets sessionState 3 before each
			// chunk runs.
			if (this.fallbackStatement == null)
					this.fallbackStatement = this.connection.createStatement();
			if ( this.fallbackStatement instanceof BaseStatement )
				((BaseStatement)this.fallbackStatement).delegate.sessionState = 3;
			int batchUpdateCount = this.fallbackStatement.executeUpdate(batchQuery.getSqlText());
			// The update counts of the chunks are summed into slot 0 only.
			batchCounts[0] += batchUpdateCount;

			batchStartIndex += chunkParamCount;
		}

		// A total of -1 marks every row SUCCESS_NO_INFO (-2), and a total equal to batchCount
		// marks every row 1. Any other total stays in slot 0 with zeros elsewhere. For example, 5
		// rows reporting 5 give [1, 1, 1, 1, 1].
		if (batchCounts[0] == -1)
		{
			for (int j = 0; j < this.batchCount; j++)
			{
				batchCounts[j] = -2;
			}
		}
		else if (batchCounts[0] == this.batchCount)
		{
			for (int j = 0; j < this.batchCount; j++)
			{
				batchCounts[j] = 1;
			}
		}
		return batchCounts;
	}

	/**
	 * Runs each row as its own execution. batches is swapped for an empty array so the internal
	 * addBatch call makes the current row the only queued entry. The original array is put back
	 * after the loop, and also before a failure is thrown.
	 */
	@Override
	protected final int[] executeBatchIndividually() throws SQLException
	{
		int[] counts = new int[this.batchCount];
		GrowableArray savedBatches = this.batches;
		this.batches = new GrowableArray();
		ParameterList savedParams = this.currentParams;
		// Taken before the loop because each internal addBatch call sets batchCount to 1.
		int count = this.batchCount;
		for (int i = 0; i < count; i++)
			try
			{
				this.currentParams = ((ParameterList) savedBatches
						.elementAt(i));
				this.addingBatch = true;
				addBatch();
				this.addingBatch = false;

				transitionTo(1);
				try {
					executeOnDelegate();
				} catch ( SQLException e ) {
					if (!this.connection.attemptFailover(e)) {
						handleExecuteError(e);
						throw e;
					}
					this.connection.replayFailoverLog(this);
					executeOnDelegate();
				}
				// Result type 0 records -2, 1 records 0, 3 reads the row count from the delegate,
				// and 2 raises error 6053.
				switch (this.currentResultType)
				{
				case 0:
					counts[i] = -2;
					break;
				case 1:
					counts[i] = 0;
					break;
				case 2:
					throw this.exceptions
							.createException(6053);
				case 3:
					counts[i] = this.delegate.getNextRowsAffectedCount();
				}
			}
			catch (SQLException e)
			{
				// Only rows before the failing one are reported; a failure at i = 2 gives the
				// counts of rows 0 and 1.
				int[] finishedCounts = new int[i];
				for (int j = 0; j < i; j++)
				{
					finishedCounts[j] = counts[j];
				}

				this.batches = savedBatches;
				throw new ChainedBatchException(e,
						finishedCounts);
			}
			finally
			{
				// currentParams is restored after every row, including the failing one.
				this.currentParams = savedParams;
			}
		this.batches = savedBatches;
		return counts;
	}

	/**
	 * After legacy mapping, NULL (0) and OTHER (1111) are bound as CHAR (1) with holder kind 10.
	 * Other codes take their holder kind from BaseData.toInternalType.
	 */
	@Override
	public void setNull(int parameterIndex, int sqlType) throws SQLException
	{
		synchronized (this.lock)
		{
			if ((this.state == 4) || (this.connection.implConnection == null)
					|| (this.connection.implConnection.isolationLevel == 1))
			{

				throw this.exceptions.createException(6009);
			}

			sqlType = mapLegacyType(sqlType);

			if ((sqlType == 0) || (sqlType == 1111))
			{

				bindParameter(parameterIndex, null, 10, 1, -1);
			}
			else
				bindParameter(parameterIndex, null, BaseData
						.toInternalType(sqlType),
						sqlType, -1);
		}
	}

	/**
	 * The primitive setters fetch the slot with inParameter, raise described only when the slot's
	 * type changes, and then store the value and its java.sql.Types code, which here is BIT (-7).
	 */
	@Override
	public void setBoolean(int parameterIndex, boolean x) throws SQLException
	{
		synchronized (this.lock)
		{
			if ((this.state == 4) || (this.connection.implConnection == null)
					|| (this.connection.implConnection.isolationLevel == 1))
			{

				throw this.exceptions.createException(6009);
			}

			ParameterValue param = this.currentParams
					.inParameter(parameterIndex);

			// For example, setInt and then setBoolean on the same index raises described; calling
			// setBoolean twice does not.
			if (param.sqlType != -7)
			{
				this.currentParams.described = true;
			}

			param.setBoolean(x);
			param.sqlType = -7;
		}
	}

	/**
	 * Same pattern as setBoolean, with TINYINT (-6).
	 */
	@Override
	public void setByte(int parameterIndex, byte x) throws SQLException
	{
		synchronized (this.lock)
		{
			if ((this.state == 4) || (this.connection.implConnection == null)
					|| (this.connection.implConnection.isolationLevel == 1))
			{

				throw this.exceptions.createException(6009);
			}

			ParameterValue param = this.currentParams
					.inParameter(parameterIndex);

			if (param.sqlType != -6)
			{
				this.currentParams.described = true;
			}

			param.setByte(x);
			param.sqlType = -6;
		}
	}

	/**
	 * Same pattern as setBoolean, with SMALLINT (5).
	 */
	@Override
	public void setShort(int parameterIndex, short x) throws SQLException
	{
		synchronized (this.lock)
		{
			if ((this.state == 4) || (this.connection.implConnection == null)
					|| (this.connection.implConnection.isolationLevel == 1))
			{

				throw this.exceptions.createException(6009);
			}

			ParameterValue param = this.currentParams
					.inParameter(parameterIndex);

			if (param.sqlType != 5)
			{
				this.currentParams.described = true;
			}

			param.setShort(x);
			param.sqlType = 5;
		}
	}

	/**
	 * Same pattern as setBoolean, with INTEGER (4).
	 */
	@Override
	public void setInt(int parameterIndex, int x) throws SQLException
	{
		synchronized (this.lock)
		{
			if ((this.state == 4) || (this.connection.implConnection == null)
					|| (this.connection.implConnection.isolationLevel == 1))
			{

				throw this.exceptions.createException(6009);
			}

			ParameterValue param = this.currentParams
					.inParameter(parameterIndex);

			if (param.sqlType != 4)
			{
				this.currentParams.described = true;
			}

			param.setInt(x);
			param.sqlType = 4;
		}
	}

	/**
	 * Same pattern as setBoolean, with BIGINT (-5).
	 */
	@Override
	public void setLong(int parameterIndex, long x) throws SQLException
	{
		synchronized (this.lock)
		{
			if ((this.state == 4) || (this.connection.implConnection == null)
					|| (this.connection.implConnection.isolationLevel == 1))
			{

				throw this.exceptions.createException(6009);
			}

			ParameterValue param = this.currentParams
					.inParameter(parameterIndex);

			if (param.sqlType != -5)
			{
				this.currentParams.described = true;
			}

			param.setLong(x);
			param.sqlType = -5;
		}
	}

	/**
	 * Same pattern as setBoolean, with REAL (7).
	 */
	@Override
	public void setFloat(int parameterIndex, float x) throws SQLException
	{
		synchronized (this.lock)
		{
			if ((this.state == 4) || (this.connection.implConnection == null)
					|| (this.connection.implConnection.isolationLevel == 1))
			{

				throw this.exceptions.createException(6009);
			}

			ParameterValue param = this.currentParams
					.inParameter(parameterIndex);

			if (param.sqlType != 7)
			{
				this.currentParams.described = true;
			}

			param.setFloat(x);
			param.sqlType = 7;
		}
	}

	/**
	 * Same pattern as setBoolean, with DOUBLE (8).
	 */
	@Override
	public void setDouble(int parameterIndex, double x) throws SQLException
	{
		synchronized (this.lock)
		{
			if ((this.state == 4) || (this.connection.implConnection == null)
					|| (this.connection.implConnection.isolationLevel == 1))
			{

				throw this.exceptions.createException(6009);
			}

			ParameterValue param = this.currentParams
					.inParameter(parameterIndex);

			if (param.sqlType != 8)
			{
				this.currentParams.described = true;
			}

			param.setDouble(x);
			param.sqlType = 8;
		}
	}

	/**
	 * Goes through bindParameter with NUMERIC (2) and scale -1, so bindParameter skips its
	 * rescaling step.
	 */
	@Override
	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException
	{
		synchronized (this.lock)
		{
			if ((this.state == 4) || (this.connection.implConnection == null)
					|| (this.connection.implConnection.isolationLevel == 1))
			{

				throw this.exceptions.createException(6009);
			}

			bindParameter(parameterIndex, x, 8, 2, -1);
		}
	}

	/**
	 * Binds as VARCHAR (12) with holder kind 10. The type is stored before described is raised,
	 * which has the same effect as in the primitive setters.
	 */
	@Override
	public void setString(int parameterIndex, String x) throws SQLException
	{
		synchronized (this.lock)
		{
			if ((this.state == 4) || (this.connection.implConnection == null)
					|| (this.connection.implConnection.isolationLevel == 1))
			{

				throw this.exceptions.createException(6009);
			}

			ParameterValue param = this.currentParams
					.inParameter(parameterIndex);

			if (param.sqlType != 12)
			{
				param.sqlType = 12;
				this.currentParams.described = true;
			}

			param.setValue(10, x);
		}
	}

	/**
	 * Binds as VARBINARY (-3) with holder kind 2.
	 */
	@Override
	public void setBytes(int parameterIndex, byte[] x) throws SQLException
	{
		synchronized (this.lock)
		{
			if ((this.state == 4) || (this.connection.implConnection == null)
					|| (this.connection.implConnection.isolationLevel == 1))
			{

				throw this.exceptions.createException(6009);
			}

			bindParameter(parameterIndex, x, 2, -3, -1);
		}
	}

	/**
	 * The clone is taken outside the lock so later changes to the caller's Date cannot alter the
	 * bound or queued value. Binds as DATE (91).
	 */
	@Override
	public void setDate(int parameterIndex, Date x) throws SQLException
	{
		if (x != null)
			x = (Date) x.clone();
		synchronized (this.lock)
		{
			if ((this.state == 4) || (this.connection.implConnection == null)
					|| (this.connection.implConnection.isolationLevel == 1))
			{

				throw this.exceptions.createException(6009);
			}

			bindParameter(parameterIndex, x, 11, 91, -1);
		}
	}

	/**
	 * Cloned for the same reason as in setDate; binds as TIME (92).
	 */
	@Override
	public void setTime(int parameterIndex, Time x) throws SQLException
	{
		if (x != null)
			x = (Time) x.clone();
		synchronized (this.lock)
		{
			if ((this.state == 4) || (this.connection.implConnection == null)
					|| (this.connection.implConnection.isolationLevel == 1))
			{

				throw this.exceptions.createException(6009);
			}

			bindParameter(parameterIndex, x, 12, 92, -1);
		}
	}

	/**
	 * A non-null value is wrapped in TimestampValue with no calendar; null is bound directly as
	 * TIMESTAMP (93).
	 */
	@Override
	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException
	{
		synchronized (this.lock)
		{
			if ((this.state == 4) || (this.connection.implConnection == null)
					|| (this.connection.implConnection.isolationLevel == 1))
			{

				throw this.exceptions.createException(6009);
			}

			if (x == null)
				bindParameter(parameterIndex, null, 13, 93, 
						-1);
			else {
				bindParameter(parameterIndex, new TimestampValue(x, null), 13, 93, -1);
			}
		}
	}

	/**
	 * Widens the int length and lets the long overload do the work.
	 */
	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException
	{
		synchronized (this.lock)
		{
			setAsciiStream(parameterIndex, x, (long) length);
		}
	}

	/**
	 * Needs a logged-in connection, otherwise error 6003. The stream is wrapped in
	 * LengthLimitedStream with checks disabled and bound with holder kind 17 as LONGVARCHAR (-1).
	 */
	@Override
	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException
	{
		synchronized (this.lock)
		{
			if ((this.state == 4) || (this.connection.implConnection == null)
					|| (this.connection.implConnection.isolationLevel == 1))
			{

				throw this.exceptions.createException(6009);
			}
			if (!this.connection.implConnection.isLoggedIn())
			{
				String[] args = { "PreparedStatement.setUnicodeStream" };

				throw this.connection.exceptions.createExceptionWithArgsOnly(6003, args);
			}
			if (x != null)
			{
				LengthLimitedStream limitedStream = new LengthLimitedStream(
						x, length, this.connection, this.exceptions);

				limitedStream.disableChecks();
				bindParameter(parameterIndex, limitedStream, 17, -1, -1);
			}
			else
			{
				bindParameter(parameterIndex, null, 17, -1, -1);
			}
		}
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException
	{
		synchronized (this.lock)
		{
			setBinaryStream(parameterIndex, x, (long) length);
		}
	}

	/**
	 * Does nothing once close has set currentParams to null.
	 */
	@Override
	public void clearParameters() throws SQLException
	{
		synchronized (this.lock)
		{
			if (this.currentParams != null) {
				this.currentParams.reset();
			}
		}
	}

	/**
	 * Needs supportsNamedParameters, otherwise error 6003. The slot type is set to ARRAY (2003)
	 * before bindParameter, so bindParameter sees no type change.
	 */
	@Override
	public void setArray(int parameterIndex, Array x) throws SQLException
	{
		synchronized (this.lock)
		{
			if ((this.state == 4) || (this.connection.implConnection == null)
					|| (this.connection.implConnection.isolationLevel == 1))
			{

				throw this.exceptions.createException(6009);
			}

			if (!this.connection.implConnection.supportsNamedParameters())
			{
				String[] args = { "PreparedStatement.setArray" };

				throw this.exceptions.createExceptionWithArgsOnly(6003, args);
			}

			ParameterValue param = this.currentParams
					.inParameter(parameterIndex);
			if (param.sqlType != 2003)
			{
				param.sqlType = 2003;
				this.currentParams.described = true;

			}

			bindParameter(parameterIndex, x, 22, 2003, -1);
		}
	}

	/**
	 * Central binder for most setters. It checks the type with checkBulkSupport and records a type
	 * change in described. It then stores STRUCT values as the RowStruct's row, ARRAY values as
	 * the BaseArray's source, and anything else through setValue together with the scale.
	 */
	protected void bindParameter(int parameterIndex, Object value, int holderKind, int sqlType, int scale) throws SQLException
	{
		checkBulkSupport(sqlType);

		// A scale for DECIMAL (3) or NUMERIC (2) first converts the value to a BigDecimal at that
		// scale. setObject(1, "12.345", Types.NUMERIC, 2) therefore stores a BigDecimal with
		// holder kind 8 and scale -1, so the conversion is not repeated.
		if ((scale != -1) && ((sqlType == 3) || (sqlType == 2)))
		{
			value = this.connection.implConnection
					.createDataWithValue(holderKind, NullColumnType.INSTANCE, value)
					.toBigDecimal(scale, this.exceptions);

			holderKind = 8;
			scale = -1;
		}

		ParameterValue param = this.currentParams.inParameter(parameterIndex);

		if (param.sqlType != sqlType)
		{
			param.sqlType = sqlType;

			this.currentParams.described = true;
		}


		if (sqlType == 2002)
		{
			if (value == null)
			{
				param.setData((BaseData) null);
			}
			else
			{
				// Any other value raises error 6185 naming STRUCT; the ARRAY branch does the same
				// for values that are not BaseArray.
				if (!(value instanceof RowStruct))
				{
					String[] args = { "java.sql.Types.STRUCT" };

					throw this.exceptions.createExceptionWithArgsOnly(6185, args);
				}
				RowStruct struct = (RowStruct) value;
				param.setData(struct.getRow());
			}
		}
		else if (sqlType == 2003)
		{
			if (value == null)
			{
				param.setData((BaseData) null);
			}
			else
			{
				if (!(value instanceof BaseArray))
				{
					String[] args = { "java.sql.Types.ARRAY" };

					throw this.exceptions.createExceptionWithArgsOnly(6185, args);
				}
				BaseArray array = (BaseArray) value;

				param.setData(array.getSource());
			}

		}
		else
		{
			param.setValue(holderKind, value);

			param.scale = scale;
		}
	}

	/**
	 * Routes by value type in this order: NClob, SQLXML, a null with type NULL, then the internal
	 * type from BaseData.internalTypeFor, where 0 raises error 6069. LOBs not created on this
	 * connection are read as streams. scaleOrLength is both the scale for binding and the length
	 * for wrapped streams.
	 */
	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException
	{
		synchronized (this.lock)
		{
			if ((this.state == 4) || (this.connection.implConnection == null)
					|| (this.connection.implConnection.isolationLevel == 1))
			{

				throw this.exceptions.createException(6009);
			}

			targetSqlType = mapLegacyType(targetSqlType);
			int i;
			if ((x != null) && ((x instanceof NClob)))
			{
				// An NClobImpl from this connection is bound directly with holder kind 20; any
				// other NClob is read through its character stream.
				if (((x instanceof NClobImpl))
						&& (((NClobImpl) x).connection == this.connection))
				{

					bindParameter(parameterIndex, x, 20, targetSqlType, scaleOrLength);
				}
				else
				{
					Reader reader = ((NClob) x).getCharacterStream();
					// The length is cast to int, so lengths above Integer.MAX_VALUE wrap around.
					i = (int) ((NClob) x).length();
					setNCharacterStream(parameterIndex, reader, i);
				}
			}
			else if ((x != null) && ((x instanceof SQLXML)))
			{
				Reader reader;
				if ((x instanceof SqlXmlValue))
				{
					reader = ((SqlXmlValue) x).openReader();
				}
				else
				{
					reader = ((SQLXML) x).getCharacterStream();
				}
				Object limitedReader = null;
				if (reader != null)
				{
					// XML readers are wrapped with length -1 and checks disabled; a null reader is
					// bound as null.
					limitedReader = new LengthLimitedReader(
							reader, -1L, this.connection, this.exceptions);

					((LengthLimitedReader) limitedReader).disableChecks();
				}
				bindParameter(parameterIndex, limitedReader, 18, targetSqlType, scaleOrLength);
			}
			else {
				if ((x == null) && (targetSqlType == 0))
				{

					// A null with type NULL is bound as a null CHAR, as in setNull.
					bindParameter(parameterIndex, null, 10, 1, -1);
				}
				else
				{
					i = BaseData.internalTypeFor(x, targetSqlType);

					if (i == 0) {
						throw this.exceptions.createException(6069);
					}

					// Clob-kind values (20) not from this connection are streamed, as national
					// character data when the target type is a national type.
					if ((i == 20)
							&& (((!(x instanceof ClobImpl)) || (((ClobImpl) x).connection != this.connection))))
					{
						if (isNationalCharType(targetSqlType))
						{

							Reader reader = ((Clob) x).getCharacterStream();

							int k = (int) ((Clob) x).length();
							setNCharacterStream(parameterIndex, reader, k);
						}
						else
						{
							Reader reader = ((Clob) x).getCharacterStream();

							int k = (int) ((Clob) x).length();
							setCharacterStream(parameterIndex, reader, k);
						}
					}
					else if ((i == 19)
							&& (((!(x instanceof BlobImpl)) || (((BlobImpl) x).connection != this.connection))))
					{
						// Blob-kind values (19) not from this connection are streamed, with their
						// length cast to int.
						InputStream blobStream = ((Blob) x).getBinaryStream();

						int blobLength = (int) ((Blob) x).length();
						setBinaryStream(parameterIndex, blobStream, blobLength);
					}
					else {

						// Timestamps are wrapped without a calendar. Other values pass through
						// wrapStream, which changes only streams and readers.
						if (i == 13) {

							if (x != null)
								x = new TimestampValue((Timestamp) x, null);
						} else {
							x = wrapStream(x, scaleOrLength);
						}

						// For OTHER (1111), the bound type comes from
						// AbstractConnectionImpl.mapSqlType applied to the internal type.
						if (targetSqlType == 1111)
							bindParameter(parameterIndex, x, i,
									AbstractConnectionImpl.mapSqlType(i),
									scaleOrLength);
						else
							bindParameter(parameterIndex, x, i, targetSqlType, scaleOrLength);
					}
				}
			}
		}
	}

	/**
	 * Works like the four-argument overload without a scale, with these differences: OTHER defers
	 * to setObject(int, Object), an unknown type raises error 6033, and nulls of Clob or Blob kind
	 * are bound as null streams.
	 */
	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException
	{
		synchronized (this.lock)
		{
			if ((this.state == 4) || (this.connection.implConnection == null)
					|| (this.connection.implConnection.isolationLevel == 1))
			{

				throw this.exceptions.createException(6009);
			}

			targetSqlType = mapLegacyType(targetSqlType);
			int i;
			if ((x != null) && ((x instanceof NClob)))
			{
				if (((x instanceof NClobImpl))
						&& (((NClobImpl) x).connection == this.connection))
				{

					bindParameter(parameterIndex, x, 20, targetSqlType, -1);
				}
				else
				{
					Reader reader = ((NClob) x).getCharacterStream();
					i = (int) ((NClob) x).length();
					setNCharacterStream(parameterIndex, reader, i);
				}
			}
			else if ((x != null) && ((x instanceof SQLXML)))
			{
				Reader reader;
				if ((x instanceof SqlXmlValue))
				{
					reader = ((SqlXmlValue) x).openReader();
				}
				else
				{
					reader = ((SQLXML) x).getCharacterStream();
				}
				Object limitedReader = null;
				if (reader != null)
				{
					limitedReader = new LengthLimitedReader(
							reader, -1L, this.connection, this.exceptions);

					((LengthLimitedReader) limitedReader).disableChecks();
				}
				bindParameter(parameterIndex, limitedReader, 18, targetSqlType, -1);
			}
			else {
				if (targetSqlType == 1111)
				{
					setObject(parameterIndex, x);


				}
				else if ((x == null) && (targetSqlType == 0))
				{

					bindParameter(parameterIndex, null, 10, 1, -1);
				}
				else
				{
					i = BaseData.internalTypeFor(x, targetSqlType);

					if (i == 0) {
						throw this.exceptions.createException(6033);
					}

					if ((i == 20)
							&& (((!(x instanceof ClobImpl)) || (((ClobImpl) x).connection != this.connection))))
					{
						// A null passes the instanceof test above, so it arrives here and is bound
						// as a null character stream.
						if (x == null)
						{
							setCharacterStream(parameterIndex, (Reader) null, 0);
						}
						else if (isNationalCharType(targetSqlType))
						{
							Reader reader = ((Clob) x).getCharacterStream();

							int k = (int) ((Clob) x).length();
							setNCharacterStream(parameterIndex, reader, k);
						}
						else
						{
							Reader reader = ((Clob) x).getCharacterStream();
							int k = (int) ((Clob) x).length();
							setCharacterStream(parameterIndex, reader, k);
						}

					}
					else if ((i == 19)
							&& (((!(x instanceof BlobImpl)) || (((BlobImpl) x).connection != this.connection))))
					{
						if (x == null)
						{
							setBinaryStream(parameterIndex, (InputStream) null, 0);
						}
						else
						{
							InputStream blobStream = ((Blob) x).getBinaryStream();

							int blobLength = (int) ((Blob) x).length();
							setBinaryStream(parameterIndex, blobStream, blobLength);
						}
					}
					else {

						if (i == 13) {

							if (x != null)
								x = new TimestampValue((Timestamp) x, null);
						} else {
							x = wrapStream(x, -1L);
						}
						bindParameter(parameterIndex, x, i, targetSqlType, -1);
					}
				}
			}
		}
	}

	/**
	 * Infers the type from the value with BaseData.internalTypeOf, where 0 raises error 6033.
	 * NClob binds as NCLOB (2011), SQLXML as SQLXML (2009), and other values with the type that
	 * AbstractConnectionImpl.mapSqlType gives for the internal kind.
	 */
	@Override
	public void setObject(int parameterIndex, Object x) throws SQLException
	{
		synchronized (this.lock)
		{
			if ((this.state == 4) || (this.connection.implConnection == null)
					|| (this.connection.implConnection.isolationLevel == 1))
			{

				throw this.exceptions.createException(6009);
			}

			int i;
			if ((x != null) && ((x instanceof NClob)))
			{
				if (((x instanceof NClobImpl))
						&& (((NClobImpl) x).connection == this.connection))
				{

					bindParameter(parameterIndex, x, 20, 2011, -1);
				}
				else
				{
					Reader reader = ((NClob) x).getCharacterStream();
					i = (int) ((NClob) x).length();
					setNCharacterStream(parameterIndex, reader, i);
				}
			}
			else if ((x != null) && ((x instanceof SQLXML)))
			{
				Reader reader;
				if ((x instanceof SqlXmlValue))
				{
					reader = ((SqlXmlValue) x).openReader();
				}
				else
				{
					reader = ((SQLXML) x).getCharacterStream();
				}
				Object limitedReader = null;
				if (reader != null)
				{
					limitedReader = new LengthLimitedReader(
							reader, -1L, this.connection, this.exceptions);

					((LengthLimitedReader) limitedReader).disableChecks();
				}
				bindParameter(parameterIndex, limitedReader, 18, 2009, -1);
			}
			else
			{
				i = BaseData.internalTypeOf(x);

				if (i == 0) {
					throw this.exceptions.createException(6033);
				}

				if ((i == 20)
						&& (((!(x instanceof ClobImpl)) || (((ClobImpl) x).connection != this.connection))))
				{
					// A ClobImpl from another connection is read through its stream. Any other
					// Clob-kind value is treated as a ClobBase and first wrapped in a ClobImpl for
					// this connection.
					if ((x instanceof ClobImpl))
					{
						Reader reader = ((Clob) x).getCharacterStream();

						int k = (int) ((Clob) x).length();
						setCharacterStream(parameterIndex, reader, k);
					}
					else
					{
						ClobImpl clob = new ClobImpl(
								(ClobBase) x, this.connection, this.exceptions);
						Reader reader = clob.getCharacterStream();
						int k = (int) ((ClobBase) x).getLength();
						setCharacterStream(parameterIndex, reader, k);
					}
				}
				else if ((i == 19)
						&& (((!(x instanceof BlobImpl)) || (((BlobImpl) x).connection != this.connection))))
				{
					// Makes the same choice for Blob-kind values, using LobStorage and BlobImpl.
					if ((x instanceof BlobImpl))
					{
						InputStream blobStream = ((Blob) x).getBinaryStream();

						int blobLength = (int) ((Blob) x).length();
						setBinaryStream(parameterIndex, blobStream, blobLength);
					}
					else
					{
						BlobImpl blob = new BlobImpl(
								(LobStorage) x, this.connection, this.exceptions);
						InputStream blobStream = blob.getBinaryStream();
						int blobLength = (int) ((LobStorage) x).getLength();
						setBinaryStream(parameterIndex, blobStream, blobLength);
					}
				}
				else
				{
					if (i == 13) {
						x = new TimestampValue((Timestamp) x, null);
					} else {
						x = wrapStream(x, -1L);
					}

					bindParameter(parameterIndex, x, i,
							AbstractConnectionImpl.mapSqlType(i), -1);
				}
			}
		}
	}

	/**
	 * Same guard and state change as executeQuery, then returns the result of runExecution.
	 */
	@Override
	public boolean execute() throws SQLException
	{
		synchronized (this.lock)
		{
			if ((this.state == 4) || (this.connection.implConnection == null)
					|| (this.connection.implConnection.isolationLevel == 1))
			{

				throw this.exceptions.createException(6009);
			}

			transitionTo(2);
			return super.runExecution();
		}
	}

	@Override
	public boolean execute(String sql) throws SQLException
	{
		String[] args = { "execute(String sql)" };
		throw this.exceptions.createExceptionWithArgsOnly(6011, args);
	}

	@Override
	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException
	{
		String[] args = {
				"execute(String sql, int autoGeneratedKeys)"
			};
		throw this.exceptions.createExceptionWithArgsOnly(6011, args);
	}

	/**
	 * Has two modes. With addingBatch set, currentParams fills slot 0 and batchCount becomes 1.
	 * Otherwise, after the bulk load license check, currentParams is stored at slot batchCount and
	 * a list built from it becomes the new currentParams. Values therefore carry over to the next
	 * row, while later setters leave the stored row unchanged.
	 */
	@Override
	public void addBatch() throws SQLException
	{
		synchronized (this.lock)
		{
			if ((this.state == 4) || (this.connection.implConnection == null)
					|| (this.connection.implConnection.isolationLevel == 1))
			{

				throw this.exceptions.createException(6009);
			}
			if ( this.addingBatch ) {
				if (this.batches.size() == 0)
					this.batches.add(this.currentParams);
				else
					this.batches.setElementAt(this.currentParams, 0);
				this.batchCount = 1;
			}
			else
			{
				// Error 6172 is raised when the delegate is in bulk load mode, or when bulk load
				// is enabled and the query type is 4, unless licenseExpired is set or
				// LicenseChecker reports unlimited bulk load.
				if (((this.delegate.isBulkLoad()) || ((this.connection
						.getEnableBulkLoad()) && (this.delegate.getQuery()
						.getType() == 4))) && (!this.connection.licenseExpired)
						&& (!LicenseChecker.isBulkLoadUnlimited()))
				{

					throw this.exceptions.createException(6172);
				}
				ParameterList params;
				// Appends when no slot is left; otherwise recycles the list an earlier batch left
				// in the slot. After a batch of 3 is cleared, the next addBatch finds slot 0
				// occupied, copies currentParams into the old list, makes that list current and
				// stores currentParams in slot 0.
				if (this.batches.size() <= this.batchCount)
				{
					this.batches.add(this.currentParams);
					params = new ParameterList(
							this.currentParams, this.exceptions, this.connection);

				}
				else {

					params = (ParameterList) this.batches
							.get(this.batchCount);
					// If the slot already holds currentParams itself, reusing it would make the
					// stored row and the current list the same object, so a new list is built
					// instead.
					if (params == this.currentParams)
						params = new ParameterList(
								this.currentParams, this.exceptions, this.connection);
					else
						params.copyFrom(this.currentParams, this.exceptions, this.connection);
					this.batches.setElementAt(this.currentParams, this.batchCount);
				}
				this.currentParams = params;
				this.batchCount += 1;
			}
		}
	}

	@Override
	public void addBatch(String sql) throws SQLException
	{
		String[] args = { "addBatch(String sql)" };
		throw this.exceptions.createExceptionWithArgsOnly(6011, args);
	}

	/**
	 * Only the count is reset; the lists stay in batches for addBatch to recycle.
	 */
	@Override
	void clearPendingBatch() throws SQLException
	{
		this.batchCount = 0;
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader x, int length) throws SQLException
	{
		synchronized (this.lock)
		{
			setCharacterStream(parameterIndex, x, (long) length);
		}
	}

	/**
	 * Always raises error 6003 naming the method.
	 */
	@Override
	public void setRef(int parameterIndex, Ref x) throws SQLException
	{
		String[] args = { "PreparedStatement.setRef" };

		throw this.exceptions.createExceptionWithArgsOnly(6003, args);
	}

	/**
	 * A null, or a BlobImpl from this connection, is bound directly as BLOB (2004). Any other Blob
	 * is streamed with its full length through setBinaryStream.
	 */
	@Override
	public void setBlob(int parameterIndex, Blob x) throws SQLException
	{
		synchronized (this.lock)
		{
			if ((this.state == 4) || (this.connection.implConnection == null)
					|| (this.connection.implConnection.isolationLevel == 1))
			{

				throw this.exceptions.createException(6009);
			}

			if ((x == null)
					|| (((x instanceof BlobImpl)) && (((BlobImpl) x).connection == this.connection)))
			{

				bindParameter(parameterIndex, x, 19, 2004, -1);
			}
			else
			{
				setBinaryStream(parameterIndex, x.getBinaryStream(), x.length());
			}
		}
	}

	/**
	 * Makes the same choice as setBlob, using ClobImpl and CLOB (2005); in the streamed case the
	 * length is cast to int.
	 */
	@Override
	public void setClob(int parameterIndex, Clob x) throws SQLException
	{
		synchronized (this.lock)
		{
			if ((this.state == 4) || (this.connection.implConnection == null)
					|| (this.connection.implConnection.isolationLevel == 1))
			{

				throw this.exceptions.createException(6009);
			}

			if ((x == null)
					|| (((x instanceof ClobImpl)) && (((ClobImpl) x).connection == this.connection)))
			{

				bindParameter(parameterIndex, x, 20, 2005, -1);
			}
			else
			{
				setCharacterStream(parameterIndex, x.getCharacterStream(), (int) x.length());
			}
		}
	}

	/**
	 * Describes the result columns first and returns null when there are none.
	 */
	@Override
	public ResultSetMetaData getMetaData() throws SQLException
	{
		synchronized (this.lock)
		{
			if ((this.state == 4) || (this.connection.implConnection == null)
					|| (this.connection.implConnection.isolationLevel == 1))
			{

				throw this.exceptions.createException(6009);
			}

			describeResultColumns();

			if (this.resultColumns == null)
			{
				return null;
			}

			return DriverFactory.creator.createResultSetMetaData(this, this.exceptions);
		}
	}

	/**
	 * Builds a Timestamp from the Date's milliseconds and wraps it with the calendar. It is bound
	 * with holder kind 13 but type DATE (91), and the caller's Date object itself is not kept.
	 */
	@Override
	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException
	{
		synchronized (this.lock)
		{
			if ((this.state == 4) || (this.connection.implConnection == null)
					|| (this.connection.implConnection.isolationLevel == 1))
			{

				throw this.exceptions.createException(6009);
			}

			if (x == null)
			{
				bindParameter(parameterIndex, null, 13, 
						91, -1);
			}
			else {
				Timestamp timestamp = new Timestamp(x.getTime());

				bindParameter(parameterIndex, new TimestampValue(timestamp, cal), 13, 91, -1);

			}
		}
	}

	/**
	 * BaseData.adjustForCalendar applies the calendar before the value is bound as TIME (92).
	 */
	@Override
	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException
	{
		synchronized (this.lock)
		{
			if ((this.state == 4) || (this.connection.implConnection == null)
					|| (this.connection.implConnection.isolationLevel == 1))
			{

				throw this.exceptions.createException(6009);
			}

			Time time = BaseData.adjustForCalendar(x, cal, true);

			bindParameter(parameterIndex, time, 12, 92, -1);
		}
	}

	/**
	 * Works like setTimestamp without a calendar, except that the calendar travels inside the
	 * TimestampValue.
	 */
	@Override
	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException
	{
		synchronized (this.lock)
		{
			if ((this.state == 4) || (this.connection.implConnection == null)
					|| (this.connection.implConnection.isolationLevel == 1))
			{

				throw this.exceptions.createException(6009);
			}

			if (x == null)
				bindParameter(parameterIndex, null, 13, 93, 
						-1);
			else
				bindParameter(parameterIndex, new TimestampValue(x, cal), 13, 93, -1);
		}
	}

	/**
	 * Same as setNull(int, int), then records typeName on the slot. inParams is 0-based, so
	 * parameter 1 is element 0.
	 */
	@Override
	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException
	{
		synchronized (this.lock)
		{
			if ((this.state == 4) || (this.connection.implConnection == null)
					|| (this.connection.implConnection.isolationLevel == 1))
			{

				throw this.exceptions.createException(6009);
			}

			sqlType = mapLegacyType(sqlType);
			if ((sqlType == 0) || (sqlType == 1111))
			{

				bindParameter(parameterIndex, null, 10, 1, -1);
			}
			else
				bindParameter(parameterIndex, null, BaseData
						.toInternalType(sqlType),
						sqlType, -1);
			this.currentParams.inParams[(parameterIndex - 1)].typeName = typeName;
		}
	}

	/**
	 * Wraps an InputStream or a Reader in its length-limited class with checks disabled and
	 * returns any other value unchanged. Callers pass -1 when no length is known.
	 */
	final Object wrapStream(Object value, long length)
	{
		if ((value instanceof InputStream))
		{
			LengthLimitedStream limitedStream = new LengthLimitedStream(
					(InputStream) value, length, this.connection, this.exceptions);

			limitedStream.disableChecks();

			value = limitedStream;
		}
		else if ((value instanceof Reader))
		{
			LengthLimitedReader limitedReader = new LengthLimitedReader(
					(Reader) value, length, this.connection, this.exceptions);

			limitedReader.disableChecks();

			value = limitedReader;
		}

		return value;
	}

	/**
	 * Always raises error 6003 naming the method.
	 */
	@Override
	public void setURL(int parameterIndex, URL x) throws SQLException
	{
		String[] args = { "PreparedStatement.setURL" };

		throw this.exceptions.createExceptionWithArgsOnly(6003, args);
	}

	/**
	 * Loads the parameter descriptions first, so the returned metadata reflects them.
	 */
	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException
	{
		synchronized (this.lock)
		{
			if ((this.state == 4) || (this.connection.implConnection == null)
					|| (this.connection.implConnection.isolationLevel == 1))
			{

				throw this.exceptions.createException(6009);
			}

			loadParameterMetadata();

			return ParameterMetaDataFactory.create(this.currentParams);
		}
	}

	/**
	 * The description runs once, and only when there are parameters. The delegate is asked first;
	 * if that leaves no descriptions, query type 1 uses probe queries and any other type uses
	 * table column metadata. Afterwards, if the first queued row has no descriptions, every live
	 * row gets the streams array of currentParams.
	 */
	public final void loadParameterMetadata() throws SQLException
	{
		if ((!this.parameterMetadataLoaded) && (this.currentParams.count() > 0))
		{

			this.delegate.describeParameters(this.currentParams);
			if (!this.currentParams.hasStreams())
			{
				if (this.delegate.currentQuery.getType() == 1)
					describeParamTypes(this.currentParams);
				else
					describeTableColumns(this.currentParams);
			}
			this.parameterMetadataLoaded = true;
		}

		// The array reference is shared, not copied, so all rows point at one set of descriptions.
		if ((this.batchCount > 0)
				&& (((ParameterList) this.batches.elementAt(0)).streams == null))
		{

			for (int i = 0; i < this.batchCount; i++) {
				((ParameterList) this.batches.elementAt(i)).streams = this.currentParams.streams;
			}
		}
	}

	/**
	 * Leaves the tokenizer on the token that closes the literal, so the caller's next nextToken
	 * call reads past it.
	 */
	void skipQuotedToken(SqlTokenizer tokenizer)
	{
		String str = tokenizer.getTokenValue();

		// When the current token opens a single quote but does not close it, tokens are consumed
		// until one ends with a quote. A literal split by spaces or delimiters is then treated as
		// one value. Null tokens are skipped, and an unterminated literal stops at end of input.
		if ((str == null) || (str.charAt(0) != '\'')
				|| (str.charAt(str.length() - 1) == '\'')) {
			return;
		}
		for (tokenizer.nextToken(); tokenizer.getTokenType() != -1 && (tokenizer.getTokenValue() == null || 
				tokenizer.getTokenValue().charAt(tokenizer.getTokenValue().length() - 1) != '\'')
				; tokenizer.nextToken());
	}

	// Parses an INSERT, UPDATE or DELETE statement for its target table and columns; null if not understood
	protected ParsedStatement parseInsert(String sql)
	{
		// i is the parser state: it starts at 0, 1 means rejected and 2 means accepted, and the
		// loop ends on either of the last two. j holds the current token type and m the previous
		// one.
		int i = 0;
		int paramMarkCount = 0;
		SqlTokenizer tokenizer = null;
		ParsedStatement parsed = new ParsedStatement();
		int k = 0;
		int j = -2;
		String str = null;
		try
		{
			str = this.connection.getMetaData().getIdentifierQuoteString();
			tokenizer = new SqlTokenizer(sql, str);
		}
		catch (Exception e)
		{
			return null;
		}

		while ((i != 2) && (i != 1))
		{
			int m = j;
			j = tokenizer.nextToken();

			switch (i)
			{
			// INSERT goes to 3, which needs INTO, and DELETE goes to 13, which needs FROM. UPDATE
			// goes straight to reading the table name, and any other first token rejects.
			case 0:
				switch (j)
				{
				case 0:
					i = 3;
					break;
				case 15:
					i = 13;
					break;
				case 1:
					i = 5;
					break;
				default:
					i = 1;
				}

				break;
			// In these states the next plain token is the table name, after which state 12 reads
			// the clause. After INSERT INTO, a token "table" is skipped, so INSERT INTO TABLE t
			// still names t.
			case 5:
			case 6:
			case 14:
				switch (j)
				{
				case 14:
					if ((6 == i) && (tokenizer.getTokenValue().equalsIgnoreCase("table"))) {
						continue;
					}
					parsed.tableName = tokenizer.getTokenValue();
					i = 12;
					break;
				default:
					i = 1;
					break;
				}
				break;
			// After the table name: WITH expects a parenthesized part that is skipped, "(" starts
			// a column list, VALUES reads the values, and WHERE and SET collect column names.
			case 12:
				switch (j)
				{
				case 17:
					i = 15;
					break;
				case 8:
					i = 4;
					break;
				case 5:
					i = 8;
					break;
				case 2:
					i = 9;
					break;
				case 3:
					i = 7;
					break;
				default:
					i = 1;
				}

				break;
			// In a column list, names are collected, commas are ignored, and ")" returns to state
			// 12.
			case 4:
				switch (j)
				{
				case 14:
					parsed.columnNames.add(tokenizer.getTokenValue());
					break;
				case 9:
					i = 12;
					break;
				case 10:
					break;
				default:
					i = 1;
				}

				break;
			// Tracks the nesting depth k, so ")" returns to state 12 only when it closes the
			// opening parenthesis; each nested pair raises k and then lowers it.
			case 16:
				if (j == 8)
				{
					k++;
				}
				else if (j == 9) {
					if (k > 0)
						k--;
					else {
						i = 12;
					}
				}
				break;
			// In WHERE and SET, a plain token after an operator or after another plain token is a
			// value, not a column. For UPDATE t SET a = ?, b = 'x' WHERE c = ?, the literal after
			// "b =" is skipped, WHERE moves to state 9, b is removed, and the result lists a and
			// c.
			case 9:
			case 7:
				switch (j)
				{
				case 14:
					if ((m == 12) || (m == 14))
					{
						skipQuotedToken(tokenizer);

						j = tokenizer.nextToken();
						while (j == 14) {
							j = tokenizer.nextToken();
						}
						if (j == -1)
							i = 2;
						else if (j == 2) {
							i = 9;
						}
						parsed.columnNames.remove(parsed.columnNames.size() - 1);
					}
					else {
						parsed.columnNames.add(tokenizer.getTokenValue());
					}
					break;
				case -1:
					i = 2;
					break;
				// In WHERE, another WHERE or a comma rejects; in SET, both are ignored.
				case 2:
				case 10:
					if (i == 9) {
						i = 1;
					}
					break;
				case 8:
				case 9:
				case 11:
				case 12:
				case 13:
					break;
				default:
					i = 1;
				}

				break;

			// WITH must be followed by "(".
			case 15:
				if (j == 8) {
					i = 16;
				}
				else
					i = 1;
				break;
			// DELETE needs FROM before the table name.
			case 13:
				switch (j)
				{
				case 16:
					i = 14;
					break;
				default:
					i = 1;
				}

				break;
			// In a VALUES list, each "?" is counted and each plain token is a literal whose
			// position is flagged in specifiedColumns. For VALUES (?, 'a b', ?), the first "?"
			// counts 1, the literal (which the tokenizer splits at the space) is skipped up to the
			// next comma and flags position 1, and ")" accepts.
			case 8:
				switch (j)
				{
				case 11:
					paramMarkCount++;
					break;
				case 8:
					break;
				case 9:
					i = 2;
					break;
				case 10:
					break;
				case 14:
					skipQuotedToken(tokenizer);

					// Everything up to the next comma or ")" belongs to the literal, and a ")"
					// also ends the statement.
					for (j = tokenizer.nextToken(); (j != 10) && (j != 9); j = tokenizer.nextToken());
					if (j == 9)
						i = 2;
					int l = paramMarkCount + parsed.explicitColumnCount;
					// When the flag array is full, it grows to twice the needed position; position
					// 100 in the initial 100-slot array grows it to 200.
					if (l >= parsed.specifiedColumns.length)
					{
						boolean[] grown = new boolean[l * 2];

						System.arraycopy(parsed.specifiedColumns, 0, grown, 0,
								parsed.specifiedColumns.length);

						parsed.specifiedColumns = grown;
					}
					parsed.specifiedColumns[l] = true;
					parsed.explicitColumnCount += 1;
					break;

				default:
					i = 1;
				}

				break;
			// INSERT must be followed by INTO.
			case 3:
				switch (j)
				{
				case 4:
					i = 6;
					break;
				default:
					i = 1;
				}

				break;
			case 1:
			case 2:
			case 10:
			}
		}
		if ((1 == i) || (null == parsed)) {
			return null;
		}
		return parsed;
	}

	/**
	 * Gets parameter descriptions from the target table by running SELECT of the parsed columns
	 * (or *) FROM the table WHERE 0=1, which returns column metadata without rows. Any exception,
	 * or a column count that does not match, leaves the parameters undescribed, and the helper
	 * statement is closed in finally.
	 */
	private void describeTableColumns(ParameterList parameters) throws SQLException
	{
		String str = this.delegate.sqlText != null ? this.delegate.sqlText : this.delegate.currentQuery
				.getSql();

		ParsedStatement parsed = parseInsert(str);

		if (parsed == null)
		{
			return;
		}

		StringBuilder selectSql = new StringBuilder("SELECT ");

		int i = parsed.columnNames.size();

		if (i > 0)
		{
			for (int col = 0; col < i; col++)
			{
				if (col != 0)
					selectSql.append(", ");
				selectSql.append((String)parsed.columnNames.get(col));
			}
		}
		else {
			selectSql.append("* ");
		}

		selectSql.append(" FROM ");
		selectSql.append(parsed.tableName);
		selectSql.append(" WHERE 0=1");

		BaseStatement statement = null;
		try
		{
			statement = DriverFactory.creator.createStatement(this.connection, 1003, 1007, this.connection.implConnection
					.getCurrentHoldability());

			ResultSet rs = statement
					.executeQuery(selectSql.toString());

			ResultMeta meta = (ResultMeta)rs.getMetaData();

			int j = meta.getColumnCount();
			boolean hasAutoIncrement = false;

			// The number of columns must equal the parameters plus the literal values, or exceed
			// that by one when the table has an auto-increment column.
			if (j != parameters.count() + parsed.explicitColumnCount)
			{

				hasAutoIncrement = hasAutoIncrementColumn(meta, j);

				if (j != parameters.count() + parsed.explicitColumnCount + (hasAutoIncrement ? 1 : 0))
				{

					rs.close();
					return;
				}
			}
			// Example: for INSERT INTO t (a, b, c) VALUES (?, 'x', ?), column 2 is flagged, so
			// column 1 describes slot 0 and column 3 describes slot 1.
			int k = parsed.specifiedColumns.length;
			int m = 0;
			// Literal columns and the auto-increment column are skipped. m counts the columns
			// skipped so far, so column n maps to parameter slot n - m - 1.
			for (int n = 1; n <= j; n++) {
				if ((n <= k) && (parsed.specifiedColumns[(n - 1)])) {
					m++;
				}
				else if ((!hasAutoIncrement) || (!meta.isAutoIncrement(n)))
				{
					ParameterData data = new ParameterData();
					data.typeName = meta.getColumnTypeName(n);
					data.setType(meta.getColumnType(n));
					data.mode = 0;
					data.nullable = meta.isNullable(n);
					data.precision = meta.getPrecision(n);
					data.scale = meta.getScale(n);
					data.className = meta.getColumnClassName(n);
					data.signed = meta.isSigned(n);
					data.transliterator = meta.getTransliterator(n);
					parameters.setStream(n - m - 1, data);
				}
				else {
					m++;
				}
			}
			rs.close();
		} catch (Exception e) {
		} finally {
			if (statement != null)
				statement.close();
		}
	}

	/**
	 * Returns true at the first column from 1 to columnCount that is auto-increment.
	 */
	private boolean hasAutoIncrementColumn(ResultMeta meta, int columnCount) throws SQLException
	{
		for (int i = 1; i <= columnCount; i++)
		{
			if (meta.isAutoIncrement(i))
			{
				return true;
			}

		}

		return false;
	}

	/**
	 * Describes each parameter from the candidate probe queries that getClauses returns, one list
	 * per parameter; if the number of lists differs from the parameter count, nothing is
	 * described. For each parameter, a probe that fails to prepare is skipped, and the first one
	 * whose metadata has exactly one column wins. Any SQLException ends the whole description
	 * silently.
	 */
	private void describeParamTypes(ParameterList parameters)
	{
		try
		{
			QueryStatement query = new QueryStatement(this.delegate.currentQuery, 12);

			GrowableArray clauses = query.getClauses();

			if (clauses == null)
				return;
			int i = clauses.size();

			if (i != query.getParameterCount())
			{
				return;
			}
			for (int n = 0; n < i; n++)
			{
				GrowableArray candidates = (GrowableArray)clauses
						.elementAt(n);

				int candidateCount = candidates.size();
				boolean described = false;
				boolean charish = false;
				boolean hasCharacterType = false;

				for (int c = 0; c < candidateCount; c++)
				{
					String probeQuery = (String)candidates.get(c);

					// The "charish" marker counts only when it comes before the first successful
					// probe, because a success ends the candidate loop.
					if (probeQuery.equals("charish"))
					{
						charish = true;
					}
					else
					{
						Object probeStatement = null;
						try
						{
							probeStatement = this.connection.prepareStatement(probeQuery);
						} catch (Exception e) {
							continue;
						}
						ResultSetMetaData probeMeta = ((PreparedStatement)probeStatement)
								.getMetaData();

						if ((probeMeta == null) || 
								(probeMeta.getColumnCount() != 1))
						{
							continue;
						}

						ParameterData data = new ParameterData();
						data.typeName = probeMeta.getColumnTypeName(1);
						data.setType(probeMeta.getColumnType(1));
						data.mode = 0;
						data.nullable = probeMeta.isNullable(1);
						data.precision = probeMeta.getPrecision(1);
						data.scale = probeMeta.getScale(1);
						data.className = probeMeta.getColumnClassName(1);
						data.signed = probeMeta.isSigned(1);

						parameters.setStream(n, data);

						// These codes count as character types; when one is found, the charish
						// fallback below is skipped.
						if ((data.sqlType == 12) || 
								(data.sqlType == -9) || 
								(data.sqlType == 1) || 
								(data.sqlType == -8) || 
								(data.sqlType == -15))
						{


							hasCharacterType = true;
						}

						((PreparedStatement)probeStatement).close();
						described = true;
						break;
					}
				}

				// The fallback picks, from getTypeInfo, the VARCHAR (12) or NVARCHAR (-9) type
				// with the largest precision. With rows at 8000 and 4000 the 8000 row wins, and on
				// a tie the earlier row is kept.
				if ((charish) && (!hasCharacterType))
				{
					ResultSet typeInfo = this.connection.getMetaData().getTypeInfo();

					ParameterData data = null;

					int maxPrecision = 0;

					while (typeInfo.next())
					{
						String str = typeInfo.getString(1);
						int dataType = typeInfo.getInt(2);

						if ((dataType != 12) && (dataType != -9))
						{
							continue;
						}

						int precision = typeInfo.getInt(3);

						if (precision <= maxPrecision)
						{
							continue;
						}

						maxPrecision = precision;

						if (data == null)
							data = new ParameterData();
						data.typeName = str;
						data.setType(dataType);
						data.mode = 0;
						data.precision = precision;
						data.nullable = typeInfo.getInt(7);
						data.scale = typeInfo.getInt(15);
						data.className = "java.lang.String";
					}

					parameters.setStream(n, data);
					described = true;
				}
				// The first parameter left undescribed stops the loop, so the parameters after it
				// stay undescribed too.
				if (!described)
					return;
			}
		}
		catch (SQLException e)
		{
		}
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException
	{
		synchronized (this.lock)
		{
			setAsciiStream(parameterIndex, x, -1L);
		}
	}

	/**
	 * Binds as LONGVARCHAR (-1) with holder kind 15; a null stream is passed to bindParameter
	 * without a wrapper.
	 */
	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException
	{
		synchronized (this.lock)
		{
			if ((this.state == 4) || (this.connection.implConnection == null)
					|| (this.connection.implConnection.isolationLevel == 1))
			{

				throw this.exceptions.createException(6009);
			}

			if (x != null)
			{
				LengthLimitedStream limitedStream = new LengthLimitedStream(
						x, length, this.connection, this.exceptions);

				limitedStream.disableChecks();
				bindParameter(parameterIndex, limitedStream, 15, -1, -1);
			}
			else
			{
				bindParameter(parameterIndex, null, 15, -1, -1);
			}
		}
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException
	{
		synchronized (this.lock)
		{
			setBinaryStream(parameterIndex, x, -1L);
		}
	}

	/**
	 * Binds as LONGVARBINARY (-4) with holder kind 14. setBlob with a stream also lands here, so
	 * such values bind as LONGVARBINARY rather than BLOB.
	 */
	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException
	{
		synchronized (this.lock)
		{
			if ((this.state == 4) || (this.connection.implConnection == null)
					|| (this.connection.implConnection.isolationLevel == 1))
			{

				throw this.exceptions.createException(6009);
			}

			if (x != null)
			{
				LengthLimitedStream limitedStream = new LengthLimitedStream(
						x, length, this.connection, this.exceptions);

				limitedStream.disableChecks();
				bindParameter(parameterIndex, limitedStream, 14, -4, -1);
			}
			else
			{
				bindParameter(parameterIndex, null, 14, -4, -1);
			}
		}
	}

	@Override
	public void setBlob(int parameterIndex, InputStream x) throws SQLException
	{
		synchronized (this.lock)
		{
			setBinaryStream(parameterIndex, x, -1L);
		}
	}

	@Override
	public void setBlob(int parameterIndex, InputStream x, long length) throws SQLException
	{
		synchronized (this.lock)
		{
			setBinaryStream(parameterIndex, x, length);
		}
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader x) throws SQLException
	{
		synchronized (this.lock)
		{
			setCharacterStream(parameterIndex, x, -1L);
		}
	}

	/**
	 * Binds as LONGVARCHAR (-1) with holder kind 18; setClob with a Reader routes here.
	 */
	@Override
	public void setCharacterStream(int parameterIndex, Reader x, long length) throws SQLException
	{
		synchronized (this.lock)
		{
			if ((this.state == 4) || (this.connection.implConnection == null)
					|| (this.connection.implConnection.isolationLevel == 1))
			{

				throw this.exceptions.createException(6009);
			}

			if (x != null)
			{
				LengthLimitedReader limitedReader = new LengthLimitedReader(x, length, this.connection, this.exceptions);

				limitedReader.disableChecks();
				bindParameter(parameterIndex, limitedReader, 18, -1, -1);
			}
			else
			{
				bindParameter(parameterIndex, null, 18, -1, -1);
			}
		}
	}

	@Override
	public void setClob(int parameterIndex, Reader x) throws SQLException
	{
		synchronized (this.lock)
		{
			setCharacterStream(parameterIndex, x, -1L);
		}
	}

	@Override
	public void setClob(int parameterIndex, Reader x, long length) throws SQLException
	{
		synchronized (this.lock)
		{
			setCharacterStream(parameterIndex, x, length);
		}
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader x) throws SQLException
	{
		synchronized (this.lock)
		{
			setNCharacterStream(parameterIndex, x, -1L);
		}
	}

	/**
	 * Same as setCharacterStream but typed LONGNVARCHAR (-16). setNClob with a Reader, and NClobs
	 * not from this connection, route here.
	 */
	@Override
	public void setNCharacterStream(int parameterIndex, Reader x, long length) throws SQLException
	{
		synchronized (this.lock)
		{
			if ((this.state == 4) || (this.connection.implConnection == null)
					|| (this.connection.implConnection.isolationLevel == 1))
			{

				throw this.exceptions.createException(6009);
			}

			if (x != null)
			{
				LengthLimitedReader limitedReader = new LengthLimitedReader(x, length, this.connection, this.exceptions);

				limitedReader.disableChecks();
				bindParameter(parameterIndex, limitedReader, 18, -16, -1);
			}
			else
			{
				bindParameter(parameterIndex, null, 18, -16, -1);
			}
		}
	}

	@Override
	public void setNClob(int parameterIndex, Reader x) throws SQLException
	{
		synchronized (this.lock)
		{
			setNCharacterStream(parameterIndex, x, -1L);
		}
	}

	@Override
	public void setNClob(int parameterIndex, Reader x, long length) throws SQLException
	{
		synchronized (this.lock)
		{
			setNCharacterStream(parameterIndex, x, length);
		}
	}

	/**
	 * Mirrors setString, using NVARCHAR (-9).
	 */
	@Override
	public void setNString(int parameterIndex, String x) throws SQLException
	{
		synchronized (this.lock)
		{
			if ((this.state == 4) || (this.connection.implConnection == null)
					|| (this.connection.implConnection.isolationLevel == 1))
			{

				throw this.exceptions.createException(6009);
			}

			ParameterValue param = this.currentParams
					.inParameter(parameterIndex);

			if (param.sqlType != -9)
			{
				param.sqlType = -9;
				this.currentParams.described = true;
			}

			param.setValue(10, x);
		}
	}

	@Override
	public void enableReplayMode()
	{
		super.enableReplayMode();
	}

	@Override
	public void disableReplayMode()
	{
		super.disableReplayMode();
	}

	/**
	 * A null, or an NClobImpl from this connection, is bound as NCLOB (2011). Any other NClob is
	 * streamed with its length cast to int.
	 */
	@Override
	public void setNClob(int parameterIndex, NClob x) throws SQLException
	{
		synchronized (this.lock)
		{
			if ((this.state == 4) || (this.connection.implConnection == null)
					|| (this.connection.implConnection.isolationLevel == 1))
			{

				throw this.exceptions.createException(6009);
			}

			if ((x == null)
					|| (((x instanceof NClobImpl)) && (((NClobImpl) x).connection == this.connection)))
			{

				bindParameter(parameterIndex, x, 20, 2011, -1);
			}
			else
			{
				setNCharacterStream(parameterIndex, x.getCharacterStream(), (int) x.length());
			}
		}
	}

	/**
	 * Always raises error 6137 naming the method.
	 */
	@Override
	public void setRowId(int parameterIndex, RowId x) throws SQLException
	{
		String[] sqlStateParams = { "PreparedStatement.setRowId(int parameterIndex, RowId x)" };
		throw this.exceptions.createExceptionWithArgsOnly(6137, sqlStateParams);
	}

	/**
	 * SqlXmlValue instances are read through openReader and others through getCharacterStream. The
	 * reader is wrapped with no length and bound as SQLXML (2009).
	 */
	@Override
	public void setSQLXML(int parameterIndex, SQLXML sqlxml) throws SQLException
	{
		synchronized (this.lock)
		{
			if ((this.state == 4) || (this.connection.implConnection == null)
					|| (this.connection.implConnection.isolationLevel == 1))
			{

				throw this.exceptions.createException(6009);
			}
			if (sqlxml != null)
			{
				Reader reader;
				if ((sqlxml instanceof SqlXmlValue))
				{
					reader = ((SqlXmlValue) sqlxml).openReader();
				}
				else
				{
					reader = sqlxml.getCharacterStream();
				}
				Object limitedReader = null;
				if (reader != null)
				{
					limitedReader = new LengthLimitedReader(
							reader, -1L, this.connection, this.exceptions);

					((LengthLimitedReader) limitedReader).disableChecks();
				}
				bindParameter(parameterIndex, limitedReader, 18, 2009, -1);
			}
			else
			{
				bindParameter(parameterIndex, null, 18, 2009, -1);
			}
		}
	}

	@Override
	public boolean isWrapperFor(Class<?> parameterClass)
	{
		return SafeCast.canCast(parameterClass, this);
	}

	/**
	 * Throws SQLException with SQLSTATE HY000 when SafeCast gives null for the requested class.
	 */
	@Override
	public <T> T unwrap(Class<T> parameterClass) throws SQLException
	{
		T x = SafeCast.castOrNull(parameterClass, this);
		if(x==null)
		{
			throw new SQLException("Cannot unwrap object to class " + parameterClass.getCanonicalName(), "HY000");
		}
		return x;
	}

	/**
	 * Splits SQL into keyword, punctuation and plain tokens for parseInsert. Each nextToken call
	 * returns the type and leaves the text in value, and punctuation tokens have no text. Only the
	 * identifier quote character groups text, so single-quoted literals are split at spaces and
	 * delimiters, which is why skipQuotedToken exists.
	 */
	class SqlTokenizer
	{
		static final int TYPE_NONE = -2;
		static final int TYPE_END = -1;
		static final int TYPE_INSERT = 0;
		static final int TYPE_UPDATE = 1;
		static final int TYPE_WHERE = 2;
		static final int TYPE_SET = 3;
		static final int TYPE_INTO = 4;
		static final int TYPE_VALUES = 5;
		static final int TYPE_KIND_6 = 6;
		static final int TYPE_KIND_7 = 7;
		static final int TYPE_LEFT_PAREN = 8;
		static final int TYPE_RIGHT_PAREN = 9;
		static final int TYPE_COMMA = 10;
		static final int TYPE_PARAM_MARK = 11;
		static final int TYPE_OPERATOR = 12;
		static final int TYPE_LOGICAL = 13;
		static final int TYPE_UNKNOWN = 14;
		static final int TYPE_DELETE = 15;
		static final int TYPE_FROM = 16;
		static final int TYPE_WITH = 17;

		private static final int STATE_START = 0;
		private static final int STATE_IN_TOKEN = 1;
		private static final int STATE_END = 2;

		private String sql = null;
		private String identifierQuote = null;
		/**
		 * Read position. It is never reset, so one tokenizer walks its string only once.
		 */
		private int pos = 0;
		private StringBuilder tokenBuffer = new StringBuilder();
		private String value = null;
		private int type = -2;

		SqlTokenizer(String aSql, String aIdentifierQuote)
		{
			this.sql = aSql;
			this.identifierQuote = aIdentifierQuote;
		}

		/**
		 * Example: "INSERT INTO t(a)" gives INSERT, INTO, a plain "t", "(", a plain "a" and ")",
		 * then TYPE_END.
		 */
		int nextToken() {
			this.value = null;
			this.tokenBuffer.setLength(0);
			this.type = TYPE_NONE;

			int state = STATE_START;
			int atEnd = 0;
			char ch = '\000';
			int isInQuote = 0;
			do
			{
				// Past the end, atEnd stays set and ch keeps its last value, which is why each
				// state checks atEnd before reading ch.
				if (this.pos == this.sql.length()) {
					atEnd = 1;
				}
				else {
					ch = this.sql.charAt(this.pos++);
				}
				switch (state) {
				case STATE_START:
					if (atEnd != 0) {
						state = STATE_END;
						this.type = TYPE_END;
					}
					else if (ch == this.identifierQuote.charAt(0)) {
						// A token opened by the identifier quote runs to the next quote, keeps
						// both quotes, and is typed TYPE_UNKNOWN.
						this.tokenBuffer.append(ch);
						state = STATE_IN_TOKEN;
						isInQuote = 1;
					} else if (!isWhitespace(ch)) {
						if (ch == '('){
							state = STATE_END;
							this.type = TYPE_LEFT_PAREN;
						} else if (ch == ')') {
							state = STATE_END;
							this.type = TYPE_RIGHT_PAREN;
						} else if (ch == ',') {
							state = STATE_END;
							this.type = TYPE_COMMA;
						} else if (ch == '?') {
							state = STATE_END;
							this.type = TYPE_PARAM_MARK;
						} else if ((ch == '=') || (ch == '<') || (ch == '>')) {
							state = STATE_END;
							this.type = TYPE_OPERATOR;
						}
						else
						{
							this.tokenBuffer.append(ch);
							state = STATE_IN_TOKEN;
						}
					} break;
				case STATE_IN_TOKEN:
					if (atEnd != 0) {
						state = STATE_END;
					}
					else if (isInQuote != 0) {
						this.tokenBuffer.append(ch);
						if (ch == this.identifierQuote.charAt(0)) {
							this.value = this.tokenBuffer.toString();
							isInQuote = 0;
							this.type = TYPE_UNKNOWN;
							state = STATE_END;
						}
					} else if ((!isWhitespace(ch)) && 
							(ch != '(') && (ch != ')') && (ch != ',') && 
							(ch != '?') && (ch != '=') && 
							(ch != '<') && (ch != '>')) {
						this.tokenBuffer.append(ch);
					} else {
						// Stepping back leaves the delimiter to be read as its own token on the
						// next call.
						state = STATE_END;
						this.pos -= 1;
						// Keywords match case-insensitively on the lowered text, and value is then
						// reset to the original spelling.
						this.value = this.tokenBuffer.toString().toLowerCase();
						if (this.value.equals("insert")) {
							this.type = TYPE_INSERT;
						} else if (this.value.equals("update")) {
							this.type = TYPE_UPDATE;
						} else if (this.value.equals("where")) {
							this.type = TYPE_WHERE;
						} else if (this.value.equals("set")) {
							this.type = TYPE_SET;
						} else if (this.value.equals("into")) {
							this.type = TYPE_INTO;
						} else if (this.value.equals("values")) {
							this.type = TYPE_VALUES;
						} else if (this.value.equals("and")) {
							this.type = TYPE_LOGICAL;
						} else if (this.value.equals("or")) {
							this.type = TYPE_LOGICAL;
						} else if (this.value.equals("delete")) {
							this.type = TYPE_DELETE;
						} else if (this.value.equals("from")) {
							this.type = TYPE_FROM;
						} else if (this.value.equals("with")) {
							this.type = TYPE_WITH;
						}
						else
						{
							this.type = TYPE_UNKNOWN;
						}
						this.value = this.tokenBuffer.toString();
					}
					break;
				case STATE_END:
				}
			}
			while (state != STATE_END);
			return this.type;
		}

		String getTokenValue() {
			return this.value;
		}

		int getTokenType() {
			return this.type;
		}

		/**
		 * Every character up to and including the space counts as whitespace, except NUL.
		 */
		private boolean isWhitespace(char aChar) {
			if ((aChar <= ' ') && (aChar != 0)) {
				return true;
			}
			return false;
		} }

	/**
	 * Result of parseInsert: the table name and the named or referenced columns, plus, for VALUES
	 * lists, how many values are literals and which positions hold them. The flag array starts at
	 * 100 slots, and parseInsert doubles it when needed.
	 */
	class ParsedStatement { String tableName = null;
		ArrayList columnNames = new ArrayList();
		int explicitColumnCount = 0;
		boolean[] specifiedColumns = new boolean[100];

		ParsedStatement()
		{
		}
	}
}
