/*
 * Plans and runs one SELECT block: the select list, GROUP BY items, the HAVING condition and the
 * ORDER BY items are kept in one columns array laid out in that order, and copies of the aggregate
 * functions are appended after them. prepare binds the ranges, expands asterisks, lays out the
 * columns and resolves references. finishBuild then resolves types, checks grouping and
 * aggregation, builds the result temp table with its indexes and optimizes the ranges. Each step
 * returns early once its flag is set, and optimizeRanges releases the planning buffers, so
 * planning helpers must run before it. getResult either hands a whole single remote table query to
 * the data source driver or runs a nested loop over range iterators that groups and aggregates
 * rows in a navigator, then applies distinct, sort and limit, streaming batches through the
 * session result queue when one is allowed.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import com.ibm.fluidquery.googlebigqueryphoenix.api.DriverHandle;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.DataSourceDriver;
import com.ibm.fluidquery.googlebigqueryphoenix.api.parser.SortSpecification;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.InListFilter;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.PushdownExpression;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.PushdownQuery;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.error.ErrorFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.index.Index;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.lib.AddableCollection;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.lib.ArrayUtil;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.lib.ColumnIndexMap;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.lib.HashSet;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.lib.NameList;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.lib.ObjectArrayList;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.lib.ObjectList;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.lib.RowList;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.lib.RowMap;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.lib.SearchableCollection;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.lib.TypeSet;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.map.SqlValueMapper;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.RowIterator;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.RowSetNavigator;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.SortedRowSetNavigator;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.Result;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.ResultMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.Collation;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.SqlDataType;

import java.util.ArrayList;
import java.util.logging.Level;

/**
 * Handles the planning and execution for a single query specification.
 */
public class QuerySpecification extends QueryNode {

	/**
	 * Read from the builder when the node is built and passed to each ColumnRef that
	 * validateAggregates creates to point at a row slot.
	 */
	public int queryMode;

	/**
	 * When set, duplicates are removed from the result, the session result queue is not used, and
	 * buildResult collects rows in a SortedRowSetNavigator.
	 */
	public boolean isDistinctSelect;

	/**
	 * Set by collectConditions when an aggregate function resolves locally; it makes
	 * appendAggregates add aggregate slots and puts buildResult into grouping mode.
	 */
	public boolean isAggregated;

	public boolean isGrouped;

	/**
	 * Set when a select column holds a sequence expression or the order spec has a limit; either
	 * one stops rewriting in updateFlags.
	 */
	public boolean hasLimit;

	/**
	 * Set by tryIndexScan when the single range is read through an index ordered on the group
	 * columns; buildResult then skips grouping by key unless there is a HAVING condition.
	 */
	public boolean usesIndexOrder;

	/**
	 * Built from pendingRanges in bindRanges; createRewriter later replaces it with the rewriter's
	 * array.
	 */
	BaseNode[] rangeVariables;
	/**
	 * Holds ranges in the order they were added until binding; set to null at the end of
	 * optimizeRanges, so matchCommonColumns and collectRangeAliases only work before that.
	 */
	private RowList pendingRanges;

	/**
	 * Level bounds used by updateNullability; with both left at -1, every range column whose level
	 * is -1 or more is reported as nullable.
	 */
	int rangeStart = -1;
	int rangeEnd = -1;

	Expression whereCondition;
	Expression residualCondition;

	/**
	 * Also stored in the columns array at aggregateStart; during grouping each row keeps its value
	 * in slot columnCount + groupCount.
	 */
	private Expression havingCondition;

	/**
	 * Wraps the columns array so resolveTypes can resolve every expression against the whole row.
	 */
	Expression columnSet;
	/**
	 * Row layout: select columns from 0, hidden row id slots, group columns from groupBase, the
	 * HAVING slot at aggregateStart, order items from orderStart, and aggregate copies from
	 * computedEnd to extendedEnd.
	 */
	public Expression[] columns;
	/**
	 * Receives select, group and HAVING entries in call order; layoutColumns copies it into
	 * columns and sets it to null.
	 */
	RowList selectList;
	/**
	 * Number of visible select columns; it grows in expandStars when an asterisk becomes several
	 * columns.
	 */
	public int columnCount;

	/**
	 * Start of the group columns; it equals columnCount unless tryGroupPushdown adds one or two
	 * hidden row id slots.
	 */
	private int groupBase;

	public int groupCount;
	/**
	 * Either 0 or 1, set to 1 by setHaving.
	 */
	private int havingCount;

	/**
	 * First slot after the group columns; it holds the HAVING condition when there is one.
	 */
	private int aggregateStart;

	public int orderStart;

	/**
	 * End of the select, group, HAVING and order slots; the first aggregate copy sits at this
	 * index.
	 */
	public int computedEnd;

	/**
	 * End of all slots including aggregate copies; equal to computedEnd when nothing is
	 * aggregated.
	 */
	private int extendedEnd;

	/**
	 * Length of each row array; it is extendedEnd unless tryGroupPushdown shortens it to
	 * groupBase.
	 */
	public int rowWidth;
	/**
	 * Set by tryCountPushdown; buildResult then answers with one row built from a table row count
	 * instead of scanning.
	 */
	private boolean countStar;
	/**
	 * Index of the range chosen by planJoins to drive a multi-range remote join; buildResult polls
	 * that range for more batches.
	 */
	private int driverIndex;

	/**
	 * Set by planJoins when a two-range remote join receives the first range's values as an IN
	 * list filter.
	 */
	private boolean injectInClause;

	public boolean needsRowCopy;

	/**
	 * One type per row slot, rowWidth long, built in buildColumnTypes and handed to the temp table
	 * and result metadata.
	 */
	SqlDataType[] columnTypes;

	/**
	 * Aggregate functions found by collectConditions, in discovery order; appendAggregates copies
	 * them into the aggregate slots.
	 */
	private ObjectArrayList aggregateList;

	/**
	 * Expressions whose references resolved within this query; cleared before the select columns
	 * are bound.
	 */
	private ObjectArrayList residualList = null;

	/**
	 * Per slot below computedEnd, true when the value depends on aggregates and is computed only
	 * after aggregation finishes.
	 */
	private boolean[] deferredColumns;

	/**
	 * Reusable work list, cleared before each use; it is set to null at the end of optimizeRanges.
	 */
	private NameList scratchSet = new NameList();

	/**
	 * For each select column, its sort index in the indexed source, or -1; set only when
	 * tryGroupPushdown succeeds.
	 */
	int[] sortIndexes;

	/**
	 * Nested table of the first range, kept when tryGroupPushdown succeeds and returned by
	 * getNestedTable.
	 */
	private QueryPlan indexedSource;

	/**
	 * Index on the group slots of the temp table, or its primary index when aggregated without
	 * grouping.
	 */
	public Index groupKeyIndex;

	/**
	 * Attributes given to prepare, used for the HAVING dependency check and released in
	 * optimizeRanges.
	 */
	private Attribute[] outputBuilders;

	private RuleRewriter rewriter;

	/**
	 * Shared iterator given to every range when the WHERE condition is known to be false, so the
	 * nested loop ends at once.
	 */
	private static final RowIterator emptyNavigator = new EmptyRowIterator();

	/**
	 * Builds a query over every column of plan p through one range; export marks it so
	 * getSingleTempTable can hand back the range table.
	 */
	QuerySpecification(Connection2 conn, QueryPlan p, QueryParser.ExecParams builder,
			boolean export) {
		this(builder);
		exported = export;
		BaseNode r = new BaseNode(p, null, null, null, builder);
		// addTableColumns fills the select list directly, so columnCount is taken from the list
		// size rather than counted by addSelectColumn.
		r.addTableColumns(selectList, 0, null);

		columnCount = selectList.size();
		addRange(conn, r);
		orderSpec = new OrderBySpec(true);
		cacheable = true;
		canRewrite = true;
		isPrebound = true;
	}

	/**
	 * Create an uninitialized query node.
	 */
	QuerySpecification(QueryParser.ExecParams builder) {
		super(builder);
		// The query mode is captured here for the ColumnRef objects made during aggregate
		// validation.
		queryMode = builder.getQueryMode();
		pendingRanges = new RowList();
		selectList = new RowList();
		orderSpec = new OrderBySpec(true);

		cacheable = true;
		canRewrite = true;
	}

	/**
	 * Ranges are only buffered here; they are resolved in bindRanges during prepare.
	 */
	void addRange(Connection2 conn, BaseNode r) {
		pendingRanges.add(r);
	}

	/**
	 * Flags the range added last; at least one range must have been added, and pendingRanges must
	 * still exist, or this call fails.
	 */
	void markLastRange() {
		((BaseNode) pendingRanges.get(pendingRanges.size() - 1)).isLastRange = true;
	}

	/**
	 * Returns a table only for an exported query with exactly one range, looking at the pending
	 * list before binding and at the bound array afterwards; the range table is cast to TempTable.
	 */
	public TempTable getSingleTempTable() {
		if (exported) {
			BaseNode r = null;
			if (rangeVariables == null) {
				if (pendingRanges.size() == 1) {
					r = (BaseNode) pendingRanges.get(0);
				}
			} else if (rangeVariables.length == 1) {
				r = rangeVariables[0];
			}

			if (r != null) {
				return (TempTable) r.getTable();
			}
		}

		return null;
	}

	@Override
	public BaseNode[] getRangeVariables() {
		return rangeVariables;
	}

	/**
	 * Rebuilds the array when it is missing or shorter than the pending list, so ranges added
	 * after an earlier bind are picked up.
	 */
	private void bindRanges(Connection2 conn, Attribute[] attributes) {
		if (rangeVariables == null || rangeVariables.length < pendingRanges.size()) {
			rangeVariables = new BaseNode[pendingRanges.size()];
			pendingRanges.toArray(rangeVariables);
		}

		for (int i = 0; i < rangeVariables.length; i++) {
			Attribute builder;
			// For the range at position i, resizeArray keeps the first i ranges; for example the
			// third range (i = 2) is resolved with the first two visible.
			if (rangeVariables[i].isLateral) {
				// A lateral range sees the ranges declared before it.
				BaseNode[] newFrom = (BaseNode[]) ArrayUtil.resizeArray(
						rangeVariables, i);

				builder = new Attribute.RangeGroup(newFrom, this);
			} else if (attributes == Attribute.EMPTY_ARRAY) {
				builder = Attribute.EMPTY;
			} else {
				builder = new Attribute.RangeGroup(BaseNode.EMPTY_ARRAY, this);
			}

			rangeVariables[i].resolveRangeTable(conn, builder, attributes);
		}
	}

	/**
	 * Adds a column to the select list. An unqualified asterisk must be the
	 * only column of the list.
	 */
	void addSelectColumn(Expression e) {
		// A column of type 25 is rejected with error 5564; addGroupColumn applies the same check.
		if (e.getType() == 25) {
			throw ErrorFactory.create(5564);
		}

		// The check runs both ways: a new unqualified type-97 entry after other columns fails, and
		// so does any column added after such an entry at position 0.
		if (columnCount > 0) {
			if (e.exprType == 97
					&& ((ColumnRef) e).getTableName() == null) {
				throw ErrorFactory.create(5578);
			}

			Expression first = (Expression) selectList.get(0);
			if (first.exprType == 97
					&& ((ColumnRef) first).getTableName() == null) {
				throw ErrorFactory.create(5578);
			}
		}

		selectList.add(e);

		columnCount++;
	}

	/**
	 * Replaces any earlier condition; addFilterCondition adds to it with AND instead.
	 */
	void setWhere(Expression where) {
		whereCondition = where;
	}

	/**
	 * Group expressions are appended after the select columns without raising columnCount, so
	 * every addSelectColumn call must come first or layoutColumns would treat a later select
	 * column as a group column.
	 */
	void addGroupColumn(Expression e) {
		if (e.getType() == 25) {
			throw ErrorFactory.create(5564);
		}

		selectList.add(e);

		isGrouped = true;
		groupCount++;
	}

	/**
	 * The condition takes the list position after the group columns, so it must be set after all
	 * group columns have been added.
	 */
	void setHaving(Expression e) {
		selectList.add(e);

		havingCondition = e;
		havingCount = 1;
	}

	@Override
	void setOrder(OrderBySpec sortSpec) {
		orderSpec = sortSpec;
	}

	@Override
	public void prepare(Connection2 conn, Attribute[] attributes) {
		if (prepared) {
			return;
		}

		this.outputBuilders = attributes;

		bindRanges(conn, attributes);

		expandStars();

		layoutColumns();

		bindColumns(conn, attributes);

		assignNames();

		Expression.resolveColumnSet(conn, BaseNode.EMPTY_ARRAY,
				attributes, pendingFilters);

		resultTypes = new SqlDataType[columnCount];

		prepared = true;
	}

