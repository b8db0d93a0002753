/*
 * Parses delimited text from a Reader or an InputStream into per-row slots of the CsvColumnData
 * columns held by a ColumnSet. A state machine of State objects walks pos through the current
 * buffer and stores each field as it ends. Unthreaded, read() refills one buffer and parses a row
 * on demand into slot 0. Threaded, a ReadThread fills a ring of Blocks from pooled buffers while a
 * ParseThread parses rows ahead into a ring of bufferCount slots; semaphores pass ownership of
 * blocks and slots between threads. All parsing state (pos, limit, colIndex, currentColumn,
 * tokenStart, the delimiter match fields) is shared instance fields, so read() must be called in
 * sequence and close() ends the threads.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;
import java.util.concurrent.Semaphore;

import com.ibm.fluidquery.googlebigqueryutil.AssertUtil;
import com.ibm.fluidquery.googlebigqueryutil.JavaVersion;

/**
 * Parses CSV (comma separated value) data.
 */
final class DelimitedParser {

    private static String footprint = "$Revision$";

    /* Semaphores and other concurrency objects */
    Object pendingBuffer;
    /**
     * Chosen once in the constructor; selects between the block-based path (read thread, parse
     * thread, slot ring) and the single-buffer path in read, parseUpTo, emitField and the
     * endOfBuffer handlers.
     */
    boolean threaded;
    /**
     * Char array held back by collectPending from a MODE_NULL_ARRAY column, kept until a different
     * non-null array shows up in a later row, at which point it is returned to the pool.
     */
    Object pendingValue;
    ReadThread readThread = null;
    Block currentBlock = null;
    ParseThread parseThread = null;
    /**
     * Size of the row slot ring shared by the parse thread and read(); it sizes statuses, errors
     * and the ParseThread semaphores, and both sides wrap their index back to 0 at this value.
     */
    int bufferCount;

    // Buffer fields
    static int STATUS_END = 0;
    /**
     * Slot outcomes written by the parse thread into statuses and read by read(): END returns -1,
     * ROW returns the slot index, ERROR rethrows the exception stored at the same index in errors.
     * A fresh slot holds 0, which reads as END.
     */
    static int STATUS_ROW = 1;
    static int STATUS_ERROR = 2;
    SQLException[] errors = null;
    private int[] statuses;
    /**
     * Slot the parser is writing into. Only the parse thread changes it, so in unthreaded mode
     * every row is parsed into slot 0.
     */
    int rowIndex = 0;
    /**
     * Slot last handed to the caller by threaded read(); the next call advances it by one around
     * the ring.
     */
    int readIndex = 0;
    /**
     * Set by countRows so the unthreaded read() stops once it reaches the first field and leaves
     * the column parsing to the caller.
     */
    boolean prefetching = false;

    /* Input, incoming data, and parsing state */
    private boolean isStream;
    /**
     * Only one of charBuffer and byteBuffer is in use, chosen by isStream. Threaded, it points at
     * the current Block's pooled array and changes at each block switch; unthreaded, it is
     * allocated once in the constructor and refilled in place.
     */
    private char[] charBuffer;
    private Reader reader;
    private byte[] byteBuffer;
    private InputStream inputStream;
    private ColumnSet source;
    private int columnCount;
    private int bufferSize;
    private boolean reuseRows;
    private State currentState;
    private int pos;           // current position in buffer
    private int limit;         // limit of current buffer
    private int colIndex;      // current column position
    private CsvColumnData currentColumn;
    /**
     * Start of the open field's text in the current buffer, or -1 when none is open. emitField
     * stores the characters from here to pos, and emitQuotedField sets it to 0 so a field spanning
     * buffers continues at the start of the next one.
     */
    private int tokenStart;
    /**
     * Counters for the '{...}' form: pendingQuotes counts characters of the wrapper and
     * pendingChars characters of the quoted text inside it. emitPending passes both to makeString
     * and resets them.
     */
    private int pendingQuotes;
    private int pendingChars;
    /**
     * Number of spaces seen after an unquoted value; resetFieldNo sets 1 when the first space is
     * met, each further blank adds one, and markFieldEnd passes it to truncate.
     */
    private int fieldNo;
    /**
     * Rows completed so far; countLine adds one per row delimiter, and the parser errors report it
     * as their line argument.
     */
    private int lineNumber;
    /**
     * True until read() first runs; the first threaded call reports the slot filled during startup
     * instead of advancing, and the first unthreaded call has no previous row to finish.
     */
    private boolean firstCall;

    /* Parser states */
    private State rowStartState;
    /**
     * One instance of each state is built in the constructor and reused. Code compares
     * currentState with these references, for example fieldStartState, unquotedState and
     * fieldEndState, to decide when a scan loop stops.
     */
    private State fieldStartState;
    private State crState;
    private State commentLineState;
    private State slashState;
    private State spaceState;
    private State trailingSpaceState;
    private State quoteOpenState;
    private State quotedTextState;
    private State quotedValueState;
    private State quoteEscapeState;
    private State unquotedState;
    private State fieldEndState;
    private State quoteCloseState;
    private State commentState;
    private State braceState;
    private State escapeDState;
    private State escapeDDState;
    private State escapeSpaceState;
    private State escapeLLState;
    private State escapeOState;
    private State escapeBState;
    private State escapeFState;
    private State escapeIState;
    private State escapeLState;
    private State escapeEState;
    private State escapeEndState;
    private State escapeQuoteState;
    private State escapeCloseState;

    /* Creates the parser's exceptions */
    private BaseExceptions exceptions;

    /* Strings used for row and field delimiters */
    private String rowDelimiterText;
    /**
     * The constructor sets this to null for default delimiters (a single comma for fields; LF, CR
     * or CR LF for rows). Null makes the states use their built-in ',', '\n' and '\r' cases;
     * non-null text sends a matching first character to matchDelimiters.
     */
    private String fieldDelimiterText;

    /* Row and field delimiter values */
    char rowDelimiter = '\n';
    /**
     * First character of each delimiter text; a character equal to it is what sends a state into
     * matchDelimiters.
     */
    char fieldDelimiter = ',';
    /**
     * Results of matchDelimiters: the Found flags tell which delimiter completed, and the Matched
     * counts give how many characters after pos belong to it and must be skipped by the caller.
     */
    int fieldDelimMatched = 0;
    int rowDelimMatched = 0;
    boolean rowDelimFound = false;
    boolean fieldDelimFound = false;
    int rowDelimLength = 0;
    int fieldDelimLength = 0;

    /**
     * Stores the delimiters and switches the defaults to built-in handling, binds the input, sizes
     * the per-slot arrays and builds every state. It then either starts the read and parse
     * threads, which begin consuming input at once, or allocates the single buffer used by the
     * unthreaded path.
     */
    public DelimitedParser(Object reader, ColumnSet source, int bufferSize,
            boolean reuseRows, BaseExceptions exceptions, int bufferCount,
            long maxRows, boolean disableThread, String rowDelimiterText,
            String fieldDelimiterText) throws SQLException {

        this.exceptions = exceptions;
        this.rowDelimiterText = rowDelimiterText;
        this.fieldDelimiterText = fieldDelimiterText;
        this.bufferCount = bufferCount;
        // Both delimiter texts must be non-empty: charAt(0) on an empty string throws
        // StringIndexOutOfBoundsException.
        this.rowDelimLength = this.rowDelimiterText.length();
        this.rowDelimiter = this.rowDelimiterText.charAt(0);

        // CR or LF for row delimiter
        if (this.rowDelimLength == 1
                && (this.rowDelimiter == '\n' || this.rowDelimiter == '\r')) {

            // A single LF or CR row delimiter is handled by the built-in newline cases, so its
            // text is dropped.
            this.rowDelimiterText = null;
        }
        // CR/LF
        else if (this.rowDelimLength == 2) {
            char second = this.rowDelimiterText.charAt(1);
            if ((this.rowDelimiter == '\r' && second == '\n')) {
                // CR followed by LF is also built in: a CR ends the row and crState then requires
                // the LF.
                this.rowDelimiterText = null;
            }
        }

        // comma for field delimiter
        this.fieldDelimLength = this.fieldDelimiterText.length();
        this.fieldDelimiter = this.fieldDelimiterText.charAt(0);
        if (this.fieldDelimLength == 1 && this.fieldDelimiter == ',') {
            // Only a lone comma is treated as the built-in field delimiter; a longer text
            // beginning with a comma keeps its text and is matched by matchDelimiters.
            this.fieldDelimiterText = null;
        }

        // Any argument that is not a Reader is cast to InputStream, so another type throws
        // ClassCastException here.
        if (reader instanceof Reader) {
            this.reader = (Reader) reader;
            this.isStream = false;
        } else {
            this.inputStream = (InputStream) reader;
            this.isStream = true;
        }

        this.source = source;
        this.columnCount = this.source.count();

        // One status and one error place per row slot, indexed by the same slot numbers as the
        // column data.
        this.statuses = new int[this.bufferCount];
        this.errors = new SQLException[this.bufferCount];
        this.reuseRows = reuseRows;
        this.firstCall = true;

        this.rowStartState = new RowStartState();
        this.fieldStartState = new FieldStartState();
        this.crState = new CrState();
        this.commentLineState = new CommentLineState();
        this.slashState = new SlashState();
        this.spaceState = new SpaceState();
        this.trailingSpaceState = new TrailingSpaceState();
        this.quoteOpenState = new QuoteOpenState();
        this.quotedTextState = new QuotedTextState();
        this.quotedValueState = new QuotedValueState();
        this.quoteEscapeState = new QuoteEscapeState();
        this.unquotedState = new UnquotedValueState();
        this.fieldEndState = new FinalState();
        this.quoteCloseState = new QuoteCloseState();
        this.commentState = new CommentState();
        this.braceState = new BraceState();
        this.escapeDState = new EscapeLetterDState();
        this.escapeDDState = new EscapeLetterDDState();
        this.escapeSpaceState = new EscapeSpaceState();
        this.escapeLLState = new EscapeLetterLLState();
        this.escapeOState = new EscapeLetterOState();
        this.escapeBState = new EscapeLetterBState();
        this.escapeFState = new EscapeLetterFState();
        this.escapeIState = new EscapeLetterIState();
        this.escapeLState = new EscapeLetterLState();
        this.escapeEState = new EscapeLetterEState();
        this.escapeEndState = new EscapeEndState();
        this.escapeQuoteState = new EscapeQuoteState();
        this.escapeCloseState = new EscapeCloseState();

        // use reader and parser threads unless disabled
        if (!disableThread && JavaVersion.getSpecVersion() >= 1.5) {
            this.threaded = true;
            // The read thread is started first; ParseThread.run spins until the read thread has
            // filled its first blocks and set initialized.
            this.readThread = new ReadThread(bufferSize);
            this.readThread.start();
            this.parseThread = new ParseThread(maxRows);
            this.parseThread.start();
        } else {
            // Without threads, one buffer of bufferSize is allocated and refilled in place by read
            // and parseUpTo.
            this.threaded = false;
            if (this.isStream) {
                this.byteBuffer = new byte[bufferSize];
            } else {
                this.charBuffer = new char[bufferSize];
            }
            this.bufferSize = bufferSize;
        }
    }

