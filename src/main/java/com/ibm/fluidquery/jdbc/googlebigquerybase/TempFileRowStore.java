/*
 * Materializes the rows of a delegate result set so that they can be revisited in any order. Each
 * fetched row is serialized into an in-memory block buffer of typed column values, and a second
 * buffer records where each row starts. Stream and LOB values go to a random-access temp file
 * instead, and the row data keeps only their file offset and, for binary and character streams,
 * their length. As a ValueWriter and ValueReader this class receives the callbacks of each
 * BaseData's write and read, so writeRow, readRow and the paired write and read methods together
 * define the byte layout and must keep the same order and widths. Rows are pulled from the
 * delegate lazily, one ahead of the requested row, and decoded into a reused array of cached
 * values that getData hands out.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.BaseConverter;
import com.ibm.fluidquery.googlebigqueryutil.BlockTempBuffer;
import com.ibm.fluidquery.googlebigqueryutil.ConversionException;
import com.ibm.fluidquery.googlebigqueryutil.TempFile;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Result set that keeps the fetched rows in buffers and stream values in a temp file.
 */

public final class TempFileRowStore extends DelegatingResultSet implements ValueReader, ValueWriter
{
    private static String footprint = "$Revision$";

    /**
     * False until ensureTempFile has created and opened the current temp file; clearing it makes
     * the next stream write replace that file with a fresh one.
     */
    private boolean    tempFileOpened = false;
    private File       tempFile;
    private RandomAccessFile randomAccessFile;

    // Buffered temp storage
    private final BlockTempBuffer   dataBuffer;
    /**
     * Holds one 8-byte big-endian start offset into dataBuffer per stored row, so the entry for
     * zero-based row n sits at byte n * 8.
     */
    private final BlockTempBuffer   offsetBuffer;

    /**
     * Number of rows copied from the delegate so far; rows 1 to rowCount (one-based) can be read
     * back without touching the delegate.
     */
    private int            rowCount = 0;
    /**
     * One decoded value per column for the row last read by readRow; the instances are reused from
     * row to row, and getData returns them directly.
     */
    private BaseData[] cachedValues;

    /**
     * Set once the delegate reports no further row, after which readRows no longer calls the
     * delegate's next.
     */
    private boolean        endOfData = false;


    /**
     * Length limit that noteRow sets for stream values copied into the temp file; zero means each
     * stream is copied to its end.
     */
    private int            maxLength;


    // buffer size for the temp files
    private final int bufferSize;
    private final BaseConnection connection;

    // used for primitive temp file storage
    private final byte[] scratch;

    // read position in the data buffer
    private long position;

    // used to read strings
    private final StringBuilder charBuffer = new StringBuilder(64);


    static int defaultBufferSize = 1024;

    public TempFileRowStore(int bufferSize, BaseConnection connection)
    {
        // A size of zero falls back to a 2 MiB block size for the row data buffer.
        if (bufferSize == 0) {
            this.bufferSize = 2 * 1024 * 1024;
        }
        else
            this.bufferSize = bufferSize;
        this.connection = connection;
        // The inherited statement field is set to the connection's implementation object.
        statement = connection.implConnection;

        // create the byte buffers
        dataBuffer = new BlockTempBuffer(this.bufferSize);
        // Offset entries are only 8 bytes each, so this buffer uses a small block size.
        offsetBuffer = new BlockTempBuffer(16);

        // create the scratch buffer
        scratch = new byte[8];
    }



    /**
     * Uses a 2048-byte block size for the row data buffer.
     */
    public TempFileRowStore(BaseConnection connection) {
        this(2048, connection);
    }


    /**
     * Prepare for row-by-row update.
     * @exception SQLException
     */
    @Override
    public void beginUpdate() throws SQLException {

        // Clearing the flag makes the first stream value written afterwards start a new temp file
        // and delete the previous one.
        tempFileOpened = false;
        super.beginUpdate();
        // Loads and decodes row 1, and also reads row 2 ahead, as fetchAtPosition always does.
        fetchAtPosition(1);
    }


