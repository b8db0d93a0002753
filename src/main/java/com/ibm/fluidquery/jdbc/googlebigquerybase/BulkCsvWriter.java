/*
 * Exports the rows of an AbstractRowReader to a delimited text file, and writes an XML description
 * of its columns beside it plus numbered side files for values over a size threshold. exportCsv
 * drives the run: it resets counters, opens an append-mode log, derives the output directory and
 * base name, fills the column list in buildColumns, writes the XML in writeConfigFile, then loops
 * over rows and sends each field through writeColumn. writeColumn moves oversized strings and byte
 * values into files via writeLobFile and writes a reference in the field instead. Setters such as
 * setDatabaseType, the thresholds, the tolerances and setEncoding must be called before exportCsv,
 * because buildColumns and the row loop read them as instance state. The reader, column list,
 * writers, buffers and counters are held on the instance and reset or replaced at the start of
 * each exportCsv call.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DateFormat;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.ibm.fluidquery.googlebigqueryutil.ByteArrays;

public class BulkCsvWriter
{
    private static String footprint = "$Revision$";

    /**
     * Database kinds set by setDatabaseType; buildColumns applies type adjustments only for
     * ORACLE, DB2 and the two SQL Server kinds, so DB_UNKNOWN leaves the mapped types as they are.
     */
    static int DB_UNKNOWN = 0;
    static int DB_ORACLE = 1;
    static int DB_DB2 = 2;
    static int DB_MS_SQL_SERVER = 3;
    static int DB_SQL_SERVER = 4;

    static String fieldSeparator = ",";
    /**
     * Used only in log output; CSV rows end with the rowTerminator given to the constructor.
     */
    static String lineSeparator = "\r\n";
    static String nullText = "<null>";
    static String trueText = "1";
    static String falseText = "0";

    /**
     * These surround character fields and LOB file references, and the first character of
     * quoteOpen is the one doubled inside character data.
     */
    static String quoteOpen = "\"";
    static String quoteClose= "\"";
    static String spaceChar = " ";

    static String fractionSuffixes[] =
    {
	"",
	".f",
	".ff",
	".fff",
	".ffff",
	".fffff",
	".ffffff",
	".fffffff"
    };

    /**
     * Largest byte count requested per readBytes call when a binary value is streamed into a LOB
     * file.
     */
    static int lobChunkSize = 32 * 1024;
    static int defaultBufferSize = 32 * 1024;

    /**
     * A value of -1 turns the threshold off. At the initial 0, every non-empty string or byte
     * value exceeds it and goes to a LOB file.
     */
    private long characterThreshold;
    private long binaryThreshold;
    private long rowsExported;
    private long rowsProcessed;
    /**
     * A value of -1 (set in the constructor) means no limit. Otherwise the row loop stops once the
     * count reaches the tolerance.
     */
    private long errorTolerance;
    private long errorCount;
    /**
     * Set when an exception leaves the row loop, which makes the failed-row summary line print -1.
     */
    private boolean exportFailed = false;
    private long warningTolerance;
    private long warningCount;

    String logFileName;
    private Writer logWriter;
    /**
     * One CsvColumnData per reader field, indexed like the reader's columns and rebuilt by
     * buildColumns on each export.
     */
    private ArrayList columns;
    private OutputStreamWriter csvWriter;
    private AbstractRowReader reader;
    private int databaseType;
    private String encoding = "utf-8";

    /**
     * Shared by the inline binary path and writeLobFile. It is only replaced when a larger size is
     * needed, so it keeps its largest allocation between rows.
     */
    private byte[] binaryBuffer;
    private char[] charBuffer;

    /**
     * outputDirectory ends with a separator and baseFileName is the CSV name without its
     * extension; together they name the XML and LOB files.
     */
    private File csvFile;
    private String outputDirectory;
    private String baseFileName;
    /**
     * Numbers the LOB files of one export starting at 1; reset() restores it.
     */
    private int lobCounter = 1;
    private int lobIndex = -1;

    public WarningCollector context;
    private String columnDelimiter;
    private String rowTerminator;

    private int[] typeMapA =
    {
	1, 11, 20, 22, 0, 2, 20, 23, 5, 6, 19, 3, 10, 22, 2, 5, 18, 20, 9, 24, 25, 21, 1, 4, 41, 17
    };

    private int[] typeMapB =
    {
	1, 22, 22, 12, 0, 2, 25, 19, 18, 9, 10, 11, 2, 22, 3, 5, 6, 4, 8, 21, 1, 25, 25, 26, 13, 14, 15,
	1, 41, 1
    };

    private int[] typeMapC =
    {
	11, 20, 7, 0, 25, 6, 19, 22, 10, 6, 3, 5, 6, 4, 18, 25, 9, 6, 2, 25, 12, 40, 21, 1, 21, 2, 5,
	22, 41
    };

    private int[] typeMapD =
    {
	20, 7, 0, 23, 25, 6, 19, 22, 10, 6, 6, 3, 4, 18, 25, 9, 6, 20, 2, 24, 25, 3, 4, 12, 21, 1, 5,
	11, 13, 14, 15
    };

    public void setContext(WarningCollector context)
    {
	this.context = context;
    }

    public WarningCollector getContext()
    {
	return context;
    }

    /**
     * The delimiter and terminator strings are written verbatim between fields and after every
     * row, with no validation.
     */
    public BulkCsvWriter(String rowTerminator, String columnDelimiter) throws SQLException
    {
	errorTolerance = -1;
	warningTolerance = -1;

	databaseType = DB_UNKNOWN;

	this.columnDelimiter = columnDelimiter;
	this.rowTerminator = rowTerminator;
    }

    /**
     * Writes each SQLException in the getNextException chain as code, state and message lines;
     * other exceptions get a stack trace. It does nothing when there is no log or no exception,
     * and log I/O failures become SQLExceptions.
     */
    public void logError(Exception e) throws SQLException
    {
	if ((logWriter != null) && (e != null))
	{
	    try
	    {
		if (e instanceof SQLException)
		{
		    SQLException sqle = ((SQLException) e);

		    while (sqle != null)
		    {
			logWriter.write("Error code=" + sqle.getErrorCode() + lineSeparator);
			logWriter.write("SQL state=" + sqle.getSQLState() + lineSeparator);
			logWriter.write("Message=" + sqle.getMessage() + lineSeparator);

			sqle = sqle.getNextException();
		    }
		}
		else
		{
		    e.printStackTrace(new PrintWriter(logWriter));
		}
	    }
	    catch(IOException ioe)
	    {
		throw new SQLException(ioe.getMessage());
	    }
	}
    }

    /**
     * Returns at once when no log file was configured, so row errors and summaries are recorded
     * only if setLogFileName was called before the export.
     */
    public void logErrorWithMessage(String message, Exception e) throws SQLException
    {
	if (logWriter == null)
	{
	    return;
	}
	
	try
	{
	    logWriter.write(message);
	}
	catch(IOException ioe)
	{
	    throw new SQLException(ioe.getMessage());
	}

	logError(e);
    }

    /**
     * Only Oracle, SQL Server and the Azure name are compared ignoring case, while DB2 matches as
     * a case-sensitive prefix. The Azure name shares DB_MS_SQL_SERVER, and an unmatched string
     * leaves the previous setting.
     */
    public void setDatabaseType(String s)
    {
	if (s.equalsIgnoreCase("Oracle"))
	{
	    databaseType = DB_ORACLE;
	}
	else if (s.startsWith("DB2"))
	{
	    databaseType = DB_DB2;
	}
	else if (s.equalsIgnoreCase("Microsoft SQL Server"))
	{
	    databaseType = DB_MS_SQL_SERVER;
	}
	else if (s.equalsIgnoreCase("Microsoft Azure SQL Database"))
	{
	    databaseType = DB_MS_SQL_SERVER;
	}
	else if (s.equalsIgnoreCase("SQL Server"))
	{
	    databaseType = DB_SQL_SERVER;
	}
    }

    public void setLogFileName(String s)
    {
	logFileName = s;
    }

    public void setErrorTolerance(long i)
    {
	errorTolerance = i;
    }

    public void setWarningTolerance(long i)
    {
	warningTolerance = i;
    }

    public void setBinaryThreshold(long i)
    {
	binaryThreshold = i;
    }

    public void setCharacterThreshold(long i)
    {
	characterThreshold = i;
    }

    public String getEncoding()
    {
	return encoding;
    }

    public void setEncoding(String s)
    {
	encoding = s;
    }

    /**
     * Returns the number of rows written. The file must not already exist, and when maxRows is
     * positive, setContext must have been called, because exceeding the limit reports through the
     * context.
     */
    public long exportCsv(String csvFileName, AbstractRowReader rr, long maxRows) throws SQLException
    {
        FileOutputStream os0 = null;
	try
	{
	    // Counters are zeroed before anything can fail, so the summary written in finally
	    // describes this call only.
	    reset();

	    if (rr == null)
	    {
		throw new SQLException(new IllegalArgumentException("reader").getMessage());
	    }

	    Date d = new Date(System.currentTimeMillis());
	    
	    // The log is opened in append mode, so each export adds a dated header and its own summary
	    // to the same file.
	    if (logFileName != null)
	    {
		File logFile = new File(logFileName);
		
		if (logFile.exists())
		{
		    if (!logFile.isFile())
		    {
			throw new SQLException("Log File Name Used By Directory.", "HY000");
		    }

		    else if (!logFile.canWrite())
		    {
			throw new SQLException("Log File Write Protected.", "HY000");
		    }
		}

		try
		{
		    logWriter = new BufferedWriter(new FileWriter(logFile, true));
		    
		    logWriter.write(lineSeparator + "/*----- Export Started: <");
		    logWriter.write(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG).format(d));
		    logWriter.write(">---------------------*/" + lineSeparator);
		}
		catch(IOException ioe)
		{
		    throw new SQLException(ioe.getMessage());
		}
	    }

	    // Only the last path element is checked for a dot. For example, out.d/data has no dot in
	    // its name and becomes out.d/data.csv.
	    if (new File(csvFileName).getName().lastIndexOf('.') == -1)
	    {
		csvFileName = csvFileName + ".csv";
	    }

	    csvFile = new File(csvFileName);

	    // Existing files are never overwritten; the check happens before the XML or data file is
	    // created.
	    if (csvFile.exists())
	    {
		throw new SQLException("Csv File Already Exists." + csvFileName, "HY000");
	    }

	    String csvFilePath = csvFile.getAbsolutePath();
	    // For /tmp/x/data.csv this gives outputDirectory /tmp/x/ and baseFileName data.
	    outputDirectory = csvFilePath.substring(0, csvFilePath.lastIndexOf(File.separatorChar) + 1);

	    String csvFileNameOnly = csvFile.getName();

	    baseFileName = csvFileNameOnly.substring(0, csvFileNameOnly.lastIndexOf('.'));

	    reader = rr;

	    // The order matters: buildColumns needs the reader assigned above, and writeConfigFile
	    // needs the finished column list and the names derived above.
	    buildColumns();

	    writeConfigFile();

	    try
	    {
		os0 = new FileOutputStream(csvFile);

		// The configured encoding is translated to a Java charset name before the writer is
		// created, so the data file and the XML codepage attribute name the same encoding.
		String charsetName = XmlResultSet.toJavaCharset(encoding);

		csvWriter = new OutputStreamWriter(os0, charsetName);
	    }
	    catch(IOException ioe)
	    {
		throw new SQLException(ioe.getMessage());
	    }

	    try
	    {
		while (reader.read())
		{
		    // The limit is checked only after read() has fetched another row. With maxRows 100 and
		    // exactly 100 rows, read() returns false and the export succeeds, but a 101st row
		    // finds rowsProcessed at 100 and throws.
		    if (maxRows > 0 && rowsProcessed >= maxRows)
		    {
			BaseMessages m;

			m = new BaseMessages();
			
			String errorDescription = m.getMessage(6173, null, false);

			SQLException e = new SQLException(errorDescription);
			context.addSQLException(e);
			System.out.println(context.getLastWarnings().getMessage());
			System.err.println(context.getLastWarnings().getMessage());
			throw e;
		    }

    		    // Tolerances are checked before the newly read row is counted. With errorTolerance
    		    // 2, the row read after the second failure is neither written nor counted, and the
    		    // loop ends normally.
    		    if ((errorTolerance != -1) && (errorCount >= errorTolerance))
		    {
			logError(new SQLException("CSV Writer Error Tolerance Exceeded.", "HY000"));
			break;
		    }
		    if ((warningTolerance != -1) && (warningCount >= warningTolerance))
		    {
			logError(new SQLException("CSV Writer Warning Tolerance Exceeded.", "HY000"));
			break;
		    }

		    rowsProcessed++;

		    int columnsSize = columns.size();

		    // A failing column ends the row early: the error is counted and logged, the row is
		    // terminated, and its remaining columns are skipped.
		    for (int i = 0; i < columnsSize; i++)
		    {
			try
			{
			    writeColumn(i);
			}
			catch(SQLException e)
			{
			    errorCount++;
			    logErrorWithMessage("Row " + rowsProcessed + "Error" + lineSeparator, e);
			    writeRowTerminator();
			    break;
			}
		    }

		    writeRowTerminator();

		    rowsExported++;
		}
	    }
	    catch(SQLException e)
	    {
		errorCount++;
		logErrorWithMessage("Row " + rowsProcessed + " Error" + lineSeparator, e);
		
		if ((errorTolerance != -1) && (errorCount >= errorTolerance))
		{
		    logError(new SQLException("CSV Writer Error Tolerance Exceeded.", "HY000"));
		}
		if ((warningTolerance != -1) && (warningCount >= warningTolerance))
		{
		    logError(new SQLException("CSV Writer Warning Tolerance Exceeded.", "HY000"));
		}
		exportFailed = true;
		throw e;
	    }
	}
	finally
	{
	    // These lines run on success and failure alike, but they reach the log only while
	    // logWriter is still open.
	    logErrorWithMessage("Total number of rows processed " + rowsProcessed + lineSeparator, null);
	    logErrorWithMessage("Total number of rows successfully exported " + rowsExported + lineSeparator, null);
	    logErrorWithMessage("Total number of rows that failed to export " + (exportFailed ? -1 : (rowsProcessed - rowsExported)) + lineSeparator, null);
		
	    try
	    {
		// Closing the OutputStreamWriter flushes any buffered characters to the file; close
		// failures are ignored so the remaining resources still close.
		if (csvWriter != null)
		{
		    csvWriter.close();
		}
	    }
	    catch(IOException ioe)
	    {
	    }

	    try
	    {
		if (os0 != null)
		{
		    os0.close();
		}
	    }
	    catch(IOException ioe)
	    {
	    }

	    try
	    {
		if (logWriter != null)
		{
		    logWriter.close();
		    logWriter = null;
		}
	    }
	    catch(IOException ioe)
	    {
	    }

	    // An exception thrown from finally replaces any exception already propagating from the try
	    // block.
	    if (rowsExported == 0 && errorCount > 0)
	    {
		logErrorWithMessage("Bulk load operation terminated with errors.\n", null);
		throw new SQLException("Bulk load operation terminated with errors.", "HY000");
	    }
	}

	return rowsExported;
    }

    /**
     * Writes field i of the current row in the form chosen by its mapped type. I/O failures become
     * SQLExceptions, which exportCsv counts as row errors.
     */
    private void writeColumn(int i) throws SQLException
    {
	try
	{
	    // The delimiter comes before every field except the first, so a row (1, null, 'x') with
	    // delimiter , gives 1,,"x".
	    if (i != 0)
	    {
		csvWriter.write(columnDelimiter);
	    }

	    if (reader.isNull(i))
	    {
		// null values leave the field empty
	    }
	    else
	    {
		int columnType = ((CsvColumnData) columns.get(i)).type;

		switch(columnType)
		{
		    case 41:	// XML_TEXT
		    case 0:	// CHAR
		    case 2:	// LONGVARCHAR
		    case 1:	// VARCHAR
		    case 3:	// UNICODE_CHAR
		    case 5:	// UNICODE_LONGVARCHAR
		    case 4:	// UNICODE_VARCHAR
		    {
			String data = reader.getString(i);

			long dataLength = data.length();

			// CHAR and UNICODE_CHAR lose their trailing blanks
			if ((columnType == 0) || (columnType == 3))
			{
			    while ((dataLength > 0) && (data.charAt((int)(dataLength - 1)) == spaceChar.charAt(0)))
			    {
				dataLength--;
			    }

			    data = data.substring(0, (int) dataLength);
			}

			// The threshold is compared with the length after trailing blanks are removed. A CHAR
			// value 'abc' padded to 10 with threshold 5 has length 3 and stays inline.
			if ((characterThreshold != -1) && (dataLength > characterThreshold))
			{
			    // The column's encoding comes from its label or the default set in buildColumns;
			    // the fallback here covers columns where both are null.
			    String lobEncoding = ((CsvColumnData) columns.get(i)).encoding;

			    if (lobEncoding == null)
			    {
				lobEncoding = encoding;
			    }

			    String lobFileName = writeLobFile(data, i, dataLength, lobEncoding);
			    // The field holds only a reference to the side file, quoted with the same quote
			    // characters, and the file name has no directory part.
			    csvWriter.write("{DD LOBFILE " + quoteOpen + lobFileName + quoteClose + "}");
			}
			else
			{
			    csvWriter.write(quoteOpen);

			    int endPoint = (int) dataLength - 1;

			    if ((columnType == 0) || (columnType == 3))
			    {
				endPoint = (int) dataLength - 1;

				while ((endPoint >= 0) && (data.charAt(endPoint) == spaceChar.charAt(0)))
				{
				    endPoint--;
				}
			    }

			    int offset = 0;
			    int seqLength = 0;

			    // every quote is written twice: once ending a segment, once starting the next
			    for (int j = 0; j < (endPoint + 1); j++)
			    {
				// Tracing a"b: at j=1 the segment a" is written and the next segment starts at
				// that quote, so "b follows and the field becomes "a""b".
				seqLength++;

				if (data.charAt(j) == quoteOpen.charAt(0))
				{
				    csvWriter.write(data, offset, seqLength);
				    offset = j;
				    seqLength = 1;
				}
			    }

			    // For an empty string, endPoint is -1, the loop never runs, seqLength stays 0 and
			    // only the two quotes are written.
			    if (seqLength > 0)
			    {
				csvWriter.write(data, offset, seqLength);
			    }

			    csvWriter.write(quoteClose);
			}
			break;
		    }
		    case 21:	// VARBINARY
		    case 22:	// LONGVARBINARY
		    case 20:	// BINARY
		    case 42:	// XML_BINARY
		    {
			long binaryLength = 0;
			// This call, with a null buffer and zero length, is used for its return value, which
			// is taken as the column's total byte length.
			binaryLength = reader.readBytes(i, 0, null, 0, 0);

			if ((binaryThreshold != -1) && (binaryLength > binaryThreshold))
			{
			    String lobFileName = writeLobFile(null, i, binaryLength, null);
			    csvWriter.write("{DD LOBFILE " + quoteOpen + lobFileName + quoteClose + "}");
			}
			else
			{
			    // The buffer is reused across rows and grows to the largest inline binary value
			    // seen.
			    if ((binaryBuffer == null) || (binaryBuffer.length < binaryLength))
			    {
				binaryBuffer = new byte[(int) binaryLength];
			    }

			    reader.readBytes(i, 0, binaryBuffer, 0, (int) binaryLength);

			    int endPoint = (int) binaryLength - 1;

			    // Only fixed-length BINARY drops trailing zero bytes. For example, bytes {1, 2, 0,
			    // 0} give endPoint 1 and render two bytes, while an all-zero value renders as just
			    // 0x.
			    if (columnType == 20)
			    {
				endPoint = (int) binaryLength - 1;

				while ((endPoint >= 0) && (binaryBuffer[endPoint] == 0))
				{
				    endPoint--;
				}
			    }

			    csvWriter.write("0x" + ByteArrays.toHex(binaryBuffer, endPoint + 1));
			}
			break;
		    }
		    // Unsigned and signed forms share an accessor, and TINYINT values are read as short
		    // like SMALLINT.
		    case 11:	// BIGINT
		    case 15:	// UNSIGNED_BIGINT
			csvWriter.write(String.valueOf(reader.getLong(i)));
			break;
		    case 10:	// INTEGER
		    case 14:	// UNSIGNED_INTEGER
			csvWriter.write(String.valueOf(reader.getInteger(i)));
			break;
		    case 9:	// SMALLINT
		    case 13:	// UNSIGNED_SMALLINT
			csvWriter.write(String.valueOf(reader.getShort(i)));
			break;
		    case 8:	// TINYINT
		    case 12:	// UNSIGNED_TINYINT
			csvWriter.write(Short.toString(reader.getShort(i)));
			break;
		    case 19:	// DOUBLE_PRECISION
			csvWriter.write(String.valueOf(reader.getDouble(i)));
			break;
		    case 18:	// SINGLE_PRECISION
			csvWriter.write(String.valueOf(reader.getFloat(i)));
			break;
		    case 23:	// DATE
		    {
			TimestampValue timestamp = reader.getLocator(i);

			// The deprecated Date constructor takes years since 1900, and java.sql.Date.toString
			// renders the result as yyyy-mm-dd.
			Date javaSqlDate = new Date((timestamp.getYear() - 1900), timestamp.getMonth(), timestamp.getDate());

			String dateText = javaSqlDate.toString();

			csvWriter.write(dateText);
			break;
		    }
		    case 24:	// TIME
			csvWriter.write(reader.getString(i));
			break;
		    case 25:	// DATETIME
		    {
                        // nullable holds the precision computed in buildColumns, used here as the
                        // fractional-digit count. A datetime2 whose scale is 27 gets 7 and is
                        // formatted with toString(7), while counts above 9 fall back to the
                        // reader's own string.
                        int ts = ((CsvColumnData) columns.get(i)).nullable;

                        if (ts <= 9)
                        {
                            TimestampValue timestamp = reader.getLocator(i);
                            csvWriter.write(timestamp.toString(ts));
                        }
                        else
                        {
                            csvWriter.write(reader.getString(i));
                        }
		        break;
		    }
		    case 26:	// DATETIME_WITH_TZ
			csvWriter.write(reader.getString(i));
			break;
		    case 6:	// DECIMAL
		        // BigDecimal.toString can use exponent notation, such as 1E+3, for some scales.
		        csvWriter.write(reader.getBigDecimal(i).toString());
            break;
            
		    case 7:	// BIT
			if (reader.getBoolean(i))
			{
			    csvWriter.write(trueText);
			}
			else
			{
			    csvWriter.write(falseText);
			}
			break;
		    case 16:	// DECFLOAT_16
		    case 17:	// DECFLOAT_34
		    {
			csvWriter.write(reader.getString(i));
			break;
		    }
		    case 40:	// GUID
			break;
		    // Any type code not listed above is formatted through the reader's TimestampValue.
		    default:
			TimestampValue timestamp = reader.getLocator(i);
			csvWriter.write(timestamp.toString());
			break;
		}
	    }
	}
	catch(IOException ioe)
	{
	    throw new SQLException(ioe.getMessage());
	}
    }

    /**
     * Writes one value to baseFileName_N.lob in the output directory and returns that name. Text
     * is written through a writer in the given encoding, while bytes are streamed from the reader
     * in chunks; lobCounter advances even when writing fails.
     */
    private String writeLobFile(String data, int columnIndex, long dataLength, String encoding) throws SQLException
    {
        String lobFileName = baseFileName + "_" + String.valueOf(lobCounter) + ".lob";
	FileOutputStream fos = null;
	OutputStreamWriter osw = null;

	try
	{
	    fos = new FileOutputStream(outputDirectory + File.separator + lobFileName);

	    int lobLength = (int) dataLength;
	    int offset = 0;
	    // chunkSize is the smaller of lobChunkSize and the value length, e.g. 4096 for a 4096-byte
	    // value.
	    int chunkSize = (lobChunkSize < dataLength) ? lobChunkSize : (int) dataLength;

	    // The text path writes the whole string at once and uses dataLength only for the chunk
	    // size above.
	    if ((encoding != null) && (data != null))
	    {
		String charsetName = XmlResultSet.toJavaCharset(encoding);
		osw = new OutputStreamWriter(fos, charsetName);
		osw.write(data);
	    }
	    else
	    {
		if ((binaryBuffer == null) || (binaryBuffer.length < chunkSize))
		{
		    binaryBuffer = new byte[chunkSize];
		}

		// For 70000 bytes in 32768-byte chunks, and with each readBytes call returning a full
		// chunk, the writes are 32768, 32768 and then 4464 bytes, after which lobLength reaches 0.
		while (lobLength > 0)
		{
		    long read = reader.readBytes(columnIndex, offset, binaryBuffer, 0, chunkSize);
		    offset += read;
		    lobLength = (int) dataLength - offset;

		    fos.write(binaryBuffer, 0, chunkSize);

		    if (lobLength < chunkSize)
		    {
			chunkSize = lobLength;
		    }
		}
	    }
	}
	catch(IOException ioe)
	{
	    throw new SQLException(ioe.getMessage());
	}
	finally
	{
	    lobCounter++;

	    try
	    {
		// Closing the OutputStreamWriter also closes fos, so fos is closed directly only on the
		// binary path.
		if (osw != null)
		{
		    osw.close();
		}
		else if (fos != null)
		{
		    fos.close();
		}
	    }
	    catch(IOException ioe)
	    {
	    }
	}

	return lobFileName;
    }

    /**
     * Wraps the I/O failure as an SQLException so the row loop can count it with the other errors.
     */
    private void writeRowTerminator() throws SQLException
    {
	try
	{
	    csvWriter.write(rowTerminator);
	}
	catch(IOException ioe)
	{
	    throw new SQLException(ioe.getMessage());
	}
    }

    //--------------- Intialization Methods----------------------------

    private void reset()
    {
	// exportFailed is not among the fields reset here.
	lobCounter = 1;
	warningCount = 0;
	errorCount = 0;
	rowsExported = 0;
	rowsProcessed = 0;
    }

    /**
     * Builds one CsvColumnData per reader field. It maps the JDBC type with sqlToBulkType and
     * adjusts the type, scale and precision for the configured database kind.
     */
    private void buildColumns() throws SQLException
    {
	columns = new ArrayList();

	int fieldCount = reader.getFieldCount();

	for (int i = 0; i < fieldCount; i++)
	{
	    CsvColumnData column = new CsvColumnData();

	    column.caseSensitive = reader.isCurrency(i);
	    column.textType = reader.getColumnType(i);
	    column.name = reader.getColumnName(i);

	    column.displaySize = reader.getScale(i);

	    int bulkType = sqlToBulkType(reader.getColumnType(i));

	    short scale = reader.getScale(i);
	    int precision = reader.getPrecision(i);

	    if (databaseType == DB_ORACLE)
	    {
		// On Oracle, a VARCHAR or DATETIME column whose type name is timestamp with time zone
		// becomes DATETIME_WITH_TZ with precision 6.
		if ((bulkType == 1) || (bulkType == 25))
		{
		    String typeName = reader.getColumnTypeName(i);

		    if ((typeName != null) && (typeName.equalsIgnoreCase("timestamp with time zone")))
		    {
			bulkType = 26;
			precision = 6;
		    }
		}
		else if ((bulkType == 6) && (scale == 0) && (precision == 0))
		{
		    // A DECIMAL reported with scale 0 and precision 0 is given scale 38 and precision 127.
		    scale = 38;
		    precision = 127;
		}
		else if (bulkType == 19)
		{
		    // A DOUBLE_PRECISION column whose type name is float is exported as DECIMAL.
		    String typeName = reader.getColumnTypeName(i);

		    if ((typeName != null) && (typeName.equalsIgnoreCase("float")))
		    {
			bulkType = 6;
		    }
		}
	    }
	    else if (databaseType == DB_SQL_SERVER)
	    {
		// TINYINT becomes UNSIGNED_TINYINT for the plain SQL Server kind only.
		if (bulkType == 8)
		{
		    bulkType = 12;
		}
	    }
	    else if (databaseType == DB_MS_SQL_SERVER)
	    {
		// The reported scale gives the fractional-digit count. For example, datetimeoffset 34
		// gives 7, time 8 gives 0 and 16 gives 7, and datetime2 19 gives 0 and 27 gives 7.
		if ((bulkType == 1) || (bulkType == 25) || (bulkType == 24))
		{
		    String typeName = reader.getColumnTypeName(i);

		    if (typeName != null)
		    {
			if (typeName.equalsIgnoreCase("datetimeoffset"))
			{
			    bulkType = 26;
			    if (scale == 26)
			    {
				precision = 0;
			    }
			    else
			    {
				precision = scale - 27;
			    }
			}
			else if (typeName.equalsIgnoreCase("time"))
			{
			    bulkType = 24;
			    if (scale == 8)
			    {
				precision = 0;
			    }
			    else
			    {
				precision = scale - 9;
			    }
			}
			else if (typeName.equalsIgnoreCase("datetime2"))
			{
			    if (scale == 19)
			    {
				precision = 0;
			    }
			    else
			    {
				precision = scale - 20;
			    }
			}
		    }
		}
	    }
	    else if (databaseType == DB_DB2)
	    {
		// DB2 timestamps derive precision the same way. TIMESTAMP 19 gives 0 and 26 gives 6; WITH
		// TIME ZONE 25 gives 0, 38 gives 12, and otherwise scale minus 26, such as 32 giving 6.
		String typeName = reader.getColumnTypeName(i);

		if (typeName != null)
		{
		    if (typeName.equalsIgnoreCase("TIMESTAMP"))
		    {
			bulkType = 25;
			if (scale == 19)
			{
			    precision = 0;
			}
			else
			{
			    precision = scale - 20;
			}
		    }
		    else if (typeName.equalsIgnoreCase("TIMESTAMP WITH TIME ZONE"))
		    {
			bulkType = 26;
			if (scale == 25)
			{
			    precision = 0;
			}
			else if (scale == 38)
			{
			    precision =  12;
			}
			else
			{
			    precision = scale - 26;
			}
		    }
		}
	    }
	    // The stored fields do not follow their names. The local scale goes to displaySize, which
	    // becomes the XML precision attribute; precision goes to nullable, which becomes the scale
	    // attribute and is read by writeColumn for DATETIME; display size goes to scale, which
	    // becomes the length attribute.
	    column.type = bulkType;
	    column.displaySize = scale;
	    column.nullable = precision;
	    column.scale = reader.getDisplaySize(i);

	    String label = reader.getColumnLabel(i);

	    // A non-empty label becomes both the source codepage and the encoding later passed to
	    // toJavaCharset for LOB text.
	    if ((label != null) && (label.length() > 0))
	    {
		column.format = label;
		column.encoding = label;
	    }
	    else
	    {
		column.format = null;
		column.encoding = null;
	    }

	    // Character columns without a label fall back to the export encoding, so every character
	    // column has a non-null encoding for the XML.
	    if ((column.encoding == null) && isCharType(column.type))
	    {
		column.encoding = encoding;
	    }

	    columns.add(column);
	}
    }

    /**
     * Writes baseFileName.xml beside the data file, with one column element per entry of columns
     * in reader order. It fails if the file exists, and any exception while building or writing
     * becomes an SQLException.
     */
    private void writeConfigFile() throws SQLException
    {
	String configFileName = outputDirectory + File.separator + baseFileName + ".xml";

	File configFile = new File(configFileName);

	if (configFile.exists())
	{
	    throw new SQLException("Config File Already Exists.", "HY000");
	}

	FileOutputStream fos = null;

	try
	{
	    fos = new FileOutputStream(configFile);

	    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
	    DocumentBuilder dBuilder;
	    dBuilder = dbFactory.newDocumentBuilder();
	    Document doc = dBuilder.newDocument();

	    // The root element carries the export encoding as its codepage and the schema-location
	    // attributes.
	    Element table = doc.createElement(MetadataTags.table);
	    doc.appendChild(table);

	    Attr codePage = doc.createAttribute(MetadataTags.codepage);
	    codePage.setValue(encoding);
	    table.setAttributeNode(codePage);

	    Attr schema = doc.createAttribute("xsi:noNamespaceSchemaLocation");
	    schema.setValue("http://www.bulkschema.example/ns/bulk/BulkData.xsd");
	    table.setAttributeNode(schema);

	    Attr xmlns = doc.createAttribute("xmlns:xsi");
	    xmlns.setValue("http://www.w3.org/2001/XMLSchema-instance");
	    table.setAttributeNode(xmlns);

	    Element row = doc.createElement(MetadataTags.row);
	    // Whitespace text nodes give the output its indentation, since the transformer is not
	    // asked to indent.
	    table.appendChild(doc.createTextNode("\n  "));
	    table.appendChild(row);
	    table.appendChild(doc.createTextNode("\n"));

	    for (int i = 0; i < columns.size(); i++)
	    {
		CsvColumnData column = (CsvColumnData) columns.get(i);

		Element colElement = doc.createElement(MetadataTags.column);
		row.appendChild(doc.createTextNode("\n    "));
		row.appendChild(colElement);

		if (column.name != null)
		{
		    colElement.appendChild(doc.createTextNode(column.name));
		}

		    // Every column gets a datatype attribute; unknown type codes are named VARCHAR by
		    // bulkTypeName.
		    Attr datatype = doc.createAttribute(MetadataTags.datatype);
		    datatype.setValue(bulkTypeName(column.type));
		    colElement.setAttributeNode(datatype);

		// Length, precision, scale and codepage attributes appear only for the type groups
		// accepted by the helper predicates below.
		if (hasLength(column.type))
		{
		    Attr length = doc.createAttribute(MetadataTags.length);
		    length.setValue(String.valueOf(column.scale));
		    colElement.setAttributeNode(length);
		}

		if (hasPrecision(column.type))
		{
		    Attr precision = doc.createAttribute(MetadataTags.precision);
		    precision.setValue(String.valueOf(column.displaySize));
		    colElement.setAttributeNode(precision);
		}

		if (hasScale(column.type))
		{
		    Attr scale = doc.createAttribute(MetadataTags.scale);
		    scale.setValue(String.valueOf(column.nullable));
		    colElement.setAttributeNode(scale);
		}

		if (isCharType(column.type))
		{
		    if (column.format != null)
		    {
			Attr format = doc.createAttribute(MetadataTags.sourceCodepage);
			format.setValue(column.format);
			colElement.setAttributeNode(format);
		    }

		    Attr encoding = doc.createAttribute(MetadataTags.externalCodepage);
		    encoding.setValue(column.encoding);
		    colElement.setAttributeNode(encoding);
		}

		Attr nullable = doc.createAttribute(MetadataTags.nullable);
		nullable.setValue(column.caseSensitive ? "true" : "false");
		colElement.setAttributeNode(nullable);
	    }

	    row.appendChild(doc.createTextNode("\n  "));

	    TransformerFactory tf = TransformerFactory.newInstance();
	    Transformer transformer = tf.newTransformer();
	    DOMSource source = new DOMSource(doc);
	    StreamResult result = new StreamResult(fos);
	    // The XML itself is always written as UTF-8, whatever export encoding is recorded in the
	    // codepage attribute.
	    transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
	    transformer.transform(source, result);
	}
	catch(Exception e)
	{
	    throw new SQLException(e.getMessage());
	}
	finally
	{
	    try
	    {
		if (fos != null)
		{
		    fos.close();
		}
	    }
	    catch(IOException ioe)
	    {
	    }
	}
    }

    //--------------- Utility Methods ----------------------------

    private String bulkTypeName(int type)
    {
	// Names the type codes used throughout this class; any code not matched below keeps the
	// VARCHAR default.
	String name = "VARCHAR";

	if (type == 3)
	{
	    name = "UNICODE_CHAR";
	}
	else if (type == 5)
	{
	    name = "UNICODE_LONGVARCHAR";
	}
	else if (type == 4)
	{
	    name = "UNICODE_VARCHAR";
	}
	else if (type == 15)
	{
	    name = "UNSIGNED_BIGINT";
	}
	else if (type == 14)
	{
	    name = "UNSIGNED_INTEGER";
	}
	else if (type == 13)
	{
	    name = "UNSIGNED_SMALLINT";
	}
	else if (type == 12)
	{
	    name = "UNSIGNED_TINYINT";
	}
	else if (type == 16)
	{
	    name = "DECFLOAT_16";
	}
	else if (type == 17)
	{
	    name = "DECFLOAT_34";
	}
	else if (type == 19)
	{
	    name = "DOUBLE_PRECISION";
	}
	else if (type == 18)
	{
	    name = "SINGLE_PRECISION";
	}
	else if (type == 26)
	{
	    name = "DATETIME_WITH_TZ";
	}
	else if (type == 30)
	{
	    name = "INTERVAL_DAY";
	}
	else if (type == 34)
	{
	    name = "INTERVAL_DAY_TO_HOUR";
	}
	else if (type == 35)
	{
	    name = "INTERVAL_DAY_TO_MINUTE";
	}
	else if (type == 36)
	{
	    name = "INTERVAL_DAY_TO_SECOND";
	}
	else if (type == 31)
	{
	    name = "INTERVAL_HOUR";
	}
	else if (type == 37)
	{
	    name = "INTERVAL_HOUR_TO_MINUTE";
	}
	else if (type == 38)
	{
	    name = "INTERVAL_HOUR_TO_SECOND";
	}
	else if (type == 32)
	{
	    name = "INTERVAL_MINUTE";
	}
	else if (type == 39)
	{
	    name = "INTERVAL_MINUTE_TO_SECOND";
	}
	else if (type == 27)
	{
	    name = "INTERVAL_MONTH";
	}
	else if (type == 33)
	{
	    name = "INTERVAL_SECOND";
	}
	else if (type == 28)
	{
	    name = "INTERVAL_YEAR";
	}
	else if (type == 29)
	{
	    name = "INTERVAL_YEAR_TO_MONTH";
	}
	else if (type == 42)
	{
	    name = "XML_BINARY";
	}
	else if (type == 41)
	{
	    name = "XML_TEXT";
	}
	else if (type == 11)
	{
	    name = "BIGINT";
	}
	else if (type == 20)
	{
	    name = "BINARY";
	}
	else if (type == 7)
	{
	    name = "BIT";
	}
	else if (type == 0)
	{
	    name = "CHAR";
	}
	else if (type == 23)
	{
	    name = "DATE";
	}
	else if (type == 25)
	{
	    name = "DATETIME";
	}
	else if (type == 6)
	{
	    name = "DECIMAL";
	}
	else if (type == 40)
	{
	    name = "GUID";
	}
	else if (type == 10)
	{
	    name = "INTEGER";
	}
	else if (type == 22)
	{
	    name = "LONGVARBINARY";
	}
	else if (type == 2)
	{
	    name = "LONGVARCHAR";
	}
	else if (type == 9)
	{
	    name = "SMALLINT";
	}
	else if (type == 24)
	{
	    name = "TIME";
	}
	else if (type == 8)
	{
	    name = "TINYINT";
	}
	else if (type == 21)
	{
	    name = "VARBINARY";
	}
	else if (type == 1)
	{
	    name = "VARCHAR";
	}

	return name;
    }

    // DATETIME, DATETIME_WITH_TZ, DECIMAL, TIME
    private boolean hasScale(int type)
    {
	// Controls whether writeConfigFile emits a scale attribute, which holds the precision computed
	// in buildColumns.
	return ((type == 25)
		|| (type == 26)
		|| (type == 6)
		|| (type == 24));
    }

    // DECIMAL
    private boolean hasPrecision(int type)
    {
	// Controls whether the precision attribute is emitted, which holds the scale computed in
	// buildColumns.
	return ((type == 6));
    }

    // CHAR, LONGVARCHAR, UNICODE_CHAR, UNICODE_LONGVARCHAR, UNICODE_VARCHAR, XML_TEXT, VARCHAR
    private boolean isCharType(int type)
    {
        // Used both for the codepage attributes in the XML and for the default encoding in
        // buildColumns.
        return ((type == 0)
                || (type == 2)
                || (type == 3)
                || (type == 5)
                || (type == 4)
                || (type == 41)
                || (type == 1));
    }

    // BINARY, CHAR, UNICODE_CHAR, UNICODE_VARCHAR, VARBINARY, VARCHAR
    private boolean hasLength(int type)
    {
	// Controls whether the length attribute, holding the reader's display size, is emitted.
	return ((type == 20)
		|| (type == 0)
		|| (type == 3)
		|| (type == 4)
		|| (type == 21)
		|| (type == 1));
    }

    /**
     * Maps java.sql.Types codes to this class's type codes. FLOAT and DOUBLE share
     * DOUBLE_PRECISION, and the BLOB and CLOB types fold into the long forms.
     */
    private int sqlToBulkType(int type)
    {
	int dbType = 1;

	switch(type)
	{
	case Types.LONGNVARCHAR:
	{
            dbType = 5;		// UNICODE_LONGVARCHAR
	    break;
	}
	case Types.NCHAR:
	{
            dbType = 3;		// UNICODE_CHAR
	    break;
	}
	case Types.NVARCHAR:
	{
            dbType = 4;		// UNICODE_VARCHAR
	    break;
	}
	case Types.BIT:
	case Types.BOOLEAN:
	{
	    dbType = 7;		// BIT
	    break;
	}
	case Types.TINYINT:
	{
	    dbType = 8;		// TINYINT
	    break;
	}
	case Types.BIGINT:
	{
	    dbType = 11;	// BIGINT
	    break;
	}
	case Types.LONGVARBINARY:
	case Types.BLOB:
	{
	    dbType = 22;	// LONGVARBINARY
	    break;
	}
	case Types.VARBINARY:
	{
	    dbType = 21;	// VARBINARY
	    break;
	}
	case Types.BINARY:
	{
	    dbType = 20;	// BINARY
	    break;
	}
	case Types.LONGVARCHAR:
	case Types.CLOB:
	{
	    dbType = 2;		// LONGVARCHAR
	    break;
	}
	case Types.CHAR:
	{
	    dbType = 0;		// CHAR
            break;
	}
	case Types.NUMERIC:
	case Types.DECIMAL:
	{
	    dbType = 6;		// DECIMAL
	    break;
	}
	case Types.INTEGER:
	{
	    dbType = 10;	// INTEGER
	    break;
	}
	case Types.SMALLINT:
	{
	    dbType = 9;		// SMALLINT
	    break;
	}
	case Types.FLOAT:
	{
	    dbType = 19;	// DOUBLE_PRECISION
	    break;
	}
	case Types.REAL:
	{
	    dbType = 18;	// SINGLE_PRECISION
	    break;
	}
	case Types.DOUBLE:
	{
	    dbType = 19;	// DOUBLE_PRECISION
	    break;
	}
	case Types.VARCHAR:
	{
	    dbType = 1;		// VARCHAR
	    break;
	}
	case Types.DATE:
	{
	    dbType = 23;	// DATE
	    break;
	}
	case Types.TIME:
	{
	    dbType = 24;	// TIME
	    break;
	}
	case Types.TIMESTAMP:
	{
	    dbType = 25;	// DATETIME
	    break;
	}
	case Types.SQLXML:
	{
	    dbType = 41;	// XML_TEXT
	    break;
	}
	// Any JDBC type not listed above, such as OTHER or ARRAY, is exported as VARCHAR.
	default:
	{
	    dbType = 1;		// VARCHAR
	    break;
	}
	}

	return dbType;
    }
}
