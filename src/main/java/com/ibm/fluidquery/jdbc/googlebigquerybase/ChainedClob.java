/*
 * Forwards each ClobBase operation it overrides, unchanged, to another ClobBase given at
 * construction. A subclass can then replace single operations and let the rest pass through.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.SQLException;

public class ChainedClob extends ClobBase {

    private static String footprint = "$Revision$";
	protected ClobBase wrapped;

	public ChainedClob(
			ClobBase wrapped, 
			BaseExceptions baseExceptions) {
		super(baseExceptions);
		// Checks through AssertUtil that a clob to chain to was supplied.
		com.ibm.fluidquery.googlebigqueryutil.AssertUtil.assertTrue("Must supply the Clob to chain to", wrapped != null);
		this.wrapped = wrapped;
	}

	@Override
	public int writeChars(
			long pos, 
			char[] ch, 
			int offset, 
			int len) throws SQLException {
		return wrapped.writeChars(pos, ch, offset, len);
	}

	@Override
	public void truncate(long length) throws SQLException {
		wrapped.truncate(length);
	}

	@Override
	public long getLength() throws SQLException {
		return wrapped.getLength();
	}

	@Override
	public void close() throws SQLException {
		wrapped.close();
	}

	@Override
	public int readChars(
			char[] ch, 
			int index, 
			long pos, 
			int len) throws SQLException {
		return wrapped.readChars(ch, index, pos, len);
	}

	@Override
	public boolean isLocal() {
		return wrapped.isLocal();
	}

	@Override
	public long searchString(
			String pattern, 
			long pos) throws SQLException {
		return wrapped.searchString(pattern, pos);
	}

	@Override
	public long getBaseOffset() {
		return wrapped.getBaseOffset();
	}
	
	/**
	 * Package-level access to the delegate.
	 */
	ClobBase getWrapped() {
		return wrapped;
	}

}