    /**
     * Records the limit that writeBinaryStream and writeCharacterStream apply to the stream values
     * they copy after this call.
     */
    @Override
    void noteRow(int maxLength) {

        this.maxLength = maxLength;
    }



    /**
     * Opens the temp file on demand, at most once per flag reset. When a file from an earlier
     * round is still open, it is closed and deleted first, so only one temp file is held at a
     * time. I/O failures, including those thrown inside the privileged action, surface as an
     * SQLException chained with the text TMPDIR.
     */
    private void ensureTempFile() throws SQLException {

        if (tempFileOpened) return;
        try {
            if (randomAccessFile != null) {
                randomAccessFile.close();
                AccessController.doPrivileged(
                        new PrivilegedAction() {
                            @Override
                            public Object run() {
                                tempFile.delete();
                                return null;
                            }
                        }
                );
            }
            tempFile = TempFile.createTempFile("scb_");

            try {
                randomAccessFile = (RandomAccessFile)AccessController.doPrivileged(
                        new PrivilegedExceptionAction() {
                            @Override
                            public Object run() throws IOException {
                                return new RandomAccessFile(tempFile, "rw");
                            }
                        }
                );

            }
            catch (PrivilegedActionException p) {
                // The privileged action can only throw IOException, so its wrapped cause is
                // rethrown as one and handled below.
                throw (IOException) p.getException();
            }
            tempFileOpened = true;
        }
        catch (IOException ioe) {
            SQLException e1 = exceptions.mapException(ioe);
            throw exceptions.chainExceptionWithText(e1, 6038, "TMPDIR");
        }
    }


