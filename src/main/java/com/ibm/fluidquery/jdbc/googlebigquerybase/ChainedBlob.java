/*
 * Decorator base for LobStorage. Each method overridden here forwards its arguments unchanged to
 * the delegate and returns its result, so subclasses override only the calls they change and
 * inherit the rest. The delegate is fixed at construction and must be non-null.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.AssertUtil;

import java.sql.SQLException;

public class ChainedBlob extends LobStorage {
	private static String footprint = "$Revision$";

    protected LobStorage delegate;

    public ChainedBlob(LobStorage delegate, BaseExceptions exceptions) {
        super(exceptions);
        // Rejected early, since every forwarding call dereferences the delegate.
        AssertUtil.check("Must supply the Blob to chain to", delegate != null);

        this.delegate = delegate;
    }

    @Override
    public long getLength() throws SQLException {
        return delegate.getLength();
    }

    @Override
    public int writeBytes(byte[] bytes, int offset, long blobOffset, int numBytesToRead) throws SQLException {
        return delegate.writeBytes(bytes, offset, blobOffset, numBytesToRead);
    }

    @Override
    public int readBytes(long blobOffset, byte[] bytes, int offset, int numBytesToWrite) throws SQLException {
        return delegate.readBytes(blobOffset, bytes, offset, numBytesToWrite);
    }

    @Override
    public void truncate(long desiredBytes) throws SQLException {
        delegate.truncate(desiredBytes);
    }

    @Override
    public void close() throws SQLException {
        delegate.close();
    }

    @Override
    public boolean isWritable() {
        return delegate.isWritable();
    }

    @Override
    public long setBytes(byte[] pattern, long offset) throws SQLException{
        return delegate.setBytes(pattern, offset);
    }

    @Override
    public long getMaxLength() {
        return delegate.getMaxLength();
    }

    /**
     * Package-private access to the next storage in the chain.
     */
    LobStorage getDelegate() {
        return delegate;
    }
    @Override
    public boolean isLocked() {
        return delegate.isLocked();
    }
}
