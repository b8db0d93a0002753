package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.jdbc.extensions.DDBulkLoad;
import com.ibm.fluidquery.jdbcspygooglebigquery.SpyResultSet;
import com.ibm.fluidquery.jdbcx.googlebigquerybase.WrappedResultSet;

import java.io.File;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Properties;

/**
 * BulkLoad moves data between result sets, files and database tables.
 * <p>
 * The following properties may be set using {@link #setProperties setProperties} or directly
 * using corresponding {@code set} methods. The {@code get} method
 * {@link #getProperties getProperties} returns each property with a
 * value, unless the property is optional and was not specified.
 * <table><caption></caption>
 * <tr><td bgcolor="#CCCCCC"><b>Property</b></td> <td bgcolor="#CCCCCC"><b>Description</b></td> </tr>
 * <tr><td>TableName</td> <td>Name of source or destination database table.</td> </tr>
 * <tr><td>Codepage</td> <td>Code page for loading from or exporting to a .csv file.</td> </tr>
 * <tr><td>Timeout</td> <td>Seconds to wait for timeout.</td> </tr>
 * <tr><td>LogFile</td> <td>Name of completion log for successes and failures during BulkLoad.</td> </tr>
 * <tr><td>DiscardFile</td> <td>Name of file containing failing rows that could not be inserted into the table.</td> </tr>
 * <tr><td>ConfigFile</td> <td>For loading from a .csv file, an xml file with the column type and length information of
 *           the .csv file.</td> </tr>
 * <tr><td>StartPosition</td> <td>Row number to start from.</td> </tr>
 * <tr><td>NumRows</td> <td>Number of rows to load or export.</td> </tr>
 * <tr><td>BinaryThreshold</td> <td>Maximum binary length of a binary field.</td> </tr>
 * <tr><td>CharacterThreshold</td> <td>Maximum character length of a character field.</td> </tr>
 * <tr><td>ErrorTolerance</td> <td>Maximum number of erroring rows.</td> </tr>
 * <tr><td>WarningTolerance</td> <td>Maximum number of warnings.</td> </tr>
 * <tr><td>ReadBufferSize</td> <td>Buffer size for reading.</td> </tr>
 * <tr><td>BatchSize</td> <td>Size of batches used for loading data.  This value is not used for exports.</td> </tr>
 * <tr><td>Operation</td> <td>Bulk operation used for loading. Reported only for Salesforce.</td> </tr>
 * <tr><td>BulkLoadRecordDelimiter</td> <td>Delimiter for end of record.</td> </tr>
 * <tr><td>BulkLoadFieldDelimiter</td> <td>Delimiter for ends of individual fields.</td> </tr>
 * <tr><td>BulkLoadOptions</td> <td>Integer value passed to the bulk loader.</td> </tr>
 * </table>
 */
public class BulkLoadImpl implements DDBulkLoad {
  private static String footprint =
    "$Revision$";
    /**
   *
   * Direct reference to connection
   */
  BaseConnection connection;

  /**
   *
   * Direct reference to exceptions
   */
  BaseExceptions exceptions;

  /**
   *
   * WarningCollector context for message processing
   */
  protected WarningCollector warnings;

  /**
   *
   * Maximum amount of time in seconds
   */
  long timeout;

  /**
   *
   * Name of source or destination tableName
   */
  String tableName;

  /**
   *
   * Maximum loaded or exported character length. Set in kilobytes unless -1.
   */
  long characterThreshold;

  /**
   *
   * Maximum loaded or exported binary length. Set in kilobytes unless -1.
   */
  long binaryThreshold;

  /**
   *
   * Total number of errors allowed on a load operation. Default is -1.
   */
  long errorTolerance;

  /**
   *
   * Total number of warnings allowed on a load operation. Default is -1.
   */
  long warningTolerance;

  /**
   *
   * Name of code page used to import or export character data.
   */
  String codePage;

  /**
   *
   * Size of the read buffer.
   */
  long readBufferSize;

  /**
   *
   * Number of records per operation for a load
   */
  long batchSize;

  /**
   *
   * Row to begin load from or export from
   */
  long startPosition;

  /**
   *
   * Maximum number of rows to load or export
   */
  long numRows;

  /**
   *
   * Name of the log file for both successful and failing records
   */
  String logFile;

  /**
   *
   * Name of the discard file. Only rows that cannot be inserted into the table are written
   */
  String discardFile;

  /**
   *
   * Name of the XML configuration file for loading from a csv.
   */
  String configFile;

  /**
   *
   * Name of the operation
   */
  String operation;

  /**
   *
   * Record Delimiter.
   */
  String recordDelimiter = BulkCsvWriter.DEFAULT_RECORD_DELIMITER;

  /**
   *
   * Field Delimiter.
   */
  String fieldDelimiter = BulkCsvWriter.DEFAULT_FIELD_DELIMITER;

  /**
   *
   * Direct reference to bulkLoader Object
   */
  BulkLoader bulkLoader;

  /**
   *
   * Number of messages added to this.messages
   */
  private int messageCount;

  /**
   *
   * Properties to hold warning/error messages from validateXXXX methods
   */
  private Properties messages;

  /**
   *
   * Options passed to the bulk loader.
   */
  int bulkLoadOptions;

  /**
   * Constructor for Import.
   *
   * @param connection
   *          Connection associated with the Import
   */
  public BulkLoadImpl(BaseConnection connection) {
    this.connection = connection;
    exceptions = this.connection.getExceptions();
    timeout = 0;
    characterThreshold = 4096;
    binaryThreshold = 4096;
    errorTolerance = -1;
    warningTolerance = -1;
    readBufferSize = 2048;
    batchSize = connection.getBulkLoadBatchSize();
    startPosition = 1;
    // Long.MAX_VALUE stands for "all rows". getNumRows reports it as -1, and setNumRows maps -1
    // back to it.
    numRows = Long.MAX_VALUE;
    bulkLoadOptions = connection.implConnection.getBulkLoadOptions();
    operation = "insert";
    try {
      // If building the collector fails, warnings stays null, and later calls that use it, such as
      // getWarnings, would fail.
      this.warnings = new WarningCollector(exceptions.getMessages());
    }
    catch (Exception e) {
    }
    this.codePage = connection.implConnection.getBulkCsvFileDefaultEncoding();
  }

  /**
   * Closes the object. This method needs to be called when we are finished using Import.
   */
  @Override
  public void close() {
    // After close, every accessor that checks the connection throws 6009. The exceptions and
    // warnings references are kept so that the error can still be built.
    connection = null;
  }

  /**
   * Gets the timeout for Import.
   *
   * @return The timeout
   * @exception SQLException
   *              If an error occurs on a database access
   */
  @Override
  public long getTimeout() throws SQLException {
    long tempTimeOut;

    if (connection == null || connection.implConnection == null || connection.implConnection.isolationLevel == 1) {
      SQLException tempSQLException = exceptions.createException(6009);
      throw tempSQLException;
    }
    else {
      tempTimeOut = timeout;
    }
    return tempTimeOut;
  }

  /**
   * Sets the timeout for Import.
   *
   * @param timeout
   *          The timeout, in seconds
   * @exception SQLException
   *              If an error occurs on a database access
   */
  @Override
  public void setTimeout(long timeout) throws SQLException {
    if (connection == null || connection.implConnection == null || connection.implConnection.isolationLevel == 1) {
      SQLException tempSQLException = exceptions.createException(6009);
      throw tempSQLException;
    }
    else {
      // When the back end cannot honour a timeout, the value is dropped and a warning is recorded
      // instead of an exception.
      if (connection.implConnection.getBulkSupportsTimeout())
      {
        checkNonNegative("DDBulkLoad.setTimeout", timeout);
        this.timeout = timeout;
      }
      else
      {
        String[] msgParm = new String[1];
        msgParm[0] = "setTimeout";
        warnings.addWarning(6003, msgParm);
      }
    }
  }

  /**
   * Gets the names of the table for the import operation.
   *
   * @return The names of the table
   * @exception SQLException
   *              If an error occurs on a database access
   */
  @Override
  public String getTableName() throws SQLException {
    String tempTableName;

    if (connection == null || connection.implConnection == null || connection.implConnection.isolationLevel == 1) {
      SQLException tempSQLException = exceptions.createException(6009);
      throw tempSQLException;
    }
    else {
      tempTableName = tableName;
    }
    return tempTableName;
  }

  /**
   * Sets the names of the table for the import operation.
   *
   * @param tableName
   *          The names of the table
   * @exception SQLException
   *              If an error occurs on a database access
   */
  @Override
  public void setTableName(String tableName) throws SQLException {
    if (connection == null || connection.implConnection == null || connection.implConnection.isolationLevel == 1) {
      SQLException tempSQLException = exceptions.createException(6009);
      throw tempSQLException;
    }
    else {
      this.tableName = tableName;
    }
  }

