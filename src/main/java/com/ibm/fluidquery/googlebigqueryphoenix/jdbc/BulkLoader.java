/*
 * Streams rows from a row reader into a server-side bulk load and tracks which input rows failed.
 * doBulkLoad opens the load with beginBulkLoad, which yields a cursor handle, column metadata and
 * a batch size, then builds one column reader per target column. It then repeatedly calls
 * loadBatch, which uses fetchRows to turn input rows into a request, sends it, and records the
 * errors the server reports for that batch. At the end, flushErrors completes or aborts the load
 * and collects late errors, and closeCursor releases the handle. The counters readRows, loadedRows
 * and errorCount, and the per-batch list sentRowNumbers, are shared across these steps, so the
 * calls must run in this order.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.jdbc;

import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.map.SqlValueMapper;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.RowCursor;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.Result;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.ResultMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.BinaryData;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.IntPair;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.LongIntPair;
import com.ibm.fluidquery.googlebigqueryutil.AssertUtil;
import com.ibm.fluidquery.jdbc.googlebigquerybase.AbstractRowReader;
import com.ibm.fluidquery.jdbc.googlebigquerybase.LicenseChecker;
import com.ibm.fluidquery.jdbc.googlebigquerybase.TimestampValue;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BulkLoader extends com.ibm.fluidquery.jdbc.googlebigquerybase.BulkLoader
{
  static String footprint = "$Revision$";
  private final ConnectionStringWriter statement;
  /**
   * Server handle of the open bulk-load cursor; 0 means none is open, which closeCursor checks and
   * restores.
   */
  private long cursorHandle;
  private ResultMetadata resultMeta;
  private ColumnReader[] columnReaders;
  private boolean hasMore;
  private int batchSize;
  private String jobId;
  private String schema;
  /**
   * For the current batch, entry k holds the input row number (readRows value) of the k-th row
   * actually sent, so server row indexes can be mapped back to input rows even when rows were
   * dropped by conversion errors.
   */
  private final List<Long> sentRowNumbers = new ArrayList<Long>();

  BulkLoader(ConnectionStringWriter statement)
  {
    super(statement.connection);
    this.statement = statement;
  }

  @Override
  protected long doBulkLoad() throws SQLException
  {
    // The schema must be read before beginBulkLoad, because it is written into the BULK command.
    this.schema = this.statement.connection.getSchema();
    this.loadedRows = 0L;
    this.readRows = 0L;
    boolean success = false;

    // beginBulkLoad sits outside the try, so if it fails no abort or close is attempted.
    beginBulkLoad();
    try
    {
      // Needs resultMeta, which beginBulkLoad has just filled in.
      createColumnReaders();

      // Primes the reader; fetchRows expects the reader to be already positioned on a row.
      this.hasMore = this.rowReader.read();
      while (this.hasMore)
      {
        int rows = this.batchSize;
        if (LicenseChecker.getBulkLoadRowLimit() > 0L)
          rows = Math.min(rows, (int)(LicenseChecker.getBulkLoadRowLimit() - this.loadedRows));
        long loaded = loadBatch(rows);

        this.loadedRows += loaded;

        // An errorTolerance of -1 means unlimited errors; otherwise the load stops as soon as the
        // count goes past it.
        if ((this.errorTolerance != -1L) && (this.errorCount > this.errorTolerance)) {
          logMessage("Error tolerance limit exceeded.\n", null);
          throw this.statement.exceptions.createExceptionWithText(6175, "HY000");
        }

        // rows remain but the row limit has been reached
        if ((!this.hasMore) || (LicenseChecker.getBulkLoadRowLimit() <= 0L) || (this.loadedRows < LicenseChecker.getBulkLoadRowLimit()))
          continue;
        SQLException ex = this.connection.getExceptions().createException(6173);
        logException(ex);
        this.warnings.addSQLException(ex);

        System.out.println(this.warnings.getLastWarnings().getMessage());
        System.err.println(this.warnings.getLastWarnings().getMessage());

        break;
      }

      // Completes the load; errors the server reports only at this point belong to rows already
      // counted as loaded, so they are subtracted.
      long flushed = flushErrors(false);

      this.loadedRows -= flushed;
      success = true;
    }
    finally {
      // On any failure the server load is aborted before the cursor is closed; the cursor is
      // closed in either case.
      if (!success) {
        flushErrors(true);
      }
      closeCursor();
    }

    return this.loadedRows;
  }

  /**
   * Builds one request batch. The do-while reads at least one row, and only converted rows count
   * toward count, so a batch with conversion failures reads more than count input rows. It stops
   * when the reader runs out or count rows were added.
   */
  private Result fetchRows(int count)
    throws SQLException
  {
    Result result = Result.create(this.resultMeta.columns, this.cursorHandle);
    int columnCount = this.resultMeta.columnCount();
    int rowsAdded = 0;
    this.sentRowNumbers.clear();

    do
    {
      // Incremented before reading, so the first input row is number 1.
      this.readRows += 1L;
      try
      {
        Object[] values = new Object[columnCount];
        for (int c = 0; c < columnCount; c++)
          this.columnReaders[c].readValue(values);
        result.addRow(values);
        rowsAdded++;
        this.sentRowNumbers.add(Long.valueOf(this.readRows));
      }
      catch (SQLException sqlEx)
      {
        // A row that fails conversion is never sent; it goes straight into errorRows and counts
        // toward the error tolerance.
        long errorRow = this.readRows + this.rowNumberBase;
        this.errorRows.add(new Long(errorRow));
        logException(sqlEx);
        this.errorCount += 1L;

        if ((this.errorTolerance != -1L) && (this.errorCount > this.errorTolerance)) {
          logMessage("Error tolerance limit exceeded.\n", null);
          throw this.statement.exceptions.createExceptionWithText(6175, "HY000");
        }
      }

      // Advancing here also sets hasMore for doBulkLoad's loop, so a batch that ends on the last
      // row ends the load.
      this.hasMore = this.rowReader.read();
    }
    while ((this.hasMore) && (rowsAdded < count));

    return result;
  }

  /**
   * Sends the final cursor operation and returns how many error rows the server reports for it.
   * Each error row carries a row index plus batch offset, which is logged and added to errorRows.
   */
  private long flushErrors(boolean abort)
    throws SQLException
  {
    Result result;
    try
    {
      // 2 aborts the load, 1 completes it
      int mode = abort ? 2 : 1;
      Result request = Result.cursorOp(this.cursorHandle, mode);
      result = this.statement.session.execute(request);
      this.statement.reportServerErrors(this.warnings);
    }
    catch (ProtocolException protocolEx) {
      throw this.statement.wrapServerException(protocolEx);
    }
    if (result.hasError()) {
      throw this.statement.toSqlException(result);
    }
    long count = 0L;
    RowCursor cursor = result.cursor();
    for (boolean more = cursor.next(); more; more = cursor.next()) {
      count += 1L;
      Object[] values = cursor.currentRow();
      int rowIndex = ((Integer)values[0]).intValue();
      int batchOffset = ((Integer)values[1]).intValue();
      int errorCode = ((Integer)values[2]).intValue();
      String message = (String)values[3];
      String sqlState = (String)values[4];

      if (this.logWriter != null) {
        try {
          this.logWriter.write("Row number=" + (rowIndex + batchOffset + 1) + "\r\n");
          this.logWriter.write("Error code=" + errorCode + "\r\n");
          this.logWriter.write("SQL state=" + sqlState + "\r\n");
          this.logWriter.write("Message=" + message + "\r\n");
        }
        catch (IOException ioEx) {
          throw this.connection.getExceptions().mapException(ioEx);
        }
      }
      this.errorRows.add(new Long(rowIndex + batchOffset + this.rowNumberBase));
    }
    return count;
  }

  /**
   * Closes the server cursor if one is open. The handle is reset even if the request fails, so a
   * second call does nothing.
   */
  private void closeCursor()
    throws SQLException
  {
    if (this.cursorHandle != 0L)
      try {
        Result request = Result.closeRequest(this.cursorHandle);
        this.statement.session.execute(request);
        this.statement.reportServerErrors(this.warnings);
      }
      catch (ProtocolException protocolEx) {
        throw this.statement.wrapServerException(protocolEx);
      }
      finally {
        this.cursorHandle = 0L;
      }
  }

  /**
   * Sends one batch and returns the rows the server accepted: rows sent minus error rows returned.
   * Example: input rows 1 to 5 with row 3 failing conversion gives sentRowNumbers [1, 2, 4, 5]; a
   * server error with rowIndex 2 maps to row number 4 and records 3 plus rowNumberBase in
   * errorRows.
   */
  private long loadBatch(int count)
    throws SQLException
  {
    // startRow is the number of input rows read before this batch. The server's rowIndex is
    // 0-based among the rows sent in this batch, and maps to the input row number recorded for
    // that sent row.
    long startRow = this.readRows;

    Result request = fetchRows(count);
    // Counts only the rows actually added, which can be fewer than the input rows read.
    long rowCount = request.cursor().rowCount();

    long errorTotal = 0L;
    Result result;
    try {
      result = this.statement.session.execute(request);
      this.statement.reportServerErrors(this.warnings);
    }
    catch (ProtocolException protocolEx)
    {
      throw this.statement.wrapServerException(protocolEx);
    }

    if (result.hasError()) {
      throw this.statement.toSqlException(result);
    }
    RowCursor cursor = result.cursor();
    for (boolean more = cursor.next(); more; more = cursor.next()) {
      errorTotal += 1L;
      Object[] values = cursor.currentRow();
      int rowIndex = ((Integer)values[0]).intValue();
      int errorCode = ((Integer)values[1]).intValue();
      String message = (String)values[2];
      String sqlState = (String)values[3];
      long rowNumber = this.sentRowNumbers.get(rowIndex).longValue();

      if (this.logWriter != null) {
        try {
          this.logWriter.write("Row number=" + rowNumber + "\r\n");
          this.logWriter.write("Error code=" + errorCode + "\r\n");
          this.logWriter.write("SQL state=" + sqlState + "\r\n");
          this.logWriter.write("Message=" + message + "\r\n");
        }
        catch (IOException ioEx) {
          throw this.connection.getExceptions().mapException(ioEx);
        }
      }
      this.errorRows.add(new Long(rowNumber - 1L + this.rowNumberBase));
    }
    // Server-side errors are added to the tolerance count here; doBulkLoad checks the limit after
    // each batch.
    this.errorCount += errorTotal;

    return rowCount - errorTotal;
  }

  /**
   * Builds a command of the form "BULK <operation> <schema> <options> <table>", with INSERT when
   * no operation is set, and sends it. The reply supplies the cursor handle, the target column
   * metadata and, through readJobInfo, the job id and batch size.
   */
  private void beginBulkLoad()
    throws SQLException
  {
    Result bulkRequest = new Result(22);
    StringBuilder command = new StringBuilder();
    command.append("BULK ");
    if (this.operation == null)
      command.append("INSERT");
    else
      command.append(this.operation);
    command.append(' ');
    command.append(this.schema);
    command.append(' ');
    command.append(this.bulkLoadOptions);
    command.append(' ');
    command.append(this.tableName);
    bulkRequest.setCommand(command.toString());

    Result result = null;
    try {
      result = this.statement.session.execute(bulkRequest);
      this.statement.reportServerErrors(this.warnings);
      // A reply status of 2 is turned into an SQLException rather than used to open the load.
      if (result.status() == 2)
      {
        throw this.statement.toSqlException(result);
      }
    }
    catch (ProtocolException protocolEx)
    {
      throw this.statement.wrapServerException(protocolEx);
    }
    this.cursorHandle = result.cursorHandle();
    this.resultMeta = result.metadata;
    readJobInfo(result);

    if ((this.jobId != null) && (this.logWriter != null))
      try {
        this.logWriter.write("Job Identifier=" + this.jobId + "\r\n");
      }
      catch (IOException ioEx) {
        throw this.connection.getExceptions().mapException(ioEx);
      }
  }

  /**
   * Reads the first reply row as job id and server maximum rows per batch. The configured batch
   * size is used only if it is positive and below that maximum, so 0 gives the maximum, 500 with a
   * maximum of 1000 gives 500, and 2000 gives 1000. With no reply row, both fields keep their
   * earlier values.
   */
  private void readJobInfo(Result result) throws SQLException
  {
    RowCursor cursor = result.cursor();
    if (cursor.next()) {
      Object[] values = cursor.currentRow();
      this.jobId = ((String)values[0]);
      int maxRows = ((Integer)values[1]).intValue();

      this.batchSize = ((super.batchSize > 0L) && (super.batchSize < maxRows) ? (int)super.batchSize : maxRows);
    }
  }

  /**
   * Picks a converter for each target column by its metadata type code; several codes share one
   * converter. Input and output index are both cn, so input column n feeds target column n. Any
   * code not listed fails the assertion.
   */
  private void createColumnReaders() throws SQLException {
    int columnCount = this.resultMeta.columnCount();
    this.columnReaders = new ColumnReader[columnCount];

    for (int cn = 0; cn < columnCount; cn++)
      switch (this.resultMeta.columns[cn].dataType)
      {
      case -1:
      case 1:
      case 12:
      case 100:
        this.columnReaders[cn] = new StringReader2(this.rowReader, cn, cn);
        break;
      case -6:
      case 4:
      case 5:
        this.columnReaders[cn] = new IntegerReader(this.rowReader, cn, cn);
        break;
      case 25:
        this.columnReaders[cn] = new LongReader(this.rowReader, cn, cn);
        break;
      case 2:
      case 3:
        this.columnReaders[cn] = new DecimalReader(this.rowReader, cn, cn);
        break;
      case 6:
      case 7:
      case 8:
        this.columnReaders[cn] = new DoubleReader(this.rowReader, cn, cn);
        break;
      case 16:
        this.columnReaders[cn] = new BooleanReader(this.rowReader, cn, cn);
        break;
      case -4:
      case 60:
      case 61:
        this.columnReaders[cn] = new BinaryReader(this.rowReader, cn, cn);
        break;
      case 91:
        this.columnReaders[cn] = new DateReader(this.rowReader, cn, cn);
        break;
      case 92:
        this.columnReaders[cn] = new TimeReader(this.rowReader, cn, cn);
        break;
      case 93:
        this.columnReaders[cn] = new TimestampReader(this.rowReader, cn, cn);
        break;
      default:
        AssertUtil.check("Unexpected target data type", false);
      }
  }

  /**
   * Sends whole seconds since the epoch plus the calendar zone's offset in seconds at that
   * instant; sub-second parts are dropped, e.g. 1500 ms becomes 1 second with nanos 0.
   */
  private class TimestampReader extends BulkLoader.ColumnReader
  {
    TimestampReader(AbstractRowReader source, int i, int o)
    {
      super(source, i, o); }
    @Override
    void readValue(Object[] row) throws SQLException { if (this.source.isNull(this.inIndex)) {
        row[this.outIndex] = null;
      } else {
        TimestampValue value = this.source.getLocator(this.inIndex);

        int offset = BulkLoader.this.statement.getCalendar().getTimeZone().getOffset(value.getMillis()) / 1000;
        row[this.outIndex] = new LongIntPair(value.getMillis() / 1000L, 0, offset);
      } }

  }

  /**
   * Reduces a value to seconds since midnight plus its nanos. The hour, minute and second are
   * read, the calendar is cleared of the date, set back to that time of day, and read again.
   * Example: 13:05:09 gives 13*3600 + 5*60 + 9 = 47109 seconds.
   */
  private class TimeReader extends BulkLoader.ColumnReader
  {
    TimeReader(AbstractRowReader source, int i, int o)
    {
      super(source, i, o); }
    @Override
    void readValue(Object[] row) throws SQLException { if (this.source.isNull(this.inIndex)) {
        row[this.outIndex] = null;
      } else {
        TimestampValue value = this.source.getLocator(this.inIndex);

        // keep only the time of day
        Calendar c = BulkLoader.this.statement.getCalendar();
        c.setTimeInMillis(value.getMillis());
        int hour = c.get(11);
        int minute = c.get(12);
        int second = c.get(13);
        c.clear();
        c.set(11, hour);
        c.set(12, minute);
        c.set(13, second);
        long timeInMillis = c.getTimeInMillis();

        int nanos = value.getNanos();
        c.setTimeInMillis(timeInMillis);
        hour = c.get(11);
        minute = c.get(12);
        second = c.get(13);
        int seconds = hour * 3600 + minute * 60 + second;
        row[this.outIndex] = new IntPair(seconds, nanos, 0);
      } }

  }

  /**
   * Shifts the instant by the zone offset and sends whole seconds, so the value counts local time
   * rather than UTC. Example: millis 0 with an offset of -18000000 ms gives -18000.
   */
  private class DateReader extends BulkLoader.ColumnReader
  {
    DateReader(AbstractRowReader source, int i, int o)
    {
      super(source, i, o); }
    @Override
    void readValue(Object[] row) throws SQLException { if (this.source.isNull(this.inIndex)) {
        row[this.outIndex] = null;
      } else {
        TimestampValue value = this.source.getLocator(this.inIndex);
        long offset = BulkLoader.this.statement.getCalendar().getTimeZone().getOffset(value.getMillis());
        row[this.outIndex] = new LongIntPair((value.getMillis() + offset) / 1000L);
      } }

  }

  /**
   * Nulls are sent as null and other values go through the mapper as a boolean.
   */
  private class BooleanReader extends BulkLoader.ColumnReader
  {
    BooleanReader(AbstractRowReader source, int i, int o)
    {
      super(source, i, o); }
    @Override
    void readValue(Object[] row) throws SQLException { if (this.source.isNull(this.inIndex)) {
        row[this.outIndex] = null;
      } else {
        boolean flag = this.source.getBoolean(this.inIndex);
        row[this.outIndex] = SqlValueMapper.fromBoolean(flag);
      } }

  }

  /**
   * The double is passed to the mapper as its raw IEEE 754 bit pattern.
   */
  private class DoubleReader extends BulkLoader.ColumnReader
  {
    DoubleReader(AbstractRowReader source, int i, int o)
    {
      super(source, i, o); }
    @Override
    void readValue(Object[] row) throws SQLException { if (this.source.isNull(this.inIndex)) {
        row[this.outIndex] = null;
      } else {
        double number = this.source.getDouble(this.inIndex);
        row[this.outIndex] = SqlValueMapper.fromDoubleBits(Double.doubleToLongBits(number));
      } }

  }

  private class DecimalReader extends BulkLoader.ColumnReader
  {
    DecimalReader(AbstractRowReader source, int i, int o)
    {
      super(source, i, o); }
    @Override
    void readValue(Object[] row) throws SQLException { if (this.source.isNull(this.inIndex)) {
        row[this.outIndex] = null;
      } else {
        BigDecimal decimal = this.source.getBigDecimal(this.inIndex);
        row[this.outIndex] = SqlValueMapper.fromDecimal(decimal);
      } }

  }

  private class LongReader extends BulkLoader.ColumnReader
  {
    LongReader(AbstractRowReader source, int i, int o)
    {
      super(source, i, o); }
    @Override
    void readValue(Object[] row) throws SQLException { if (this.source.isNull(this.inIndex)) {
        row[this.outIndex] = null;
      } else {
        long number = this.source.getLong(this.inIndex);
        row[this.outIndex] = ValueFactory.cachedLong(number);
      } }

  }

  private class IntegerReader extends BulkLoader.ColumnReader
  {
    IntegerReader(AbstractRowReader source, int i, int o)
    {
      super(source, i, o); }
    @Override
    void readValue(Object[] row) throws SQLException { if (this.source.isNull(this.inIndex)) {
        row[this.outIndex] = null;
      } else {
        int number = this.source.getInteger(this.inIndex);
        row[this.outIndex] = ValueFactory.cachedInteger(number);
      } }

  }

  private class BinaryReader extends BulkLoader.ColumnReader
  {
    BinaryReader(AbstractRowReader source, int i, int o)
    {
      super(source, i, o); }
    @Override
    void readValue(Object[] row) throws SQLException { if (this.source.isNull(this.inIndex)) {
        row[this.outIndex] = null;
      } else {
        byte[] bytes = this.source.getBytes(this.inIndex);
        row[this.outIndex] = new BinaryData(bytes, true);
      } }

  }

  private class StringReader2 extends BulkLoader.ColumnReader
  {
    StringReader2(AbstractRowReader source, int i, int o)
    {
      super(source, i, o); }
    @Override
    void readValue(Object[] row) throws SQLException { if (this.source.isNull(this.inIndex)) {
        row[this.outIndex] = null;
      } else {
        String text = this.source.getString(this.inIndex);
        row[this.outIndex] = SqlValueMapper.fromString(text);
      } }

  }

  /**
   * Base for per-column converters: readValue reads input column inIndex from source and stores
   * the converted value, or null for SQL NULL, at outIndex of the row array. A failure is thrown
   * as SQLException so fetchRows can reject the row.
   */
  private abstract class ColumnReader
  {
    final int outIndex;
    final int inIndex;
    final AbstractRowReader source;

    /**
     * Every caller passes the same number for i and o, so the two indexes are always equal.
     */
    ColumnReader(AbstractRowReader source, int i, int o)
    {
      this.source = source;
      this.outIndex = i;
      this.inIndex = o;
    }

    abstract void readValue(Object[] row)
      throws SQLException;
  }
}