    /**
     * Threaded, releases the block lock and row slot this side still holds so the other threads
     * are not left waiting, and sets both finished flags that their loops test between iterations.
     * Unthreaded, nothing is released.
     */
    public void close() {
        if (this.threaded) {
            this.readThread.releaseBlock(currentBlock);
            this.readThread.finished = true;
            this.parseThread.releaseSlot(this.readIndex);
            this.parseThread.finished = true;
        }
    }

    private void clearTokenStart() {
        tokenStart = -1;
    }

    private void resetPending() {
        pendingQuotes = 0;
        pendingChars = 0;
    }

    private void markTokenStart() {
        tokenStart = pos;
    }

    private void incFieldNo() {
        fieldNo++;
    }

    private void incPendingQuotes() {
        pendingQuotes++;
    }

    private void incPendingChars() {
        pendingChars++;
    }

    private void decPos() {
        pos--;
    }

    /**
     * Stores the open field, from tokenStart to pos minus delimLength, in the current column's row
     * slot, then marks no token open. delimLength is the number of extra delimiter characters the
     * caller has already stepped over: for "abc||" with delimiter "||", tokenStart 0 and pos moved
     * from 3 to 4 give length 4 - 0 - 1 = 3, storing "abc".
     */
    private void emitField(int delimLength) throws SQLException {
        if (isStream) {
            currentColumn.setBytesUnsupported(rowIndex, byteBuffer, tokenStart,
                    pos - tokenStart - delimLength);
        } else {
            currentColumn.setChars(rowIndex, charBuffer, tokenStart,
                    pos - tokenStart - delimLength);
        }
        // Threaded bookkeeping of pooled buffers: a MODE_NULL_ARRAY value forgets the remembered
        // buffer; a MODE_BUFFER value remembers the current buffer if none is held, and if a
        // different buffer was remembered, that one is returned to the pool and forgotten.
        if (threaded) {
            int mode = currentColumn.modes[rowIndex];
            if (mode == CsvColumnData.MODE_NULL_ARRAY) {
                pendingBuffer = null;
            } else if (mode == CsvColumnData.MODE_BUFFER) {
                if (isStream) {
                    if (pendingBuffer == null) {
                        pendingBuffer = byteBuffer;
                    } else if (pendingBuffer != byteBuffer) {
                        readThread.pool.returnBuffer(pendingBuffer);
                        pendingBuffer = null;
                    }
                } else {
                    if (pendingBuffer == null) {
                        pendingBuffer = charBuffer;
                    } else if (pendingBuffer != charBuffer) {
                        readThread.pool.returnBuffer(pendingBuffer);
                        pendingBuffer = null;
                    }
                }
            }
        }
        clearTokenStart();
    }

    /**
     * Called at each row delimiter; the row must end on the last column. Example: with 3 columns
     * and a row delimiter met in the second field, colIndex 1 differs from 2 and the 6151 parser
     * error is raised with the line number, "3" and "2".
     */
    private void countLine() throws SQLException {
        lineNumber++;

        if (colIndex != columnCount - 1) {
            throw exceptions.createExceptionWithArgs(6151, new String[] { String.valueOf(lineNumber),
                    String.valueOf(columnCount), String.valueOf(colIndex + 1) },
                    "ParserError");
        }
    }

    /**
     * Passes fieldNo, the count of spaces collected in spaceState, to the column's truncate for
     * the current row.
     */
    private void markFieldEnd() {
        currentColumn.truncate(rowIndex, fieldNo);
    }

    /**
     * Marks the current row's value null; used when a delimiter comes before any field text,
     * whereas "" stores an empty value through emitEmptyQuoted.
     */
    private void markNullField() {
        currentColumn.nulls[rowIndex] = true;
    }

    /**
     * Once colIndex reaches columnCount, currentColumn becomes null; parseUpTo stops before that,
     * since its colNo is at most columnCount - 1.
     */
    private void nextColumn() {
        colIndex++;
        if (colIndex < columnCount) {
            currentColumn = source.columns[colIndex];
        } else {
            currentColumn = null;
        }
    }

    private void resetFieldNo() {
        fieldNo = 1;
    }

    /**
     * Hands the '{...}' counters to makeString for the current row, then clears them so the next
     * field starts from zero.
     */
    private void emitPending() throws SQLException {
        currentColumn.makeString(rowIndex, pendingQuotes, pendingChars);
        resetPending();
    }

    /**
     * Stores a zero-length value for a "" field; this differs from markNullField, which flags a
     * field with no text at all.
     */
    private void emitEmptyQuoted() throws SQLException {
        if (isStream) {
            currentColumn.setBytesUnsupported(rowIndex, byteBuffer, 0, 0);
        } else {
            currentColumn.setChars(rowIndex, charBuffer, 0, 0);
        }
    }

    /**
     * Prepares the current slot for a new row: resets every column's slot, returns to column 0 and
     * clears the token and pending counters. With zero columns, currentColumn is null.
     */
    private void resetColumns() {
        for (int i = 0; i < columnCount; i++) {
            source.columns[i].reset(rowIndex);
        }
        colIndex = 0;
        currentColumn = columnCount > 0 ? source.columns[0] : null;
        clearTokenStart();
        resetPending();
    }

    /**
     * Runs from State.endOfBuffer in unthreaded mode just before the single buffer is refilled;
     * columns already finished in this row are reset when rows are reused, otherwise moveToBuffer
     * is called for their slot.
     */
    private void resetColumnsBefore() throws SQLException {
        for (int i = 0; i < colIndex; i++) {
            if (reuseRows) {
                source.columns[i].reset(rowIndex);
            } else {
                source.columns[i].moveToBuffer(rowIndex);
            }
        }
    }

    /**
     * Appends the part of an open field that lies before the buffer end, from tokenStart to pos,
     * then sets tokenStart to 0 so the field resumes at the start of the next buffer. Threaded,
     * when the part covers the whole buffer (tokenStart 0 and length equal to limit) of a
     * MODE_BUFFER value, the buffer goes back to the pool after the append.
     */
    private void emitQuotedField(int rowIndex) throws SQLException {
        boolean appendReturn = false;

        if (threaded && currentColumn.modes[rowIndex] == CsvColumnData.MODE_BUFFER
                && tokenStart == 0 && (pos - tokenStart == limit)) {
            appendReturn = true;
        }

        if (isStream) {
            currentColumn.appendBytesUnsupported(rowIndex, byteBuffer, tokenStart, pos
                    - tokenStart);

            if (appendReturn) {
                readThread.pool.returnBuffer(byteBuffer);
            }
        } else {
            currentColumn.appendChars(rowIndex, charBuffer, tokenStart, pos - tokenStart);

            if (appendReturn) {
                readThread.pool.returnBuffer(charBuffer);
            }
        }
        tokenStart = 0;
    }

    /**
     * Buffer-end handler for states without open text: calls moveToBuffer for the current row and
     * marks no token open.
     */
    private void emitQuotedTail(int rowIndex) throws SQLException {
        currentColumn.moveToBuffer(rowIndex);
        tokenStart = -1;
    }

    /**
     * Transfers objects which are pending deletion to the read thread's buffer queue.
     */
    private void collectPending(int rowIndex) {
        // Runs on the slot the caller has just left. For MODE_NULL_ARRAY columns, pendingValue
        // keeps one array; when a different non-null array appears, the kept one goes back to the
        // pool, the new one is kept and the column's reference is cleared. MODE_BUFFER columns
        // close and clear their buffer.
        for (int i = 0; i < columnCount; i++) {
            CsvColumnData column = source.columns[i];
            if (column.modes[rowIndex] == CsvColumnData.MODE_NULL_ARRAY) {
                if (pendingValue == null) {
                    pendingValue = column.getCharArray(rowIndex);
                } else if (column.getCharArray(rowIndex) != null) {
                    if (pendingValue != column.getCharArray(rowIndex)) {
                        readThread.pool.returnBuffer(pendingValue);
                        pendingValue = column.getCharArray(rowIndex);
                        column.clearCharArray(rowIndex);
                    }
                }
            } else if (column.modes[rowIndex] == CsvColumnData.MODE_BUFFER) {
                column.closeBuffer(rowIndex);
                column.clearBuffer(rowIndex);
            }
        }
    }

    /**
     * @return the buffer index containing the row, or -1 at the end of the input
     */
    int read() throws SQLException {

        // Returns the slot holding the next row, or -1 at the end. Threaded, it waits for rows
        // parsed by ParseThread. Unthreaded, it finishes any unparsed part of the previous row,
        // scans to the first field and parses the whole row into slot 0, which is why ret stays 0.
        int ret = 0;

        if (threaded) {

            int prevIndex = 0;

            // fetch the first row
            if (firstCall) {
                firstCall = false;

                // Wait for the initialization to complete and then return the buffer
                while (!parseThread.initialized) {
                }

                // The parse thread has already filled slot 0; a MODE_NULL_ARRAY first column seeds
                // pendingValue so collectPending compares later arrays with it.
                CsvColumnData column = source.columns[0];
                if (column.modes[0] == CsvColumnData.MODE_NULL_ARRAY) {
                    pendingValue = column.getCharArray(0);
                }

                // On the first call readIndex is 0, and the parse thread's startup permit for slot
                // 0 passes to the caller; the next call releases it.
                if (statuses[readIndex] == STATUS_ROW)
                    ret = readIndex;
                else if (statuses[readIndex] == STATUS_END)
                    ret = -1;
                else
                    throw errors[readIndex];

                // query the next row
            } else {
                // The next slot is acquired before the previous one is recycled and released: the
                // acquire waits until the parse thread gives up that slot's permit, and the
                // previous row stays untouched until then. Example with bufferCount 4: from slot 3
                // the index wraps to 0.
                prevIndex = readIndex;

                if (readIndex + 1 == bufferCount)
                    readIndex = 0;
                else
                    readIndex++;

                // wait until the parse thread has filled the next row
                parseThread.acquireSlot(readIndex);

                // return pending objects to the read thread's queue
                collectPending(prevIndex);

                // relinquish the row so the parse thread can use it
                parseThread.releaseSlot(prevIndex);

                // The slot's status decides the result; an error stored by the parse thread
                // surfaces here as the thrown SQLException.
                if (statuses[readIndex] == STATUS_ROW)
                    ret = readIndex;
                else if (statuses[readIndex] == STATUS_END)
                    ret = -1;
                else
                    throw errors[readIndex];
            }

        }
        // //////////////////////////////////////////////////////////////////
        // Non-threaded read below
        // //////////////////////////////////////////////////////////////////
        else {

            // The first call has no earlier row to finish.
            if (firstCall) {
                firstCall = false;
            }
            // ensure previous row is parsed
            else {

                // If the caller did not parse every column of the previous row, the rest is parsed
                // now so pos sits at the next row; otherwise the last consumed character is
                // checked to be a row end.
                if (colIndex < source.count()) {
                    parseUpTo(source.count() - 1);
                } else if (pos != 0) {
                    checkRowEnd();
                }
            }

            // All columns of slot 0 are cleared before scanning the new row.
            resetColumns();

            currentState = rowStartState;

            // Steps until a field starts; comment lines are consumed on the way. At the buffer
            // end, endOfBuffer lets the state save partial text, the buffer is refilled from 0,
            // and a -1 read calls endOfInput, which RowStartState and CommentState accept, and
            // returns -1.
            while (true) {
                if (pos == limit) {
                    currentState.endOfBuffer();

                    try {
                        if (isStream) {
                            limit = inputStream.read(byteBuffer, 0, byteBuffer.length);
                        } else {
                            limit = reader.read(charBuffer, 0, charBuffer.length);
                        }
                    } catch (IOException e) {
                        // An IOException becomes an SQLException carrying only its message.
                        throw new SQLException(e.getMessage());
                    }

                    if (limit == -1) {
                        currentState.endOfInput();
                        return -1;
                    }

                    pos = 0;
                    continue;
                }

                currentState.step();

                // Leaving on fieldStartState or unquotedState hands the state machine to parseUpTo
                // at the first column.
                if (currentState == fieldStartState || currentState == unquotedState) {
                    break;
                }
            }

            // If not prefetching, parse up to the specified position of the row.
            // Otherwise this is only a PREPARE scan.
            if (!prefetching) {
                // Parses every column of the row in order.
                for (int i = 0; i < columnCount; i++) {
                    parseUpTo(i);
                }
                // checkRowEnd reads the character at pos - 1, so it is skipped when pos is 0.
                if (pos != 0) {
                    checkRowEnd();
                }
            }
        }

        return ret;
    }