  /**
   * Gets the maximum character length loaded or exported of the import operation.
   *
   * @return The maximum character length
   * @exception SQLException
   *              If an error occurs on a database access
   */
  @Override
  public long getCharacterThreshold() throws SQLException {
    long tempCharacterThreshold;

    if (connection == null || connection.implConnection == null || connection.implConnection.isolationLevel == 1) {
      SQLException tempSQLException = exceptions.createException(6009);
      throw tempSQLException;
    }
    else {
      tempCharacterThreshold = characterThreshold;
    }
    return tempCharacterThreshold;
  }

  /**
   * Sets the maximum character length loaded or exported of the import operation.
   *
   * @param characterThreshold
   *          The maximum character length
   * @exception SQLException
   *              If an error occurs on a database access
   */
  @Override
  public void setCharacterThreshold(long characterThreshold) throws SQLException {
    if (connection == null || connection.implConnection == null || connection.implConnection.isolationLevel == 1) {
      SQLException tempSQLException = exceptions.createException(6009);
      throw tempSQLException;
    }
    else {
      if (characterThreshold != -1) {
        checkNonNegative("DDBulkLoad.setCharacterThreshold", characterThreshold);
        // The argument is in kilobytes and is stored in bytes. Example: 4 becomes 4096. The value
        // -1 is kept unscaled as a marker. setProperties assigns this field directly without the
        // factor.
        this.characterThreshold = (characterThreshold * 1024);
      }
      else {
        this.characterThreshold = characterThreshold;
      }
    }
  }

  /**
   * Gets the maximum binary length loaded or exported of the import operation.
   *
   * @return The maximum binary length
   * @exception SQLException
   *              If an error occurs on a database access
   */
  @Override
  public long getBinaryThreshold() throws SQLException {
    long tempBinaryThreshold;

    if (connection == null || connection.implConnection == null || connection.implConnection.isolationLevel == 1) {
      SQLException tempSQLException = exceptions.createException(6009);
      throw tempSQLException;
    }
    else {
      tempBinaryThreshold = binaryThreshold;
    }
    return tempBinaryThreshold;
  }

  /**
   * Sets the maximum binary length loaded or exported of the import operation.
   *
   * @param binaryThreshold
   *          The maximum binary length
   * @exception SQLException
   *              If an error occurs on a database access
   */
  @Override
  public void setBinaryThreshold(long binaryThreshold) throws SQLException {
    if (connection == null || connection.implConnection == null || connection.implConnection.isolationLevel == 1) {
      SQLException tempSQLException = exceptions.createException(6009);
      throw tempSQLException;
    }
    else {
      if (binaryThreshold != -1) {
        checkNonNegative("DDBulkLoad.setBinaryThreshold", binaryThreshold);
        // The same kilobyte-to-byte rule as the character threshold. Example: 2 becomes 2048.
        this.binaryThreshold = (binaryThreshold * 1024);
      }
      else {
        this.binaryThreshold = binaryThreshold;
      }
    }
  }

  /**
   * Gets the total number of errors allowed on the import operation.
   *
   * @return The total number of errors
   * @exception SQLException
   *              If an error occurs on a database access
   */
  @Override
  public long getErrorTolerance() throws SQLException {
    long tempErrorTolerance;

    if (connection == null || connection.implConnection == null || connection.implConnection.isolationLevel == 1) {
      SQLException tempSQLException = exceptions.createException(6009);
      throw tempSQLException;
    }
    else {
      tempErrorTolerance = errorTolerance;
    }
    return tempErrorTolerance;
  }

  /**
   * Sets the total number of errors allowed on the import operation.
   *
   * @param errorTolerance
   *          The total number of errors
   * @exception SQLException
   *              If an error occurs on a database access
   */
  @Override
  public void setErrorTolerance(long errorTolerance) throws SQLException {
    if (connection == null || connection.implConnection == null || connection.implConnection.isolationLevel == 1) {
      SQLException tempSQLException = exceptions.createException(6009);
      throw tempSQLException;
    }
    else {
      // The value -1 is accepted as a marker and every other value must be non-negative.
      // setWarningTolerance makes no such exception, so -1 is rejected there even though it is the
      // default.
      if (errorTolerance != -1) {
        checkNonNegative("DDBulkLoad.setErrorTolerance", errorTolerance);
      }
      this.errorTolerance = errorTolerance;
    }
  }

  /**
   * Gets the total number of warnings allowed on the import operation.
   *
   * @return The total number of warnings
   * @exception SQLException
   *              If an error occurs on a database access
   */
  @Override
  public long getWarningTolerance() throws SQLException {
    long tempWarningTolerance;

    if (connection == null || connection.implConnection == null || connection.implConnection.isolationLevel == 1) {
      SQLException tempSQLException = exceptions.createException(6009);
      throw tempSQLException;
    }
    else {
      tempWarningTolerance = warningTolerance;
    }
    return tempWarningTolerance;
  }

  /**
   * Sets the total number of warnings allowed on the import operation.
   *
   * @param warningTolerance
   *          The total number of warnings
   * @exception SQLException
   *              If an error occurs on a database access
   */
  @Override
  public void setWarningTolerance(long warningTolerance) throws SQLException {
    if (connection == null || connection.implConnection == null || connection.implConnection.isolationLevel == 1) {
      SQLException tempSQLException = exceptions.createException(6009);
      throw tempSQLException;
    }
    else {
      checkNonNegative("DDBulkLoad.setWarningTolerance", warningTolerance);
      this.warningTolerance = warningTolerance;
    }
  }

  /**
   * Gets the code page of the import operation.
   *
   * @return The code page
   * @exception SQLException
   *              If an error occurs on a database access
   */
  @Override
  public String getCodePage() throws SQLException {
    String tempCodePage;

    if (connection == null || connection.implConnection == null || connection.implConnection.isolationLevel == 1) {
      SQLException tempSQLException = exceptions.createException(6009);
      throw tempSQLException;
    }
    else {
      tempCodePage = codePage;
    }
    return tempCodePage;
  }

  /**
   * Sets the code page of the import operation.
   *
   * @param codePage
   *          The code page
   * @exception SQLException
   *              If an error occurs on a database access
   */
  @Override
  public void setCodePage(String codePage) throws SQLException {
    if (connection == null || connection.implConnection == null || connection.implConnection.isolationLevel == 1) {
      SQLException tempSQLException = exceptions.createException(6009);
      throw tempSQLException;
    }
    else {
      // An unknown code page is rejected here. The Codepage entry in setProperties is stored
      // without this check.
      if (XmlResultSet.toJavaCharset(codePage) == null)
      {
        String[] parms = new String[1];
        parms[0] = codePage;
        SQLException tempSQLException = exceptions.createExceptionWithArgsOnly(6170, parms);
        throw tempSQLException;
      }
      else
      {
        this.codePage = codePage;
      }
    }
  }

  /**
   * Gets the read buffer size of the import operation.
   *
   * @return The read buffer size
   * @exception SQLException
   *              If an error occurs on a database access
   */
  @Override
  public long getReadBufferSize() throws SQLException {
    long tempReadBufferSize;

    if (connection == null || connection.implConnection == null || connection.implConnection.isolationLevel == 1) {
      SQLException tempSQLException = exceptions.createException(6009);
      throw tempSQLException;
    }
    else {
      tempReadBufferSize = readBufferSize;
    }
    return tempReadBufferSize;
  }

  /**
   * Sets the read buffer size of the import operation.
   *
   * @param readBufferSize
   *          The read buffer size
   * @exception SQLException
   *              If an error occurs on a database access
   */
  @Override
  public void setReadBufferSize(long readBufferSize) throws SQLException {
    if (connection == null || connection.implConnection == null || connection.implConnection.isolationLevel == 1) {
      SQLException tempSQLException = exceptions.createException(6009);
      throw tempSQLException;
    }
    else {
      checkNonNegative("DDBulkLoad.setReadBufferSize", readBufferSize);
      this.readBufferSize = readBufferSize;
    }
  }

  /**
   * Gets the batch size of the import operation.
   *
   * @return The batch size
   * @exception SQLException
   *              If an error occurs on a database access
   */
  @Override
  public long getBatchSize() throws SQLException {
    long tempBatchSize;

    if (connection == null || connection.implConnection == null || connection.implConnection.isolationLevel == 1) {
      SQLException tempSQLException = exceptions.createException(6009);
      throw tempSQLException;
    }
    else {
      tempBatchSize = batchSize;
    }
    return tempBatchSize;
  }