    /**
     * Closes the inherited state first, then commits the buffers and closes and deletes the temp
     * file. Every exception raised after super.close is ignored, so this cleanup never makes close
     * fail.
     */
    @Override
    public void close() throws SQLException {

        super.close();
        try {
            // Files must be closed before they can be deleted.
            dataBuffer.commit();
            offsetBuffer.commit();
            if (randomAccessFile != null) {
                randomAccessFile.close();
            }

            AccessController.doPrivileged(
                new PrivilegedAction() {
                    @Override
                    public Object run() {
                        // No temp file exists if no stream value was ever written, hence the null
                        // check.
                        if (tempFile != null) {
                            tempFile.delete();
                        }
                        return null;
                    }
                }
            );
        }
        catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Close the materialized result set used as our source of data
     */
    @Override
    public void closeResultSet() throws SQLException {

        // Closes the delegate first, then does the same buffer and temp file cleanup as close,
        // again ignoring any exception.
        delegate.closeResultSet();
        try {
            dataBuffer.commit();
            offsetBuffer.commit();
            randomAccessFile.close();

            AccessController.doPrivileged(
                    new PrivilegedAction() {
                        @Override
                        public Object run() {
                            tempFile.delete();
                            return null;
                        }
                    }
            );
        }
        catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Every fetched row stays in the local buffers, so stored rows can be scrolled back over and
     * do not change; this reports the insensitive scrollable type.
     */
    @Override
    public int getScrollType() {
        return ResultSet.TYPE_SCROLL_INSENSITIVE;
    }

    @Override
    public int getColumnAccess() {
        return 2;
    }


    /**
     * The row number is one-based. Loading one row beyond the requested one lets readRows notice
     * the end of the delegate while the requested row is current, which sets endOfData and
     * maxRowIndex early; the result of that second call is ignored. Example: with 3 rows stored
     * and a delegate that holds 4, fetching row 4 copies row 4, then the lookahead finds no row 5
     * and sets maxRowIndex to 4.
     */
    @Override
    public boolean fetchAtPosition(int row) throws SQLException {

        // seek to desired row
        boolean valid = ensureRowLoaded(row);
        if (valid) ensureRowLoaded(row+1);
        if (valid)
        {
            // readRow takes a zero-based index, so row 1 is entry 0 of the offset buffer.
            if (row > rowCount)
                valid = false;
            else
                valid = readRow(row - 1);
        }
        return valid;
    }


    /**
     * Copies just enough rows from the delegate for rowCount to reach row. Returns true without
     * reading when the row is already stored, and false when the delegate ends first.
     */
    private boolean ensureRowLoaded(int row) throws SQLException {

        boolean nextOK = true;
        if (row > rowCount)
            nextOK = readRows(row - rowCount, false, 0);
        return nextOK;
    }


    // read rows into temp file

    private boolean readRows(int rows, boolean force, int columnOffset) throws SQLException {

        // Copies up to the given number of rows from the delegate and stops at the first failure.
        // In forced mode the first row is the delegate's current row, taken without calling next,
        // and columns before columnOffset are stored as nulls. A delegate whose maxRowIndex is 0
        // is treated as empty. When the delegate runs out, endOfData is set and maxRowIndex
        // becomes the stored row count.
        boolean returnStatus = true;

        if (force) {
            if (delegate.maxRowIndex == 0)
                endOfData  = true;
        }
        // Once endOfData is set, any later call with a positive count returns false at once
        // without asking the delegate again.
        for (int cnt = 0; returnStatus && cnt < rows; cnt++) {
            if (endOfData) {
                returnStatus = false;
            }
            else if (!force) {
                returnStatus = delegate.next();
            }
            if (returnStatus) {
                rowCount++;
                writeRow(columnOffset);
                // Only the first forced row skips next() and is read from columnOffset. Every later
                // row is read from column 0.
                force = false;
                columnOffset = 0;
            }
            else {
                endOfData = true;
                // Example: after a delegate with four rows is exhausted, maxRowIndex becomes 4.
                maxRowIndex = rowCount;
            }
        }

        return returnStatus;
    }


    /**
     * Records where the row begins, then appends every column to dataBuffer through this object's
     * write methods. The offset must be taken before any column bytes are appended, because
     * readRow seeks straight to it.
     */
    private void writeRow(int columnOffset) throws SQLException {

        // write the data offset
        try {
            // packLong fills scratch, and the next line appends it. Every write method shares
            // scratch, so nothing may run between these two steps.
            packLong(dataBuffer.getSize());
            offsetBuffer.appendBytes(scratch, 0, 8);
        }
        catch (ConversionException e) {
            throw toSQLException(e);
        }

        // read in all column data
        int cc = metadata.getCount(0);

        // Each column is stored as a 2-byte type code, then the value in that type's own encoding.
        // readRow relies on this exact order. Columns before columnOffset were already read from
        // the delegate's row, so they are stored as nulls and the row still holds every column.
        for (int i = 0; i < cc; i++) {

            // Columns are one-based in the metadata and the delegate, and zero-based in the loop.
            ColumnInfo ci = metadata.getColumn(i + 1);
            BaseData dd = (i < columnOffset) ? connection.implConnection.createDataInstance(ci.dataKind, ci)
                    : delegate.getData(i + 1, ci.dataKind);
            // write the type
            writeShort((short)dd.getType());
            // write the value
            dd.write(this);
        }
    }


    /**
     * Takes a zero-based index of a row that writeRow has stored. Sets position to the row's start
     * and decodes the columns in write order: it reads each type code, then lets the cached value
     * read itself through the read methods, which advance position. A cached instance is created
     * on first use and replaced when the stored type is not compatible with it, so a column can
     * change type between rows. Example: row 2 starts at the long stored in bytes 16 to 23 of the
     * offset buffer.
     */
    private boolean readRow(int row) throws SQLException {

        // absolute position

        // read offset for requested row
        long offset  = row * 8;
        try {
            offsetBuffer.readRangeAt(offset, scratch, 0, 8);
            position = bytesToLong();
        }
        catch (ConversionException e) {
            throw toSQLException(e);
        }

        // create column data
        if (cachedValues == null) {
            cachedValues = new BaseData[metadata.getCount(0)];
        }

        // read in all column data
        int cc = metadata.getCount(0);

        for (int i = 0; i < cc; i++) {

            // read the type
            short type = readShort();
            BaseData dd = cachedValues[i];
            if (dd == null) {
                ColumnInfo ci = metadata.getColumn(i + 1);
                dd = cachedValues[i]  =
                        connection.implConnection.createDataInstance(type, ci);

                // For these two stored type codes, a freshly created instance also receives a
                // converter built from the column info and the connection properties.
                if (type == 116) {

                    BaseConverter bc = ci.createValue(connection.getConnectionProperties());
                    ((TimestampData)dd).setTransliterator(bc);

                } else if (type == 117) {

                    BaseConverter bc = ci.createValue(connection.getConnectionProperties());
                    ((BinaryData2)dd).setTransliterator(bc);

                }
            } else if (!dd.isCompatible(type)) {
                ColumnInfo ci = metadata.getColumn(i + 1);
                dd = cachedValues[i]  =
                    connection.implConnection.createDataInstance(type, ci);
            }
            // read the value
            dd.read(this);
        }
        return true;
    }


    /**
     * Returns the cached value of the current row for a one-based column; desiredType is not used.
     * When the value is backed by a temp file stream or reader, a new stream object over the same
     * file, offset and length replaces the stored one, so each call hands out its own object
     * rather than one that an earlier caller may already have partly read.
     */
    @Override
    public BaseData getData(int columnIndex, int desiredType) throws SQLException {

        BaseData val = cachedValues[columnIndex - 1];

        if (val.supportsStreaming()) {
            Object object = val.getObject();
            if (object instanceof FileSegmentStream) {
                FileSegmentStream visave = (FileSegmentStream) object;
                val.setData(val.getType(), new FileSegmentStream(visave.file, visave.offset, visave.length));
            } else if (object instanceof FileSegmentReader) {
                FileSegmentReader crsave = (FileSegmentReader) object;
                val.setData(val.getType(), new FileSegmentReader(crsave.file, crsave.offset, crsave.length));
            }
        }
        return val;
    }


    /**
     * Reads every remaining delegate row into the store and always returns true. The argument also
     * serves as a column offset. When the store is empty and the argument is not -1, the
     * delegate's current row is stored first without calling next, with the columns before that
     * offset stored as nulls, and that row is then decoded and made current as row 1. Example: on
     * an empty store, argument 2 stores columns 1 and 2 of the first row as nulls. With -1, every
     * row is fetched with next and all of its columns are read.
     */
    @Override
    public boolean supportsFetchDirection(int fetchDirection) throws SQLException {

        boolean empty = (dataBuffer.getSize() == 0);
        if (empty) {
            // An empty data buffer means no stored row refers to the current temp file, so the
            // next stream write may start a new one.
            tempFileOpened = false;
        }
        // we need to fetch the data first.
        readRows(Integer.MAX_VALUE,
                 empty && (fetchDirection != -1),
                 (fetchDirection == -1) ? 0 : fetchDirection);
        if (empty && fetchDirection != -1 &&
            rowCount > 0) {
            readRow(0);
            currentRow = 1;
        }
        return true;
    }



    /**
     * Stores the value as two big-endian bytes; for example, 258 becomes 0x01 0x02. readShort
     * reverses this.
     */
    @Override
    public void writeShort(short value) throws SQLException {

        // convert to bytes and write
        try {
            scratch[0] = (byte) (0xff & (value >>> 8));
            scratch[1] = (byte) (0xff & (value >>> 0));
            dataBuffer.appendBytes(scratch, 0, 2);
        }
        catch (ConversionException e) {
            throw toSQLException(e);
        }
    }


    /**
     * Stores four big-endian bytes, the layout that readInt expects.
     */
    @Override
    public void writeInt(int value) throws SQLException {

        // convert to bytes and write
        try {
            scratch[0] = (byte) (0xff & (value >>> 24));
            scratch[1] = (byte) (0xff & (value >>> 16));
            scratch[2] = (byte) (0xff & (value >>> 8));
            scratch[3] = (byte) (0xff & (value >>> 0));
            dataBuffer.appendBytes(scratch, 0, 4);
        }
        catch (ConversionException e) {
            throw toSQLException(e);
        }
    }

    /**
     * Stores eight big-endian bytes through packLong, the layout that readLong expects.
     */
    @Override
    public void writeLong(long value) throws SQLException {

        // convert to bytes and write
        try {
            packLong(value);
            dataBuffer.appendBytes(scratch, 0, 8);
        }
        catch (ConversionException e) {
            throw toSQLException(e);
        }
    }

    @Override
    public void writeByte(byte value) throws SQLException {

        // write
        try {
            scratch[0] = value;
            dataBuffer.appendBytes(scratch, 0, 1);
        }
        catch (ConversionException e) {
            throw toSQLException(e);
        }
    }

    @Override
    public void writeBytes(byte[] bytes, int offset, int length) throws SQLException {

        // write
        try {
            dataBuffer.appendBytes(bytes, offset, length);
        }
        catch (ConversionException e) {
            throw toSQLException(e);
        }
    }

    /**
     * Writes 1 for true and 0 for false; readBoolean treats only 1 as true.
     */
    @Override
    public void writeBoolean(boolean value) throws SQLException {

        // write
        try {
            scratch[0] = (byte) (value ? 1 : 0);
            dataBuffer.appendBytes(scratch, 0, 1);
        }
        catch (ConversionException e) {
            throw toSQLException(e);
        }
    }

    /**
     * Stores the UTF-16 code unit high byte first, matching readChar.
     */
    @Override
    public void writeChar(char value) throws SQLException {

        // convert char to bytes and write
        try {
            scratch[0] = (byte) (0xff & (value >>> 8));
            scratch[1] = (byte) (0xff & (value >>> 0));
            dataBuffer.appendBytes(scratch, 0, 2);
        }
        catch (ConversionException e) {
            throw toSQLException(e);
        }
    }

    /**
     * Stores a 4-byte length, with -1 for null, followed by two bytes per char; readString relies
     * on this layout. Example: "ab" becomes 00 00 00 02 00 61 00 62, eight bytes in all.
     */
    @Override
    public void writeString(String value) throws SQLException {

        try {
            int length = (value == null) ? -1 : value.length();

            // convert to bytes and write
            scratch[0] = (byte) (0xff & (length >>> 24));
            scratch[1] = (byte) (0xff & (length >>> 16));
            scratch[2] = (byte) (0xff & (length >>> 8));
            scratch[3] = (byte) (0xff & (length >>> 0));
            dataBuffer.appendBytes(scratch, 0, 4);

            for (int i = 0; i < length; i++) {

                char c = value.charAt(i);
                scratch[0] = (byte) (0xff & (c >>> 8));
                scratch[1] = (byte) (0xff & (c >>> 0));
                dataBuffer.appendBytes(scratch, 0, 2);
            }
        }
        catch (ConversionException e) {
            throw toSQLException(e);
        }
    }

    /**
     * The double is stored as its 8-byte bit pattern, which readDouble turns back into a value.
     */
    @Override
    public void writeDouble(double value) throws SQLException {

        // convert double to long bits and write
        writeLong(Double.doubleToLongBits(value));
    }

    @Override
    public void writeFloat(float value)  throws SQLException {

        // convert float to int bits and write
        writeInt(Float.floatToIntBits(value));
    }

    /**
     * Writes no length prefix, so the reader must already know the length, as readChars does.
     */
    @Override
    public void writeChars(char[] chars, int offset, int length)
                throws SQLException {

        // convert char to bytes and write
        try {

            for (int i = 0; i < length; i++) {
                char c = chars[offset + i];
                scratch[0] = (byte) (0xff & (c >>> 8));
                scratch[1] = (byte) (0xff & (c >>> 0));
                dataBuffer.appendBytes(scratch, 0, 2);
            }
        }
        catch (ConversionException e) {
            throw toSQLException(e);
        }
    }

    /**
     * Write a binary stream out to the temp file.
     * @param  x     an inputstream
     */
    @Override
    public void writeBinaryStream(InputStream x, boolean isLob) throws SQLException {

        // The row data receives the segment's file offset before the bytes are copied and its
        // length after, 16 bytes in all, and readBinaryStream reads them back in that order. The
        // stream itself is appended at the end of the temp file.
        ensureTempFile();

        try {
            long offset = randomAccessFile.length();
            // write the offset
            writeLong(offset);

            long totalBytesRead = 0;

            // write the blob
            randomAccessFile.seek(randomAccessFile.length());

            int parmlen;

            // Sets the chunk size. With a length limit, LOB values use twice the limit and other
            // values use the limit itself; without a limit, fixed sizes of 2048 and 1024 bytes are
            // used.
            if (isLob) {
                parmlen = (maxLength != 0) ? maxLength * 2 : 2048;
            } else {
                parmlen = (maxLength != 0) ? maxLength : 1024;
            }

            int  bytesRead  = 0;
            byte[] buf = new byte[parmlen];

            bytesRead = x.read(buf, 0, parmlen);

            while (bytesRead != -1) {

                // copy to the temp file
                randomAccessFile.write(buf, 0, bytesRead);
                totalBytesRead += bytesRead;

                // With a limit, the copy stops once a read fills the current chunk; otherwise the
                // next read shrinks to what remains of the limit. Example: a limit of 100 on a
                // non-LOB stream reads 40 bytes, asks for 60, gets 60 and stops at 100 bytes.
                // Without a limit, the stream is copied until it ends.
                if (maxLength != 0) {

                    if (bytesRead >= parmlen) {

                        break;

                    } else {

                        parmlen = maxLength - (int)totalBytesRead;
                    }
                }

                bytesRead = x.read(buf, 0, parmlen);
            }
            writeLong(totalBytesRead);
        }
        catch (IOException e) {
            throw toSQLException(e);
        }
    }

    /**
     * Write a char stream value out to the temp file.
     * @param  csb   the value to store
     */
    @Override
    public void writeCharStreamValue(LobStorage csb) throws SQLException {

        // Only the file offset goes into the row data. The delegate writes the value at the end of
        // the temp file, and readCharStreamValue later reads it back from that offset through the
        // delegate.
        ensureTempFile();

        try {
            // write the offset
            long offset = randomAccessFile.length();
            writeLong(offset);
            // write the blob
            randomAccessFile.seek(randomAccessFile.length());
            delegate.setLob(randomAccessFile, csb);
        }
        catch (IOException e) {
            throw toSQLException(e);
        }
    }


    /**
     * Write a character stream out to the temp file.
     * @param  x     a character source
     */
    @Override
    public void writeCharacterStream(Reader x) throws SQLException {

        // Uses the same layout as writeBinaryStream: the offset, then the chars appended as two
        // big-endian bytes each, then the length counted in bytes, not chars.
        ensureTempFile();

        try {
            long offset = randomAccessFile.length();
            // write the offset
            writeLong(offset);

            long totalBytesRead = 0;

            // write the blob
            randomAccessFile.seek(randomAccessFile.length());

            // allocate a temp buffer
            int parmlen = (maxLength != 0) ? maxLength : 1024;
            int bytesRead = 0;

            char[] buf = new char[parmlen];
            bytesRead = x.read(buf, 0, parmlen);

            while (bytesRead != -1) {

                for (int i = 0; i < bytesRead; i++) {
                    randomAccessFile.writeChar(buf[i]);
                }
                totalBytesRead += bytesRead * 2;

                // The limit counts chars, so the byte total is halved when computing what remains.
                // Example: a limit of 10 reads 4 chars (8 bytes), asks for 6 more, gets 6 and
                // stops with a stored length of 20 bytes.
                if (maxLength != 0) {

                    if (bytesRead >= parmlen) {

                        break;

                    } else {

                        parmlen = maxLength - (int)(totalBytesRead/2);
                    }
                }

                bytesRead = x.read(buf, 0, parmlen);
            }
            writeLong(totalBytesRead);
        }
        catch (IOException e) {
            throw toSQLException(e);
        }
    }

    /**
     * Write a stream value out to the temp file.
     * @param  csb  the value to store
     */
    @Override
    public void writeStreamValue(ClobBase csb) throws SQLException {

        // Stores only the file offset. The delegate writes the value at the end of the temp file,
        // and readStreamValue hands the file, positioned at that offset, back to the delegate.
        ensureTempFile();

        try {
            // write the offset
            long offset = randomAccessFile.length();
            writeLong(offset);

            // write the blob

            randomAccessFile.seek(randomAccessFile.length());

            delegate.setClob(randomAccessFile, csb);
        }
        catch (IOException e) {
            throw toSQLException(e);
        }
    }


    /**
     * Read a primative type
     */

    @Override
    public boolean readBoolean() throws SQLException {

        // Each read method takes bytes from dataBuffer at position and advances it by its width,
        // so reads must follow the exact order of the matching writes.
        try {
            dataBuffer.readRangeAt(position++, scratch, 0, 1);
            return (scratch[0] == 1);
        }
        catch (ConversionException e) {
            throw toSQLException(e);
        }
    }

    @Override
    public byte readByte() throws SQLException {

        try {
            dataBuffer.readRangeAt(position++, scratch, 0, 1);
            return (scratch[0]);
        }
        catch (ConversionException e) {
            throw toSQLException(e);
        }
    }

    @Override
    public char readChar() throws SQLException {

        try {
            dataBuffer.readRangeAt(position, scratch, 0, 2);
            position += 2;
            return (char) (((scratch[0] & 0xff) << 8) + ((scratch[1] & 0xff) << 0));
        }
        catch (ConversionException e) {
            throw toSQLException(e);
        }

    }

    @Override
    public void readBytes(byte[] bytes, int offset, int length)
                throws SQLException {

        try {
            dataBuffer.readRangeAt(position, bytes, offset, length);
            position += length;
        }
        catch (ConversionException e) {
            throw toSQLException(e);
        }
    }

    @Override
    public int readInt() throws SQLException {

        try {
            dataBuffer.readRangeAt(position, scratch, 0, 4);
            position += 4;
            return ((scratch[0] & 0xff) << 24) + ((scratch[1] & 0xff) << 16) +
                   ((scratch[2] & 0xff) << 8) + ((scratch[3] & 0xff) << 0);
        }
        catch (ConversionException e) {
            throw toSQLException(e);
        }
    }

    @Override
    public long readLong() throws SQLException {

        try {
            dataBuffer.readRangeAt(position, scratch, 0, 8);
            position += 8;
            return bytesToLong();

        }
        catch (ConversionException e) {
            throw toSQLException(e);
        }

    }

    @Override
    public short readShort() throws SQLException {
        try {
            dataBuffer.readRangeAt(position, scratch, 0, 2);
            position += 2;
            return (short) (((scratch[0] & 0xff) << 8) + ((scratch[1] & 0xff) << 0));
        }
        catch (ConversionException e) {
            throw toSQLException(e);
        }
    }

    @Override
    public String readString() throws SQLException {

        try {
            dataBuffer.readRangeAt(position, scratch, 0, 4);
            position += 4;
            int length = ((scratch[0] & 0xff) << 24) +
                         ((scratch[1] & 0xff) << 16) +
                         ((scratch[2] & 0xff) << 8) +
                         ((scratch[3] & 0xff) << 0);

            // A stored length of -1 marks a null string written by writeString.
            if (length == -1)
            {
                return null;
            }
            else
            {
                // The shared builder is cleared and reused, so no new builder is made for each
                // string.
                charBuffer.setLength(0);

                for (int i = 0; i < length; i++) {
                    dataBuffer.readRangeAt(position, scratch, 0, 2);
                    position += 2;
                    char c = (char) (((scratch[0] & 0xff) << 8) +
                                     ((scratch[1] & 0xff) << 0));
                    charBuffer.append(c);
                }
                return charBuffer.toString();
            }
        }
        catch (ConversionException e) {
            throw toSQLException(e);
        }
    }

    @Override
    public void readChars(char[] chars, int offset, int length)
            throws SQLException {
        try {
            charBuffer.setLength(0);

            for (int i = 0; i < length; i++) {
                dataBuffer.readRangeAt(position, scratch, 0, 2);
                position += 2;
                chars[i + offset] = (char) (((scratch[0] & 0xff) << 8) +
                        ((scratch[1] & 0xff) << 0));
            }
        }
        catch (ConversionException e) {
            throw toSQLException(e);
        }
    }

    /**
     * read a binary stream from the temp file.
     */
    @Override
    public InputStream readBinaryStream()  throws SQLException {

        try {
            // Reads the offset and length that writeBinaryStream stored around the copy; the
            // returned stream covers that segment of the temp file.
            long offset = dataBuffer.readLong(position);
            position += 8;
            long length = dataBuffer.readLong(position);
            position += 8;

            return new FileSegmentStream(randomAccessFile, offset, length);
        }
        catch (ConversionException e) {
            throw toSQLException(e);
        }
    }

    /**
     * read a character stream from the temp file.
     */
    @Override
    public Reader readCharacterStream() throws SQLException {

        try {
            // Reads the same offset and length pair, where the length counts the two bytes of each
            // char.
            long offset = dataBuffer.readLong(position);
            position += 8;
            long length = dataBuffer.readLong(position);
            position += 8;

            return new FileSegmentReader(randomAccessFile, offset, length);
        }
        catch (ConversionException e) {
            throw toSQLException(e);
        }
    }

    /**
     * read a stream value from the temp file.
     */
    @Override
    public ClobBase readStreamValue() throws SQLException {

        try {
            long offset = dataBuffer.readLong(position);
            position += 8;

            // The delegate reads the value from the file's current position, so the seek must come
            // first.
            randomAccessFile.seek(offset);

            return delegate.getClob(randomAccessFile);
        }
        catch (IOException e) {
            throw toSQLException(e);
        }
        catch (ConversionException e) {
            throw toSQLException(e);
        }
    }

    /**
     * read a char stream value from the temp file.
     */
    @Override
    public LobStorage readCharStreamValue() throws SQLException {

        try {
            long offset = dataBuffer.readLong(position);
            position += 8;

            randomAccessFile.seek(offset);

            return delegate.getLob(randomAccessFile);
        }
        catch (IOException e) {
            throw toSQLException(e);
        }
        catch (ConversionException e) {
            throw toSQLException(e);
        }
    }

    @Override
    public double readDouble() throws SQLException {
        return Double.longBitsToDouble(readLong());
    }

    @Override
    public float readFloat() throws SQLException {
        return Float.intBitsToFloat(readInt());
    }


    /**
     * Wraps buffer and file failures in an SQLException chained with the text TMPDIR.
     */
    private SQLException toSQLException(Exception e) {

        SQLException e1 = connection.getExceptions().mapException(e);
        return connection.getExceptions().buildExceptionWithText(
                e1, 0, 6039, "TMPDIR");
    }

        /**
     * Convert the 8 scratch bytes to a long
     *
     * @return A long, read in big endian byte order.
     */

    private long bytesToLong() {

        // Masking each byte as a long keeps sign bits out and lets the shifts above 31 work.
        // Example: seven zero bytes followed by 01 02 would be 258, while bytes ending in 01 02
        // after six zeros also give 258.
        return (((scratch[0] & (long) 0xff) << 56) +
                ((scratch[1] & (long) 0xff) << 48) +
                ((scratch[2] & (long) 0xff) << 40) +
                ((scratch[3] & (long) 0xff) << 32) +
                ((scratch[4] & (long) 0xff) << 24) +
                ((scratch[5] & (long) 0xff) << 16) +
                ((scratch[6] & (long) 0xff) <<  8) +
                ((scratch[7] & (long) 0xff) <<  0));
    }

        /**
     * Convert a long to the 8 scratch bytes.
     *
     * @param v A long.
     */

    private void packLong(long v) {

        // Writes the high byte first, the reverse of bytesToLong; for example, 258 leaves 0x01 in
        // scratch[6] and 0x02 in scratch[7], with zeros before them.
        scratch[0] = (byte) (0xff & (int) (v >>> 56));
        scratch[1] = (byte) (0xff & (int) (v >>> 48));
        scratch[2] = (byte) (0xff & (int) (v >>> 40));
        scratch[3] = (byte) (0xff & (int) (v >>> 32));
        scratch[4] = (byte) (0xff & (int) (v >>> 24));
        scratch[5] = (byte) (0xff & (int) (v >>> 16));
        scratch[6] = (byte) (0xff & (int) (v >>>  8));
        scratch[7] = (byte) (0xff & (int) (v >>>  0));
    }
}