    /**
     * Threaded counterpart of the unthreaded scan: resets the slot and steps from RowStartState
     * through comment lines to the first field, taking new blocks from the read thread as buffers
     * run out. Returns false at end of input and true when a field starts; the parse thread then
     * runs parseUpTo for each column. A null block raises the 6180 exception.
     */
    boolean fillBlock() throws SQLException {
        resetColumns();

        currentState = rowStartState;

        while (true) {
            if (pos == limit) {
                currentState.endOfBuffer();

                Block nextBlock = readThread.nextBlock();

                if (nextBlock == null) {
                    throw exceptions.createException(6180);
                }

                // The old block's lock is released only after the next block is held, which lets
                // the read thread take the old one back and refill it.
                readThread.releaseBlock(currentBlock);
                currentBlock = nextBlock;

                if (this.isStream)
                    this.byteBuffer = currentBlock.bytes;
                else
                    this.charBuffer = currentBlock.chars;
                this.limit = currentBlock.length;

                if (limit == -1) {
                    currentState.endOfInput();
                    return false;
                }

                pos = 0;
                continue;
            }

            currentState.step();
            // A step can switch blocks inside matchDelimiters and reach end of input there,
            // leaving limit at -1.
            if (limit == -1) {
                return false;
            }

            if (currentState == fieldStartState || currentState == unquotedState) {
                break;
            }
        }

        if (pos != 0) {
            checkRowEnd();
        }
        return true;
    }

    /**
     * Checks that the character just before pos ended a row. With custom row text, rowDelimFound
     * must be set and the character must equal the text's last character; with built-in delimiters
     * it must be '\n'. Example: after "a,b\n" the character at pos - 1 is '\n', so the row passes.
     * Failure raises 6153 with lineNumber + 1.
     */
    private void checkRowEnd() throws SQLException {
        char currentChar;

        if (isStream) {
            currentChar = (char) byteBuffer[pos - 1];
        } else {
            currentChar = charBuffer[pos - 1];
        }

        boolean lineOk = true;
        if (null != this.rowDelimiterText) {
            if (!(rowDelimFound && currentChar == rowDelimiterText.charAt(rowDelimLength - 1)))
                lineOk = false;
        } else {
            if (currentChar != '\n') {
                lineOk = false;
            }
        }

        if (!lineOk) {
            throw exceptions.createExceptionWithArgs(6153, new String[] { String.valueOf(lineNumber + 1) },
                    "ParserError");
        }
    }

    /**
     * Parses the current row from colIndex up to and including column colNo. Each outer pass
     * handles one field: it loops until fieldEndState, fetching the next block or refilling the
     * buffer at limit, running the unquoted, space and field-start states inline and other states
     * through step(). It then moves to the next column with currentState back at field start.
     */
    void parseUpTo(int colNo) throws SQLException {
        // Both flags start each call cleared; matchDelimiters sets them.
        fieldDelimFound = false;
        rowDelimFound = false;

        char currentChar;
        while (true) {
            if (colIndex > colNo) {
                break;
            }

            do {
                if (pos == limit) {
                    currentState.endOfBuffer();
                    if (threaded) {
                        Block nextBlock = readThread.nextBlock();
                        if (nextBlock == null) {
                            throw exceptions.createException(6180);
                        }

                        readThread.releaseBlock(currentBlock);
                        currentBlock = nextBlock;

                        if (this.isStream)
                            this.byteBuffer = currentBlock.bytes;
                        else
                            this.charBuffer = currentBlock.chars;
                        this.limit = currentBlock.length;

                    } else {
                        try {
                            if (isStream) {
                                limit = inputStream.read(byteBuffer, 0, byteBuffer.length);
                            } else {
                                limit = reader.read(charBuffer, 0, charBuffer.length);
                            }
                        } catch (IOException e) {
                            throw new SQLException(e.getMessage());
                        }
                    }

                    // At end of input the current state's endOfInput decides; the base version
                    // throws 6155, so input ending inside a field is an error.
                    if (limit == -1) {
                        currentState.endOfInput();
                    } else {
                        pos = 0;
                    }

                } else if (currentState == unquotedState) {
                    // Unquoted text is consumed in this inner loop until a delimiter, a blank that
                    // moves to spaceState, or the buffer end; tokenStart stays where the text
                    // began.
                    boolean fieldEnd = false;
                    do {

                        if (isStream) {
                            currentChar = (char) byteBuffer[pos];
                        } else {
                            currentChar = charBuffer[pos];
                        }

                        switch (currentChar) {

                            case '\t':

                                // tab as single-char row delimiter
                                if (this.rowDelimiter == '\t' && this.rowDelimLength == 1) {
                                    emitField(0);
                                    countLine();
                                    currentState = fieldEndState;
                                    fieldEnd = true;
                                    break;
                                }

                                // tab as single-char field delimiter
                                if (this.fieldDelimiter == '\t' && this.fieldDelimLength == 1) {
                                    emitField(0);
                                    currentState = fieldEndState;
                                    fieldEnd = true;
                                    break;
                                }

                                this.resetFieldNo();
                                currentState = spaceState;
                                fieldEnd = true;
                                break;

                            // Each built-in case applies only to default delimiters; with custom
                            // text it falls through the following cases to default, where a
                            // character equal to the first character of a custom delimiter runs
                            // matchDelimiters.
                            case ',':

                                // Single comma field delimiter
                                if (this.fieldDelimiterText == null) {
                                    emitField(0);
                                    currentState = fieldEndState;
                                    fieldEnd = true;
                                    break;
                                }

                            case '\r':

                                // CR as row delimiter
                                if (null == this.rowDelimiterText) {
                                    emitField(0);

                                    // Next could be second part of CR/LF pair.
                                    countLine();
                                    currentState = crState;
                                    fieldEnd = true;
                                    break;
                                }

                            case '\n':

                                if (this.rowDelimiterText == null) {
                                    emitField(0);

                                    countLine();
                                    currentState = fieldEndState;
                                    fieldEnd = true;
                                    break;
                                }

                            default:

                                // On a match pos moves onto the delimiter's last character, unless
                                // that equals limit, so the pos++ below steps past it, and
                                // emitField leaves the extra characters out. Example "a::b" with
                                // "::": pos 1 becomes 2 and the stored length is 2 - 0 - 1 = 1,
                                // giving "a".
                                if ((null != this.rowDelimiterText && this.rowDelimiter == currentChar) ||
                                        (null != this.fieldDelimiterText && this.fieldDelimiter == currentChar)) {

                                    matchDelimiters(this.fieldDelimiterText, this.rowDelimiterText, currentChar);

                                    if (this.fieldDelimFound) {
                                        // if in the middle of the buffer, we need to adjust position
                                        if ((pos + this.fieldDelimMatched) != limit) {
                                            pos += this.fieldDelimMatched;
                                        }

                                        // Emit field
                                        emitField(this.fieldDelimMatched);
                                        currentState = fieldEndState;
                                        fieldEnd = true;
                                    } else if (this.rowDelimFound) {
                                        // if in the middle of the buffer, we need to adjust position
                                        if ((pos + this.rowDelimMatched) != limit) {
                                            pos += this.rowDelimMatched;
                                        }

                                        // Emit row
                                        emitField(this.rowDelimMatched);
                                        countLine();
                                        currentState = fieldEndState;
                                        fieldEnd = true;
                                    }

                                }

                                break;

                            // A space ends unquoted text for now; spaceState counts further
                            // blanks, and a following non-delimiter resumes the same token,
                            // keeping the spaces inside the value.
                            case ' ':
                                this.resetFieldNo();
                                currentState = spaceState;
                                fieldEnd = true;
                                break;
                        }

                        pos++;

                        // Reaching limit leaves the inner loop so the outer loop can call
                        // endOfBuffer and refill.
                        if (pos == limit) {
                            fieldEnd = true;
                        }
                    } while (fieldEnd == false);

                } else if (currentState == spaceState) {
                    // Inline form of SpaceState: a delimiter stores the value and truncates it
                    // using fieldNo, further blanks increment fieldNo, and other text returns to
                    // unquoted scanning.
                    if (isStream) {
                        currentChar = (char) byteBuffer[pos];
                    } else {
                        currentChar = charBuffer[pos];
                    }

                    switch (currentChar) {

                        case '\t':
                        case ' ':

                            // tab as single-char row delimiter
                            if (currentChar == '\t' && this.rowDelimiter == '\t' && this.rowDelimLength == 1) {
                                emitField(0);
                                markFieldEnd();
                                countLine();
                                currentState = fieldEndState;
                                break;
                            }

                            // tab as single-char field delimiter
                            if (currentChar == '\t' && this.fieldDelimiter == '\t' && this.fieldDelimLength == 1) {
                                emitField(0);
                                markFieldEnd();
                                currentState = fieldEndState;
                                break;
                            }

                            this.incFieldNo();
                            break;

                        case ',':

                            // Single comma field delimiter
                            if (this.fieldDelimiterText == null) {
                                emitField(0);
                                markFieldEnd();

                                currentState = fieldEndState;
                                break;
                            }

                        case '\r':

                            // CR as row delim
                            if (this.rowDelimiterText == null) {
                                emitField(0);
                                markFieldEnd();

                                // Could be a part of a CRLF sequence
                                countLine();
                                currentState = crState;
                                break;
                            }

                        case '\n':
                            if (this.rowDelimiterText == null) {
                                emitField(0);
                                markFieldEnd();

                                countLine();
                                currentState = fieldEndState;
                                break;
                            }

                        default:

                            if ((null != this.rowDelimiterText && this.rowDelimiter == currentChar) ||
                                    (null != this.fieldDelimiterText && this.fieldDelimiter == currentChar)) {

                                matchDelimiters(this.fieldDelimiterText, this.rowDelimiterText, currentChar);

                                if (this.fieldDelimFound) {
                                    // if in the middle of the buffer, we need to adjust position
                                    if ((pos + this.fieldDelimMatched) != limit) {
                                        pos += this.fieldDelimMatched;
                                    }

                                    // Emit field
                                    emitField(this.fieldDelimMatched);
                                    markFieldEnd();
                                    currentState = fieldEndState;
                                } else if (this.rowDelimFound) {
                                    // if in the middle of the buffer, we need to adjust position
                                    if ((pos + this.rowDelimMatched) != limit) {
                                        pos += this.rowDelimMatched;
                                    }

                                    // Emit row
                                    emitField(this.rowDelimMatched);
                                    markFieldEnd();
                                    countLine();
                                    currentState = fieldEndState;
                                }

                            }

                            // No delimiter found means the spaces were inside the value, so
                            // scanning returns to unquoted text with tokenStart unchanged.
                            if (!this.rowDelimFound && !this.fieldDelimFound)
                                currentState = unquotedState;
                            break;

                    }

                    pos++;

                } else if (currentState == fieldStartState) {
                    // Inline form of FieldStartState: leading blanks are skipped, a delimiter
                    // first makes the field null, '"' opens a quoted value, '{' starts the brace
                    // form, and other text starts an unquoted token.
                    if (isStream) {
                        currentChar = (char) byteBuffer[pos];
                    } else {
                        currentChar = charBuffer[pos];
                    }

                    switch (currentChar) {

                        case '\t':
                        case ' ':

                            // tab as single-char row delimiter
                            if (currentChar == '\t' && this.rowDelimiter == '\t' && this.rowDelimLength == 1) {
                                markNullField();
                                countLine();
                                currentState = fieldEndState;
                                break;
                            }

                            // tab as single-char field delimiter
                            if (currentChar == '\t' && this.fieldDelimiter == '\t' && this.fieldDelimLength == 1) {
                                markNullField();
                                currentState = fieldEndState;
                            }
                            break;

                        case ',':
                            // Single comma field delimiter
                            if (this.fieldDelimiterText == null) {
                                markNullField();
                                currentState = fieldEndState;
                                break;
                            }

                        case '\r':

                            // CR as row delimiter
                            if (this.rowDelimiterText == null) {
                                markNullField();
                                // Could be a part of a CRLF sequence
                                countLine();
                                currentState = crState;
                                break;
                            }

                        case '\n':
                            if (this.rowDelimiterText == null) {
                                markNullField();
                                countLine();
                                currentState = fieldEndState;
                                break;
                            }

                        default:

                            if ((null != this.rowDelimiterText && this.rowDelimiter == currentChar) ||
                                    (null != this.fieldDelimiterText && this.fieldDelimiter == currentChar)) {

                                matchDelimiters(this.fieldDelimiterText, this.rowDelimiterText, currentChar);

                                if (this.fieldDelimFound) {
                                    // if in the middle of the buffer, we need to adjust position
                                    if ((pos + this.fieldDelimMatched) != limit) {
                                        pos += this.fieldDelimMatched;
                                    }

                                    // Emit field
                                    markNullField();
                                    currentState = fieldEndState;
                                } else if (this.rowDelimFound) {
                                    // if in the middle of the buffer, we need to adjust position
                                    if ((pos + this.rowDelimMatched) != limit) {
                                        pos += this.rowDelimMatched;
                                    }

                                    // Emit row
                                    markNullField();
                                    countLine();
                                    currentState = fieldEndState;
                                }

                            }

                            // Any other character starts unquoted text at pos.
                            if (!this.fieldDelimFound && !this.rowDelimFound) {
                                markTokenStart();
                                currentState = unquotedState;
                            }
                            break;

                        case '"':
                            currentState = quoteOpenState;
                            break;

                        case '{':
                            incPendingQuotes();
                            markTokenStart();
                            currentState = braceState;
                            break;
                    }

                    pos++;

                } else {

                    // The quoted, brace, CR, comment and trailing-space states move one character
                    // per step().
                    currentState.step();

                }
            } while (currentState != fieldEndState);

            // The field is complete; the next column starts at field start.
            nextColumn();

            currentState = fieldStartState;
        }
    }