  /**
   * Sets the batch size of the import operation.
   *
   * @param batchSize
   *          The batch size
   * @exception SQLException
   *              If an error occurs on a database access
   */
  @Override
  public void setBatchSize(long batchSize) throws SQLException {
    if (connection == null || connection.implConnection == null || connection.implConnection.isolationLevel == 1) {
      SQLException tempSQLException = exceptions.createException(6009);
      throw tempSQLException;
    }
    else {
      checkNonNegative("DDBulkLoad.setBatchSize", batchSize);
      // checkNonNegative lets 0 through, so zero is rejected here separately with the same
      // message.
      if (batchSize == 0) {
        String[] parm = new String[1];
        parm[0] = "DDBulkLoad.setBatchSize";
        SQLException tempSQLException = exceptions.createExceptionWithArgsOnly(6002, parm);
        throw tempSQLException;
      }
      this.batchSize = batchSize;
    }
  }

  /**
   * Gets the start position for the import operation.
   *
   * @return The start position
   * @exception SQLException
   *              If an error occurs on a database access
   */
  @Override
  public long getStartPosition() throws SQLException {
    long tempStartPosition;

    if (connection == null || connection.implConnection == null || connection.implConnection.isolationLevel == 1) {
      SQLException tempSQLException = exceptions.createException(6009);
      throw tempSQLException;
    }
    else {
      tempStartPosition = startPosition;
    }
    return tempStartPosition;
  }

  /**
   * Sets the start position for the import operation.
   *
   * @param startPosition
   *          The start position
   * @exception SQLException
   *              If an error occurs on a database access
   */
  @Override
  public void setStartPosition(long startPosition) throws SQLException {
    if (connection == null || connection.implConnection == null || connection.implConnection.isolationLevel == 1) {
      SQLException tempSQLException = exceptions.createException(6009);
      throw tempSQLException;
    }
    else {
      checkNonNegative("DDBulkLoad.setStartPosition", startPosition);
      this.startPosition = startPosition;
    }
  }

  /**
   * Gets the number of rows to be imported or exported.
   *
   * @return The number of rows to be imported or exported
   * @exception SQLException
   *              If an error occurs on a database access
   */
  @Override
  public long getNumRows() throws SQLException {
    long tempNumRows;

    if (connection == null || connection.implConnection == null || connection.implConnection.isolationLevel == 1) {
      SQLException tempSQLException = exceptions.createException(6009);
      throw tempSQLException;
    }
    else {
      // Reverses the mapping done by setNumRows. getProperties, however, writes the raw field, so
      // "all rows" appears there as Long.MAX_VALUE.
      if (numRows == Long.MAX_VALUE) {
        tempNumRows = -1L;
      }
      else {
        tempNumRows = numRows;
      }
    }
    return tempNumRows;
  }

  /**
   * Sets the number of rows to be imported or exported.
   *
   * @param numRows
   *          The number of rows to be imported or exported
   *
   * @exception SQLException
   *              If an error occurs on a database access
   */
  @Override
  public void setNumRows(long numRows) throws SQLException {
    if (connection == null || connection.implConnection == null || connection.implConnection.isolationLevel == 1) {
      SQLException tempSQLException = exceptions.createException(6009);
      throw tempSQLException;
    }
    else {
      if (numRows == -1) {
        this.numRows = Long.MAX_VALUE;
      }
      else {
        checkNonNegative("DDBulkLoad.setNumRows", numRows);
        this.numRows = numRows;
      }
    }
  }

  /**
   * Gets the log file.
   *
   * @return The name of the Log File.
   * @exception SQLException
   *              If an error occurs on a database access
   */
  @Override
  public String getLogFile() throws SQLException {
    String tempLogFile;

    if (connection == null || connection.implConnection == null || connection.implConnection.isolationLevel == 1) {
      SQLException tempSQLException = exceptions.createException(6009);
      throw tempSQLException;
    }
    else {
      tempLogFile = logFile;
    }
    return tempLogFile;
  }

  /**
   * Sets the name of the log file.
   *
   * @param logFile
   *          The name of the Log File.
   *
   * @exception SQLException
   *              If an error occurs on a database access
   */
  @Override
  public void setLogFile(String logFile) throws SQLException {
    if (connection == null || connection.implConnection == null || connection.implConnection.isolationLevel == 1) {
      SQLException tempSQLException = exceptions.createException(6009);
      throw tempSQLException;
    }
    else {
      this.logFile = logFile;
    }
  }

  /**
   * Gets the name of the discard file.
   *
   * @return The name of the Discard File.
   * @exception SQLException
   *              If an error occurs on a database access
   */
  @Override
  public String getDiscardFile() throws SQLException {
    String tempDiscardFile;

    if (connection == null || connection.implConnection == null || connection.implConnection.isolationLevel == 1) {
      SQLException tempSQLException = exceptions.createException(6009);
      throw tempSQLException;
    }
    else {
      tempDiscardFile = discardFile;
    }
    return tempDiscardFile;
  }

  /**
   * Sets the name of the discard file.
   *
   * @param discardFile
   *          The name of the Discard File.
   *
   * @exception SQLException
   *              If an error occurs on a database access
   */
  @Override
  public void setDiscardFile(String discardFile) throws SQLException {
    if (connection == null || connection.implConnection == null || connection.implConnection.isolationLevel == 1) {
      SQLException tempSQLException = exceptions.createException(6009);
      throw tempSQLException;
    }
    else {
      this.discardFile = discardFile;
    }
  }

  /**
   * Gets the name of the xml configuration file.
   *
   * @return The name of the xml configuration File.
   * @exception SQLException
   *              If an error occurs on a database access
   */
  @Override
  public String getConfigFile() throws SQLException {
    String tempConfigFile;

    if (connection == null || connection.implConnection == null || connection.implConnection.isolationLevel == 1) {
      SQLException tempSQLException = exceptions.createException(6009);
      throw tempSQLException;
    }
    else {
      tempConfigFile = configFile;
    }
    return tempConfigFile;
  }

  /**
   * Sets the name of the xml configuration file.
   *
   * @param configFile
   *          The name of the xml configuration File.
   *
   * @exception SQLException
   *              If an error occurs on a database access
   */
  @Override
  public void setConfigFile(String configFile) throws SQLException {
    if (connection == null || connection.implConnection == null || connection.implConnection.isolationLevel == 1) {
      SQLException tempSQLException = exceptions.createException(6009);
      throw tempSQLException;
    }
    else {
      this.configFile = configFile;
    }
  }

  /**
   * Captures the current options of BulkLoad and returns them in a Properties object.
   *
   * @return Properties object containing a representation of the current options.
   * @exception SQLException
   *              If an error occurs on a database access
   */
  @Override
  public Properties getProperties() throws SQLException {
    if (connection == null || connection.implConnection == null || connection.implConnection.isolationLevel == 1) {
      SQLException tempSQLException = exceptions.createException(6009);
      throw tempSQLException;
    }
    else {
      Properties props = new Properties();
      if (tableName != null) {
        props.put("TableName", tableName);
      }
      if (codePage != null) {
        props.put("Codepage", codePage);
      }
      if (logFile != null) {
        props.put("LogFile", logFile);
      }
      if (discardFile != null) {
        props.put("DiscardFile", discardFile);
      }
      if (configFile != null) {
        props.put("ConfigFile", configFile);
      }
      props.put("Timeout", String.valueOf(timeout));
      props.put("StartPosition", String.valueOf(startPosition));
      props.put("NumRows", String.valueOf(numRows));
      props.put("BinaryThreshold", String.valueOf(binaryThreshold));
      props.put("CharacterThreshold", String.valueOf(characterThreshold));
      props.put("ErrorTolerance", String.valueOf(errorTolerance));
      props.put("WarningTolerance", String.valueOf(warningTolerance));
      props.put("ReadBufferSize", String.valueOf(readBufferSize));
      props.put("BatchSize", String.valueOf(batchSize));
      props.put("BulkLoadOptions", String.valueOf(bulkLoadOptions));
      props.put("BulkLoadFieldDelimiter", fieldDelimiter);
      props.put("BulkLoadRecordDelimiter", recordDelimiter);
      // Operation is reported only when the product name starts with "Salesforce".
      if (connection.getMetaData().getDatabaseProductName().startsWith("Salesforce")) {
        props.put("Operation", operation);
      }

      return props;
    }
  }

