package com.ibm.fluidquery.googlebigqueryphoenix.api.io;

import com.ibm.fluidquery.googlebigqueryphoenix.api.AbstractSqlDriver;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.AsyncLogBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.CacheDefinition;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.RowChangeBuffer;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.BaseTableMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.DatabaseMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.EnumDef;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaDatabase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ObjectDef;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.TableMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.parser.ParseNode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties2;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.Query;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.QueryClause;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.Connection2;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.SqlNode;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.error.ErrorFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.RowCursor;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.Result;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.logging.Level;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;

/**
 * Base implementation of a datasource adapter plugin.
 */
public abstract class BaseAdapter implements SessionInfo, DataLinkProtocol {
	/** Source code control revision id */
	static String footprint = "$Revision$";

	/**
	 * This is shared by all adapters and is checked and set without synchronization. Concurrent
	 * first calls may both read the property, which gives the same result.
	 */
	private static int classLoaderWorkaroundMode = -1; // -1: not checked, 0:
														// off, 1: on
	private static DelegatingClassLoader workaroundLoader = null;

	/**
	 * The session supplies the logger, row counter and connection sink. The logger is read in the
	 * constructor, so the session must not be null.
	 */
	private final ConnectionContext session;
	protected final MetaDatabase metadataSource;
	protected DatabaseMetadata currentRange;

	public final AsyncLogBuilder rowTracer;
	protected boolean active = true;
	protected final PhoenixError errorFactory;
	protected ConnectionProperties2 pendingProps = null;
	protected final AbstractSqlDriver config;

	public BaseAdapter(AbstractSqlDriver config, ConnectionContext session,
			MetaDatabase metadataSource) {
		this.session = session;
		this.config = config;
		this.rowTracer = new AsyncLogBuilder(session.getLogger());
		this.metadataSource = metadataSource;
		// This runs last and calls a subclass override while the subclass constructor has not yet
		// run, so a subclass's own fields are not yet set at this point.
		this.errorFactory = createErrorFactory();
	}

	/**
	 * Adapters should implement their specific derivation of PhoenixError
	 */
	public abstract PhoenixError createErrorFactory();

	/**
	 * Apply a generic row limit check.
	 * 
	 * @return true if the row count has exceeded the row limit
	 */
	public boolean isRowLimitReached() {
		RowCounter rowLimit = session.getCounter();

		// A fetch size of 1 turns off the limit check completely.
		if (rowLimit.fetchSize == 1) {
			return false;
		}

		// This checks the row about to be fetched. For example, with maxRows 100 and rowCount 100,
		// the next row would be 101, so the limit is reported as reached.
		if (rowLimit.rowCount + 1 > rowLimit.maxRows) {
			// The error is passed to the session to send or queue, and the method still returns
			// normally with true.
			this.sendOrQueue(errorFactory.errorWithCode(9088));
			return true;
		}

		return false;
	}

	public void setActive(boolean set) {
		this.active = set;
	}

	public boolean isActive() {
		return this.active;
	}

	public void setDatabaseMetadata(DatabaseMetadata mdx) {
		this.currentRange = mdx;
	}

	public DatabaseMetadata getDatabaseMetadata() {
		return this.currentRange;
	}

	/**
	 * @return a handle for querying and updating row counts.
	 */
	public RowCounter getSessionStats() {
		return session.getCounter();
	}

	public Connection2 getSessionParams() {
		return this.session.getSink();
	}
	
	
	public ConnectionContext getSession(){
		return session;
	}

	public void sendOrQueue(PhoenixException x) {
		session.sendOrQueue(x);
	}

	/**
	 * Get a connection to the data source
	 * @throws PhoenixException
	 */
	public abstract void open() throws PhoenixException;
	
	/**
	 * Close the data source connection 
	 * @throws PhoenixException 
	 */
	public abstract void close() throws PhoenixException;
	
	public abstract DriverBase getOwner();
	
	/**
	 * @return a property object encapsulating connection properties that will be
	 *         used for queries
	 */
	public abstract ConnectionProperties2 getConfigOptions();