    /**
     * Scans for a match of the specified delimiter text in the current buffer. If not found
     * and its end is reached, scanning continues using the next buffer being processed.
     */
    private void matchDelimiters(String fDelimText, String rDelimText, char currentChar) throws SQLException {
        // Called with pos on a character equal to the first character of a custom delimiter. A
        // one-character delimiter matches at once with a Matched count of 0. Otherwise the
        // following characters are compared with both texts side by side, each text dropping out
        // at its first mismatch, until one is fully matched. The Matched count of the found text
        // ends as the number of its characters after pos. If the buffer ends mid-match, the next
        // block is taken and matching continues with what remains of each text.
        char fDelimChar = ' ';
        char rDelimChar = ' ';
        int iMaxDelimLength;
        int currentMatchCount = 1;
        boolean rowMatch = true;
        boolean fieldMatch = true;
        byte[] tmpBytes = null;
        char[] tmpChars = null;
        boolean atLeastOn = false;
        int nc = 0;

        if (fDelimText == null) {
            fDelimText = ",";
        }
        if (rDelimText == null) {
            rDelimText = "\\n";
        }

        // A one-character field delimiter is complete at pos, and nothing after it needs skipping.
        if (fDelimText.length() == 1 && fDelimText.charAt(0) == currentChar) {
            fieldDelimFound = true;
            fieldDelimMatched = 0;
            return;
        }

        // Row delim of one character
        if (rDelimText.length() == 1 && rDelimText.charAt(0) == currentChar) {
            rowDelimFound = true;
            rowDelimMatched = 0;
            return;
        }

        // Initialize delim match lengths
        rowDelimMatched = 1;
        fieldDelimMatched = 1;

        // at the LHS of queried buffer
        if (pos == 0) {
            // At pos 0, the counts and the offset start at 0, so the character at pos is compared
            // with the first character again.
            currentMatchCount = 0;
            fieldDelimMatched = 0;
            rowDelimMatched = 0;
        }

        // Determine the max delimiter length
        iMaxDelimLength = fieldDelimLength > rowDelimLength ? fieldDelimLength : rowDelimLength;

        // Each pass compares the character at pos + offsetIndex with the next expected character
        // of every text still matching. Example with field text "||" and row text "##" on "a||b"
        // at pos 1: offset 1 reads '|', the field count reaches 2, the text's length, and
        // fieldDelimFound is set; the closing decrement leaves 1 for the caller.
        int offsetIndex = currentMatchCount;
        while (offsetIndex < iMaxDelimLength) {

            // End of buffer reached, move to the next and continue looking for a match
            if ((pos + offsetIndex) == limit) {
                // The delimiter spans a block boundary: the next block is fetched and the old
                // block released, the characters already matched are kept in the tmp arrays, and
                // matching restarts at pos 0 of the new block.
                tmpBytes = new byte[iMaxDelimLength];
                tmpChars = new char[iMaxDelimLength];

                currentState.endOfBuffer();

                Block nextBlock = readThread.nextBlock();

                if (nextBlock == null) {
                    throw exceptions.createException(6180);
                }

                readThread.releaseBlock(currentBlock);
                currentBlock = nextBlock;

                // Keep the partially matched delimiter characters of the old buffer
                if (this.isStream) {
                    // For streams the matched bytes are copied from the old buffer; for readers
                    // they are taken from the delimiter text, which holds the same characters.
                    if (fieldMatch) {
                        for (nc = 0; nc < fieldDelimMatched; nc++) {
                            atLeastOn = true;
                            if ((pos + nc) < limit) {
                                tmpBytes[nc] = byteBuffer[pos + nc];
                            }
                        }
                    } else if (rowMatch) {
                        for (nc = 0; nc < rowDelimMatched; nc++) {
                            atLeastOn = true;
                            if ((pos + nc) < limit) {
                                tmpBytes[nc] = byteBuffer[pos + nc];
                            }
                        }
                    }
                    byteBuffer = currentBlock.bytes;

                    // Not using stream
                } else {
                    if (fieldMatch) {
                        for (nc = 0; nc < fieldDelimMatched; nc++) {
                            tmpChars[nc] = fDelimText.charAt(nc);
                            atLeastOn = true;
                        }
                    } else if (rowMatch) {
                        for (nc = 0; nc < rowDelimMatched; nc++) {
                            tmpChars[nc] = rDelimText.charAt(nc);
                            atLeastOn = true;
                        }
                    }
                    charBuffer = currentBlock.chars;

                }
                limit = currentBlock.length;

                if (limit == -1) {
                    currentState.endOfInput();
                    return;
                }

                // Reset for new buffer
                pos = 0;
                offsetIndex = 0;
                // Only the unmatched remainder of each text is compared in the new block; for
                // example field text "abc" with 2 characters matched leaves "c".
                fDelimText = fDelimText.substring(fieldDelimMatched);
                fieldDelimMatched = 0;
                rDelimText = rDelimText.substring(rowDelimMatched);
                rowDelimMatched = 0;

                // Max length of the remaining delimiter text
                iMaxDelimLength = (fDelimText.length() > rDelimText.length()
                        ? fDelimText.length() : rDelimText.length());
                continue;
            }

            if (isStream) {
                currentChar = (char) byteBuffer[pos + offsetIndex];
            } else {
                currentChar = charBuffer[pos + offsetIndex];
            }

            // Next expected character of the field or row delimiter
            if (fieldDelimMatched < fDelimText.length()) {
                fDelimChar = fDelimText.charAt(fieldDelimMatched);
            }
            if (rowDelimMatched < rDelimText.length()) {
                rDelimChar = rDelimText.charAt(rowDelimMatched);
            }

            // A text keeps matching while every compared character equals its next expected
            // character.
            if (fieldMatch && fDelimChar == currentChar) {
                fieldDelimMatched++;
                if (fieldDelimMatched >= rowDelimMatched) {
                    fieldMatch = true;
                }
            } else {
                fieldMatch = false;
            }

            if (rowMatch && rDelimChar == currentChar) {
                rowDelimMatched++;
                if (rowDelimMatched >= fieldDelimMatched) {
                    rowMatch = true;
                }
            } else {
                rowMatch = false;
            }

            // Neither field nor row delimiter: restore carried-over characters and rewind
            if (!(rowMatch || fieldMatch)) {
                // move back up to the LHS of the data
                pos = -1;
                if (atLeastOn) {
                    if (isStream) {
                        currentColumn.setBytesUnsupported(rowIndex, tmpBytes, 0, nc);
                    } else {
                        currentColumn.setChars(rowIndex, tmpChars, 0, nc);
                    }
                }
                rowDelimMatched = 0;
                fieldDelimMatched = 0;
                break;
            }

            // The field text is checked first, so when both texts complete on the same character,
            // the field delimiter wins.
            if (fieldDelimMatched == fDelimText.length() && fieldMatch) {
                fieldDelimFound = true;
                break;
            } else if (rowDelimMatched == rDelimText.length() && rowMatch) {
                rowDelimFound = true;
                break;
            }

            offsetIndex++;
        }

        // Restore current buffer pos - will get updated by caller
        // after return
        fieldDelimMatched--;
        rowDelimMatched--;
    }

