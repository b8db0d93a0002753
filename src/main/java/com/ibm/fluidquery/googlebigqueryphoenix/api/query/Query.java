/*
 * Base of the query expression tree: each node has an integer kind, a weight used as evaluation
 * cost, an optional field, a visitor hook and a deep copy. The static conjoin and disjoin combine
 * two expressions into AND and OR lists, extending an existing list argument in place when either
 * operand already is one. clone delegates to copy.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.query;

import com.ibm.fluidquery.googlebigqueryphoenix.api.io.BaseAdapter;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException;

import java.util.Iterator;

public abstract class Query {

	static String footprint = "$Revision$";

	/**
	 * Kinds are consecutive values from 20 and are compared by value, so each must stay distinct.
	 */
	public final static int KIND_VALUE = 20;
	public final static int KIND_FUNCTION = KIND_VALUE + 1;
	public final static int KIND_BINARY = KIND_VALUE + 2;
	public final static int KIND_UNARY = KIND_VALUE + 3;
	public final static int KIND_COMPARE = KIND_VALUE + 4;
	public final static int KIND_LIKE = KIND_VALUE + 5;
	public final static int KIND_IN = KIND_VALUE + 6;
	public final static int KIND_PLAIN = KIND_VALUE + 7;
	public final static int KIND_AND_LIST = KIND_VALUE + 8;
	public final static int KIND_OR_LIST = KIND_VALUE + 9;
	public final static int KIND_NOT = KIND_VALUE + 10;
	public final static int KIND_NULL = KIND_VALUE + 11;
	public final static int KIND_BETWEEN = KIND_VALUE + 12;
	public final static int KIND_EXISTS = KIND_VALUE + 13;
	public final static int KIND_FIELD = KIND_VALUE + 14;
	public final static int KIND_NAMED = KIND_VALUE + 15;
	public final static int KIND_SUBQUERY = KIND_VALUE + 16;

	protected int kind;

	public abstract Query copy();

	public abstract boolean isAggregate();

	public boolean isTerminal() {
		return false;
	}

	protected Query(int kind) {
		this.kind = kind;
	}

	public abstract void accept(QueryVisitor visitor) throws ProtocolException;

	public int getKind() {
		return kind;
	}

	/**
	 * Get the weight of this expression as an indicator of cost in evaluation.
	 * 
	 * @return int the weight of this object.
	 */
	public abstract int weight();

	/**
	 * If this is a field reference, returns the field.
	 */
	public abstract ColumnMetadata getField();

	public static Query conjoin(Query _a, Query _b) {

		// A null side drops out: null and null give null, and null with x gives x.
		if (_a == null) {

			if (_b == null)
				return null;
			else
				return _b;

		} else if (_b == null)
			return _a;

		// When the first side is already an AND list it is extended in place and returned, so any
		// holder of that list sees the added terms.
		if (_a.getKind() == KIND_AND_LIST) {

			ClauseNode _l = (ClauseNode) _a;

			if (_b.getKind() == KIND_AND_LIST) {

				ClauseNode _n = (ClauseNode) _b;

				for (int k = 0; k < _n.getCount(); k++)
					_l.addExpr(_n.getExpr(k));

			} else
				_l.addExpr(_b);

			return _l;

		} else if (_b.getKind() == KIND_AND_LIST) {

			// When only the second side is an AND list, the first is added only if no existing
			// item overlaps it; otherwise the list is returned unchanged.
			ClauseNode _l = (ClauseNode) _b;
			Iterator<Query> it = _l.items.iterator();

			while (it.hasNext()) {

				Query query = it.next();
				if (query.overlaps(_a))
					return _l;

			}

			_l.addExpr(_a);
			return _l;

		}

		// Neither side is an AND list, so a new two-item node is made.
		return new ClauseNode(_a, _b);

	}

	public static Query disjoin(Query _a, Query _b) {

		if (_a == null) {

			if (_b == null)
				return null;
			else
				return _b;

		} else if (_b == null)
			return _a;

		// Same shape as conjoin but with OR lists, and without any overlap check.
		if (_a.getKind() == KIND_OR_LIST) {

			UnionQuery _l = (UnionQuery) _a;

			if (_b.getKind() == KIND_OR_LIST) {

				UnionQuery _n = (UnionQuery) _b;

				for (int k = 0; k < _n.getCount(); k++)
					_l.addExpr(_n.getExpr(k));

			} else
				_l.addExpr(_b);

			return _l;

		} else if (_b.getKind() == KIND_OR_LIST) {

			UnionQuery _l = (UnionQuery) _b;
			_l.addExpr(_a);
			return _l;

		}

		return new UnionQuery(_a, _b);

	}

	/**
	 * By default no node overlaps; subclasses override this to let conjoin skip duplicate terms.
	 */
	boolean overlaps(Query clause) {
		return false;
	}

	public boolean requiresRow(BaseAdapter adapter) {
		return false;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {

	    return copy();
	    
	  }

}