	/**
	 * @return a property object encapsulating connection properties that will be
	 *         used for read operations
	 */
	public abstract ConnectionProperties2 getSessionOptions();

	/**
	 * Execute a query
	 *
	 * @param qc
	 *            query clause
	 */
	public abstract RowReader openReader(QueryClause qc, long scrollWindowSize,
			boolean suppressNulls) throws PhoenixException;

	/**
	 * @param clause
	 *            the query
	 * @return the native query text
	 */
	public abstract String toNativeSql(QueryClause clause)
			throws PhoenixException;

	/**
	 * @param clause
	 *            check if a clause can be executed in this this adapter
	 * @return true if this adapter supports this query.
	 */
	public boolean supportsQuery(QueryClause clause) throws PhoenixException {
		return true;
	}

	/**
	 * @return true if the adapter supports batch operations
	 */
	public boolean supportsBatch() {
		return false;
	}

	public RowChangeBuffer getDataStats() {
		return null;
	}

	/**
	 * Retrieves a set of catalog tables or objects that exist in the adapted
	 * datasource.
	 * 
	 * @param table_op
	 *            the type of object to retrieve
	 */
	public abstract ResultHandle loadObjects(ObjectDef table_op,
			EnumDef enumer[], Object emitter[]) throws PhoenixException;

	/**
	 * @return a list of tables or objects exported by the data source.
	 *
	 * @throws PhoenixException
	 */
	public abstract ObjectDef[] getTables() throws PhoenixException;

	/**
	 * Create the specified table or object in the adapted datasource.
	 * 
	 * @param table
	 *            table/column metadata
	 * @throws PhoenixException
	 */
	public abstract void createObject(ObjectDef table) throws PhoenixException;

	/**
	 * Load the datasource adapter with a set of data rows.
	 *
	 * @param insertOps
	 *            the insert/delete operations
	 * @return a count of the rows successfully updated.
	 * @throws PhoenixException 
	 */
	public abstract int executeBatch(Batch insertOps) throws PhoenixException;

	/**
	 * @param sqlType
	 *            the JDBC type code
	 * @return the adapter type code
	 */
	public abstract int toDriverType(int sqlType);

	public abstract RowSource openRowSource(RowSource.AccessPlan access)
			throws PhoenixException;

	/**
	 * @param btm
	 *            the driver table mapping
	 * @return a map of column names to column indexes
	 * @throws PhoenixException
	 */
	public abstract HashMap<String, Integer> getColumnMap(TableSpec btm)
			throws PhoenixException;

	/**
	 * @return a map of column names to column indexes
	 */
	public abstract HashMap<String, Integer> getColumnsFor(TableMetadata info, boolean asView)
			throws PhoenixException;

	/**
	 * @return a map of column names to column indexes
	 */
	public abstract HashMap<String, Integer> getColumnsForQuery(TableMetadata info, Command query, int start)
			throws PhoenixException;

	/**
	 * @return a map of column names to column indexes for the given column
	 */
	public abstract HashMap<String, Integer> getColumnMapFor(ColumnMetadata col)
			throws PhoenixException;

	/**
	 * @return a map of column names to column indexes
	 */
	public abstract HashMap<String, Integer> getColumnMapByKey(TableMetadata query,
			ColumnMetadata cmap, BaseTableMetadata base) throws PhoenixException;

	/**
	 * @return the number of rows
	 * @throws PhoenixException
	 */
	public abstract long countRows() throws PhoenixException;

	/**
	 * @return the number of rows in the table
	 */
	public abstract long countRowsFor(TableMetadata info);

	/**
	 * Create a cursor to a table in the data source
	 *
	 * @param info
	 *            table metadata
	 * @param cursorSize
	 *            the number of rows in the scroll window
	 */
	public abstract RowReader openTable(TableMetadata info, Query filter,
			long cursorSize) throws PhoenixException;

	/**
	 * @return the name of the data source plugin
	 */
	abstract public String getName();

	/**
	 * @return release id string
	 */
	abstract public String getVersion();

