package com.ibm.fluidquery.googlebigqueryphoenix.sql.result;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.ColumnInfo;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.SessionParams;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.SessionInterface;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.error.ErrorFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.lib.OutputChannel;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.RowBuffer;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.RowCursor;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.rowio.RowReader;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.rowio.RowWriter;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.SqlDataType;

import java.io.DataInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A request from the driver to the engine, or the engine's response: the packet both exchange,
 * in process or over a stream. The type of a result says what it is; the other fields carry what
 * that type needs. Results can be chained: warnings, generated keys and further results follow
 * the main one.
 * <p>
 * On a stream a result is a packet: a byte with its type, an int with the length of the whole
 * packet, then its fields.
 */
public class Result
{
    /** Request: a bulk load command, or an operation on its cursor. */
    public static final int BULK = 22;
    /** Response: an update count. */
    public static final int UPDATECOUNT = 1;
    /** Response: an error. */
    public static final int ERROR = 2;
    /** Response: rows with their metadata. */
    public static final int DATA = 3;
    /** Response to {@link #PREPARE}: the statement id and the metadata of columns and parameters. */
    public static final int PREPARE_ACK = 4;
    /** Request: set a session attribute; the parameter values name the slot and the value. */
    public static final int SETSESSIONATTR = 6;
    /** Request: run a prepared statement once for each row of parameter values. */
    public static final int BATCHEXECUTE = 9;
    /** Request: the next rows of a result the engine holds. */
    public static final int REQUESTDATA = 13;
    /** Response to {@link #BATCHEXECUTE}: one update count a row. */
    public static final int BATCHEXECRESPONSE = 16;
    /** Response chained to another: a warning. */
    public static final int WARNING = 19;
    /** Response chained to another: the keys an insert generated. */
    public static final int GENERATED = 20;
    /** Request: open a session. */
    public static final int CONNECT = 31;
    /** Request: close the session. */
    public static final int DISCONNECT = 32;
    /** Request: start, commit or roll back the transaction, as the action type says. */
    public static final int TX = 33;
    /** Request: run an SQL statement. */
    public static final int EXECDIRECT = 34;
    /** Request: run a prepared statement with parameter values. */
    public static final int EXECUTE = 35;
    /** Request: free a prepared statement. */
    public static final int FREESTMT = 36;
    /** Request: prepare an SQL statement. */
    public static final int PREPARE = 37;
    /** Request: cancel the statement that runs. */
    public static final int CANCEL = 40;

    /** Transaction actions of {@link #TX} requests. */
    public static final int TX_COMMIT = 0;
    public static final int TX_ROLLBACK = 1;
    public static final int TX_START = 12;

    /** An update count of 0. */
    public static final Result EMPTY = new Result(UPDATECOUNT, 0);
    /** An update count of 1. */
    public static final Result SINGLE = new Result(UPDATECOUNT, 1);

    /** The type of the result. */
    public int statusCode;

    public int databaseId;
    public long sessionId;
    /** The prepared statement a request or response is about, or the result whose rows are asked for. */
    public long statementId;
    public int updateCount;

    /** Connect: the properties of the session. */
    String credentials;
    /** The SQL text of a request, the message of an error, or the URL of a connect. */
    String mainString;
    /** The SQL state of an error, or the database of a connect. */
    String subString;
    public int errorCode;

    public int maxRows;
    public int fetchSize;
    public int fetchMode;
    public int fetchDirection;
    public int queryTimeout;
    /** The result set properties: scrolling, concurrency and holdability. */
    public int resultFlags;
    /** How generated keys are returned: 1 with, 2 without them. */
    public int generatedKeysMode;
    public int actionType;
    /** 1 for a read-only session. */
    public int accessMode;
    public int inSchemaQuery;
    int stmtCallLimit;
    int stmtCallDepth;
    String rowIdTableName;
    String rowIdColumnName;

    /** The columns of the rows. */
    public ResultMetadata metadata;
    /** The parameters of a statement. */
    public ResultMetadata resultSetMetadata;
    /** The metadata of the result whose rows a request asks for. */
    public final AtomicReference<ResultMetadata> metaDataRef = new AtomicReference<ResultMetadata>();