  /**
   * Sets options of BulkLoad from a Properties object.
   *
   * @param properties
   *          Properties holding the options to set
   * @exception SQLException
   *              If an error occurs on a database access
   */
  @Override
  public void setProperties(Properties properties) throws SQLException {
    if (connection == null || connection.implConnection == null || connection.implConnection.isolationLevel == 1) {
      SQLException tempSQLException = exceptions.createException(6009);
      throw tempSQLException;
    }
    else {
      if (properties != null) {
        Enumeration e = properties.propertyNames();
        String tempName = "";
        // Names are matched without regard to case, and unrecognised names are ignored. Numeric
        // values go through parseLong or parseInt, so a malformed number throws
        // NumberFormatException. The setter checks and unit scaling are bypassed except for the
        // delimiters.
        while (e.hasMoreElements()) {
          String name = (String) e.nextElement();
          String value = (String) properties.getProperty(name);
          if (name.equalsIgnoreCase("TableName")) {
            tableName = (String) value;
          }
          else if (name.equalsIgnoreCase("Codepage")) {
            codePage = (String) value;
          }
          else if (name.equalsIgnoreCase("Timeout")) {
            timeout = Long.parseLong((String) value);
          }
          else if (name.equalsIgnoreCase("LogFile")) {
            logFile = (String) value;
          }
          else if (name.equalsIgnoreCase("DiscardFile")) {
            discardFile = (String) value;
          }
          else if (name.equalsIgnoreCase("ConfigFile")) {
            configFile = (String) value;
          }
          else if (name.equalsIgnoreCase("StartPosition")) {
            startPosition = Long.parseLong((String) value);
          }
          else if (name.equalsIgnoreCase("NumRows")) {
            numRows = Long.parseLong((String) value);
          }
          else if (name.equalsIgnoreCase("BinaryThreshold")) {
            binaryThreshold = Long.parseLong((String) value);
          }
          else if (name.equalsIgnoreCase("CharacterThreshold")) {
            characterThreshold = Long.parseLong((String) value);
          }
          else if (name.equalsIgnoreCase("ErrorTolerance")) {
            errorTolerance = Long.parseLong((String) value);
          }
          else if (name.equalsIgnoreCase("warningTolerance")) {
            warningTolerance = Long.parseLong((String) value);
          }
          else if (name.equalsIgnoreCase("ReadBufferSize")) {
            readBufferSize = Long.parseLong((String) value);
          }
          else if (name.equalsIgnoreCase("BatchSize")) {
            batchSize = Long.parseLong((String) value);
          }
          else if (name.equalsIgnoreCase("BulkLoadOptions")) {
            bulkLoadOptions = Integer.parseInt((String) value);
          }
          else if (name.equalsIgnoreCase("Operation")) {
            operation = (String) value;
          }
          else if (name.equalsIgnoreCase("BulkLoadRecordDelimiter")) {
            this.setBulkLoadRecordDelimiter((String) value);
          }
          else if (name.equalsIgnoreCase("BulkLoadFieldDelimiter")) {
            this.setBulkLoadFieldDelimiter((String) value);
          }
          continue;
        }
      }
    }
  }

  /**
   * Imports data from a file into a table.
   *
   * @param file
   *          CSV to be imported
   * @return Number of inserted rows.
   * @exception SQLException
   *              If an error occurs on a database access
   */
  @Override
  public long load(File file) throws SQLException {
    XmlResultSet rs = null;
    long rowCount = 0;
    checkConnectionState();
    if (connection == null || connection.implConnection == null || connection.implConnection.isolationLevel == 1) {
      SQLException tempSQLException = exceptions.createException(6009);
      throw tempSQLException;
    }
    if (file == null)
    {
      SQLException tempSQLException = exceptions.createException(6169);
      throw tempSQLException;
    }
    else {
      // All of the load work holds the connection's monitor, so bulk operations and other code
      // that synchronizes on the same connection run one at a time.
      synchronized (this.connection) {
        try {
          rs = new XmlResultSet(this.connection, this.recordDelimiter, this.fieldDelimiter);
          rs.setXmlName(this.configFile);
          rs.setFile(file);
          rs.setBufferSize((int) this.readBufferSize);
          rs.setRowLimit(this.numRows);
          rs.setCodePage(this.codePage);
          rs.open();

          AbstractRowReader reader = AbstractRowReader.ofBatch(rs, connection.exceptions);
          reader.setStartPosition(this.startPosition);
          reader.setMaxRows(this.numRows);

          // One loader is created lazily and reused. It is reset before each later load so that
          // settings from an earlier run do not carry over.
          if (this.bulkLoader == null) {
            this.bulkLoader = connection.implConnection.createImplBulkLoad();
          }
          else {
            this.bulkLoader.reset();
          }

          bulkLoader.setTableName(this.tableName);
          bulkLoader.setBatchSize(this.batchSize);
          bulkLoader.setRowReader(reader);
          bulkLoader.setLogFile(this.logFile);
          bulkLoader.setDiscardFile(this.discardFile);
          bulkLoader.setErrorTolerance(this.errorTolerance);
          bulkLoader.setWarningTolerance(this.warningTolerance);
          bulkLoader.setWarnings(warnings);
          bulkLoader.setBulkLoadOptions(bulkLoadOptions);
          bulkLoader.setRowOffset(this.startPosition);
          bulkLoader.setDataFile(file);
          bulkLoader.setTimeout(this.timeout);
          bulkLoader.setOperation(this.operation);

          rowCount = bulkLoader.executeLoad();
        }
        finally {
          // The file reader is always closed, including when executeLoad throws. The loader is
          // kept for reuse.
          if (rs != null) {
            rs.close();
            rs = null;
          }
        }
      }
    }
    return rowCount;
  }

  /**
   * Imports data from a result set into a table.
   *
   * @param resultSet
   *          Result set to be imported
   * @return Number of inserted rows.
   * @exception SQLException
   *              If an error occurs on a database access
   */
  @Override
  public long load(ResultSet resultSet) throws SQLException {
    long rowCount;
    checkConnectionState();
    if (connection == null || connection.implConnection == null || connection.implConnection.isolationLevel == 1) {
      SQLException tempSQLException = exceptions.createException(6009);
      throw tempSQLException;
    }
    if (resultSet == null)
    {
      SQLException tempSQLException = exceptions.createException(6169);
      throw tempSQLException;
    }
    ResultSet rs = resultSet;
    // Unwraps up to two wrapper layers so that the connection check below sees the underlying
    // result set.
    if (rs instanceof SpyResultSet)
      rs = ((SpyResultSet) rs).resultSet;
    if (rs instanceof WrappedResultSet)
      rs = ((WrappedResultSet) rs).resultSet;
    // Loading from a result set of this same connection is refused
    if (rs instanceof BigQueryResultSet)
      if (((BigQueryResultSet) rs).connection == connection) {
        SQLException ex = exceptions.createException(6178);
        throw ex;
    }
    synchronized (connection) {

      // The row reader is built from the original resultSet, not the unwrapped rs.
      AbstractRowReader reader = AbstractRowReader.ofResultSet(resultSet, this.connection.exceptions);
      reader.setStartPosition(this.startPosition);
      reader.setMaxRows(this.numRows);

      if (this.bulkLoader == null) {
        this.bulkLoader = connection.implConnection.createImplBulkLoad();
      }
      else {
        this.bulkLoader.reset();
      }

      bulkLoader.setTableName(this.tableName);
      bulkLoader.setBatchSize(this.batchSize);
      bulkLoader.setRowReader(reader);
      bulkLoader.setLogFile(this.logFile);
      // A result set source has no rows to discard to a file, so the discard file is cleared here
      // even if one was set.
      bulkLoader.setDiscardFile(null);
      bulkLoader.setErrorTolerance(this.errorTolerance);
      bulkLoader.setWarningTolerance(this.warningTolerance);
      bulkLoader.setWarnings(warnings);
      bulkLoader.setRowOffset(this.startPosition);
      bulkLoader.setTimeout(this.timeout);
      bulkLoader.setBulkLoadOptions(bulkLoadOptions);
      bulkLoader.setOperation(this.operation);
      rowCount = bulkLoader.executeLoad();
    }
    return rowCount;
  }

  /**
   * Imports data from a file into a table.
   *
   * @param fileName
   *          Name of CSV to be imported
   * @return Number of inserted rows.
   * @exception SQLException
   *              If an error occurs on a database access
   */
  @Override
  public long load(String fileName) throws SQLException {
    return load(new File(fileName));
  }

  @Override
  public long export(String fileName) throws SQLException {
    return export(new File(fileName));
  }

  /**
   * Exports data from a result set to a file.
   *
   * @param resultSet
   *          Result set to be exported
   * @param file
   *          csv file that is to be exported to.
   * @return Number of exported rows.
   * @exception SQLException
   *              If an error occurs on a database access
   */
  @Override
  public long export(ResultSet resultSet, File file) throws SQLException {
    long rowCount;
    checkConnectionState();
    if (connection == null || connection.implConnection == null || connection.implConnection.isolationLevel == 1) {
      SQLException tempSQLException = exceptions.createException(6009);
      throw tempSQLException;
    }
    if (resultSet == null || file == null)
    {
      SQLException tempSQLException = exceptions.createException(6169);
      throw tempSQLException;
    }
    else {
      synchronized (this.connection) {
        AbstractRowReader reader = AbstractRowReader.ofResultSet(resultSet, this.connection.exceptions);
        BulkCsvWriter bulkCsvWriter = new BulkCsvWriter(recordDelimiter, fieldDelimiter);
        bulkCsvWriter.setBinaryThreshold(binaryThreshold);
        bulkCsvWriter.setCharacterThreshold(characterThreshold);
        bulkCsvWriter.setErrorTolerance(errorTolerance);
        bulkCsvWriter.setWarningTolerance(warningTolerance);
        bulkCsvWriter.setLogFileName(logFile);
        bulkCsvWriter.setEncoding(codePage);
        bulkCsvWriter.setContext(warnings);
        bulkCsvWriter.setDatabaseType(connection.getMetaData().getDatabaseProductName());
        rowCount = bulkCsvWriter.exportCsv(file.getAbsolutePath(), reader, LicenseCheck.getExportOptions());
      }
    }
    return rowCount;
  }