	/**
	 * Execute native DDL. Not supported by default.
	 * 
	 * @param SQL
	 *            the text to execute
	 */
	public Result executeNativeDdl(final Connection2 props,
			final ExecutionHandle handle, final String SQL) {
		throw PhoenixError.createErrorByCodeWithArgs(
				5581, new Object[] {
						"NATIVE DDL" });
	}

	/**
	 * Not supported by default.
	 */
	public Result executeSpecial(final Connection2 props,
			final ExecutionHandle handle, final String SQL) {
		throw PhoenixError.createErrorByCode(9956);
	}

	/**
	 * Execute a query in the native SQL dialect of the adapted datasource.
	 * Not supported by default.
	 */
	public Result executeQueryNative(final Connection2 props,
			final ExecutionHandle handle, final String SQL) {
		throw PhoenixError.createErrorByCode(9956);
	}

	/**
	 * @return the handle of a statement in the native SQL of the data source
	 */
	public ExecutionHandle prepareStatement(String sql) {
		return new ExecutionHandle(sql);
	}

	/**
	 * @return a prepared statement handle, or null if not supported
	 */
	public ExecutionHandle prepareStatement(SqlNode qc) {
		return null;
	}

	public boolean canPushDown(QueryClause qc, Query wqp) {
		return false;
	}

	public boolean canPushDownAll(QueryClause qc, Query selectList[]) {
		return false;
	}

	public boolean canSortBy(QueryClause qc, Query sort_keys[]) {
		return false;
	}

	public boolean canGroupBy(QueryClause qc, Query group_set[], Query order_set) {
		return false;
	}

	public boolean isSupportedClause(QueryClause qc) {
		return true;
	}

	public boolean canHandleClauses(QueryClause qc, ParseNode clauses[]) {
		return false;
	}

	public boolean supportsFetch() {
		return true;
	}

	/**
	 * Applies a ROWS range to the query
	 */
	public void applyRange(QueryClause qc, int start_row, int count) {
		// Subclasses must override this method. The base version always throws.
		throw new UnsupportedOperationException(
				"This method must be implemented in the adapter layer, even if the data source does not support it --");
	}

	public boolean supportsUpdateRows() {
		return false;
	}

	public boolean supportsDeleteRows() {
		return false;
	}

	/**
	 * Trace the rows of a batch operation.
	 */
	public void traceRows(Level levl, Batch op, int start_row, int num_rows) {
		// Tracing is skipped when the level is disabled, so no entries are built for the batch and
		// the row arrays are never read.
		if (!rowTracer.isEnabledFor(levl)) {
			return;
		}

		// resultType is used as a 1-based index into opNames: 1 gives INSERT, 2 DELETE, 3 UPDATE,
		// 4 UPSERT. Any value outside 1..4 throws ArrayIndexOutOfBoundsException.
		String oname = opNames[op.resultType - 1];

		for (int j = 0; j < num_rows; j++) {
			rowTracer.newEntry();
			// start_row is an offset into op.rows, so rows start_row through start_row + num_rows
			// - 1 must exist. For example, start_row 10 and num_rows 5 reads rows 10 to 14.
			Object row[] = op.rows[j + start_row];
			rowTracer.withPair(oname, op.table.getInfo().getName());
			// The row number is relative to this chunk and starts at 1, not at start_row. For
			// example, with start_row 10 the first traced row is tagged "Row#:1".
			rowTracer.withTag(")-Row#:" + (j + 1));

			// dump the published columns
			for (int k = 0; k < op.columns.length; k++) {
				// when inserting, skip columns that are not in the index list
				if (op.resultType == 1
						&& Arrays.binarySearch(op.columnIndexes, k) < 0) {
					continue;
				}

				ColumnMetadata col = op.columns[k];
				// String.valueOf turns a null column value into the text "null" instead of
				// throwing.
				rowTracer.withPair(col.getColumnSpec().getName(),
						String.valueOf(row[k])).withChar(',');
			}

			rowTracer.withStack();
			rowTracer.log(levl, "opChunk");
		}
	}

	/**
	 * The order of these names must match the numbering of resultType, because traceRows and
	 * traceFailure index this array with resultType - 1.
	 */
	private static String opNames[] = { "INSERT", "DELETE", "UPDATE", "UPSERT" };

