/*
 * Stores a file store's files as rows of a CloudDB_File table, keyed by the user DSID and by the
 * file name with the table's base path removed. Each operation borrows a handle from a static
 * ConnectionPool of prepared statements and runs its queries in a loop. On SQLException the loop
 * reopens the handle and retries, up to maxRetries times, and the handle is released in a finally
 * block. Output streams collect bytes in a pooled memory buffer and write the whole row,
 * gzip-compressed when it qualifies, on close; input streams load and decompress the whole row
 * when they are opened. Both pools are shared by every instance and are created by the first
 * constructor call.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.sql.lib;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.SqlErrors;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.AsyncLogBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.Table;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class JdbcStatement implements ResourceSource {


    // the files are stored in the database pointed to by the connection string
    final Table table;
    /**
     * Holds either an empty string or a path ending in a separator, and is removed from incoming
     * names so that rows hold names relative to it.
     */
    final String basePath;
    /**
     * Bound as the UserDSID key in every query, so an instance only reads and writes rows for this
     * one user.
     */
    final int userDsid;
    /**
     * Counts retries, not attempts: with a value of 2, an operation whose SQL keeps failing runs
     * three times before the error is thrown.
     */
    final int maxRetries;
    final Logger logger;

    /**
     * Each index constant equals the position of its SQL string in SQL_STATEMENTS, and every
     * getStatement and closeStatement call passes one of these constants, so the array order and
     * the constants must change together.
     */
    static final String SQL_SELECT_CONTENT = "SELECT Compressed, Content FROM CloudDB_File WHERE UserDSID = ? AND Name = ?";
    static final int SELECT_CONTENT_INDEX = 0;
    static final String SQL_COUNT_FILES    = "SELECT COUNT(*) FROM CloudDB_File WHERE UserDSID = ? AND Name = ?";
    static final int COUNT_FILES_INDEX = 1;

    static final String SQL_RENAME_FILE = "UPDATE CloudDB_File SET NAME = ? WHERE UserDSID = ? AND Name = ?";
    static final int RENAME_FILE_INDEX = 2;

    /**
     * Parameter order is UserDSID, Name, Compressed, Content, TimeLastModified; the insert branch
     * of BlobOutputStream.close mirrors these positions.
     */
    static final String SQL_INSERT_FILE = "INSERT INTO CloudDB_File (UserDSID, Name, Compressed, Content, TimeLastModified) VALUES (?, ?, ?, ?, ?)";
    static final int INSERT_FILE_INDEX = 3;

    static final String SQL_DELETE_FILE = "DELETE FROM CloudDB_File WHERE UserDSID = ? AND Name = ?";
    static final int DELETE_FILE_INDEX = 4;

    static final String SQL_SELECT_COMPRESSED = "SELECT Compressed FROM CloudDB_File WHERE UserDSID = ? AND Name = ?";
    static final int SELECT_COMPRESSED_INDEX = 5;

    /**
     * Parameter order is Compressed, Content, TimeLastModified, UserDSID, Name, which differs from
     * the insert; the update branch of BlobOutputStream.close depends on it.
     */
    static final String SQL_UPDATE_FILE = "UPDATE CloudDB_File SET Compressed = ?, Content = ?, TimeLastModified = ? WHERE UserDSID = ? AND Name = ?";
    static final int UPDATE_FILE_INDEX = 6;
    
    static final String SQL_SELECT_MODIFIED = "SELECT TimeLastModified FROM CloudDB_File WHERE UserDSID = ? AND Name = ?";
    static final int SELECT_MODIFIED_INDEX = 7;

    static final String[] SQL_STATEMENTS = {
        SQL_SELECT_CONTENT,
        SQL_COUNT_FILES,
        SQL_RENAME_FILE,
        SQL_INSERT_FILE,
        SQL_DELETE_FILE,
        SQL_SELECT_COMPRESSED,
        SQL_UPDATE_FILE,
        SQL_SELECT_MODIFIED
    };

    // we keep statement handles and stream buffers in a pool
    static ConnectionPool statementPool = null;
    /**
     * Created together with statementPool in initPool and holds the memory buffers used by both
     * stream classes.
     */
    static StreamBufferPool bufferPool = null;

    /**
     * Normalises the base path, then makes sure the shared pools exist, because maxRetries is read
     * from the statement pool. Example: a file path of "/data" becomes "/data/", while an empty
     * path stays empty and turns off stripping.
     */
    public JdbcStatement(Table table, String connStr, int userDsid) {
        this.table = table;
        String base = table.getFilePath();
        if (!TextUtils.isEmpty(base) && !base.endsWith(File.separator)) {
            base += File.separator;
        }
        this.basePath = base;
        this.userDsid = userDsid;
        this.logger = table.logger;
        initPool(connStr);
        this.maxRetries = statementPool.getMaxRetries();
    }
	  
    /**
     * Builds both static pools only while statementPool is still null; later calls keep the
     * existing pools, even when they pass a different url. The buffer pool takes its buffer count
     * and buffer size from the same ConnectionConfig.
     */
    private synchronized void initPool(String url) {
        if (statementPool == null) {
            ConnectionConfig conf = new ConnectionConfig(url,new PhoenixError(null,new AsyncLogBuilder(logger)));
            statementPool = new ConnectionPool(conf, SQL_STATEMENTS, logger);
            bufferPool = new StreamBufferPool(conf.getBufferPoolSize(), conf.getBufferSize());
        }
    }

    @Override
    public InputStream openInputStream(String name) throws IOException 
    {
        // The row key is the name with the base path removed.
        String fixName = stripBasePath(name);
        // The whole row is read while the stream is constructed, so a missing file fails here
        // rather than on the first read.
        return new BlobInputStream(fixName);
    }

    @Override
    public OutputStream openOutputStream(String name, int minCompressSize) throws IOException 
    {
        String fixName = stripBasePath(name);
        // Nothing reaches the database until the stream is closed.
        return new BlobOutputStream(fixName, minCompressSize);

    }

    /**
     * Leaves the row unchanged, including its TimeLastModified value.
     */
    @Override
    public void touchFile(String name) 
    {
        // no-op
    }

    /**
     * Returns true whatever number of rows the delete removed, including zero; SQL failures that
     * outlast the retries are thrown as the result of SqlErrors.wrap.
     */
    @Override
    public boolean deleteFile(final String name) 
    {
        deleteFileRow(name);
        return true;
    }

    @Override
    public void renameFile(final String name, final String newName) 
    {
        renameFileRow(name, newName);
    }

    /**
     * Copies by reading the source row's raw columns and inserting them under the new name, so the
     * Compressed flag, the stored bytes and TimeLastModified carry over without any decompression.
     * Returns false when the destination exists and overwriting is not allowed, or when no source
     * row is found.
     */
    @Override
    public boolean copyFile(String oldName, String newName, boolean allowOverwrite) 
    {
        String fixName = stripBasePath(oldName);
        String fixNewName = stripBasePath(newName);

        PooledConnectionHandle pst = null;
        try 
        {
            int attemptCount=0;
            boolean success=false;
            // One handle serves the whole copy, including every retry, and the finally block
            // returns it to the pool.
            pst = statementPool.get();
            int rowsDeleted = 0;
            int rowsUpdated = 0;

	    // we loop in case the connection needs to be reopened	
	    loop:
            while(!success) 
            {
                try
                {
                    // The destination delete is deferred until the source row has been read, so a
                    // missing source leaves an existing destination in place.
                    boolean deleteTarget = false;
                    // check if newName already exists
                    PreparedStatement stCount = pst.getStatement(COUNT_FILES_INDEX);
                    stCount.setInt(1, userDsid);
                    stCount.setString(2, fixNewName);
                    ResultSet rsCount = stCount.executeQuery();
                    if (rsCount.next() && rsCount.getInt(1) > 0) {
                        // return false if exists and allowOverwrite is "false"
                        rsCount.close();
                        stCount.close();
                        // Returning here still releases the handle through the finally block.
                        if (!allowOverwrite)
                            return false;

                        // the existing destination file is deleted once the source has been read
                        deleteTarget = true;
                    }
                    // read the content of the source file
                    PreparedStatement stSelect = pst.getStatement(SELECT_CONTENT_INDEX);
                    stSelect.setInt(1, userDsid);
                    stSelect.setString(2, fixName);
                    ResultSet rs = stSelect.executeQuery();
                    if (rs.next()) {
                        Object compressed = rs.getObject(1);
                        Object content = rs.getObject(2);
                        rs.close();
                        // TimeLastModified comes from a separate query and is copied across, so
                        // the new row keeps the source's timestamp; a source modified at 1000
                        // gives a copy modified at 1000.
                        PreparedStatement stSelectModified = pst.getStatement(SELECT_MODIFIED_INDEX);
                        stSelectModified.setInt(1,userDsid);
                        stSelectModified.setString(2, fixName);
                        ResultSet rsModified = stSelectModified.executeQuery();
                        if(rsModified.next()) {
                            Object modified = rsModified.getObject(1);
                            rsModified.close();
                            // Removing the old destination before the insert keeps the DSID and
                            // name pair to one row.
                            if (deleteTarget) {
                                // delete the existing destination file
                                PreparedStatement stDelete = pst.getStatement(DELETE_FILE_INDEX);
                                stDelete.setInt(1, userDsid);
                                stDelete.setString(2, fixNewName);
                                rowsDeleted = stDelete.executeUpdate();
                            }
                            PreparedStatement stInsert = pst.getStatement(INSERT_FILE_INDEX);
                            stInsert.setInt(1, userDsid);
                            stInsert.setString(2, fixNewName);
                            stInsert.setObject(3, compressed);
                            stInsert.setObject(4, content);
                            stInsert.setObject(5, modified);
                            rowsUpdated =stInsert.executeUpdate();
                            success = true;
                            // on a successful completion, log the data
                            if (logger.isLoggable(Level.FINER)) {
                                new AsyncLogBuilder(logger)
                                    .withName("Copied File")
                                    .withPair("oldName", fixName)
                                    .withPair("newName", fixNewName)
                                    .withField("DSID", userDsid)
                                    .withField("RowsDeleted", rowsDeleted)
                                    .withField("RowsUpdated", rowsUpdated)
                                    .log(Level.FINER, "FileAccessJDBC.renameFile");
                            }
                            return true;
                        }
                        // The source row disappeared between the two selects; the loop ends and
                        // the method returns false.
                        break loop;
                    }
                    // A missing source row is not retried; the method returns false.
                    break loop;
                }
                catch(SQLException ex) {
                    // retryable errors cause the connection to be reopened
                    if (attemptCount >= maxRetries) {
                        throw SqlErrors.wrap(ex);
                    }
                    attemptCount++;
		            pst.reopen();
                }
            }
        }
        finally {
            statementPool.release(pst);
        }
        return false;
    }

    @Override
    public ResourceSource.Committer createCommitter(OutputStream out) 
    throws IOException 
    {
        return createFlusher(out);
    }

    /**
     * Each BlobOutputStream writes its row when it is closed, so the returned committer has
     * nothing left to commit.
     */
    public NoopFlusher createFlusher(OutputStream out) throws IOException 
    {
        return new NoopFlusher();
    }

    public class NoopFlusher implements ResourceSource.Committer 
    {
        NoopFlusher() 
        {            
        }

        @Override
        public void commit() throws IOException 
        {
        }
    }

   
    /**
     * Deletes the row for this DSID and stripped name, retrying on SQLException like the other
     * operations; a missing row is not an error and is logged as zero rows deleted.
     */
    private void deleteFileRow(final String name) 
    {
        String fixName = stripBasePath(name);

        PooledConnectionHandle pst = null;
        try 
        {
            int attemptCount=0;
            boolean success=false;
            pst = statementPool.get();
            loop:
            while (! success ) 
            {
                try
                {
                    // perform a delete query
                    PreparedStatement stDelete = pst.getStatement(DELETE_FILE_INDEX);
                    stDelete.setInt(1, userDsid);
                    stDelete.setString(2, fixName);
                    int rowsDeleted = stDelete.executeUpdate();
                    success = true;
                    // on a successful completion, log the data
                    if (logger.isLoggable(Level.FINER)) {
                        new AsyncLogBuilder(logger)
                            .withName("Delete File")
                            .withPair("name", fixName)
                            .withField("DSID", userDsid)
                            .withField("RowsDeleted", rowsDeleted)
                            .log(Level.FINER, "FileAccessJDBC.deleteFile");
                    }
                    break loop;
                }
                catch(SQLException ex) {
                    // retryable errors cause the connection to be reopened
                    if (attemptCount >= maxRetries) {
                        throw SqlErrors.wrap(ex);
                    }
                    attemptCount++;
                    pst.reopen();
                }
            }
        }
        finally
        {
            statementPool.release(pst);
        }
    }

    /**
     * Any existing destination row other than the source is deleted first, without checking, so the rename always
     * overwrites and the UPDATE never leaves two rows with the same name for this DSID.
     */
    private void renameFileRow(final String oldName, final String newName) 
    {
        String fixName = stripBasePath(oldName);
        String fixNewName = stripBasePath(newName);

        PooledConnectionHandle pst = null;
        try 
        {
            int attemptCount=0;
            boolean success=false;
            pst = statementPool.get();
            int rowsDeleted = 0;
            int rowsUpdated = 0;
            loop:
            while (! success ) 
            {
                try
                {
                    // delete the existing destination file
                    PreparedStatement stDelete = pst.getStatement(DELETE_FILE_INDEX);
                    stDelete.setInt(1, userDsid);
                    stDelete.setString(2, fixNewName);
                    // When both names are equal after stripping, the delete is skipped, because it
                    // would remove the very row being renamed.
                    rowsDeleted = fixNewName.equals(fixName) ? 0 : stDelete.executeUpdate();
                    
                    // perform an update query
                    PreparedStatement stUpdate = pst.getStatement(RENAME_FILE_INDEX);
                    stUpdate.setString(1, fixNewName); 
                    stUpdate.setInt(2, userDsid);
                    stUpdate.setString(3, fixName);
                    // Zero rows updated means there was no source row; this shows only in the log,
                    // and no error is raised.
                    rowsUpdated = stUpdate.executeUpdate();
                    success = true;
                    // on a successful completion, log the data
                    if (logger.isLoggable(Level.FINER)) {
                        new AsyncLogBuilder(logger)
                            .withName("Renamed File")
                            .withPair("oldName", fixName)
                            .withPair("newName", fixNewName)
                            .withField("DSID", userDsid)
                            .withField("RowsDeleted", rowsDeleted)
                            .withField("RowsUpdated", rowsUpdated)
                            .log(Level.FINER, "FileAccessJDBC.renameFile");
                    }
                    break loop;
                }
                catch(SQLException ex) {
                    // retryable errors cause the connection to be reopened
                    if (attemptCount >= maxRetries) {
                        throw SqlErrors.wrap(ex);
                    }
                    attemptCount++;
                    pst.reopen();
                }
            }
        }
        finally
        {
            statementPool.release(pst);
        }
    }

    /**
     * Counts the rows returned by the Compressed select, so any matching row counts, whatever it
     * holds; the file exists when there is at least one.
     */
    @Override
    public boolean fileExists(final String name) 
    {
        String fixName = stripBasePath(name);
        int fileCount = 0;
        PooledConnectionHandle pst = null;
        ResultSet rs = null;
        PreparedStatement st = null;
        try 
        {
            int attemptCount=0;
            boolean success=false;
            pst = statementPool.get();
            loop:
            while (! success )
            {
                try
                {
                    // perform a select query
                    st = pst.getStatement(SELECT_COMPRESSED_INDEX);
                    st.setInt(1, userDsid);
                    st.setString(2, fixName);
                    rs = st.executeQuery();
                    while (rs.next()) 
                    {
                        fileCount++;
                    }
                    success = true;
                    // on a successful completion, log the data
                    if (logger.isLoggable(Level.FINER)) 
                    {
                        new AsyncLogBuilder(logger)
                            .withName("Exists File")
                            .withPair("name", fixName)
                            .withField("DSID", userDsid)
                            .withField("numFiles", fileCount)
                            .log(Level.FINER, "FileAccessJDBC.exists");
                    }
                    break loop;
                }
                catch(SQLException ex) 
                {
                    // retryable errors cause the connection to be reopened
                    if (attemptCount >= maxRetries) 
                    {
                        throw SqlErrors.wrap(ex);
                    }
                    attemptCount++;
                    pst.reopen();
                }
            }
        }
        finally
        {
            // Closes the result set and the statement by index before releasing the handle,
            // whether the loop succeeded or threw.
            ConnectionPool.closeResultSet(rs);
            pst.closeStatement(SELECT_COMPRESSED_INDEX);
            statementPool.release(pst);
        }
        return (fileCount > 0);
    }
   
    @Override
    public long lastModified(String name) {
        
        String fixName = stripBasePath(name);
        PooledConnectionHandle pst = null;
        ResultSet rs = null;
        PreparedStatement st = null;
        // Returned unchanged when no row matches the name.
        long modifiedTime = -1;
        try 
        {
            int attemptCount=0;
            boolean success=false;
            pst = statementPool.get();
            loop:
            while (! success )
            {
                try
                {
                    // perform a select query
                    st = pst.getStatement(SELECT_MODIFIED_INDEX);
                    st.setInt(1, userDsid);
                    st.setString(2, fixName);
                    rs = st.executeQuery();
                    // If several rows match, the value from the last row read is returned.
                    while (rs.next()) 
                    {
                        modifiedTime = rs.getLong(1);
                    }
                    success = true;
                    // on a successful completion, log the data
                    if (logger.isLoggable(Level.FINER)) 
                    {
                        new AsyncLogBuilder(logger)
                            .withName("LastModified File")
                            .withPair("name", fixName)
                            .withField("DSID", userDsid)
                            .withField("lastmodifed", modifiedTime)
                            .log(Level.FINER, "FileAccessJDBC.lastmodifed");
                    }
                    break loop;
                }
                catch(SQLException ex) 
                {
                    // retryable errors cause the connection to be reopened
                    if (attemptCount >= maxRetries) 
                    {
                        throw SqlErrors.wrap(ex);
                    }
                    attemptCount++;
                    pst.reopen();
                }
            }
        }
        finally
        {
            ConnectionPool.closeResultSet(rs);
             pst.closeStatement(SELECT_MODIFIED_INDEX);
            statementPool.release(pst);
        }
        return modifiedTime;
    }

    /**
     * Returns the name unchanged; the base path is removed inside each operation instead.
     */
    @Override
    public String normalizeName(String name) throws IOException {
        return name;
    }
    
    /**
     * Example: with basePath "/data/", "/data/x.script" becomes "x.script", while
     * "/other/x.script" comes back unchanged. With a base path set, a null name throws
     * NullPointerException from startsWith.
     */
    private String stripBasePath(String name) 
    {
        if (TextUtils.isEmpty(basePath) || !name.startsWith(basePath))
            return name;
        else
            return name.substring(basePath.length());
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public boolean isDurable() {
        return true;
    }
    
    /**
     * Closing an output stream replaces the whole Content column, so existing content can't be
     * extended.
     */
    @Override
    public boolean supportsAppend() {
        return false;
    }

    /**
     * Collects every written byte in a pooled StreamBuffer and writes it to the database in one
     * statement on close. After close, bufferOut is null, which makes later writes throw.
     */
    private class BlobOutputStream extends OutputStream {

        final String streamName; 
        private final int minCompressSize;
        protected StreamBuffer buffer;
        protected OutputStream bufferOut;

        BlobOutputStream(String name, int minCompressSize) 
        {
            // The buffer is taken from the pool here and only given back in close.
            buffer = bufferPool.acquire();
            bufferOut = buffer.getOutputStream();
            this.streamName = name;
            this.minCompressSize = minCompressSize;
        }

        @Override
        public void write(int c) throws IOException 
        {
            if (bufferOut == null) 
            {
                throw new IOException("Stream closed");
            }

            bufferOut.write(c);
        }
        @Override
        public void write(byte[] b) throws IOException 
        {
            if (bufferOut == null) 
            {
                throw new IOException("Stream closed");
            }

            bufferOut.write(b);
        }
        @Override
        public void write(byte[] b, int off, int len) throws IOException 
        {
            if (bufferOut == null) 
            {
                throw new IOException("Stream closed");
            }
            bufferOut.write(b, off, len);
        }

        /**
         * Runs for every failed attempt, whether or not it is retried, and reports the
         * uncompressed size.
         */
        protected void logWriteError(SQLException sqlexc) 
        {
            if (logger.isLoggable(Level.CONFIG)) 
            {
                AsyncLogBuilder logBuilder = new AsyncLogBuilder(logger);
                logBuilder.withName("error writing blob");
                logBuilder.withField("dsid", userDsid);
                logBuilder.withPair("stream", streamName);
                logBuilder.withField("origSize", buffer.size());
                logBuilder.log(Level.CONFIG, "FileAccessJDBC.OutputStream.close", sqlexc);
            }
        }


        /**
         * Decides between update and insert, optionally gzips the buffered bytes, and writes the
         * row stamped with the current time. It retries on SQLException and gives back both
         * buffers and the handle in every case.
         */
        @Override
        public void close() throws IOException 
        {
            // A second close returns at once, because the first one set bufferOut to null.
            if(bufferOut==null)
                return;

            PooledConnectionHandle pst = null;
            StreamBuffer outBuffer = null;
            // a pool failure is reported as an IOException after cleanup
            Exception poolError = null;
            try 
            {
                int attemptCount=0;
                boolean success=false;
                pst = statementPool.get();
                PreparedStatement st = null;
                loop:
                while(!success)
                {
                    // Records which statement the inner finally must close: it starts as the
                    // select and is switched to the update or insert before the write.
                    int selectRequired = SELECT_COMPRESSED_INDEX;
                    try
                    {
                        boolean update;
                        int isCompressedIndex;
                        int lastModifiedIndex;
                        int contentIndex;
                        int basePathIndex;
                        int targetIndex;
                        boolean compressed;
                        long currentTime = System.currentTimeMillis();
                        // This select only chooses the write path: any matching row means update,
                        // and no row means insert.
                        st = pst.getStatement(SELECT_COMPRESSED_INDEX);
                        st.setInt(1, userDsid);
                        st.setString(2, streamName);
                        try (ResultSet rsCompressed = st.executeQuery()) {
                            update=false;
                            pst.closeStatement(SELECT_COMPRESSED_INDEX);
                            while (rsCompressed.next()) 
                            {
                                update = true;
                            }
                        }
                        // set up the statement and parameter indexes based on whether this is insert or update
                        if (update) 
                        {
                            selectRequired=UPDATE_FILE_INDEX;
                            isCompressedIndex=1;
                            contentIndex=2;
                            lastModifiedIndex=3;
                            basePathIndex=4;
                            targetIndex=5;
                        }
                        else 
                        {
                            selectRequired=INSERT_FILE_INDEX;
                            isCompressedIndex=3;
                            contentIndex=4;
                            basePathIndex=1;
                            targetIndex=2;
                            lastModifiedIndex=5;
                        }
                        // compress bytes only if the length reaches the threshold and the file type is compressible
                        if (this.minCompressSize > 0 && buffer.size() >= this.minCompressSize &&
                                (streamName.endsWith(".native") ||
                                 streamName.endsWith(".config") || 
                                 streamName.endsWith(".script")))
                        {
                            compressed=true;
                        }
                        else 
                        {
                            compressed=false;
                        }
                        st = pst.getStatement(selectRequired);
                        st.setInt(basePathIndex, userDsid);
                        st.setString(targetIndex, streamName);
                        st.setLong(lastModifiedIndex, currentTime);
                        st.setInt(isCompressedIndex, (compressed)? 1 : 0);
                        if (!compressed) 
                        {
                            // Uncompressed content streams straight from the buffer with its exact
                            // size.
                            st.setBinaryStream(contentIndex, buffer.getInputStream(), buffer.size());
                        }
                        else 
                        {
                            // A second pooled buffer receives the gzip output; finish and the
                            // try-with-resources close complete the stream before its size is
                            // read.
                            outBuffer = bufferPool.acquire();
                            try (GZIPOutputStream out = new GZIPOutputStream(outBuffer.getOutputStream()))
                            {
                                out.write(buffer.getBuffer(), 0, buffer.size());
                                out.finish();
                            }
                            st.setBinaryStream(contentIndex, outBuffer.getInputStream(), outBuffer.size());
                        }
                        // TimeLastModified is the time taken at the start of this attempt, before
                        // the select.
                        st.executeUpdate();
                        success=true;

                        if (logger.isLoggable(Level.FINER)) 
                        {
                            AsyncLogBuilder logBuilder = new AsyncLogBuilder(logger);
                            logBuilder.withName("Write File");
                            logBuilder.withField("dsid", userDsid);
                            logBuilder.withPair("stream", streamName);
                            logBuilder.withField("timelastmodified", currentTime);
                            logBuilder.withPair("method", (update)? "update" : "insert");
                            logBuilder.withField("origSize", buffer.size());
                            if (outBuffer != null) 
                            {
                                logBuilder.withField("compSize", outBuffer.size());
                            }
                            logBuilder.log(Level.FINER, "FileAccessJDBC.OutputStream.close");
                        }
                        break loop;
                    }
                    catch(SQLException ex) 
                    {
                        // on retryable errors, reopen the connection
                        logWriteError(ex);
                        if (attemptCount >= maxRetries) 
                        {
                            // After the last retry, the SQL error leaves as an IOException
                            // carrying only its message, and the outer finally still releases
                            // everything.
                            throw new IOException(ex.getMessage());
                        }
                        attemptCount++;
                        pst.reopen();		
                    }
                    finally
                    {
                        // Once any statement has been fetched, the statement for the current
                        // selectRequired is closed after every attempt.
                        if(st!=null)
                        {
                            pst.closeStatement(selectRequired);
                        }
                    }
                }
            }
            catch (ProtocolException ex)
            {
                // Failures from getting a handle are kept so that cleanup runs before they are
                // rethrown.
                poolError = ex;
            }
            finally 
            {
                // Giving the buffer back and clearing both fields makes close idempotent and makes
                // any later write throw.
                if (buffer != null) 
                {
                    bufferPool.release(buffer);
                    buffer = null;
                    bufferOut = null;
                }
                if (outBuffer != null) 
                {
                    bufferPool.release(outBuffer);
                }
                try
                {
                    // A failure while releasing the handle replaces any earlier pool error.
                    statementPool.release(pst);
                }
                catch (ProtocolException ex)
                {
                    poolError = ex;
                }
            }
            // IOExceptions pass through unchanged; any other pool error is wrapped in an
            // IOException.
            if (poolError != null)
            {
                if (poolError instanceof IOException)
                {
                    throw (IOException) poolError;
                }
                throw new IOException(poolError);
            }
        }
    }
  
    /**
     * Reads the full row content into a pooled buffer in its constructor, gunzipping it when the
     * Compressed column is nonzero, and serves every read from memory.
     */
    private class BlobInputStream extends InputStream {

        protected InputStream bufferIn;
        final String streamName; 
        protected StreamBuffer buffer;

        BlobInputStream(String name) throws IOException 
        {
            this.streamName = name;
            buffer = bufferPool.acquire();
            PooledConnectionHandle pst = null;
            ResultSet rs = null;
            PreparedStatement st = null;
            try 
            {
                int attemptCount=0;
                boolean success=false;
                boolean compressed = false;
                pst = statementPool.get();
                InputStream in = null;
                loop:
                while(!success)
                {
                    try
                    {
                        st = pst.getStatement(SELECT_CONTENT_INDEX);
                        st.setInt(1, userDsid);
                        st.setString(2, streamName);
                        rs = st.executeQuery();
                        // A missing row is treated like a passing failure: the handle is reopened
                        // and the select run again, and only after maxRetries retries is the
                        // SqlErrors.create error thrown with the DSID and name.
                        if (!rs.next()) 
                        {
                            if (attemptCount>= maxRetries) 
                            {
                                throw SqlErrors.create(9151, userDsid, streamName);
                            }      
                            attemptCount++;
                            pst.reopen();
                            continue loop;
                        }
                        // Any nonzero Compressed value means gzip, which matches the 1 that
                        // BlobOutputStream.close writes.
                        compressed = (rs.getInt(1) != 0);
                        in = rs.getBinaryStream(2);
                        if (compressed) 
                        {
                            GZIPInputStream gzIn = new GZIPInputStream(in);
                            // readFully drains the decompressing stream into the buffer and
                            // returns the stream that later reads use.
                            this.bufferIn = buffer.readFully(gzIn);
                            gzIn.close();
                        }
                        else 
                        {
                            this.bufferIn = buffer.readFully(in);
                        }
                        success= true;
                        break loop;
                    }
                    catch (SQLException ex) 
                    {
                        logReadError(ex);
                        if (attemptCount>= maxRetries) 
                        {
                            throw SqlErrors.wrap(ex);
                        }
                        attemptCount++;
                        pst.reopen();
                    }
                }
                // Runs only after a successful read, because failures leave the loop by throwing.
                if (logger.isLoggable(Level.FINER)) 
                {
                    AsyncLogBuilder logBuilder = new AsyncLogBuilder(logger);
                    logBuilder.withName("Read File");
                    logBuilder.withField("dsid", userDsid);
                    logBuilder.withPair("stream", streamName);
                    logBuilder.withField("origSize", buffer.size());
                    logBuilder.log(Level.FINE, "FileAccessJDBC.InputStream.constructor");
                }
            }
            finally 
            {
                // Closes the result set and the select statement and releases the handle, whether
                // the read succeeded or threw.
                ConnectionPool.closeResultSet(rs);
                pst.closeStatement(SELECT_CONTENT_INDEX);
                statementPool.release(pst);
            }
        }

        @Override
        public int read() throws IOException 
        {
            // bufferIn is null once the stream has been closed.
            if (bufferIn == null) 
            {
                throw new IOException("Stream closed");
            }
            return bufferIn.read();
        }
        @Override
        public int read(byte[] b) throws IOException 
        {
            if (bufferIn == null) 
            {
                throw new IOException("Stream closed");
            }
            return bufferIn.read(b);
        }
        @Override
        public int read(byte[] b, int off, int len) throws IOException 
        {
            if (bufferIn == null) 
            {
                throw new IOException("Stream closed");
            }
            return bufferIn.read(b, off, len);
        }

        @Override
        public void close() throws IOException 
        {
            // The buffer field serves as the closed flag, so the buffer goes back to the pool only
            // once.
            if(buffer != null) 
            {
                bufferPool.release(buffer);
                buffer = null;
                bufferIn = null;
            }
        }

        /**
         * Runs for every failed select attempt, whether or not it is retried.
         */
        protected void logReadError(SQLException sqle) 
        {
            logException(sqle);
        }

        private void logException(Exception exc) 
        {
            if (logger.isLoggable(Level.CONFIG)) 
            {
                AsyncLogBuilder logBuilder = new AsyncLogBuilder(logger);
                logBuilder.withName("error reading blob");
                logBuilder.withField("dsid", userDsid);
                logBuilder.withPair("stream", streamName);
                logBuilder.log(Level.CONFIG, "FileAccessJDBC.IntputStream");
            }
        }

    }
}
