/*
 * Contract for a bulk load and export object built from a connection. It has get and set pairs for
 * settings such as timeout, table name, thresholds, error and warning tolerances, code page,
 * buffer and batch sizes, row range, log, discard and config files, delimiters and a Properties
 * bundle. Apart from close, every method declares SQLException.
 */
package com.ibm.fluidquery.jdbc.extensions;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Properties;

public abstract interface DDBulkLoad
{
  public static final String footprint = "$Revision$";

  public abstract void close();

  public abstract long getTimeout()
    throws SQLException;

  public abstract void setTimeout(long timeout)
    throws SQLException;

  public abstract String getTableName()
    throws SQLException;

  public abstract void setTableName(String tableName)
    throws SQLException;

  public abstract long getCharacterThreshold()
    throws SQLException;

  public abstract void setCharacterThreshold(long threshold)
    throws SQLException;

  public abstract long getBinaryThreshold()
    throws SQLException;

  public abstract void setBinaryThreshold(long threshold)
    throws SQLException;

  public abstract long getErrorTolerance()
    throws SQLException;

  public abstract void setErrorTolerance(long tolerance)
    throws SQLException;

  public abstract long getWarningTolerance()
    throws SQLException;

  public abstract void setWarningTolerance(long tolerance)
    throws SQLException;

  public abstract String getCodePage()
    throws SQLException;

  public abstract void setCodePage(String codePage)
    throws SQLException;

  public abstract long getReadBufferSize()
    throws SQLException;

  public abstract void setReadBufferSize(long size)
    throws SQLException;

  public abstract long getBatchSize()
    throws SQLException;

  public abstract void setBatchSize(long size)
    throws SQLException;

  public abstract long getStartPosition()
    throws SQLException;

  public abstract void setStartPosition(long position)
    throws SQLException;

  public abstract long getNumRows()
    throws SQLException;

  public abstract void setNumRows(long numRows)
    throws SQLException;

  public abstract String getLogFile()
    throws SQLException;

  public abstract void setLogFile(String logFile)
    throws SQLException;

  public abstract String getDiscardFile()
    throws SQLException;

  public abstract void setDiscardFile(String discardFile)
    throws SQLException;

  public abstract String getConfigFile()
    throws SQLException;

  public abstract void setConfigFile(String configFile)
    throws SQLException;

  public abstract Properties getProperties()
    throws SQLException;

  public abstract void setProperties(Properties properties)
    throws SQLException;

  /**
   * The three load overloads take a file name, a File or a ResultSet as the source, and each
   * returns a long.
   */
  public abstract long load(String fileName)
    throws SQLException;

  public abstract long load(File file)
    throws SQLException;

  public abstract long load(ResultSet resultSet)
    throws SQLException;

  /**
   * The export overloads take a file name, a File, or a ResultSet paired with a target File.
   */
  public abstract long export(String fileName)
    throws SQLException;

  public abstract long export(ResultSet resultSet, File file)
    throws SQLException;

  public abstract long export(File file)
    throws SQLException;

  /**
   * Returns its findings as Properties instead of throwing for each mismatch.
   */
  public abstract Properties validateTableFromFile()
    throws SQLException;

  /**
   * Warnings are kept as a SQLWarning chain that clearWarnings empties.
   */
  public abstract SQLWarning getWarnings()
    throws SQLException;

  public abstract void clearWarnings()
    throws SQLException;

  public abstract void setBulkLoadFieldDelimiter(String delimiter)
    throws SQLException;

  public abstract String getBulkLoadFieldDelimiter()
    throws SQLException;

  public abstract void setBulkLoadRecordDelimiter(String delimiter)
    throws SQLException;

  public abstract String getBulkLoadRecordDelimiter()
    throws SQLException;
}
