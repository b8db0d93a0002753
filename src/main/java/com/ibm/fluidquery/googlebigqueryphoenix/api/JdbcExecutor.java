/*
 * Serves catalog metadata, SQL execution, batches and transactions by delegating to a plain JDBC
 * Connection held in jdbcConnection, which nothing here assigns and which every call dereferences.
 * Each metadata method hands its DatabaseMetaData ResultSet to readResultSet, which copies all
 * rows into a RowBuffer shaped by a numbered column-definition set, while describeColumns builds
 * the matching metadata. prepareSql stores a PreparedStatement on the StatementHandle, and
 * executePassthruSql and executeBatchSql then use that statement; without one, executePassthruSql
 * runs the raw text on a new Statement. Driver SQLExceptions leave the execution and transaction
 * methods as unchecked exceptions built by SqlErrors.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api;

import com.ibm.fluidquery.googlebigqueryphoenix.api.io.ConnectionContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.ExecutionHandle;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.StatementHandle;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaDatabase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties2;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.QueryClause;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.ColumnInfo;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.Connection2;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.RowBuffer;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.RowCursor;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.Result;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.ResultMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.SqlDataType;
import com.ibm.fluidquery.googlebigqueryutil.annotation.Metadata;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseDatabaseMetaData;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ParameterMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public abstract class JdbcExecutor extends RequestContext {

  /**
   * Not assigned in this class; it must be set before any method runs, since every metadata,
   * execution and transaction method dereferences it.
   */
  protected Connection jdbcConnection;
  /**
   * When false, rows read with definition set 5 get INTEGER -1 in output columns 4 to 6 (1-based),
   * and the driver's columns shift past them; when true, rows are copied unchanged.
   */
  protected boolean proceduresFlag=true;

  public JdbcExecutor(AbstractSqlDriver driver, ConnectionContext context,
      ConnectionProperties2 props, ConnectionProperties2 other, MetaDatabase metaDatabase) {
    super(driver,context, props, other, metaDatabase);
  }

  @Override
  public String toSqlText(QueryClause query) throws PhoenixException {
    return null;
  }

  /**
   * Returns a fresh StatementHandle on each call; the prepared statement and open ResultSet of
   * later calls live on it, not on this executor.
   */
  @Override
  public ExecutionHandle newHandle(String saveName) {
    return new StatementHandle(saveName);
  }

  @Override
  public Result getCatalogs() throws SQLException {
    // The second argument selects the column-definition set from BaseDatabaseMetaData; the output
    // column count, labels and types follow that set, not the driver's ResultSet.
    Result result = readResultSet(jdbcConnection.getMetaData().getCatalogs(), 8);
    return result;
  }

  @Override
  public Result getSchemas(String catalog, String schemaFilter) throws SQLException {
    ResultSet rs = jdbcConnection.getMetaData().getSchemas(catalog, schemaFilter);
    Result result = readResultSet(rs, 15);
    return result;
  }

  @Override
  public Result getTableTypes() throws SQLException {
    Result result = readResultSet(jdbcConnection.getMetaData().getTableTypes(), 4);
    return result;
  }

  @Override
  public Result getTypeInfo() throws SQLException {
    Result result = readResultSet(jdbcConnection.getMetaData().getTypeInfo(), 3);
    return result;
  }

  @Override
  public Result getTablesByPattern(String catalogFilter, String schemaFilter, String tableFilter, String[] table_types)
      throws SQLException {
    Result result = readResultSet(jdbcConnection.getMetaData().getTables(catalogFilter, schemaFilter, tableFilter, table_types),
        1);
    return result;
  }

  @Override
  public Result getColumns(String catalogFilter, String schemaFilter, String tableFilter, String columnFilter)
      throws SQLException {
    Result result = readResultSet(jdbcConnection.getMetaData().getColumns(catalogFilter, schemaFilter, tableFilter, columnFilter),
        2);
    return result;
  }

  @Override
  public Result getColumnPrivileges(String catalog, String schema, String table, String columnFilter)
      throws SQLException {
    Result result = readResultSet(jdbcConnection.getMetaData().getColumnPrivileges(catalog, schema, table, columnFilter),
        9);
    return result;
  }

  @Override
  public Result getTablePrivileges(String catalog, String schemaFilter, String tableFilter)
      throws SQLException {
    Result result = readResultSet(jdbcConnection.getMetaData().getTablePrivileges(catalog, schemaFilter, tableFilter),
        16);
    return result;
  }

  @Override
  public Result getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
    Result result = readResultSet(jdbcConnection.getMetaData().getPrimaryKeys(catalog, schema, table),
        14);
    return result;
  }

  @Override
  public Result getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate)
      throws SQLException {
    Result result = readResultSet(jdbcConnection.getMetaData().getIndexInfo(catalog, schema, table, unique, approximate),
        13);
    return result;
  }

  @Override
  public Result getImportedKeys(String catalog, String schema, String table) throws SQLException {
    Result result = readResultSet(jdbcConnection.getMetaData().getImportedKeys(catalog, schema, table),
        12);
    return result;
  }

  @Override
  public Result getExportedKeys(String catalog, String schema, String table) throws SQLException {
    Result result = readResultSet(jdbcConnection.getMetaData().getExportedKeys(catalog, schema, table),
        11);
    return result;
  }

  @Override
  public Result getCrossReference(String parentCatalog, String parentSchema, String parentTable,
      String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
    Result result = readResultSet(jdbcConnection.getMetaData().getCrossReference(parentCatalog, parentSchema, parentTable,
        foreignCatalog, foreignSchema, foreignTable), 10);
    return result;
  }

  @Override
  public Result getFunctions(String catalog, String schemaFilter, String functionFilter)
      throws SQLException {
    Result result = readResultSet(jdbcConnection.getMetaData().getFunctions(catalog, schemaFilter, functionFilter),
        23);
    return result;
  }

  @Override
  public Result getFunctionColumns(String catalog, String schemaFilter, String functionFilter, String columnFilter)
      throws SQLException {
    Result result = readResultSet(jdbcConnection.getMetaData().getFunctionColumns(catalog, schemaFilter, functionFilter,
        columnFilter), 24);
    return result;
  }

  @Override
  public Result getProcedures(String catalog, String schemaFilter, String procedureFilter)
      throws SQLException {
    Result result = readResultSet(jdbcConnection.getMetaData().getProcedures(catalog, schemaFilter, procedureFilter),
        5);
    return result;
  }

  @Override
  public Result getProcedureColumns(String catalog, String schemaFilter, String procedureFilter,
      String columnFilter) throws SQLException {
    Result result = readResultSet(jdbcConnection.getMetaData().getProcedureColumns(catalog, schemaFilter, procedureFilter,
        columnFilter), 6);
    return result;
  }

  @Override
  public Result getBestRowIdentifier(String catalogFilter, String schemaFilter, String table,
      int scopeFilter, boolean nullable) throws SQLException {
    ResultSet rs = null;
    DatabaseMetaData metaData = jdbcConnection.getMetaData();
    // Only a failure of the driver call itself is turned into Result.EMPTY; errors while reading
    // the rows still propagate from readResultSet.
    try {
      rs = metaData.getBestRowIdentifier(catalogFilter, schemaFilter, table, scopeFilter, nullable);
    } catch (SQLException e) {
      return Result.EMPTY;
    }

    Result result = readResultSet(rs, 7);
    return result;
  }

  @Override
  public Result getVersionColumns(String catalogFilter, String schemaFilter, String table)
      throws SQLException {
    Result result = readResultSet(jdbcConnection.getMetaData().getVersionColumns(catalogFilter, schemaFilter, table),
        18);
    return result;
  }

  /**
   * Materializes the whole ResultSet: every row becomes an Object array as wide as the definition
   * set, filled in order, and the ResultSet is closed after the last row.
   */
  private Result readResultSet(ResultSet resultSet, int length) throws SQLException {
    RowBuffer rowBuffer=new RowBuffer();
    Result result = Result.newDataResult(rowBuffer);
    ResultSetMetaData metaData = resultSet.getMetaData();
    result.metadata = describeColumns(metaData, length);
    int columnCount = metaData.getColumnCount();
    int aciTbleValueCount = result.metadata.getColumnCount();
    // The loop always runs to the definition width, so driver columns beyond it are never read.
    if (columnCount != aciTbleValueCount) {
      columnCount = aciTbleValueCount;
    }
    while (resultSet.next()) {
      Object[] values = new Object[aciTbleValueCount];
      // x counts the driver columns consumed, separately from output index i. Example with set 5
      // and proceduresFlag false: i 0 to 2 read driver columns 1 to 3, i 3 to 5 get -1 while x
      // stays 3, and i 6 reads driver column 4.
      int x = 0;
      for (int i = 0; i < columnCount; i++) {
        // procedure rows without the reserved columns get -1 placeholders there
        if(length == 5 && !proceduresFlag && i > 2 && i < 6) {
          values[i] = StatementHandle.convertValue(-1, SqlDataType.INTEGER);
        }else {
          // The value is passed with the output column's type from describeColumns, so the
          // placeholder shifting here must stay in step with that method.
          values[i] = StatementHandle.convertValue(resultSet.getObject(x + 1), result.metadata.types[i]);
          x++;
        }
      }
      rowBuffer.addRow(values);
    }
    // Closed only after every row is copied, since the returned Result no longer needs the driver
    // cursor.
    resultSet.close();

    return result;
  }

  /**
   * Builds metadata sized to the definition set; each non-placeholder column takes catalog,
   * schema, table, name, label and type from the driver's metadata at index x.
   */
  private ResultMetadata describeColumns(ResultSetMetaData metaData, int meta)
      throws SQLException {
    com.ibm.fluidquery.jdbc.googlebigquerybase.BaseDatabaseMetaData.ColumnDef[] columnDefs = BaseDatabaseMetaData
        .getColumnDefs(meta);
    int length = columnDefs.length;
    ResultMetadata result = ResultMetadata.newResultMetadata(length);
    int x = 1;
    for (int i = 1; i <= length; i++) {
      // This is the same placeholder range as in readResultSet, written 1-based here: i 4 to 6
      // matches i 3 to 5 there.
      if(meta == 5 && !proceduresFlag && i > 3 && i < 7) {
        // A placeholder reuses the previous driver column's catalog, schema and table, takes its
        // name and label from the definition, and is typed INTEGER.
        result.columns[i - 1] = new ColumnInfo(metaData.getCatalogName(x - 1), metaData.getSchemaName(x - 1),
            metaData.getTableName(x - 1), columnDefs[i - 1].getName());
        result.labels[i - 1] = columnDefs[i - 1].getName();
        result.types[i - 1] = SqlDataType.INTEGER;
        // Undoes the x++ below so that the next real column reads the same driver index; with
        // three placeholders, i 7 reads driver column 4.
        x--;
      }else {
        result.columns[i - 1] = new ColumnInfo(metaData.getCatalogName(x), metaData.getSchemaName(x),
            metaData.getTableName(x), metaData.getColumnName(x));
        result.labels[i - 1] = metaData.getColumnLabel(x);
        // The JDBC type code is mapped to an internal code by mapSqlType, then combined with the
        // driver's precision and scale.
        result.types[i - 1] = SqlDataType.getDataType(mapSqlType(metaData.getColumnType(x), metaData.getPrecision(x)),
            metaData.getPrecision(x), metaData.getScale(x));
      }
      x++;
    }
    return result;
  }

  @Metadata(author="jdeveloper", description = "2021-04-05", label="89:passthru-sql")
  @Override
  public Result executePassthruSql(Connection2 connection, ExecutionHandle handle, String query) {
    StatementHandle statementHandle =  (StatementHandle) handle;
    Result result = new Result(34);
    ResultSet rs = null;
    try {
      //In case of prepared statement, take care of parameters
      if(statementHandle.preparedStatement != null) {
        // Parameters are bound only when the prepared statement declares some; each connection
        // value goes to JDBC position i + 1.
        int n = statementHandle.preparedStatement.getParameterMetaData().getParameterCount();
        if(n !=0) {
          Object[] args = ((connection == null) ? null : connection.parameters.getValues());
          for(int i = 0; i < args.length; i++) {
            statementHandle.preparedStatement.setObject(i + 1, args[i]);
          }
        }
        statementHandle.preparedStatement.execute();
        rs = statementHandle.preparedStatement.getResultSet();

        // Either no ResultSet or a positive update count yields an update-count result instead of
        // row metadata.
        if(rs == null || statementHandle.preparedStatement.getUpdateCount() > 0) {
          return updateCountResult(statementHandle.preparedStatement.getUpdateCount());
        }

      }else {
        // Without a prepared statement, the raw text runs on a new Statement; execute returns
        // false when the first result is an update count.
        Statement stmt = this.jdbcConnection.createStatement();
        if(!stmt.execute(query)) {
          return updateCountResult(stmt.getUpdateCount());
        }
        rs = stmt.getResultSet();
      }

      // The ResultSet stays on the handle, still open; only its metadata is described here.
      result.mode = 3;
      result.metadata = describeResult(rs.getMetaData());
      statementHandle.resultSet = rs;

    }catch(SQLException e) {
      // Carries the driver's message, SQLState and vendor code, and is thrown unchecked because
      // the method declares no exceptions.
      PhoenixException e2 = SqlErrors.create(e.getMessage(), e.getSQLState(), e.getErrorCode());
      throw e2;
    }
    return result;
  }

  /**
   * Maps an update count to a Result: zero or negative adds NO_ROWS_AFFECTED and returns
   * Result.EMPTY, one returns Result.ONE_ROW_UPDATED, and larger counts are clamped to int, e.g.
   * 3000000000 becomes 2147483647.
   */
  private Result updateCountResult(long n) {
    Result result;
    if(n <= 0) {
      addWarning(ProtocolException.NO_ROWS_AFFECTED);
      result = Result.EMPTY;
    }else if(n == 1) {
      result = Result.ONE_ROW_UPDATED;
    }else {
      result = new Result(1, (int)Math.min(n, Integer.MAX_VALUE));
    }
    // Every outcome, including the shared constants, gets zero-column metadata.
    result.metadata = ResultMetadata.newResultMetadata(0);

    return result;
  }

  /**
   * Describes each driver column in order, mapping 1-based JDBC indexes to 0-based slots; unlike
   * describeColumns, it also records nullability and searchability.
   */
  private ResultMetadata describeResult(ResultSetMetaData metadata) throws SQLException {
    int columnCount = metadata.getColumnCount();
    ResultMetadata result = ResultMetadata.newResultMetadata(columnCount);
    for(int i = 1; i <= columnCount; i++) {
      result.columns[i - 1] = new ColumnInfo(
          metadata.getCatalogName(i),
          metadata.getSchemaName(i),
          metadata.getTableName(i),
          metadata.getColumnName(i));
      result.labels[i-1] = metadata.getColumnLabel(i);
      result.types[i-1] = SqlDataType.getDataType(mapSqlType(metadata.getColumnType(i), metadata.getPrecision(i)),
          metadata.getPrecision(i), metadata.getScale(i));
      // Only columnNullable counts as nullable; columnNullableUnknown is recorded as not nullable.
      result.columns[i-1].setNullable((metadata.isNullable(i) == ResultSetMetaData.columnNullable));
      result.columns[i-1].setSearchable(metadata.isSearchable(i));
    }
    return result;
  }


  @Override
  public Result prepareSql(Connection2 connection, ExecutionHandle handle, String query) {
    // Prepares the text once and keeps the PreparedStatement on the handle, where
    // executePassthruSql and executeBatchSql later use it; the returned Result has an empty
    // RowBuffer and carries column and parameter metadata.
    StatementHandle statementHandle = (StatementHandle)handle;
    Result result = Result.newDataResult(new RowBuffer());

    try {
      statementHandle.preparedStatement = jdbcConnection.prepareStatement(query);
      result.mode = 3;
      result.metadata = describeResult(statementHandle.preparedStatement.getMetaData());
      result.parameterMetadata = describeParameters(statementHandle.preparedStatement.getParameterMetaData());
    }catch(SQLException e) {
      PhoenixException e2 = SqlErrors.create(e.getMessage(), e.getSQLState(), e.getErrorCode());
      throw e2;
    }
    return result;
  }

  /**
   * Fills only the parameter types, one per declared parameter, via
   * SqlDataType.getParameterDataType; everything else is left as newParameterMetadata creates it.
   */
  private ResultMetadata describeParameters(ParameterMetaData metaData) throws SQLException {
    int parameterCount = metaData.getParameterCount();
    ResultMetadata result = ResultMetadata.newParameterMetadata(parameterCount);

    for(int i = 1; i <= parameterCount; i++) {
      result.types[i - 1] = SqlDataType.getParameterDataType(mapSqlType(metaData.getParameterType(i),
          metaData.getPrecision(i)));
    }
    return result;
  }

  @Override
  public void setAutoCommit(boolean autoCommit) {
    // The transaction methods pass straight to jdbcConnection and rethrow any SQLException as the
    // unchecked exception built by SqlErrors.wrap.
    try {
      jdbcConnection.setAutoCommit(autoCommit);
    } catch (SQLException e2) {
      throw SqlErrors.wrap(e2);
    }
  }

  @Override
  public void rollback() {
    try {
      jdbcConnection.rollback();
    }catch(SQLException e) {
      throw SqlErrors.wrap(e);
    }
  }

  @Override
  public void commit() {
    try {
      jdbcConnection.commit();
    } catch (SQLException e2) {
      throw SqlErrors.wrap(e2);
    }
  }

  @Override
  public boolean isBatchSupported() {
    // Reported as true unconditionally; executeBatchSql still returns null when the handle holds
    // no prepared statement.
    return true;
  }

  /**
   * Adds one batch entry per cursor row, binding args in column order. With no parameters the
   * batch is executed without adding entries. Returns null when there is no prepared statement, or
   * when executeBatch returns no counts.
   */
  @Metadata(author="jdeveloper", description = "2021-05-05", label="89:passthru-sql")
  @Override
  public Result executeBatchSql(Connection2 connection, ExecutionHandle handle, RowCursor cursor){
    StatementHandle statementHandle = (StatementHandle)handle;
    try {
      if(statementHandle.preparedStatement == null) {
        return null;
      }else {
        int paramCount = statementHandle.preparedStatement.getParameterMetaData().getParameterCount();
        if(paramCount > 0) {
          while(cursor.hasNext()) {
            Object[] args = cursor.nextRow();
            // Each cursor row's values are bound at 1-based positions; the row length, not the
            // parameter count, decides how many are set.
            for(int i = 0; i < args.length; i++) {
              statementHandle.preparedStatement.setObject(i + 1, args[i]);
            }
            statementHandle.preparedStatement.addBatch();
          }
        }
        // Runs even when the cursor yielded no rows.
        int[] counts = statementHandle.preparedStatement.executeBatch();
        if(counts != null) {
          return Result.newBatchResult(counts, null, null);
        }else {
          return null;
        }
      }

    }catch(SQLException e) {
      PhoenixException e2 = SqlErrors.create(e.getMessage(), e.getSQLState(), e.getErrorCode());
      throw e2;
    }
  }

  /**
   * The result depends only on the JDBC type code through SqlType.toInternalType; precision does
   * not change it.
   */
  public int mapSqlType(int sqlTypeBigQuery, int precision){
    int mappedSqlType = SqlType.toInternalType(sqlTypeBigQuery);
    return mappedSqlType;
  }

  @Override
  public Result getDatabaseMetaDataResult() {
    Result result = null;
    try {
      MetaDataInfo info = new MetaDataInfo();
      info.load(jdbcConnection.getMetaData());
      RowCursor cursor = new RowBuffer();
      Object[] tuple = {info};
      cursor.addRow(tuple);
      result = Result.newDataResult(cursor);
      result.metadata = ResultMetadata.DATABASE_METADATA;
    } catch (SQLException e) {
      return Result.newErrorResult(e);
    }
    return result;
  }


}
