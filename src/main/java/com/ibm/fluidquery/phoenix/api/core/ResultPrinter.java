package com.ibm.fluidquery.phoenix.api.core;

import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.JsonNode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.AsyncLogBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.Base64Codec;
import com.ibm.fluidquery.googlebigqueryphoenix.jdbc.ConnectionStringWriter;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.Connection2;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper for formatting query results to the console. The class prints a result set using
 * one of several output styles, handles the various column types (binary, time and numeric)
 * and supports a compact single-row display. It also knows how to print JSON documents
 * neatly, display the REST events and clean up cached files.
 */
public class ResultPrinter {
	// The label for the column header row.
	private static final String ROW_HEADER = "ROW";
	// The label for the second row of the header, which shows the data types.
	private static final String TYPE_HEADER = "TYPE";
	// The text printed to the console in place of a SQL NULL.
	private static final String NULL_MARKER = "\u00abnull\u00bb";
	// The longest column width to allow, in fixed-width display modes.
	private static final int MAX_COLUMN_WIDTH = 100;

	// The formatting style for SQL results. Use TABS when you want to copy the
	// formatted text output into a spreadsheet; use COMMAS when you want to save
	// the formatted text output as a CSV file. The ROW and TYPE columns appear on GRID only.
	public enum OutputStyle { LABELS, TABS, COMMAS, BARS, GRID, NONE }

	// The various types of column values, to make formatting decisions.
	public enum CellKind { STRING, NUMBER, JSON, ARRAY, BINARY, DOUBLED, ESCAPED }

	// The SQL query to execute to fetch the metadata that describes the tables, their columns
	// and their primary keys.
	public final static String METADATA_QUERY = "SELECT t.TABLE_SCHEM,t.TABLE_NAME,c.COLUMN_NAME,c.TYPE_NAME" +
			",c.COLUMN_SIZE,c.DECIMAL_DIGITS,c.ORDINAL_POSITION,t.NORMALIZATION_TYPE,k.KEY_SEQ" +
			" FROM INFORMATION_SCHEMA.SYSTEM_COLUMNS c" +
			" FULL OUTER JOIN INFORMATION_SCHEMA.SYSTEM_TABLES t ON t.TABLE_SCHEM = c.TABLE_SCHEM AND t.TABLE_NAME = c.TABLE_NAME" +
			" LEFT OUTER JOIN INFORMATION_SCHEMA.SYSTEM_PRIMARYKEYS k ON c.TABLE_SCHEM = k.TABLE_SCHEM AND c.TABLE_NAME = k.TABLE_NAME AND c.COLUMN_NAME = k.COLUMN_NAME" +
			" WHERE t.TABLE_SCHEM NOT IN ('INFORMATION_SCHEMA', 'SYSTEM_LOBS')" +
			" ORDER BY t.TABLE_SCHEM,t.TABLE_NAME,c.ORDINAL_POSITION";


