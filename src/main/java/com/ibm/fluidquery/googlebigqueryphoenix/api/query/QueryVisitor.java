/*
 * A base for double dispatch: each node's accept calls the matching visit method, and each visit
 * method decides whether to descend. Subclasses must handle every node kind except constants.
 * visitConstant does nothing by default, so a visitor that does not override it, such as
 * BindVisitor, leaves constants untouched.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.query;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;

public abstract class QueryVisitor {
	static String footprint = "$Revision$";

	public void visitConstant(ConstantQuery constantQuery) throws PhoenixException {
		// nothing to do by default
	}

	abstract public void visitFilter(FilterQuery filterQuery) throws PhoenixException;

	abstract public void visitAttribute(AttributeQuery attributeQuery) throws PhoenixException;

	abstract public void visitProject(ClauseNode n) throws PhoenixException;

	abstract public void visitLeaf(ColumnRef columnRef) throws PhoenixException;

	abstract public void visitColumn(ColumnQuery c) throws PhoenixException;

	abstract public void visitScan(ScanQuery scanQuery) throws PhoenixException;

	abstract public void visitDistinct(DistinctQuery distinctQuery) throws PhoenixException;

	abstract public void visitGroup(GroupQuery groupQuery) throws PhoenixException;

	abstract public void visitMetadata(MetadataQuery header) throws PhoenixException;

	abstract public void visitUnion(UnionQuery q) throws PhoenixException;
}
