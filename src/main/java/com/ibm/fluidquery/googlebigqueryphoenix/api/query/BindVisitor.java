/*
 * Walks a query tree and calls addMetadata with one TableRelationship on every column, scan,
 * group, distinct and attribute node it reaches. For the unary nodes shown (scan, group and
 * distinct), that call wraps the node's child in a MetadataQuery. Project, union and filter nodes
 * are only descended into. Metadata headers and leaf column references are left alone, so nothing
 * below an existing header is wrapped again.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.query;

import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.TableRelationship;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException;

public class BindVisitor extends QueryVisitor {
	
	static String footprint = "$Revision$";
	
	/**
	 * The relationship attached to every node this visitor binds.
	 */
	private TableRelationship metadata;

	public BindVisitor(TableRelationship archs) {
		metadata = archs;
	}

	/**
	 * Mutates the tree in place through accept and returns the same object; a null tree gives
	 * null.
	 */
	public Query bind(Query start) throws ProtocolException {
		if (start == null)
			return null;
		start.accept(this);
		return start;
	}

	@Override
	public void visitProject(ClauseNode n) throws ProtocolException {
		for (int i = 0; i < n.getCount(); i++)
			n.getExpr(i).accept(this);
	}

	@Override
	public void visitUnion(UnionQuery q) throws ProtocolException {
		for (int i = 0; i < q.getCount(); i++)
			q.getExpr(i).accept(this);
	}

	@Override
	public void visitColumn(ColumnQuery column) throws ProtocolException {
		column.addMetadata(metadata);
	}

	@Override
	public void visitScan(ScanQuery scanQuery) throws ProtocolException {
		scanQuery.addMetadata(metadata);
	}

	@Override
	public void visitGroup(GroupQuery groupQuery) throws ProtocolException {
		groupQuery.addMetadata(metadata);
	}

	@Override
	public void visitDistinct(DistinctQuery distinctQuery)
			throws ProtocolException {
		distinctQuery.addMetadata(metadata);
	}

	@Override
	public void visitFilter(FilterQuery q) throws ProtocolException {
		// Filters are not wrapped themselves; binding happens on whatever node sits below them.
		q.getChild().accept(this);
	}

	@Override
	public void visitMetadata(MetadataQuery header) throws ProtocolException {
		// don't descend
	}

	@Override
	public void visitLeaf(ColumnRef columnRef) throws ProtocolException {
		// nothing to do
	}

	@Override
	public void visitAttribute(AttributeQuery attributeQuery) throws ProtocolException {
		attributeQuery.addMetadata(metadata);
	}
}
