package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.GrowableArray;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.BatchUpdateException;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.text.DateFormat;
import java.util.Arrays;

public class BulkLoader {

	private static String footprint = "$Revision$";

	// PreparedStatement is used for batching

	static String lineSeparator = "\r\n";
	
	protected BaseConnection connection;
	
	protected AbstractRowReader rowReader;
	
	protected GrowableArray rowIndexes;
	
	protected String tableName;
	
	protected File dataFile;
	
	protected BaseStatement statement;
	protected BigQueryResultSet resultSet;
	protected ResultMeta resultMeta;
	
	protected long batchSize;
	
	public long loadedRows;
	
	protected long startTime;
	
	public long readRows;
	
	protected long rowNumberBase = 1;
	
	protected long timeout = 0;
	
	private boolean inQuotes = false;
	
	protected int bulkLoadProtocol = 0;
	
	protected boolean individualBatch = false;
	
	protected boolean endOfInput;
	
	int columnCount = 0;
	
	// Log file and writer
	protected String logFile;
	protected Writer logWriter;
	protected Date loadStart;
	
	// Warning collector

	public WarningCollector warnings;

	protected GrowableArray errorRows = new GrowableArray();
	
	private GrowableArray batchRowNumbers = new GrowableArray();

	protected String discardFile;

	protected Writer discardWriter;

	// Error tolerance
	protected long errorTolerance;

	// Warning tolerance

	protected long warningTolerance;

	protected long errorCount;

	protected long warningCount;

	protected boolean parserError;

	protected GrowableArray rowList;

	protected int mode;

	protected String operation;

	protected int bulkLoadOptions;

	/**
	 * Default constructor
	 *
	 */
	public BulkLoader() {
	}

	/**
	 * Constructor
	 * @param connection
	 *
	 */
	public BulkLoader(BaseConnection connection) {
		this.connection = connection;
		
		// initialize error tolerance
		errorTolerance = -1L;
		warningTolerance = -1L;

		batchSize = 1024L;

		startTime = System.currentTimeMillis();

	}
	
	/**
	 * @param rowReader the row reader to set
	 */
	public void setRowReader(AbstractRowReader rowReader) {
		this.rowReader = rowReader;
	}
	
	/**
	 * @return the row reader
	 */
	public AbstractRowReader getRowReader() {
		return rowReader;
	}

	/**
	 * @param tableName
	 *            the table name to set
	 */
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * @return the table name
	 */
	public String getTableName() {
		return tableName;
	}

	/**
	 * @param batchSize the batch size to set
	 */
	public void setBatchSize(long batchSize) {
		this.batchSize = batchSize;
	}

	/**
	 * @return the batch size
	 */
	public long getBatchSize() {
		return batchSize;
	}
	/**
	 * @param i the mode to set
	 */
	public void setMode(int i) {
		this.mode = i;
	}
	
	/**
	 * @return the mode
	 */
	public int getMode() {
		return mode;
	}

	/**
	 *
	 * @param timeout the query timeout to set
	 */
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	/**
	 * @param dataFile the data file to read from
	 */
	public void setDataFile(File dataFile) {
		this.dataFile = dataFile;
	}
	
	/**
	 * @param number the number of the first row
	 */
	public void setRowOffset(long number){
		rowNumberBase = number;
	}

	/**
	 * @param logFile
	 *            the logFile to set
	 */
	public void setLogFile(String logFile) {
		this.logFile = logFile;
	}

	/**
	 * @return logFile the name of the messages log file
	 */
	public String getLogFile() {
		return logFile;
	}

	/**
	 * @param fileName the discard file name to set
	 */
	public void setDiscardFile(String fileName) {
		discardFile = fileName;
	}

	/**
	 * @return the discard file name
	 */
	public String getDiscardFile() {
		return discardFile;
	}

	/**
	 * @param errorTolerance the error tolerance to set
	 */
	public void setErrorTolerance(long errorTolerance) {
		this.errorTolerance = errorTolerance;
	}

	/**
	 * @return error tolerance
	 */
	public long getErrorTolerance() {
		return errorTolerance;
	}

