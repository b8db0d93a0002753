/*
 * Reads a delimited text file as rows of typed columns, taking the column layout from an XML
 * description file or, when none is usable, from a scan of the data itself. Callers set the file
 * and options while closed, then call open(), which finds the directory, builds the ColumnSet
 * through parseFile and loadColumns or through scanColumns, and wraps the data file in a
 * DelimitedParser. Single-byte code pages give that parser the raw byte stream; all others give it
 * a Reader decoded with the mapped Java charset. Each read() advances the parser and keeps the
 * slot index it returns, and every value getter reads the column buffers at that slot. Two static
 * tables translate code-page names to Java charset names and back, and close() releases the
 * streams and resets the column buffers.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlResultSet {
	private static String footprint = "$Revision$";
	private File file;
	private FileInputStream fileStream = null;
	private Reader reader;
	private String xmlName = null;
	/**
	 * Held in bytes; getBufferSize and setBufferSize work in units of 1024 bytes, so the default
	 * reads back as 2000.
	 */
	private int bufferSize = 2048000;
	private boolean trimSpaces;
	private boolean open;
	private String charsetName;

	private String codePage;

	private ColumnSet columns;
	private int fieldCount = 0;
	/**
	 * Passed to every column object and to the parser built in open; the constructor sets it to 1
	 * or 100.
	 */
	int rowBatchSize;
	long rowLimit;
	/**
	 * Slot in the column buffers for the current row, as returned by rowReader.read(); close
	 * resets slots 0 through this value.
	 */
	int rowIndex = 0;
	private DelimitedParser rowReader;

	/**
	 * True once read() has been called, and also after read() reaches the end; only close sets it
	 * back to false, so every value getter fails until the first read.
	 */
	private boolean onRow;
	private boolean atEnd;

	public BaseConnection connection;

	/**
	 * Set by loadColumns when the table code page is single-byte; open then hands the parser raw
	 * bytes and loadColumns builds MultiSourceColumn entries.
	 */
	private boolean encodedColumns = false;
	/**
	 * True when the connection's charset matches the table code page, ignoring case; passed to
	 * each MultiSourceColumn.
	 */
	private boolean sameCodePage = false;
	private String catalogName;
	private String schemaName;
	
	/**
	 * Keys are upper-case code-page names, as toJavaCharset upper-cases its argument before
	 * lookup; values are Java charset names.
	 */
	private static final Map<String, String> charsetToJava = new HashMap<String, String>();
	/**
	 * Filled by the static block from charsetToJava with key and value swapped, keyed by the
	 * upper-cased Java name.
	 */
	private static final Map<String, String> charsetToCodePage = new HashMap<String, String>();
	
	
	static {
		charsetToJava.put("US-ASCII", "ASCII");
	    charsetToJava.put("UTF-8", "UTF8");
	    charsetToJava.put("UTF-16LE", "UTF-16LE");
	    charsetToJava.put("UTF-16BE", "UTF-16BE");
	    charsetToJava.put("UTF8MB4", "UTF8");
		charsetToJava.put("WINDOWS-874", "MS874");
	    charsetToJava.put("WINDOWS-1250", "Cp1250");
	    charsetToJava.put("WINDOWS-1251", "Cp1251");
	    charsetToJava.put("WINDOWS-1252", "Cp1252");
	    charsetToJava.put("WINDOWS-1253", "Cp1253");
	    charsetToJava.put("WINDOWS-1254", "Cp1254");
	    charsetToJava.put("WINDOWS-1255", "Cp1255");
	    charsetToJava.put("WINDOWS-1256", "Cp1256");
	    charsetToJava.put("WINDOWS-1257", "Cp1257");
	    charsetToJava.put("WINDOWS-1258", "Cp1258");
	    charsetToJava.put("ISO-8859-1",  "ISO8859_1");
	    charsetToJava.put("ISO-8859-2", "ISO8859_2");
	    charsetToJava.put("ISO-8859-3", "ISO8859_3");
	    charsetToJava.put("ISO-8859-4", "ISO8859_4");
	    charsetToJava.put("ISO-8859-5", "ISO8859_5");
	    charsetToJava.put("ISO-8859-7", "ISO8859_7");
	    charsetToJava.put("ISO-8859-8", "ISO8859_8");
	    charsetToJava.put("ISO-8859-9", "ISO8859_9");
	    charsetToJava.put("ISO-8859-13", "ISO8859_13");
	    charsetToJava.put("ISO-8859-15", "ISO8859_15");
	    charsetToJava.put("SHIFT_JIS", "MS932");
	    charsetToJava.put("EUC-JP", "EUC_JP");
	    charsetToJava.put("KS_C_5601", "EUC_KR");
	    charsetToJava.put("ISO-2022-KR", "ISO2022KR");
	    charsetToJava.put("EUC-KR", "EUC_KR");
	    charsetToJava.put("ISO-2022-JP", "ISO2022JP");
	    charsetToJava.put("GB2312", "EUC_CN");
	    charsetToJava.put("GBK", "GBK");
	    charsetToJava.put("BIG5", "Big5");
	    charsetToJava.put("MACINTOSH", "MacCentralEurope");
	    charsetToJava.put("KOI8-R", "KOI8_R");
	    charsetToJava.put("HZ-GB-2312", "EUC_CN");
	    
	    charsetToJava.put("IBM037", "Cp037");
	    charsetToJava.put("IBM273", "Cp273");
	    charsetToJava.put("IBM277", "Cp277");
	    charsetToJava.put("IBM278", "Cp278");
	    charsetToJava.put("IBM280", "Cp280");
	    charsetToJava.put("IBM284", "Cp284");
	    charsetToJava.put("IBM285", "Cp285");
	    charsetToJava.put("IBM290", "Cp930");
	    charsetToJava.put("IBM297", "Cp297");
	    charsetToJava.put("IBM420", "Cp420");
	    charsetToJava.put("IBM424", "Cp424");
	    charsetToJava.put("IBM437", "Cp437");
	    charsetToJava.put("IBM500", "Cp500");
	    charsetToJava.put("IBM775", "Cp775");
	    charsetToJava.put("IBM850", "Cp850");
	    charsetToJava.put("IBM852", "Cp852");
	    charsetToJava.put("IBM855", "Cp855");
	    charsetToJava.put("IBM857", "Cp857");
	    charsetToJava.put("IBM00858", "Cp858");
	    charsetToJava.put("IBM860", "Cp860");
	    charsetToJava.put("IBM861", "Cp861");
	    charsetToJava.put("IBM862", "Cp862");
	    charsetToJava.put("IBM863", "Cp863");
	    charsetToJava.put("IBM864", "Cp864");
	    charsetToJava.put("IBM865", "Cp865");
	    charsetToJava.put("IBM866", "Cp866");
	    charsetToJava.put("IBM869", "Cp869");
	    charsetToJava.put("IBM870", "Cp870");
	    charsetToJava.put("IBM871", "Cp871");
	    charsetToJava.put("IBM-939", "Cp939");
	    charsetToJava.put("IBM-943_P14A-2000", "Cp943");
	    charsetToJava.put("IBM1026", "Cp1026");
	    charsetToJava.put("IBM01140", "Cp1140");
	    charsetToJava.put("IBM01141", "Cp1141");
	    charsetToJava.put("IBM01142", "Cp1142");
	    charsetToJava.put("IBM01143", "Cp1143");
	    charsetToJava.put("IBM01144", "Cp1144");
	    charsetToJava.put("IBM01145", "Cp1145");
	    charsetToJava.put("IBM01146", "Cp1146");
	    charsetToJava.put("IBM01147", "Cp1147");
	    charsetToJava.put("IBM01148", "Cp1148");
	    charsetToJava.put("IBM01149", "Cp1149");
	    charsetToJava.put("IBM-4396", "UTF8");
	    charsetToJava.put("IBM-5026", "Cp930");
	    charsetToJava.put("IBM-5035", "Cp939");
	    //build reverse map
	    for(Map.Entry<String, String> entry: charsetToJava.entrySet()) {
	    	charsetToCodePage.put(entry.getValue().toUpperCase(), entry.getKey());
	    }	    
	}
	
	public XmlResultSet(BaseConnection connection, String catalogName, String schemaName) {
		this.connection = connection;
		// A batch size of 1 is used when JavaVersion.getSpecVersion() reports below 1.5, otherwise
		// rows are buffered 100 at a time.
		if(com.ibm.fluidquery.googlebigqueryutil.JavaVersion.getSpecVersion() < 1.5) {
			rowBatchSize = 1;
		} else {
			rowBatchSize = 100;
		}
		this.catalogName = catalogName;
		this.schemaName = schemaName;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) throws SQLException {
		// Options that shape parsing are fixed once open; changing them then fails with error 6158
		// and leaves the field as it was.
		if(open) {
			throw connection.exceptions.createException(6158);
		} else {
			this.file = file;
		}
	}

	public String getXmlName() {

		return xmlName;
	}

	public void setXmlName(String xmlName) throws SQLException {
		if(open) {
			throw connection.exceptions.createException(6158);
		} else {
			this.xmlName = xmlName;
		}
	}

	public boolean isTrimSpaces() {
		return trimSpaces;
	}

	public void setTrimSpaces(boolean trimSpaces) throws SQLException {
		if(open) {
			throw connection.exceptions.createException(6158);
		} else {
			this.trimSpaces = trimSpaces;
		}
	}

	public int getBufferSize() {
		// Integer division by 1024, so a size set in bytes that is not a whole multiple is rounded
		// down on the way out.
		return bufferSize / 1024;
	}

	/**
	 * Takes kilobytes: setBufferSize(64) stores 65536. Zero or negative gives 6069, and because
	 * the product is int arithmetic, sizes above 2097151 wrap around.
	 */
	public void setBufferSize(int size) throws SQLException {
		if(open) {
			throw connection.exceptions.createException(6158);
		} else if(size <= 0) {
			throw connection.exceptions.createException(6069);
		} else {
			bufferSize = size * 1024;
		}
	}

	public void setRowLimit(long rowLimit) throws SQLException {
		// Accepted even while open; it only takes effect when open next builds a DelimitedParser.
		this.rowLimit = rowLimit;
	}

	public void setCodePage(String codePage) throws SQLException {
		// The name must be a key of charsetToJava after upper-casing: "windows-1252" is kept,
		// while "cp1252" (a Java name, not a key) is replaced by "utf-8". A later loadColumns
		// overwrites this with the table's codepage attribute when one is present.
		if(toJavaCharset(codePage) == null) {
			this.codePage = "utf-8";
		} else {
			this.codePage = codePage;
		}
	}

	public void open() throws SQLException {
		String directory;
		// Fails with 6158 when no file is set and 6160 when it does not exist, before any
		// description file is looked for.
		directory = this.getDirectoryPath();
		// Four cases: null derives the description file name from the data file name, an empty
		// name skips the description file and scans, a name with no '.' gets ".xml" appended, and
		// any other name is used as is.
		if(xmlName == null) {
			String path = file.getAbsolutePath();
			String file = this.file.getName();
			int len = path.length();
			String parent = path.substring(0, path.lastIndexOf(File.separatorChar) + 1);
			int ix = file.lastIndexOf('.');
			String xmlfile;
			// If no '.' appears in the name, tack on '.xml'. If one does, replace whatever is after the '.' with 'xml'.
			if(ix == -1) {
				// Example: a data file /data/sales gives /data/sales.xml.
				xmlfile = parent + file + ".xml";
			} else {
				xmlfile = parent + File.separator + file.substring(0, ix) + ".xml";
			}
			try {
				// Any exception, including a missing file or a non-numeric attribute value from
				// loadColumns, falls through to scanning, so a bad derived description file never
				// stops open.
				parseFile(directory, xmlfile);
			} catch (Exception e) {
				scanColumns(directory);
			}			
		} else if(xmlName.length() == 0) {
			scanColumns(directory);
		} else if(xmlName.indexOf('.') == -1) {
			// An explicit name is opened by FileInputStream as given, so a relative name resolves
			// against the process working directory; directory is only passed on to the column
			// objects.
			parseFile(directory, xmlName + ".xml");
		} else {
			parseFile(directory, xmlName);
		}
		try	{
			// The data file is opened only after the columns exist, because the parser is built
			// with the ColumnSet.
			fileStream = new FileInputStream(this.file);			
		} catch(IOException e) {
			String [] substitutions = {file.getAbsolutePath()};
			throw (this.connection.getExceptions().createExceptionWithArgsOnly(6160, substitutions));
		}		
		// encodedColumns is only ever set by loadColumns, so after scanColumns the decoded Reader
		// path is taken.
		if(encodedColumns) {
			rowReader = new DelimitedParser(
					fileStream, 
					columns, 
					this.bufferSize, 
					this.trimSpaces, 
					this.connection.exceptions, 
					this.rowBatchSize,
					this.rowLimit,
					false,
					this.catalogName,
					this.schemaName);
		} else {
			try	{
				// codePage is mapped to a Java charset name before decoding; for example "UTF-8"
				// becomes "UTF8".
				String formattedCodePage = toJavaCharset(codePage);
				reader = new InputStreamReader(this.fileStream, formattedCodePage);
			} catch(IOException e) {
				String [] substitutions = {file.getAbsolutePath()};
				throw (this.connection.getExceptions().createExceptionWithArgsOnly(6160, substitutions));
			}
			rowReader = new DelimitedParser(
					reader, 
					columns, 
					this.bufferSize, 
					this.trimSpaces, 
					this.connection.exceptions, 
					this.rowBatchSize,
					this.rowLimit,
					false,
					this.catalogName,
					this.schemaName);
		}	
		// Set last, so an exception earlier in open leaves the object closed and its setters still
		// usable.
		open = true;
	}

	public void parseFile(String directory, String xmlfile) throws SQLException	{		
		DocumentBuilderFactory factory;
		DocumentBuilder builder;
		Document document;
		FileInputStream stream = null;
		try	{
			// A new factory each call; comments and ignorable whitespace are dropped from the tree
			// that loadColumns walks.
			factory = DocumentBuilderFactory.newInstance();
			factory.setIgnoringComments(true);
			factory.setIgnoringElementContentWhitespace(true);
			// Do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			builder = factory.newDocumentBuilder();
			stream = new FileInputStream(xmlfile);
			// Only the first byte is checked; when it is 0xEF the next two bytes are skipped
			// unread, otherwise the stream is reopened so the parser sees the file from its first
			// byte.
			int b = stream.read();
			if (b == 0xEF) {
				// Ignore the BOM bytes
				stream.read();
				stream.read();
			} else {
				stream.close();
				stream = new FileInputStream(xmlfile);				
			}
			document = builder.parse(stream);
			// Parse errors and I/O errors surface as SQLExceptions through mapException; a
			// NumberFormatException from loadColumns is unchecked and passes through unmapped.
			loadColumns(document, directory);
		} catch(IOException e) {
			throw this.connection.getExceptions().mapException(e);
		} catch (SAXException e) {
			throw this.connection.getExceptions().mapException(e);
		} catch (ParserConfigurationException e) {
			throw this.connection.getExceptions().mapException(e);
		} finally {
			try {
				// Closing here covers both the reopened stream and the one left after skipping the
				// BOM; close errors are ignored so they cannot hide the parse result.
				if(stream != null) {
					stream.close();
					stream = null;
				}
			} catch(IOException e) {
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void scanColumns(String directory) throws SQLException
	{

		// Starts from one VARCHAR column described by codePage, which is enough for the counting
		// parser below.
		CsvColumnData[] colInfo;
		colInfo = new CsvColumnData[1];
		CsvColumnData col;
		col = new CsvColumnData(directory, this.connection, this.rowBatchSize);
		col.description = codePage;
		col.encoding = codePage;
		col.format = codePage;
		col.precision = 0;
		col.type = Types.CHAR;
		col.textType = Types.VARCHAR;
		col.scale = 0;
		col.displaySize = 0;
		col.nullable = 0;
		col.caseSensitive = true;
		colInfo[0] = col;
		// Kept as the final ColumnSet when the count comes back as 1, so it is not rebuilt in that
		// case.
		ColumnSet colSet = new ColumnSet(colInfo, directory, this.connection, this.rowBatchSize, this.codePage);
		BufferedReader csvReader = null;
		FileInputStream stream = null;
		int count = 0;
		try
		{
			stream = new FileInputStream(this.file);
			// Decoded with codePage mapped through toJavaCharset, as in open. An unlisted code page
			// is used as given, and a null one falls back to "utf-8".
			String javaCharset = toJavaCharset(this.codePage);
			if(javaCharset == null) {
				javaCharset = (this.codePage != null) ? this.codePage : "utf-8";
			}
			csvReader = new BufferedReader(new InputStreamReader(stream, javaCharset));
			// Built with batch size 1, row limit 1 and the true flag, unlike the parser in open;
			// the value its countRows returns is taken as the number of columns.
			DelimitedParser parser = new DelimitedParser(
					csvReader, 
					colSet, 
					this.bufferSize, 
					this.trimSpaces, 
					this.connection.exceptions, 
					1,
					1,
					true,
					this.catalogName,
					this.schemaName);
			// The parser and its reader are not kept; open builds a fresh parser over a new stream
			// afterwards.
			count = parser.countRows();
		} 
		catch(IOException e) 
		{
			String [] substitutions = {file.getAbsolutePath()};
			throw (this.connection.getExceptions().createExceptionWithArgsOnly(6160, substitutions));
		}
		finally
		{
			try
			{
				if(csvReader != null)
				{
					csvReader.close();
					csvReader = null;
				}
				if(stream != null)
				{
					stream.close();
					stream = null;
				}
			}
			catch(IOException e) {}
		}
		// With one column the first ColumnSet is reused; otherwise the first column object is
		// reused and the rest are created fresh.
		if(count == 1) {
			this.columns = colSet;
			this.fieldCount = columns.count();			
		} else {
			CsvColumnData[] colInfos = new CsvColumnData[count];
			colInfos[0] = col;
			for(int ix = 1; ix < count; ix += 1) {
				col = new CsvColumnData(directory, this.connection, this.rowBatchSize);
				col.description = codePage;
				col.encoding = codePage;
				col.format = codePage;
				col.precision = 0;
				col.type = Types.CHAR;
				col.textType = Types.VARCHAR;
				// Only the added columns get Integer.MAX_VALUE as length; getLength casts it to
				// short, which yields -1, while column 0 keeps 0.
				col.scale = Integer.MAX_VALUE;
				col.displaySize = 0;
				col.nullable = 0;
				col.caseSensitive = true;
				colInfos[ix] = col;
			}
			this.columns = new ColumnSet(colInfos, directory, this.connection, this.rowBatchSize, this.codePage);
			this.fieldCount = columns.count();
		}
	}

	/**
	 * Lets callers close and return false from a single expression.
	 */
	public boolean closeAndReturnFalse() {
		close();
		return false;
	}

	public void dispose() {
		close();
	}

	public boolean isClosed() {
		return !open;
	}

	/**
	 * Safe to call repeatedly: each resource is null-checked and nulled, and I/O errors while
	 * closing are ignored.
	 */
	public void close(){
		try	{
			if(reader != null) {
				reader.close();
				reader = null;
			}
		} catch(IOException e){
		}
		try	{
			if(fileStream != null) {
				fileStream.close();
				fileStream = null;
			}
		} catch(IOException e) {
		}

		// atEnd is set so a later read cannot return a row, but since rowReader is nulled below,
		// read then fails with 6158.
		open = false;
		atEnd = true;
		onRow = false;
		// Reset runs before columns is dropped, over every field and every slot up to the last one
		// returned; for example rowIndex 2 and 3 fields means nine resets.
		if(columns != null) {
			for(int ix = 0; ix < fieldCount; ix += 1) {
				for(int j = 0; j <= rowIndex; j += 1) {
					columns.columns[ix].reset(j);
				}
			}
		}		
		columns = null;
		fieldCount = 0;
		if(rowReader != null) {
			rowReader.close();
			rowReader = null;
		}
	}

	public boolean read() throws SQLException {
		// Null before open and after close, so reading then fails with 6158.
		if(rowReader == null) {
			throw this.connection.exceptions.createException(6158);
		}
		if(this.atEnd) {
			return false;
		}
		// -1 means no further row; any other value is the buffer slot holding the new row.
		int index = rowReader.read();
		if(index == -1) {
			this.atEnd = true;
			// onRow stays true at the end, so getters after the last read keep reading the slot of
			// the last row returned.
			this.onRow = true;
			return false;
		} else {
			this.rowIndex = index;
			this.onRow = true;
			return true;
		}
	}

	public int getFieldCount() throws SQLException {
		return this.fieldCount;
	}

	public boolean getBoolean(int column) throws SQLException {
		boolean result;
		// Before the first read this reports 6158 when not open and conversion error 1001 when
		// open; the same check guards every value getter below.
		if(!onRow) {
			if(!this.open) {
				throw this.connection.exceptions.createException(6158);
			} else {
				com.ibm.fluidquery.googlebigqueryutil.ConversionException con = new com.ibm.fluidquery.googlebigqueryutil.ConversionException(1001, true);
				throw this.connection.getExceptions().mapException(con);
			}
		} else {
			result = this.columns.columns[column].getBoolean(this.rowIndex);
		}
		return result;
	}

	public byte getByte(int column) throws SQLException	{
		byte result;
		if(!onRow) {
			if(!this.open) {
				throw this.connection.exceptions.createException(6158);
			} else {
				com.ibm.fluidquery.googlebigqueryutil.ConversionException con = new com.ibm.fluidquery.googlebigqueryutil.ConversionException(1001, true);
				throw this.connection.getExceptions().mapException(con);
			}
		} else {
			// Conversion is left to the column object, which reads its buffered value at rowIndex.
			result = this.columns.columns[column].getByte(this.rowIndex);
		}
		return result;
	}

	@SuppressWarnings("resource")
	public long getBytes(int column, long index, byte[] buffer, int dstStart, int length) throws SQLException {
		long len;
		if(!onRow) {
			if(!this.open) {
				throw this.connection.exceptions.createException(6158);
			} else {
				com.ibm.fluidquery.googlebigqueryutil.ConversionException con = new com.ibm.fluidquery.googlebigqueryutil.ConversionException(1001, true);
				throw this.connection.getExceptions().mapException(con);
			}
		} else {
			CsvColumnData data = this.columns.columns[column];
			// Each negative length, index or offset is rejected with 6069 before any copy is made.
			if(length < 0) {
				throw connection.exceptions.createException(6069);
			} else if(index < 0) {
				throw connection.exceptions.createException(6069);
			} else if(dstStart < 0) {
				throw connection.exceptions.createException(6069);
			} else if((buffer != null) && (buffer.length <= dstStart)) {
				throw connection.exceptions.createException(6069);
			}
			// Returns the count that readBytes reports for the requested span starting at index.
			len = data.readBytes(this.rowIndex, index, buffer, dstStart, length);
		}
		return len;
	}

	public boolean isColumnNull(int column) throws SQLException
	{
		// Only needs the columns to exist, not a current row, so it works before the first read.
		if(this.columns == null) {
			throw this.connection.exceptions.createException(6158);
		}
		// Reports the column's closed flag, not a per-row value; isNull reads the per-row flag
		// instead.
		return this.columns.columns[column].closed;
	}

	@SuppressWarnings("resource")
	public long getBinary(int column, long index, byte[] buffer, int dstStart, int length) throws SQLException {
		long len;
		if(!onRow) {
			if(!this.open) {
				throw this.connection.exceptions.createException(6158);
			} else {
				com.ibm.fluidquery.googlebigqueryutil.ConversionException con = new com.ibm.fluidquery.googlebigqueryutil.ConversionException(1001, true);
				throw this.connection.getExceptions().mapException(con);
			}
		} else {
			CsvColumnData data = this.columns.columns[column];
			if(length < 0) {
				throw connection.exceptions.createException(6069);
			} else if(index < 0) {
				throw connection.exceptions.createException(6069);
			} else if(dstStart < 0) {
				throw connection.exceptions.createException(6069);
			} else if((buffer != null) && (buffer.length <= dstStart)) {
				throw connection.exceptions.createException(6069);
			}
			// Same argument checks as getBytes, but the result comes from readBinaryUnsupported.
			len = data.readBinaryUnsupported(this.rowIndex, index, buffer, dstStart, length);
		}
		return len;
	}

	public char getChar(int column) throws SQLException	{
		char result;
		if(!onRow) {
			if(!this.open) {
				throw this.connection.exceptions.createException(6158);
			} else {
				com.ibm.fluidquery.googlebigqueryutil.ConversionException con = new com.ibm.fluidquery.googlebigqueryutil.ConversionException(1001, true);
				throw this.connection.getExceptions().mapException(con);
			}
		} else {
			result = this.columns.columns[column].getChar(this.rowIndex);
		}
		return result;
	}

	@SuppressWarnings("resource")
	public long getChars(int column, long index, char[] buffer, int dstStart, int length) throws SQLException {
		long len;
		if(!onRow) {
			if(!this.open) {
				throw this.connection.exceptions.createException(6158);
			} else {
				com.ibm.fluidquery.googlebigqueryutil.ConversionException con = new com.ibm.fluidquery.googlebigqueryutil.ConversionException(1001, true);
				throw this.connection.getExceptions().mapException(con);
			}
		} else {
			CsvColumnData data = this.columns.columns[column];
			if(length < 0) {
				throw connection.exceptions.createException(6069);
			} else if(index < 0) {
				throw connection.exceptions.createException(6069);
			} else if(dstStart < 0) {
				throw connection.exceptions.createException(6069);
			} else if((buffer != null) && (buffer.length <= dstStart)) {
				throw connection.exceptions.createException(6069);
			}
			// Same argument checks as getBytes; the character span is copied by readChars.
			len = data.readChars(this.rowIndex, index, buffer, dstStart, length);
		}
		return len;
	}

	public TimestampValue getRawValue(int column) throws SQLException {
		TimestampValue stm;
		if(!onRow) {
			if(!this.open) {
				throw this.connection.exceptions.createException(6158);
			} else {
				com.ibm.fluidquery.googlebigqueryutil.ConversionException con = new com.ibm.fluidquery.googlebigqueryutil.ConversionException(1001, true);
				throw this.connection.getExceptions().mapException(con);
			}
		} else {
			// Returns the column's getStream value for the current slot, typed as TimestampValue.
			stm = this.columns.columns[column].getStream(this.rowIndex);
		}
		return stm;
	}

	public BigDecimal getBigDecimal(int column) throws SQLException	{
		BigDecimal result;
		if(!onRow) {
			if(!this.open) {
				throw this.connection.exceptions.createException(6158);
			} else {
				com.ibm.fluidquery.googlebigqueryutil.ConversionException con = new com.ibm.fluidquery.googlebigqueryutil.ConversionException(1001, true);
				throw this.connection.getExceptions().mapException(con);
			}
		} else {
			result = this.columns.columns[column].getBigDecimal(this.rowIndex);
		}
		return result;
	}

	public double getDouble(int column) throws SQLException	{
		double result;
		if(!onRow) {
			if(!this.open) {
				throw this.connection.exceptions.createException(6158);
			} else {
				com.ibm.fluidquery.googlebigqueryutil.ConversionException con = new com.ibm.fluidquery.googlebigqueryutil.ConversionException(1001, true);
				throw this.connection.getExceptions().mapException(con);
			}
		} else {
			result = this.columns.columns[column].getDouble(this.rowIndex);
		}
		return result;
	}

	public int getType(int field) throws SQLException {
		if(columns == null) {
			throw this.connection.exceptions.createException(6158);
		} else {
			// textType is the JDBC type derived in loadColumns by toJdbcType from the datatype
			// attribute, or VARCHAR after a scan.
			return columns.columns[field].textType;
		}
	}

	public int getDataTypeCode(int index) throws SQLException {
		if(columns == null) {
			throw this.connection.exceptions.createException(6158);
		} else {
			// type is the code from toTypeCode for the datatype attribute, or CHAR after a scan.
			return columns.columns[index].type;
		}
	}

	public boolean isNullable(int field) throws SQLException {
		if(columns == null) {
			throw this.connection.exceptions.createException(6158);
		} else {
			// Reads caseSensitive, the field that loadColumns fills from the column's nullable
			// attribute; it defaults to true.
			return columns.columns[field].caseSensitive;
		}
	}

	public short getPrecision(int field) throws SQLException {
		if(columns == null) {
			throw this.connection.exceptions.createException(6158);
		} else {
			// Reads displaySize, the field that loadColumns fills from the precision attribute,
			// narrowed to short.
			return (short)columns.columns[field].displaySize;
		}
	}

	public short getScale(int field) throws SQLException {
		if(columns == null) {
			throw this.connection.exceptions.createException(6158);
		} else {
			// Reads nullable, the field that loadColumns fills from the scale attribute, narrowed
			// to short.
			return (short)columns.columns[field].nullable;
		}
	}

	public int getLength(int field) throws SQLException {
		if(columns == null) {
			throw this.connection.exceptions.createException(6158);
		} else {
			// Reads scale, the field that loadColumns fills from the length attribute; the short
			// cast keeps the low 16 bits, so a length of 70000 comes back as 4464.
			return (short)columns.columns[field].scale;
		}
	}

	public String getSourceCodePage(int index) throws SQLException {
		if(columns == null) {
			throw this.connection.exceptions.createException(6158);
		} else {
			// format holds the sourcecodepage attribute when given, otherwise the table code page.
			return columns.columns[index].format;
		}
	}

	public float getFloat(int column) throws SQLException {
		float result;
		if(!onRow) {
			if(!this.open) {
				throw this.connection.exceptions.createException(6158);
			} else {
				com.ibm.fluidquery.googlebigqueryutil.ConversionException con = new com.ibm.fluidquery.googlebigqueryutil.ConversionException(1001, true);
				throw this.connection.getExceptions().mapException(con);
			}
		} else {
			result = this.columns.columns[column].getFloat(this.rowIndex);
		}
		return result;
	}

	public short getShort(int column) throws SQLException {
		short result;
		if(!onRow) {
			if(!this.open) {
				throw this.connection.exceptions.createException(6158);
			} else {
				com.ibm.fluidquery.googlebigqueryutil.ConversionException con = new com.ibm.fluidquery.googlebigqueryutil.ConversionException(1001, true);
				throw this.connection.getExceptions().mapException(con);
			}
		} else {
			result = this.columns.columns[column].getShort(this.rowIndex);
		}
		return result;
	}

	public int getInt(int column) throws SQLException {
		int result;
		if(!onRow) {
			if(!this.open) {
				throw this.connection.exceptions.createException(6158);
			} else {
				com.ibm.fluidquery.googlebigqueryutil.ConversionException con = new com.ibm.fluidquery.googlebigqueryutil.ConversionException(1001, true);
				throw this.connection.getExceptions().mapException(con);
			}
		} else {
			result = this.columns.columns[column].getInt(this.rowIndex);
		}
		return result;
	}

	public long getLong(int column) throws SQLException {
		long result;
		if(!onRow) {
			if(!this.open) {
				throw this.connection.exceptions.createException(6158);
			} else {
				com.ibm.fluidquery.googlebigqueryutil.ConversionException con = new com.ibm.fluidquery.googlebigqueryutil.ConversionException(1001, true);
				throw this.connection.getExceptions().mapException(con);
			}
		} else {
			result = this.columns.columns[column].getLong(this.rowIndex);
		}
		return result;
	}

	public String getText(int field) throws SQLException {
		if(columns == null) {
			throw this.connection.exceptions.createException(6158);
		} else {
			// name is the text content of the column element, or empty when the element has none.
			return columns.columns[field].name;
		}
	}

	public int findColumn(String name) throws SQLException {
		int column;
		// No columns before open or after close, so the lookup is refused with conversion error
		// 1001.
		if(fieldCount == 0) {
			com.ibm.fluidquery.googlebigqueryutil.ConversionException con = new com.ibm.fluidquery.googlebigqueryutil.ConversionException(1001, true);
			throw this.connection.getExceptions().mapException(con);
		} else {
			// The position from ColumnSet.indexOf is the same index the getters use into
			// columns.columns.
			column = columns.indexOf(name);
			if(column == -1) {
				// A missing name is reported as an unchecked exception carrying "-1" rather than
				// as an SQLException.
				throw new IndexOutOfBoundsException(String.valueOf(column));
			}												
		}
		return column;
	}

	public String getString(int column) throws SQLException {
		String result;
		if(!onRow) {
			if(!this.open) {
				throw this.connection.exceptions.createException(6158);
			} else {	
				com.ibm.fluidquery.googlebigqueryutil.ConversionException con = new com.ibm.fluidquery.googlebigqueryutil.ConversionException(1001, true);
				throw this.connection.getExceptions().mapException(con);
			}
		} else {
			result = this.columns.columns[column].getString(this.rowIndex);
		}
		return result;
	}

	public Object getValue(int column) throws SQLException {
		Object result;
		if(!onRow) {
			if(!this.open) {
				throw this.connection.exceptions.createException(6158);
			} else {	
				com.ibm.fluidquery.googlebigqueryutil.ConversionException con = new com.ibm.fluidquery.googlebigqueryutil.ConversionException(1001, true);
				throw this.connection.getExceptions().mapException(con);
			}
		} else {
			result = this.columns.columns[column].getObject(this.rowIndex);
		}
		return result;
	}

	public int getRow(Object[] fields) throws SQLException {
		int len;
		if(fields == null) {
			throw new IllegalArgumentException();
		}
		if(!onRow) {
			if(!this.open) {
				throw this.connection.exceptions.createException(6158);
			} else {
				com.ibm.fluidquery.googlebigqueryutil.ConversionException con = new com.ibm.fluidquery.googlebigqueryutil.ConversionException(1001, true);
				throw this.connection.getExceptions().mapException(con);
			}
		} else {
			// Copies only as many values as both sides hold: a 3-slot array with 5 fields fills 3
			// and returns 3, and a longer array keeps its extra slots untouched.
			len = Math.min(fields.length, this.fieldCount);
			for(int ix = 0; ix < len; ix += 1) {
				fields[ix] = this.columns.columns[ix].getObject(this.rowIndex);
			}
		}
		return len;
	}

	public boolean isNull(int column) throws SQLException {
		boolean result;
		if(!onRow) {
			if(!this.open) {
				throw this.connection.exceptions.createException(6158);
			} else {
				com.ibm.fluidquery.googlebigqueryutil.ConversionException con = new com.ibm.fluidquery.googlebigqueryutil.ConversionException(1001, true);
				throw this.connection.getExceptions().mapException(con);
			}
		} else {
			// Reads the per-row null flag for the current slot directly, without the column's
			// conversion methods.
			result = this.columns.columns[column].nulls[this.rowIndex];
		}
		return result;
	}

	void loadColumns(Document document, String dir) throws SQLException	{
		CsvColumnData[] colInfos;
		CsvColumnData column;
		int precision = 0;

		// The description must contain exactly one table element; zero or several give 6159.
		NodeList nodes = document.getElementsByTagName("table");
		if(nodes.getLength() != 1) {
			throw this.connection.getExceptions().createException(6159);
		}
		NamedNodeMap attrs = nodes.item(0).getAttributes();

		for(int ix = 0; ix < attrs.getLength(); ix += 1) {				 
			Node node = attrs.item(ix);
			String name = node.getNodeName();
			// Attribute names match case-insensitively; when there is no codepage attribute the
			// value from setCodePage stays in place.
			if(name.equalsIgnoreCase("codepage")) {
				this.codePage = node.getNodeValue();
			}
		}		
		// Decides both the column class built below and, in open, whether the parser reads bytes
		// or decoded characters.
		this.encodedColumns = isSingleByteCodePage(this.codePage);
		//compare the codepages
		String cp = this.connection.implConnection.getCharset();
		// A null connection charset counts as a mismatch.
		if((cp != null) && (cp.equalsIgnoreCase(this.codePage))) {
			this.sameCodePage = true;
		} else {
			this.sameCodePage = false;			
		}
		nodes = document.getElementsByTagName("column");
		int count = nodes.getLength();
		if(this.encodedColumns) {
			// The array type follows the same choice as the elements, so it can hold the
			// MultiSourceColumn objects built below.
			colInfos = new MultiSourceColumn[count];
		} else {
			colInfos = new CsvColumnData[count];
		}
		for(int ix = 0; ix < count; ix += 1)	{
			if(this.encodedColumns) {
				column = new MultiSourceColumn(dir, this.connection, this.rowBatchSize, this.sameCodePage);
			} else {
				column = new CsvColumnData(dir, this.connection, this.rowBatchSize);
			}
			colInfos[ix] = column;
			column.description = codePage;
			column.encoding = codePage;
			column.format = codePage;
			column.precision = precision;
			// Each column gets its ordinal in document order in precision: the first column 0, the
			// second 1, and so on.
			precision += 1;
			Node node = nodes.item(ix);
			attrs = node.getAttributes();
			for(int k = 0; k < attrs.getLength(); k += 1) {				 
				Node attr = attrs.item(k);
				String name = attr.getNodeName();
				// Recognised attributes are copied onto the column, and any other attribute is
				// ignored.
				if(name.equalsIgnoreCase("datatype"))	{
					column.type = CsvColumnData.toTypeCode(attr.getNodeValue());
					column.textType = CsvColumnData.toJdbcType(column.type);
				} else if(name.equalsIgnoreCase("length"))	{
					String value = attr.getNodeValue();
					if(value == null) {
						column.scale = 0;
					} else {
						// Integer.parseInt throws an unchecked NumberFormatException on a
						// non-numeric value, which ends the whole load.
						column.scale = Integer.parseInt(value);
					}
				} else if(name.equalsIgnoreCase("precision"))	{
					String value = attr.getNodeValue();
					if(value == null) {
						column.displaySize = 0;
					} else {
						column.displaySize = Integer.parseInt(value);
					}
				} else if(name.equalsIgnoreCase("scale")) {
					String value = attr.getNodeValue();
					if(value == null) {
						column.nullable = 0;
					} else {
						column.nullable = Integer.parseInt(value);
					}
				} else if(name.equalsIgnoreCase("nullable")) {
					String value = attr.getNodeValue();
					if(value == null) {
						column.caseSensitive = true;
					} else {
						// parseBoolean gives true only for "true" in any case, so "yes" or "1"
						// give false.
						column.caseSensitive = java.lang.Boolean.parseBoolean(value);
					}
				} else if(name.equalsIgnoreCase("sourcecodepage")) {
					String value = attr.getNodeValue();
					if(value == null) {
						column.format = null;
					} else {
						column.format = value;
					}
				} else if(name.equalsIgnoreCase("externalfilecodepage")) {
					String value = attr.getNodeValue();
					if(value != null) {
						// Unlike sourcecodepage, a null value here keeps the table code page
						// already set.
						column.encoding = value;
					}
				}
			}
			// Only the first child is read, so the name is the first text node of the element; an
			// element with no children gets an empty name.
			node = node.getFirstChild();
			if(node == null) {
				column.name = "";     
			} else {
				column.name = node.getNodeValue();
			}
		} 
		// Built only after every column is filled, so a failure part way leaves the previous
		// columns in place.
		this.columns = new ColumnSet(colInfos, dir, this.connection, this.rowBatchSize, this.codePage);
		this.fieldCount = this.columns.count();			
	}

	private String getDirectoryPath() throws SQLException
	{
		if(file == null) {
			throw this.connection.exceptions.createException(6158);
		}
		String path;
		// Example: /data/sales.csv gives /data, because the slice ends just before the last
		// separator.
		if(file.exists()) {
			path = file.getAbsolutePath();
		} else {
			String [] substitutions = {file.getAbsolutePath()};
			throw (this.connection.exceptions.createExceptionWithArgsOnly(6160, substitutions));
		}
		// directory of the file, without the trailing separator
		return path.substring(0, path.lastIndexOf(File.separatorChar) + 1 - 1);
	}

	/**
	 * Null in gives null out, as does any name not listed; the lookup is by the upper-cased name,
	 * so "utf-8" gives "UTF8".
	 */
	static String toJavaCharset(String codePage)	{
		if(codePage == null) {
			return null;
		}
		return charsetToJava.get(codePage.toUpperCase());
	}
	
	/**
	 * The reverse of toJavaCharset: "cp1252" upper-cases to "CP1252" and gives "WINDOWS-1252";
	 * unknown names and null give null.
	 */
	public static String toCodePageName(final String codePage) {
		if(codePage == null) {
			return null;
		}
		return charsetToCodePage.get(codePage.toUpperCase());
	}

	/**
	 * Matches without regard to case; "US-ASCII" is true, while "UTF-8" and the multi-byte Asian
	 * code pages are false, so open decodes those through a Reader.
	 */
	boolean isSingleByteCodePage(String codePage) {
		boolean x;
		if(codePage.equalsIgnoreCase("windows-1250") 
				|| codePage.equalsIgnoreCase("windows-1251") 
				|| codePage.equalsIgnoreCase("windows-1252")
				|| codePage.equalsIgnoreCase("windows-1253") 
				|| codePage.equalsIgnoreCase("windows-1254") 
				|| codePage.equalsIgnoreCase("windows-1255")
				|| codePage.equalsIgnoreCase("windows-1256") 
				|| codePage.equalsIgnoreCase("windows-1257") 
				|| codePage.equalsIgnoreCase("windows-1258")
				|| codePage.equalsIgnoreCase("iso-8859-1")
				|| codePage.equalsIgnoreCase("iso-8859-2")
				|| codePage.equalsIgnoreCase("iso-8859-3")
				|| codePage.equalsIgnoreCase("iso-8859-4")
				|| codePage.equalsIgnoreCase("iso-8859-5")
				|| codePage.equalsIgnoreCase("iso-8859-7")
				|| codePage.equalsIgnoreCase("iso-8859-8")
				|| codePage.equalsIgnoreCase("iso-8859-9")
				|| codePage.equalsIgnoreCase("iso-8859-13")
				|| codePage.equalsIgnoreCase("iso-8859-15")
				|| codePage.equalsIgnoreCase("us-ascii")) {
			x = true;
		} else {
			x = false;
		}
		return x;
	}
}