  /**
   * Export data from a table to a file.
   *
   * @param file
   *          csv file that is to be exported to.
   * @return Number of exported rows.
   * @exception SQLException
   *              If an error occurs on a database access
   */
  @Override
  public long export(File file) throws SQLException {
    long rowCount;
    checkConnectionState();
    if (connection == null || connection.implConnection == null || connection.implConnection.isolationLevel == 1) {
      SQLException tempSQLException = exceptions.createException(6009);
      throw tempSQLException;
    }
    if (file == null)
    {
      SQLException tempSQLException = exceptions.createException(6169);
      throw tempSQLException;
    }
    else {
      synchronized (this.connection) {
        BaseStatement stmt = null;
        ResultSet rs = null;
        try {
          // The table name is concatenated into the SQL as it stands. A null table name produces
          // "select * from  null".
          String query = "select * from  " + tableName;
          stmt = (BaseStatement) this.connection.createStatement();
          // A timeout of 0 means no query timeout. The value is cast to int for setQueryTimeout.
          if (timeout > 0) {
            stmt.setQueryTimeout(((int) timeout));
          }
          rs = stmt.executeQuery(query);
          rowCount = export(rs, file);
        }
        catch (SQLException ex) {
          String xopen = ex.getSQLState();
          // SQLState HYT00 marks a timeout. It is converted to this driver's timeout message, and
          // other errors are rethrown unchanged.
          if (xopen != null && xopen.equals("HYT00")) {
            // convert exception to timeout error
            SQLException tempSQLException = exceptions.createException(6161);
            throw tempSQLException;
          }
          else {
            throw ex;
          }
        }
        finally {
          if (rs != null) {
            rs.close();
          }
          if (stmt != null) {
            stmt.close();
          }
        }
      }
    }
    return rowCount;
  }

  /**
   * Validates Table data from config file.
   *
   * @return A Properties object consisting of warning/error messages.
   * @exception SQLException
   *              If an error occurs on a database access
   */
  @Override
  public Properties validateTableFromFile() throws SQLException {
    Properties result;

    checkConnectionState();
    if (this.connection == null || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
      SQLException tempSQLException = exceptions.createException(6009);
      throw tempSQLException;
    }
    synchronized (this.connection) {
      XmlResultSet configReader = null;
      BaseStatement stmt = null;
      BigQueryResultSet rs = null;
      // A fresh Properties object is made for each call. The message keys are "0", "1", ... in the
      // order the messages were found, because messageCount is reset below before the column loop.
      messages = new Properties();
      try {
        // This driver name is refused before any other check, so the table name and config file
        // are not examined for it.
        if (this.connection.driverName.equals("SForce")) {
          String[] parm = new String[1];
          parm[0] = "validateTableFromFile";
          SQLException tempSQLException = exceptions.createExceptionWithArgsOnly(6200, parm);
          throw tempSQLException;
        }
        if (tableName == null) {
          SQLException tempSQLException = exceptions.createException(6167);
          throw tempSQLException;
        }
        if (configFile == null) {
          String[] parm = new String[1];
          parm[0] = null;
          SQLException tempSQLException = exceptions.createExceptionWithArgsOnly(6181, parm);
          throw tempSQLException;
        }
        // A null config file and an empty one raise the same message 6181, with null or "" as its
        // argument.
        if (configFile.length() == 0) {
          String[] parm = new String[1];
          parm[0] = "";
          SQLException tempSQLException = exceptions.createExceptionWithArgsOnly(6181, parm);
          throw tempSQLException;
        }
        File fl = new File(configFile);
        if (! fl.exists()) {
          String[] parm = new String[1];
          parm[0] = configFile;
          SQLException tempSQLException = exceptions.createExceptionWithArgsOnly(6168, parm);
          throw tempSQLException;
        }
        String path = fl.getAbsolutePath();
        // Keeps the directory part, including the trailing separator, for parseFile. If the
        // absolute path has no separator, lastIndexOf returns -1 and the path becomes the empty
        // string.
        path = path.substring(0, path.lastIndexOf(File.separatorChar) + 1);

        configReader = new XmlResultSet(this.connection, this.recordDelimiter, this.fieldDelimiter);
        configReader.setXmlName(configFile);
        configReader.parseFile(path, configFile);

        int filecc = configReader.getFieldCount();
        if (filecc <= 0) {
          SQLException notsexc = new SQLException("No column information in configuration file.", "HY000");
          SQLException tempSQLException = exceptions.mapException(notsexc);
          throw tempSQLException;
        }

        // Query the table without rows to get its column information.
        String cquery = "SELECT * FROM " + tableName + " WHERE 0=1";
        stmt = (BaseStatement) this.connection.createStatement();
        rs = (BigQueryResultSet) stmt.executeQuery(cquery);

        ResultMeta rsMeta = (ResultMeta) rs.getMetaData();

        int filei = 1; // first file column without a table column
        messageCount = 0;

        // Walks every table column once. The table's column count bounds the loop, so a file with
        // fewer columns gets a "No data" note for each extra table column and is not validated
        // against them.
        for (int i = 1; i <= rsMeta.getColumnCount(); i++) { // 1-index for ResultSetMetaData
          // filei runs one ahead of i. After the loop it is the first file column that had no
          // table column to pair with, which is where the surplus report below starts.
          filei++;
          // Config columns are 0-based (i - 1) and table columns are 1-based, so i > filecc means
          // this table column has no file column.
          if (i > filecc) {
            String infoMessage = "No data for column " + String.valueOf(i);
            messages.put(Integer.toString(messageCount++), infoMessage);
            continue;
          }
          validateColumn(i, rsMeta, configReader);
        }
        // Reports file columns beyond the table's width. Example: with 5 file columns and 3 table
        // columns, filei ends at 4, so file columns 4 and 5 are reported.
        if (filecc > rsMeta.getColumnCount()) {
          for (int i = filei; i <= filecc; i++) {
            String infoMessage = "No table column for file column " + String.valueOf(i);
            messages.put(Integer.toString(messageCount++), infoMessage);
            continue;
          }
        }

      }
      finally {
        if (rs != null) {
          rs.close();
          rs = null;
        }
        if (stmt != null) {
          stmt.close();
          stmt = null;
        }
        if (configReader != null) {
          configReader.close();
          configReader = null;
        }
      }
      // The same Properties object that validateColumn filled is returned, so the caller receives
      // this instance directly.
      result = messages;
    }  // End :  synchronized (this.connection)
    return result;
  }

