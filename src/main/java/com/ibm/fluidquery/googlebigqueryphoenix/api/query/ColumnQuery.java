/*
 * Wraps a child query together with a value source read through an adapter. evaluate returns that
 * value, converting it to the requested SQL type when needed, while overlaps and requiresRow let
 * AND-list building and row handling compare and inspect such nodes.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.query;

import com.ibm.fluidquery.googlebigqueryphoenix.api.io.BaseAdapter;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.DataType;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.SessionParams;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.TypedValueSource;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.SqlDataType;

public class ColumnQuery extends UnaryQuery {

	static String footprint = "$Revision$";

	ValueSource operand;

	public ColumnQuery(int kind, Query _child, ValueSource _operand) {

		super(kind, _child);
		this.operand = _operand;

	}

	@Override
	public int weight() {

		// Function nodes weigh 100 and every other kind weighs 20, so a function ranks as the
		// costlier node.
		int c = 20;

		switch (kind) {
		case KIND_FUNCTION:
			c = 100;
			break;
		default:
		}

		return c;

	}

	public Object evaluate(BaseAdapter adapter, DataType type) throws ProtocolException {

		Object value;

		if (this.operand instanceof TypedValueSource) {

			TypedValueSource tvs = (TypedValueSource) this.operand;

			// Plain nodes and primitive source types take the raw row value; otherwise the value
			// is converted to the requested type, which must then be an SqlDataType or the cast
			// throws.
			if (this.kind == KIND_PLAIN || tvs.getType().isPrimitive())
				value = tvs.readRowValue(adapter);
			else {
				SqlDataType sqlType = (SqlDataType) type;
				value = sqlType.convert((SessionParams)adapter.getSessionParams(), tvs.readRowValue(adapter), tvs.getType());

			}
		}

		else
			value = this.operand.readValue(adapter, type);

		return value;

	}

	public ValueSource getOperand() throws ProtocolException {

		return operand;

	}

	public boolean isNullAt(int crest) {
		return this.operand.isNullable(crest);
	}

	@Override
	public void accept(QueryVisitor visitor) throws ProtocolException {

		visitor.visitColumn(this);

	}

	@Override
	public Query copy() {

		// Copies the child but shares the same operand object.
		return new ColumnQuery(this.kind, this.getChild().copy(), this.operand);

	}

	@Override
	boolean overlaps(Query b) {

		if (!(b instanceof ColumnQuery))
			return false;

		ColumnQuery other = (ColumnQuery) b;

		// Two nodes overlap only when kind and operand are the same, by identity for the operand,
		// and their children share kind and the identical field object.
		if (other.kind != this.kind || other.operand != this.operand || other.getChild().getKind() != this.getChild().getKind()
				|| other.getChild().getField() != this.getChild().getField())
			return false;

		return true;

	}

	@Override
	public boolean requiresRow(BaseAdapter adapter) {

		// A missing operand, or one that reads null from the adapter, means a row is required.
		if (this.operand == null)
			return true;

		else if (this.operand.readRowValue(adapter) == null)
			return true;

		return false;

	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {

	    return copy();
	    
	  }
	

}