	/**
	 * Trace a failed row operation
	 */
	protected void traceFailure(Level levl, Batch op, int row_index,
			PhoenixException except) {
		if (!rowTracer.isEnabledFor(levl)) {
			return;
		}

		// This uses the same 1-based lookup as traceRows, so resultType must be between 1 and 4.
		String oname = opNames[op.resultType - 1];
		rowTracer.newEntry().withTag(oname)
				.withField("Row#:", Integer.valueOf(row_index + 1))
				.withPair("FAILED:", except.getMessage())
				.withPair(" SQLSTATE", except.getSqlState())
				.withField("ERROR NO", Integer.valueOf(except.getErrorCode()))
				.withStack().log(levl, "opFailure");
	}

	/**
	 * Create an XML stream reader factory. The class loader workaround can be
	 * disabled with the system property
	 * "DDTEK.enableClassLoaderWorkaround" = false
	 * 
	 * @return a configured XML stream factory
	 */
	public static XMLInputFactory createXmlInputFactory() {
		// The context class loader is swapped before newInstance, because the StAX factory lookup
		// can search the thread context class loader for an implementation.
		installClassLoaderWorkaround();

		// disable DTDs and external entities
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// DTD support and external entity resolution are both turned off, so parsed documents
		// cannot pull in external content.
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES,
				false);
		return factory;
	}

	/**
	 * @return an XML stream writer factory
	 */
	public static XMLOutputFactory createXmlOutputFactory() {
		installClassLoaderWorkaround();
		return XMLOutputFactory.newInstance();
	}

	/**
	 * @return an XML event factory
	 */
	public static XMLEventFactory createXmlEventFactory() {
		installClassLoaderWorkaround();
		return XMLEventFactory.newInstance();
	}

	/**
	 * Replaces the thread context class loader with one that tries the current
	 * context loader first and falls back to this class's loader.
	 */
	public static void installClassLoaderWorkaround() {
		// The system property is read only once. After that the cached mode (1 = on, 0 = off) is
		// used, and later changes to the property have no effect.
		if (classLoaderWorkaroundMode == -1) {
			classLoaderWorkaroundMode = readBooleanProperty(
					"DDTEK.enableClassLoaderWorkaround", true) ? 1 : 0;
		}
		if (classLoaderWorkaroundMode != 1) {
			return;
		}

		try {
			ClassLoader toSet = Thread.currentThread().getContextClassLoader();
			// If the thread already uses the wrapper or this class's own loader, there is nothing
			// to do. This also stops a wrapper from being wrapped again on repeated calls.
			if (toSet == workaroundLoader || toSet == BaseAdapter.class.getClassLoader())
				return;

			// A new wrapper is built only when the current context loader differs from the one the
			// cached wrapper delegates to first. Otherwise the cached wrapper is reused.
			DelegatingClassLoader loader = workaroundLoader;
			if (loader == null
					|| loader.getContextLoader() != toSet) {
				// The class name is compared instead of using instanceof, so a
				// DelegatingClassLoader loaded by a different loader is also recognized. Its
				// parent is used in place of it.
				if (toSet.getClass().getName()
						.equals(DelegatingClassLoader.class.getName())) {
					toSet = toSet.getParent();
				}
				loader = new DelegatingClassLoader(toSet, BaseAdapter.class.getClassLoader());
				workaroundLoader = loader;
			}
			// This replaces the context class loader of the calling thread and does not restore it
			// afterwards.
			Thread.currentThread().setContextClassLoader(loader);
		} catch (final Throwable e) {
			// ignore, try to continue without update
		}
	}

	/**
	 * @return a system property value as a boolean
	 */
	static boolean readBooleanProperty(final String name,
			final boolean defaultValue) {
		// The property is read inside doPrivileged, so callers on the stack do not need permission
		// to read system properties.
		Boolean x = AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
			public Boolean run() {
				return readProperty();
			}

			public Boolean readProperty() {
				String value = System.getProperty(name);
				// An unset property gives the default. Any value other than a case-insensitive
				// "true" parses as false.
				if (value == null) {
					return defaultValue;
				}
				return Boolean.parseBoolean(value);
			}
		});
		return x.booleanValue();
	}

	/**
	 * A mode of 0 is resolved through the cache definition.
	 */
	public int resolveMode(int refresh_mode, CacheDefinition cursor_decl_mode) {
		// A refresh_mode of 0 means it is resolved through the cache definition, and only in that
		// case must cursor_decl_mode be non-null. Any nonzero mode is returned as it is.
		if (refresh_mode == 0) {
			return cursor_decl_mode.resolveRefreshMode();
		}

		return refresh_mode;
	}

	public String getNullString() {
		return null;
	}

	/**
	 * @return the row tracer
	 */
	public AsyncLogBuilder getRowTracer() {
		return rowTracer;
	}

	public void setTimeoutNoOp(String target_name) throws PhoenixException {
	}

	public int checkNonNegative(int amt) throws PhoenixException {
		// This returns the value unchanged when it is zero or positive, and throws error 9092 when
		// it is negative.
		if (amt < 0) {
			throw errorFactory
					.errorWithCode(9092);
		}
		return amt;
	}

	public PhoenixError getErrorFactory() {
		return errorFactory;
	}

	/**
	 * This class loader has no parent of its own, so every lookup goes to primary first and then
	 * to secondary.
	 */
	public static class DelegatingClassLoader extends ClassLoader {
		private final ClassLoader primary, secondary;

		/**
		 * Delegates to the primary loader first, then to the secondary one.
		 */
		public DelegatingClassLoader(ClassLoader primary, ClassLoader secondary) {
			super();
			this.primary = primary;
			this.secondary = secondary;
		}

		/**
		 * Assertion settings are passed on to both loaders so they stay in sync.
		 */
		public synchronized void clearAssertionStatus() {
			primary.clearAssertionStatus();
			secondary.clearAssertionStatus();
		}

		public URL getResource(String name) {
			try {
				// Any Throwable from the primary loader is ignored, so the secondary loader is
				// tried both when primary finds nothing and when it fails.
				URL result = primary.getResource(name);
				if (result != null)
					return result;
			} catch (Throwable e) {
			}
			return secondary.getResource(name);
		}

		public InputStream getResourceAsStream(String name) {
			try {
				InputStream result = primary.getResourceAsStream(name);
				if (result != null)
					return result;
			} catch (Throwable e) {
			}
			return secondary.getResourceAsStream(name);
		}

		@SuppressWarnings("unchecked")
		public Enumeration<URL> getResources(String name) throws IOException {
			try {
				Enumeration result = primary.getResources(name);
				// An empty enumeration from primary counts as not found, so the secondary loader's
				// resources are returned instead. The two results are never merged.
				if (result != null && result.hasMoreElements())
					return result;
			} catch (Throwable e) {
			}
			return secondary.getResources(name);
		}

		@SuppressWarnings("unchecked")
		public Class loadClass(String name) throws ClassNotFoundException {
			try {
				// A ClassNotFoundException or any other error from primary falls through to
				// secondary. If secondary also fails, its ClassNotFoundException is the one
				// thrown.
				Class result = primary.loadClass(name);
				if (result != null)
					return result;
			} catch (Throwable e) {
			}
			return secondary.loadClass(name);
		}

		public synchronized void setClassAssertionStatus(String className, boolean enabled) {
			primary.setClassAssertionStatus(className, enabled);
			secondary.setClassAssertionStatus(className, enabled);
		}

		public synchronized void setDefaultAssertionStatus(boolean enabled) {
			primary.setDefaultAssertionStatus(enabled);
			secondary.setDefaultAssertionStatus(enabled);
		}

		public synchronized void setPackageAssertionStatus(String packageName,
				boolean enabled) {
			primary.setPackageAssertionStatus(packageName, enabled);
			secondary.setPackageAssertionStatus(packageName, enabled);
		}

		public ClassLoader getContextLoader() {
			return primary;
		}
	}

	/*****************************************************************************
	 * 
	 * Native metadata methods
	 * 
	 ******************************************************************************/

	public Result getTypeInfo() throws SQLException {
		throw PhoenixError.createErrorByCode(9956);
	}
	
	public Result getSchemas(final String catalog, final String schemaPattern)
			throws SQLException {
		throw PhoenixError.createErrorByCode(9956);
	}

	public Result getCatalogs() throws SQLException {
		throw PhoenixError.createErrorByCode(9956);
	}

	public Result getTableTypes() throws SQLException {
		throw PhoenixError.createErrorByCode(9956);
	}

	public Result getTablesByPattern(final String catalog,
			final String schemaPattern, final String tableNamePattern,
			final String[] types) throws SQLException {

		throw PhoenixError.createErrorByCode(9956);
	}

	public Result getColumns(final String catalog,
			final String schemaPattern, final String tableNamePattern,
			final String columnNamePattern) throws SQLException {

		throw PhoenixError.createErrorByCode(9956);
	}

	public Result getProcedureColumns(final String catalog,
			final String schemaPattern, final String procedureNamePattern,
			final String columnNamePattern) throws SQLException {

		throw PhoenixError.createErrorByCode(9956);
	}

	public Result getPrimaryKeys(final String catalog, final String schema,
			final String table) throws SQLException {

		throw PhoenixError.createErrorByCode(9956);
	}

	public Result getProcedures(String catalog, String schemaPattern,
			String procedureNamePattern) throws SQLException {

		throw PhoenixError.createErrorByCode(9956);
	}

	public Result getIndexInfo(String catalog, String schema, String table,
			boolean unique, boolean approximate) throws SQLException {

		throw PhoenixError.createErrorByCode(9956);
	}

	public Result getExportedKeys(String catalog, String schema, String table)
			throws SQLException {

		throw PhoenixError.createErrorByCode(9956);
	}

	public Result getImportedKeys(String catalog, String schema, String table)
			throws SQLException {

		throw PhoenixError.createErrorByCode(9956);
	}

	public Result getCrossReference(String parentCatalog,
			String parentSchema, String parentTable, String foreignCatalog,
			String foreignSchema, String foreignTable) throws SQLException {
		
		throw PhoenixError.createErrorByCode(9956);
	}

	public Result getVersionColumns(String catalog, String schema, String table)
			throws SQLException {
		
		throw PhoenixError.createErrorByCode(9956);
	}

	public Result getTablePrivileges(String catalog, String schema,
			String table, String columnNamePattern) throws SQLException {
		
		throw PhoenixError.createErrorByCode(9956);
	}

	public Result getUDTs(String catalog, String schema, String table)
			throws SQLException {
		
		throw PhoenixError.createErrorByCode(9956);
	}

	public Result getSuperTables(String catalog, String schema, String table,
			String tableType) throws SQLException {
		
		throw PhoenixError.createErrorByCode(9956);
	}

	public Result getBestRowIdentifier(String catalog, String schema,
			String table, int type, boolean unique) throws SQLException {
		
		throw PhoenixError.createErrorByCode(9956);
	}

	public Result getSuperTypes(String catalog, String schema, String table)
			throws SQLException {
		
		throw PhoenixError.createErrorByCode(9956);
	}

	/**
	 * @return the execution handle for the given id, or null if not supported
	 **/
	public ExecutionHandle getExecution(String executeId) {
		return null;
	}

	public void setFlagNoOp(boolean kill_stored_procedures) {
	}

	public void beginTx() {

	}

	public void endTx() {

	}

	public boolean supportsExtra() {
		return false;
	}
	
	/**
	 * @return the result of an unfinished operation, if any
	 */
	public Result getPendingResult() {
		return null;
	}
	
	/**
	 * Fetch the next set of result rows. Not supported by default.
	 */
	public Result fetchCursor(Connection2 sql_properties,
			ExecutionHandle cursorHandle, RowCursor cursor) {
		// Instead of throwing, this returns an error result with code 201, unlike the native query
		// methods above.
		return Result.fromError(ErrorFactory.fromCode(201));
	}

}