  /**
   * Validates the compatibility of column data and features for the specified column.
   * If incompatible, the appropriate error or warning message is added to
   * the Properties collection.
   *
   * @param i
   *          1-index for the column.
   * @param rsMeta
   *          A reference to the BigQuery ResultSetMetaData object.
   * @param configReader
   *          A reference to the configuration file object.
   * @exception SQLException
   *              If an error occurs on a database access
   */
  private void validateColumn(int i, ResultMeta rsMeta, XmlResultSet configReader)
          throws SQLException {
    if (this.connection == null || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
      SQLException tempSQLException = exceptions.createException(6009);
      throw tempSQLException;
    }
    int tableType = 0;
    int fileType = 0;
    int messageNum = 0; // Error or Warning message to log

    // Constants for messages
    final int STRING_LENGTH_TOO_BIG = 10000;
    final int STRING_MAYBE_DIFFERENT_CHARSETS = 10001;
    final int TRUNCATION = 10002;
    final int INCOMPATIBLE = 10003;
    final int OK = 10004;
    final int PRECISION_OVERFLOW = 10005;
    final int POSSIBLE_TRUNCATION = 10006;
    final int LOSS_OF_PRECISION = 10007;

    // *** CHECK 1: nullability ***
    if ((rsMeta.isNullable(i) == ResultSetMetaData.columnNoNulls) &&
        configReader.isNullable(i - 1)) {
      String infoMessage = "Column " + String.valueOf(i) +
                           " does not allow NULL, but source value may be NULL.";
      messages.put(Integer.toString(messageCount++), infoMessage);
    }

    tableType = rsMeta.getColumnType(i);
    fileType = configReader.getType(i - 1);

    // *** CHECKS 2-n: actual data ***
    checks:
    switch (tableType) {
    case Types.LONGNVARCHAR:
    case Types.NCHAR:
    case Types.NVARCHAR:
    case Types.NCLOB:
      switch (fileType) {
      case Types.LONGNVARCHAR:
      case Types.NCHAR:
      case Types.NVARCHAR:
      case Types.LONGVARCHAR:
      case Types.CHAR:
      case Types.VARCHAR:
      case Types.CLOB:
      case Types.NCLOB:
        // Only bounded kinds are compared by length. LONGNVARCHAR and NCLOB columns accept any
        // source length.
        if (tableType != Types.LONGNVARCHAR && tableType != Types.NCLOB &&
            configReader.getLength(i - 1) > rsMeta.getPrecision(i)) {
          messageNum = STRING_LENGTH_TOO_BIG;
          break;
        }
        return; // Compatible
      case Types.BIT:
      case Types.TINYINT:
      case Types.BIGINT:
      case Types.NUMERIC:
      case Types.DECIMAL:
      case Types.INTEGER:
      case Types.SMALLINT:
      case Types.FLOAT:
      case Types.REAL:
      case Types.DOUBLE:
        messageNum = INCOMPATIBLE;
        break;
      case Types.LONGVARBINARY:
      case Types.VARBINARY:
      case Types.BINARY:
      case Types.BLOB:
        messageNum = INCOMPATIBLE;
        break;
      case Types.DATE:
      case Types.TIME:
      case Types.TIMESTAMP:
        messageNum = INCOMPATIBLE;
        break;
      // An unknown file type leaves messageNum at 0. That matches no named constant, so the
      // logging code at the end reports it as an "Error: Data types incompatible".
      default:
        break;
      }
      break;

    // In the BIT, TINYINT, INTEGER and SMALLINT blocks, a plain inner "break" falls through to the
    // PRECISION_OVERFLOW assignment after the inner switch. "break checks" keeps the message
    // already set.
    case Types.BIT:
      switch (fileType) {
      case Types.BIT:
        return; // Compatible
      case Types.TINYINT:
      case Types.BIGINT:
      case Types.INTEGER:
      case Types.SMALLINT:
        break;
      case Types.NUMERIC:
      case Types.DECIMAL:
        if (configReader.getScale(i - 1) > 0) {
          messageNum = TRUNCATION;
          break checks;
        }
        break;
      case Types.FLOAT:
      case Types.REAL:
      case Types.DOUBLE:
        messageNum = TRUNCATION;
        break checks;
      default:
        break checks;
      }
      messageNum = PRECISION_OVERFLOW;
      break;

    case Types.TINYINT:
      switch (fileType) {
      case Types.BIT:
      case Types.TINYINT:
        return; // Compatible
      case Types.BIGINT:
      case Types.INTEGER:
      case Types.SMALLINT:
        break;
      case Types.NUMERIC:
      case Types.DECIMAL:
        // A decimal with at most 2 digits and scale 0 fits a TINYINT. A nonzero scale only risks
        // losing the fraction.
        if (configReader.getLength(i - 1) <= 2) {
          if (configReader.getScale(i - 1) == 0) {
            return; // Compatible
          }
          messageNum = POSSIBLE_TRUNCATION;
          break checks;
        }
        if (configReader.getScale(i - 1) > 0) {
          messageNum = TRUNCATION;
          break checks;
        }
        break;
      case Types.FLOAT:
      case Types.REAL:
      case Types.DOUBLE:
        messageNum = TRUNCATION;
        break checks;
      default:
        break checks;
      }
      messageNum = PRECISION_OVERFLOW;
      break;

    case Types.BIGINT:
      switch (fileType) {
      case Types.BIT:
      case Types.TINYINT:
      case Types.BIGINT:
      case Types.INTEGER:
      case Types.SMALLINT:
        return; // Compatible
      case Types.NUMERIC:
      case Types.DECIMAL:
        // Up to 18 digits with scale 0 fits a BIGINT. Larger decimals with scale 0 leave
        // messageNum at 0, which is logged as an error, because this block uses a plain break and
        // has no overflow fallback.
        if (configReader.getLength(i - 1) <= 18) {
          if (configReader.getScale(i - 1) == 0) {
            return; // Compatible
          }
          messageNum = POSSIBLE_TRUNCATION;
          break;
        }
        if (configReader.getScale(i - 1) > 0) {
          messageNum = TRUNCATION;
        }
        break;
      case Types.FLOAT:
      case Types.REAL:
      case Types.DOUBLE:
        messageNum = TRUNCATION;
        break;
      default:
        break;
      }
      break;

    case Types.LONGVARBINARY:
    case Types.VARBINARY:
    case Types.BINARY:
    case Types.BLOB:
      switch (fileType) {
      case Types.LONGVARBINARY:
      case Types.VARBINARY:
      case Types.BINARY:
      case Types.BLOB:
        if (tableType != Types.LONGVARBINARY && tableType != Types.BLOB &&
            configReader.getLength(i - 1) > rsMeta.getPrecision(i)) {
          messageNum = STRING_LENGTH_TOO_BIG;
          break;
        }
        return; // Compatible
      case Types.LONGVARCHAR:
      case Types.CHAR:
      case Types.VARCHAR:
      case Types.CLOB:
        messageNum = INCOMPATIBLE;
        break;
      default:
        break;
      }
      break;

    case Types.LONGVARCHAR:
    case Types.CHAR:
    case Types.VARCHAR:
    case Types.CLOB:
      switch (fileType) {
      case Types.LONGNVARCHAR:
      case Types.NCHAR:
      case Types.NVARCHAR:
      case Types.NCLOB:
        messageNum = STRING_MAYBE_DIFFERENT_CHARSETS;
        break;
      case Types.BIT:
      case Types.TINYINT:
      case Types.BIGINT:
      case Types.NUMERIC:
      case Types.DECIMAL:
      case Types.INTEGER:
      case Types.SMALLINT:
      case Types.FLOAT:
      case Types.REAL:
      case Types.DOUBLE:
        messageNum = INCOMPATIBLE;
        break;
      case Types.LONGVARBINARY:
      case Types.VARBINARY:
      case Types.BINARY:
      case Types.BLOB:
        messageNum = INCOMPATIBLE;
        break;
      case Types.LONGVARCHAR:
      case Types.CHAR:
      case Types.VARCHAR:
      case Types.CLOB:
        // A UTF-8 table column is assumed to accept any source code page. Otherwise a differing
        // source code page adds a detailed warning and checking continues on to the length test.
        if (!(rsMeta.getColumnCodePage(i).equalsIgnoreCase("UTF-8")) &&
            !(configReader.getSourceCodePage(i - 1).equalsIgnoreCase(rsMeta.getColumnCodePage(i)))) {
          String infoMessage = "Warning: Possible character set translation problems. Assigning [" +
                               configReader.getSourceCodePage(i - 1) +
                               "] to column " + String.valueOf(i) + " [" +
                               rsMeta.getColumnCodePage(i) + "].";
          messages.put(Integer.toString(messageCount++), infoMessage);
        }
        if (tableType != Types.LONGVARCHAR && tableType != Types.CLOB &&
            configReader.getLength(i - 1) > rsMeta.getPrecision(i)) {
          messageNum = STRING_LENGTH_TOO_BIG;
          break;
        }
        return; // Compatible
      case Types.DATE:
      case Types.TIME:
      case Types.TIMESTAMP:
        messageNum = INCOMPATIBLE;
        break;
      default:
        break;
      }
      break;

    case Types.NUMERIC:
    case Types.DECIMAL:
      // A column without precision and scale accepts any numeric source
      if (rsMeta.getPrecision(i) == 0 && rsMeta.getScale(i) == 0) {
        switch (fileType) {
        case Types.BIT:
        case Types.TINYINT:
        case Types.BIGINT:
        case Types.NUMERIC:
        case Types.DECIMAL:
        case Types.INTEGER:
        case Types.SMALLINT:
        case Types.FLOAT:
        case Types.REAL:
        case Types.DOUBLE:
        case Types.BOOLEAN:
          return; // Compatible
        default:
          break;
        }
      }
      switch (fileType) {
      case Types.BIT:
      case Types.TINYINT:
      case Types.BIGINT:
      case Types.INTEGER:
      case Types.SMALLINT:
      case Types.BOOLEAN:
        {
          // Number of integer digits the source type may need
          int requiredDigits = 0;
          switch (fileType) {
          case Types.BIT:
          case Types.BOOLEAN:
            requiredDigits = 1;
            break;
          case Types.TINYINT:
            requiredDigits = 3;
            break;
          case Types.BIGINT:
            requiredDigits = 19;
            break;
          case Types.INTEGER:
            requiredDigits = 10;
            break;
          case Types.SMALLINT:
            requiredDigits = 5;
            break;
          default:
            break;
          }
          // Integer digits available are precision minus scale. Example: DECIMAL(12,4) leaves 8
          // digits, which is fewer than the 10 needed by INTEGER, so an overflow is reported.
          if (rsMeta.getPrecision(i) - rsMeta.getScale(i) < requiredDigits) {
            messageNum = PRECISION_OVERFLOW;
            break;
          }
          return; // Compatible
        }
      case Types.NUMERIC:
      case Types.DECIMAL:
        // Compares integer digits first and then scale. Example: table (10,2) against file (9,3)
        // gives 8 >= 6 digits, so no overflow, but scale 2 < 3, so a loss of precision is
        // reported.
        if (rsMeta.getPrecision(i) - rsMeta.getScale(i) <
            configReader.getPrecision(i - 1) - configReader.getScale(i - 1)) {
          messageNum = PRECISION_OVERFLOW;
          break;
        }
        if (rsMeta.getScale(i) < configReader.getScale(i - 1)) {
          messageNum = LOSS_OF_PRECISION;
          break;
        }
        return; // Compatible
      case Types.FLOAT:
      case Types.DOUBLE:
        // Floating sources are accepted only when the column's type name is DECFLOAT.
        if (rsMeta.getColumnTypeName(i).compareTo("DECFLOAT") == 0) {
          return; // Compatible
        }
        messageNum = PRECISION_OVERFLOW;
        break;
      case Types.REAL:
        if (rsMeta.getPrecision(i) - rsMeta.getScale(i) < 39) {
          messageNum = PRECISION_OVERFLOW;
          break;
        }
        messageNum = LOSS_OF_PRECISION;
        break;
      default:
        break;
      }
      break;

    case Types.INTEGER:
      switch (fileType) {
      case Types.BIT:
      case Types.TINYINT:
      case Types.INTEGER:
      case Types.SMALLINT:
        return; // Compatible
      case Types.BIGINT:
        break;
      case Types.NUMERIC:
      case Types.DECIMAL:
        if (configReader.getLength(i - 1) <= 9) {
          if (configReader.getScale(i - 1) == 0) {
            return; // Compatible
          }
          messageNum = POSSIBLE_TRUNCATION;
          break checks;
        }
        if (configReader.getScale(i - 1) > 0) {
          messageNum = TRUNCATION;
          break checks;
        }
        break;
      case Types.FLOAT:
      case Types.REAL:
      case Types.DOUBLE:
        messageNum = TRUNCATION;
        break checks;
      default:
        break checks;
      }
      messageNum = PRECISION_OVERFLOW;
      break;

    case Types.SMALLINT:
      switch (fileType) {
      case Types.BIT:
      case Types.TINYINT:
      case Types.SMALLINT:
        return; // Compatible
      case Types.BIGINT:
      case Types.INTEGER:
        break;
      case Types.NUMERIC:
      case Types.DECIMAL:
        if (configReader.getLength(i - 1) <= 4) {
          if (configReader.getScale(i - 1) == 0) {
            return; // Compatible
          }
          messageNum = POSSIBLE_TRUNCATION;
          break checks;
        }
        if (configReader.getScale(i - 1) > 0) {
          messageNum = TRUNCATION;
          break checks;
        }
        break;
      case Types.FLOAT:
      case Types.REAL:
      case Types.DOUBLE:
        messageNum = TRUNCATION;
        break checks;
      default:
        break checks;
      }
      messageNum = PRECISION_OVERFLOW;
      break;

    case Types.FLOAT:
    case Types.DOUBLE:
      switch (fileType) {
      case Types.BIT:
      case Types.TINYINT:
      case Types.INTEGER:
      case Types.SMALLINT:
      case Types.FLOAT:
      case Types.REAL:
      case Types.DOUBLE:
        return; // Compatible
      case Types.BIGINT:
        messageNum = LOSS_OF_PRECISION;
        break;
      case Types.NUMERIC:
      case Types.DECIMAL:
        // 308 and 16 act as the limits for a double's decimal exponent and its significant digits.
        // Example: DECIMAL(20,2) passes the exponent test but has more than 16 digits, so a loss
        // of precision is reported.
        if (configReader.getPrecision(i - 1) - configReader.getScale(i - 1) >= 308) {
          messageNum = PRECISION_OVERFLOW;
          break;
        }
        if (configReader.getPrecision(i - 1) > 16) {
          messageNum = LOSS_OF_PRECISION;
          break;
        }
        return; // Compatible
      default:
        break;
      }
      break;

    case Types.REAL:
      switch (fileType) {
      case Types.BIT:
      case Types.TINYINT:
      case Types.SMALLINT:
      case Types.REAL:
        return; // Compatible
      case Types.BIGINT:
      case Types.INTEGER:
        messageNum = LOSS_OF_PRECISION;
        break;
      case Types.NUMERIC:
      case Types.DECIMAL:
        // The same rule for a single-precision column, using 38 digits of range and 7 significant
        // digits.
        if (configReader.getPrecision(i - 1) - configReader.getScale(i - 1) >= 38) {
          messageNum = PRECISION_OVERFLOW;
          break;
        }
        if (configReader.getPrecision(i - 1) > 7) {
          messageNum = LOSS_OF_PRECISION;
          break;
        }
        return; // Compatible
      case Types.FLOAT:
      case Types.DOUBLE:
        messageNum = PRECISION_OVERFLOW;
        break;
      default:
        break;
      }
      break;

    case Types.DATE:
      switch (fileType) {
      case Types.BIT:
      case Types.TINYINT:
      case Types.SMALLINT:
        messageNum = INCOMPATIBLE;
        break;
      case Types.BIGINT:
      case Types.INTEGER:
        messageNum = PRECISION_OVERFLOW;
        break;
      case Types.LONGVARCHAR:
      case Types.CHAR:
      case Types.VARCHAR:
      case Types.CLOB:
        messageNum = INCOMPATIBLE;
        break;
      case Types.NUMERIC:
      case Types.DECIMAL:
        if (configReader.getPrecision(i - 1) - configReader.getScale(i - 1) >= 9) {
          messageNum = PRECISION_OVERFLOW;
          break;
        }
        if (configReader.getScale(i - 1) > 0) {
          messageNum = LOSS_OF_PRECISION;
          break;
        }
        return; // Compatible
      case Types.FLOAT:
      case Types.REAL:
      case Types.DOUBLE:
        messageNum = PRECISION_OVERFLOW;
        break;
      case Types.DATE:
        return; // Compatible
      case Types.TIMESTAMP:
        messageNum = POSSIBLE_TRUNCATION;
        break;
      default:
        break;
      }
      break;

    case Types.TIME:
      switch (fileType) {
      case Types.BIT:
      case Types.TINYINT:
      case Types.SMALLINT:
        messageNum = PRECISION_OVERFLOW;
        break;
      case Types.BIGINT:
      case Types.INTEGER:
        messageNum = PRECISION_OVERFLOW;
        break;
      case Types.LONGVARCHAR:
      case Types.CHAR:
      case Types.VARCHAR:
      case Types.CLOB:
        messageNum = INCOMPATIBLE;
        break;
      case Types.NUMERIC:
      case Types.DECIMAL:
        // Only a decimal with no integer digits (precision equal to scale) is accepted for a TIME
        // column.
        if (configReader.getPrecision(i - 1) - configReader.getScale(i - 1) > 0) {
          messageNum = PRECISION_OVERFLOW;
          break;
        }
        return; // Compatible
      case Types.FLOAT:
      case Types.REAL:
      case Types.DOUBLE:
        messageNum = PRECISION_OVERFLOW;
        break;
      case Types.TIME:
        return; // Compatible
      case Types.TIMESTAMP:
        messageNum = POSSIBLE_TRUNCATION;
        break;
      default:
        break;
      }
      break;

    case Types.TIMESTAMP:
      switch (fileType) {
      case Types.BIT:
      case Types.TINYINT:
      case Types.SMALLINT:
        messageNum = INCOMPATIBLE;
        break checks;
      case Types.BIGINT:
      case Types.INTEGER:
        messageNum = PRECISION_OVERFLOW;
        break checks;
      case Types.LONGVARCHAR:
      case Types.CHAR:
      case Types.VARCHAR:
      case Types.CLOB:
        messageNum = INCOMPATIBLE;
        break checks;
      case Types.NUMERIC:
      case Types.DECIMAL:
        // NUMERIC and DECIMAL, and a TIMESTAMP whose scale is greater than the column's, leave the
        // inner switch and reach the integer-digit test below.
        break;
      case Types.FLOAT:
      case Types.REAL:
      case Types.DOUBLE:
        messageNum = PRECISION_OVERFLOW;
        break checks;
      case Types.DATE:
      case Types.TIME:
        return; // Compatible
      case Types.TIMESTAMP:
        if (configReader.getScale(i - 1) <= rsMeta.getScale(i)) {
          return; // Compatible
        }
        break;
      default:
        break checks;
      }
      // Allows at most 8 integer digits. Example: a precision of 14 with scale 6 leaves 8, which
      // is compatible.
      if (configReader.getPrecision(i - 1) - configReader.getScale(i - 1) >= 9) {
        messageNum = PRECISION_OVERFLOW;
        break;
      }
      return; // Compatible

    default:
      break;
    } // end switch for table columns

    // Log warning/error message
    if (messageNum == TRUNCATION) {
      String infoMessage = "Warning: Fractional truncation possible. Assigning to column " +
                           String.valueOf(i);
      messages.put(Integer.toString(messageCount++), infoMessage);
      infoMessage = "Warning: Possible overflow. Assigning to column " +
                    String.valueOf(i);
      messages.put(Integer.toString(messageCount++), infoMessage);
    }
    else if (messageNum == STRING_LENGTH_TOO_BIG) {
      String infoMessage = "Warning: Possible string truncation. Assigning to column " +
                           String.valueOf(i);
      messages.put(Integer.toString(messageCount++), infoMessage);
    }
    else if (messageNum == STRING_MAYBE_DIFFERENT_CHARSETS) {
      String infoMessage =
              "Warning: Possible character set translation problems. Assigning to column " +
              String.valueOf(i);
      messages.put(Integer.toString(messageCount++), infoMessage);
    }
    else if (messageNum == INCOMPATIBLE) {
      String infoMessage = "Warning: Data type conversion. Assigning to column " +
                           String.valueOf(i);
      messages.put(Integer.toString(messageCount++), infoMessage);
    }
    else if (messageNum == OK) { // Compatible
    }
    else if (messageNum == POSSIBLE_TRUNCATION) {
      String infoMessage = "Warning: Fractional truncation possible. Assigning to column " +
                           String.valueOf(i);
      messages.put(Integer.toString(messageCount++), infoMessage);
    }
    else if (messageNum == PRECISION_OVERFLOW) {
      String infoMessage = "Warning: Possible overflow. Assigning to column " +
                           String.valueOf(i);
      messages.put(Integer.toString(messageCount++), infoMessage);
    }
    else if (messageNum == LOSS_OF_PRECISION) {
      String infoMessage = "Warning: Possible loss of precision. Assigning to column " +
                           String.valueOf(i);
      messages.put(Integer.toString(messageCount++), infoMessage);
    }
    else {
      String infoMessage =
              "Error: Data types incompatible.. Assigning type [" + fileType +
              "] to column " + String.valueOf(i) + " of type [" + tableType + "]";
      messages.put(Integer.toString(messageCount++), infoMessage);
    }
  }