    /** The rows. */
    public RowCursor navigator;
    /** 1 when the rows came in blocks and the engine holds more of them, 0 otherwise. */
    public int mode;
    Object[] parameterValues;
    /** The warnings a connect raised. */
    public ProtocolException[] errors;

    private Result chained;
    private Throwable exception;

    public Result(int type) {
        this.statusCode = type;
    }

    public Result(int type, int updateCount) {
        this.statusCode = type;
        this.updateCount = updateCount;
    }

    // ---------------------------------------------------------------- requests

    /**
     * A request to open a session.
     *
     * @param url the URL the driver was given
     * @param credentials the properties of the session
     * @param database the database
     * @param flags reserved, 0
     * @param stmtCallLimit the limit of calls a statement may make to the service
     * @param stmtCallDepth how the limit applies: 1 an error each time, 2 results up to it
     * @param accessMode 1 for a read-only session
     */
    public static Result newConnectRequest(String url, String credentials, String database, int flags,
            int stmtCallLimit, int stmtCallDepth, int accessMode) {
        Result r = new Result(CONNECT);
        r.mainString = url;
        r.credentials = credentials;
        r.subString = database;
        // The flags travel in updateCount, as a connect carries no count.
        r.updateCount = flags;
        r.stmtCallLimit = stmtCallLimit;
        r.stmtCallDepth = stmtCallDepth;
        r.accessMode = accessMode;
        return r;
    }

    /** A request that a session fills again for each call it makes. */
    public static Result newReusableRequest() {
        Result r = new Result(0);
        r.parameterValues = new Object[4];
        return r;
    }

    public static Result createPrepare() {
        return new Result(PREPARE);
    }

    public static Result createExecute() {
        return new Result(EXECDIRECT);
    }

    /** A request to run the prepared statement with the given parameter types. */
    public static Result createForCursor(SqlDataType[] parameterTypes, long statementId) {
        Result r = new Result(EXECUTE);
        r.statementId = statementId;
        r.resultSetMetadata = ResultMetadata.create(parameterTypes, null, parameterTypes.length,
                parameterTypes.length);
        return r;
    }

    /**
     * A request that sends rows to a bulk load cursor: the rows are added to it, each a value for
     * each of the columns.
     */
    public static Result create(ColumnInfo[] columns, long cursorHandle) {
        SqlDataType[] types = new SqlDataType[columns.length];
        for (int i = 0; i < columns.length; i++) {
            types[i] = columns[i].getSqlType();
        }
        Result r = createForCursor(types, cursorHandle);
        // The request now travels as BATCHEXECUTE, with an empty row buffer for the rows of
        // parameter values.
        r.initBatch();
        return r;
    }

    /**
     * A request on a bulk load cursor: the mode 1 completes the load, 2 aborts it.
     */
    public static Result cursorOp(long cursorHandle, int mode) {
        Result r = new Result(BULK);
        // The cursor handle travels in statementId and the mode in actionType.
        r.statementId = cursorHandle;
        r.actionType = mode;
        return r;
    }

    /** A request to free the prepared statement. */
    public static Result closeRequest(long statementId) {
        Result r = new Result(FREESTMT);
        r.statementId = statementId;
        return r;
    }

    /**
     * Sets the SQL text and the execution properties of a prepare or direct execute request.
     *
     * @param generatedIndexes the columns whose generated values are wanted, or null
     * @param generatedNames the names of those columns, or null
     */
    public void setQuery(String sql, int maxRows, int fetchSize, int statementReturnType, int queryTimeout,
            int resultFlags, int generatedKeysMode, int[] generatedIndexes, String[] generatedNames) {
        this.mainString = sql;
        this.maxRows = maxRows;
        this.fetchSize = fetchSize;
        // The statement return type travels in updateCount.
        this.updateCount = statementReturnType;
        this.queryTimeout = queryTimeout;
        this.resultFlags = resultFlags;
        this.generatedKeysMode = generatedKeysMode;
    }

    /** Sets the parameter values and the execution properties of an execute request. */
    public void setParameters(Object[] values, int maxRows, int fetchSize, int resultFlags, int queryTimeout) {
        this.parameterValues = values;
        this.maxRows = maxRows;
        this.fetchSize = fetchSize;
        this.resultFlags = resultFlags;
        this.queryTimeout = queryTimeout;
    }

