package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.lib.HashSet;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.lib.NameList;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.lib.RowList;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.IndexCursor;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.RowCursor2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A scan of a statement: it reads the rows of its source, names its columns by their aliases,
 * and keeps the conditions on its rows: the ranges of index conditions, the residual conditions
 * and the criterion the statement puts on it. Tables joined to it are its children.
 */
public abstract class BaseNode
{
    /**
     * One counter is shared by all nodes, so each node gets a distinct id, which its cursors
     * report as their cursor id.
     */
    private static final AtomicInteger IDS = new AtomicInteger();

    /** The rows the scan reads. */
    public QueryPlan source;
    public final int nodeId = IDS.incrementAndGet();
    /** The aliases of the source's columns, or null to use their names. */
    public NameList aliases;
    /** The row of nulls a cursor shows before its first row. */
    public Object[] defaultRow;
    /** The row a cursor of the scan is on, for conditions on its columns. */
    Object[] currentRow;
    /** The key values the rows read must have, or null for all rows. */
    public Object[] bounds;
    /** The index conditions, ORed; the first one holds the condition every row must meet. */
    public IndexRange[] ranges;
    /** The conditions no index serves, ORed. */
    public IndexRange[] residuals;
    /** Whether the scan has no lower or no upper bound. */
    public boolean startOpen;
    public boolean endOpen;
    /** For each column whether it is part of a key the statement joins on. */
    public boolean[] keyed;

    final Storage.StorageRef basis;
    final Storage.StorageRef[] filters;
    final Execution.ExecParams execParams;
    private Expression criterion;
    private final List<BaseNode> children = new ArrayList<BaseNode>();
    private BaseNode[] valueNodes;
    private BaseNode[] predicateNodes;
    private Attribute distance;
    private Attribute[] vector;
    private boolean strict;
    private boolean optimize;
    private int batchSize;
    private boolean outer;

    /**
     * @param source the rows to read
     * @param basis the store the scan reads, or null for the source's own
     * @param aliases the aliases of the columns, or null
     * @param filters the stores whose rows filter the scan, or null
     * @param execParams how the statement runs, or null for the defaults
     */
    protected BaseNode(QueryPlan source, Storage.StorageRef basis, NameList aliases, Storage.StorageRef[] filters,
            Execution.ExecParams execParams) {
        this.source = source;
        this.basis = basis;
        this.aliases = aliases;
        this.filters = filters;
        // A null execParams is replaced by a fresh default, so the field is never null.
        this.execParams = execParams == null ? new Execution.ExecParams() : execParams;
        int width = source.columnCount();
        this.keyed = new boolean[width];
        this.defaultRow = new Object[width];
        // Each array starts with one range. addCriterion adds to ranges[0], and StoreCursor
        // filters its rows on that range's otherCondition.
        this.ranges = new IndexRange[] {new IndexRange(this, false)};
        this.residuals = new IndexRange[] {new IndexRange(this, false)};
    }

    /** Makes the next cursor read the rows again. */
    void invalidateScan() {
    }

    /** Whether the rows read stay available for a second pass. */
    boolean retainsRows() {
        // Rows stay available only when the source has a store.
        return source.store != null;
    }

    boolean supportsRewind() {
        return retainsRows();
    }

    /** Whether the scan's conditions can go to the service. */
    boolean isPushable() {
        return false;
    }

    /** Called when the statement has read the scan's rows. */
    public void onFinish() {
        currentRow = null;
    }

    /** Called when the statement starts reading the scan's rows. */
    public void onOpen() {
        invalidateScan();
    }

    public void configure(boolean strict, boolean optimize) {
        this.strict = strict;
        this.optimize = optimize;
    }