  /**
   * Check that a long value is non-negative.
   *
   * @param param
   *          Name of the function whose parameter is validated.
   * @param value
   *          Function parameter value to validate.
   * @exception SQLException
   *              If the value is negative
   */
  final void checkNonNegative(String param, long value) throws SQLException {
    if (value < 0) {
      String parm[] = new String[1];
      parm[0] = param;
      SQLException sqlex = exceptions.createExceptionWithArgsOnly(6002, parm);
      throw sqlex;
    } // end if
    return;
  }

  /**
   * Gets the warnings collected by this bulk load.
   *
   * @return The collected warnings.
   * @exception SQLException
   *              If an error occurs on a database access
   */
  @Override
  public SQLWarning getWarnings() throws SQLException {
    SQLWarning tempSQLWarning;
    if (connection == null || connection.implConnection == null || connection.implConnection.isolationLevel == 1) {
      SQLException tempSQLException = exceptions.createException(6009);
      throw tempSQLException;
    }
    else {
      tempSQLWarning = warnings.getWarnings();
    }
    return tempSQLWarning;
  }

  /**
   * Removes all the warning messages.
   *
   * @exception SQLException
   *              If an error occurs on a database access
   */
  @Override
  public void clearWarnings() throws SQLException {
    if (connection == null || connection.implConnection == null || connection.implConnection.isolationLevel == 1) {
      SQLException tempSQLException = exceptions.createException(6009);
      throw tempSQLException;
    }
    else {
      warnings.clear();
    }
  }