	/**
	 * @param warningTolerance the warning tolerance to set
	 */
	public void setWarningTolerance(long warningTolerance) {
		this.warningTolerance = warningTolerance;
	}

	/**
	 * @return warning tolerance
	 */
	public long getWarningTolerance() {
		return warningTolerance;
	}

	/**
	 * @param warnings the warning collector to set
	 */
	public void setWarnings(WarningCollector warnings) {
		this.warnings = warnings;
	}

	/**
	 * @return the warning collector
	 */
	public WarningCollector getWarnings() {
		return warnings;
	}

	/**
	 * @param operation
	 *            the operation to be performed
	 */
	public void setOperation(String operation) {
		this.operation = operation;
	}
	
	/**
	 * @return operation
	 */
	public String getOperation(){
		return operation;
	}	

	/**
	 * @param options the bulk load options (the BulkLoadOptions property)
	 */
	public void setBulkLoadOptions(int options) {
		bulkLoadOptions = options;
	}

	private String buildInsertSql() throws SQLException {
		// The WHERE 0=1 query returns no rows and is only used to fetch the column metadata.
		String query = "SELECT * FROM " + tableName + " WHERE 0=1";
		statement = (BaseStatement) connection.createStatement();
		resultSet = (BigQueryResultSet)statement.executeQuery(query);
		resultMeta = (ResultMeta) resultSet.getMetaData();
		StringBuilder sql = new StringBuilder();
		sql.append("insert into " + tableName + " ( ");
		columnCount = 0;
		// Append the column names
		for (int i = 1; i <= resultMeta.getColumnCount(); ++i) {
			// Auto-increment columns are left out so the database generates their values;
			// columnCount is the number of parameter markers.
			if (! resultMeta.isAutoIncrement(i)) {
				sql.append(resultMeta.getColumnName(i) + ",");
				columnCount++;
			}
		}
		// Removes the trailing comma; if every column were auto-increment this would remove the
		// space after "(".
		sql.deleteCharAt(sql.length()-1);
		sql.append(") values (");
		// Append the markers
		for (int i = 0; i < columnCount; ++i) {
			sql.append("?");
			if (i != columnCount - 1) {
				sql.append(", ");
			}
		}
		sql.append(")");
		return sql.toString();
	}
	
	/**
	 * Tracks CSV-style quoting across physical lines: a doubled quote inside a quoted field is an
	 * escaped quote and does not toggle, so a record ends only when quotes are balanced. Lines
	 * starting with "//" never complete a record. State is kept in inQuotes, so callers reset it
	 * before each record.
	 */
	private boolean isRowComplete(String r) {
		if (r.startsWith("//"))
			return false;
		for (int i=0; i<r.length(); i++) {
			if (r.charAt(i) == '"') {
				if (inQuotes && (i<r.length()-1 && r.charAt(i+1) == '"')){
					i++;
				}else{
					inQuotes = !inQuotes;
				}
			}
		}
		return !inQuotes;
	}

	/**
	 * Returns the table column (1-based) bound to the zero-based parameter index, or 0 if none.
	 */
	private int paramColumn(int param) throws SQLException {
		for (int c = 1; c <= resultMeta.getColumnCount(); ++c) {
			if (!resultMeta.isAutoIncrement(c) && param-- == 0) {
				return c;
			}
		}
		return 0;
	}