    public void bindColumns(NameList aliases) {
        this.aliases = aliases;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    /** Makes the row of nulls a cursor shows before its first row. */
    public void prepareOutput() {
        this.defaultRow = new Object[source.columnCount()];
    }

    /** Puts a condition of the statement on the scan, if the alias names it. */
    public void putCriterion(String tableAlias, Expression condition) {
        // A null alias puts the condition on every scan it is offered to; otherwise the alias must
        // equal getTableName, the source's toString.
        if (tableAlias == null || tableAlias.equals(getTableName())) {
            addCriterion(condition);
        }
    }

    public void addCriterion(Expression condition) {
        // Each call ANDs the condition onto the earlier ones and also adds it to ranges[0].
        this.criterion = ConjunctionExpression.and(this.criterion, condition);
        this.ranges[0].addCondition(condition);
    }

    public Expression currentCriterion() {
        return criterion;
    }

    /**
     * Only the criterion, the current row and the ranges are reset; residuals, aliases and
     * children are kept.
     */
    public void clearState() {
        criterion = null;
        currentRow = null;
        ranges = new IndexRange[] {new IndexRange(this, false)};
    }

    /** A reference to the named column, or null. */
    public ColumnRef columnRef(String name) {
        for (int i = 0; i < source.columnCount(); i++) {
            // Names are matched by String.equals, so the match is case-sensitive, and the first
            // column with the name wins.
            if (columnName(null, i).equals(name)) {
                return new ColumnRef(this, i);
            }
        }
        return null;
    }

    public QueryPlan getTable() {
        return source;
    }

    /** Adds a reference to each of the scan's columns to the row. */
    public void collectRows(RowList rows) {
        // Appends at the end of the list without an alias filter, so names may repeat.
        addColumnRefs(rows, rows.size(), null);
    }

    /** Adds references to the columns whose names are not used yet; returns the next position. */
    public int addColumnRefs(RowList rows, int counter, HashSet usedAliases) {
        // The counter moves only for columns that are added. With columns a, b, c, usedAliases {b}
        // and counter 0, a goes to 0, c goes to 1, and 2 is returned.
        for (int i = 0; i < source.columnCount(); i++) {
            String name = columnName(null, i);
            if (usedAliases == null || !usedAliases.contains(name)) {
                rows.add(counter++, new ColumnRef(this, i));
            }
        }
        return counter;
    }

    /** Joins a scan to this one on the condition; an ordered set makes it an outer join. */
    public void attachChild(BaseNode child, Expression condition, HashSet ordered) {
        children.add(child);
        // Any non-null ordered set makes the child outer; the set's contents are never read.
        child.outer = ordered != null;
        if (condition != null) {
            // The join condition goes on the child, so it filters the child's rows, not this
            // scan's.
            child.addCriterion(condition);
        }
    }

    public void setChildren(BaseNode[] valueNodes, BaseNode[] predicateNodes) {
        this.valueNodes = valueNodes;
        this.predicateNodes = predicateNodes;
    }

    public void bindAttributes(Connection2 session, Attribute distance, Attribute[] vector) {
        this.distance = distance;
        this.vector = vector;
    }

    /** The name of a column: its alias, else its name. */
    public String columnName(Connection2 session, int i) {
        // An alias list shorter than the columns falls back to source names for the rest. With 1
        // alias over 3 columns, column 0 takes the alias and columns 1 and 2 take their names.
        return aliases != null && i < aliases.size() ? aliases.get(i) : source.getColumn(i).getName().text;
    }

    /** The columns the statement uses: all of them. */
    public boolean[] getUsedFlags() {
        boolean[] used = new boolean[source.columnCount()];
        Arrays.fill(used, true);
        return used;
    }

    /** Whether an outer join keeps a row of the parent that has no rows here. */
    public boolean shouldFetchEmpty() {
        return outer;
    }

    public String getTableName() {
        return source.toString();
    }

    /** A cursor over the rows of the source's store, in index order, that meet the conditions. */
    public RowCursor2 openCursor(Connection2 session) {
        return new StoreCursor(session, this);
    }

    /** Reads the rows of the source's store through its primary index. */
    static final class StoreCursor implements RowCursor2
    {
        private final Connection2 session;
        private final BaseNode owner;
        private IndexCursor rows;
        private Tuple current;
        private boolean filtering = true;

        StoreCursor(Connection2 session, BaseNode owner) {
            this.session = session;
            this.owner = owner;
        }

        @Override
        public boolean next() {
            // The lookup waits for the first next() and uses bounds as they are then, so bounds
            // set after the cursor is made still apply.
            if (rows == null) {
                rows = owner.source.getIndex().lookup(session, owner.source.store, owner.bounds);
            }
            while ((current = rows.nextTuple()) != null) {
                // currentRow is set before the condition is tested, because conditions read the
                // scan's columns through it.
                owner.currentRow = current.values;
                Expression condition = owner.ranges[0].otherCondition;
                // With filters disabled, every row within the bounds is returned.
                if (!filtering || condition == null || condition.isTrue(session)) {
                    return true;
                }
            }
            // Once the rows run out, current is null, so getRow falls back to defaultRow.
            owner.currentRow = null;
            return false;
        }

        @Override
        public Object[] getRow() {
            return current == null ? owner.defaultRow : current.values;
        }

        @Override
        public Tuple getTuple() {
            return current;
        }

        @Override
        public Object getValue(int column) {
            return getRow()[column];
        }

        @Override
        public void setRow(Object[] values) {
        }

        @Override
        public Tuple nextTuple() {
            return next() ? current : null;
        }

        @Override
        public Object[] nextRow() {
            return next() ? current.values : null;
        }

        @Override
        public boolean hasNext() {
            // Before the first next() this answers true without a lookup, so true does not promise
            // a row.
            return rows == null || rows.hasNext();
        }

        @Override
        public void prefetch() {
        }

        @Override
        public boolean project(boolean[] flags) {
            return false;
        }

        @Override
        public boolean isPending() {
            return rows == null;
        }

        @Override
        public long getRowId() {
            // The source id goes in the high 32 bits and the row number in the low bits. Source 2
            // and row 5 give 8589934597.
            return current == null ? 0 : ((long) owner.source.getId() << 32) + current.getRowNumber();
        }

        @Override
        public Object getRowIdObject() {
            return current == null ? null : Long.valueOf(getRowId());
        }

        @Override
        public void reset() {
            // The next call to next() repeats the index lookup from the start.
            rows = null;
            current = null;
        }

        @Override
        public int getCursorId() {
            return owner.nodeId;
        }

        @Override
        public void disableFilters() {
            filtering = false;
        }

        @Override
        public void close() {
            // rows is null when next() was never called, so there is nothing to close.
            if (rows != null) {
                rows.close();
            }
        }
    }
}