	/**
	 * Executes a trusted block of code from the application as a set of one-by-one non-parameterized SQL statements.
	 * Stops at the first empty statement.
	 * @param con the connection over which to run the SQL statement
	 * @param statements the SQL statements for the server
	 */
	public static void runStatements(Connection con, String... statements) {
		// The loop stops at the first empty statement, and any statements after it are skipped.
		// The progress text still uses the full array length as the total.
		for (int j = 0; j < statements.length && !statements[j].isEmpty(); j++) {
			System.out.println(TextUtils.repeatChar(MAX_COLUMN_WIDTH, '_'));
			StringBuilder buf = new StringBuilder();
			buf.append(j+1).append(" of ").append(statements.length);
			// The percentage is rounded to tenths and then divided as a long, so it drops to whole
			// percent. For example, statement 1 of 3 gives round(333.3)=333, then 333/10=33.
			buf.append(" (").append(Math.round(1000.0*(j+1) / statements.length) / 10).append("%) ");
			buf.append(statements[j]);
			System.out.println(buf.toString());
			try (PreparedStatement stmt = con.prepareStatement(statements[j])) {
				ResultPrinter.executeAndPrint(System.out, stmt, statements[j], null);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Executes a flexible block of code from user input as a single SQL statement with the
	 * display format specified by the style parameter. "SHOW METADATA" displays the metadata.
	 * @param out the output stream onto which to display the query results
	 * @param con the connection over which to run the SQL statement
	 * @param sql the SQL query text to execute
	 * @param style the desired print style for the query results, or null
	 * @return the number of rows or the number of rows affected for the SQL statement
	 */
	public static int executeWithStyle(PrintStream out, Connection con, String sql, OutputStyle style) throws SQLException {
		if (sql.equalsIgnoreCase("SHOW METADATA")) {
			return writeMetadata(out, con, style);
		}
		try (PreparedStatement stmt = con.prepareStatement(sql)) {
			return executeAndPrint(out, stmt, sql, style);
		}
	}

	/**
	 * Executes a flexible block of code from user input as a single SQL statement with the optional
	 * display format specified by the style parameter (null will skip printing the query text)
	 * @param out the output stream onto which to display the query results
	 * @param stmt the actual SQL statement object to execute
	 * @param stmtText the SQL statement text
	 * @param style the desired print style for the query results
	 * @return the number of rows or the number of rows affected for the SQL statement
	 */
	public static int executeAndPrint(PrintStream out, PreparedStatement stmt, String stmtText, OutputStyle style) throws SQLException {
		// Execute the statement with optional display and timing.
		int rows = 0;
		if (stmtText.equalsIgnoreCase("SHOW METADATA")) {
			return writeMetadata(out, stmt.getConnection(), style);
		}
		// A null style means the statement text banner is not printed, and the rows are then
		// written as LABELS.
		if (style == null) {
			style = OutputStyle.LABELS;
		} else {
			printBanner(out, stmtText, null);
		}
		long startMs;
		String[] data = stmtText.split(" ", 2);
		// Only text whose first space-separated word is SELECT runs as a query. Leading
		// whitespace, a WITH clause or a newline after SELECT sends it to executeUpdate instead.
		if ("SELECT".equals(data[0].toUpperCase())) {
			startMs = System.currentTimeMillis();
			ResultSet results = stmt.executeQuery();
			switch (style) {
			case GRID:
				rows = writeGrid(out, results, true);
				break;
			case TABS:
				rows = writeDelimited(out, results, true, '\t');
				break;
			case COMMAS:
				rows = writeDelimited(out, results, true, ',');
				break;
			case BARS:
				rows = writeDelimited(out, results, true, '|');
				break;
			case NONE:
				rows = writeRecords(null, results, true);
				break;
			case LABELS:
			default:
				rows = writeRecords(out, results, true);
				break;
			}
			// The elapsed time covers execution and printing, but not closing the result set.
			long time = System.currentTimeMillis() - startMs;
			TextUtils.closeQuietly(results);
			printTiming(time, rows);
		} else {
			startMs = System.currentTimeMillis();
			if (stmt instanceof PreparedStatement) {
				int modified = stmt.executeUpdate();
				rows = modified;
			} else {
				rows = stmt.executeUpdate(stmtText);
			}
			long time = System.currentTimeMillis() - startMs;
			printTiming(time, rows);
		}
		return rows;
	}

	/**
	 * Fully iterates over a result set and writes the query results in the specified display style
	 * format. Closes the ResultSet when finished.
	 * @param out the output stream to write, or null to skip writing
	 * @param resultSet the result set from an executed SELECT query
	 * @param style the desired delimited print format for the query results
	 * @return the number of rows
	 * @throws SQLException if a catastrophic database driver error occurs
	 */
	public static int writeResultSet(PrintStream out, ResultSet resultSet, OutputStyle style) throws SQLException {
		int rows = 0;
		long startMs = System.currentTimeMillis();
		switch (style) {
		case GRID:
			rows = writeGrid(out, resultSet, true);
			break;
		case TABS:
			rows = writeDelimited(out, resultSet, true, '\t');
			break;
		case COMMAS:
			rows = writeDelimited(out, resultSet, true, ',');
			break;
		case BARS:
			rows = writeDelimited(out, resultSet, true, '|');
			break;
		case NONE:
			rows = writeRecords(null, resultSet, true);
			break;
		case LABELS:
		default:
			rows = writeRecords(out, resultSet, true);
			break;
		}
		long time = System.currentTimeMillis() - startMs;
		TextUtils.closeQuietly(resultSet);
		printTiming(time, rows);
		return rows;
	}

	/**
	 * Writes result set rows with labels in a pipe-delimited form: "LABEL=value|LABEL=value" and
	 * fully iterates over the result set. Writes each row with a row number prepended, after
	 * an optional banner showing the message text.
	 * @param out the output stream to write
	 * @param messageText the message to display to the output
	 * @param linePrefix a string with which to start the output line
	 * @param resultSet the result set from an executed SELECT query
	 * @return the number of rows
	 * @throws SQLException if a catastrophic database driver error occurs
	 */
	public static int writeNumberedRecords(PrintStream out, String messageText, String linePrefix, ResultSet resultSet) throws SQLException {
		if (out != null && messageText != null) {
			if (linePrefix != null) {
				out.print(linePrefix);
			}
			printBanner(out, messageText, null);
		}
		int rows = 0;
		while (resultSet.next()) {
			rows++;
			if (out != null) {
				if (linePrefix != null) {
					out.print(linePrefix);
				}
				out.print(rows);
				out.print("->");
			}
			// With a null out, writeRecord still reads every column of the row without printing.
			writeRecord(out, resultSet, true);
		}
		return rows;
	}

	/**
	 * Fully iterates over a result set and writes the query results quickly in pipe-delimited form:
	 * "LABEL=value|LABEL=value" with each line corresponding to one row.
	 * @param out the output stream to write, or null to skip writing
	 * @param resultSet the result set from an executed SELECT query
	 * @param writeLine true to prepend a row number to each row
	 * @return the number of rows
	 * @throws SQLException if a catastrophic database driver error occurs
	 */
	public static int writeRecords(PrintStream out, ResultSet resultSet, boolean writeLine) throws SQLException {
		int rows = 0;
		if (out == null) {
			// This is not a performance test, but a total volume test with minimal processing.
			while (resultSet.next()) {
				rows++;
			}
		} else {
			while (resultSet.next()) {
				rows++;
				if (writeLine) {
					out.print(rows);
					out.print("->");
				}
				writeRecord(out, resultSet, true);
			}
		}
		return rows;
	}

	/**
	 * Prints one row of data from the result set in compact "LABEL=value|LABEL=value" format,
	 * optionally displaying SQL NULL values. Does not advance the result set or close the row
	 * collection, only prints the data when called.
	 * @param out the output stream to use, or null to just walk the rows forward
	 * @param row the row object from which to read the various fields' values
	 * @param displayNulls true to include SQL NULL values in the output
	 * @throws SQLException if a catastrophic database driver error occurs
	 */
	public static void writeRecord(PrintStream out, ResultSet row, boolean displayNulls) throws SQLException {
		// Display one row of the result to the console, on a single line.
		ResultSetMetaData rsmd = row.getMetaData();
		// Read all columns even if we won't need to display them all on the console.
		int columns = rsmd.getColumnCount();

		boolean first = true;
		for (int j = 1; j <= columns; j++) {
			String cell = row.getString(j);
			// When displayNulls is false, SQL NULL columns are left out entirely, along with their
			// delimiter.
			if (displayNulls || cell != null) {
				if (out != null && first == false) {
					out.print('|');
				}
				first = false;
				if (out != null) {
					out.print(rsmd.getColumnLabel(j));
					out.print('=');
					out.print(formatCell(cell, classifyCell(cell, CellKind.DOUBLED)));
				}
			}
		}
		if (out != null) {
			out.println();
			out.flush();
		}
	}

	/**
	 * Fully iterates over a result set and writes the query results quickly in delimited form
	 * with one row per line, after a line of column labels.
	 * @param out the output stream to write, or null to skip writing
	 * @param resultSet the result set from an executed SELECT query
	 * @param writeLine true to prepend a row number to each row
	 * @param delim the character to print between fields (use ',' for CSV files)
	 * @return the number of rows
	 * @throws SQLException if a catastrophic database driver error occurs
	 */
	public static int writeDelimited(PrintStream out, ResultSet resultSet, boolean writeLine, char delim) throws SQLException {
		// Count rows by iterating over each row in a resultSet and displaying rows of data.
		// An output stream of null allows measuring the total count for timing work.
		int rows = 0;
		if (out == null) {
			// This is not a performance test, but a total volume test with minimal processing.
			while (resultSet.next()) {
				rows++;
			}
		} else {
			// Read all columns even if we won't need to display them all on the console.
			ResultSetMetaData rsmd = resultSet.getMetaData();
			int columns = rsmd.getColumnCount();

			// Display the column headings and the rows of the result on the console.
			for (int col = 1; col <= columns; col++) {
				if (col > 1) {
					out.print(delim);
				}
				out.print(rsmd.getColumnLabel(col));
			}
			out.println();

			// Display each row on one line.
			String cell = null;
			while (resultSet.next()) {
				rows++;
				if (writeLine) {
					out.print('<');
					out.print(rows);
					out.print('>');
					out.print(delim);
				}
				for (int col = 1; col <= columns; col++) {
					if (col > 1) {
						out.print(delim);
					}
					if (isBinaryColumn(rsmd, col)) {
						cell = readBinaryCell(resultSet, col);
					} else if (isTimeColumn(rsmd, col)) {
						cell = readTimeCell(resultSet, col);
					} else if (isFloatingColumn(rsmd, col)) {
						cell = readDoubleCell(resultSet, col);
					} else if (isDecimalColumn(rsmd, col)) {
						cell = readDecimalCell(resultSet, col);
					} else {
						cell = resultSet.getString(col);
					}
					out.print(formatCell(cell, classifyCell(cell, CellKind.ESCAPED)));
				}
				out.println();
			}
			out.flush();
		}
		return rows;
	}

	/**
	 * Fully iterates over a result set and prints the row values onto the requested output stream
	 * in a fixed-width table. If the output stream is null, the method only counts the rows.
	 * @param out the output stream to write, or null to skip writing
	 * @param resultSet the result set from an executed SELECT query
	 * @param writeLine true to add the ROW/TYPE label column with row numbers
	 * @return the number of rows
	 * @throws SQLException if a catastrophic database driver error occurs
	 */
	public static int writeGrid(PrintStream out, ResultSet resultSet, boolean writeLine) throws SQLException {
		// Count rows by iterating over each row in a resultSet. Displaying rows of data keeps
		// all of the rows in memory to calculate the column widths.
		// An output stream of null allows measuring the total count for timing of JDBC work.
		int rows = 0;
		if (out == null) {
			// This is not a performance test, but a total volume test with minimal processing.
			while (resultSet.next()) {
				rows++;
			}
		} else {
			// Figure out how much space to allow for each output column.
			ResultSetMetaData rsmd = resultSet.getMetaData();
			// Read all columns even if we won't need to display them all on the console.
			int columns = rsmd.getColumnCount();
			int[] lengths = new int[columns];
			boolean[] align = new boolean[columns];
			ArrayList<String[]> lines = new ArrayList<>();

			// Calculate column widths based on the initial column label lengths. Numeric
			// columns are right-aligned.
			{
				String[] line = new String[columns];
				for (int col = 1; col <= columns; col++) {
					int sqlType = rsmd.getColumnType(col);
					line[col-1] = rsmd.getColumnLabel(col);
					lengths[col-1] = line[col-1].length();
					// This range test relies on the java.sql.Types codes from NUMERIC up to DOUBLE
					// being contiguous. It covers NUMERIC, DECIMAL, INTEGER, SMALLINT, FLOAT, REAL
					// and DOUBLE, with TINYINT and BIGINT added on their own.
					align[col-1] = (sqlType == Types.TINYINT || sqlType == Types.BIGINT || (sqlType >= Types.NUMERIC && sqlType <= Types.DOUBLE));
				}
				// Add the column labels as the first line.
				lines.add(line);
			}

			// Insert a line showing the data types of each column: INT(5),BIGINT(12) or
			// DATE(9),DECIMAL(10,3) or VARCHAR(64).
			{
				String[] line = new String[columns];
				for (int col = 1; col <= columns; col++) {
					line[col-1] = describeColumnType(rsmd, col);
					lengths[col-1] = Math.max(lengths[col-1], line[col-1].length());
				}
				// Add the data types as the second line.
				lines.add(line);
			}

			String cell = null;
			while (resultSet.next()) {
				rows++;
				String[] line = new String[columns];
				for (int col = 1; col <= columns; col++) {
					if (isBinaryColumn(rsmd, col)) {
						cell = readBinaryCell(resultSet, col);
					} else if (isTimeColumn(rsmd, col)) {
						cell = readTimeCell(resultSet, col);
					} else if (isFloatingColumn(rsmd, col)) {
						cell = readDoubleCell(resultSet, col);
					} else if (isDecimalColumn(rsmd, col)) {
						cell = readDecimalCell(resultSet, col);
					} else {
						cell = resultSet.getString(col);
						if (cell != null) {
							// Cells are quoted with doubled quotes and then the outer pair is
							// removed, so the grid shows plain text, and inner quotes stay
							// doubled.
							cell = formatCell(cell, classifyCell(cell, CellKind.DOUBLED));
							// Strip any extra quotation marks around the cell value.
							if (cell.length() > 1 && cell.charAt(0) == '"' && cell.charAt(cell.length()-1) == '"') {
								cell = cell.substring(1, cell.length()-1);
							}
						}
					}
					// Keep track of the longest width needed to display this column.
					line[col-1] = (cell == null ? NULL_MARKER : cell);
					lengths[col-1] = Math.max(lengths[col-1], line[col-1].length());
				}
				lines.add(line);
			}

			// Keep the rows to a reasonable maximum column width; longer values are
			// truncated with an ellipsis.
			for (int col = 0; col < columns; col++) {
				// Widths are capped after all rows are read. Longer cells are cut below to the
				// width less one, followed by an ellipsis, so a capped column is always exactly
				// MAX_COLUMN_WIDTH wide.
				lengths[col] = Math.min(MAX_COLUMN_WIDTH, lengths[col]);
			}

			// Let the size of the highest count number determine the label column's width. Add an
			// extra width for the "TYPE" notation of the column header.
			int labelLength = Math.max(ROW_HEADER.length(), Integer.toString(rows).length());
			labelLength = Math.max(labelLength, TYPE_HEADER.length());

			// Display each row on one line.
			int rowNumber = 0;
			int iteration = 0;
			for (String[] line : lines) {
				// lines holds the label row and then the type row, so a separator is printed just
				// before the first data row, after both headers. With no rows, no separator is
				// printed.
				if (iteration == 2) {
					// A dashed line after the heading lines.
					out.print('|');
					if (writeLine) {
						out.print(TextUtils.padLeft("", labelLength, '-'));
						out.print('|');
					}
					for (int col = 0; col < columns; col++) {
						out.print(TextUtils.padLeft("", lengths[col], '-'));
						out.print('|');
					}
					out.println();
				}
				iteration++;
				out.print('|');
				if (writeLine) {
					if (iteration == 1) {
						out.print(TextUtils.padLeft(ROW_HEADER, labelLength, ' '));
					} else if (iteration == 2) {
						out.print(TextUtils.padLeft(TYPE_HEADER, labelLength, ' '));
					} else {
						out.print(TextUtils.padLeft(Integer.toString(++rowNumber), labelLength, ' '));
					}
					out.print('|');
				}
				for (int col = 0; col < columns; col++) {
					String content;
					if (align[col]) {
						content = TextUtils.padLeft(line[col], lengths[col], ' ');
						// Add an ellipsis when the displayed field is too long to fit.
						if (line[col].length() > lengths[col]) {
							// Right-aligned cells keep their start and put the ellipsis first.
							// padLeft does not shorten an over-long value, so its first width-1
							// characters are the start of the value.
							content = '\u2026' + content.substring(0, lengths[col]-1);
						}
					} else {
						content = TextUtils.padRight(line[col], lengths[col], ' ');
						// Add an ellipsis when the displayed field is too long to fit.
						if (line[col].length() > lengths[col]) {
							content = content.substring(0, lengths[col]-1) + '\u2026';
						}
					}
					out.print(content);
					out.print('|');
				}
				out.println();
			}
			out.flush();
		}
		return rows;
	}

	/**
	 * Describes a query column's data type in a compact format like: "BIGINT(19)" or "DECIMAL(10,3)".
	 * @param rsmd the result set metadata object
	 * @param col the one-based column index (one is the first column)
	 * @return the compact type notation, like "BIGINT" or "DATE" or "VARCHAR(24)"
	 * @throws SQLException if a catastrophic database driver error occurs
	 */
	public static String describeColumnType(ResultSetMetaData rsmd, int col) throws SQLException {
		int sqlType = rsmd.getColumnType(col);
		String text;
		switch (sqlType) {
		case Types.DECIMAL:
		case Types.NUMERIC:
			text = rsmd.getColumnTypeName(col) + "(" + rsmd.getPrecision(col) + "," + rsmd.getScale(col) + ")";
			break;
		case Types.TIMESTAMP:
		case Types.TIME:
			text = rsmd.getColumnTypeName(col) + "(" + rsmd.getScale(col) + ")";
			break;
		case Types.LONGVARBINARY:
		case Types.VARBINARY:
		case Types.BINARY:
		case Types.LONGVARCHAR:
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.BLOB:
		case Types.CLOB:
			text = rsmd.getColumnTypeName(col) + "(" + rsmd.getPrecision(col) + ")";
			break;
		default:
			text = rsmd.getColumnTypeName(col);
			break;
		}
		return text;
	}

	// Figures out whether the specified column in the result set holds a binary value.
	private static boolean isBinaryColumn(ResultSetMetaData rsmd, int col) throws SQLException {
		int sqlType = rsmd.getColumnType(col);
		return (sqlType == Types.BINARY || sqlType == Types.VARBINARY || sqlType == Types.LONGVARBINARY);
	}

	// Figures out whether the specified column in the result set holds a time value.
	private static boolean isTimeColumn(ResultSetMetaData rsmd, int col) throws SQLException {
		int sqlType = rsmd.getColumnType(col);
		return (sqlType == Types.TIME || sqlType == 94);
	}

	// Figures out whether the specified column in the result set is a floating point value.
	private static boolean isFloatingColumn(ResultSetMetaData rsmd, int col) throws SQLException {
		int sqlType = rsmd.getColumnType(col);
		return (sqlType == Types.DOUBLE || sqlType == Types.FLOAT || sqlType == Types.REAL);
	}

	// Figures out whether the specified column in the result set is a decimal or currency value.
	private static boolean isDecimalColumn(ResultSetMetaData rsmd, int col) throws SQLException {
		int sqlType = rsmd.getColumnType(col);
		return (sqlType == Types.DECIMAL || sqlType == Types.NUMERIC);
	}

	// Reads a binary column value and formats it for display.
	private static String readBinaryCell(ResultSet resultSet, int col) throws SQLException {
		byte[] value = resultSet.getBytes(col);
		return formatBinary(value);
	}

	/**
	 * Formats a BINARY value as a string for display in a grid. If the byte array is null,
	 * the method returns null. An empty array yields two contiguous vertical bars: "||".
	 * A recognizable UTF-8 string is displayed as the string surrounded by reverse quotation
	 * mark characters: “`this is a string`”. A readable UTF-16BE string further adds a
	 * dollar: “$`this is a multi-byte string`”. Other values are encoded and delimited with
	 * vertical bars.
	 * @param binaryBytes a binary value SQL result, or null
	 * @return the formatted value for display
	 */
	public static String formatBinary(byte[] binaryBytes) {
		String decoded;
		if (binaryBytes == null) {
			decoded = null;
		} else if (binaryBytes.length == 0) {
			// Show empty string as just two contiguous pipes: "||"
			decoded = "||";
		} else {
			// Convert the binary value back into a string if reasonable.
			decoded = new String(binaryBytes, TextUtils.UTF8);
			int stringZeros = 0;
			// Encoded multi-byte strings usually have a chr(0) value before each
			// printable ASCII character.
			int strlen = decoded.length() - 1;
			// The scan flags the whole value as non-UTF-8 at the first character outside tab,
			// newline, carriage return, no-break space, printable ASCII or a letter or digit. A
			// NUL followed by printable ASCII is counted as a sign of UTF-16BE text.
			for (int j = 0; j <= strlen; j++) {
				char ch = decoded.charAt(j);
				char next = (j < strlen ? decoded.charAt(j+1) : '\0');
				boolean utf16 = (ch == '\0' && next >= ' ' && next <= 127);
				if (utf16) {
					stringZeros++;
				}
				if (ch == '\0' || ch == '\t' || ch == '\n' || ch == '\r' || ch == '\u00a0'
						|| (ch >= ' ' && ch <= 127) || Character.isLetterOrDigit(ch)) {
					continue;
				}
				// Abort UTF-8 decoding after encountering a non-printable or goofy value.
				decoded = null;
				break;
			}
			// Retry the string decoding as a big-endian UTF-16BE when UTF-8 did not fit.
			if (decoded != null && stringZeros == 0) {
				decoded = '`' + decoded + '`';
			} else {
				decoded = new String(binaryBytes, TextUtils.UTF16BE);
				for (int j = 0; j < decoded.length(); j++) {
					char ch = decoded.charAt(j);
					boolean utf16 = (ch == '\0' || ch == '\t' || ch == '\n' || ch == '\r' || ch == '\u00a0'
							|| (ch >= ' ' && ch <= 127) || Character.isLetterOrDigit(ch));
					if (utf16 == false) {
						decoded = null;
						break;
					}
				}
				if (decoded != null) {
					decoded = "$`" + decoded + '`';
				} else {
					// Return the encoded bytes when not readable as a string.
					decoded = '|' + Base64Codec.encode(binaryBytes) + '|';
				}
			}
		}
		return decoded;
	}

	// Reads a TIME column value nicely into a formatted string.
	private static String readTimeCell(ResultSet resultSet, int col) throws SQLException {
		Time value = resultSet.getTime(col);
		String text;
		if (value == null) {
			text = null;
		} else {
			SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
			text = dateFormat.format(value);
		}
		return text;
	}

	// Reads a DOUBLE, or equivalent, column value and applies formatting rules.
	private static String readDoubleCell(ResultSet resultSet, int col) throws SQLException {
		Double value = resultSet.getDouble(col);
		String text;
		if (resultSet.wasNull()) {
			text = null;
		} else if (Double.isNaN(value)) {
			text = "NaN";
		} else if (value == Double.NEGATIVE_INFINITY) {
			text = "-Inf";
		} else if (value == Double.POSITIVE_INFINITY) {
			text = "+Inf";
		} else {
			// Convert through BigDecimal, then drop trailing zeros and a trailing
			// decimal point from the fraction.
			text = new BigDecimal(value.toString()).toString();
			if (text.indexOf('.') > -1 && text.indexOf('E') < 0) {
				int shortLen = text.length();
				// Trailing zeros are removed only after a dot, so "100.50" becomes "100.5" and
				// "3.0" becomes "3", while "100" is left as it is.
				while (shortLen > 0 && text.charAt(shortLen - 1) == '0') {
					shortLen--;
					text = text.substring(0, shortLen);
				}
				if (shortLen > 0 && text.charAt(shortLen - 1) == '.') {
					text = text.substring(0, shortLen - 1);
				}
			}
		}
		return text;
	}

	// Reads a DECIMAL type value and applies formatting rules. Plain text longer than 15
	// characters is replaced by a shorter scientific notation when there is one.
	private static String readDecimalCell(ResultSet resultSet, int col) throws SQLException {
		BigDecimal value = resultSet.getBigDecimal(col);
		String text;
		if (value == null) {
			text = null;
		} else {
			text = value.toPlainString();
			// A plain form of 16 characters or more is swapped for the scientific form of the
			// stripped value when that is shorter. For example, 1E+20 prints as "1E+20" instead of
			// 21 characters. That result skips the trailing-zero trim.
			if (text.length() > 15) {
				String alt = value.stripTrailingZeros().toString();
				if (alt.length() < text.length()) {
					return alt;
				}
			}
			if (text.indexOf('.') > -1) {
				// The value contains a dot here, so trailing zeros stop at that dot at the latest,
				// and shortLen never goes below it.
				int shortLen = text.length() - 1;
				while (text.charAt(shortLen) == '0') {
					text = text.substring(0, shortLen--);
				}
				if (text.charAt(shortLen) == '.') {
					text = text.substring(0, shortLen);
				}
			}
		}
		return text;
	}

	/**
	 * Classifies a cell's value into one of several type buckets for formatting. Numbers, JSON
	 * objects, arrays and formatted binary values receive special treatment. An empty text
	 * string or any other value returns the fallback classification value.
	 * @param value the column value to examine
	 * @param fallback the classification value for other values
	 * @return the classification of the value
	 */
	private static CellKind classifyCell(String value, CellKind fallback) {
		CellKind kind;
		if (value == null || value.length() == 0) {
			kind = fallback;
		} else if (value.length() == 1) {
			kind = (value.charAt(0) >= '0' && value.charAt(0) <= '9'
					? CellKind.NUMBER : fallback);
		} else if (value.charAt(0) == '{' && value.charAt(value.length()-1) == '}') {
			kind = CellKind.JSON;
		} else if (value.charAt(0) == '[' && value.charAt(value.length()-1) == ']') {
			kind = CellKind.ARRAY;
		} else if (value.charAt(0) == value.charAt(value.length()-1) && "|`".indexOf(value.charAt(0)) > -1) {
			kind = CellKind.BINARY;
		} else if (value.startsWith("$`") && value.charAt(value.length()-1) == '`') {
			// A UTF-16BE string from a binary value.
			kind = CellKind.BINARY;
		} else if (value.indexOf('.') != value.lastIndexOf('.')) {
			kind = fallback;
		} else {
			// Only a leading minus, digits and one dot pass, so "-12.5" and even "-" followed by
			// "." count as NUMBER; exponents and plus signs do not.
			int j = (value.charAt(0) == '-' ? 1 : 0);
			kind = CellKind.NUMBER;
			while (j < value.length()) {
				char ch = value.charAt(j);
				if (ch != '.' && (ch < '0' || ch > '9')) {
					kind = fallback;
					break;
				}
				j++;
			}
		}
		return kind;
	}

	/**
	 * Prepares a string data value for display as text, quoting and escaping it unless it looks
	 * like a number, a JSON object, an array or a formatted binary value.
	 * @param value the column value to format for display
	 * @return the formatted text for display
	 */
	public static String formatValue(String value) {
		return formatCell(value, classifyCell(value, CellKind.ESCAPED));
	}

	/**
	 * Prepares a string data value for display as text, quoting and escaping it as requested by
	 * the classification. DOUBLED doubles the quotation marks, ESCAPED escapes them with a
	 * backslash. Characters outside the displayable ranges are written as escapes.
	 * @param value the column value to format for display
	 * @param kind the classification of the cell's value
	 * @return the formatted text for display, or "NULL" for a null value
	 */
	public static String formatCell(String value, CellKind kind) {
		if (value == null) {
			return "NULL";
		} else if (value.length() == 0) {
			return (kind == CellKind.ESCAPED ? "\"\"" : "");
		} else {
			StringBuilder buf = new StringBuilder(value.length() + 20);
			int end = -1;

			// Do not quote a numerical value.
			int start = 0;
			int lastPosn = value.length();
			if (kind == CellKind.DOUBLED || kind == CellKind.ESCAPED) {
				end = '"';
				buf.append((char) end);
			}
			// For JSON, ARRAY and BINARY, the first and last characters are copied unescaped and
			// only the inside is scanned. With DOUBLED or ESCAPED, the closing quote set at the
			// line above is replaced by that last character.
			if (kind == CellKind.ARRAY || kind == CellKind.BINARY || kind == CellKind.JSON) {
				// Add the special beginning "{" or "[" or "|" character.
				buf.append(value.charAt(start++));
				--lastPosn;
				// Keep the special ending character to append after the content.
				end = value.charAt(lastPosn);
			}
			for (int j = start; j < lastPosn; j++) {
				char ch = value.charAt(j);
				if (ch == '"' && kind == CellKind.DOUBLED) {
					buf.append("\"\"");
				} else if ((ch == '"' || ch == '\\') && kind == CellKind.ESCAPED) {
					buf.append('\\').append(ch);
				} else if (ch == '|' && kind == CellKind.BINARY) {
					buf.append('\\').append(ch);
				} else if (ch >= ' ' && ch < 127) {
					buf.append(ch);
				} else if (ch >= 161 && ch <= 767 && ch != 173) {
					buf.append(ch);
				} else if (ch >= 880 && ch <= 1023 && ch != 888 && ch != 889
						&& ch != 895 && ch != 896 && ch != 897 && ch != 898
						&& ch != 899 && ch != 907 && ch != 909 && ch != 930) {
					buf.append(ch);
				} else if (ch >= 1024 && ch <= 1319 && (ch < 1155 || ch > 1161)) {
					buf.append(ch);
				} else if (ch >= 1329 && ch <= 1418 && ch != 1367 && ch != 1368 && ch != 1416) {
					buf.append(ch);
				} else if (ch == 1423 || ch == 1478) {
					buf.append(ch);
				} else if (ch >= 1488 && ch <= 1514) {
					buf.append(ch);
				} else if (ch >= 1520 && ch <= 1524) {
					buf.append(ch);
				} else if (ch >= 1542 && ch <= 1551) {
					buf.append(ch);
				} else if (ch == 1563) {
					buf.append(ch);
				} else if (ch >= 1566 && ch <= 1610) {
					buf.append(ch);
				} else if (ch >= 1632 && ch <= 1647) {
					buf.append(ch);
				} else if (ch >= 1649 && ch <= 1749) {
					buf.append(ch);
				} else if (ch >= 1757 && ch <= 1758) {
					buf.append(ch);
				} else if (ch >= 1765 && ch <= 1766) {
					buf.append(ch);
				} else if (ch == 1769) {
					buf.append(ch);
				} else if (ch >= 1774 && ch <= 1805) {
					buf.append(ch);
				} else if (ch == 1808) {
					buf.append(ch);
				} else if (ch >= 1810 && ch <= 1839) {
					buf.append(ch);
				} else if (ch >= 1869 && ch <= 1957) {
					buf.append(ch);
				} else if (ch == 1969) {
					buf.append(ch);
				} else if (ch >= 1984 && ch <= 2026) {
					buf.append(ch);
				} else if (ch >= 2036 && ch <= 2042) {
					buf.append(ch);
				} else if (ch >= 2048 && ch <= 2069) {
					buf.append(ch);
				} else if (ch == 2088) {
					buf.append(ch);
				} else if (ch >= 2096 && ch <= 2110) {
					buf.append(ch);
				} else if (ch >= 2112 && ch <= 2136) {
					buf.append(ch);
				} else if (ch == 2142) {
					buf.append(ch);
				} else if (ch == 2208) {
					buf.append(ch);
				} else if (ch >= 2210 && ch <= 2220) {
					buf.append(ch);
				} else if (ch >= 8208 && ch <= 8231 && ch != 8209) {
					buf.append(ch);
				} else if (ch >= 8240 && ch <= 8286) {
					buf.append(ch);
				} else if (ch >= 8304 && ch <= 8348 && ch != 8306 && ch != 8307 && ch != 8335) {
					buf.append(ch);
				} else if (ch >= 8352 && ch <= 8378) {
					buf.append(ch);
				} else if (ch >= 8448 && ch <= 8585) {
					buf.append(ch);
				} else if (ch >= 8592 && ch <= 9203) {
					buf.append(ch);
				} else if (ch >= 9216 && ch <= 9254) {
					buf.append(ch);
				} else if (ch >= 9280 && ch <= 9290) {
					buf.append(ch);
				} else if (ch >= 9312 && ch <= 9727) {
					buf.append(ch);
				} else if (ch == 8) {
					buf.append("\\b");
				} else if (ch == 12) {
					buf.append("\\f");
				} else if (ch == 9) {
					buf.append("\\t");
				} else if (ch == 10) {
					buf.append("\\n");
				} else if (ch == 13) {
					buf.append("\\r");
				} else if (ch == '\\') {
					buf.append("\\\\");
				} else {
					// OR-ing with 0x10000 forces five hex digits, so dropping the first keeps
					// exactly four with leading zeros.
					buf.append("\\u").append(Integer.toHexString(0x10000 | (int)ch).substring(1));
				}
			}
			if (end != -1) {
				buf.append((char) end);
			}
			return buf.toString();
		}
	}


	/**
	 * Writes a formatted JSON document to the output stream.
	 * @param out the output stream
	 * @param json the message content to be written
	 * @param indentPerLevel the number of characters (<>0) to indent for each JSON nesting level, or
	 * if less than zero, indent with tab characters instead of spaces
	 */
	public static void writeJson(OutputStream out, JsonNode json, int indentPerLevel) {
		PrintStream ps;
		if (out instanceof PrintStream) {
			ps = (PrintStream) out;
			writeJsonNode(ps, json, null, indentPerLevel, 0);
			// Only a caller's PrintStream gets the trailing newline, and it is not flushed here.
			// Other streams are wrapped and flushed, and the wrapper is not closed, so the
			// caller's stream stays open.
			if (indentPerLevel != 0) {
				// Write a newline character at the end of a multi-line JSON document.
				ps.println();
			}
		} else {
			ps = new PrintStream(out);
			writeJsonNode(ps, json, null, indentPerLevel, 0);
			ps.flush();
		}
	}

	/**
	 * Writes a formatted JSON document to the output stream.
	 * @param out the output stream
	 * @param text the message content to be written
	 * @param indentPerLevel the number of characters to indent for each JSON nesting level, or
	 * if less than zero, indent with tab characters instead of spaces
	 */
	public static void writeJsonText(OutputStream out, String text, int indentPerLevel) throws IOException {
		JsonNode json = TextUtils.JSON_MAPPER.readValue(text, JsonNode.class);
		writeJson(out, json, indentPerLevel);
	}

	// Writes one node of a JSON object and its children.
	private static void writeJsonNode(PrintStream ps, JsonNode json, String key, int indentPerLevel, int level) {
		if (level > 0 && indentPerLevel != 0) {
			ps.println();
		}
		// A negative indent uses |indentPerLevel| tabs per level. An indent of zero writes
		// everything on one line with no line breaks.
		char[] indentText = new char[level * Math.abs(indentPerLevel)];
		Arrays.fill(indentText, (indentPerLevel > 0 ? ' ' : '\t'));
		ps.print(indentText);
		if (key != null) {
			writeJsonString(ps, key);
			ps.print(':');
		}

		if (json.isArray()) {
			// Write each of the array's children as a comma-delimited list.
			ps.print('[');
			boolean first = true;
			for (JsonNode item : json) {
				if (first) {
					first = false;
				} else {
					ps.print(',');
				}
				writeJsonNode(ps, item, null, indentPerLevel, level+1);
			}
			if (indentPerLevel != 0) {
				ps.println();
			}
			ps.print(indentText);
			ps.print(']');
		} else if (json.isObject()) {
			// Write each of the object's fields as a comma-delimited list of (name:value) pairs.
			ps.print('{');
			boolean first = true;
			for (Iterator<Map.Entry<String, JsonNode>> entries = json.fields(); entries.hasNext(); ) {
				Map.Entry<String, JsonNode> entry = entries.next();
				if (first) {
					first = false;
				} else {
					ps.print(',');
				}
				writeJsonNode(ps, entry.getValue(), entry.getKey(), indentPerLevel, level+1);
			}
			if (indentPerLevel != 0) {
				ps.println();
			}
			ps.print(indentText);
			ps.print('}');
		} else if (json.isNull()) {
			ps.print("null");
		} else if (json.isTextual()) {
			writeJsonString(ps, json.asText());
		} else {
			// Numbers and booleans are printed through asText without quotes.
			ps.print(json.asText());
		}
	}

	// Writes a quoted and escaped JSON string.
	private static void writeJsonString(PrintStream ps, String value) {
		ps.print('"');
		for (int j = 0; j < value.length(); j++) {
			char ch = value.charAt(j);
			switch (ch) {
			case '"':  ps.print("\\\""); break;
			case '\\': ps.print("\\\\"); break;
			case '\b': ps.print("\\b"); break;
			case '\f': ps.print("\\f"); break;
			case '\n': ps.print("\\n"); break;
			case '\r': ps.print("\\r"); break;
			case '\t': ps.print("\\t"); break;
			default:
				if ((ch >= ' ' && ch < 127) || Character.isAlphabetic(ch)) {
					ps.print(ch);
				} else {
					ps.print("\\u");
					ps.print(Integer.toHexString(0x10000 | (int)ch).substring(1));
				}
				break;
			}
		}
		ps.print('"');
	}

	/**
	 * Displays INFORMATION_SCHEMA.SYSTEM_REST_EVENTS and returns the last displayed sequence
	 * number. A negative value shows that many of the most recent events; -1 also suppresses
	 * printing the title and the row numbers. Otherwise the events starting with that
	 * sequence number are shown.
	 * @param connection the SQL connection
	 * @param firstSequence the first sequence number for which to search, or the negated
	 * number of most recent events to show
	 * @return the sequence number of the last displayed REST event, or zero
	 */
	public static int showRestEvents(Connection connection, int firstSequence) {
		int sequence = 0;
		if (connection == null || isConnectionClosed(connection)) {
			System.out.print("Cannot display INFORMATION_SCHEMA.SYSTEM_REST_EVENTS: Connection is ");
			System.out.println(connection == null ? "null" : "closed");
		} else {
			if (firstSequence != -1) {
				printBanner(System.out, "SYSTEM REST EVENTS", null);
			}
			PreparedStatement pstmt = null;
			ResultSet resultSet = null;
			try {
				// Choose the most recent events, or the events from the given sequence number on.
				if (firstSequence < 0) {
					pstmt = connection.prepareStatement("SELECT TOP ? * FROM INFORMATION_SCHEMA.SYSTEM_REST_EVENTS ORDER BY SEQUENCE DESC");
				} else {
					pstmt = connection.prepareStatement("SELECT * FROM INFORMATION_SCHEMA.SYSTEM_REST_EVENTS WHERE SEQUENCE >= ?");
				}
				// One bind value serves both queries. For a negative input it is the TOP row
				// count, and otherwise it is the lowest sequence number; for example, -5 binds 5.
				pstmt.setInt(1, Math.abs(firstSequence));
				resultSet = pstmt.executeQuery();

				// Display the rows from the result set, and remember the last sequence number.
				int rows = 1;
				while (resultSet.next()) {
					// Only -1 suppresses the row numbers, along with the banner above it; other
					// negative values still print both.
					if (firstSequence != -1) {
						System.out.print(rows);
					}
					System.out.print(">> ");
					writeRecord(System.out, resultSet, false);
					sequence = resultSet.getInt("SEQUENCE");
					rows++;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				TextUtils.closeQuietly(resultSet);
				TextUtils.closeQuietly(pstmt);
			}
		}
		return sequence;
	}

	private static boolean isConnectionClosed(Connection connection) {
		try {
			return (connection != null && connection.isClosed());
		} catch (SQLException e) {
		}
		// Treats a failure of isClosed as an open connection, so the caller goes on to query it.
		return false;
	}

	/**
	 * Displays the tables, columns, and primary key information for the current connection
	 * by executing the METADATA_QUERY.
	 * @param con the connection for which to gather the metadata
	 */
	public static void printMetadata(Connection con) {
		writeMetadata(System.out, con, OutputStyle.GRID);
	}

	/**
	 * Displays the tables, columns, and primary key information for the current connection
	 * by executing the METADATA_QUERY.
	 * @param out the output stream to write
	 * @param con the connection for which to gather the metadata
	 * @param style the desired print formatting style
	 * @return the number of metadata rows
	 */
	public static int writeMetadata(PrintStream out, Connection con, OutputStyle style) {
		int rows = 0;
		ResultSet resultSet = null;
		if (style == null) {
			style = OutputStyle.LABELS;
		}
		// The statement is closed by try-with-resources, and the result set is closed in the
		// finally block. Errors are printed and 0 rows are returned.
		try (PreparedStatement pstmt = con.prepareStatement(METADATA_QUERY)) {
			printBanner(out, "METADATA", null);
			// Process the returned rows of information for each column, in order.
			resultSet = pstmt.executeQuery();
			switch (style) {
			case GRID:
				rows = writeGrid(out, resultSet, false);
				break;
			case TABS:
				rows = writeDelimited(out, resultSet, false, '\t');
				break;
			case COMMAS:
				rows = writeDelimited(out, resultSet, false, ',');
				break;
			case BARS:
				rows = writeDelimited(out, resultSet, false, '|');
				break;
			case NONE:
				rows = writeRecords(null, resultSet, false);
				break;
			case LABELS:
			default:
				rows = writeRecords(out, resultSet, false);
				break;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			TextUtils.closeQuietly(resultSet);
		}
		return rows;
	}

	/**
	 * Prints a banner message to the console, enclosed by pound signs.
	 * @param out the output stream
	 * @param title title inscribed at the start of the banner, or null
	 * @param messageCode text inscribed at the end of the banner, or null
	 */
	public static void printBanner(PrintStream out, String title, String messageCode) {
		// The fill pads the line to 100 characters without a code, or to 96 less the code length
		// when there is one, to leave room for " code ##". Titles longer than the width get no
		// pound signs at all.
		int width = (messageCode == null ? 100 : 96 - messageCode.length());

		int start = 0;
		if (title != null) {
			out.print("## ");
			out.print(title);
			out.print(' ');
			// The offset of 4 counts the "## " prefix and the trailing space around the title.
			start = title.length() + 4;
		}
		for (int j = start; j < width; j++) {
			out.print('#');
		}
		if (messageCode != null) {
			out.print(' ');
			out.print(messageCode);
			out.print(" ##");
		}
		out.println();
		out.flush();
	}

	// Displays number of milliseconds for a task or a query result set.
	public static void printTiming(long milliseconds, long rows) {
		StringBuilder summary = new StringBuilder();
		if (rows == 1) {
			summary.append("1 row in ");
		} else {
			summary.append(rows).append(" rows in ");
		}
		// Format the elapsed milliseconds as an hour:minute:second.millis string.
		summary.append(formatDuration(milliseconds));
		if (milliseconds == 0) {
			summary.append(rows == 0 ? " is 0 rows/second" : "");
		} else if (rows > 0) {
			long rowsPerSecond = (1000 * rows) / milliseconds;
			// Rates of two or more rows per second all map to the default branch; 0 and 1 pick
			// their own wording. Example: 5 rows in 2000 ms gives 2 rows/second, and 1 row in 3000
			// ms gives 0, so "3000 milliseconds/row".
			switch (rowsPerSecond >= 2 ? 3 : (int)rowsPerSecond) {
			case 0: // LESS than one row per second
				summary.append(" is ").append(milliseconds / rows).append(" milliseconds/row");
				break;
			case 1: // ONE row per second
				summary.append(" is 1 row/second");
				break;
			default: // Two or more rows per second
				summary.append(" is ").append(rowsPerSecond).append(" rows/second");
				break;
			}
		}
		System.out.println(summary.toString());
	}

	/**
	 * Formats the number of milliseconds (1.0e-3) into a precise compact string.
	 * @param milliseconds an elapsed time to describe
	 * @return the formatted duration in terms of hours, minutes, seconds and milliseconds
	 */
	public static String formatDuration(long milliseconds) {
		// The value is split into fields by taking each remainder first. For example, 3723004 ms
		// gives "1:02:03.004 (=3,723,004ms)". The millisecond part is left out when it is zero.
		long milli = milliseconds % 1000;
		long whole = (milliseconds - milli) / 1000;
		long seconds = whole % 60;
		whole = (whole - seconds) / 60;
		long minutes = whole % 60;
		long hours = (whole - minutes) / 60;
		StringBuilder buf = new StringBuilder();
		buf.append(Long.toString(hours)).append(':');
		// Adding 100 and dropping the first digit pads minutes and seconds to two digits; adding
		// 1000 does the same for milliseconds with three.
		buf.append(Long.toString(100 + minutes).substring(1)).append(':');
		buf.append(Long.toString(100 + seconds).substring(1));
		if (milli > 0) {
			buf.append('.');
			buf.append(Long.toString(milli + 1000).substring(1));
		}
		return buf.toString() + " (=" + formatCount(milliseconds) + "ms)";
	}

	/**
	 * Converts a count value to an easier-to-read version, with commas for thousands.
	 * @param value the number of abstract items being counted, for which to display a
	 * formatted string that includes commas for the thousands separators; this can be
	 * zero or positive or negative
	 * @return the formatted large number for human display
	 */
	public static String formatCount(long value) {
		String text;
		if (value == 0) {
			text = "0";
		} else {
			StringBuilder buf = new StringBuilder();
			boolean neg = (value < 0);
			if (neg) {
				// Negating Long.MIN_VALUE overflows back to itself, so the loop below would not
				// run for that value.
				value = -value;
			}
			int nibble = 0;
			while (value > 0) {
				int digit = (int)(value % 10);
				buf.insert(0, (char)('0' + digit));
				// A comma goes before every third digit from the right, but only when more digits
				// remain. For example, 1234567 becomes "1,234,567".
				value = (value-digit) / 10;
				nibble++;
				if (value > 0 && (nibble % 3) == 0) {
					buf.insert(0, ',');
				}
			}
			if (neg) {
				buf.insert(0, '-');
			}
			text = buf.toString();
		}
		return text;
	}

	/**
	 * Deletes cached files and folders of the application from the data directory, the
	 * "debug" folder and the working directory. When the logger is set to config verbosity,
	 * each deletion is logged with "show.rm".
	 * @param user the connected user, to remove that user's folder
	 * @param dataDirectory the name from which the data directory and the cached file names are derived
	 */
	public static void cleanupDataDirectory(String user, String dataDirectory) {
		if (user == null || user.length() == 0) {
			// A null or empty user first cleans up under the name "USER", then continues with an
			// empty name, so files named like ".log" are removed too.
			cleanupDataDirectory("USER", dataDirectory);
			user = "";
		}
		String other = ConnectionStringWriter.normalizeUser(user);

		File directory = new File(ConnectionStringWriter.resolveDataDir(dataDirectory));
		Connection2.loadProperties("ddlogging.properties", "");
		Logger logger = Logger.getLogger("datadirect.cloud.adapter");
		AsyncLogBuilder textBuilder = null;
		if (logger.isLoggable(Level.CONFIG)) {
			textBuilder = new AsyncLogBuilder(logger);
		}
		try {
			File localhostFolder = new File(directory.getCanonicalFile() + "/localhost");
			if (localhostFolder.isDirectory()) {
				deleteFile(localhostFolder, textBuilder);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (directory.isDirectory()) {
			deleteAppFiles(directory, user, dataDirectory, textBuilder);
			deleteAppFiles(directory, other, dataDirectory, textBuilder);
			// The data directory is removed after its app files. File.delete only succeeds on an
			// empty folder, so any other leftover file keeps it in place.
			deleteFile(directory, textBuilder);
		}
		File debug = new File("debug");
		if (debug.isDirectory()) {
			deleteAppFiles(debug, user, dataDirectory, textBuilder);
			deleteAppFiles(debug, other, dataDirectory, textBuilder);
		}
		File dot = new File(".");
		if (dot.isDirectory()) {
			// Also clean up the files left in the working directory.
			deleteAppFiles(dot, user, dataDirectory, textBuilder);
			deleteAppFiles(dot, other, dataDirectory, textBuilder);
		}
	}

	// Deletes one local file from the host and logs the file when the logger says so.
	private static void deleteFile(File file, AsyncLogBuilder textBuilder) {
		if (file.exists()) {
			boolean deleted = file.delete();
			if (deleted && textBuilder != null) {
				textBuilder.newEntry();
				textBuilder.withPair(file.isDirectory() ? "rmdir " : "del ", file.getAbsolutePath());
				textBuilder.log(Level.CONFIG, "show.rm");
			}
		}
	}

	// Deletes cached files produced by the application, including the ".tmp" folders
	// inside the user's folder.
	private static void deleteAppFiles(File folder, String userName, String dataDirectory, AsyncLogBuilder textBuilder) {
		deleteFile(new File(folder, userName + ".app.log"), textBuilder);
		deleteFile(new File(folder, userName + ".config"), textBuilder);
		deleteFile(new File(folder, userName + ".log"), textBuilder);
		deleteFile(new File(folder, userName + ".properties"), textBuilder);
		deleteFile(new File(folder, userName + ".script"), textBuilder);
		deleteFile(new File(folder, userName + "." + dataDirectory.toUpperCase() + ".map"), textBuilder);
		deleteFile(new File(folder, userName + "." + dataDirectory.toUpperCase() + ".native"), textBuilder);
		deleteFile(new File(folder, userName + ".rest"), textBuilder);
		deleteFile(new File(folder, userName + ".rest.bak"), textBuilder);

		File schemaFolder = new File(folder, userName);
		if (schemaFolder.isDirectory()) {
			for (File item : schemaFolder.listFiles()) {
				if (item.isDirectory() && item.getName().endsWith(".tmp")) {
					// Each ".tmp" folder is cleared of both the user's files and the "_Schema"
					// files before the folder itself is deleted.
					deleteAppFiles(item, userName, dataDirectory, textBuilder);
					deleteAppFiles(item, dataDirectory + "_Schema", dataDirectory, textBuilder);
					deleteFile(item, textBuilder);
				}
			}
			// With an empty user name, schemaFolder is the parent folder itself, so it is kept and
			// not deleted.
			if (userName.length() > 0) {
				deleteFile(schemaFolder, textBuilder);
			}
		}
	}

}
