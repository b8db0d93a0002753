/*
 * Implements java.sql.Clob over a ClobBase. Every public operation except unwrap and free first
 * takes the lock, which is the connection when there is one. It then checks that the Clob is still
 * live: nativeClob must be non-null and any connection must have a non-null implConnection whose
 * isolationLevel is not 1; otherwise it throws 6009. A native SQLException triggers connection
 * failover. If failover succeeds, the failover log is replayed, nativeClob is dropped and 6150 is
 * thrown, so every later call fails with 6009. The Clob keeps at most one open input stream, one
 * reader and one output, and opening a new one closes the previous one of that kind.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.AssertUtil;
import com.ibm.fluidquery.googlebigqueryutil.BufferingReader;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

public class ClobImpl implements Clob {
	
	private static String footprint = "$Revision$";

    /**
     * May be wrapped in ChunkedClob or SearchableClob by wrapNative. It is null after free or
     * after a successful failover.
     */
    private ClobBase nativeClob;
    /**
     * The last input stream handed out. It is closed when replaced or when the Clob is freed.
     */
    private InputStream inputStream;
    private Reader reader;
    /**
     * The last OutputStream or Writer handed out. One slot is shared by both kinds, so a new
     * writer closes an open output stream and the reverse.
     */
    private Object lastOutput;
	/**
	 * While true, wrapNative skips the SearchableClob decorator; the first position call clears it
	 * and wraps again.
	 */
	private boolean pendingWrap;
	
	BaseConnection connection;

	Object lock; // Synchronize on this

	BaseExceptions exceptions;

	/**
	 * Delegates with allowWrapping true, so the search decorator is deferred until the first
	 * position call.
	 */
	public ClobImpl(ClobBase nativeClob, BaseConnection connection,
				BaseExceptions exceptions) throws SQLException {
		this(nativeClob, connection, true, exceptions);
        this.connection = connection;
        
		if (connection != null)
			this.lock = connection;
		else
			this.lock = this;	
	}
	
    /**
     * With allowWrapping false, pendingWrap starts false and the constructor's wrapNative call can
     * add SearchableClob at once.
     */
    public ClobImpl(ClobBase nativeClob, BaseConnection connection, boolean allowWrapping,
				BaseExceptions exceptions ) throws SQLException
    {
		AssertUtil.assertTrue("Must supply a native Clob implementation",
				  		nativeClob != null );
		AssertUtil.assertTrue("Must supply a BaseExceptions object",
				  		exceptions != null );

		this.nativeClob = nativeClob;
		pendingWrap = allowWrapping;
		this.exceptions = exceptions;
        this.connection = connection;
        
		if (connection != null)
			this.lock = connection;
		else
			this.lock = this;

        inputStream = null;
        reader = null;
        lastOutput = null;
        
		// Wrap the native Clob in the offset and search decorators.
		wrapNative();       
	}

    /** Returns the unwrapped native Clob. */ 
	public ClobBase unwrap() {
		// Follow the chain of wrapped Clobs down to the deepest one.
		ClobBase source = nativeClob;

		while (source instanceof ChainedClob)
			source = ((ChainedClob) source).getWrapped();
		
		return source;
	}
    
	@Override
	public long length() throws SQLException {	
		synchronized (lock) {
			// isolationLevel 1 on the implementation connection is treated the same as a closed
			// Clob.
			if (nativeClob == null || (this.connection != null && (this.connection.implConnection==null || this.connection.implConnection.isolationLevel == 1))) {
				throw exceptions.createException(6009);
			}
			long returnable = 0;
			try {
				returnable = nativeClob.getLength();
			} catch (SQLException sqle) {
				// On successful failover the native Clob is discarded, so the caller gets 6150 now
				// and 6009 on every later call. If failover fails, the original exception is
				// rethrown.
				if (connection.attemptFailover(sqle)) {
					connection.replayFailoverLog((BaseStatement) null);
					nativeClob = null;
					throw exceptions.createException(6150);
				} else
					throw sqle;
			}
			return returnable;
		}
	}

	@Override
	public String getSubString(long pos, int len) throws SQLException {
		String retVal = null;

		// pos is one-based, so 0 or below is rejected, as is a negative len.
		if ((pos <= 0) || (len < 0))
			throw exceptions.createExceptionWithArgsOnly(6069,
					new String[] { "Clob.getSubString" });

		synchronized (lock) {
			if (nativeClob == null || (this.connection != null && (this.connection.implConnection==null || this.connection.implConnection.isolationLevel == 1))) {
				throw exceptions.createException(6009);
			}

			// length() takes the same lock again, which Java monitors allow because this thread
			// already holds it.
			long clobLength = length();

			// Clamps rather than rejects a range that runs past the end. Example: length 10, pos
			// 8, len 5 gives 12 > 10, so len becomes 3 and characters 8 to 10 are read. pos 11
			// yields an empty string, and pos 12 throws 6077.
			if (pos - 1 > clobLength)
				throw exceptions.createException(6077);

			if (pos - 1 + len > clobLength)
				len = (int) (clobLength - (pos - 1));

			char tempBuffer[] = new char[len];
			int charsRead;

			try {
				charsRead = nativeClob.readChars(tempBuffer, 0, pos, len);
				// Built from charsRead, so a short native read gives a shorter string.
				retVal = new String(tempBuffer, 0, charsRead);
			} catch (SQLException sqle) {
				if (connection.attemptFailover(sqle)) {
					connection.replayFailoverLog((BaseStatement) null);
					nativeClob = null;
					throw exceptions.createException(6150);
				} else
					throw sqle;
			}
		}

		return retVal;
	}

	@Override
	public Reader getCharacterStream() throws SQLException {
        Reader reader = null;
		synchronized (lock) {
			if (nativeClob == null	|| (connection != null && (connection.implConnection == null || connection.implConnection.isolationLevel == 1))) {
				throw exceptions.createException(6009);
			}
			
            // The length is read once and used for the buffering size and the LengthLimitedReader
            // cap. Buffering is skipped for an empty Clob.
            long length = nativeClob.getLength();
            
            reader = new ClobReader(this,
                                        nativeClob,
                                        exceptions);

            if ( connection != null && connection.implConnection.isWrapper() && (length > 0) )
                reader = new BufferingReader(reader, length); 
                
	        reader = new LengthLimitedReader( reader,
                                                length,
                                                connection,
                                                exceptions);
            
	        replaceReader(reader);
            
		}
        return reader;
	}

    /**
     * Unlike getCharacterStream, freeOnClose is set on the inner ClobReader so closing it can free
     * the native Clob. The buffer is unbounded, and the length cap is applied only when the native
     * Clob reports isDefaultSupported.
     */
    public Reader openReader(boolean freeOnClose) throws SQLException
    {    
        Reader reader = null;
		synchronized (lock) {
			if (nativeClob == null	|| (connection != null && (connection.implConnection == null || connection.implConnection.isolationLevel == 1))) {
				throw exceptions.createException(6009);
			}
            
            ClobReader clobReader =  new ClobReader(this,
                            nativeClob,
                            exceptions);

            reader = clobReader;

            // implConnection is known to be non-null here because the check above throws when a
            // connection has none.
            if ( connection != null && connection.implConnection.isWrapper() ) 
                reader = new BufferingReader(clobReader,
                                     Long.MAX_VALUE ); 
            
            clobReader.freeOnClose = freeOnClose;
            
            if ( nativeClob.isDefaultSupported() )
            {    
                long length = nativeClob.getLength();
                reader = new LengthLimitedReader( reader,
                                                    length,
                                                    connection,
                                                    exceptions );
            }
            replaceReader( reader );
		}
        
        return reader;
    }
    
	@Override
	public InputStream getAsciiStream() throws SQLException {
        InputStream inputStream = null;
		synchronized (lock) {
			if (nativeClob == null	|| (connection != null && (connection.implConnection == null || connection.implConnection.isolationLevel == 1))) {
				throw exceptions.createException(6009);
			}
            
			long length = nativeClob.getLength();
	
			// The empty stream returns before replaceStream, so a previously opened stream stays
			// open and recorded.
			if ( length == 0 ) {
	            inputStream = new ByteArrayInputStream( new byte[0] );
	            return inputStream;
	        }
	        
	        inputStream =  new ClobAsciiInputStream(this, nativeClob, exceptions);
            
	        if ( connection != null && connection.implConnection.isWrapper() )
	            inputStream =  new BufferedInputStream(inputStream, (int) ((length < 128*1024) ? length : 128*1024));
                
	        inputStream = new LengthLimitedStream(inputStream, length, connection, exceptions);
            
	        replaceStream(inputStream);
		}
        
        return inputStream;
	}

    public InputStream openAsciiStream(boolean freeOnClose) throws SQLException
    {    
        InputStream inputStream=null;
		synchronized (lock) {
			if (nativeClob == null	|| (connection != null && (connection.implConnection == null || connection.implConnection.isolationLevel == 1))) {
				throw exceptions.createException(6009);
			}
            
            long length = nativeClob.getLength();
    
            if ( length == 0 ) {
                inputStream = new ByteArrayInputStream( new byte[0] );
                return inputStream;
            }
            
            ClobAsciiInputStream clobAsciiInputStream =  new ClobAsciiInputStream(this, nativeClob, exceptions);
            
            inputStream = clobAsciiInputStream;

            if ( connection != null && connection.implConnection.isWrapper() )
                inputStream =  new BufferedInputStream(inputStream, (int) ((length < 128*1024) ? length : 128*1024));
                
            // Set on the inner ClobAsciiInputStream, not on the outer wrappers, since only that
            // class closes the native Clob.
            clobAsciiInputStream.freeOnClose = freeOnClose;
            
            inputStream = new LengthLimitedStream(inputStream,
                                                    length,
                                                    connection,
                                                    exceptions);
            
            replaceStream( inputStream );
		}
        
        return inputStream;
    }

	@Override
	public long position(String searchString, long start) throws SQLException {
		long found = -1;

		// start is one-based, and a start beyond the length throws 6077. length() takes the lock
		// itself.
		if ((searchString == null) || (start <= 0))
			throw exceptions.createExceptionWithArgsOnly(6069,
					new String[] { "Clob.position" });

		if (start > length())
			throw exceptions.createException(6077);

		// The first search runs wrapNative again with pendingWrap cleared, so a Clob that is not
		// local now gets the SearchableClob decorator.
		if (pendingWrap) {
			pendingWrap = false;
			wrapNative();
		}

		synchronized (lock) {
			if (nativeClob == null || (this.connection != null && (this.connection.implConnection==null || this.connection.implConnection.isolationLevel == 1))) {
				throw exceptions.createException(6009);
			}

			try {
				found = nativeClob.searchString(searchString, start);
			} catch (SQLException sqle) {
				if (connection.attemptFailover(sqle)) {
					connection.replayFailoverLog((BaseStatement) null);
					nativeClob = null;
					throw exceptions.createException(6150);
				} else
					throw sqle;
			}
		}

		return found;

	}

	@Override
	public long position(Clob searchStr, long start) throws SQLException {
		long found = -1;

		if ((searchStr == null) || (start <= 0))
			throw exceptions.createExceptionWithArgsOnly(6069,
					new String[] { "Clob.position" });

		if (start > length())
			throw exceptions.createException(6077);

		if (pendingWrap) {
			pendingWrap = false;
			wrapNative();
		}

		synchronized (lock) {
			if (nativeClob == null || (connection != null && (connection.implConnection==null || connection.implConnection.isolationLevel == 1))) {
				throw exceptions.createException(6009);
			}

			// The whole pattern Clob is fetched as a String from position 1 and passed to the
			// native string search. Its length is cast to int.
			int objectLength = (int) searchStr.length();

			try {
				found = nativeClob.searchString(searchStr.getSubString(1,
						objectLength), start);
			} catch (SQLException sqle) {
				if (connection.attemptFailover(sqle)) {
					connection.replayFailoverLog((BaseStatement) null);
					nativeClob = null;
					throw exceptions.createException(6150);
				} else
					throw sqle;
			}
		}

		return found;
	}

	@Override
	public OutputStream setAsciiStream(long pos) throws SQLException {
		ClobOutputStream outputStream = null;
		synchronized (lock) {
			if (nativeClob == null || (connection != null && (connection.implConnection==null || connection.implConnection.isolationLevel == 1))) {
				throw exceptions.createException(6009);
			}
			if (pos <= 0) {
				throw exceptions.createExceptionWithArgsOnly(6069,
						new String[] { "setAsciiStream" });
			}
	
			// The output stream shares this Clob's lock. replaceOutput closes any open writer or
			// output stream first.
			outputStream =  new ClobOutputStream(ClobImpl.this, nativeClob,
					pos, lock, exceptions);
	
			replaceOutput(outputStream);
		}
		return outputStream;
	}

    /**
	 * Returns a stream that can be used to write data into the Clob at a
	 * indicated position.
	 */
	@Override
	public Writer setCharacterStream(long pos) throws SQLException {
		ClobWriter writer = null;
		synchronized (lock) {
			if (nativeClob == null || (connection != null && (connection.implConnection==null || connection.implConnection.isolationLevel == 1))) {
				throw exceptions.createException(6009);
			}
	
			if (pos <= 0) {
				throw exceptions.createExceptionWithArgsOnly(6069,
						new String[] { "setCharacterStream" });
			}
	
			writer = new ClobWriter(this, nativeClob,
					pos, lock, exceptions);
	
			replaceOutput(writer);
		}
		return writer;
	}

	@Override
	public int setString(long pos, String str) throws SQLException {
		// The whole string is written. A null str throws NullPointerException from str.length()
		// before any check.
		return setString(pos, str, 0, str.length());
	}

	@Override
	public int setString(long pos, String str, int offset, int len)
			throws SQLException {

		int actualLength = 0;

		synchronized (lock) {
			if (nativeClob == null || (this.connection != null && (this.connection.implConnection==null || this.connection.implConnection.isolationLevel == 1))) {
				throw exceptions.createException(6009);
			}

			// Zero-length writes return before the bounds check
			if (len == 0) {
				return 0;
			}

			// Example: str "hello" with offset 3 and len 3 gives 6 > 5, so 6069 is thrown.
			if (pos <= 0 || offset < 0 || (offset + len > str.length())) {
				throw exceptions.createExceptionWithArgsOnly(6069,
						new String[] { "setString" });
			}

			char tempBuffer[] = str.toCharArray();

			try {
				// Returns the count the native Clob reports as written, which may differ from len.
				actualLength = nativeClob.writeChars(pos, tempBuffer, offset,
						len);
			} catch (SQLException sqle) {
				if (this.connection.attemptFailover(sqle)) {
					this.connection.replayFailoverLog((BaseStatement) null);
					nativeClob = null;
					throw exceptions.createException(6150);
				} else
					throw sqle;
			}
		}

		return actualLength;
	}

	@Override
	public void truncate(long len) throws SQLException {
		synchronized (lock) {
			if (nativeClob == null || (this.connection != null && (this.connection.implConnection==null || this.connection.implConnection.isolationLevel == 1))) {
				throw exceptions.createException(6009);
			}

			// Valid lengths run from 0 to the current length inclusive. Truncating to the current
			// length is accepted.
			if (len < 0 || len > length()) {
				throw exceptions.createExceptionWithArgsOnly(6069,
						new String[] { "truncate" });
			}

			try {
				nativeClob.truncate(len);
			} catch (SQLException sqle) {
				if (connection.attemptFailover(sqle)) {
					connection.replayFailoverLog((BaseStatement) null);
					nativeClob = null;
					throw exceptions.createException(6150);
				} else
					throw sqle;
			}
		}
	}
	
	/**
	 * Streams and outputs are closed before the native Clob. Setting nativeClob to null makes
	 * later operations throw 6009, and a repeated free does not close the native Clob again.
	 */
	private void close() throws SQLException
	{
        closeStream();
        closeReader();
        closeOutput();
		if (nativeClob != null) {
			nativeClob.close();
			nativeClob = null;
		}
	}

	private boolean isValid() {
		if (nativeClob != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A positive base offset adds ChunkedClob. SearchableClob is added only when wrapping is no
	 * longer pending and the native Clob is not local.
	 */
	private void wrapNative() throws SQLException {
		int offset = (int) nativeClob.getBaseOffset();

		if (offset > 0)
			nativeClob = new ChunkedClob(offset,
					nativeClob,
					exceptions);

		if (!pendingWrap && !nativeClob.isLocal())
			nativeClob = new SearchableClob(nativeClob,
					exceptions);
	}

	/**
	 * Closing the old reader before storing the new one keeps only one reader live.
	 */
	private void replaceReader(Reader reader) {
		closeReader();
		this.reader = reader;
	}

	private void replaceStream(InputStream is) {
		closeStream();
		this.inputStream = is;
	}

	/**
	 * An IOException on close is swallowed, so replacing or freeing never fails because of a
	 * stream.
	 */
	private void closeStream() {
		if (this.inputStream != null) {
			try {
				this.inputStream.close();
			} catch (IOException e) {
			}
			this.inputStream = null;
		}

	}
	private void closeReader() {
		if (this.reader != null) {
			try {
				this.reader.close();
			} catch (IOException e) {
			}
			this.reader = null;
		}
	}
	
	private void replaceOutput(Object out) {
		closeOutput();
		this.lastOutput = out;
	}

	/**
	 * lastOutput is only set to a ClobOutputStream or ClobWriter. Any other type trips the
	 * assertion.
	 */
	private void closeOutput() {
		if (this.lastOutput != null) {
			try {
				if (this.lastOutput instanceof OutputStream) {
					((OutputStream) this.lastOutput).close();
				} else if (this.lastOutput instanceof Writer) {
					((Writer) this.lastOutput).close();
				} else {
					AssertUtil.assertTrue("Invalid lastOutputStream object", false);
				}
			} catch (IOException e) {
			}
			this.lastOutput = null;
		}
	}

	@Override
	public void free() throws SQLException {
		close();
	}

	/**
	 * Unlike getSubString, a range past the end is rejected rather than clamped. Example: length
	 * 10, pos 8 and length 5 give 12 > 10, so 6069 is thrown.
	 */
	@Override
	public java.io.Reader getCharacterStream(long pos, long length)
			throws SQLException {
		if ((pos <= 0) || (length < 0))
			throw exceptions.createExceptionWithArgsOnly(6069,
					new String[] { "Clob.getCharacterStream" });

		synchronized (lock) {
			if (nativeClob == null	|| (connection != null && (connection.implConnection == null || connection.implConnection.isolationLevel == 1))) {
				throw exceptions.createException(6009);
			}

			long clobLength = nativeClob.getLength();
	
			if (pos - 1 > clobLength)
				throw exceptions.createException(6077);
	
			if (pos - 1 + length > clobLength)
				throw exceptions.createExceptionWithArgsOnly(6069,
						new String[] { "Clob.getCharacterStream" });
	
			Reader reader = new ClobReader(this,
                        nativeClob,
                        pos,
                        length,
                        exceptions);

            if ( connection != null && connection.implConnection.isWrapper() )
                reader = new BufferingReader(reader, length);
		
            reader =  new LengthLimitedReader(reader,
																	length, connection, exceptions);
			
            replaceReader(reader);
            return reader;
		}
	}

}
