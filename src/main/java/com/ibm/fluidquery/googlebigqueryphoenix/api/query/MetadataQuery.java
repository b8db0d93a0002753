/*
 * A unary node with type code 33 that holds a TableRelationship above its child. BindVisitor
 * inserts these, and its visitMetadata stops there. copy copies the child but shares the
 * relationship object.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.query;

import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.TableRelationship;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException;

public class MetadataQuery extends UnaryQuery {
	static String footprint = "$Revision$";
	
	private final TableRelationship metadata;

	public MetadataQuery(Query q, TableRelationship md) {
		super(33, q);
		metadata = md;
	}

	@Override
	public void accept(QueryVisitor v) throws ProtocolException {
		v.visitMetadata(this);
	}

	public TableRelationship getMetadata() {
		return metadata;
	}

	@Override
	public Query copy() {
		return new MetadataQuery(getChild().copy(), metadata);
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException{
		return copy();
	}


}