    /**
     * Reads the first row, then adds columns and parses them until parsing fails.
     * This consumes the input.
     *
     * @return the number of columns tried
     */
    int countRows() {

        // In unthreaded mode prefetching makes read() stop at the first field; columns are then
        // added one at a time and parsed up to the new last column. The first SQLException ends
        // the loop, and the count reached so far is returned. The input is consumed in the
        // process.
        int count = 1;
        try {
            prefetching = true;
            read();
            while (true) {
                source.addColumn();
                columnCount = source.count();
                parseUpTo(count - 1);
                count++;
            }
        } catch (SQLException e) {
            return count;
        }
    }

    /**
     * Pool of reusable read buffers shared by the read thread and the parser.
     */
    class BufferPool {
        /**
         * Free buffers, where a null entry is an empty place; allocated counts buffers ever
         * created and never exceeds poolSize.
         */
        Object[] buffers;
        int poolSize;
        int bufferLength;
        int allocated;

        BufferPool(int poolSize, int bufferLength) {
            this.poolSize = poolSize;
            this.bufferLength = bufferLength;

            this.buffers = new Object[poolSize];
            this.allocated = 0;
        }

        /**
         * Returns a free buffer if one is held; otherwise creates a byte or char array of
         * bufferLength while fewer than poolSize exist; otherwise returns null. Locking on the
         * array lets the read thread and the parser share the pool.
         */
        Object takeBuffer() {
            synchronized (buffers) {
                for (int i = 0; i < poolSize; i++) {
                    Object buffer = buffers[i];
                    if (buffer != null) {
                        buffers[i] = null;
                        return buffer;
                    }
                }

                if (allocated < poolSize) {
                    Object buffer;
                    if (isStream) {
                        buffer = new byte[bufferLength];
                    } else {
                        buffer = new char[bufferLength];
                    }
                    allocated++;
                    return buffer;
                }
                return null;
            }
        }