    /** Turns an execute request into a batch: each row added is one set of parameter values. */
    public void initBatch() {
        statusCode = BATCHEXECUTE;
        // Each call starts a new buffer, dropping rows added before.
        navigator = new RowBuffer();
    }

    public void addRow(Object[] row) {
        // Needs a navigator, set by initBatch or newDataResult; without one this throws a
        // NullPointerException.
        navigator.addRow(row);
    }

    public void setType(int type) {
        this.statusCode = type;
    }

    public void setStatementId(long statementId) {
        this.statementId = statementId;
    }

    public void setFetchMode(int fetchMode) {
        this.fetchMode = fetchMode;
    }

    public void setFetchSize(int fetchSize) {
        this.fetchSize = fetchSize;
    }

    public void setMainString(String s) {
        this.mainString = s;
    }

    /** Sets the command of a bulk load request. */
    public void setCommand(String command) {
        this.mainString = command;
    }

    /** The SQL text of a request. */
    public String getSql() {
        return mainString;
    }

    public String getCredentials() {
        return credentials;
    }

    /** The database a connect request names. */
    public String getDatabaseName() {
        return subString;
    }

    public Object[] getParameterValues() {
        return parameterValues;
    }

    public int getStmtCallLimit() {
        return stmtCallLimit;
    }

    public int getStmtCallDepth() {
        return stmtCallDepth;
    }

    // ---------------------------------------------------------------- responses

    /** The response to a connect. */
    public static Result newConnectResponse(int databaseId, long sessionId, int accessMode,
            String rowIdTableName, String rowIdColumnName, ProtocolException[] warnings) {
        Result r = new Result(UPDATECOUNT);
        r.databaseId = databaseId;
        r.sessionId = sessionId;
        r.accessMode = accessMode;
        r.rowIdTableName = rowIdTableName;
        r.rowIdColumnName = rowIdColumnName;
        r.errors = warnings;
        return r;
    }

    /** Rows of the given columns. */
    public static Result newDataResult(ResultMetadata metadata, RowCursor rows) {
        Result r = new Result(DATA);
        r.metadata = metadata;
        r.navigator = rows;
        return r;
    }

    /** The response to a prepare. */
    public static Result newPrepareResponse(long statementId, ResultMetadata columns, ResultMetadata parameters) {
        Result r = new Result(PREPARE_ACK);
        r.statementId = statementId;
        r.metadata = columns;
        r.resultSetMetadata = parameters;
        return r;
    }

    /** The error a throwable stands for. */
    public static Result fromError(Throwable t) {
        // The throwable itself stays on this side only; writeBody sends just the message, state
        // and code.
        Result r = new Result(ERROR);
        r.exception = t;
        if (t instanceof PhoenixException) {
            PhoenixException e = (PhoenixException) t;
            r.mainString = e.getMessage();
            r.subString = e.getSqlState();
            r.errorCode = e.getErrorCode();
        } else if (t instanceof SQLException) {
            SQLException e = (SQLException) t;
            r.mainString = e.getMessage();
            r.subString = e.getSQLState();
            r.errorCode = e.getErrorCode();
        } else {
            // A throwable that is neither type becomes a general error, with its toString as the
            // message argument.
            ProtocolException e = ErrorFactory.create(t, ErrorFactory.GENERAL_ERROR, 0, new Object[] {t.toString()});
            r.mainString = e.getMessage();
            r.subString = e.getSqlState();
            r.errorCode = e.getErrorCode();
        }
        return r;
    }

    /** A warning to chain to a result. */
    public static Result newWarning(PhoenixException warning) {
        Result r = fromError(warning);
        // A warning is an error result of another type, with the same fields.
        r.statusCode = WARNING;
        return r;
    }

    public int getResultType() {
        return statusCode;
    }

    public boolean isError() {
        return statusCode == ERROR;
    }

    public boolean hasError() {
        return isError();
    }

    public boolean isResultSet() {
        return statusCode == DATA;
    }

    public int getUpdateCount() {
        return updateCount;
    }

    public int getDatabaseId() {
        return databaseId;
    }

    public long getSessionId() {
        return sessionId;
    }

    /** What a connect response tells of the session: its id and whether it is read-only. */
    public String getSessionInfo() {
        // Example: session 42, read-only, gives "42;readonly".
        return sessionId + (accessMode == 1 ? ";readonly" : "");
    }

