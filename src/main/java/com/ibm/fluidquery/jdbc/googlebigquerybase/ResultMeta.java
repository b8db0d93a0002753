/*
 * Answers JDBC result-set metadata from a shared set of column descriptors taken from a
 * BigQueryResultSet or a BasePreparedStatement. Each accessor first calls checkOpen to confirm the
 * target is usable, then checkColumnIndex to validate the 1-based column number, and only then
 * reads the ColumnInfo for that column. Table, schema and catalog names that are empty are filled
 * in lazily by loadMetadata, at most once per instance. When the connection's metadata option
 * allows it, loadMetadata reparses the current query and runs empty probe queries to map result
 * columns to their tables. The auto-increment flag is computed once per column through the
 * connection and cached in the descriptor.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import com.ibm.fluidquery.googlebigqueryutil.BaseConverter;
import com.ibm.fluidquery.googlebigqueryutil.GrowableArray;
import com.ibm.fluidquery.googlebigqueryutil.annotation.Metadata;

public class ResultMeta implements ResultSetMetaData
{
	// $Revision$
	@SuppressWarnings("hiding")
	private static String footprint = "$Revision$";

	/**
	 * The target is expected to be a BigQueryResultSet or a statement; each branch below casts to
	 * one or the other, so an object of any other type fails with a ClassCastException.
	 */
	protected Object target;
	protected ColumnDescriptors columns;

	BaseExceptions exceptions;
	/**
	 * Set at the start of loadMetadata, so the query-based lookup runs at most once per instance,
	 * even when it fails or finds nothing.
	 */
	boolean lookupAttempted;

	/**
	 * Leaves target, exceptions and columns null, so init must run before any metadata method is
	 * called.
	 */
	protected ResultMeta()
	{}

	protected ResultMeta(Object target, BaseExceptions exceptions)
	{		
		init(target, exceptions);
	}

	protected void init(Object target, BaseExceptions exceptions)
	{
		this.target = target;
		this.exceptions = exceptions;
		resolveColumns();
	}
	
	/**
	 * Takes the target's own descriptor object, not a copy, so names written later by
	 * applyTableInfo are seen through the target as well.
	 */
	private void resolveColumns()
	{
		if (target instanceof BigQueryResultSet)
		{
			BigQueryResultSet realResultSet = (BigQueryResultSet) target;
			columns = realResultSet.columns;
		}
		else
		{
			BasePreparedStatement statement = (BasePreparedStatement) target;
			columns = statement.resultColumns;
		}
	}

	/* --- implementations of ResultSetMetaData ------------------------ */
	/**
	 * ResultMeta.getColumnCount()
	 * 
	 * Returns the number of columns found in the associated ResultSet.
	 * 
	 * @return The number of columns.
	 */
	@Override
	public int getColumnCount() throws SQLException
	{
		checkOpen();
		return columns.getCount(1);
	}

	@Override
	public boolean isAutoIncrement(int column) throws SQLException
	{
		checkOpen();
		checkColumnIndex(column);
		ColumnInfo colDesc = columns.getColumn(column);
		// The resolved flag caches the lookup below, so checkCompatibility runs at most once per
		// column descriptor.
		if (!colDesc.resolved)
		{
			Object targetObject = null;
			AbstractConnectionImpl implConnection;
			if (target instanceof BigQueryResultSet)
			{
				BigQueryResultSet realResultSet = (BigQueryResultSet) target;
				implConnection = realResultSet.connection.implConnection;
			}
			else
			{
				BasePreparedStatement statement = (BasePreparedStatement) target;
				implConnection = statement.connection.implConnection;
			}
			// The result depends on the descriptor's current table and column names, and the table
			// name may still be empty if loadMetadata has not yet run.
			colDesc.autoIncrement = (implConnection.checkCompatibility(
   					colDesc.tableName, colDesc.name));
			colDesc.resolved = true;
		}
		return colDesc.autoIncrement;
	}

	@Override
	public boolean isCaseSensitive(int column) throws SQLException
	{
		checkOpen();
		checkColumnIndex(column);
		ColumnInfo colDesc = columns.getColumn(column);
		return colDesc.isCaseSensitive();
	}

	@Override
	public boolean isSearchable(int column) throws SQLException
	{
		checkOpen();
		checkColumnIndex(column);
		ColumnInfo colDesc = columns.getColumn(column);
		// Any searchable code other than 1 gives true, so a code of 0 also reports the column as
		// searchable.
		if (colDesc.getSearchable() != 1)
			return true;
		else
			return false;
	}

	@Override
	public boolean isCurrency(int column) throws SQLException
	{
		checkOpen();
		checkColumnIndex(column);
		ColumnInfo colDesc = columns.getColumn(column);
		return colDesc.currency;
	}

	@Override
	public int isNullable(int column) throws SQLException
	{
		checkOpen();
		checkColumnIndex(column);
		ColumnInfo colDesc = columns.getColumn(column);
		return colDesc.getNullable();
	}

	@Override
	public boolean isSigned(int column) throws SQLException
	{
		checkOpen();
		checkColumnIndex(column);
		ColumnInfo colDesc = columns.getColumn(column);
		return colDesc.isSigned();
	}

	@Override
	public int getColumnDisplaySize(int column) throws SQLException
	{
		checkOpen();
		checkColumnIndex(column);
		ColumnInfo colDesc = columns.getColumn(column);
		return colDesc.getDisplaySize();
	}

	@Override
	public String getColumnLabel(int column) throws SQLException
	{
		checkOpen();
		checkColumnIndex(column);
		ColumnInfo colDesc = columns.getColumn(column);
		return colDesc.label;
	}

	@Override
	public String getColumnName(int column) throws SQLException
	{
		checkOpen();
		checkColumnIndex(column);
		ColumnInfo colDesc = columns.getColumn(column);
		return colDesc.name;
	}

	@Override
	public String getSchemaName(int column) throws SQLException
	{
		checkOpen();
		checkColumnIndex(column);
		ColumnInfo colDesc = columns.getColumn(column);

		String schemaname = colDesc.schemaName;
		if ((schemaname == null) || (schemaname.length() == 0))
		{
			// Once a lookup has been attempted, an empty or null schema name is returned as is,
			// with no second try.
			if (!lookupAttempted)
			{
				loadMetadata();
				// Reads the descriptor again after the lookup so that any schema name set by
				// applyTableInfo is returned.
				schemaname = columns.getColumn(column).schemaName;
			}
		}

		return schemaname;
	}

	@Override
	public int getPrecision(int column) throws SQLException
	{
		checkOpen();
		checkColumnIndex(column);
		ColumnInfo colDesc = columns.getColumn(column);
		return colDesc.getPrecision();
	}

	@Override
	public int getScale(int column) throws SQLException
	{
		checkOpen();
		checkColumnIndex(column);
		ColumnInfo colDesc = columns.getColumn(column);
		return colDesc.getScale();
	}

	@Override
	public String getTableName(int column) throws SQLException
	{
		checkOpen();
		checkColumnIndex(column);
		ColumnInfo colDesc = columns.getColumn(column);
		String tablename = colDesc.tableName;

		if ((tablename == null) || (tablename.length() == 0))
		{
			if (!lookupAttempted)
			{
				// The lookup fills table, schema and catalog names for every column it can
				// resolve, so later calls for other columns reuse that work.
				loadMetadata();
				tablename = columns.getColumn(column).tableName;
			}
		}
		return tablename;
	}

	@Override
	public String getCatalogName(int column) throws SQLException
	{
		checkOpen();
		checkColumnIndex(column);
		ColumnInfo colDesc = columns.getColumn(column);
		String catalogname = colDesc.catalogName;

		if ((catalogname == null) || (catalogname.length() == 0))
		{
			if (!lookupAttempted)
			{
				// As with the table and schema names, a catalog still empty after the single
				// lookup stays empty.
				loadMetadata();
				catalogname = columns.getColumn(column).catalogName;
			}
		}
		return catalogname;
	}

	@Override
	public int getColumnType(int column) throws SQLException
	{
		checkOpen();
		checkColumnIndex(column);
		ColumnInfo colDesc = columns.getColumn(column);
		return colDesc.getType();
	}

	@Override
	public String getColumnTypeName(int column) throws SQLException
	{
		checkOpen();
		checkColumnIndex(column);
		ColumnInfo colDesc = columns.getColumn(column);
		return colDesc.getTypeName();
	}

	public BaseConverter getTransliterator(int column) throws SQLException
	{
		checkOpen();
		checkColumnIndex(column);
		ColumnInfo colDesc = columns.getColumn(column);
		return colDesc.transliterator;
	}

	@Override
	public boolean isReadOnly(int column) throws SQLException
	{
		checkOpen();
		checkColumnIndex(column);
		ColumnInfo colDesc = columns.getColumn(column);
		return colDesc.isReadOnly();
	}

	@Override
	public boolean isWritable(int column) throws SQLException
	{
		checkOpen();
		checkColumnIndex(column);
		ColumnInfo colDesc = columns.getColumn(column);
		return colDesc.isWritable();
	}

	@Override
	public boolean isDefinitelyWritable(int column) throws SQLException
	{
		checkOpen();
		checkColumnIndex(column);
		ColumnInfo colDesc = columns.getColumn(column);
		// Reports exactly the same value as isWritable.
		return colDesc.isWritable();
	}

	@Override
	public String getColumnClassName(int column) throws SQLException
	{
		checkOpen();
		checkColumnIndex(column);
		ColumnInfo colDesc = columns.getColumn(column);
		// Maps the column's JDBC type code to a Java class name through BaseData.
		return BaseData.getClassName(colDesc.getType());
	}

	/**
	 * ResultMeta.checkOpen()
	 * 
	 * Call this on all methods to ensure state validity of the ResultSet. If
	 * the cursor isn't open, a SQLException is thrown.
	 */
	protected void checkOpen() throws SQLException
	{
		// A result set counts as open when it has a cursor and a connection implementation whose
		// isolationLevel is not 1. A statement needs a delegate instead of a cursor; otherwise the
		// checks are the same.
		boolean valid = true;
		if (target instanceof BigQueryResultSet)
		{
			BigQueryResultSet realResultSet = (BigQueryResultSet) target;
			valid = (realResultSet.cursor != null) &&
					(realResultSet.connection.implConnection != null) &&
					(realResultSet.connection.implConnection.isolationLevel != 1);
		}
		else
		{
			BasePreparedStatement statement = (BasePreparedStatement) target;
			valid = (statement.delegate != null) &&
					(statement.connection.implConnection != null) &&
					(statement.connection.implConnection.isolationLevel != 1);
		}
	
		if (!valid)
		{
			// Error 6009 is raised for any target that fails the checks above.
			throw exceptions.createException(6009);
		}
	}

	protected void checkColumnIndex(int index) throws SQLException
	{
		// The columns object decides which indexes are visible; a rejected index is reported as
		// error 6006, with the index as its only message argument.
		if (!columns.isVisibleIndex(index))
		{
			Integer colNum = new Integer(index);
			String[] parms = { colNum.toString() };
			throw exceptions.createExceptionWithArgsOnly(6006, parms);
		}
	}

	/**
	 * Try to find table and column name info about the query and resolve it
	 * into the column descriptors if we're running in query metadata mode.
	 * 
	 * @throws SQLException
	 */
	private void loadMetadata() throws SQLException
	{
		// Set before any work, so an exception or an empty result here still prevents repeated
		// lookups.
		lookupAttempted = true;
		Object targetObject = null;

		// Get the statement
		BaseStatement stmtImpl;
		if (target instanceof BigQueryResultSet)
		{
			BigQueryResultSet realResultSet = (BigQueryResultSet) target;
			stmtImpl = realResultSet.statement;
		}
		else
		{
			// A target that is not a result set is used directly as the statement that owns the
			// query.
			stmtImpl = ((BaseStatement) target);
		}

		// Only option values 1 and 2 enable the query-based lookup; any other value leaves the
		// names as they are.
		if (stmtImpl.connection.resultSetMetaDataOptions == 1 ||
				stmtImpl.connection.resultSetMetaDataOptions == 2)
		{
			loadFromQuery(stmtImpl);
		}

	}

	private void loadFromQuery(BaseStatement stmtImpl) throws SQLException
	{
		// With no current query on the delegate there is nothing to parse, and the names stay
		// empty.
		QueryStatement qs = stmtImpl.delegate.currentQuery;

		if (qs == null) return;

		String queryWithoutHosts = qs.getSql();
		// Builds a second QueryStatement from the first one's SQL text; its table list and field
		// list drive the mapping below.
		QueryStatement qsNoHv = new QueryStatement(queryWithoutHosts, qs);

		GrowableArray querytables = qsNoHv.getPairRows();
		TableNameParts[] querynames = qsNoHv.getFieldInfos();
		int numTables = 0;
		// Both the table list and the field list are needed; if either is missing, no names are
		// applied.
		if ((querytables != null) && (querynames != null))
		{
			numTables = querytables.size();
		}
		else
		{
			return;
		}

		BaseConnection connection = stmtImpl.connection;
		// Tracks the 1-based result column where the next select field begins, since one field may
		// produce several result columns.
		int columnNum = 1;
		for (int x = 0; x < querynames.length; x++)
		{
			TableNameParts currentPart = querynames[x];
			if (currentPart.isIdentifierPath())
			{
				// With exactly one table, an identifier-path field must belong to it, so it is
				// given that table's names with no probe query and uses one column.
				if (numTables == 1)
				{
					QualifiedName qualifiedName = null;
					// easy structure
					qualifiedName = (QualifiedName) querytables.elementAt(0);
					applyTableInfo(qualifiedName, columnNum++, connection);
				}
				else
				{
					// With several tables, each table is probed in turn until one accepts the
					// field, and the column count of that probe decides how many columns advance.
					columnNum = collectTableNames(connection, querytables,
						currentPart, true, columnNum);
				}

			}
			else if (currentPart.isMixedWildcard())
			{
				// A mixed wildcard can expand to several columns, so its count comes from a probe,
				// and the first table that accepts it wins.
				columnNum = collectTableNames(connection, querytables,
					currentPart, true, columnNum);
			}
			else if (currentPart.hasWildcard()) // wildcard but no prefix
			{
				// A wildcard with no prefix spans every table, so softFail is false. Each table's
				// columns are assigned in order, and any failing probe aborts the lookup.
				columnNum = collectTableNames(connection, querytables,
						currentPart, false, columnNum);
			}
			else
			// any other field only takes up one column
			{
				// Such a field gets no table names, but counting its column keeps later fields
				// aligned with their result columns.
				columnNum++;
			}

			// Names already applied to earlier columns are kept; only the remaining fields are
			// skipped.
			if (columnNum == -1) return; // a lookup failed
		} // for loop over all fields
	}

	/**
	 * Runs an empty query for the field against the query's tables and applies
	 * the table's names to the columns it yields.
	 * 
	 * @param connection
	 *            The connection to run the queries on
	 * @param querytables
	 *            The tables of the query
	 * @param currentPart
	 *            The field to look up
	 * @param softFail
	 *            If true, stop at the first table that works and go on to the
	 *            next table when one fails
	 * @param qColumnNum
	 *            The first column number of the field
	 * @return the next column number, or -1 on failure
	 */
	@Metadata(author = "jdoe", description = "2021-05-04", label = "89:generated-sql")
	private int collectTableNames(BaseConnection connection, GrowableArray querytables,
		TableNameParts currentPart, boolean softFail, int qColumnNum)
	{
		// Example: a field starting at column 3 with softFail true, where table 0's probe fails
		// and table 1's probe yields 2 columns. Columns 3 and 4 get table 1's names, and 5 is
		// returned.
		int columnNum = qColumnNum;
		final int numTables = querytables.size();
		for (int tablesOffset = 0; tablesOffset < numTables; tablesOffset++)
		{
			QualifiedName qualifiedName = null;
			qualifiedName = (QualifiedName) querytables.elementAt(tablesOffset);
			// populate each table
			StringBuilder miniQuery = new StringBuilder(5);
			// The probe has the form SELECT field FROM table alias WHERE 0 = 1. It returns no
			// rows, but its metadata shows how many columns the field produces against that table.
			miniQuery.append("SELECT ");
			miniQuery.append(currentPart.joinTokens());
			miniQuery.append(" FROM ");
			miniQuery.append(qualifiedName.joinParts() + " " + qualifiedName.getAlias());
			miniQuery.append(" WHERE 0 = 1");
			Statement miniStatement = null;
			ResultSet miniRsultSet = null;
			try
			{
				miniStatement = connection.createStatement();
				miniRsultSet = miniStatement.executeQuery(miniQuery.toString());
				int miniCols = miniRsultSet.getMetaData().getColumnCount();
				for (int mCount = 0; mCount < miniCols; mCount++)
				{
					// Every column the probe reports is assigned this table's names, advancing
					// columnNum once per column.
					applyTableInfo(qualifiedName, columnNum++, connection);
				}
				// With softFail, the first table that accepts the field ends the search.
				if (softFail) return columnNum; // easy way out
			}
			catch (SQLException swallow)
			{
				// With softFail, a failure moves on to the next table, and -1 is returned only if
				// the last table also fails. Without softFail, any failure returns -1.
				if (tablesOffset == (numTables-1) || !softFail)
				{
					return -1;
				}
			}
			finally
			{
				// close resultSet and statement.
				try
				{
					// Runs on every iteration, including early returns, so each probe's result set
					// and statement are closed; errors from closing are ignored.
					if (miniRsultSet != null)
					{
						miniRsultSet.close();
					}
					if (miniStatement != null)
					{
						miniStatement.close();
					}
				}
				catch (SQLException swallow) {}
			}
		}
		// Reached when softFail is false and every probe succeeded, or when there are no tables,
		// in which case qColumnNum comes back unchanged.
		return columnNum;
	}

	private void applyTableInfo(QualifiedName qualifiedName, int columnNum,
		BaseConnection connection)
	{
		// Probe column counts can run past the last descriptor, and such column numbers are
		// ignored here.
		ColumnInfo colDesc = columns.getColumn(columnNum);
		if (colDesc == null) return; // no such column
		String tablename = qualifiedName.getName(connection);
		String schemaname = qualifiedName.getSchema();
		String catalogname = qualifiedName.getCatalog();

		// Only non-empty parts are written, so a name already present is never blanked by a table
		// that lacks that part.
		if (tablename != null && tablename.length() > 0)
		{
			colDesc.tableName = tablename;
		}

		if (schemaname != null && schemaname.length() > 0)
		{
			colDesc.schemaName = schemaname;
		}

		if (catalogname != null && catalogname.length() > 0)
		{
			colDesc.catalogName = catalogname;
		}
	}

	/**
	 * ResultMeta.getExportCodePage()
	 * 
	 * Returns the export codepage of the given column.
	 * 
	 * @return A <code>String</code> representing the codepage.
	 */
	String getExportCodePage(int column) throws SQLException
	{
		checkOpen();
		checkColumnIndex(column);
		ColumnInfo colDesc = columns.getColumn(column);
		// Returns the code page recorded in the column's descriptor, after the same open and index
		// checks as the JDBC accessors.
		return colDesc.getExportColumnCodePage();
	}

	/*-- Wrapper interface ----------------------------------------------*/

	/*
	 * isWrapperFor()
	 * 
	 * Returns true if this object implements the indicated interface.
	 */
	@Override
	public boolean isWrapperFor(Class<?> iface)
	{
          // Delegates the interface check to WrapperSupport using this object.
          return WrapperSupport.canCast(iface, this);
	}

	/*
	 * unwrap()
	 * 
	 * Returns this object cast as the specified type if such a cast is
	 * supported.
	 */
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		T obj = WrapperSupport.castOrNull(iface, this);
		// An unsupported type is reported as an SQLException with SQLState HY000 and the requested
		// class name in the message.
		if (obj == null)
		{
            throw new SQLException(
                "Cannot unwrap object to class " +
                iface.getCanonicalName(),
                "HY000"
                );
		}
		return obj;
	}
}