        /**
         * Puts the buffer into the first empty place, under the same lock as takeBuffer.
         */
        void returnBuffer(Object buffer) {
            synchronized (buffers) {
                for (int i = 0; i < poolSize; i++) {
                    Object buffer2 = buffers[i];
                    if (buffers[i] == null) {
                        buffers[i] = buffer;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Parses rows ahead of the caller into the slot ring. Each slot has a one-permit semaphore;
     * holding it means owning the row. The parse thread acquires a slot before filling it, and the
     * permit passes to read(), which releases it once the caller moves past that row. Semaphores
     * allow a different thread to release, which makes this hand-over possible.
     */
    class ParseThread extends Thread {
        boolean finished = false;
        volatile boolean initialized = false;
        Semaphore[] slots;
        long maxRows;

        ParseThread(long maxRows) {
            this.maxRows = maxRows;
            this.slots = new Semaphore[bufferCount];
            for (int i = 0; i < bufferCount; i++) {
                slots[i] = new Semaphore(1);
            }
        }

        @Override
        public void run() {
            // Startup fills slots 0 and 1, then takes slot 2 and sets initialized so read() can
            // return slot 0; rowIndex reaches 2 without wrapping, so bufferCount must be at least
            // 3. In the loop a filled slot is released only after the next slot is held. End of
            // input stores END in the held slot; an SQLException stores ERROR and the exception
            // and frees the held permits so read() wakes up.
            int acquired = 0;
            int rows = 0;
            try {
                acquireSlot(rowIndex);
                acquired = rowIndex;

                // Wait until first block is available
                while (true) {
                    if (readThread.initialized) {
                        break;
                    }
                }

                currentBlock = readThread.firstBlock();
                if (isStream) {
                    byteBuffer = currentBlock.bytes;
                } else {
                    charBuffer = currentBlock.chars;
                }

                limit = currentBlock.length;

                // Empty input: the first block's read returned -1. statuses[0] still holds 0,
                // STATUS_END, so read() reports the end.
                if (limit == -1) {
                    releaseSlot(acquired);
                    initialized = true;
                    return;
                }

                if (!fillBlock()) {
                    statuses[rowIndex] = STATUS_END;
                    initialized = true;
                    releaseSlot(acquired);
                    return;
                }

                // Parses all columns of the row that fillBlock started, then checks the row ended
                // on a delimiter.
                for (int i = 0; i < columnCount; i++) {
                    parseUpTo(i);
                }
                checkRowEnd();

                statuses[rowIndex] = STATUS_ROW;

                rows++;

                rowIndex += 1;

                acquireSlot(rowIndex);
                acquired = rowIndex;

                // Parse the second row
                if (!fillBlock()) {
                    statuses[rowIndex] = STATUS_END;
                    initialized = true;
                    releaseSlot(acquired);
                    return;
                }

                for (int i = 0; i < columnCount; i++) {
                    parseUpTo(i);
                }
                checkRowEnd();

                statuses[rowIndex] = STATUS_ROW;

                rows++;

                rowIndex += 1;

                // Slot 2 is held before initialized is set, so read() never finds a slot that the
                // parse thread has not yet claimed.
                acquireSlot(rowIndex);
                initialized = true;

                while (!finished) {
                    releaseSlot(acquired);
                    if (fillBlock()) {
                        for (int i = 0; i < columnCount; i++) {
                            parseUpTo(i);
                        }
                        checkRowEnd();

                        statuses[rowIndex] = STATUS_ROW;

                        acquired = rowIndex;

                        if (rowIndex + 1 == bufferCount) {
                            rowIndex = 0;
                        } else {
                            rowIndex += 1;
                        }

                        // maxRows of -1 means no limit. Otherwise, once rows reaches maxRows, both
                        // threads are flagged finished and the slot just filled is released; with
                        // maxRows 3 this happens after the third row.
                        rows++;

                        // Stop once the maximum number of rows is reached
                        if (maxRows != -1 && rows >= maxRows) {
                            readThread.finished = true;
                            finished = true;
                            releaseSlot(acquired);
                            break;
                        }

                        // Wait until the reader has released the next slot
                        acquireSlot(rowIndex);

                    } else {
                        // End of input: END goes into the slot this thread holds, and that slot is
                        // released so read() can acquire it and return -1.
                        finished = true;
                        statuses[rowIndex] = STATUS_END;
                        releaseSlot(rowIndex);
                        break;
                    }
                }
            } catch (SQLException e) {
                // The error is stored in the slot being filled; both held permits are released and
                // initialized is set so a first read() waiting on startup also wakes up.
                statuses[rowIndex] = STATUS_ERROR;
                errors[rowIndex] = e;
                releaseSlot(acquired);
                releaseSlot(rowIndex);
                initialized = true;
            }
        }

        /**
         * Releases one permit; called both by this thread and by read() for slots the other side
         * acquired.
         */
        void releaseSlot(int index) {
            try {
                slots[index].release();
            } catch (Exception e) {
            }
        }

        void acquireSlot(int index) {
            try {
                slots[index].acquire();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads input into a ring of blockCount Blocks, each with a one-permit lock and a buffer from
     * the pool. This thread holds a block's lock while filling it and releases it for the parser's
     * nextBlock; the parser releases a block when it moves on, which lets takeBlock claim it
     * again.
     */
    class ReadThread extends Thread {
        boolean eof = false;
        int blockCount = 5;
        int poolSize = 20;
        Block[] blocks;
        boolean finished = false;
        volatile boolean initialized = false;
        private int blockSize;
        BufferPool pool;
        /**
         * Block 0 is handed out by firstBlock, so nextBlock starts at index 1.
         */
        int nextBlockIndex = 1;

        /**
         * The pool hands out buffers of blockSize, up to poolSize of them.
         */
        ReadThread(long bufferSize) {
            if (bufferSize > Integer.MAX_VALUE) {
                this.blockSize = Integer.MAX_VALUE;
            } else {
                this.blockSize = (int) bufferSize;
            }
            pool = new BufferPool(this.poolSize, this.blockSize);

        }

        @Override
        public void run() {
            // Blocks are created here, so firstBlock and nextBlock depend on initialized having
            // been set first.
            this.blocks = new Block[this.blockCount];
            for (int i = 0; i < this.blockCount; i++) {
                this.blocks[i] = new Block();
                this.blocks[i].lock = new Semaphore(1);
            }

            // Read and fill the first block
            int blockNum = 0;
            // Blocks 0 and 1 are filled while held; if either read reaches end of input,
            // initialized is set and the block released so the parser sees length -1.
            Block block1 = takeBlock(blockNum);
            fillBlock(block1);
            if (finished) {
                initialized = true;
                releaseBlock(block1);
                return;
            }

            // Read and fill the second block
            blockNum += 1;
            Block block2 = takeBlock(blockNum);
            fillBlock(block2);
            if (finished) {
                initialized = true;
                releaseBlock(block2);
                return;
            }

            // Take/release blocks one by one to read from the csv reader
            blockNum += 1;
            Block block3 = takeBlock(blockNum);

            initialized = true;

            // Steady state: the filled block2 is released, blockNum advances around the ring,
            // block2 becomes the block taken earlier, the next block is taken (waiting until the
            // parser has released it) and the new block2 is filled.
            while (!finished) {
                releaseBlock(block2);
                if (blockNum + 1 == this.blockCount) {
                    blockNum = 0;
                } else {
                    blockNum += 1;
                }
                block2 = block3;
                block3 = takeBlock(blockNum);

                // takeBlock returns null when no pool buffer became free; eof then makes nextBlock
                // return null, which the parser reports as the 6180 exception.
                if (block3 == null) {
                    eof = true;
                    break;
                }

                fillBlock(block2);
            }

            // The last filled block is released so the parser can read it, including a length of
            // -1 at end of input.
            releaseBlock(block2);
        }

        /**
         * Block 0 is filled before initialized is set; the parse thread reads it without acquiring
         * its lock.
         */
        Block firstBlock() {
            return blocks[0];
        }

        /**
         * Waits on the next block's lock until this thread has filled and released it, then
         * advances nextBlockIndex around the ring; the caller releases the block it leaves.
         * Returns null once eof is set.
         */
        Block nextBlock() {
            if (eof) {
                return null;
            }

            Block block = blocks[nextBlockIndex];
            try {
                block.lock.acquire();
            } catch (Exception e) {
                System.out.println("Failed to acquire lock.");
            }

            if ((nextBlockIndex + 1) == blockCount) {
                nextBlockIndex = 0;
            } else {
                nextBlockIndex++;
            }

            return block;
        }

        /**
         * Waits for the block's lock, which the parser holds until it moves past the block, then
         * attaches a pool buffer.
         */
        private Block takeBlock(int index) {

            Block block = blocks[index];
            try {
                block.lock.acquire();
            } catch (Exception e) {
            }

            // Get a buffer from the pool.
            Object buffer = pool.takeBuffer();

            // If null is returned, retry every 2 seconds, giving up after 50 retries.
            int i = 0;
            // The counter reaches 51 after 51 sleeps of 2 seconds, about 102 seconds, before the
            // lock is released and null returned.
            while (buffer == null) {
                i++;
                try {
                    Thread.sleep(1000 * 2);
                } catch (Exception e) {
                }

                if (i > 50) {
                    try {
                        block.lock.release();
                    } catch (Exception e) {
                    }
                    return null;
                }

                buffer = pool.takeBuffer();
            }

            if (isStream) {
                block.bytes = (byte[]) buffer;
            } else {
                block.chars = (char[]) buffer;
            }

            return block;
        }

        void releaseBlock(Block block) {
            try {
                block.lock.release();
            } catch (Exception e) {
            }
        }

        /**
         * One read of up to the buffer length; a result of -1 is stored as the length, which marks
         * end of input for the parser, and sets finished, which stops the run loop.
         */
        private void fillBlock(Block block) {

            int bytesRead = -1;

            try {

                if (isStream) {
                    bytesRead = inputStream.read(block.bytes, 0, block.bytes.length);
                } else {
                    bytesRead = reader.read(block.chars, 0, block.chars.length);
                }

                if (bytesRead == -1) {
                    finished = true;
                }

                block.length = bytesRead;

            } catch (IOException e) {
                // After an IOException the block is left empty and eof is set, so the parser finds
                // no further block and fails.
                block.length = 0;
                eof = true;
                finished = true;
            }
        }
    }

    /**
     * length is the number of valid chars or bytes, or -1 at end of input; the one-permit lock
     * marks which thread owns the block.
     */
    class Block {
        char[] chars;
        byte[] bytes;
        int length;
        Semaphore lock;
    }

    ///////////////////////////////////////////////////////////////////////////

    abstract class State {
        /**
         * Consumes the character at pos and sets currentState; callers invoke it only while pos is
         * below limit.
         */
        abstract void step() throws SQLException;

        /**
         * Called just before the buffer is replaced. Unthreaded, columns already finished in this
         * row are reset or moved, because the single buffer is about to be overwritten. Subclasses
         * then store or drop their own partial field.
         */
        void endOfBuffer() throws SQLException {
            if (!threaded)
                resetColumnsBefore();
        }

        /**
         * By default, input ending inside a row is an error, reported as 6155 with the line number
         * and column index.
         */
        void endOfInput() throws SQLException {
            throw exceptions.createExceptionWithArgs(6155, new String[] { String.valueOf(lineNumber),
                    String.valueOf(colIndex) }, "ParserError");
        }

        protected void failUnexpected(char currentChar) throws SQLException {
            throw exceptions.createExceptionWithArgs(6152,
                    new String[] { String.valueOf(lineNumber),
                            String.valueOf(colIndex) },
                    "ParserError");
        }

        protected void failAfterQuote(char currentChar) throws SQLException {
            throw exceptions.createExceptionWithArgs(6153,
                    new String[] { String.valueOf(lineNumber) },
                    "ParserError");
        }

        protected void failAfterComment(char currentChar) throws SQLException {
            throw exceptions.createExceptionWithArgs(6154,
                    new String[] { String.valueOf(lineNumber) },
                    "ParserError");
        }
    }

    // start-of-line
    private final class RowStartState extends State {
        /**
         * A '/' may begin a '//' comment line, so its position is marked and SlashState decides.
         * Any other character is stepped back with decPos so FieldStartState reads it again after
         * the pos++.
         */
        @Override
        void step() throws SQLException {
            char currentChar;
            if (isStream) {
                currentChar = (char) byteBuffer[pos];
            } else {
                currentChar = charBuffer[pos];
            }

            if (currentChar != ' ') {
                if (currentChar == '\t' && (rowDelimiter != '\t' && fieldDelimiter != '\t')) {
                }
            }

            if (currentChar == '/') {
                markTokenStart();
                currentState = slashState;
            } else {
                decPos();
                currentState = fieldStartState;
            }

            pos++;
        }

        /**
         * At a row start no value is open, so a token begun by '/' is dropped.
         */
        @Override
        void endOfBuffer() throws SQLException {
            super.endOfBuffer();
            clearTokenStart();
        }

        @Override
        void endOfInput() {
            // input ending at the start of a line is not an error
        }
    }

    // start-of-field
    private final class FieldStartState extends State {
        /**
         * Same choices as the inline field-start branch of parseUpTo, used when read and fillBlock
         * scan to the first field; here the Matched count is added to pos without the limit check.
         */
        @Override
        void step() throws SQLException {
            char currentChar;

            if (isStream) {
                currentChar = (char) byteBuffer[pos];
            } else {
                currentChar = charBuffer[pos];
            }

            // leading space, and tab unless it is a delimiter, is skipped
            if (currentChar != ' ' && (currentChar != '\t' || fieldDelimiter == '\t' || rowDelimiter == '\t')) {

                if (fieldDelimiterText == null && currentChar == ',') {
                    markNullField();
                    currentState = fieldEndState;

                } else if (currentChar == '"') {
                    currentState = quoteOpenState;

                } else if (currentChar == '{') {
                    incPendingQuotes();
                    markTokenStart();
                    currentState = braceState;

                } else if (rowDelimiterText == null && currentChar == '\n') {
                    markNullField();
                    countLine();
                    currentState = fieldEndState;

                } else if (rowDelimiterText == null && currentChar == '\r') {
                    markNullField();
                    countLine();
                    currentState = crState;

                } else {

                    if ((null != rowDelimiterText && rowDelimiter == currentChar) ||
                            (null != fieldDelimiterText && fieldDelimiter == currentChar)) {

                        matchDelimiters(fieldDelimiterText, rowDelimiterText, currentChar);

                        if (fieldDelimFound) {
                            pos += fieldDelimMatched;

                            // Emit field
                            markNullField();
                            currentState = fieldEndState;

                        } else if (rowDelimFound) {
                            pos += rowDelimMatched;

                            // Emit row
                            markNullField();
                            countLine();
                            currentState = fieldEndState;
                        }

                    }

                    if (!rowDelimFound && !fieldDelimFound) {
                        markTokenStart();
                        currentState = unquotedState;
                    }
                }
            }

            pos++;
        }

        @Override
        void endOfBuffer() throws SQLException {
            super.endOfBuffer();
            emitQuotedTail(rowIndex);
        }
    }

    // a CR that must be followed by the rest of the row delimiter
    private final class CrState extends State {
        /**
         * Reached after a CR that ended a row with built-in delimiters: the next character must be
         * '\n', so a lone CR followed by anything else fails with 6153.
         */
        @Override
        void step() throws SQLException {
            char currentChar;

            if (isStream) {
                currentChar = (char) byteBuffer[pos];
            } else {
                currentChar = charBuffer[pos];
            }

            if (null != rowDelimiterText) {
                if (rowDelimiter == currentChar) {
                    matchDelimiters(fieldDelimiterText, rowDelimiterText, currentChar);
                    if (rowDelimFound) {
                        pos += rowDelimMatched;
                        currentState = fieldEndState;
                    }
                }
            } else {
                // Default - row delimiter is \n
                if (currentChar == '\n') {
                    currentState = fieldEndState;
                    rowDelimFound = true;
                }
            }

            if (!rowDelimFound) {
                failAfterQuote(currentChar);
            }

            pos++;
        }

        @Override
        void endOfBuffer() throws SQLException {
            super.endOfBuffer();
            emitQuotedTail(rowIndex);
        }
    }

    // a CR within a comment line
    private final class CommentLineState extends State {
        /**
         * Reached from CommentState on a CR with built-in delimiters; a following '\n' returns to
         * RowStartState for a new line, anything else fails with 6154.
         */
        @Override
        void step() throws SQLException {
            char currentChar;

            if (isStream) {
                currentChar = (char) byteBuffer[pos];
            } else {
                currentChar = charBuffer[pos];
            }

            if (null != rowDelimiterText) {
                if (rowDelimiter == currentChar) {
                    matchDelimiters(fieldDelimiterText, rowDelimiterText, currentChar);
                    if (rowDelimFound) {
                        pos += rowDelimMatched;
                        currentState = rowStartState;
                    }
                }
            } else {
                // Default - row delimiter is \n
                if (currentChar == '\n') {
                    currentState = rowStartState;
                    rowDelimFound = true;
                }
            }

            if (!rowDelimFound) {
                failAfterComment(currentChar);
            }

            pos++;
        }

        @Override
        void endOfBuffer() throws SQLException {
            super.endOfBuffer();
            clearTokenStart();
        }
    }

    // a '/' at the start of a line, possibly starting a comment
    private final class SlashState extends State {
        /**
         * A second '/' turns the line into a comment and resets the current column's slot;
         * otherwise the '/' begins an unquoted value at the marked position, and decPos makes
         * UnquotedValueState read the current character again.
         */
        @Override
        void step() throws SQLException {
            char currentChar;

            if (isStream) {
                currentChar = (char) byteBuffer[pos];
            } else {
                currentChar = charBuffer[pos];
            }

            if (currentChar == '/') {
                clearTokenStart();
                currentColumn.reset(rowIndex);
                currentState = commentState;
            } else {
                decPos();
                currentState = unquotedState;
            }

            pos++;
        }

        @Override
        void endOfBuffer() throws SQLException {
            super.endOfBuffer();
            emitQuotedField(rowIndex);
        }
    }

    // space following an unquoted value
    private final class SpaceState extends State {
        /**
         * Step form of parseUpTo's space handling: a delimiter stores the value and truncates it
         * using fieldNo, further blanks increment fieldNo, other text returns to
         * UnquotedValueState without closing the token.
         */
        @Override
        void step() throws SQLException {
            char currentChar;

            if (isStream) {
                currentChar = (char) byteBuffer[pos];
            } else {
                currentChar = charBuffer[pos];
            }

            if (rowDelimiterText == null && currentChar == '\n') {
                emitField(0);
                markFieldEnd();
                countLine();
                currentState = fieldEndState;

            } else if (fieldDelimiterText == null && currentChar == ',') {
                emitField(0);
                markFieldEnd();
                currentState = fieldEndState;

            } else if (rowDelimiterText == null && currentChar == '\r') {
                emitField(0);
                markFieldEnd();
                countLine();
                currentState = crState;

            } else if (currentChar != ' '
                    && (currentChar != '\t' || rowDelimiter == '\t' || fieldDelimiter == '\t')) {

                if ((null != rowDelimiterText && rowDelimiter == currentChar) ||
                        (null != fieldDelimiterText && fieldDelimiter == currentChar)) {

                    matchDelimiters(fieldDelimiterText, rowDelimiterText, currentChar);

                    if (fieldDelimFound) {
                        pos += fieldDelimMatched;
                        emitField(fieldDelimMatched);
                        markFieldEnd();
                        currentState = fieldEndState;
                    } else if (rowDelimFound) {
                        pos += rowDelimMatched;
                        emitField(rowDelimMatched);
                        markFieldEnd();
                        countLine();
                        currentState = fieldEndState;
                    }
                }

                if (!rowDelimFound && !fieldDelimFound) {
                    currentState = unquotedState;
                }

            } else {
                incFieldNo();
            }

            pos++;
        }

        @Override
        void endOfBuffer() throws SQLException {
            super.endOfBuffer();
            emitQuotedField(rowIndex);
        }
    }

    // space following a quoted value
    private final class TrailingSpaceState extends State {
        /**
         * After a closed quote and blanks, only more blanks or a delimiter may follow; anything
         * else fails with 6152. No value is stored here because it was stored when the quote
         * closed.
         */
        @Override
        void step() throws SQLException {
            char currentChar;

            if (isStream) {
                currentChar = (char) byteBuffer[pos];
            } else {
                currentChar = charBuffer[pos];
            }

            if (rowDelimiterText == null && currentChar == '\n') {
                countLine();
                currentState = fieldEndState;

            } else if (fieldDelimiterText == null && currentChar == ',') {
                currentState = fieldEndState;

            } else if (rowDelimiterText == null && currentChar == '\r') {
                countLine();
                currentState = crState;

            } else if (currentChar != ' '
                    && (currentChar != '\t' || rowDelimiter == '\t' || fieldDelimiter == '\t')) {

                if ((null != rowDelimiterText && rowDelimiter == currentChar) ||
                        (null != fieldDelimiterText && fieldDelimiter == currentChar)) {

                    matchDelimiters(fieldDelimiterText, rowDelimiterText, currentChar);

                    if (fieldDelimFound) {
                        pos += fieldDelimMatched;
                        currentState = fieldEndState;
                    } else if (rowDelimFound) {
                        pos += rowDelimMatched;
                        countLine();
                        currentState = fieldEndState;
                    }
                }

                if (!rowDelimFound && !fieldDelimFound) {
                    failUnexpected(currentChar);
                }
            }

            pos++;
        }

        @Override
        void endOfBuffer() throws SQLException {
            super.endOfBuffer();
            emitQuotedTail(rowIndex);
        }
    }

    // the opening quote of a quoted value
    private final class QuoteOpenState extends State {
        /**
         * A quote right after the opening one means "": an empty value is stored and
         * QuoteCloseState handles what follows. Otherwise the text starts at pos.
         */
        @Override
        void step() throws SQLException {
            char currentChar;

            if (isStream) {
                currentChar = (char) byteBuffer[pos];
            } else {
                currentChar = charBuffer[pos];
            }

            if (currentChar == '"') {
                emitEmptyQuoted();
                currentState = quoteCloseState;
            } else {
                markTokenStart();
                currentState = quotedValueState;
            }

            pos++;
        }

        @Override
        void endOfBuffer() throws SQLException {
            super.endOfBuffer();
            emitQuotedTail(rowIndex);
        }
    }

    // first character of the quoted text inside '{...}'
    private final class QuotedTextState extends State {
        /**
         * First character of the quoted text inside the brace form; it is counted in pendingChars
         * whatever it is, even a quote.
         */
        @Override
        void step() throws SQLException {
            if (isStream) {
                char currentChar = (char) byteBuffer[pos];
            } else {
                char currentChar = charBuffer[pos];
            }

            incPendingChars();
            currentState = quoteEscapeState;

            pos++;
        }

        @Override
        void endOfBuffer() throws SQLException {
            super.endOfBuffer();
            emitQuotedField(rowIndex);
        }
    }

    // quoted field value
    private final class QuotedValueState extends State {
        /**
         * Stores the text from tokenStart up to the closing quote, for example 2 characters for
         * "ab". A quote right after that sends QuoteCloseState back here with a new tokenStart.
         */
        @Override
        void step() throws SQLException {
            char currentChar;

            if (isStream) {
                currentChar = (char) byteBuffer[pos];
            } else {
                currentChar = charBuffer[pos];
            }

            if (currentChar == '"') {
                emitField(0);
                currentState = quoteCloseState;
            }

            pos++;
        }

        @Override
        void endOfBuffer() throws SQLException {
            super.endOfBuffer();
            emitQuotedField(rowIndex);
        }
    }

    // quoted text inside '{...}'
    private final class QuoteEscapeState extends State {
        /**
         * Counts characters of the quoted text inside the brace form until a quote, which leads to
         * EscapeQuoteState.
         */
        @Override
        void step() throws SQLException {
            char currentChar;

            if (isStream) {
                currentChar = (char) byteBuffer[pos];
            } else {
                currentChar = charBuffer[pos];
            }

            if (currentChar == '"') {
                currentState = escapeQuoteState;
            } else {
                incPendingChars();
            }

            pos++;
        }

        @Override
        void endOfBuffer() throws SQLException {
            super.endOfBuffer();
            emitQuotedField(rowIndex);
        }
    }

    // unquoted field value
    private final class UnquotedValueState extends State {
        /**
         * Step form of parseUpTo's inline unquoted loop; one step may advance pos many times and
         * stops at a delimiter, a blank or the buffer end.
         */
        @Override
        void step() throws SQLException {
            boolean fieldEnd = false;
            char currentChar;

            do {
                if (isStream) {
                    currentChar = (char) byteBuffer[pos];
                } else {
                    currentChar = charBuffer[pos];
                }

                switch (currentChar) {

                    case '\t':

                        // tab as single-char row delimiter
                        if (rowDelimiter == '\t' && rowDelimLength == 1) {
                            emitField(0);
                            countLine();
                            currentState = fieldEndState;
                            fieldEnd = true;
                            break;
                        }

                        // tab as single-char field delimiter
                        if (fieldDelimiter == '\t' && fieldDelimLength == 1) {
                            emitField(0);
                            currentState = fieldEndState;
                            fieldEnd = true;
                            break;
                        }

                        resetFieldNo();
                        currentState = spaceState;
                        fieldEnd = true;
                        break;

                    case ',':

                        // Single comma field delimiter
                        if (fieldDelimiterText == null) {
                            emitField(0);
                            currentState = fieldEndState;
                            fieldEnd = true;
                            break;
                        }

                    case '\r':

                        // CR as row delimiter
                        if (rowDelimiterText == null) {
                            emitField(0);

                            // Next could be second part of CR/LF pair.
                            countLine();
                            currentState = crState;
                            fieldEnd = true;
                            break;
                        }

                    case '\n':

                        if (rowDelimiterText == null) {
                            emitField(0);

                            countLine();
                            currentState = fieldEndState;
                            fieldEnd = true;
                            break;
                        }

                    default:

                        if ((null != rowDelimiterText && rowDelimiter == currentChar) ||
                                (null != fieldDelimiterText && fieldDelimiter == currentChar)) {

                            matchDelimiters(fieldDelimiterText, rowDelimiterText, currentChar);

                            if (fieldDelimFound) {
                                pos += fieldDelimMatched;
                                emitField(fieldDelimMatched);
                                currentState = fieldEndState;
                                fieldEnd = true;

                            } else if (rowDelimFound) {
                                pos += rowDelimMatched;

                                // Emit row
                                emitField(rowDelimMatched);
                                countLine();
                                currentState = fieldEndState;
                                fieldEnd = true;
                            }
                        }

                        break;

                    case ' ':
                        resetFieldNo();
                        currentState = spaceState;
                        fieldEnd = true;
                        break;
                }

                pos++;

                // Returning at limit lets the caller call endOfBuffer and fetch more input.
                if ((pos == limit)) {
                    fieldEnd = true;
                }

            } while (!fieldEnd);
        }

        @Override
        void endOfBuffer() throws SQLException {
            super.endOfBuffer();
            emitQuotedField(rowIndex);
        }
    }

    /**
     * fieldEndState: parseUpTo stops once it is reached, so its step and endOfBuffer assert if
     * ever called.
     */
    private final class FinalState extends State {
        @Override
        void step() {
            AssertUtil.check("No transitions exist from a final state.", false);
            pos++;
        }

        @Override
        void endOfBuffer() throws SQLException {
            AssertUtil.check("An end of buffer is not applicable to a final state.",
                    false);
        }
    }

    // a quote that closes a quoted value or starts an escaped quote
    private final class QuoteCloseState extends State {
        /**
         * After a closing quote: another quote continues the value, a delimiter ends the field, a
         * blank moves to TrailingSpaceState, and anything else fails with 6152.
         */
        @Override
        void step() throws SQLException {
            char currentChar;

            if (isStream) {
                currentChar = (char) byteBuffer[pos];
            } else {
                currentChar = charBuffer[pos];
            }

            if (currentChar == '"') {
                markTokenStart();
                currentState = quotedValueState;

            } else if (rowDelimiterText == null && currentChar == '\n') {
                countLine();
                currentState = fieldEndState;

            } else if (fieldDelimiterText == null && currentChar == ',') {
                currentState = fieldEndState;

            } else if (rowDelimiterText == null && currentChar == '\r') {
                countLine();
                currentState = crState;

            } else if (currentChar != ' '
                    && (currentChar != '\t' || fieldDelimiter == '\t' || rowDelimiter == '\t')) {

                if ((null != rowDelimiterText && rowDelimiter == currentChar) ||
                        (null != fieldDelimiterText && fieldDelimiter == currentChar)) {

                    matchDelimiters(fieldDelimiterText, rowDelimiterText, currentChar);

                    if (fieldDelimFound) {
                        pos += fieldDelimMatched;
                        currentState = fieldEndState;
                    } else if (rowDelimFound) {
                        pos += rowDelimMatched;
                        countLine();
                        currentState = fieldEndState;
                    }
                }

                if (!fieldDelimFound && !rowDelimFound) {
                    failUnexpected(currentChar);
                }

            } else {
                currentState = trailingSpaceState;
            }

            pos++;
        }

        @Override
        void endOfBuffer() throws SQLException {
            super.endOfBuffer();
            emitQuotedTail(rowIndex);
        }
    }

    // within a comment
    private final class CommentState extends State {
        /**
         * Skips comment text up to the row delimiter and returns to RowStartState without counting
         * a line; with built-in delimiters a CR leads to CommentLineState. Input ending inside a
         * comment is accepted.
         */
        @Override
        void step() throws SQLException {
            rowDelimFound = false;
            char currentChar;

            if (isStream) {
                currentChar = (char) byteBuffer[pos];
            } else {
                currentChar = charBuffer[pos];
            }

            if (rowDelimiterText == null && currentChar == '\r') {
                currentState = commentLineState;
            }

            if (null != rowDelimiterText) {
                if (rowDelimiter == currentChar) {
                    matchDelimiters(fieldDelimiterText, rowDelimiterText, currentChar);
                    if (rowDelimFound) {
                        if ((pos + rowDelimMatched) != limit) {
                            pos += rowDelimMatched;
                        }
                        currentState = rowStartState;
                    }
                }
            } else if (currentChar == '\n') {
                currentState = rowStartState;
            }

            pos++;
        }

        @Override
        void endOfBuffer() throws SQLException {
            super.endOfBuffer();
            clearTokenStart();
        }

        @Override
        void endOfInput() {
        }
    }

    // after '{', expects 'D'
    private final class BraceState extends State {
        /**
         * Each character that matches the next part of the '{DD LOBFILE "' prefix increments
         * pendingQuotes; any other character drops back to UnquotedValueState, keeping the text
         * from the '{' as an ordinary value.
         */
        @Override
        void step() throws SQLException {
            char currentChar;

            if (isStream) {
                currentChar = (char) byteBuffer[pos];
            } else {
                currentChar = charBuffer[pos];
            }

            if (currentChar == 'D' || currentChar == 'd') {
                incPendingQuotes();
                currentState = escapeDState;
            } else if (currentChar == ' ' || currentChar == '\t') {
                incPendingQuotes();
            } else {
                currentState = unquotedState;
            }

            pos++;
        }

        @Override
        void endOfBuffer() throws SQLException {
            super.endOfBuffer();
            emitQuotedField(rowIndex);
        }
    }

    // after '{D', expects 'D'
    private final class EscapeLetterDState extends State {
        @Override
        void step() throws SQLException {
            char currentChar;

            if (isStream) {
                currentChar = (char) byteBuffer[pos];
            } else {
                currentChar = charBuffer[pos];
            }

            if (currentChar == 'D' || currentChar == 'd') {
                incPendingQuotes();
                currentState = escapeDDState;
            } else {
                currentState = unquotedState;
            }

            pos++;
        }

        @Override
        void endOfBuffer() throws SQLException {
            super.endOfBuffer();
            emitQuotedField(rowIndex);
        }
    }

    // after '{DD', expects whitespace
    private final class EscapeLetterDDState extends State {
        @Override
        void step() throws SQLException {
            char currentChar;

            if (isStream) {
                currentChar = (char) byteBuffer[pos];
            } else {
                currentChar = charBuffer[pos];
            }

            if (currentChar == ' ' || currentChar == '\t') {
                incPendingQuotes();
                currentState = escapeSpaceState;
            } else {
                currentState = unquotedState;
            }

            pos++;
        }

        @Override
        void endOfBuffer() throws SQLException {
            super.endOfBuffer();
            emitQuotedField(rowIndex);
        }
    }

    // after '{DD ', expects 'L' or more whitespace
    private final class EscapeSpaceState extends State {
        /**
         * Extra blanks between DD and L are also counted in pendingQuotes.
         */
        @Override
        void step() throws SQLException {
            char currentChar;

            if (isStream) {
                currentChar = (char) byteBuffer[pos];
            } else {
                currentChar = charBuffer[pos];
            }

            if (currentChar == 'L' || currentChar == 'l') {
                incPendingQuotes();
                currentState = escapeLLState;
            } else if (currentChar == ' ' || currentChar == '\t') {
                incPendingQuotes();
            } else {
                currentState = unquotedState;
            }

            pos++;
        }

        @Override
        void endOfBuffer() throws SQLException {
            super.endOfBuffer();
            emitQuotedField(rowIndex);
        }
    }

    // after '{DD L', expects 'O'
    private final class EscapeLetterLLState extends State {
        @Override
        void step() throws SQLException {
            char currentChar;

            if (isStream) {
                currentChar = (char) byteBuffer[pos];
            } else {
                currentChar = charBuffer[pos];
            }

            if (currentChar == 'O' || currentChar == 'o') {
                incPendingQuotes();
                currentState = escapeOState;
            } else {
                currentState = unquotedState;
            }

            pos++;
        }

        @Override
        void endOfBuffer() throws SQLException {
            super.endOfBuffer();
            emitQuotedField(rowIndex);
        }
    }

    // after '{DD LO', expects 'B'
    private final class EscapeLetterOState extends State {
        @Override
        void step() throws SQLException {
            char currentChar;

            if (isStream) {
                currentChar = (char) byteBuffer[pos];
            } else {
                currentChar = charBuffer[pos];
            }

            if (currentChar == 'B' || currentChar == 'b') {
                incPendingQuotes();
                currentState = escapeBState;
            } else {
                currentState = unquotedState;
            }

            pos++;
        }

        @Override
        void endOfBuffer() throws SQLException {
            super.endOfBuffer();
            emitQuotedField(rowIndex);
        }
    }

    // after '{DD LOB', expects 'F'
    private final class EscapeLetterBState extends State {
        @Override
        void step() throws SQLException {
            char currentChar;

            if (isStream) {
                currentChar = (char) byteBuffer[pos];
            } else {
                currentChar = charBuffer[pos];
            }

            if (currentChar == 'F' || currentChar == 'f') {
                incPendingQuotes();
                currentState = escapeFState;
            } else {
                currentState = unquotedState;
            }

            pos++;
        }

        @Override
        void endOfBuffer() throws SQLException {
            super.endOfBuffer();
            emitQuotedField(rowIndex);
        }
    }

    // after '{DD LOBF', expects 'I'
    private final class EscapeLetterFState extends State {
        @Override
        void step() throws SQLException {
            char currentChar;

            if (isStream) {
                currentChar = (char) byteBuffer[pos];
            } else {
                currentChar = charBuffer[pos];
            }

            if (currentChar == 'I' || currentChar == 'i') {
                incPendingQuotes();
                currentState = escapeIState;
            } else {
                currentState = unquotedState;
            }

            pos++;
        }

        @Override
        void endOfBuffer() throws SQLException {
            super.endOfBuffer();
            emitQuotedField(rowIndex);
        }
    }

    // after '{DD LOBFI', expects 'L'
    private final class EscapeLetterIState extends State {
        @Override
        void step() throws SQLException {
            char currentChar;

            if (isStream) {
                currentChar = (char) byteBuffer[pos];
            } else {
                currentChar = charBuffer[pos];
            }

            if (currentChar == 'L' || currentChar == 'l') {
                incPendingQuotes();
                currentState = escapeLState;
            } else {
                currentState = unquotedState;
            }

            pos++;
        }

        @Override
        void endOfBuffer() throws SQLException {
            super.endOfBuffer();
            emitQuotedField(rowIndex);
        }
    }

    // after '{DD LOBFIL', expects 'E'
    private final class EscapeLetterLState extends State {
        @Override
        void step() throws SQLException {
            char currentChar;

            if (isStream) {
                currentChar = (char) byteBuffer[pos];
            } else {
                currentChar = charBuffer[pos];
            }

            if (currentChar == 'E' || currentChar == 'e') {
                incPendingQuotes();
                currentState = escapeEState;
            } else {
                currentState = unquotedState;
            }

            pos++;
        }

        @Override
        void endOfBuffer() throws SQLException {
            super.endOfBuffer();
            emitQuotedField(rowIndex);
        }
    }

    // after '{DD LOBFILE', expects whitespace
    private final class EscapeLetterEState extends State {
        @Override
        void step() throws SQLException {
            char currentChar;

            if (isStream) {
                currentChar = (char) byteBuffer[pos];
            } else {
                currentChar = charBuffer[pos];
            }

            if (currentChar == ' ' || currentChar == '\t') {
                incPendingQuotes();
                currentState = escapeEndState;
            } else {
                currentState = unquotedState;
            }

            pos++;
        }

        @Override
        void endOfBuffer() throws SQLException {
            super.endOfBuffer();
            emitQuotedField(rowIndex);
        }
    }

    // after '{DD LOBFILE ', expects a quote or more whitespace
    private final class EscapeEndState extends State {
        /**
         * A quote starts the quoted text; any other non-blank character drops back to an unquoted
         * value.
         */
        @Override
        void step() throws SQLException {
            char currentChar;

            if (isStream) {
                currentChar = (char) byteBuffer[pos];
            } else {
                currentChar = charBuffer[pos];
            }

            if (currentChar != ' ' && currentChar != '\t') {
                if (currentChar == '"') {
                    incPendingQuotes();
                    currentState = quotedTextState;
                } else {
                    currentState = unquotedState;
                }
            } else {
                incPendingQuotes();
            }

            pos++;
        }

        @Override
        void endOfBuffer() throws SQLException {
            super.endOfBuffer();
            emitQuotedField(rowIndex);
        }
    }

    // after the closing quote inside '{...}', expects '}'
    private final class EscapeQuoteState extends State {
        /**
         * Blanks before the '}' are skipped without being counted; any other character clears the
         * pending counters and the text continues as an unquoted value.
         */
        @Override
        void step() throws SQLException {
            char currentChar;

            if (isStream) {
                currentChar = (char) byteBuffer[pos];
            } else {
                currentChar = charBuffer[pos];
            }

            if (currentChar != ' ' && currentChar != '\t') {
                if (currentChar == '}') {
                    currentState = escapeCloseState;
                } else {
                    resetPending();
                    currentState = unquotedState;
                }
            }

            pos++;
        }

        @Override
        void endOfBuffer() throws SQLException {
            super.endOfBuffer();
            emitQuotedField(rowIndex);
        }
    }

    // after the closing '}'
    private final class EscapeCloseState extends State {
        /**
         * Example: for {DD LOBFILE "x"} followed by a comma, pendingQuotes counts 13 (from '{' to
         * the opening quote) and pendingChars 1. The comma stores the raw text from '{' to '}'
         * through emitField, then makeString gets 13 and 1. Blanks lead to TrailingSpaceState, and
         * other characters fail with 6152.
         */
        @Override
        void step() throws SQLException {
            char currentChar;

            if (isStream) {
                currentChar = (char) byteBuffer[pos];
            } else {
                currentChar = charBuffer[pos];
            }

            if (rowDelimiterText == null && currentChar == '\n') {
                emitField(0);
                emitPending();
                countLine();
                currentState = fieldEndState;

            } else if (fieldDelimiterText == null && currentChar == ',') {
                emitField(0);
                emitPending();
                currentState = fieldEndState;

            } else if (rowDelimiterText == null && currentChar == '\r') {
                emitField(0);
                emitPending();
                countLine();
                currentState = crState;

            } else if (currentChar != ' '
                    && (currentChar != '\t' || rowDelimiter == '\t' || fieldDelimiter == '\t')) {

                if ((null != rowDelimiterText && rowDelimiter == currentChar) ||
                        (null != fieldDelimiterText && fieldDelimiter == currentChar)) {

                    matchDelimiters(fieldDelimiterText, rowDelimiterText, currentChar);

                    if (fieldDelimFound) {
                        pos += fieldDelimMatched;
                        emitField(fieldDelimMatched);
                        emitPending();
                        currentState = fieldEndState;

                    } else if (rowDelimFound) {
                        pos += rowDelimMatched;

                        // Emit row
                        emitField(rowDelimMatched);
                        emitPending();
                        countLine();
                        currentState = fieldEndState;
                    }
                }

                if (!rowDelimFound && !fieldDelimFound) {
                    failUnexpected(currentChar);
                }

            } else {
                emitField(0);
                emitPending();
                currentState = trailingSpaceState;
            }

            pos++;
        }

        @Override
        void endOfBuffer() throws SQLException {
            super.endOfBuffer();
            emitQuotedField(rowIndex);
        }
    }

}