	/**
	 * Execute the bulk load
	 *
	 * @return the number of inserted rows
	 * @throws SQLException
	 */
	protected long executeLoad() throws SQLException {
		// Counters are reset so the same loader can run executeLoad again.
		readRows = 0;
		loadedRows = 0;
		endOfInput = false;
		errorCount = 0;
		warningCount = 0;
		parserError = false;
		errorRows.clear();
		// Open log file
		loadStart = new Date(System.currentTimeMillis());
		if (logFile != null) {
			File file = new File(logFile);
			if (file.exists()) {
				if (!file.isFile()) {
					throw new SQLException("Log File Name Used By Directory.","HY000");
				}
				if (!file.canWrite()) {
					throw new SQLException("Log File Write Protected.","HY000");
				}
			}
			try {
				// Opened in append mode so earlier load logs are kept.
				logWriter = new BufferedWriter(new FileWriter(file, true));
				logWriter.write(lineSeparator + "/*----- Load Started: <");
				logWriter.write(DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.LONG).format(loadStart));
				logWriter.write(">---------------------*/" + lineSeparator);
			} catch (IOException ex) {
				throw connection.getExceptions().mapException(ex);
			}
		}
		long loadResult = 0;
		// The finally block always writes the totals and the discard file, even when the load
		// throws; an exception thrown there replaces the original one.
		try {
			return doBulkLoad();
		
		} finally {
			// Log the totals
			logMessage("Total number of rows read " + readRows
					+ lineSeparator, null);
			logMessage("Total number of rows successfully loaded "
					+ loadedRows + lineSeparator, null);
			logMessage("Total number of rows that failed to load "
					+ (readRows - loadedRows) + lineSeparator, null);
			BufferedReader dataReader = null; 
			long nextRow = 1;
			try {
				// Discard erroneous rows
				if (discardFile != null) {
					discardWriter = new BufferedWriter(new FileWriter(
							discardFile, true));
					discardWriter.write("//----- Load Started: <");
					discardWriter.write(DateFormat.getDateTimeInstance(
							DateFormat.MEDIUM, DateFormat.LONG).format(
									loadStart)
									+ ">---------------------" + lineSeparator);
					// Error rows can be copied only when a data file is set; otherwise the discard
					// file holds just the header.
					if (errorRows.size() != 0) {
						// Get the erroneous rows
						if (dataFile != null) {
							long len;
							dataReader = new BufferedReader(new FileReader(dataFile));
							len = errorRows.size();
							long [] values = new long [(int) len];
							// Copy the error rows numbers to an array
							for (int i=0; i<len; i++) {
								values[i] = (Long) errorRows.get(i);
							}
							// Sorted so the data file can be scanned once, front to back.
							Arrays.sort(values);
							for (int i=0; i<len; i++) {
								inQuotes = false;
								// Skips forward to the next error row; nextRow advances only when
								// a full record has been read, so multi-line quoted records count
								// as one row. Row numbers here start at 1 and are matched against
								// values built with rowNumberBase, so a base other than 1 shifts
								// which records are copied.
								while (values[i] > nextRow) {
									String r = dataReader.readLine();
									if (r == null) {
										throw new SQLException("Can't find error row.","HY000");
									}
									if (isRowComplete(r))
										nextRow++;
								}
								inQuotes = false;
								// Copies every physical line of the error record to the discard
								// file; a duplicate row number in errorRows is consumed by the
								// first match and then only skipped by the loop above.
								while (values[i] == nextRow) {
									String r = dataReader.readLine();
									if (r == null) {
										throw new SQLException("Can't write error row.","HY000");
									}
									discardWriter.write(r + lineSeparator);
									if (isRowComplete(r))
										nextRow++;
								}
							}
						}
					}
				}
				errorRows.clear();
			} catch (IOException e) {
				throw connection.getExceptions().mapException(e);
			} finally {
				try {
					if (dataReader != null) {
						dataReader.close();
					}
					if (logWriter != null) {
						logWriter.close();
						logWriter = null;
					}
					if (discardWriter != null) {
						discardWriter.close();
						discardWriter = null;
					}
				} catch (IOException e) {
					// ignored
				}
			}
			// A load that loaded nothing and had errors is reported as a failure even when no
			// exception was thrown.
			if (loadedRows == 0 && errorCount > 0 ) {
				logMessage("Bulk load operation terminated with errors.\n", null);
				throw connection.getExceptions().createExceptionWithText(6175, "HY000");
			}
		}
	}

	/**
	 * Add a batch of rows to the insert statement
	 *
	 * @param preparedStatement
	 * @throws SQLException
	 */
	private void addRowsToBatch(BasePreparedStatement preparedStatement) throws SQLException {
		
		if (rowReader == null || preparedStatement == null)
			return;
		boolean rowFail;
		int count = 0;
		
		int inCount; // The number of input columns
		int maxCount; // The minimum of input columns and columns in the table
		
		inCount = rowReader.getFieldCount();
		// Only the first min(input fields, table columns) fields are bound; extra input fields are
		// ignored.
		maxCount = (inCount < columnCount)? inCount : columnCount;
		
		SQLException ex;
		int columnType = 0;
		batchRowNumbers.clear();
		preparedStatement.clearParameters();
		long batchRows = 0;
		boolean isDB2 = connection.getMetaData().getDatabaseProductName().startsWith("DB2");
		// A batch ends at batchSize rows, at end of input, or early on an error that returns; rows
		// that fail conversion still count toward batchSize.
		while (batchRows < batchSize) {
			rowFail = false;
			try {
				if (! rowReader.read()) {
					endOfInput = true;
					return;
				}
			}catch (SQLException exp) {
				ex = exp;
				if (ex.getSQLState()!=null && ex.getSQLState().equals("ParserError")) {
					ex = new SQLException(ex.getMessage(),"HY000");
				}	
				parserError = true;
				// Row numbers reported and stored are readRows plus rowNumberBase; with the
				// default base of 1 the first data row is row 1.
				long l = readRows + rowNumberBase;
				errorRows.add(new Long(l));
				logMessage("Row " + l + " Parser Error " + lineSeparator, ex);
				errorCount++;
				readRows++;
				// Check the error limits
				if (errorTolerance != -1L && errorCount > errorTolerance) {
					return;
				}
				// A parser error ends the batch whatever the tolerance; doBulkLoad then sees
				// parserError and aborts the load.
				return;
			}
			// Populate the parameters
			for (int i=0; i<maxCount; i++){
				// Column types come from the table metadata, skipping auto-increment columns in
				// the same way as the parameters do.
				if (paramColumn(i) > 0)
					columnType = resultMeta.getColumnType(paramColumn(i));
				else
					columnType = rowReader.getColumnType(i);
				try {
					if (rowReader.isNull(i)) {
						preparedStatement.setNull(i + 1, columnType);
						continue;
					}
					switch (columnType) {
					case Types.SMALLINT:
						preparedStatement.setShort(i + 1, rowReader.getShort(i));
						break;
					case Types.TINYINT:
						preparedStatement.setByte(i + 1, rowReader.getByte(i));
						break;
					case Types.BIT:
					case Types.BOOLEAN:
						preparedStatement.setBoolean(i + 1, rowReader.getBoolean(i));
						break;
					case Types.INTEGER:
						preparedStatement.setInt(i + 1, rowReader.getInteger(i));
						break;
					case Types.BIGINT:
						preparedStatement.setLong(i + 1, rowReader.getLong(i));
						break;
					case Types.REAL:
						preparedStatement.setFloat(i + 1, rowReader.getFloat(i));
						break;
					case Types.DECIMAL:
					case Types.NUMERIC:
						preparedStatement.setBigDecimal(i + 1, rowReader.getBigDecimal(i));
						break;
					case Types.FLOAT:
						preparedStatement.setDouble(i + 1, rowReader.getDouble(i));
						break;
					case Types.DOUBLE:
						preparedStatement.setDouble(i + 1, rowReader.getDouble(i));
						break;
					case Types.CHAR:
					case Types.VARCHAR:
					case Types.LONGVARCHAR:
					case Types.CLOB:
					case Types.NCLOB:
					case Types.SQLXML:
					case Types.LONGNVARCHAR:
					case Types.NVARCHAR:
					case Types.NCHAR:
						preparedStatement.setString(i + 1, rowReader.getString(i));
						break;
					case Types.TIMESTAMP:
						// For DB2 timestamps are passed as strings; other products fall through to
						// the DATE/TIME path.
						if (isDB2) {
							preparedStatement.setString(i + 1, rowReader.getString(i));
							break;
						}
						// otherwise handled like DATE and TIME
					case Types.DATE:
					case Types.TIME:
						TimestampValue tsn = rowReader.getLocator(i);
						if ( tsn != null) {
							preparedStatement.setTimestamp(i+1, tsn.toTimestamp());
						} else {
							preparedStatement.setTimestamp(i + 1, (java.sql.Timestamp) null);
						}
						break;
					case Types.BLOB:
						byte [] bytes = rowReader.getBytes(i);
						preparedStatement.setBinaryStream(i + 1, new ByteArrayInputStream(bytes),bytes.length);
						break;
					case Types.BINARY:
					case Types.VARBINARY:
					case Types.LONGVARBINARY:
						preparedStatement.setBytes(i + 1, rowReader.getBytes(i));
						break;
					
					default:
						preparedStatement.setString(i + 1, rowReader.getString(i));
					}
				}catch (SQLException exp) {
					ex = exp;
					if (ex.getSQLState()!=null && ex.getSQLState().equals("ParserError")) {
						parserError = true;
						ex = new SQLException(ex.getMessage(),"HY000");
					}
					long l = readRows + rowNumberBase;
					logMessage("Row " + l + " Error at column =" + (i+1) + lineSeparator, ex);
					errorRows.add(new Long(l));
					errorCount++;
					// Check the error limits
					if (errorTolerance != -1L && errorCount > errorTolerance) {
						return;
					}
					// A parser error within a field stops the batch at once; the row is counted as
					// read here because the normal increment below is skipped.
					if (parserError){
						readRows++;
						return;
					}
					// A conversion failure skips only this row: it is not added to the batch but
					// still counts as read.
					rowFail = true;
					break;
				}
			}
			
			// Table columns with no matching input field are bound to NULL, e.g. 3 input fields
			// for a 5-column table bind parameters 4 and 5 as NULL.
			if (inCount < columnCount) { // Pad the remaining table columns with nulls
				for (int i=inCount; i<columnCount; i++){
					preparedStatement.setNull(i+1, Types.VARCHAR);
				}
			}
			if (!rowFail) {
				preparedStatement.addBatch();
				// Records the zero-based read index of each batched row so executeBatch update
				// counts can be mapped back to input rows.
				batchRowNumbers.add(new Long(readRows));
				count++;
			}
			batchRows++;
			readRows++;
		}
	}

	protected long doBulkLoad() throws SQLException {
		int[] updateCounts;
		BasePreparedStatement preparedStatement = null;
		try {
			// Get the protocol used to do the bulk load
			bulkLoadProtocol = connection.getBulkLoadProtocol();
			// Protocol 3 executes each row separately, so the batch size is forced to 1.
			if (bulkLoadProtocol == 3) {
				individualBatch = true;
				batchSize = 1;
			}
			
			String insertStmt = buildInsertSql();
			preparedStatement = (BasePreparedStatement)connection.prepareStatement(insertStmt);
			preparedStatement.delegate.setBulkLoad(true);
			if (timeout > 0) {
				preparedStatement.setQueryTimeout((int)timeout);
			}
			while (!endOfInput) {
				if (parserError) {
					// serious data error
					throw connection.exceptions.createExceptionWithText(6175, "HY000");
				}
				// Check for error limits
				if (errorTolerance != -1 && errorCount > errorTolerance){
					logMessage("Error tolerance limit exceeded." + lineSeparator, null);
					throw connection.exceptions.createExceptionWithText(6175, "HY000");
				}
		
				warningCount += logWarnings(preparedStatement.getWarnings());

				// Check for warning limits
				if (warningTolerance != -1 && warningCount > warningTolerance) {
					// Log a warning
					logMessage("Warning Error tolerance limit exceeded"
							+ lineSeparator, null);
					throw new SQLException("Bulk load operation terminated with warnings.","HY000");
				}
		
				addRowsToBatch(preparedStatement);
				// Execute the batch
				if (individualBatch) {
					try {
						updateCounts = preparedStatement.executeBatchIndividually();
						if (updateCounts != null && updateCounts.length == 1) {
							// SUCCESS_NO_INFO counts as loaded; any other negative count, such as
							// EXECUTE_FAILED, is a failed row.
							if (updateCounts[0] >= 0 || updateCounts[0] == Statement.SUCCESS_NO_INFO) {
								loadedRows++;
							}	
							
						}
					} catch(BatchUpdateException e) {
						if (e.getSQLState()!=null && e.getSQLState().equals("HYT00"))
							throw connection.getExceptions().createException(6161);
						logMessage("Row "+readRows+" insertion fail."+lineSeparator, e);
						// Individual mode uses batchSize 1, so the failed row is the one just
						// read: readRows was already incremented, hence the minus 1.
						errorRows.add(new Long(readRows+rowNumberBase-1));
						errorCount++;
					}					
				} else {
					try {
						updateCounts = preparedStatement.executeBatch();
					} catch(BatchUpdateException e) {
						if (e.getSQLState()!=null && e.getSQLState().equals("HYT00"))
							throw connection.getExceptions().createException(6161);
						// On a partial batch failure the counts the driver returns decide which
						// rows loaded; the loop below depends on them being in batch order.
						updateCounts = e.getUpdateCounts();
						logException(e);
					}

					for (int i = 0; i < updateCounts.length; i++) {
						if (updateCounts[i] >= 0 || updateCounts[i] == Statement.SUCCESS_NO_INFO) {
							loadedRows++;
							continue;
						} else {
							// Logged row number adds 1 to the zero-based index, while the discard
							// list adds rowNumberBase; they agree only when the base is 1.
							logMessage("Row "+((Long) batchRowNumbers.get(i)+1)+" insertion fail."+lineSeparator, null);
							errorRows.add(new Long((Long) batchRowNumbers.get(i)+rowNumberBase));
							errorCount++;
						}
					}
				}
			} // while (*)
		} finally {
			// Clean up
			if (preparedStatement != null) {
				preparedStatement.close();
			}
			if (resultSet != null) {
				resultSet.close();
				resultSet = null;
			}
			if (statement != null) {
				statement.close();
				statement = null;
			}
		}
		return loadedRows;
	}
	/**
	 * Write a JDBC exception to the log file, iterating through the linked
	 * SQLExceptions. If the exception passed in is not SQLException a message
	 * in a printStackTrace format is written.
	 *
	 * @param ex
	 *            the exception to log
	 * @exception SQLException
	 *                if an I/O exception occurs
	 */
	public void logException(Exception ex) throws SQLException {
		String message;
		if (logWriter == null || ex == null) {
			return;
		}
		try {
			if (ex instanceof SQLException) {
				SQLException e = (SQLException) ex;
				while (e != null) {
					message = "Error code=" + e.getErrorCode() + lineSeparator;
					logWriter.write(message);
					message = "SQL state=" + e.getSQLState() + lineSeparator;
					logWriter.write(message);
					message = "Message=" + e.getMessage() + lineSeparator;
					logWriter.write(message);
					// This prints the stack of the outer exception for every chained exception,
					// not of each chained one.
					ex.printStackTrace(new PrintWriter(logWriter));
					e = e.getNextException();
				}
			} else {
				ex.printStackTrace(new PrintWriter(logWriter));
			}
		} catch (IOException e) {
			throw connection.getExceptions().mapException(e);
		}
	}

	/**
	 * Write a log message to the log file.
	 *
	 * @param message
	 *            the message to log.
	 * @param ex
	 *            An optional exception to be logged if not <b>null</b>
	 * @exception SQLException
	 *                if an I/O exception occurs
	 */
	public void logMessage(String message, Exception ex) throws SQLException {
		if (logWriter == null) {
			return;
		}
		try {
			logWriter.write(message);
		} catch (IOException e) {
			throw connection.getExceptions().mapException(e);
		}
		logException(ex);
	}

	/**
	 * Write messages for all SQLWarnings in the warnings chain to the log file.
	 *
	 * @param warning
	 *            the first warning to log
	 * @return the number of warnings written
	 * @exception SQLException
	 *                if an I/O exception occurs
	 */
	public int logWarnings(SQLWarning warning) throws SQLException {
		int result = 0;
		String message;
		if (logWriter == null || warning == null) {
			return 0;
		}
		try {
			while (warning != null) {
				result++;
				message = "Error code=" + warning.getErrorCode() + lineSeparator;
				logWriter.write(message);
				message = "SQL state=" + warning.getSQLState() + lineSeparator;
				logWriter.write(message);
				message = "Message=" + warning.getMessage() + lineSeparator;
				logWriter.write(message);
				warning = warning.getNextWarning();
			}
		} catch (IOException e) {
			throw connection.getExceptions().mapException(e);
		}
		return result;
	}
	
	public void reset(){
		
	}
}
