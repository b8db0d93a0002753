/*
 * Describes one table scan within a query plan, along with the tree of child clauses joined to it
 * through table relationships. All clauses in a tree share one map from metadata paths to metadata
 * items, filled by indexMetadata. Column positions across the tree are flat: a clause's own
 * columns come first, then each child clause's totalCount in order, and findColumnIndex,
 * getColumnInfo and resolveSlot rely on that layout. Planning runs beginPlan, then planAscending
 * or planDescending, then endPlan, which resolves columns and joins. Reading goes through
 * fetchAll, fetchLoop or the fetchNext/advance cursor pair, each inserting rows into the context.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.query;

import com.ibm.fluidquery.googlebigqueryphoenix.api.AbstractRowReader;
import com.ibm.fluidquery.googlebigqueryphoenix.api.IntPair;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.BaseAdapter;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.RowNode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.RowReader;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.AbstractField;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ComplexField;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaItem;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaPath;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.TableRelationship;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.ColumnDef;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.Connection2;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.JoinPair;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.ScanNode;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.SqlDataType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryClause extends QueryBlock {

	static String footprint = "$Revision$";
	
	/**
	 * Relationship to the parent clause; null for a root clause.
	 */
	private final TableRelationship parentRef;
	/**
	 * Clauses joined below this one; their columns follow this clause's own in the flat position
	 * layout.
	 */
	private final ArrayList<QueryClause> childClauses = new ArrayList<QueryClause>();
	
	public Query[] columnExpressions;
	public String[] aliases;
	public SqlDataType[] dataTypes;
	public Query[] filters;
	public Query condition;
	/**
	 * Order items built by the plan methods.
	 */
	private List<TableRef> items = new ArrayList<>();
	public boolean distinct;
	public boolean ordered;
	public boolean grouped;
	public boolean outerJoin;
	public boolean lateral;
	/**
	 * Reader kept for advance and rewind; set when fetchNext opens a reader, or assigned by a
	 * parent's advance or rewind.
	 */
	private RowReader cursor;
	/**
	 * Set when a reader is opened or rewound and cleared once a reader runs out; advance returns
	 * it.
	 */
	boolean cursorOpen;
	/** Names of the values the scan reads after the clause's columns, or null. */
	public String[] extraColumns;
	/** Whether the scan records the id of each row it reads. */
	public boolean tracksRowIds;
	/** Whether the scan drops the rows the reader flags. */
	public boolean skipsFlaggedRows;
	/** Rows wanted: the row is the first row, the column the row count. */
	private IntPair range;
	/** The condition built from the scan's index ranges, before any filter is added. */
	private Query baseCondition;
	/** The join pairs of the scan's joins that this clause takes over. */
	private final ArrayList<JoinPair> equivalences = new ArrayList<JoinPair>();
	/**
	 * Shared by the whole clause tree: child and copied clauses reuse the parent's map instead of
	 * making their own.
	 */
	private final Map<MetaPath, MetaItem> fieldsByKey;
	
	public QueryClause(ScanNode node) {

		super(node);
		parentRef = null;
		fieldsByKey = new HashMap<MetaPath, MetaItem>();
		indexMetadata();

	}

	public QueryClause(QueryClause parent, ScanNode node, TableRelationship rel) {

		super(node);
		parentRef = rel;
		// Because the map is shared, indexMetadata stops at paths the parent already registered.
		fieldsByKey = parent.fieldsByKey;
		indexMetadata();

	}

	/**
	 * Copy constructor: child clauses, left source and order items are copied, while the metadata
	 * map and parent relationship are shared.
	 */
	private QueryClause(QueryClause other) {

		super(other);
		parentRef = other.parentRef;
		fieldsByKey = other.fieldsByKey;
		indexMetadata();
		for (int i = 0; i < other.childClauses.size(); i++) {
			addChild(other.childClauses.get(i).copy());
		}
		if (other.leftSource != null) {
			leftSource = other.leftSource.copy();
		}
		for (TableRef item : other.items) {
			appendItem(item.copy());
		}

	}

	public QueryClause copy() {
		return new QueryClause(this);
	}

	public void attachChildren(ArrayList<JoinPair> joins) {

		// Each pair polled from the list becomes a child clause on its scan; the loop ends when
		// JoinPair.poll returns null.
		JoinPair pair = JoinPair.poll(joins,context,true);
			
		while ( pair != null) {
			
			addChild(new QueryClause(this, pair.scan, pair.relationship));
			pair = JoinPair.poll(joins,context,true);
			
		}

	}

	public void addChild(QueryClause child) {
		childClauses.add(child);
	}

	public QueryClause getChildClause(int sub) {
		return childClauses.get(sub);
	}

	public int getChildClauseCount() {
		return childClauses.size();
	}

	private void indexMetadata() {

		// For each column, walks its metadata item and then each enclosing scope, registering each
		// path; the walk stops at the first path already present, because the scopes above it were
		// registered along with it.
		for (int i = getColumnCount() - 1; i >= 0; i--) {

			ColumnMetadata col = this.getColumn(i);
			MetaItem metaItem = col.getColumnSpec();
			MetaPath path = null;

			while (metaItem != null) {

				// The first step uses the column's own path; later steps use the scope item's
				// path.
				path = (path == null) ? col.getMetadata() : metaItem.getMetadata();

				if (fieldsByKey.containsKey(path))
					break;

				fieldsByKey.put(path, metaItem);
				metaItem = metaItem.getScope();

			}

		}

	}

	public AbstractField findAttr(MetaPath key) {

		MetaItem obj = fieldsByKey.get(key);
		return (obj instanceof AbstractField) ? (AbstractField) obj : null;

	}

	public ComplexField findMeasure(MetaPath key) {

		MetaItem obj = fieldsByKey.get(key);
		// A missing key also yields null, since casting null succeeds.
		return (obj instanceof AbstractField) ? null : (ComplexField) obj;

	}

	public void resolve() throws ProtocolException {

		int colcount = this.metadata.getColumnCount();
		ColumnMetadata pretoCol = null;

		if (parentRef != null)
			pretoCol = parentRef.getFirstToColumn();

		boolean[] list = context.getUsedFlags();

		// Columns with a position are always taken; the others only when flagged as used at the
		// same index in the context, and never the parent's first target column.
		for (int i = 0; i < colcount; i++) {

			ColumnMetadata col = metadata.getColumn(i);

			if (col.getPosition() >= 0)
				this.addColumn(col);
			else if (pretoCol != col) {
				if (list[i])
					addColumn(col);
			}

		}

		// With deferred options, each join child's query is ANDed into the context's query;
		// otherwise each child resolves itself against this clause. Either way the result becomes
		// the left source.
		boolean defer = metadata.getOptions().isDeferred();

		Query join = context.buildQuery();
		for (int i = 0; i < this.getChildCount(); i++) {

			JoinQuery child = this.getChild(i);

			if (defer) {
				join = Query.conjoin(join, child.build(this));
			} else
				child.resolve(this);

		}

		this.setLeftSource(join);

		// Resolution then recurses into each child clause.
		for (int i = 0; i < this.childClauses.size(); i++) {
			this.childClauses.get(i).resolve();
		}

	}

	@Deprecated
	public void addItem(TableRef item) {
		items.add(item);
	}

	@Deprecated
	public TableRef firstItem() {

		if (items.size() > 0)
			return items.get(0);
		return null;
	}

	public void appendItem(TableRef item) {
		items.add(item);
	}

	public List<TableRef> getItems() {
		return items;
	}

	public void clearItems() {
		items.clear();
	}

	public boolean hasParent() {
		return parentRef != null;
	}

	public TableRelationship getParent() {
		return this.parentRef;
	}

	/**
	 * Own columns plus every column of the child clause subtree; e.g. 5 own columns with children
	 * totalling 3 and 4 gives 12.
	 */
	public int totalCount() {
		int total = countAllColumns();
		for (int i = 0; i < childClauses.size(); i++)
			total += childClauses.get(i).totalCount();
		return total;
	}

	/**
	 * Width is the left source's weight, or 0 without a left source.
	 */
	public int getWidth() {

		if (this.leftSource == null)
			return 0;
		return this.leftSource.weight();

	}

	@Override
	public int findColumnIndex(String scope, String table, String column) {

		// Searches own columns first, then each child clause with positions offset by all columns
		// before it; e.g. 5 own columns, a first child of totalCount 3 and a hit at 1 in the
		// second child give 5 + 3 + 1 = 9.
		int pos = super.findColumnIndex(scope, table, column);

		if (pos != -1)
			return pos;

		int off = countAllColumns();

		for (int i = 0; i < childClauses.size(); i++) {

			QueryClause child = childClauses.get(i);
			pos = child.findColumnIndex(scope, table, column);

			if (pos != -1)
				return pos + off;

			// When the child's context knows the table but not the column, a request for the
			// child's first join target column is answered with this clause's matching source
			// column.
			if (child.getContext().resolveAlias(scope, table) != null) {

				TableRelationship ref = child.getParent();

				if (column.equals(ref.getFirstToColumn().getName())) {
					return super.findColumnIndex(null, null, ref.getFirstFromColumn().getName());
				}

			}

			off += child.totalCount();

		}

		return -1;

	}

	@Override
	public ScanNode findTable(String scope, String table) {

		// Searches own tables first, then each child clause depth-first; the first match wins.
		ScanNode node = super.findTable(scope, table);

		if (node != null)
			return node;

		for (int i = 0; i < childClauses.size(); i++) {

			node = childClauses.get(i).findTable(scope, table);

			if (node != null)
				return node;

		}

		return null;

	}

	@Override
	public ColumnDef getColumnInfo(int index) {

		// Uses the same flat layout as findColumnIndex: with 5 own columns and a first child of 3,
		// index 7 becomes index 2 of that child; an index past all children gives null.
		int off = countAllColumns();

		if (index < off)
			return super.getColumnInfo(index);

		index -= off;

		for (int i = 0; i < childClauses.size(); i++) {

			QueryClause child = childClauses.get(i);
			int total = child.totalCount();

			if (index < total)
				return child.getColumnInfo(index);

			index -= total;

		}

		return null;
	}

	@Override
	public void collectTables(ArrayList<ScanNode> tables) {

		super.collectTables(tables);
		for (int i = 0; i < this.childClauses.size(); i++) {
			this.childClauses.get(i).collectTables(tables);
		}

	}

	@Override
	public boolean isColumnUpdatable(int index) {
		// Own columns answer through their operator code; other indexes fall back to the
		// superclass.
		if (index < getColumnCount()) {
			return getColumn(index).hasOperatorCode(30);
		}
		return super.isColumnUpdatable(index);
	}

	public ScanQuery resolveSlot(ValueSet set) throws ProtocolException {

		ScanQuery query = null;
		// The set's arity is read as a column position; e.g. with 4 table columns and joins of
		// width 2 and 3, arity 7 becomes 3, passes the first join, and is position 1 in the
		// second. Positions past every join give null.
		int pos = set.arity;
		if (pos >= metadata.getColumnCount()) {

			pos -= metadata.getColumnCount();

			for (int i = 0; i < getChildCount(); i++) {

				JoinQuery join = getChild(i);

				int width = join.countAllColumns();

				if (pos < width)
					return join.scanFor(set, pos);

				pos -= width;
			}

		}

		else {

			ColumnMetadata col = metadata.getColumn(pos);
			query = new ScanQuery(new ColumnRef(col), set);

		}

		return query;

	}

	@Override
	public void accept(Connection2 visitor) {

		super.accept(visitor);

		for (int i = 0; i < this.childClauses.size(); i++) {
			this.childClauses.get(i).accept(visitor);
		}

	}

	@Override
	public void traverse(Connection2 visitor) {

		super.traverse(visitor);

		for (int i = 0; i < this.childClauses.size(); i++) {
			this.childClauses.get(i).traverse(visitor);
		}

	}

	public void fetchAll(Connection2 connection, RowReader reader, Object pretoKey) {

		// A null reader means one is opened over this clause from the start; the reader, whether
		// passed in or opened here, is closed at the end.
		BaseAdapter adapter = connection.adapterFor(metadata);

		if (reader == null)
			reader = adapter.openReader(this, 0L, false);

		while (reader.nextRow()) {

			Object[] row = new Object[metadata.getColumnCount()];

			fillRow(row, reader);

			// A parent key overwrites the column the parent relationship points to, so parentRef
			// must be set whenever a key is given.
			if (pretoKey != null) {

				ColumnMetadata toCol = parentRef.getFirstToColumn();
				row[metadata.getColumnIndex(toCol.getName())] = pretoKey;

			}

			context.insertRow(connection, row, false);

			// Each join child that has a column cursor gets the row's values at that join's column
			// indexes.
			for (int i = 0; i < getChildCount(); i++) {

				RowNode cur2 = reader.getColumnCursor(i);
				if (cur2 == null)
					continue;

				JoinQuery join = getChild(i);
				int[] index = join.getColumnIndexes();
				Object[] write = new Object[index.length];

				for (int j = 0; j < write.length; j++) {

					ColumnMetadata col1 = getColumn(index[j]);
					write[j] = row[metadata.getColumnIndex(col1.getName())];

				}

				join.write(connection, cur2, write);

			}

			// Each child clause that has its own reader reads it in full, keyed by the value of
			// this clause's first key column, and that reader is closed afterwards.
			for (int j = 0; j < childClauses.size(); j++) {

				RowReader reader2 = reader.getReader(j);

				if (reader2 == null)
					continue;

				QueryClause child = childClauses.get(j);
				ColumnMetadata[] cols = metadata.getKeyColumns();

				child.fetchLoop(connection, reader2, row[metadata.getColumnIndex(cols[0].getName())],
						context.shouldFetchEmpty());
				reader2.close();

			}

		}

		reader.close();

	}

	public void fetchNext(Connection2 connection, RowReader reader, Object pretoKey) {

		BaseAdapter adapter = connection.adapterFor(metadata);

		// Only a reader opened here is kept as the cursor; a reader passed in is not.
		if (reader == null) {
			reader = adapter.openReader(this, 0L, false);
			cursor = reader;
			cursorOpen = true;
		}

		// Reads one row per call; when none remain the reader is closed and cursorOpen is cleared,
		// which advance then reports.
		if (reader.nextRow()) {

			Object[] row = new Object[metadata.getColumnCount()];

			fillRow(row, reader);

			if (pretoKey != null) {

				ColumnMetadata toCol = parentRef.getFirstToColumn();
				row[metadata.getColumnIndex(toCol.getName())] = pretoKey;

			}

			context.insertRow(connection, row, false);

			for (int i = 0; i < getChildCount(); i++) {

				RowNode cur2 = reader.getColumnCursor(i);
				if (cur2 == null)
					continue;

				JoinQuery join = getChild(i);
				int[] index = join.getColumnIndexes();
				Object[] write = new Object[index.length];

				for (int j = 0; j < write.length; j++) {

					ColumnMetadata col1 = getColumn(index[j]);
					write[j] = row[metadata.getColumnIndex(col1.getName())];

				}

				join.write(connection, cur2, write);
				

			}

			for (int j = 0; j < childClauses.size(); j++) {

				RowReader reader2 = reader.getReader(j);

				if (reader2 == null)
					continue;

				QueryClause child = childClauses.get(j);
				ColumnMetadata[] cols = metadata.getKeyColumns();

				child.fetchLoop(connection, reader2, row[metadata.getColumnIndex(cols[0].getName())],
						context.shouldFetchEmpty());
				reader2.close();

			}

		} else {

			reader.close();
			cursorOpen = false;

		}

	}

	public void fetchLoop(Connection2 connection, RowReader reader, Object pretoKey, boolean fetchEmpty) {

		BaseAdapter adapter = connection.adapterFor(metadata);

		int toKeyIndex = -1;
		int rowCount = 0;

		// A null reader is opened from the start; a reader passed in that has pending rows and can
		// be rewound is rewound first.
		if (reader == null) {
			reader = adapter.openReader(this, 0L, false);
			cursorOpen = true;
		}

		else if (reader.hasPending() && reader instanceof AbstractRowReader) {

			((AbstractRowReader) reader).rewind();
			cursorOpen = true;

		}

		int width = metadata.getColumnCount();

		if (pretoKey != null) {

			ColumnMetadata toCol = parentRef.getFirstToColumn();
			toKeyIndex = metadata.getColumnIndex(toCol.getName());

		}

		boolean result = false;

		// Each new row starts with the parent key in place before the reader fills it.
		do {

			Object[] row = new Object[width];

			if (pretoKey != null)
				row[toKeyIndex] = pretoKey;

			result = reader.nextRow();

			if (result) {

				++rowCount;
				fillRow(row, reader);
				context.insertRow(connection, row, false);

			} else if (rowCount == 0 && fetchEmpty) {

				// When no row arrived and fetchEmpty is set, a single row is inserted holding only
				// the parent key, or nothing when there is no key.
				this.context.insertRow(connection, row, false);

			}

		} while (result);

		reader.close();
		cursorOpen = false;

	}

	/**
	 * Needs the cursor that a first fetchNext with a null reader sets.
	 */
	public boolean advance(Connection2 connection) {

		context.flushTemp();

		for (int i = 0; i < getChildCount(); i++) {
			RowNode cur2 = this.cursor.getColumnCursor(i);
			if (cur2 != null)
				getChild(i).read(cur2);
		}

		// Each child clause gets the reader at its position as its cursor and rewinds recursively
		// before the next row is fetched.
		for (int i = 0; i < childClauses.size(); i++) {
			RowReader reader2 = cursor.getReader(i);
			if (reader2 != null) {
				childClauses.get(i).cursor = reader2;
				childClauses.get(i).rewind();
			}
		}

		fetchNext(connection, cursor, null);

		return this.cursorOpen;

	}

	/**
	 * Works like advance without the fetch: flushes temporary rows, reloads join children from
	 * their column cursors and rebinds child clause cursors; the cursor must already be set.
	 */
	public void rewind() {

		context.flushTemp();

		for (int i = 0; i < getChildCount(); i++) {
			RowNode cur2 = this.cursor.getColumnCursor(i);
			if (cur2 != null)
				getChild(i).read(cur2);
		}

		for (int i = 0; i < childClauses.size(); i++) {
			RowReader reader2 = cursor.getReader(i);
			if (reader2 != null) {
				childClauses.get(i).cursor = reader2;
				childClauses.get(i).rewind();
			}
		}

	}

	public void setRange(IntPair range) {
		this.range = range;
	}

	public IntPair getRange() {
		return range;
	}

	/** The settings the readers of this clause consult. */
	public Settings getSettings() {
		return settings;
	}

	/**
	 * One settings object per clause, fixed for the clause's lifetime.
	 */
	private final Settings settings = new Settings();

	/** Settings of a clause. */
	public static class Settings {
		private IntPair rangeOverride;

		/**
		 * The range that stands for the clause's own where the range is applied outside the
		 * reader, which then reads all rows; null when none.
		 */
		public IntPair getRangeOverride() {
			return rangeOverride;
		}
	}

	/**
	 * The number of rows wanted, or -1 when the clause has no range.
	 */
	public int getRowCount() {
		// The range's column holds the count; e.g. a range whose column is 10 gives 10.
		return range == null ? -1 : range.getColumn();
	}

	/**
	 * ANDs the query to the clause's condition.
	 */
	public void addCondition(Query query) {
		condition = Query.conjoin(condition, query);
	}

	public void setBaseCondition(Query condition) {
		this.baseCondition = condition;
	}

	public Query getBaseCondition() {
		return baseCondition;
	}

	/**
	 * Whether the table column at the index is one of the clause's columns.
	 */
	public boolean isColumnUsed(int index) {
		return indexOfColumn(metadata.getColumn(index)) >= 0;
	}

	/**
	 * Takes the join pairs of the scan's own joins; the list itself is left as it is.
	 */
	public void addEquivalences(ArrayList<JoinPair> pairs) {
		// Polling works on a copy, so the caller's list keeps all its pairs until
		// removeUsedEquivalences takes them out.
		ArrayList<JoinPair> remaining = new ArrayList<JoinPair>(pairs);
		JoinPair pair = JoinPair.poll(remaining, context, true);
		while (pair != null) {
			equivalences.add(pair);
			pair = JoinPair.poll(remaining, context, true);
		}
	}

	/**
	 * Removes from the list the join pairs this clause took.
	 */
	public void removeUsedEquivalences(ArrayList<JoinPair> pairs) {
		pairs.removeAll(equivalences);
	}

	/**
	 * Joins the tables of the pairs taken over as child clauses.
	 */
	public void optimize() {
		// Clearing afterwards keeps a second call from adding the same children again.
		for (JoinPair pair : equivalences) {
			addChild(new QueryClause(this, pair.scan, pair.relationship));
		}
		equivalences.clear();
	}

	/**
	 * The number of terms ANDed in the condition.
	 */
	public int termCount() {
		// An AND list counts its items; any other condition counts as one term.
		if (condition == null)
			return 0;
		if (condition.getKind() == Query.KIND_AND_LIST)
			return ((ClauseNode) condition).getCount();
		return 1;
	}

	public int predicateCount() {
		return filters == null ? 0 : filters.length;
	}

	/**
	 * Starts planning the order of the rows: the order items are cleared.
	 */
	public void beginPlan(Connection2 connection) {
		clearItems();
	}

	public void planAscending(Connection2 connection, ColumnMetadata column, String alias) {
		// A null column adds no order item.
		if (column != null)
			appendItem(new TableRef(column, false));
	}

	public void planDescending(Connection2 connection, ColumnMetadata column, String alias) {
		if (column != null)
			appendItem(new TableRef(column, true));
	}

	/**
	 * Ends the plan: the clause is ordered when it has order items, and its columns and joins
	 * are resolved.
	 */
	public void endPlan(Connection2 connection) {
		ordered = !getItems().isEmpty();
		resolve();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
	
}