	@Override
	public boolean usesRange(BaseNode r) {
		if (pendingFilters == null) {
			return false;
		}

		for (int i = 0; i < pendingFilters.size(); i++) {
			Expression e = (Expression) pendingFilters
					.get(i);

			if (e.hasReference(r)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean isValid() {
		return super.isValid();
	}

	/**
	 * Resolves, validates and optimizes the query, then copies the column
	 * types of the result table back into the result types.
	 */
	@Override
	public void finishBuild(Connection2 conn) {
		if (finished) {
			return;
		}

		// Each step returns early once its own flag is set, and optimizeRanges sets finished, so
		// calling this again does nothing.
		resolveColumns(conn);

		validateColumns(conn);

		optimizeRanges(conn);

		// The temp table was built in createDefinition during validateColumns; its column types
		// replace the merged result types.
		ArrayUtil.copyArray(this.tempTable.colTypes, resultTypes,
				resultTypes.length);
	}

	@Override
	void resolveColumns(Connection2 conn) {
		if (columnsResolved) {
			return;
		}

		checkColumnTypes(conn);

		appendAggregates();

		for (int i = 0; i < resultTypes.length; i++) {
			resultTypes[i] = SqlDataType.getAggregateType(resultTypes[i],
					columns[i].getDataType());
		}

		columnsResolved = true;
	}

	@Override
	void validateColumns(Connection2 conn) {
		if (validated) {
			return;
		}

		validateAggregates();

		for (int i = 0; i < resultTypes.length; i++) {
			SqlDataType type = resultTypes[i];

			if (type == null) {
				if (conn.database.strict) {
					throw ErrorFactory.create(5567);
				}

				type = SqlDataType.DEFAULT_TYPE;
				resultTypes[i] = type;
			}

			columns[i].setDataType(conn, type);

			if (columns[i].dataType.isCharacterType()
					&& columns[i].dataType.getCharacterSet() == null) {
				throw ErrorFactory.create(5567);
			}
		}

		// Group columns in slots columnCount up to aggregateStart must also have a type by now.
		for (int i = columnCount; i < aggregateStart; i++) {
			if (columns[i].dataType == null) {
				throw ErrorFactory.create(5567);
			}
		}

		// Order matters: updateFlags fixes cacheable before tryGroupPushdown reads it,
		// tryGroupPushdown may change groupBase and rowWidth before column types are built, and
		// the temp table and metadata need those types.
		validateExpressions();
		updateFlags();
		tryGroupPushdown();
		buildColumnTypes();
		populateResultMeta(conn);
		createDefinition(conn);
		resolveSubqueryLinks();

		validated = true;
	}

	@Override
	void optimizeRanges(Connection2 conn) {
		if (finished) {
			return;
		}

		orderSpec.prepareSort(this);

		createRewriter(conn);

		tryIndexScan(conn);

		tryCountPushdown(conn);

		orderSpec.finishSort(this);

		// Each range picks up the conditions that remain for it.
		BaseNode[] ranges = this.rangeVariables;
		for (BaseNode r : ranges) {
			r.moveConditions(conn, this.rangeVariables);
		}

		updateNullability();

		// Planning buffers are released here; helpers that use pendingRanges, scratchSet or
		// outputBuilders must not run after this.
		pendingRanges = null;
		scratchSet = null;
		pendingRows = null;
		outputBuilders = null;

		finished = true;
	}

	/**
	 * Adds a predicate to the WHERE condition unless the query is aggregated
	 * or grouped.
	 */
	@Override
	public void addFilterCondition(Expression e) {
		if (!isAggregated && !isGrouped) {
			whereCondition = ConjunctionExpression.and(whereCondition, e);
		}
	}

	private void bindColumns(Connection2 conn,
			Attribute[] attributes) {
		// Distinct and grouped queries do not bind select columns to the parent query.
		if (isDistinctSelect || isGrouped) {
			bindParentColumns = false;
		}

		// A range's join condition resolves against ranges 0 through i; for the second range (i =
		// 1) that is the first two ranges.
		for (int i = 0; i < rangeVariables.length; i++) {
			Expression e = rangeVariables[i].getJoinCondition();
			if (e != null) {
				collectConditions(conn, e, i + 1, attributes, false);
			}
		}

		collectConditions(conn, whereCondition, rangeVariables.length,
				attributes, false);

		// Residuals found in the join and WHERE conditions above are cleared, so afterwards the
		// list holds only those from the select, group, HAVING and order expressions.
		if (residualList != null) {
			residualList.setSize(0);
		}

		for (int i = 0; i < columnCount; i++) {
			collectConditions(conn, columns[i], rangeVariables.length,
					attributes, bindParentColumns);

			if (!isGrouped && !isDistinctSelect) {
				// A select column containing a subquery stops the query from being rewritten.
				if (columns[i].collectSubqueries((NameList) null) != null) {
					canRewrite = false;
				}

				// A sequence expression found outside subquery aggregates makes the query
				// uncacheable and not rewritable and counts as a limit.
				if (columns[i].collectAllExpressions(null, Expression.SEQUENCE_EXPRESSION_SET,
						Expression.SUBQUERY_AGGREGATE_SET) != null) {
					hasLimit = true;
					canRewrite = false;
					cacheable = false;
				}
			}
		}

		// Group slots go through bindExtraColumn, which may swap a reference for a select column
		// of the same alias.
		for (int i = columnCount; i < aggregateStart; i++) {
			columns[i] = bindExtraColumn(conn, columns[i]);
		}

		// The range from aggregateStart to orderStart is the HAVING slot.
		for (int i = aggregateStart; i < orderStart; i++) {
			collectConditions(conn, columns[i], rangeVariables.length,
					attributes, false);
		}

		// ORDER BY is bound last because it may refer to select aliases and positions.
		bindSortSpec(conn, attributes, orderSpec);
	}

	/**
	 * Resolves ordinal references and aliases of the ORDER BY items against
	 * the select list.
	 */
	void bindSortSpec(Connection2 conn, Attribute[] attributes,
			OrderBySpec orderSpec) {
		int count = orderSpec.getOrderCount();
		for (int i = 0; i < count; i++) {
			OrderItem od = (OrderItem) orderSpec.items
					.get(i);

			resolveOrdinal(od);

			if (od.getLeftNode().resultColumnIndex == -1) {
				// Under strict ordering only type-2 items may refer to something outside the
				// select list; error 5576 otherwise.
				if (orderSpec.strictOrder
						&& od.getLeftNode().getType() != 2) {
					throw ErrorFactory.create(5576);
				}

				od.replaceAliasReferences(conn, columns, columnCount);

				collectConditions(conn, od, rangeVariables.length,
						Attribute.EMPTY_ARRAY, false);

				// In a grouped query a non-select order item must be built from select columns,
				// group columns and aggregate functions.
				if (isGrouped
						&& !od.getLeftNode().isComposedOf(columns, 0, columnCount
								+ groupCount, Expression.AGGREGATE_FUNCTION_SET)) {
					throw ErrorFactory.create(5576);
				}
			}
		}

		if (orderSpec.limit != null) {
			// Resolving the limit may add outer references to the pending filters.
			pendingFilters = orderSpec.limit.resolveLimit(conn, this, attributes,
					pendingFilters);
		}

		orderSpec.setQuery(this);
	}

	/**
	 * Adds the column references of the expression to the pending filters.
	 *
	 * @return true if no new pending filter was added
	 */
	private boolean applyFilter(Connection2 conn,
			Expression e, int to, boolean parent) {
		if (e == null) {
			return true;
		}

		int size = pendingFilters == null ? 0 : pendingFilters.size();

		pendingFilters = e.resolveColumnReferences(conn, this, to,
				Attribute.EMPTY_ARRAY, pendingFilters,
				parent);

		return size == (pendingFilters == null ? 0
				: pendingFilters.size());
	}

	/**
	 * Replaces the asterisk argument of an aggregate by the visible columns of
	 * all ranges.
	 */
	private void collectStarColumns(AggregateExpression agg) {
		ArrayList<Expression> columns = new ArrayList<>();

		for (BaseNode r : rangeVariables) {
			QueryPlan table = r.getTable();
			int count = table.getColumnCount();
			for (int i = 0; i < count; i++) {
				if (table.getColumn(i).isVisible()) {
					columns.add(new ColumnRef(r, i));
				}
			}
		}

		int size = columns.size();

		if (size == 1) {
			agg.nodes[0] = (Expression) columns.get(0);
		} else if (size > 1) {
			Expression[] temp = new Expression[size];
			for (int i = 0; i < size; i++) {
				temp[i] = (Expression) columns.get(i);
			}

			Expression c = new Expression(25, temp);
			agg.nodes[0] = c;
		}
	}

	/**
	 * Expands asterisk entries of the select list into the columns of the
	 * referenced ranges.
	 */
	private void expandStars() {
		int i = 0;
		while (i < columnCount) {
			Expression e = (Expression) selectList.get(i);

			// Type-71 aggregates whose argument is of type 11 and marked as a star get that
			// argument replaced by all visible range columns.
			if (e.exprType == 71) {
				AggregateExpression agg = (AggregateExpression) e;
				if (agg.hasStarArgument && agg.nodes != null
						&& agg.nodes.length > 0
						&& agg.nodes[0].exprType == 11) {
					collectStarColumns(agg);
				}
			}

			if (e.getType() == 97) {
				selectList.remove(i);

				String alias = ((ColumnRef) e).getTableName();
				if (alias != null) {
					boolean found = false;
					// The first range that resolves the alias supplies the columns; error 5501
					// names the alias when none does.
					for (BaseNode r : rangeVariables) {
						BaseNode r2 = r.getRangeForAlias(alias);
						if (r2 != null) {
							r.addRangeColumns(r2, e,
									collectRangeAliases());

							found = true;
							break;
						}
					}

					if (!found) {
						throw ErrorFactory.createWithDetail(5501, alias);
					}
				} else {
					collectRangeColumns(e);
				}

				for (Expression v : e.nodes) {
					selectList.add(i, v);
					i++;
				}

				// An asterisk that expands to no columns lowers columnCount by one.
				columnCount += e.nodes.length - 1;
				continue;
			}

			i++;
		}
	}

	/**
	 * Resolves the column references of the expression. Conditions that can be
	 * evaluated locally go to the residual list (aggregates also to the
	 * aggregate list), the others to the pending filters.
	 */
	private void collectConditions(Connection2 conn,
			Expression e, int to, Attribute[] attributes,
			boolean export) {
		if (e == null) {
			return;
		}

		ObjectList nullPara = e.resolveColumnReferences(conn, this, to,
				attributes, null, export);

		if (nullPara != null) {
			for (int i = 0; i < nullPara.size(); i++) {
				Expression hExpr = (Expression) nullPara
						.get(i);

				boolean applied = true;

				if (hExpr.isAggregateFunction()) {
					// An aggregate is local only when each argument resolves within this query or
					// against the ranges of an attribute that has range variables.
					Expression[] subs = hExpr.nodes;
					for (Expression sub : subs) {
						ObjectList para = sub.resolveColumnReferences(
								conn, this, to, Attribute.EMPTY_ARRAY,
								null, false);

						for (Attribute at : attributes) {
							if (at.hasRangeVariables()) {
								para = Expression
										.resolveColumnSet(conn, at.getRangeVariables(),
												Attribute.EMPTY_ARRAY, para);
							}
						}
						applied &= para == null;
					}
				} else {
					// Other expressions are retried through applyFilter with the export flag,
					// which is true when none of them becomes a new pending filter.
					applied = applyFilter(conn, hExpr, to, export);
				}

				if (applied) {
					if (hExpr.isAggregateFunction()) {
						if (aggregateList == null) {
							aggregateList = new ObjectArrayList();
						}

						aggregateList.add(hExpr);

						isAggregated = true;

						// Marks the enclosing expression as aggregated, which validateAggregates
						// uses to defer its evaluation.
						e.markAggregated();
					}

					if (residualList == null) {
						residualList = new ObjectArrayList();
					}

					residualList.add(hExpr);
				} else {
					if (pendingFilters == null) {
						pendingFilters = new ObjectArrayList();
					}

					// References that still do not resolve wait in the pending filters for an
					// enclosing query.
					pendingFilters.add(hExpr);
				}
			}
		}
	}

	/**
	 * An unresolved type-2 group item is first matched against select aliases, and a match is
	 * returned in its place; otherwise its references are collected like any other expression.
	 */
	private Expression bindExtraColumn(Connection2 conn,
			Expression e) {
		if (e == null) {
			return null;
		}

		if (e.resolveColumnReferences(conn, this,
				rangeVariables.length, Attribute.EMPTY_ARRAY, null, false) != null) {
			if (e.getType() == 2) {
				Expression ref = e.replaceAliasReferences(conn, columns,
						columnCount);

				if (ref != e) {
					return ref;
				}
			}

			collectConditions(conn, e, rangeVariables.length,
					Attribute.EMPTY_ARRAY, false);
		}

		return e;
	}

	/**
	 * Collects the named join columns of all pending ranges.
	 */
	private HashSet collectRangeAliases() {
		HashSet aliases = null;

		for (int i = 0; i < pendingRanges.size(); i++) {
			BaseNode r = (BaseNode) pendingRanges.get(i);

			if (r.namedJoinColumns != null) {
				if (aliases == null) {
					aliases = new HashSet();
				}

				aliases.addAll(r.namedJoinColumns);
			}
		}

		return aliases;
	}

	/**
	 * Builds the join condition for the given common column names between the
	 * pending ranges and the target range.
	 */
	public Expression matchCommonColumns(NameList names,
			BaseNode to, boolean unique) {

		HashSet aliases = new HashSet();

		Expression ujoin = null;

		NameList hits = new NameList();

		for (int i = 0; i < pendingRanges.size(); i++) {
			BaseNode r = (BaseNode) pendingRanges.get(i);
			RowMap vtColumns = r.rangeTable.columnList;

			for (int j = 0; j < vtColumns.size(); j++) {
				ColumnDef vcolumn = (ColumnDef) vtColumns
						.get(j);

				String name = r.getColumnAlias(j).name;
				boolean relevant = names.contains(name);
				boolean amb = (r.namedJoinColumns != null && r.namedJoinColumns
						.contains(name));

				// The column appears in multiple ranges.
				if (!amb && !aliases.add(name) && (!unique || relevant)) {
					throw ErrorFactory.createWithDetail(5578,
							name);
				}

				// Each listed name adds a join between the pending range's column and the target's
				// column, chained with AND onto ujoin.
				if (relevant) {
					hits.add(name);

					int leftIndex = r.rangeTable.getColumnIndex(vcolumn.getNameString());
					int rightIndex = to.rangeTable.getColumnIndex(name);

					Expression join = new ConjunctionExpression(r,
							leftIndex, to, rightIndex);
					ujoin = ConjunctionExpression.and(ujoin, join);

					ColumnRef ref = r.getColumnExpression(name);
					// The first match builds a named join column from both sides; later matches of
					// the same name append the target side to its nodes.
					if (ref == null) {
						ref = new ColumnRef(new Expression[] {
								join.getLeftNode(), join.getRightNode() },
								name);

						r.addNamedJoinColumnExpression(name, ref);
					} else {
						ref.nodes = (Expression[]) ArrayUtil
								.resizeArray(ref.nodes,
										ref.nodes.length + 1);
						ref.nodes[ref.nodes.length - 1] = join
								.getRightNode();
					}

					to.addNamedJoinColumnExpression(name, ref);
				}
			}
		}

		// With unique set, every listed name must have been found, or error 5501 is raised.
		if (unique && !hits.containsAll((SearchableCollection) names)) {
			throw ErrorFactory.create(5501);
		}

		to.addNamedJoinColumns(hits);

		return ujoin;
	}

	/**
	 * Replaces the nodes of the expression by all columns of all ranges.
	 */
	private void collectRangeColumns(
			Expression e) {
		RowList direct = new RowList();

		BaseNode[] ranges = this.rangeVariables;
		for (BaseNode r : ranges) {
			r.addAllColumns(direct);
		}

		Expression[] temp = new Expression[direct.size()];
		direct.toArray(temp);

		e.nodes = temp;
	}

	/**
	 * Computes the positions of the select, group, having and order columns
	 * within the row.
	 */
	private void layoutColumns() {
		groupBase = columnCount;
		aggregateStart = groupBase + groupCount;
		orderStart = aggregateStart + havingCount;
		computedEnd = orderStart + orderSpec.getOrderCount();

		rowWidth = extendedEnd = computedEnd;

		columns = new Expression[extendedEnd];
		// The select list already holds select, group and HAVING entries in that order; order
		// items are copied from orderSpec into the remaining slots.
		selectList.toArray(columns);
		selectList = null;

		// Only select columns get a result index; other expressions keep -1, which bindSortSpec
		// and validateAggregates test for.
		for (int i = 0; i < columnCount; i++) {
			columns[i].resultColumnIndex = i;
		}

		if (orderSpec.hasOrder()) {
			for (int i = 0; i < orderSpec.getOrderCount(); i++) {
				columns[orderStart + i] = (Expression) orderSpec.items
						.get(i);
			}
		}

		columnSet = new Expression(25,
				columns);
	}

	/**
	 * Resolves a positional ordinal reference to its select column.
	 */
	private void resolveOrdinal(Expression e) {
		// Only an item of type 1 whose type code is 4 and whose value lies between 1 and
		// columnCount is replaced; ORDER BY 3 on a two-column select fails with error 5576, as
		// does any other type-1 item.
		Expression child = e.getLeftNode();
		if (child.getType() != 1) {
			return;
		}

		SqlDataType at = child.getDataType();
		if (at != null && at.typeCode == 4) {
			int index = (Integer) child.getValue(null);

			if (0 < index && index <= columnCount) {
				e.setLeftNode(columns[index - 1]);
				return;
			}
		}

		throw ErrorFactory.create(5576);
	}

	@Override
	NameList collectColumnNames(BaseNode[] from, NameList names) {
		for (int i = 0; i < computedEnd; i++) {
			names = columns[i].collectColumnNames(from, names);
		}

		if (whereCondition != null) {
			names = whereCondition.collectColumnNames(from, names);
		}

		if (havingCondition != null) {
			names = havingCondition.collectColumnNames(from, names);
		}

		return names;
	}

	/**
	 * Each slot up to computedEnd has its types resolved against the whole row; type 25, type 22
	 * with degree over 1, and type code 19 all raise error 5565.
	 */
	private void checkColumnTypes(Connection2 conn) {
		for (int i = 0; i < computedEnd; i++) {
			Expression e = columns[i];
			e.resolveTypes(conn, columnSet);

			if (e.getType() == 25) {
				throw ErrorFactory.create(5565);
			}

			if (e.getType() == 22 && e.getDegree() > 1) {
				throw ErrorFactory.create(5565);
			}

			if (e.getDataType() != null
					&& e.getDataType().typeCode == 19) {
				throw ErrorFactory.create(5565);
			}
		}

		// Join, WHERE and HAVING conditions must be boolean.
		BaseNode[] ranges = this.rangeVariables;
		for (BaseNode r : ranges) {
			Expression e = r.getJoinCondition();
			if (e != null) {
				e.resolveTypes(conn, (Expression) null);

				// Any join, WHERE or HAVING condition whose type code is not 16 raises error 5568.
				if (e.getDataType().typeCode != 16) {
					throw ErrorFactory.create(5568);
				}
			}
		}

		if (whereCondition != null) {
			whereCondition.resolveTypes(conn, (Expression) null);

			if (whereCondition.getDataType().typeCode != 16) {
				throw ErrorFactory.create(5568);
			}
		}

		if (havingCondition != null) {
			havingCondition.resolveTypes(conn, (Expression) null);

			if (havingCondition.getDataType().typeCode != 16) {
				throw ErrorFactory.create(5568);
			}
		}

		if (orderSpec.limit != null) {
			orderSpec.limit.resolveTypes(conn, (Expression) null);
		}
	}

	/**
	 * Appends copies of the aggregate functions to the end of the column list.
	 */
	private void appendAggregates() {
		scratchSet.clear();

		if (isAggregated) {
			// Sized to computedEnd, so deferral is tracked only for the slots before the aggregate
			// copies.
			deferredColumns = new boolean[this.computedEnd];

			scratchSet.addAll(aggregateList);

			rowWidth = extendedEnd = columns.length + scratchSet.size();

			columns = (Expression[]) ArrayUtil
					.resizeArray(columns, extendedEnd);

			int i = this.computedEnd;
			int j = 0;
			while (i < extendedEnd) {
				Expression f = (Expression) scratchSet.get(j);

				columns[i] = f.duplicate();
				columns[i].nodes = f.nodes;
				columns[i].dataType = f.dataType;
				i++;
				j++;
			}

			scratchSet.clear();
		}
	}

	/**
	 * The rewriter may reorder or replace ranges, so its array becomes the range list.
	 */
	private void createRewriter(Connection2 conn) {
		rewriter = new RuleRewriter(this);
		rewriter.rewrite(conn);

		rangeVariables = rewriter.rangeVariables;
	}

	/**
	 * For DISTINCT or grouped queries over the columns of a single range,
	 * tries to read that range through an index on those columns.
	 */
	private void tryIndexScan(Connection2 conn) {
		if (!isDistinctSelect && !isGrouped) {
			return;
		}

		if (isAggregated) {
			return;
		}

		for (BaseNode r : rangeVariables) {
			if (r.isLateral || r.isLeftJoin
					|| r.isRightJoin) {
				return;
			}
		}

		BaseNode r = null;
		int[] groupCols;
		// For grouping, every group column must be a type-2 column of one range; for DISTINCT the
		// select columns give the key instead.
		if (isGrouped) {
			groupCols = new int[groupCount];

			for (int i = 0; i < groupCount; i++) {
				if (this.columns[groupBase + i].getType() != 2) {
					return;
				}

				if (r == null) {
					r = this.columns[groupBase + i].getRangeVariable();
				} else if (r != this.columns[groupBase + i].getRangeVariable()) {
					return;
				}

				groupCols[i] = columns[groupBase + i].columnIndex;
			}
		} else {
			groupCols = new int[columnCount];
		}

		for (int i = 0; i < columnCount; i++) {
			if (columns[i].getType() != 2) {
				return;
			}

			if (r == null) {
				r = this.columns[i].getRangeVariable();
			} else if (r != this.columns[i].getRangeVariable()) {
				return;
			}

			if (!isGrouped) {
				groupCols[i] = columns[i].columnIndex;
			}
		}

		// Every key column must be among the range's used columns.
		if (!ArrayUtil.areAllIntIndexesInBooleanArray(groupCols, r.usedColumns)) {
			return;
		}

		// An index on the key columns is chosen only if the range has no index condition of its
		// own; usesIndexOrder then reflects whether the range has an ordered index on them.
		if (!r.hasIndexCondition()) {
			Index index = r.rangeTable.getIndexForColumns(groupCols);
			if (index != null) {
				r.setIndex(index, false);
			}
		}

		usesIndexOrder = r.hasOrderedIndexOn(groupCols);
	}

	/**
	 * Detects a single COUNT, MIN or MAX aggregate that can be answered
	 * without reading every row.
	 */
	private void tryCountPushdown(Connection2 conn) {
		if (!isAggregated) {
			return;
		}

		if (isGrouped) {
			checkGroupBy(conn);
		} else if (!orderSpec.hasOrder()
				&& !orderSpec.hasLimit() && aggregateList.size() == 1
				&& columnCount == 1) {
			Expression f = columns[computedEnd];
			switch (f.getType()) {
			case 71: {
				// A type-71 aggregate needs no DISTINCT, a single range and no WHERE condition.
				if (f.isDistinctAggregate()
						|| rangeVariables.length != 1
						|| whereCondition != null) {
					break;
				}

				Expression arg = f.getLeftNode();
				// A type-11 argument sets countStar unless the select column is an alias.
				if (arg.getType() == 11 && !(columns[0] instanceof AliasExpression)) {
					countStar = true;
					break;
				}

				// With a non-nullable argument, countStar is set directly, except for a star
				// argument that was expanded to one column: then that column must be the table's
				// single-column primary key.
				if (arg.getNullability() == 0) {
					if (((AggregateExpression) f).hasStarArgument) {
						if (arg.exprType == 2) {
							QueryPlan table = arg.getRangeVariable().getTable();

							if (table.getPrimaryKey().length == 1
									&& table.getColumn(table
											.getPrimaryKey()[0]) == arg
											.getColumn()) {
								countStar = true;
							}
						}
						break;
					}

					countStar = true;
				}
				break;
			}

			case 73:
			case 74: {
				if (f.isDistinctAggregate()) {
					break;
				}

				// For types 73 and 74 a min-max spec limited to one row is tried and kept only if
				// an index can supply the order.
				OrderBySpec os = new OrderBySpec();
				os.minMaxSort = true;
				os.setLimit(ExpressionOp.LIMIT_ONE);

				if (os.tryIndexOrder(conn, this)) {
					orderSpec = os;
				}

				break;
			}

			default:
				break;
			}
		}
	}

	private void checkGroupBy(Connection2 conn) {
	}

	void validateExpressions() {
	}

	/**
	 * Checks that the select, group, having and order expressions are valid
	 * for the grouping and aggregation of the query, and binds the aggregated
	 * expressions to their positions in the row.
	 */
	private void validateAggregates() {
		scratchSet.clear();

		if (isGrouped) {
			for (int i = this.columnCount; i < this.columnCount + groupCount; i++) {
				columns[i].collectAllExpressions(scratchSet, Expression.AGGREGATE_FUNCTION_SET,
						Expression.SUBQUERY_EXPRESSION_SET);

				if (!scratchSet.isEmpty()) {
					throw ErrorFactory.createWithDetail(5572,
							((Expression) scratchSet.get(0)).toSql());
				}
			}

			for (int i = 0; i < this.columnCount; i++) {
				if (!columns[i].isComposedOf(columns, this.columnCount,
						this.columnCount + groupCount, Expression.AGGREGATE_FUNCTION_SET)) {
					scratchSet.add(columns[i]);
				}
			}

			if (!scratchSet.isEmpty() && !checkFunctionalDependency(scratchSet)) {
				throw ErrorFactory.createWithDetail(5574,
						((Expression) scratchSet.get(0)).toSql());
			}
		} else if (isAggregated) {
			// Without grouping, any column reference outside an aggregate in the select list
			// raises error 5574.
			for (int i = 0; i < this.columnCount; i++) {
				columns[i].collectAllExpressions(scratchSet, Expression.COLUMN_EXPRESSION_SET,
						Expression.AGGREGATE_FUNCTION_SET);

				if (!scratchSet.isEmpty()) {
					throw ErrorFactory.createWithDetail(5574,
							((Expression) scratchSet.get(0)).toSql());
				}
			}
		}

		scratchSet.clear();

		if (havingCondition != null) {
			// HAVING may depend only on outer references and group columns; error 5573 otherwise.
			if (pendingFilters != null) {
				scratchSet.addAll(pendingFilters);
			}

			for (int i = this.columnCount; i < this.columnCount + groupCount; i++) {
				scratchSet.add(columns[i]);
			}

			if (!havingCondition.dependsOnlyOn(scratchSet, outputBuilders,
					Expression.SUBQUERY_AGGREGATE_SET)) {
				throw ErrorFactory.create(5573);
			}

			scratchSet.clear();
		}

		// With DISTINCT, order items that are not select columns must be made only of select
		// columns.
		if (isDistinctSelect) {
			int count = orderSpec.getOrderCount();
			for (int i = 0; i < count; i++) {
				Expression e = (Expression) orderSpec.items.get(i);

				if (e.resultColumnIndex == -1
						&& !e.isComposedOf(columns, 0, this.columnCount,
								Expression.EMPTY_EXPRESSION_SET)) {
					throw ErrorFactory.create(5576);
				}
			}
		}

		if (isGrouped) {
			int count = orderSpec.getOrderCount();
			for (int i = 0; i < count; i++) {
				Expression e = (Expression) orderSpec.items.get(i);

				if (e.resultColumnIndex == -1 && !e.isAggregated()
						&& !e.isComposedOf(columns, 0, this.columnCount + groupCount,
								Expression.EMPTY_EXPRESSION_SET)) {
					throw ErrorFactory.create(5576);
				}
			}
		}

		if (!isAggregated) {
			return;
		}

		NameList expressions = new NameList();
		NameList replacements = new NameList();

		// Each aggregate copy maps to a ColumnRef reading its slot, so rewritten expressions read
		// finished aggregates from the row.
		for (int i = this.computedEnd; i < extendedEnd; i++) {
			Expression e = columns[i];
			ColumnRef ref = new ColumnRef(e, i, queryMode);

			expressions.add(e);
			replacements.add(ref);
		}

		for (int i = 0; i < aggregateStart; i++) {
			if (!columns[i].isAggregated()) {
				Expression e = columns[i];

				// Plain select and group columns also map to their own slots; a duplicate
				// expression keeps the first slot because add returns false for it.
				if (expressions.add(e)) {
					replacements.add(new ColumnRef(e, i, queryMode));
				}
			}
		}

		int count = orderSpec.getOrderCount();
		for (int i = 0; i < count; i++) {
			Expression e = (Expression) orderSpec.items.get(i);

			if (e.getLeftNode().isAggregated()) {
				e.markAggregated();
			}
		}

		// The order slots hold the same objects as the order spec items, so both loops mark the
		// same items.
		for (int i = this.orderStart; i < this.computedEnd; i++) {
			if (columns[i].getLeftNode().isAggregated()) {
				columns[i].markAggregated();
			}
		}

		for (int i = 0; i < this.computedEnd; i++) {
			Expression e = columns[i];

			// Aggregated slots are evaluated only after grouping and read their inputs through the
			// replacements.
			if (e.isAggregated()) {
				deferredColumns[i] = true;

				if (e.isAggregated()) {
					e.replaceExpressions(expressions, replacements);
				}
			}
		}

		for (int i = 0; i < aggregateList.size(); i++) {
			((Expression) aggregateList.get(i)).replaceExpressions(expressions, replacements);
		}

		if (residualList != null) {
			for (int i = 0; i < residualList.size(); i++) {
				((Expression) residualList.get(i)).replaceExpressions(expressions, replacements);
			}
		}
	}

	/**
	 * Checks whether the given expressions are functionally determined by the
	 * group columns through a unique index.
	 */
	private boolean checkFunctionalDependency(ObjectList list) {
		for (int i = this.columnCount; i < this.columnCount + groupCount; i++) {
			Expression e = columns[i];

			if (e.getType() == 2) {
				BaseNode r = e.getRangeVariable();
				int index = e.getColumnIndex();

				r.groupColumns[index] = true;
			}
		}

		for (BaseNode r : rangeVariables) {
			r.isGroupKeyUnique = r.rangeTable.findUniqueIndex(r.groupColumns) != null;
		}

		NameList unresolved = null;
		for (int i = 0; i < list.size(); i++) {
			unresolved = ((Expression) list.get(i)).collectUngroupedColumns(unresolved);
		}

		return unresolved == null;
	}

	@Override
	Result getResult(Connection2 conn, int maxRows) {
		Result result = executeQuery(conn, maxRows);

		result.getNavigator().reset();

		return result;
	}

	/**
	 * limits[0] and limits[1] are the skip and keep counts used by trim; DEFAULT_LIMITS is
	 * compared by identity.
	 */
	private Result executeQuery(Connection2 conn, int maxRows) {
		int[] limits = orderSpec.getLimits(conn, this, maxRows);
		ResultQueue queue = conn.sessionContext.resultQueue;

		if (queue != null && isDistinctSelect) {
			queue = null;
		}

		Result result = null;
		// The whole query is sent to the driver only in pushdown mode 1 with one remote range
		// still marked pushable; a null result falls back to local execution.
		if (1 == conn.pushdownMode && 1 == rangeVariables.length
				&& rangeVariables[0].isRemoteRange()
				&& ((TableRangeVariable) rangeVariables[0]).canPushdown) {
			result = buildResultForSingleTableQuery(conn, limits, queue);
		}

		if (result == null) {
			// Ordering, DISTINCT or an unapplied limit need all rows first, so rows are not
			// streamed.
			if (queue != null && (isDistinctSelect || orderSpec.hasOrder()
					|| limits != OrderBySpec.DEFAULT_LIMITS && !orderSpec.limitDone)) {
				queue = null;
			}

			result = buildResult(conn, limits, queue);
		}

		RowSetNavigator navigator = (RowSetNavigator) result.getNavigator();

		// Each step is skipped when buildResult already handled it through the sortDone and
		// limitDone flags.
		if (isDistinctSelect) {
			navigator.removeDuplicates(conn);
		}

		if (orderSpec.hasOrder() && !orderSpec.sortDone) {
			navigator.sortOrder(conn);
		}

		if (limits != OrderBySpec.DEFAULT_LIMITS && !orderSpec.limitDone) {
			navigator.trim(limits[0], limits[1]);
		}

		return result;
	}

	/**
	 * Collects the join conditions of the remote ranges, merging conditions
	 * between the same ranges. Only conditions covering all their columns are
	 * added to the list.
	 */
	private void collectJoinConditions(Connection2 conn, ArrayList<JoinCondition> list,
			int unused) {
		ArrayList<JoinCondition> found = new ArrayList<>();

		for (BaseNode r : rangeVariables) {
			if (r.isRemoteRange()) {
				r.collectJoinConditions(conn, found);
			}
		}

		int size;
		while (0 < (size = found.size())) {
			JoinCondition condition = found.remove(size - 1);

			for (int j = size - 2; j >= 0; j--) {
				JoinCondition other = found.get(j);

				if (condition.opType == other.opType
						&& condition.leftRange == other.leftRange
						&& condition.rightRange == other.rightRange) {
					found.remove(j);
					condition = new JoinCondition(condition, other);
				}
			}

			boolean covered = true;
			boolean[] matched = condition.columnsCovered;
			// Only a merged condition whose covered flags are all true is kept.
			for (int j = 0; j < condition.columnsCovered.length; j++) {
				covered &= matched[j];
			}

			if (covered) {
				list.add(condition);
			}
		}
	}

	/**
	 * Marks each range that joins the table of the preceding range.
	 */
	private void markChainedRanges() {
		int length = rangeVariables.length;

		for (int i = 1; i < length; i++) {
			TableRangeVariable current = (TableRangeVariable) rangeVariables[i];
			TableRangeVariable previous = (TableRangeVariable) rangeVariables[i - 1];

			if (current.getJoinedTableName() != null
					&& current.getJoinedTableName().equals(previous.table.getName())) {
				current.isChained = true;
			}
		}
	}

	/**
	 * Chooses the driving range and the join conditions pushed to the remote
	 * ranges.
	 *
	 * @return true if all ranges are remote
	 */
	private boolean planJoins(Connection2 conn) {
		boolean allRemote = true;
		int length = rangeVariables.length;
		int remoteCount = 0;

		for (int i = 0; i < length; i++) {
			if (rangeVariables[i].isRemoteRange() && !rangeVariables[i].isMaterialized()) {
				remoteCount++;
				rangeVariables[i].initQuery();
			} else {
				allRemote = false;
			}
		}

		if (allRemote) {
			markChainedRanges();
		}

		if (length == 1) {
			if (rangeVariables[0].isRemoteRange()) {
				((TableRangeVariable) rangeVariables[0]).isPushedDown = true;
			}

			return false;
		}

		ArrayList<JoinCondition> conditions = new ArrayList<>();
		collectJoinConditions(conn, conditions, 1);

		boolean hasOuterJoin = false;
		if (remoteCount > 0) {
			JoinCondition[][] pairs = null;

			for (int i = 0; i < length; i++) {
				rangeVariables[i].rangePosition = i;
			}

			int size = conditions.size();
			int[] costs = new int[length];
			ArrayList<JoinCondition> selected = new ArrayList<>();
			int combination = 1 << size;
			int bestCombination = -1;
			int driver = -1;

			// With all ranges remote and no join conditions, the range with the lowest estimated
			// cost drives, unless an outer join keeps the first range as driver.
			if (allRemote && 0 == size && length > 1) {
				driver = 0;

				for (int i = 0; i < length; i++) {
					BaseNode r = rangeVariables[i];

					if (r.isLeftJoin || r.isRightJoin) {
						hasOuterJoin = true;
					}

					if (null != r.joinPushdown) {
						r.joinPushdown.estimateCosts(rangeVariables, costs);
					}
				}

				if (!hasOuterJoin) {
					for (int i = 1; i < length; i++) {
						if (costs[i] < costs[driver]) {
							driver = i;
						}
					}
				}

				driverIndex = driver;
				bestCombination = 0;
			} else {
				// Each condition between two remote ranges is stored as given and swapped, so each
				// bit of a combination picks one direction.
				pairs = new JoinCondition[size][];
				for (int i = 0; i < size; i++) {
					pairs[i] = new JoinCondition[2];
				}

				ArrayList<JoinCondition> reversed = new ArrayList<>();
				int pairIndex = 0;

				// Each condition is tried in both directions.
				for (int i = 0; i < length; i++) {
					if (rangeVariables[i].isRemoteRange()) {
						TableRangeVariable first = (TableRangeVariable) rangeVariables[i];

						for (int j = i + 1; j < length; j++) {
							if (rangeVariables[j].isRemoteRange()) {
								TableRangeVariable second = (TableRangeVariable) rangeVariables[j];

								for (JoinCondition condition : conditions) {
									if (first == condition.leftRange && second == condition.rightRange
											|| second == condition.leftRange && first == condition.rightRange) {
										pairs[pairIndex][0] = condition;

										JoinCondition swapped = new JoinCondition(condition.rightRange,
												condition.leftRange, condition.rightColumns,
												condition.leftColumns, condition.isOuter,
												condition.opType, condition.expression);
										pairs[pairIndex++][1] = swapped;
										reversed.add(swapped);
									}
								}
							}
						}
					}
				}

				float bestSelectivity = -100.0F;
				// Tries every combination from 2^size - 1 down to 0 with every remote range as
				// candidate; bit j set picks the swapped direction, so size 2 tries 3, 2, 1 and 0.
				while (--combination >= 0) {
					for (int i = 0; i < length; i++) {
						if (rangeVariables[i].isRemoteRange()) {
							TableRangeVariable candidate = (TableRangeVariable) rangeVariables[i];

							selected.clear();

							for (BaseNode r : rangeVariables) {
								if (r.isRemoteRange()) {
									((TableRangeVariable) r).resetQuery(conn);
								}
							}

							for (int j = 0; j < size; j++) {
								selected.add(pairs[j][0 == (combination & 1 << j) ? 0 : 1]);
							}

							candidate.applyJoinConditions(selected);

							float selectivity = candidate.selectivity;
							// A selectivity of exactly 1.0 is pushed at once and ends planning;
							// otherwise the highest selectivity wins.
							if (1.0 == selectivity) {
								candidate.pushJoin(conn, allRemote);
								driverIndex = i;
								return allRemote;
							}

							if (selectivity > bestSelectivity) {
								bestSelectivity = selectivity;
								driver = i;
								driverIndex = i;
								bestCombination = combination;
							}
						}
					}
				}
			}

			injectInClause = false;
			// A driver property can switch a two-range remote join without an outer join to IN
			// list injection, with the second range as driver.
			if (allRemote && length == 2 && !hasOuterJoin
					&& ((DriverHandle) conn.getDriver(((TableRangeVariable) rangeVariables[0]).table))
							.getProperties().getBoolean("InjectInClause")) {
				injectInClause = true;
				driver = 1;
				driverIndex = 1;
			}

			TableRangeVariable driverRange = (TableRangeVariable) rangeVariables[driver];
			int chosen = bestCombination;

			selected.clear();
			// The chosen directions are applied again after resetting every query, because trial
			// runs left the queries in other states; with no conditions size is 0 and pairs is not
			// read.
			for (int i = 0; i < size; i++) {
				selected.add(pairs[i][0 == (chosen & 1 << i) ? 0 : 1]);
			}

			for (BaseNode r : rangeVariables) {
				if (r.isRemoteRange()) {
					((TableRangeVariable) r).resetQuery(conn);
				}
			}

			driverRange.applyJoinConditions(selected);

			// With no conditions, each range other than the driver that is not chained gets its
			// iterator opened now.
			if (allRemote && 0 == size && length > 1) {
				for (int i = 0; i < rangeVariables.length; i++) {
					if (driver != i && !((TableRangeVariable) rangeVariables[i]).isChained) {
						rangeVariables[i].getIterator(conn);
					}
				}
			}

			if (injectInClause) {
				applyInClauseInjection(conn);
			} else if (!driverRange.isChained && !driverRange.isMaterialized()) {
				driverRange.pushJoin(conn, allRemote);
			}
		}

		return allRemote;
	}

	/**
	 * Pushes the values of the first range as an IN list filter to the
	 * second range.
	 */
	private void applyInClauseInjection(Connection2 conn) {
		TableRangeVariable inner = (TableRangeVariable) rangeVariables[1];
		TableRangeVariable outer = (TableRangeVariable) rangeVariables[0];

		if (inner.conditionGroups[0].indexConditions != null) {
			for (Expression condition : inner.conditionGroups[0].indexConditions) {
				if (condition != null) {
					Expression left = condition.getLeftNode();
					Expression right = condition.getRightNode();
					int columnIndex = left.getColumnIndex();

					if (inner.canFilterColumn(columnIndex)) {
						InListFilter filter = new InListFilter(columnIndex,
								right.getDataType());
						RowIterator it = outer.getIterator(conn);

						while (it.next()) {
							filter.addValue(right.getValue(conn));
						}

						inner.setPushedFilter(inner.query.withInList(filter));
					}
				}
			}
		} else if (inner.conditionGroups[0].rangeJoin != null) {
			inner.setPushedFilter(inner.conditionGroups[0].rangeJoin.buildInFilter(conn, outer, inner));
		}
	}

	private Result buildResult(Connection2 conn, int[] limits, ResultQueue queue) {
		// Rows need grouping by key when grouped without index order, or when a HAVING condition
		// exists.
		boolean groupRows = isGrouped && (!usesIndexOrder || havingCondition != null);
		int rowsQueued = 0;

		// Grouping, an applied limit or a count answer make streaming impossible, so no queue is
		// used.
		if (queue != null && (groupRows || orderSpec.limitDone || countStar)) {
			queue = null;
		}

		if (queue != null) {
			queue.sessionId = conn.sessionId;
			queue.enqueue(resultMeta);
		}

		int skipRows = 0;
		int limitRows = limits[2];
		boolean trackSize = true;
		boolean sorted = false;
		RowSetNavigator navigator;

		if (null == queue && (orderSpec != null && orderSpec.items != null
				&& !orderSpec.items.isEmpty() || forceSortedResult || isDistinctSelect)) {
			trackSize = false;

			int[] navigatorLimits = limits;
			// Aggregated or HAVING queries must not be cut before aggregation, so only the third
			// limit value is passed.
			if (isAggregated || havingCondition != null) {
				navigatorLimits = new int[] { 0, Integer.MAX_VALUE, limits[2] };
			}

			navigator = new SortedRowSetNavigator(conn, this, navigatorLimits);
			orderSpec.limitDone = true;
			orderSpec.sortDone = true;

			if (isAggregated) {
				((SortedRowSetNavigator) navigator).trimRows = false;
			}

			sorted = true;
		} else {
			navigator = new RowSetNavigator(conn, this);

			// When the limit was already applied upstream, the offset is skipped and the keep
			// count enforced here.
			if (orderSpec.limitDone) {
				skipRows = limits[0];
				limitRows = limits[1];
			}
		}

		Result result = Result.newResult(navigator);
		result.metaData = resultMeta;

		if (groupPushdown) {
			result.resultFlags = 8;
		}

		// A limit of zero returns the empty result before anything is read.
		if (limitRows == 0) {
			return result;
		}

		for (int i = 0; i < this.columnCount; i++) {
			// For aggregated select columns of type 5, the slot at their columnIndex takes their
			// data type.
			if (columns[i].isAggregated() && columns[i].exprType == 5) {
				int index = columns[i].columnIndex;

				columns[index].dataType = columns[i].dataType;
			}
		}

		if (countStar) {
			Object[] row = new Object[rowWidth];
			QueryPlan table = rangeVariables[0].getTable();
			long unknownCount = -1L;
			long count;

			// A remote table asks its driver for the row count; a local one is materialised and
			// its row store counted.
			if (table.isRemote) {
				RemoteTable remote = (RemoteTable) table;

				count = conn.getDriver(remote.table).getRowCount(remote.table);
			} else {
				table.materialise(conn);

				count = table.getRowStore(conn).elementCount(conn);
			}

			// A count of -1 means unknown and falls through to the full scan below.
			if (-1L != count) {
				row[this.computedEnd] = ValueFactory.fromLong(count);
				row[0] = columns[0].getDataType().convertToType((SessionInterface) conn,
						row[this.computedEnd]);

				navigator.addData(row);

				return result;
			}
		}

		planJoins(conn);

		boolean falseCondition = whereCondition != null && whereCondition.isFalse();
		int outerStart = 0;
		RowIterator[] iterators = new RowIterator[rangeVariables.length];

		for (int i = 0; i < rangeVariables.length; i++) {
			QueryPlan table = rangeVariables[i].getTable();

			if (table.isLazy()) {
				table.load(conn, 0, 0);
			}

			// Chained remote ranges get no iterator yet; one is created per outer row when the
			// loop reaches them.
			if (!rangeVariables[i].isRemoteRange()
					|| !((TableRangeVariable) rangeVariables[i]).isChained) {
				iterators[i] = falseCondition ? emptyNavigator
						: rangeVariables[i].getIterator(conn);
			}
		}

		long bufferedSize = 0L;
		int bufferLimit = conn.getResultBufferSize();
		long memoryLimit = conn.resultMemoryLimit;

		// Size tracking is off when both limits are zero; a zero buffer limit means no limit.
		if (bufferLimit == 0 && memoryLimit == 0L) {
			trackSize = false;
		}

		if (bufferLimit == 0) {
			bufferLimit = Integer.MAX_VALUE;
		}

		if (memoryLimit == 0L) {
			long unlimited = Long.MAX_VALUE;
		}

		conn.sessionContext.rowNumber = 1;

		// Nested loop over the range iterators.
		int current = 0;
		// current is the range being advanced: an exhausted iterator resets and backs up one
		// range, a row moves to the next range, and a row on the last range completes a
		// combination.
		while (true) {
			// When the loop backs out past outerStart, the next right-joined range starts its
			// outer pass; with none left, the loop ends.
			if (current < outerStart) {
				boolean done = true;
				int next = outerStart + 1;

				// Start the right outer pass of the next right joined range.
				while (next < rangeVariables.length) {
					if (!rangeVariables[next].isRightJoin) {
						next++;
						continue;
					}

					outerStart = next;
					current = next;
					done = false;

					((RightJoinIterator) iterators[next]).setRightOuterPass();
					break;
				}

				if (done) {
					break;
				}
			}

			RowIterator it = iterators[current];

			if (!it.next()) {
				// For a multi-range remote join, an exhausted first range waits for more batches
				// from the driver query, and ends only when none remain.
				if (0 == current && rangeVariables.length > 1
						&& areAllTableRanges(rangeVariables)
						&& !rangeVariables[driverIndex].isChained && !injectInClause) {
					if (!((TableRangeVariable) rangeVariables[driverIndex]).query.hasMoreBatches(conn)) {
						current--;
					}

					continue;
				}

				it.reset();
				current--;
				continue;
			}

			if (current < rangeVariables.length - 1) {
				current++;

				// A chained range is queried again for each row of the previous range with the
				// join condition as a filter; without a filter it falls back to one plain iterator
				// and stops being chained.
				if (rangeVariables[current].isChained) {
					TableRangeVariable previous = (TableRangeVariable) rangeVariables[current - 1];
					TableRangeVariable chained = (TableRangeVariable) rangeVariables[current];
					PushdownExpression filter = buildJoinFilter(conn, previous, chained);

					if (filter == null) {
						iterators[current] = chained.getIterator(conn);
						chained.isChained = false;
						continue;
					}

					if (conn.logger.isLoggable(Level.FINEST)) {
						conn.logger.logp(Level.FINEST, conn.logger.getName(), "QuerySpecification.buildResult",
								"Join condition is pushed as single table filter on the secondary table");
					}

					chained.initQuery();
					chained.addFilter(conn, filter);
					iterators[current] = chained.getIterator(conn);
				}

				continue;
			}

			conn.cancelChecker.checkCancelled();

			Object[] row = new Object[rowWidth];
			for (int i = 0; i < this.computedEnd; i++) {
				if (!isAggregated || !deferredColumns[i]) {
					row[i] = columns[i].getValue(conn);
				}
			}

			// Hidden slots exist only when tryGroupPushdown widened groupBase: the first takes the
			// row id, any second the row position.
			for (int i = this.columnCount; i < groupBase; i++) {
				if (i == this.columnCount) {
					row[i] = it.getRowId();
				} else {
					row[i] = it.getRowPosition();
				}
			}

			conn.sessionContext.rowNumber++;

			// The offset is taken by dropping rows before they reach the navigator.
			if (skipRows > 0) {
				skipRows--;
				continue;
			}

			Object[] groupRow = null;
			navigator.setAppending(true);

			if (isAggregated || groupRows) {
				// findGroup returns the stored row with the same group key, which then takes the
				// aggregate updates instead of a new row.
				groupRow = navigator.findGroup(row);

				if (groupRow != null) {
					row = groupRow;
				}
			}

			for (int i = this.computedEnd; i < extendedEnd; i++) {
				row[i] = columns[i].updateAggregatingValue(conn, row[i]);
			}

			if (groupRow == null) {
				navigator.addRow(row);

				if (trackSize) {
					bufferedSize += (long) navigator.getLastRowSize();
				}
			} else if (isAggregated) {
				navigator.updateGroup(groupRow, row);
			}

			navigator.setAppending(false);

			int size = navigator.getSize();
			// A full batch or an exceeded buffer is handed to the queue and a new navigator takes
			// its place; a canceled queue stops reading.
			if (queue != null && (size == queue.batchSize || bufferedSize > bufferLimit)) {
				rowsQueued += size;
				navigator.reset();
				queue.enqueue(navigator);
				navigator = new RowSetNavigator(conn, this);
				size = 0;
				bufferedSize = 0L;
				result.navigator = navigator;
				result.isAsync = true;

				if (queue.canceled) {
					if (conn.logger.isLoggable(Level.FINE)) {
						conn.trace.message("worker canceled").with("rowsQueued", Integer.valueOf(rowsQueued));
						conn.trace.log(Level.FINE, "QuerySpecification.buildResult");
					}

					break;
				}
			}

			// Reading stops at the limit only for unsorted output, and only for plain rows or for
			// a local range read in min-max order.
			if ((!isAggregated && !groupRows
					|| !rangeVariables[current].isRemoteRange() && orderSpec.minMaxSort)
					&& (!sorted && size >= limitRows)) {
				break;
			}
		}

		navigator.reset();

		for (int i = 0; i < rangeVariables.length; i++) {
			if (iterators[i] != null) {
				iterators[i].reset();
			}
		}

		if (!groupRows && !isAggregated) {
			return result;
		}

		if (isAggregated) {
			// An aggregate over no rows without grouping still yields one row, holding the
			// non-deferred values.
			if (!groupRows && navigator.getSize() == 0) {
				Object[] row = new Object[columns.length];

				for (int i = 0; i < this.computedEnd; i++) {
					if (!deferredColumns[i]) {
						row[i] = columns[i].getValue(conn);
					}
				}

				navigator.addData(row);
			}

			navigator.reset();
			// The group navigator is pushed on the session context while deferred columns are
			// computed and popped afterwards.
			conn.sessionContext.pushNavigator(navigator);
		}

		if (isAggregated || havingCondition != null) {
			RowSetNavigator sortedNavigator = new SortedRowSetNavigator(conn,
					this, limits);

			sortedNavigator.setAppending(true);

			while (navigator.next()) {
				Object[] row = navigator.getCurrent();

				if (isAggregated) {
					// Each aggregate is finished and converted to its type before the deferred
					// columns that read it are computed.
					for (int i = this.computedEnd; i < extendedEnd; i++) {
						row[i] = columns[i].getAggregatedValue(conn, row[i]);
						row[i] = columns[i].getDataType().convertToType((SessionInterface) conn, row[i]);
					}

					for (int i = 0; i < this.computedEnd; i++) {
						if (deferredColumns[i]) {
							row[i] = columns[i].getValue(conn);
						}
					}
				}

				// The HAVING result is stored in the slot after the group columns; rows where it
				// is not Boolean.TRUE are dropped.
				if (havingCondition != null && !Boolean.TRUE.equals(row[this.columnCount + groupCount])) {
					continue;
				}

				sortedNavigator.addRow(row);

				if (trackSize) {
					bufferedSize += (long) sortedNavigator.getLastRowSize();
				}
			}

			sortedNavigator.setAppending(false);
			result.navigator = sortedNavigator;

			if (isAggregated) {
				conn.sessionContext.popNavigator(navigator);
			}
		}

		return result;
	}

	/**
	 * Builds the filter that pushes the join condition with the previous range
	 * to a chained range.
	 */
	private PushdownExpression buildJoinFilter(Connection2 conn, TableRangeVariable previous,
			TableRangeVariable chained) {
		PushdownExpression filter = null;

		if (chained.joinPushdown != null) {
			filter = chained.joinPushdown.buildFilter(conn, previous, chained, filter);
		} else if (chained.conditionGroups[0].indexConditions != null) {
			for (Expression condition : chained.conditionGroups[0].indexConditions) {
				if (condition != null) {
					Expression left = condition.getLeftNode();
					Expression right = condition.getRightNode();
					int type = condition.exprType;
					ValueExpression value = new ValueExpression(right.getValue(conn), right.getDataType());

					filter = new ConjunctionExpression(type, left, value).appendPushdownFilter(conn,
							chained, filter);
				}
			}
		} else {
			filter = chained.conditionGroups[0].rangeJoin.buildFilter(conn, previous, chained, filter);
		}

		return filter;
	}

	/**
	 * True only when every range is remote and not materialized.
	 */
	private boolean areAllTableRanges(BaseNode[] ranges) {
		for (BaseNode r : ranges) {
			if (!r.isRemoteRange() || r.isMaterialized()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Marks the table columns referenced by the expression.
	 */
	private void markUsedColumns(Expression e, boolean[] used) {
		if (e.exprType == 2) {
			used[((ColumnRef) e).getColumnIndex()] = true;
		} else if (e.exprType == 5 && e instanceof ColumnRef) {
			ColumnRef ref = (ColumnRef) e;

			used[((TableRangeVariable) ref.rangeVariable).table.findColumn(ref.columnName)
					.getColumnIndex()] = true;
		} else if (!(e instanceof AggregateExpression) && null != e.nodes) {
			for (Expression child : e.nodes) {
				if (null != child) {
					markUsedColumns(child, used);
				}
			}
		}
	}

	/**
	 * Pushes the whole query on a single remote table to its driver.
	 *
	 * @return null if the driver cannot run the query
	 */
	private Result buildResultForSingleTableQuery(Connection2 conn, int[] limits,
			ResultQueue queue) {
		TableRangeVariable range = (TableRangeVariable) rangeVariables[0];
		DataSourceDriver driver = conn.getDriver(((RemoteTable) rangeVariables[0].getTable()).table);
		boolean groupRows = isGrouped && !usesIndexOrder;

		try {
			PushdownQuery query;
			if (range.query == null) {
				query = new PushdownQuery(range);
			} else {
				query = range.query;
			}

			if (!driver.supportsQuery(query)) {
				return null;
			}

			if (whereCondition != null) {
				PushdownExpression filter;

				if (!range.isQueryCached) {
					// The whole WHERE condition must reach pushdown level 1.
					if (whereCondition.getPushdownLevel(conn, range, 0) != 1) {
						if (conn.logger.isLoggable(Level.FINEST)) {
							conn.logger.logp(Level.FINEST, conn.logger.getName(),
									"QuerySpecification.buildResultForSingleTableQuery",
									"The WHERE clause conditions cannot be fully transformed into an expression tree");
						}

						range.canPushdown = false;
						return null;
					}

					filter = whereCondition.toPushdownExpression(conn, range);
				} else {
					filter = query.getFilter();
				}

				if (!driver.supportsFilter(query, filter)) {
					if (conn.logger.isLoggable(Level.FINEST)) {
						conn.logger.logp(Level.FINEST, conn.logger.getName(),
								"QuerySpecification.buildResultForSingleTableQuery",
								"Native driver states that NOT all WHERE clause conditions can be pushed to the server");
					}

					range.canPushdown = false;
					return null;
				}

				if (!range.isQueryCached) {
					query.setFilter(filter);
				}
			}

			if (isAggregated && this.computedEnd != 0) {
				String[] names = null;
				SqlDataType[] types = null;
				PushdownExpression[] aggregates;

				if (!range.isQueryCached) {
					int count = columns.length - this.computedEnd;

					for (int i = 0; i < this.columnCount; i++) {
						if (columns[i].isAggregated() && columns[i].exprType == 5) {
							int index = columns[i].columnIndex;

							columns[index].dataType = columns[i].dataType;
						}
					}

					for (int i = 0; i < count; i++) {
						int level = columns[this.computedEnd + i].getPushdownLevel(conn, range, 0);

						// Each aggregate copy must reach level 1 or 5.
						if (level != 1 && level != 5) {
							if (conn.logger.isLoggable(Level.FINEST)) {
								conn.logger.logp(Level.FINEST, conn.logger.getName(),
										"QuerySpecification.buildResultForSingleTableQuery",
										"An aggregate cannot be fully transformed into an expression tree");
							}

							range.canPushdown = false;
							return null;
						}
					}

					aggregates = new PushdownExpression[count];
					names = new String[count];
					types = new SqlDataType[count];

					for (int i = 0; i < count; i++) {
						Expression e = columns[this.computedEnd + i];

						aggregates[i] = e.toPushdownExpression(conn, range);
						names[i] = ((AggregateExpression) e).aggregateName;
						types[i] = e.getDataType();
					}
				} else {
					aggregates = query.aggregates;
				}

				if (!driver.supportsAggregates(query, aggregates)) {
					if (conn.logger.isLoggable(Level.FINEST)) {
						conn.logger.logp(Level.FINEST, conn.logger.getName(),
								"QuerySpecification.buildResultForSingleTableQuery",
								"Native driver states that the full WHERE clause but NOT all aggregates can be pushed to the server");
					}

					range.canPushdown = false;
					return null;
				}

				if (!range.isQueryCached) {
					query.aggregates = aggregates;
					query.aggregateNames = names;
					query.aggregateTypes = types;
				}
			}

			if (isGrouped && groupCount != 0) {
				PushdownExpression[] groupBy;

				if (!range.isQueryCached) {
					for (int i = 0; i < groupCount; i++) {
						int level = columns[this.columnCount + i].getPushdownLevel(conn, range, 0);

						// Each group column must reach level 1 or 4.
						if (level != 1 && level != 4) {
							if (conn.logger.isLoggable(Level.FINEST)) {
								conn.logger.logp(Level.FINEST, conn.logger.getName(),
										"QuerySpecification.buildResultForSingleTableQuery",
										"A GROUP BY expression cannot be fully transformed into an expression tree");
							}

							range.canPushdown = false;
							return null;
						}
					}

					groupBy = new PushdownExpression[groupCount];
					for (int i = 0; i < groupCount; i++) {
						groupBy[i] = columns[this.columnCount + i].toPushdownExpression(conn, range);
					}
				} else {
					groupBy = query.groupBy;
				}

				if (!driver.supportsGroupBy(query, groupBy)) {
					if (conn.logger.isLoggable(Level.FINEST)) {
						conn.logger.logp(Level.FINEST, conn.logger.getName(),
								"QuerySpecification.buildResultForSingleTableQuery",
								"Native driver states that the full WHERE clause and aggregates but NOT all the GROUP BY can be pushed to the server");
					}

					range.canPushdown = false;
					return null;
				}

				if (!range.isQueryCached) {
					query.groupBy = groupBy;
				}
			}

			if (havingCondition != null) {
				PushdownExpression having;

				if (!range.isQueryCached) {
					if (havingCondition.getPushdownLevel(conn, range, 0) != 1) {
						if (conn.logger.isLoggable(Level.FINEST)) {
							conn.logger.logp(Level.FINEST, conn.logger.getName(),
									"QuerySpecification.buildResultForSingleTableQuery",
									"The HAVING clause conditions cannot be fully transformed into an expression tree");
						}

						range.canPushdown = false;
						return null;
					}

					having = havingCondition.toPushdownExpression(conn, range);
				} else {
					having = query.having;
				}

				if (!driver.supportsHaving(query, query.aggregates, having)) {
					if (conn.logger.isLoggable(Level.FINEST)) {
						conn.logger.logp(Level.FINEST, conn.logger.getName(),
								"QuerySpecification.buildResultForSingleTableQuery",
								"Native driver states that NOT all HAVING clause conditions can be pushed to the server");
					}

					range.canPushdown = false;
					return null;
				}

				if (!range.isQueryCached) {
					query.having = having;
				}
			}

			// Ordering is not pushed when a sorted result is forced or DISTINCT is used;
			// orderPushed keeps a cached query from asking again.
			boolean pushOrder = !forceSortedResult && !isDistinctSelect;
			if (pushOrder && orderSpec != null && orderSpec.items != null
					&& orderSpec.items.size() > 0 && !query.orderPushed) {
				if (driver.supportsOrderBy(query,
						orderSpec.items.toArray(new SortSpecification[0]))) {
					query.orderPushed = true;
				} else {
					pushOrder = false;

					if (conn.logger.isLoggable(Level.FINEST)) {
						conn.logger.logp(Level.FINEST, conn.logger.getName(),
								"QuerySpecification.buildResultForSingleTableQuery",
								"Native driver states that NOT all ORDER BY clause conditions can be pushed to the server");
					}
				}
			}

			int offset = limits[0];
			int limit = limits[1];
			// Offset and limit are pushed only together with the ordering.
			if (pushOrder && (limit != Integer.MAX_VALUE || offset != 0)) {
				driver.setLimit(query, offset, limit);
				query.limitPushed = limit != Integer.MAX_VALUE;
				query.offsetPushed = offset != 0;
			}

			boolean[] usedColumns = new boolean[range.table.getColumnCount()];
			for (int i = 0; i < this.columnCount; i++) {
				markUsedColumns(columns[i], usedColumns);
			}

			int orderCount = orderSpec.items.size();
			for (int i = 0; i < orderCount; i++) {
				markUsedColumns(((OrderItem) orderSpec.items.get(i)).nodes[0], usedColumns);
			}

			range.query = query;
			((TableRangeVariable) rangeVariables[0]).isPushedDown = true;

			int rowsQueued = 0;
			boolean trackSize = true;
			RowSetNavigator navigator;

			// Without pushed ordering, or with a pending sort, rows go through a sorted navigator
			// that also applies the limit.
			if (pushOrder && null == pendingSort) {
				navigator = new RowSetNavigator(conn, this);
			} else {
				navigator = new SortedRowSetNavigator(conn, this, limits);
				orderSpec.sortDone = true;
				orderSpec.limitDone = true;
				trackSize = false;
			}

			Result result = Result.newResult(navigator);
			result.metaData = resultMeta;

			if (limit == 0) {
				return result;
			}

			RowIterator cursor = range.openCursor(conn, usedColumns, query.aggregateNames,
					query.aggregateTypes);
			cursor.open();

			conn.sessionContext.rowNumber = 1;

			int batchRows = 0;
			int bufferedSize = 0;
			int bufferLimit = conn.getResultBufferSize();
			long memoryLimit = conn.resultMemoryLimit;

			if (bufferLimit == 0 && memoryLimit == 0L) {
				trackSize = false;
			}

			if (bufferLimit == 0) {
				bufferLimit = Integer.MAX_VALUE;
			}

			if (memoryLimit == 0L) {
				long unlimited = 2147483647L;
			}

			boolean queueStarted = false;
			boolean firstRow = true;

			while (true) {
				boolean hasRow = cursor.next();

				// Decided on the first row: pushed ordering means sort and limit are done,
				// otherwise the queue is dropped because the sorted navigator needs all rows.
				if (firstRow) {
					if (pushOrder) {
						orderSpec.sortDone = true;
						orderSpec.limitDone = true;
					} else {
						queue = null;
					}

					firstRow = false;
				}

				// The metadata is queued once, even when the cursor returns no rows.
				if (!queueStarted) {
					if (queue != null) {
						queue.sessionId = conn.sessionId;
						queue.enqueue(resultMeta);
					}

					queueStarted = true;
				}

				if (!hasRow) {
					break;
				}

				conn.cancelChecker.checkCancelled();

				Object[] row = new Object[rowWidth];

				if (isAggregated) {
					// The cursor returns aggregates in slot order, so slot computedEnd + k reads
					// aggregate k.
					TableRangeVariable.AggregateCursor aggregateCursor = (TableRangeVariable.AggregateCursor) cursor;

					for (int i = this.computedEnd; i < extendedEnd; i++) {
						row[i] = aggregateCursor.getAggregateValue(i - this.computedEnd);
					}
				}

				for (int i = 0; i < this.computedEnd; i++) {
					if (!isAggregated || !deferredColumns[i]) {
						row[i] = columns[i].getValue(conn);
					}
				}

				for (int i = this.columnCount; i < groupBase; i++) {
					if (i == this.columnCount) {
						row[i] = cursor.getRowId();
					} else {
						row[i] = cursor.getRowPosition();
					}
				}

				conn.sessionContext.rowNumber++;

				navigator.addRow(row);

				// Deferred columns are computed after the row is added, with the navigator on the
				// session context so they can read the current row.
				if (deferredColumns != null) {
					conn.sessionContext.pushNavigator(navigator);

					for (int i = 0; i < this.computedEnd; i++) {
						if (deferredColumns[i]) {
							row[i] = columns[i].getValue(conn);
						}
					}

					conn.sessionContext.popNavigator(navigator);
				}

				batchRows++;

				if (trackSize) {
					bufferedSize += navigator.getLastRowSize();
				}

				// A batch goes to the queue only when a queue exists and the batch size or buffer
				// limit is reached.
				if (queue == null || batchRows != queue.batchSize && bufferedSize <= bufferLimit) {
					continue;
				}

				navigator.reset();
				rowsQueued += batchRows;
				queue.enqueue(navigator);
				navigator = new RowSetNavigator(conn, this);
				batchRows = 0;
				bufferedSize = 0;
				result.navigator = navigator;
				result.isAsync = true;

				if (!queue.canceled) {
					continue;
				}

				if (conn.logger.isLoggable(Level.FINE)) {
					conn.trace.message("worker canceled").with("rowsQueued", Integer.valueOf(rowsQueued));
					conn.trace.log(Level.FINE, "QuerySpecification.buildResult");
				}

				break;
			}

			navigator.reset();
			cursor.reset();

			if (!groupRows && !isAggregated) {
				return result;
			}

			// An empty aggregate result gets one row only if at least one non-deferred value was
			// computed.
			if (isAggregated && !groupRows && navigator.getSize() == 0) {
				Object[] row = new Object[columns.length];
				boolean hasValue = false;

				for (int i = 0; i < this.computedEnd; i++) {
					if (!deferredColumns[i]) {
						row[i] = columns[i].getValue(conn);
						hasValue = true;
					}
				}

				if (hasValue) {
					navigator.addData(row);
				}
			}

			navigator.reset();

			return result;
		} catch (SqlEngineException e) {
			// Error code -9548 drops the cached query and returns null so the query runs locally;
			// other errors propagate.
			if (e.getErrorCode() == -9548) {
				range.query = null;
				range.isQueryCached = false;
				return null;
			}

			throw e;
		}
	}

	@Override
	public int computeRowSize(Object[] row) {
		int size = 0;
		int count = this.columnCount;

		for (int i = 0; i < count; i++) {
			Object value = row[i];

			if (value != null) {
				size += columns[i].dataType.getStorageSize(value);
			}
		}

		return size;
	}

	/**
	 * Gives unnamed columns a generated name and marks the names that are
	 * unique within the select list.
	 */
	void assignNames() {
		uniqueNames = new boolean[columnCount];

		ColumnIndexMap indexColMap = new ColumnIndexMap();

		for (int i = 0; i < columnCount; i++) {
			Expression e = columns[i];
			String name = e.getAlias();

			if (name.length() == 0) {
				e.setAlias(NameRegistry.defaultColumnName(i));
			} else {
				int existing = indexColMap.getOrDefault(name, -1);

				if (existing == -1) {
					indexColMap.put(name, i);
					uniqueNames[i] = true;
				} else {
					uniqueNames[existing] = false;
				}
			}
		}
	}

	/**
	 * The number of names must equal columnCount, or error 5593 is raised.
	 */
	void setColumnNames(NameRegistry.SimpleName[] names) {
		if (names.length != columnCount) {
			throw ErrorFactory.create(5593);
		}

		for (int i = 0; i < columnCount; i++) {
			columns[i].setAlias(names[i]);
		}
	}

	/**
	 * Builds the result metadata of the select columns.
	 */
	void populateResultMeta(Connection2 conn) {
		resultMeta = ResultMetadata.newResultMetaData(columnTypes, sortIndexes,
				columnCount, groupBase);

		for (int i = 0; i < columnCount; i++) {
			Expression e = columns[i];
			ColumnDef obj = e.getColumn();

			resultMeta.columnTypes[i] = e.getDataType();

			ColumnInfo column;
			if (obj == null) {
				column = new ColumnInfo();
				column.setName("");
			} else {
				column = new ColumnInfo(
						conn.database.getCatalogName().name, obj);
			}

			column.setType(e.getDataType());

			resultMeta.columns[i] = column;
			resultMeta.columnLabels[i] = e.getAlias();
		}
	}

	/**
	 * Marks columns of ranges outside rangeStart..rangeEnd as nullable.
	 */
	private void updateNullability() {
		for (int i = 0; i < columnCount; i++) {
			Expression e = columns[i];

			byte nullable = e.getNullability();
			if (e.exprType == 2) {
				BaseNode r = e.getRangeVariable();

				if (r != null && (r.level < rangeStart || r.level >= rangeEnd)) {
					nullable = 1;
				}
			}

			resultMeta.columns[i].setNullability(nullable);
		}
	}

	@Override
	void createDefinition(Connection2 conn) {
		buildTempTable(conn);

		resultIndex = this.tempTable.getPrimaryIndex();

		if (this.orderSpec.hasOrder()
				&& !this.orderSpec.sortDone) {
			orderIndex = this.orderSpec.createIndex(conn,
					this.tempTable);
		}

		if (this.isDistinctSelect || needsUniqueIndex) {
			createDistinctIndex(conn);
		}

		if (isGrouped) {
			int[] groupCols = new int[groupCount];
			for (int i = 0; i < groupCount; i++) {
				groupCols[i] = groupBase + i;
			}

			groupKeyIndex = tempTable.createIndex(conn, null, groupCols, null,
					null, false, false, false);

		} else if (isAggregated) {
			groupKeyIndex = resultIndex;
		}

		// For group pushdown outside a set operation, an index on the row id slot at columnCount
		// is added.
		if (groupPushdown && setOp == null) {
			int[] rowIdCols = { columnCount };
			limitIndex = tempTable.createIndex(conn, null, rowIdCols, null,
					null, false, false, false);
		}
	}

	private void createDistinctIndex(Connection2 conn) {
		int[] allCols = new int[columnCount];
		ArrayUtil.fillSequence(allCols);

		distinctIndex = this.tempTable.createIndex(conn, null, allCols,
				null, null, false, false, false);

		this.tempTable.distinctIndex = distinctIndex;
	}

	/**
	 * Builds the data types of all columns of the result row.
	 */
	private void buildColumnTypes() {
		columnTypes = new SqlDataType[rowWidth];

		for (int i = 0; i < columnCount; i++) {
			Expression e = columns[i];
			columnTypes[i] = e.getDataType();
		}

		for (int i = columnCount; i < groupBase; i++) {
			if (i == columnCount) {
				columnTypes[i] = SqlDataType.ROW_ID_TYPE;
			} else {
				columnTypes[i] = SqlDataType.ROW_POSITION_TYPE;
			}
		}

		for (int i = groupBase; i < rowWidth; i++) {
			Expression e = columns[i];

			SqlDataType at = e.getDataType();
			// A non-null expression collation that differs from the type's own gives a type with
			// that collation.
			if (at.getCollation() != e.collation && e.collation != null) {
				at = SqlDataType.withCollation(at,
						(Collation) e.collation);
			}

			columnTypes[i] = at;
		}
	}

	/**
	 * Builds the table holding the result rows.
	 */
	@Override
	void buildTempTable(Connection2 conn) {
		NameRegistry.QualifiedName schemaName = conn.database.nameManager.newSubqueryTableName();

		int tableType = queryKind == 21 ? 2 : 9;

		RowMap columnSet = new RowMap();
		for (int i = 0; i < this.columnCount; i++) {
			Expression e = columns[i];

			NameRegistry.SimpleName column = e.getSimpleName();
			String name = column.name;

			NameRegistry.QualifiedName uniqueName = conn.database.nameManager.newColumnName(schemaName,
					column);

			if (!this.uniqueNames[i]) {
				name = NameRegistry.defaultColumnLabel(i);
			}

			columnSet.add(name, new ColumnDef(uniqueName, e.dataType, true, false,
					null));
		}

		try {
			this.tempTable = new TempTable(conn.database, schemaName,
					tableType, this.columnTypes, columnSet,
					SqlValueMapper.DEFAULT);
		} catch (Exception e) {
			// Checked exceptions from the table constructor are wrapped in a RuntimeException.
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}

			throw new RuntimeException(e);
		}
	}

	/**
	 * Renders the select columns, range tables with their join kinds, GROUP BY, HAVING, ORDER BY
	 * items and the left node of the limit; WHERE and join conditions are not included.
	 */
	public String toSql() {
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT").append(' ');
		int count = this.columnCount;
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(columns[i].toSql());
		}
		sb.append("FROM");
		int length = this.rangeVariables.length;
		for (int i = 0; i < length; i++) {
			BaseNode rv = this.rangeVariables[i];
			if (i > 0) {
				if (rv.isLeftJoin && rv.isRightJoin) {
					sb.append("FULL").append(' ');
				} else if (rv.isLeftJoin) {
					sb.append("LEFT").append(' ');
				} else if (rv.isRightJoin) {
					sb.append("RIGHT").append(' ');
				}
				sb.append("JOIN").append(' ');
			}
			sb.append(rv.getTable().getName().statementName);
		}
		if (this.isGrouped) {
			sb.append(' ').append("GROUP").append(' ').append("BY");
			int l = this.columnCount + this.groupCount;
			for (int i = this.columnCount; i < l; i++) {
				sb.append(columns[i].toSql());
				if (i < l - 1) {
					sb.append(',');
				}
			}
		}
		if (this.havingCondition != null) {
			sb.append(' ').append("HAVING").append(' ');
			sb.append(this.havingCondition.toSql());
		}
		if (this.orderSpec.hasOrder()) {
			int l = this.orderStart + this.orderSpec.getOrderCount();
			sb.append(' ').append("ORDER").append("BY").append(' ');
			for (int i = this.orderStart; i < l; i++) {
				sb.append(columns[i].toSql());
				if (i < l - 1) {
					sb.append(',');
				}
			}
		}
		if (this.orderSpec.hasLimit()) {
			sb.append(this.orderSpec.limit.getLeftNode().toSql());
		}
		return sb.toString();
	}

	@Override
	public ResultMetadata getResultMeta() {
		return resultMeta;
	}

	@Override
	public String describe(Connection2 conn, int indent) {
		StringBuffer spaces = new StringBuffer(indent);
		for (int ix = 0; ix < indent; ix++) {
			spaces.append(' ');
		}

		StringBuffer sb = new StringBuffer();
		sb.append(spaces).append("isDistinctSelect=[").append(isDistinctSelect)
				.append("]\n");
		sb.append(spaces).append("isGrouped=[").append(isGrouped).append("]\n");
		sb.append(spaces).append("isAggregated=[").append(isAggregated)
				.append("]\n");

		sb.append(spaces).append("columns=[");
		for (int i = 0; i < columnCount; i++) {
			int index = i;
			// Type-5 columns are described through the slot at their columnIndex.
			if (columns[i].getType() == 5) {
				index = columns[i].columnIndex;
			}

			sb.append(spaces);
			String expr = columns[index].describe(conn, 2);
			// The last character of each column description is dropped before the nullability
			// marker is added.
			sb.append(expr.substring(0, expr.length() - 1));
			if (resultMeta.columns[i].getNullability() == 0) {
				sb.append(" not nullable\n");
			} else {
				sb.append(" nullable\n");
			}
		}
		sb.append("\n");
		sb.append(spaces).append("]\n");

		for (int i = 0; i < rangeVariables.length; i++) {
			sb.append(spaces).append("[");
			sb.append("range variable ").append(i + 1).append("\n");
			sb.append(rangeVariables[i].describe(conn, indent + 2));
			sb.append(spaces).append("]");
		}
		sb.append(spaces).append("]\n");

		if (isGrouped) {
			sb.append(spaces).append("groupColumns=[");
			for (int i = this.groupBase; i < this.groupBase + groupCount; i++) {
				int index = i;
				if (columns[i].getType() == 5) {
					index = columns[i].columnIndex;
				}
				sb.append(columns[index].describe(conn, indent));
			}
			sb.append(spaces).append("]\n");
		}

		if (havingCondition != null) {
			String expr = havingCondition.describe(conn, indent);
			sb.append(spaces).append("havingCondition=[").append(expr)
					.append("]\n");
		}

		if (orderSpec.hasOrder()) {
			sb.append(spaces).append("order by=[\n");
			for (int i = 0; i < orderSpec.items.size(); i++) {
				sb.append(spaces).append(
						((Expression) orderSpec.items.get(i))
								.describe(conn, indent));
			}
			if (orderSpec.index != null) {
				sb.append(spaces).append("uses index");
			}
			sb.append(spaces).append("]\n");
		}

		if (orderSpec.hasLimit()) {
			if (orderSpec.limit.getLeftNode() != null) {
				sb.append(spaces).append("offset=[")
						.append(orderSpec.limit.getLeftNode()
								.describe(conn, spaces.length())).append("]\n");
			}
			if (orderSpec.limit.getRightNode() != null) {
				sb.append(spaces).append("limit=[")
						.append(orderSpec.limit.getRightNode().describe(conn, spaces.length()))
						.append("]\n");
			}
		}
		return sb.toString();
	}

	/**
	 * A limit, aggregation, grouping or DISTINCT stops rewriting; more than one range also stops
	 * caching.
	 */
	void updateFlags() {
		hasLimit |= orderSpec.hasLimit();

		if (hasLimit) {
			canRewrite = false;
		}

		if (isAggregated) {
			canRewrite = false;
		}

		if (isGrouped || isDistinctSelect) {
			canRewrite = false;
		}

		if (rangeVariables.length != 1) {
			cacheable = false;
			canRewrite = false;
		}
	}

	/**
	 * Checks whether a plain single range query can read its rows through
	 * the nested table of the range and maps the select columns to its
	 * sort indexes.
	 */
	private void tryGroupPushdown() {
		if (!groupPushdown) {
			return;
		}

		groupPushdown = false;

		if (isGrouped || isDistinctSelect
				|| isAggregated) {
			return;
		}

		if (!cacheable) {
			return;
		}

		if (!rewritable) {
			return;
		}

		if (orderSpec.hasLimit()
				|| orderSpec.hasOrder()) {
			return;
		}

		QueryPlan indexedSrc = rangeVariables[0].getTable();
		QueryPlan nestedSrc = indexedSrc.getNestedTable();
		if (nestedSrc == null) {
			return;
		}

		this.sortPushdown = indexedSrc.isSortPushdownSupported();
		this.groupPushdown = indexedSrc.isGroupPushdownSupported();

		if (!this.sortPushdown && !this.groupPushdown) {
			return;
		}

		ColumnIndexMap indexColMap = new ColumnIndexMap();

		int[] keyIndexes = indexedSrc.getSortIndexes();
		int[] map = new int[this.columnCount];

		// A WHERE condition that refers to the source or its nested table stops both pushdowns.
		if (this.whereCondition != null) {
			scratchSet.clear();
			collectReferences(scratchSet,
					this.whereCondition);

			if (scratchSet.contains(indexedSrc.getName())
					|| scratchSet.contains(nestedSrc.getName())) {
				this.groupPushdown = false;
				this.sortPushdown = false;
				return;
			}
		}

		for (int i = 0; i < this.columnCount; i++) {
			Expression e = columns[i];

			// Type-2 columns are counted by name, 0 for the first and 1 for a repeat; other
			// columns that refer to the source stop both pushdowns.
			if (e.getType() == 2) {
				String name = e.getColumn().getName().name;

				// A column selected more than once is counted as repeated.
				if (indexColMap.containsKey(name)) {
					indexColMap.put(name, 1);
				} else {
					indexColMap.put(name, 0);
				}
			} else {
				scratchSet.clear();
				collectReferences(scratchSet, e);

				if (scratchSet.contains(indexedSrc.getName())) {
					this.groupPushdown = false;
					this.sortPushdown = false;
					return;
				}
			}
		}

		this.groupPushdown = false;
		// Only a unique-named type-2 column selected once maps to a sort index; any other column
		// maps to -1 and turns off sort pushdown, and group pushdown stays on if any column maps.
		for (int i = 0; i < this.columnCount; i++) {
			if (this.uniqueNames[i]) {
				Expression e = this.columns[i];
				if (e.getType() == 2) {
					String name = e.getColumn().getName().name;

					if (0 == indexColMap.get(name)) {
						map[i] = keyIndexes[indexedSrc.findColumnIndex(name)];
						if (map[i] != -1) {
							this.groupPushdown = true;
						}

						continue;
					}
				}
			}

			map[i] = -1;
			this.sortPushdown = false;
		}

		// Sort pushdown also needs each nested column not covered by the map to be nullable,
		// defaulted, identity or generated.
		if (this.sortPushdown) {
			boolean[] nullMask = nestedSrc.getColumnCheckList(map);

			for (int i = 0; i < nullMask.length; i++) {
				if (!nullMask[i]) {
					ColumnDef column = nestedSrc.getColumn(i);
					if (column.isNullable()) {
						continue;
					} else if (column.hasDefault()) {
						continue;
					} else if (column.isIdentity()) {
						continue;
					} else if (column.isGenerated()) {
						continue;
					}

					this.sortPushdown = false;
					break;
				}
			}
		}

		if (!this.groupPushdown) {
			this.sortPushdown = false;
		}

		if (this.groupPushdown) {
			this.sortIndexes = map;
			this.indexedSource = nestedSrc;

			if (this.setOp != null) {
				return;
			}

			// Outside a set operation one hidden slot is added for the row id and another when the
			// nested source has none; with 3 columns and a row id, groupBase and rowWidth become
			// 4.
			this.groupBase++;
			if (!nestedSrc.hasRowId()) {
				this.groupBase++;
			}
			this.rowWidth = this.groupBase;
		}
	}

	/**
	 * Merges a mergeable subquery of the first range into this query and sets
	 * the residual condition for the set operation.
	 */
	void resolveSubqueryLinks() {
		BaseNode r = rangeVariables[0];
		QueryPlan h = r.getTable();

		Expression constants = whereCondition;

		QueryNode sub = h.getQueryExpression();
		if (cacheable && sub != null && sub.canRewrite) {
			QuerySpecification qs = sub.getMainSelect();
			rangeVariables[0] = qs.rangeVariables[0];

			rangeVariables[0].clearConditions();

			for (int i = 0; i < extendedEnd; i++) {
				Expression e = columns[i];
				columns[i] = e.replaceColumns(r, qs.columns);
			}

			if (constants != null) {
				constants = constants.replaceColumns(r, qs.columns);
			}

			Expression generated = qs.whereCondition;
			residualCondition = qs.residualCondition;

			this.whereCondition = ConjunctionExpression.and(generated,
					constants);
		}

		// Set operation kinds 1 and 2 need group pushdown (error 5537); kind 1 keeps only the
		// outer WHERE as residual, kind 2 the combined one.
		if (this.setOp != null) {
			switch (this.setOp.getKind()) {
			case 1:
				if (!this.groupPushdown) {
					throw ErrorFactory.create(5537);
				}

				this.residualCondition = constants;
				break;

			case 2:
				if (!this.groupPushdown) {
					throw ErrorFactory.create(5537);
				}

				this.residualCondition = this.whereCondition;
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Collects the tables referenced by the expression into the name list.
	 */
	static void collectReferences(NameList names, Expression e) {
		e.collectAllExpressions(names, Expression.SUBQUERY_EXPRESSION_SET, Expression.EMPTY_EXPRESSION_SET);

		int colCount = names.size();
		for (int i = 0; i < colCount; i++) {
			Expression column = (Expression) names.get(i);
			column.collectTables((AddableCollection) names);
		}
	}

	@Override
	public NameList collectTouched() {
		NameList touches = null;

		for (int i = 0; i < extendedEnd; i++) {
			touches = columns[i].collectSubqueries(touches);
		}

		if (whereCondition != null) {
			touches = whereCondition.collectSubqueries(touches);
		}

		if (havingCondition != null) {
			touches = havingCondition.collectSubqueries(touches);
		}

		BaseNode[] ranges = this.rangeVariables;
		for (BaseNode r : ranges) {
			touches = NameList.union(touches,
					r.collectTouched());
		}

		return touches;
	}

	@Override
	public QueryPlan getNestedTable() {
		return indexedSource;
	}

	public NameList filterDependencies(NameList internalDeps) {
		return internalDeps;
	}

	/**
	 * Collects the column references of the query that belong neither to its
	 * own ranges nor to the internal dependencies.
	 */
	public NameList subtractDependencies(NameList dependencies,
			NameList internalDeps) {
		NameList joined = collectColumnsBy(dependencies,
				Expression.COLUMN_EXPRESSION_SET, Expression.SUBQUERY_AGGREGATE_SET);

		if (joined == null) {
			return null;
		}

		for (int i = joined.size() - 1; i >= 0; i--) {
			Expression e = (Expression) joined.get(i);

			if (ArrayUtil.find(rangeVariables,
					e.getRangeVariable()) >= 0) {
				joined.remove(i);
			} else if (internalDeps.contains(e)) {
				joined.remove(i);
			}
		}

		if (joined.isEmpty()) {
			joined = null;
		}

		return joined;
	}

	@Override
	public NameList collectColumnsBy(NameList columnSet,
			TypeSet include, TypeSet exclude) {
		for (int i = 0; i < this.computedEnd; i++) {
			columnSet = columns[i].collectAllExpressions(columnSet, include, exclude);
		}

		if (whereCondition != null) {
			columnSet = whereCondition.collectAllExpressions(columnSet, include, exclude);
		}

		if (havingCondition != null) {
			columnSet = havingCondition.collectAllExpressions(columnSet, include, exclude);
		}

		BaseNode[] ranges = this.rangeVariables;
		for (BaseNode r : ranges) {
			r.collectColumnsBy(columnSet, include, exclude);
		}

		return columnSet;
	}

	@Override
	public void collectTables(AddableCollection tableSet) {
		for (int i = 0; i < this.computedEnd; i++) {
			columns[i].collectTables(tableSet);
		}

		if (whereCondition != null) {
			whereCondition.collectTables(tableSet);
		}

		if (havingCondition != null) {
			havingCondition.collectTables(tableSet);
		}

		BaseNode[] ranges = this.rangeVariables;
		for (BaseNode r : ranges) {
			tableSet.add(r.getTable().getName());
		}
	}

	@Override
	public void replaceColumns(BaseNode xform, Expression[] columns) {
		for (int i = 0; i < this.computedEnd; i++) {
			this.columns[i] = this.columns[i].replaceColumns(xform,
					columns);
		}

		if (this.whereCondition != null) {
			this.whereCondition = this.whereCondition.replaceColumns(xform,
					columns);
		}

		if (this.havingCondition != null) {
			this.havingCondition = this.havingCondition.replaceColumns(xform,
					columns);
		}

		BaseNode[] ranges = this.rangeVariables;
		for (BaseNode r : ranges) {
			r.replaceColumns(xform, columns);
		}
	}

	@Override
	public void remapRanges(BaseNode[] from, BaseNode[] to) {
		for (int i = 0; i < this.computedEnd; i++) {
			this.columns[i].remapRanges(from, to);
		}

		if (this.whereCondition != null) {
			this.whereCondition.remapRanges(from, to);
		}

		if (this.havingCondition != null) {
			this.havingCondition.remapRanges(from, to);
		}

		BaseNode[] ranges = this.rangeVariables;
		for (BaseNode r : ranges) {
			r.remapRanges(from, to);
		}
	}

	@Override
	public void markFinal() {
		setKindSelect();

		this.bindParentColumns = true;
		this.rewritable = true;
	}

	@Override
	void setKindSelect() {
		queryKind = 23;
	}

	@Override
	public boolean isSingleColumn() {
		return columnCount == 1;
	}

	@Override
	public String[] getColumnNames() {
		String[] names = new String[columnCount];
		for (int i = 0; i < columnCount; i++) {
			names[i] = columns[i].getAlias();
		}

		return names;
	}

	@Override
	public SqlDataType[] getColumnTypes() {
		if (columnTypes.length == columnCount) {
			return columnTypes;
		}

		SqlDataType[] out = new SqlDataType[columnCount];
		ArrayUtil.copyArray(columnTypes, out, out.length);
		return out;
	}

	@Override
	public int getColumnCount() {
		return columnCount;
	}

	@Override
	public int[] getSortIndexes() {
		return sortIndexes;
	}

	@Override
	public Expression getWhere() {
		return whereCondition;
	}

	/**
	 * Adds the names of the ordinary tables of the ranges to the set.
	 */
	@Override
	void collectBaseTables(NameList set) {
		BaseNode[] ranges = this.rangeVariables;
		for (BaseNode r : ranges) {
			QueryPlan table = r.rangeTable;
			NameRegistry.QualifiedName name = table.getName();

			if (!table.isTemp() && !table.isView() && !table.isSystemTable()
					&& name.schema != SchemaObjectType.SYSTEM_SCHEMA) {
				set.add(name);
			}
		}
	}

	@Override
	boolean isEquivalent(QueryNode stmt) {
		if (!(stmt instanceof QuerySpecification)) {
			return false;
		}

		QuerySpecification qs = (QuerySpecification) stmt;
		if (!Expression.arraysEqual(this.columns, qs.columns)) {
			return false;
		}

		if (!Expression.nullSafeEquals(this.whereCondition, qs.whereCondition)) {
			return false;
		}

		if (this.rangeVariables.length != qs.rangeVariables.length) {
			return false;
		}

		for (int j = 0; j < this.rangeVariables.length; j++) {
			if (this.rangeVariables[j].getTable() != qs.rangeVariables[j]
					.getTable()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns null once layoutColumns has run.
	 */
	public RowList getSelectList() {
		return selectList;
	}
}
