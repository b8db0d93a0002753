/*
 * Reads rows from an already executed JDBC ResultSet into a result's row navigators, converting
 * each column value into this layer's own representations. getResult walks resultSet row by row
 * and passes each value through convertValue with the column's SqlDataType. When the connection
 * carries a profiler, rows are handed over in batches and reading stops early if the profiler
 * reports cancellation. resultSet must be set before getResult is called.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.io;

import com.ibm.fluidquery.googlebigqueryphoenix.api.SqlErrors;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.Connection2;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.SqlProfiler;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.Result;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.BinaryData;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.IntPair;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.LongIntPair;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.SqlDataType;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.TimeZone;
import java.util.logging.Level;

public class StatementHandle
    extends ExecutionHandle
{

    public PreparedStatement preparedStatement;
    public ResultSet resultSet;

    public StatementHandle(String sqlText)
    {
        super(sqlText);
        this.preparedStatement = null;
        this.resultSet = null;
    }
    
    /**
     * Fills result from resultSet instead of the row searcher used by ExecutionHandle;
     * connection.state.rowCount grows by one per row read.
     */
    @Override
    public Result getResult(Connection2 connection, BaseAdapter target,
            Result result) {
        ArrayList<Object> rowOfData = null;
        com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.RowNavigator listWriter = new com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.RowNavigator(connection, result.metadata);
        // Attached here and again at the end, because batching may replace listWriter with a fresh
        // navigator.
        result.navigator = listWriter;
        
        int rowsQueued = 0;
        int batchLimit = 0;
        
        SqlProfiler profiler = connection.state.profiler;
        // Metadata goes to the profiler ahead of any row batch.
        if (profiler != null) {
            profiler.begin(connection.getWorkContext());
            profiler.enqueue(result.metadata);
        }
        
        Object value = null;
        Object convertedValue = null;
        
        int columnCount = result.metadata.getColumnCount();
        ResultSet rs = this.resultSet;
        try
        {
            while (rs.next()) {
                rowOfData = new ArrayList();
                // JDBC columns are numbered from 1 while columnTypes starts at 0, hence i - 1.
                for (int i = 1; i <= columnCount; i++) {
                    convertedValue = rs.getObject(i);
                    value = convertValue(convertedValue, result.metadata.columnTypes[i - 1]);
                    rowOfData.add(value);
                }
                listWriter.addRow(rowOfData.toArray());
                connection.state.rowCount++;
                if (profiler != null) {
                    // When the counter reaches the profiler's batch size, the rows gathered so far
                    // are reset and handed over, collection continues in a new navigator, and the
                    // counter restarts at zero before counting the current row.
                    if (batchLimit == profiler.getBatchSize()) {
                        rowsQueued += batchLimit;
                        listWriter.reset();
                        profiler.enqueue(listWriter);

                        listWriter = new com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.RowNavigator(connection, result.metadata);
                        batchLimit = 0;
                        // Cancellation is checked only at batch handoffs; breaking leaves the rest
                        // of the ResultSet unread.
                        if (profiler.isCanceled()) {
                            if (connection.logger.isLoggable(Level.FINE)) {
                                connection.tracer
                                    .event("worker canceled")
                                    .with("rowsQueued", Integer.valueOf(rowsQueued));
                                connection.tracer
                                    .log(Level.FINE,
                                        "StatementNativeDMQL.getResult");
                            }
                            break;
                        }
                    }
                    batchLimit++;
                }
            }
        } catch(SQLException e) {
            // Driver errors are rethrown through SqlErrors.create with their message, SQL state
            // and vendor code.
            throw SqlErrors.create(e.getMessage(), e.getSQLState(), e.getErrorCode());
        }

        // Rows after the last handoff, or all rows when there is no profiler, end up in
        // result.navigator rather than in the profiler queue.
        listWriter.reset();
        result.navigator = listWriter;
        return result;
    }
    
    /**
     * Maps one JDBC value to the form used for its type code; null stays null.
     */
    public static Object convertValue(Object sourceValue,
        SqlDataType dataTypeDesc)
    {
        Object convertedValue;
        
        if (sourceValue == null) {
            return null;
        }
        convertedValue = null;
        switch (dataTypeDesc.getSqlType())
        {
        // Integer and Long values are widened to BigDecimal; anything else passes through.
        case 2:
        case 3:
            if ((sourceValue instanceof Long)) {
                convertedValue = new BigDecimal(((Long)sourceValue).longValue());
            } else if ((sourceValue instanceof Integer)) {
                convertedValue = new BigDecimal(((Integer)sourceValue).intValue());
            } else {
                convertedValue = sourceValue;
            }
            break;
        case -2: 
            // The cast needs a byte[]; any other type throws ClassCastException.
            byte[] tempBinary = (byte[])sourceValue;
            convertedValue = new BinaryData(tempBinary, false);
            break;
        case -7: 
            // A Byte becomes one-byte BinaryData of length 1, a Boolean one of the shared bit
            // constants; other types leave convertedValue null, so null is returned.
            if ((sourceValue instanceof Byte)) {
                convertedValue = new BinaryData(new byte[] { ((Byte)sourceValue).byteValue() }, 1L);
            } else if ((sourceValue instanceof Boolean)) {
                convertedValue = ((Boolean)sourceValue).booleanValue() ? BinaryData.TRUE_BIT : BinaryData.FALSE_BIT;
            }
            break;
        case 6: 
        case 7: 
        case 8: 
            if ((sourceValue instanceof Long)) {
                convertedValue = Double.valueOf(((Long)sourceValue).longValue());
            } else if ((sourceValue instanceof Integer)) {
                convertedValue = Double.valueOf(((Integer)sourceValue).intValue());
            } else {
                convertedValue = sourceValue;
            }
            break;
        // The default zone's offset at that instant is added before converting to seconds: in a
        // UTC+2 zone, getTime() of 0 gives 7,200,000 ms and 7200 seconds.
        case 91:
            Date tempDate = (Date)sourceValue;
            long realTime = tempDate.getTime();
            TimeZone clientZone = TimeZone.getDefault();
            int clientOffset = clientZone.getOffset(realTime);
            realTime += clientOffset;
            convertedValue = new LongIntPair(realTime / 1000L);
            break;
        case 92:
            Time tempTime = (Time)sourceValue;
            // The int cast applies to getTime() before the division, so 45,000 ms gives 45
            // seconds; the second part is always 0.
            convertedValue = new IntPair
                ((int)tempTime.getTime() / 1000, 
                    0);
            break;
        case 93:
            Timestamp tempTimestamp = (Timestamp)sourceValue;
            int nanosecs = tempTimestamp.getNanos();
            long millisecs = tempTimestamp.getTime();
            // getTime() already includes the whole milliseconds held in the nanos, so they are
            // removed: getTime() 1,500 with nanos 500,000,000 gives 1,000 ms, stored as 1 second
            // plus those nanos. The zone offset is passed separately in seconds, not added.
            millisecs -= nanosecs / 1000000;
            clientZone = TimeZone.getDefault();
            clientOffset = clientZone.getOffset(millisecs);
            convertedValue = new LongIntPair
                (millisecs / 1000L, 
                    nanosecs, 
                    clientOffset / 1000);
            break;
        // These codes and any unlisted code return the value unchanged.
        case -5: 
        case -4: 
        case -3: 
        case 1: 
        case 4: 
        case 5: 
        case 12: 
        case 16: 
        default: 
            convertedValue = sourceValue;
        }
        return convertedValue;
    }

}