    public String getRowIdTableName() {
        return rowIdTableName;
    }

    public String getRowIdColumnName() {
        return rowIdColumnName;
    }

    /** The id of the statement a prepare created. */
    public long getCursorId() {
        return statementId;
    }

    /** The number of results in the chain this one starts. */
    public int getResultCount() {
        // Counts this result too: a result with two chained after it gives 3.
        int n = 1;
        for (Result r = chained; r != null; r = r.chained) {
            n++;
        }
        return n;
    }

    /** The message of an error or warning. */
    public String getMainString() {
        return mainString;
    }

    /** The SQL state of an error or warning. */
    public String getSubString() {
        return subString;
    }

    public String getMessage() {
        return mainString;
    }

    public String getSqlState() {
        return subString;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** The throwable an error result was made from, on the side that made it. */
    public Throwable getException() {
        return exception;
    }

    public RowCursor getNavigator() {
        return navigator;
    }

    public RowCursor getCursor() {
        return navigator;
    }

    public RowCursor cursor() {
        return navigator;
    }

    /** The id of the cursor a bulk load command opened. */
    public long cursorHandle() {
        return statementId;
    }

    /** The type of the result: {@link #ERROR} for a failed request. */
    public int status() {
        return statusCode;
    }

    /** The values of the out parameters of a call: none, as the engine runs no procedures. */
    public Object[] getOutValues() {
        return null;
    }

    /** Binds the rows to the session that received them, which fetches the rest of them. */
    public void setSession(SessionInterface session) {
        // Every result in the chain is bound, not only the first. Each buffer that does not stream
        // fetches all its remaining blocks here.
        for (Result r = this; r != null; r = r.chained) {
            if (r.navigator instanceof RowBuffer) {
                ((RowBuffer) r.navigator).setSession(session);
            }
        }
    }

    /** Appends a result to the chain. */
    public void append(Result r) {
        // Walks to the end each time. A chain that r already starts stays attached behind it.
        Result last = this;
        while (last.chained != null) {
            last = last.chained;
        }
        last.chained = r;
    }

    public Result peekNext() {
        return chained;
    }

    public Result nextResult() {
        return chained;
    }

    // ---------------------------------------------------------------- packets

    /** The name of a packet type, for traces. */
    public static String packetTypeName(byte type) {
        // Every type code fits in a byte, so the int constants serve as case labels.
        switch (type) {
            case UPDATECOUNT: return "UPDATECOUNT";
            case ERROR: return "ERROR";
            case DATA: return "DATA";
            case PREPARE_ACK: return "PREPARE_ACK";
            case SETSESSIONATTR: return "SETSESSIONATTR";
            case BATCHEXECUTE: return "BATCHEXECUTE";
            case REQUESTDATA: return "REQUESTDATA";
            case BATCHEXECRESPONSE: return "BATCHEXECRESPONSE";
            case WARNING: return "WARNING";
            case GENERATED: return "GENERATED";
            case CONNECT: return "CONNECT";
            case DISCONNECT: return "DISCONNECT";
            case TX: return "TX";
            case EXECDIRECT: return "EXECDIRECT";
            case EXECUTE: return "EXECUTE";
            case FREESTMT: return "FREESTMT";
            case PREPARE: return "PREPARE";
            case CANCEL: return "CANCEL";
            case BULK: return "BULK";
            default: return "TYPE_" + type;
        }
    }

    /** Writes the packet to the writer's buffer. */
    public void write(RowWriter out, boolean flush) throws IOException {
        out.reset();
        out.writeByte(statusCode);
        // A placeholder for the length, patched once the body is written.
        out.writeInt(0);
        writeBody(out);
        // The length, at offset 1 after the type byte, counts the whole packet including its 5
        // header bytes. Example: a body of 100 bytes gives 105.
        out.setInt(1, out.size());
        if (flush) {
            out.flush();
        }
    }

    /** Writes the packet to the writer's buffer. */
    public void serialize(RowWriter out, boolean flush) throws IOException {
        write(out, flush);
    }

    /** Sends the packet on the channel, written through the writer. */
    public void write(SessionParams session, OutputChannel channel, RowWriter out) throws IOException {
        // Written without flushing the writer: the packet goes out on the channel instead, which
        // is then flushed.
        write(out, false);
        channel.write(out.getBuffer(), 0, out.size());
        channel.flush();
    }

    /**
     * The field order here must match readBody exactly; a field added or moved in one must be
     * added or moved in the other at the same place.
     */
    private void writeBody(RowWriter out) {
        // the connect properties come first, as traces mask this block
        out.writeInt(databaseId);
        out.writeString(credentials);
        out.writeLong(sessionId);
        out.writeLong(statementId);
        out.writeInt(updateCount);
        out.writeString(mainString);
        out.writeString(subString);
        out.writeInt(errorCode);
        out.writeInt(maxRows);
        out.writeInt(fetchSize);
        out.writeInt(fetchMode);
        out.writeInt(fetchDirection);
        out.writeInt(queryTimeout);
        out.writeInt(resultFlags);
        out.writeInt(generatedKeysMode);
        out.writeInt(actionType);
        out.writeInt(accessMode);
        out.writeInt(inSchemaQuery);
        out.writeInt(stmtCallLimit);
        out.writeInt(stmtCallDepth);
        out.writeString(rowIdTableName);
        out.writeString(rowIdColumnName);
        writeMetadata(out, metadata);
        writeMetadata(out, resultSetMetadata);
        // The third metadata block is always written, even when empty, as a 0 byte.
        writeMetadata(out, metaDataRef.get());
        if (parameterValues == null) {
            // -1 tells no parameter values from an empty array.
            out.writeInt(-1);
        } else {
            out.writeInt(parameterValues.length);
            // Values are typed only when the parameter metadata has exactly one type per value.
            // Otherwise each value is written with writeObject, and the flag byte tells the reader
            // which form follows.
            if (resultSetMetadata != null && resultSetMetadata.getColumnCount() == parameterValues.length) {
                out.writeByte(1);
                out.writeData(parameterValues, resultSetMetadata.columnTypes, parameterValues.length);
            } else {
                out.writeByte(0);
                for (Object v : parameterValues) {
                    out.writeObject(v);
                }
            }
        }
        // The rows come after the metadata, because the reader needs the metadata to type them.
        writeRows(out);
        if (errors == null) {
            // -1 tells no warnings from none raised.
            out.writeInt(-1);
        } else {
            out.writeInt(errors.length);
            for (ProtocolException e : errors) {
                out.writeString(e.getMessage());
                out.writeString(e.getSqlState());
                out.writeInt(e.getErrorCode());
            }
        }
        if (chained == null) {
            // 0 ends the chain. Otherwise the next result's type byte and body follow in the same
            // packet, under the one length.
            out.writeByte(0);
        } else {
            out.writeByte(chained.statusCode);
            chained.writeBody(out);
        }
    }

    private static void writeMetadata(RowWriter out, ResultMetadata md) {
        if (md == null) {
            out.writeByte(0);
        } else {
            out.writeByte(1);
            md.write(out);
        }
    }

    /**
     * The rows, typed by the columns, or for a batch request by the parameters; update counts of
     * a batch response are integers.
     */
    private void writeRows(RowWriter out) {
        if (navigator == null) {
            // -1 tells no navigator from an empty one (0 rows).
            out.writeInt(-1);
            return;
        }
        SqlDataType[] types = rowTypes();
        int width = types == null ? 1 : types.length;
        RowCursor rows = navigator;
        // Reset before and after, so all rows are written from the first; any position the caller
        // held is lost.
        rows.reset();
        // Only the rows held in memory are counted; the flag byte after them tells whether the
        // engine holds more.
        out.writeInt(rows.getRowCount());
        while (rows.next()) {
            Object[] row = rows.getRow();
            if (types == null) {
                // Untyped rows carry one value each, such as the update counts of a batch
                // response.
                out.writeObject(row[0]);
            } else {
                out.writeData(row, types, width);
            }
        }
        rows.reset();
        out.writeByte(rows instanceof RowBuffer && ((RowBuffer) rows).hasPending() ? 1 : 0);
    }

    private SqlDataType[] rowTypes() {
        if (statusCode == BATCHEXECUTE) {
            // A batch request must have parameter metadata, or this throws a NullPointerException.
            return resultSetMetadata.columnTypes;
        }
        if (metadata != null && statusCode != BATCHEXECRESPONSE) {
            // Only the first getColumnCount types are used, so any entries after them in
            // columnTypes are never written.
            SqlDataType[] types = new SqlDataType[metadata.getColumnCount()];
            System.arraycopy(metadata.columnTypes, 0, types, 0, types.length);
            return types;
        }
        // Null makes each row a single untyped value.
        return null;
    }

    /**
     * Reads the response to a request from the stream: the type and length from the stream, the
     * rest through the reader, which loads it from its input.
     */
    public static Result readResult(Result request, DataInputStream in, RowReader reader) throws IOException {
        int type = in.readByte();
        int length = in.readInt();
        // The type byte and the length int take 5 bytes, so the reader loads the rest. Example: a
        // length of 105 leaves 100.
        reader.readPacket(length - 5);
        return readBody(type, reader);
    }

    /**
     * Reads a packet whose type has been read; the reader is positioned at its length.
     */
    public static Result read(SessionParams session, Result request, int type, DataInputStream in, RowReader reader,
            boolean complete) throws IOException {
        // The length is read and not used; the reader already holds the packet.
        reader.readInt();
        return readBody(type, reader);
    }

    /**
     * Reads a packet whose type has been read; the reader is positioned at its length.
     */
    public static Result parseResult(SessionParams session, Result request, byte type, DataInputStream in,
            RowReader reader, boolean complete) throws IOException {
        return read(session, request, type, in, reader, complete);
    }

    private static Result readBody(int type, RowReader in) throws IOException {
        // Reads the fields in the order writeBody writes them.
        Result r = new Result(type);
        r.databaseId = in.readInt();
        r.credentials = in.readString();
        r.sessionId = in.readLong();
        r.statementId = in.readLong();
        r.updateCount = in.readInt();
        r.mainString = in.readString();
        r.subString = in.readString();
        r.errorCode = in.readInt();
        r.maxRows = in.readInt();
        r.fetchSize = in.readInt();
        r.fetchMode = in.readInt();
        r.fetchDirection = in.readInt();
        r.queryTimeout = in.readInt();
        r.resultFlags = in.readInt();
        r.generatedKeysMode = in.readInt();
        r.actionType = in.readInt();
        r.accessMode = in.readInt();
        r.inSchemaQuery = in.readInt();
        r.stmtCallLimit = in.readInt();
        r.stmtCallDepth = in.readInt();
        r.rowIdTableName = in.readString();
        r.rowIdColumnName = in.readString();
        r.metadata = readMetadata(in);
        r.resultSetMetadata = readMetadata(in);
        r.metaDataRef.set(readMetadata(in));
        int count = in.readInt();
        if (count >= 0) {
            if (in.readByte() == 1) {
                // The typed form relies on resultSetMetadata, which was read just above.
                r.parameterValues = in.readData(r.resultSetMetadata.columnTypes, count);
            } else {
                r.parameterValues = new Object[count];
                for (int i = 0; i < count; i++) {
                    r.parameterValues[i] = in.readObject();
                }
            }
        }
        int rowCount = in.readInt();
        if (rowCount >= 0) {
            // rowTypes depends on the type and metadata already read, so the rows must follow
            // them.
            SqlDataType[] types = r.rowTypes();
            RowBuffer rows = new RowBuffer();
            for (int i = 0; i < rowCount; i++) {
                rows.addRow(types == null ? new Object[] {in.readObject()} : in.readData(types, types.length));
            }
            if (in.readByte() == 1) {
                // Later blocks are asked for by this result's statementId, with its fetch size and
                // metadata; streaming, as the reader reports it, decides when they are fetched.
                rows.setPending(r.statementId, r.fetchSize, r.metadata, in.isStreaming());
                r.mode = 1;
            }
            r.navigator = rows;
        }
        int errorCount = in.readInt();
        if (errorCount >= 0) {
            r.errors = new ProtocolException[errorCount];
            for (int i = 0; i < errorCount; i++) {
                String message = in.readString();
                String state = in.readString();
                r.errors[i] = new ProtocolException(message, state, in.readInt());
            }
        }
        int next = in.readByte();
        if (next != 0) {
            // Chained results are read recursively from the same packet until a 0 type byte.
            r.chained = readBody(next, in);
        }
        return r;
    }

    private static ResultMetadata readMetadata(RowReader in) throws IOException {
        return in.readByte() == 0 ? null : ResultMetadata.read(in);
    }
}
