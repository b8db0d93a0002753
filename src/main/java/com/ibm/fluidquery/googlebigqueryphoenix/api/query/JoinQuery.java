/*
 * A join block tied to one TableRelationship whose from-columns set the size of its join index
 * array. resolve and build record each to-column's index in the parent block, add the columns the
 * context flags as used, then recurse into child joins with this block as parent. build also
 * returns the context's query bound with BindVisitor, conjoined with each child's bound query.
 * scanFor maps a flat column number onto this block or a child, and write and read walk RowNode
 * trees in step with the children.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.query;

import com.ibm.fluidquery.googlebigqueryphoenix.api.io.RowNode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.TableRelationship;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.Connection2;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.ScanNode;

public class JoinQuery extends QueryBlock {
	static String footprint = "$Revision$";
	
	/**
	 * Shared by copies and handed to every BindVisitor this block creates.
	 */
	private final TableRelationship metadata;
	/**
	 * Number of relationship from-columns, which is how many entries resolve and build fill in
	 * columnIndexes.
	 */
	int columnCount;
	/**
	 * For each from-column, the index of the matching to-column in the parent block; build treats
	 * -1 as not found.
	 */
	private int[] columnIndexes;

	/**
	 * Sizes the index array to the from-column count; its entries stay zero until resolve or build
	 * runs.
	 */
	public JoinQuery(ScanNode p, TableRelationship md) {
		super(p);
		metadata = md;
		columnCount = metadata.getFromColumnCount();
		columnIndexes = new int[columnCount];
	}

	/**
	 * The copy shares the relationship and the index array with the original.
	 */
	private JoinQuery(JoinQuery o) {
		super(o);
		metadata = o.metadata;
		columnIndexes = o.columnIndexes;
	}

	protected JoinQuery copy() {
		return new JoinQuery(this);
	}

	public TableRelationship getRelationship() {
		return metadata;
	}

	public int[] getColumnIndexes() {
		return columnIndexes;
	}

	/**
	 * The parent's indexes are recorded first and this block's used columns are added next;
	 * children are resolved last, with this block as their parent.
	 */
	void resolve(QueryBlock p) throws ProtocolException {
		for (int i = 0; i < columnCount; i++) {
			columnIndexes[i] = p.indexOfColumn(metadata.getToColumn(i));
		}

		// Add required columns
		int columnCount = getMetadata().getColumnCount();
		leftSource = context.buildQuery();
		boolean[] required = context.getUsedFlags();
		for (int k = 0; k < columnCount; k++) {
			ColumnMetadata m = getMetadata().getColumn(k);
			if (required[k])
				addColumn(m);
		}

		for (int i = 0; i < getChildCount(); i++)
			getChild(i).resolve(this);
	}

	/**
	 * If s and t resolve to an alias here and u names the first from-column, the result is whether
	 * the first to-column has a negative position. Otherwise the result is true only if every
	 * child matches, so a childless block with no such hit returns true.
	 */
	boolean matches(String s, String t, String u) {
		if (getContext().resolveAlias(s, t) != null) {
			TableRelationship columnMetadata = getRelationship();
			if (u.equals(columnMetadata.getFirstFromColumn().getName())) {
				return columnMetadata.getFirstToColumn().getPosition() < 0;
			}
		}
		for (int i = 0; i < getChildCount(); i++)
			if (!getChild(i).matches(s, t, u))
				return false;
		return true;
	}

	Query build(QueryBlock p) throws ProtocolException {
		for (int i = 0; i < columnCount; i++) {
			columnIndexes[i] = p.indexOfColumn(metadata.getToColumn(i));
			// A join column missing from the parent takes a copy of the parent's whole index array if
			// the parent's from-column at the same position is the same object.
			if (-1 == columnIndexes[i]) {
				// The parent is cast to JoinQuery, so a -1 index under a parent of another
				// QueryBlock type throws ClassCastException. After a clone, later iterations write
				// into the cloned array.
				JoinQuery join = (JoinQuery) p;
				if ((null != join.getRelationship()) && (metadata.getToColumn(i) == join.getRelationship().getFromColumn(i))) {
					columnIndexes = join.getColumnIndexes().clone();
				}
			}
		}

		// Add required columns
		int columnCount = getMetadata().getColumnCount();

		// One binder for this relationship serves both the context's query and every child's
		// query.
		BindVisitor bind = new BindVisitor(metadata);
		Query result = context.buildQuery();
		if (result != null) {
			// Binding adds MetadataQuery wrappers in place, so it runs on a copy and leaves the
			// object returned by buildQuery as it was.
			result = bind.bind(result.copy());
		}

		// When the context has filters, a DistinctQuery over the first to-column is conjoined,
		// even if result is still null.
		if (context.hasFilters()) {
			ColumnRef column = new ColumnRef(metadata.getFirstToColumn());
			result = Query.conjoin(result, new DistinctQuery(column));
		}

		boolean[] required = context.getUsedFlags();
		for (int k = 0; k < columnCount; k++) {
			ColumnMetadata m = getMetadata().getColumn(k);
			if (required[k])
				addColumn(m);
		}
		// A block with no used columns still gets its first metadata column.
		if (getColumnCount() == 0) {
			addColumn(getMetadata().getColumn(0));
		}
		
		// Children build against this block after its columns are added; their non-null queries
		// are copied, bound and conjoined in child order.
		for (int i = 0; i < getChildCount(); i++) {
			Query childQuery = getChild(i).build(this);
			if (childQuery != null)
				result = Query.conjoin(result, bind.bind(childQuery.copy()));
		}
		return result;
	}

	/**
	 * Numbers below this block's column count are scanned here; larger ones are reduced by that
	 * count, then by each child's countAllColumns, until they fall inside a child. Example: with 3
	 * own columns and children spanning 4 and 2, column 8 becomes 5, skips the first child (5 ≥
	 * 4), becomes 1, and is scanned as column 1 of the second child. A number past every child
	 * gives null. A child's result is bound again with this block's relationship.
	 */
	ScanQuery scanFor(ValueSet guid, int column) throws ProtocolException {
		ScanQuery result = null;
		BindVisitor bind = new BindVisitor(metadata);
		if (column >= getColumnCount()) {
			column -= getColumnCount();
			// the column lies in one of the joined children
			for (int i = 0; i < getChildCount(); i++) {
				JoinQuery childAt = getChild(i);
				int span = childAt.countAllColumns();
				if (column < span) {// in this child
					result = (ScanQuery) bind.bind(childAt.scanFor(guid, column));
					break;
				}
				column -= span;
			}
		} else {
			ColumnMetadata m = getColumn(column);
			result = (ScanQuery) bind.bind(new ScanQuery(new ColumnRef(m), guid));
		}
		return result;
	}

	/**
	 * Fills a full row from the RowNode, overwrites it with newValues, inserts it through the
	 * context, then passes each present child row the parent values for its join columns.
	 */
	public void write(Connection2 c, RowNode row, Object[] newValues) {
		// Create a temp objects array with the all the columns defined for the
		// current table
		Object[] objects2 = new Object[getMetadata().getColumnCount()];
		fillRow(objects2, row);

		ColumnMetadata[] columns = getMetadata().getAllColumns();
		// Entry i goes to the column named by the i-th entry of getAllColumns, so newValues must
		// follow that order and be no longer.
		for (int i = 0; i < newValues.length; i++) {
			objects2[getMetadata().getColumnIndex(columns[i].getName())] = newValues[i];
		}

		context.insertRow(c, objects2, true);
		for (int i = 0; i < getChildCount(); i++) {
			RowNode child = row.child(i);
			if (child != null) {
				JoinQuery joined = getChild(i);
				// Each join index picks one of this block's columns by position, then maps it by
				// name to its slot in the row just inserted.
				int[] indexes = joined.columnIndexes;

				Object[] newValues2 = new Object[indexes.length];
				for (int k = 0; k < indexes.length; k++) {
					ColumnMetadata c2 = getColumn(indexes[k]);
					newValues2[k] = objects2[getMetadata().getColumnIndex(c2.getName())];
				}

				joined.write(c, child, newValues2);
			}
		}
	}

	/**
	 * Only children that have a row node at their position are cleared and visited.
	 */
	public void read(RowNode rows) {
		// Reset the plan, then recurse into the joined children
		context.clearState();
		for (int i = 0; i < getChildCount(); i++) {
			RowNode n = rows.child(i);
			if (n != null) {
				JoinQuery childAt = getChild(i);
				childAt.read(n);
			}
		}
	}
	
	@Override
	protected Object clone() throws CloneNotSupportedException{
		return copy();
	}
}
