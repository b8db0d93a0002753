/*
 * A base for one-child nodes: weight and field are taken from the child, and aggregate is false
 * unless a subclass overrides it.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.query;

import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.TableRelationship;

public abstract class UnaryQuery extends Query {
	static String footprint = "$Revision$";
	
	private Query child;

	public UnaryQuery(int type, Query child) {
		super(type);
		this.child = child;
	}

	@Override
	public int weight() {
		return child.weight();
	}

	@Override
	public boolean isAggregate() {
		return false;
	}

	public Query getChild() {
		return child;
	}

	@Override
	public ColumnMetadata getField() {
		return child.getField();
	}

	/**
	 * Each call adds one more MetadataQuery layer around the current child.
	 */
	void addMetadata(TableRelationship archs) {
		child = new MetadataQuery(child, archs);
	}
}
