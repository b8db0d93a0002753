/*
 * A unary node with type code 30 that pairs its child with a ValueSource. Its fixed weight is 20,
 * and copies copy the child but share the same source.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.query;

import com.ibm.fluidquery.googlebigqueryphoenix.api.io.BaseAdapter;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.SqlDataType;

public class ScanQuery extends UnaryQuery {
	static String footprint = "$Revision$";
	
	// Attrs

	private ValueSource source;

	// Ctors

	public ScanQuery(Query q, ValueSource src) {
		super(30, q);
		source = src;
	}

	// Methods

	@Override
	public int weight() {
		return 20;
	}

	/**
	 * Reads from the source cast to castTo; fetchValues reads the values as stored.
	 */
	public Object[] fetch(BaseAdapter c, SqlDataType castTo) throws ProtocolException {
		return source.readRowValues(c, castTo);
	}

	public Object[] fetchValues(BaseAdapter c) throws ProtocolException {
		return source.readColumns(c);
	}

	@Override
	public void accept(QueryVisitor v) throws ProtocolException {
		v.visitScan(this);
	}

	@Override
	public Query copy() {
		return new ScanQuery(getChild().copy(), source);
	}

	/**
	 * A row is required when the source gives null, an empty array or a null first entry. Example:
	 * {null, 5} counts as requiring a row.
	 */
	@Override
	public boolean requiresRow(BaseAdapter c) {
		Object[] rows = fetchValues(c);
		if (rows == null || rows.length == 0)
			return true;
		// consider a list of one null equivalent to empty
		if (rows[0] == null)
			return true;
		return false;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException{
		return copy();
	}
}
