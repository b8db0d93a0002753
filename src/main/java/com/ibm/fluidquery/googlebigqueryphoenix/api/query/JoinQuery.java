package com.ibm.fluidquery.googlebigqueryphoenix.api.query;

import com.ibm.fluidquery.googlebigqueryphoenix.api.io.RowNode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.TableRelationship;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.Connection2;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.StatementContext;

/**
 * One table in a join tree. columnIndexes maps each join column to its index in the parent.
 */
public class JoinQuery extends Statement2 {
	static String footprint = "$Revision$";
	
	private final TableRelationship metadata;
	int columnCount;
	private int[] columnIndexes;

	public JoinQuery(StatementContext p, TableRelationship md) {
		super(p);
		metadata = md;
		columnCount = metadata.getFromColumnCount();
		columnIndexes = new int[columnCount];
	}

	private JoinQuery(JoinQuery o) {
		super(o);
		metadata = o.metadata;
		// columnCount is not copied and stays 0, so loops over columnCount do nothing on a copy.
		// The index array is shared with the original.
		columnIndexes = o.columnIndexes;
	}

	protected JoinQuery copy() {
		return new JoinQuery(this);
	}

	public TableRelationship getMetadata() {
		return metadata;
	}

	public int[] getColumnIndexes() {
		return columnIndexes;
	}

	void resolve(Statement2 p) throws ProtocolException {
		for (int i = 0; i < columnCount; i++) {
			columnIndexes[i] = p.indexOf(metadata.getToColumn(i));
		}

		// Add required columns
		int columnCount = layout.size();
		result = plan.getQuery();
		boolean[] required = plan.getRequired();
		for (int k = 0; k < columnCount; k++) {
			ColumnMetadata m = layout.columnAt(k);
			if (required[k])
				addColumn(m);
		}

		for (int i = 0; i < childCount(); i++)
			childAt(i).resolve(this);
	}

	boolean matches(String s, String t, String u) {
		if (getOwner().lookup(s, t) != null) {
			TableRelationship columnMetadata = getMetadata();
			if (u.equals(columnMetadata.getFirstFromColumn().getName7())) {
				return columnMetadata.getFirstToColumn().getPosition() < 0;
			}
		}
		for (int i = 0; i < childCount(); i++)
			if (!childAt(i).matches(s, t, u))
				return false;
		return true;
	}

	Query build(Statement2 p) throws ProtocolException {
		for (int i = 0; i < columnCount; i++) {
			columnIndexes[i] = p.indexOf(metadata.getToColumn(i));
			// A join column missing from the parent takes the parent's whole index array if the
			// parent's from-column at the same position is the same object.
			if (-1 == columnIndexes[i]) {
				JoinQuery join = (JoinQuery) p;
				if ((null != join.getMetadata()) && (metadata.getToColumn(i) == join.getMetadata().getFromColumn(i))) {
					columnIndexes = join.getColumnIndexes();
				}
			}
		}

		// Add required columns
		int columnCount = layout.size();

		BindVisitor bind = new BindVisitor(metadata);
		Query result = plan.getQuery();
		if (result != null) {
			// Binds a copy, so the plan's own query tree is never changed.
			result = bind.bind(result.copy());
		}

		// An incomplete plan adds a distinct over the first to-column.
		if (!plan.isComplete()) {
			ColumnRef column = new ColumnRef(metadata.getFirstToColumn());
			result = Query.combine(result, new DistinctQuery(column));
		}

		boolean[] required = plan.getRequired();
		for (int k = 0; k < columnCount; k++) {
			ColumnMetadata m = layout.columnAt(k);
			if (required[k])
				addColumn(m);
		}
		// Every built table contributes at least one column: the first layout column.
		if (size() == 0) {
			addColumn(layout.columnAt(0));
		}
		
		for (int i = 0; i < childCount(); i++) {
			Query childQuery = childAt(i).build(this);
			if (childQuery != null)
				result = Query.combine(result, bind.bind(childQuery.copy()));
		}
		return result;
	}

	ScanQuery scanFor(ValueSet guid, int column) throws ProtocolException {
		ScanQuery result = null;
		BindVisitor bind = new BindVisitor(metadata);
		// Column numbers above this table's own columns go through each child in turn. For
		// example, with size 3 and child spans 2 and 4, column 6 becomes 3, then 1 in the second
		// child. The result is null if the column is past every span.
		if (column >= size()) {
			column -= size();
			// the column lies in one of the joined children
			for (int i = 0; i < childCount(); i++) {
				JoinQuery childAt = childAt(i);
				int span = childAt.columnSpan();
				if (column < span) {// in this child
					result = (ScanQuery) bind.bind(childAt.scanFor(guid, column));
					break;
				}
				column -= span;
			}
		} else {
			ColumnMetadata m = columnAt(column);
			result = (ScanQuery) bind.bind(new ScanQuery(new ColumnRef(m), guid));
		}
		return result;
	}

	public void write(Connection2 c, RowNode row, Object[] newValues) {
		// Create a temp objects array with the all the columns defined for the
		// current table
		Object[] objects2 = new Object[layout.size()];
		fillRow(objects2, row);

		ColumnMetadata[] columns = layout.columns();
		// Assumes newValues lines up with the first layout columns in order.
		for (int i = 0; i < newValues.length; i++) {
			objects2[layout.indexOfName(columns[i].getName7())] = newValues[i];
		}

		plan.assign(c, objects2, true);
		for (int i = 0; i < childCount(); i++) {
			RowNode child = row.child(i);
			if (child != null) {
				JoinQuery joined = childAt(i);
				int[] indexes = joined.columnIndexes;

				// Each child's new values are taken from this row, following the child's join
				// column indexes.
				Object[] newValues2 = new Object[indexes.length];
				for (int k = 0; k < indexes.length; k++) {
					ColumnMetadata c2 = columnAt(indexes[k]);
					newValues2[k] = objects2[layout.indexOfName(c2.getName7())];
				}

				joined.write(c, child, newValues2);
			}
		}
	}

	public void read(RowNode rows) {
		// Reset the plan, then recurse into the joined children
		plan.reset();
		for (int i = 0; i < childCount(); i++) {
			RowNode n = rows.child(i);
			if (n != null) {
				JoinQuery childAt = childAt(i);
				childAt.read(n);
			}
		}
	}
	
	@Override
	protected Object clone() throws CloneNotSupportedException{
		return copy();
	}
}