  /**
   * Check that the connection is open and may be used for bulk operations.
   *
   * @exception SQLException
   *              If an error occurs on a database access
   */
  private void checkConnectionState() throws SQLException {
    if (this.connection == null || this.connection.implConnection == null || this.connection.implConnection.isolationLevel == 1) {
      SQLException tempSQLException = exceptions.createException(6009);
      throw tempSQLException;
    }
    // When the connection is marked as having an expired license, the expiry check is used.
    // Otherwise general license validity is checked. Each path uses its own message.
    if (connection.licenseExpired) {
      if (LicenseCheck.isExpired(this.connection)) {
        SQLException tempSQLException = exceptions.createException(6171);
        throw tempSQLException;
      }
    }
    else {
      if (!LicenseCheck.isValid()) {
        SQLException tempSQLException = exceptions.createException(6172);
        throw tempSQLException;
      }
    }
  }

  @Override
  public void setBulkLoadRecordDelimiter(String recordDelimiter) throws SQLException {
    // Delimiters may not be empty, begin with '"' or '{', or be a prefix of the other delimiter.
    if (recordDelimiter == null) {
      // Null resets the delimiter to its default without the prefix check against the field
      // delimiter.
      this.recordDelimiter = BulkCsvWriter.DEFAULT_RECORD_DELIMITER;
    }
    else {
      // The value is trimmed first, so whitespace-only input counts as empty and is rejected.
      recordDelimiter = recordDelimiter.trim();
      if (recordDelimiter.length() == 0) {
        String parms[] = { "", "bulkLoadRecordDelimiter" };
        BaseMessages msgs = new BaseMessages();
        String message = msgs.getMessage(6193, parms, false);
        throw new SQLException(message);
      }
      char firstChar = recordDelimiter.charAt(0);
      if (firstChar == '"' || firstChar == '{') {
        String parms[] = { Character.toString(firstChar), "bulkLoadRecordDelimiter" };
        BaseMessages msgs = new BaseMessages();
        String message = msgs.getMessage(6193, parms, false);
        throw new SQLException(message);
      }
      else {
        // Neither delimiter may be a prefix of the other. If one were, a parser could not tell at
        // the first character which delimiter it had reached. The check compares against the
        // current value of the other delimiter, so the order in which the two delimiters are set
        // matters.
        if (recordDelimiter.startsWith(this.fieldDelimiter)) {
          String parms[] = { recordDelimiter, "bulkLoadRecordDelimiter" };
          SQLException tempSQLException = exceptions.createExceptionWithArgsOnly(6193, parms);
          throw tempSQLException;
        }
        if (this.fieldDelimiter.startsWith(recordDelimiter)) {
          String parms[] = { this.fieldDelimiter, "bulkLoadFieldDelimiter" };
          SQLException tempSQLException = exceptions.createExceptionWithArgsOnly(6193, parms);
          throw tempSQLException;
        }
        this.recordDelimiter = recordDelimiter;
      }
    }
  }

  @Override
  public String getBulkLoadRecordDelimiter() {
    return this.recordDelimiter;
  }

  @Override
  public void setBulkLoadFieldDelimiter(String fieldDelimiter) throws SQLException {
    // Delimiters may not be empty, begin with '"' or '{', or be a prefix of the other delimiter.
    if (fieldDelimiter == null) {
      // Null resets the delimiter to its default without the prefix check against the record
      // delimiter.
      this.fieldDelimiter = BulkCsvWriter.DEFAULT_FIELD_DELIMITER;
    }
    else {
      fieldDelimiter = fieldDelimiter.trim();
      if (fieldDelimiter.length() == 0) {
        String parms[] = { "", "bulkLoadFieldDelimiter" };
        BaseMessages msgs = new BaseMessages();
        String message = msgs.getMessage(6193, parms, false);
        throw new SQLException(message);
      }
      char firstChar = fieldDelimiter.charAt(0);
      if (firstChar == '"' || firstChar == '{') {
        String parms[] = { Character.toString(firstChar), "bulkLoadFieldDelimiter" };
        BaseMessages msgs = new BaseMessages();
        String message = msgs.getMessage(6193, parms, false);
        throw new SQLException(message);
      }
      else {
        if (fieldDelimiter.startsWith(this.recordDelimiter)) {
          String parms[] = { fieldDelimiter, "bulkLoadFieldDelimiter" };
          SQLException tempSQLException = exceptions.createExceptionWithArgsOnly(6193, parms);
          throw tempSQLException;
        }
        if (this.recordDelimiter.startsWith(fieldDelimiter)) {
          String parms[] = { this.recordDelimiter, "bulkLoadRecordDelimiter" };
          SQLException tempSQLException = exceptions.createExceptionWithArgsOnly(6193, parms);
          throw tempSQLException;
        }
        this.fieldDelimiter = fieldDelimiter;
      }
    }
  }

  @Override
  public String getBulkLoadFieldDelimiter() {
    return this.fieldDelimiter;
  }
}
