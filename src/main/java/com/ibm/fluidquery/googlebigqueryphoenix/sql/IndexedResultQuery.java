package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import com.ibm.fluidquery.googlebigqueryphoenix.api.io.Batch;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.ResultFailure;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.TableMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.NavigatorArgs;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.RowCursor;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.RowCursor2;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.Result;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.SqlDataType;

import java.util.Arrays;

/**
 * Query over a table source that collects (key, row) pairs for every input
 * row and applies them to the target table as a single {@link Batch}.
 */
public class IndexedResultQuery extends BaseQuery {

    private final TableSource source;
    private final TableMetadata table;
    private final ColumnMetadata[] keyColumns;
    private final boolean indexed;
    // Side of the filter comparison that supplies the key value on the fast path.
    private Expression aggregateMetric;
    
    /**
     * Only a table-source plan gets IndexedResultQuery; the constructor casts the plan to
     * TableSource, so this check is what keeps that cast valid.
     */
    static BaseQuery create(Connection2 session, Expression[] groupBy, QueryPlan plan, BaseNode pagingPlan, BaseNode[] children, int[] columnIndexes, Expression[] expressions, boolean[] checks, ExecContext.ExecParams params) {
        BaseQuery query = null;
        if (plan.isTableSource()) {
            query = new IndexedResultQuery(session, groupBy, plan, pagingPlan, children, columnIndexes, expressions, checks, params);
        } else {
            // continue with base behavior
            query = new BaseQuery(session, groupBy, plan, pagingPlan, children, columnIndexes, expressions, checks, params);
        }
        return query;
    }
    
    IndexedResultQuery(Connection2 sessionProxy, Expression[] groupBy, QueryPlan plan, BaseNode pagingPlan, BaseNode[] children, int[] columnIndexes, Expression[] expressions, boolean[] checks, ExecContext.ExecParams params) {
        super(sessionProxy, groupBy, plan, pagingPlan, children, columnIndexes, expressions, checks, params);
        this.source = (TableSource) plan;
        this.table = this.source.getTableMetadata();
        this.keyColumns = table.getKeyColumns();
        
        // The indexed flag is read once, here; later changes to the table state are not seen by
        // this query.
        this.indexed = sessionProxy.getTableState(this.table).isIndexed();
    }
    
    @Override
    int resolveRows(Connection2 sessionProxy, QueryPlan plan, NavigatorArgs args, RowCursor cursor) {
        return this.source.resolveRows(sessionProxy, args, cursor, columnIndexes);
    }
    
    @Override
    public boolean isIndexed() {
        return this.indexed;
    }
    
    /*
     * Returns true when each input row yields exactly one (key, row) pair:
     *   - the target table has exactly one key column,
     *   - there is a single child scan whose filter is a binary expression
     *     with an operand of type 2 on one side and type 8 on the other,
     *   - the type-2 operand has a simple result type,
     *   - every value expression is of type 8 or 1.
     */
    private boolean canUseFastPath() {
        if (this.keyColumns.length != 1) {
            return false;
        }
        if (children.length != 1) {
            return false;
        }
        // This cast assumes the single child is always a ScanNode.
        ScanNode scan = (ScanNode) children[0];
        if (scan.filter == null) {
            return false;
        }
        Expression filter = scan.filter;
        if (!filter.isBinary) {
            return false;
        }
        Expression other;
        // This assigns aggregateMetric as a side effect, even on paths that later return false.
        // When the left side is not type 2, the right side is taken and its type is checked below.
        if (filter.getLeft().opType == 2) {
            this.aggregateMetric = filter.getLeft();
            other = filter.getRight();
        } else {
            this.aggregateMetric = filter.getRight();
            other = filter.getLeft();
        }
        if (other.opType != 8 || this.aggregateMetric.opType != 2) {
            return false;
        }
        if (!this.aggregateMetric.getResultType().isSimple()) {
            return false;
        }
        // Indexes expressions by the length of columnIndexes, so expressions must be at least that
        // long.
        for (int i = 0; i < columnIndexes.length; i++) {
            Expression e = expressions[i];
            if (e.opType != 8 && e.opType != 1) {
                return false;
            }
        }
        return true;
    }

    public Result execute(Connection2 session, RowCursor cursor) {
        // The path is chosen once per execute, before any row is read, and applies to every row.
        boolean fastPath = canUseFastPath();
        java.util.ArrayList<Object[]> all_keys = new java.util.ArrayList<Object[]>();
        java.util.ArrayList<Object[]> values = new java.util.ArrayList<Object[]>();
        // Holds one count slot per source row. This assumes cursor.size() equals the number of
        // rows that hasNext yields.
        int[] retVals = new int[cursor.size()];
        // Build the columns array for the Batch instance from the table metadata
        ColumnMetadata[] cols = this.source.getColumns(columnIndexes);
        int ptr = 0;
        while (cursor.hasNext()) {
            Object[] row = cursor.nextRow();
            // The row is bound before evaluation so that value expressions and the child scan see
            // the current source row.
            session.execState.bindRow(row);
            if (fastPath) {
                // one key and one row per source row
                collectOne(session, row, all_keys, values);
                retVals[ptr++] = 1;
            } else {
                // evaluates the underlying plan with the source row bound,
                // collecting every projected row.
                retVals[ptr++] = collectRows(session, all_keys, values);
            }
        }
        // all_keys and values stay parallel: entry i of each belongs to the same pair, and i is
        // the sequence index the batch reports back.
        int execCount = all_keys.size();
        // The batch is created even when there are no pairs, because buildResult reads it. It is
        // only applied when there is something to apply.
        Batch b = new Batch(3, this.table, cols, null, null, execCount);
        if (execCount > 0) {
            for (int i = 0; i < execCount; i++) {
                // apply the row at i to the batch.
                b.addKeyedRow(all_keys.get(i), values.get(i));
            }
            // now send the Batch to the target table source object for processing.
            this.source.applyBatch(session, b);
        }
        
        // Now we build the final response
        return buildResult(retVals, b);
    }

    /**
     * Runs the scan over {@code children} with the current source row bound,
     * and emits a (key, row) entry for every row produced. Returns the
     * number of pairs emitted for this source row.
     */
    private int collectRows(Connection2 session, java.util.ArrayList<Object[]> all_keys, java.util.ArrayList<Object[]> values) {
        SqlDataType[] types = ColumnTypesHolder.getTypes();
        int emitted = 0;
        RowCursor2 cur = BaseNode.openCursor(session, children);
        // Resets per source row, then increments once per emitted row, giving 1, 2, 3, and so on.
        session.execState.rowNumber = 1;
        while (cur.next()) {
            // Checked once per produced row, so long child scans can be interrupted.
            session.sessionData.checkInterrupt();
            Object[] input_row = cur.getCurrentRow().getData();
            // Convert the row
            Object[] converted = convertRow(session, projection, ColumnTypesHolder, columnIndexes, expressions, types, input_row);
            // Retain key data for this row
            Object[] keys = new Object[keyColumns.length];
            for (int i = 0; i < keyColumns.length; i++) {
                // Keys come from the raw input row by key column position, not from the converted
                // row.
                keys[i] = input_row[keyColumns[i].getPosition()];
            }
            all_keys.add(keys);
            values.add(converted);
            session.execState.rowNumber++;
            emitted++;
        }
        cur.release();
        return emitted;
    }

    void collectOne(Connection2 session, Object[] anchor, java.util.ArrayList<Object[]> all_keys, java.util.ArrayList<Object[]> row_set) {
        SqlDataType[] types = ColumnTypesHolder.getTypes();
        Object[] row = ColumnTypesHolder.createRow(session);
        Object[] key_values = new Object[1];
        // Get the key column of the target table
        int col_id = this.source.keyColumns[0];
        // The key value is the last element of the source row
        Object v = anchor[anchor.length - 1];
        // and convert this to our type and save it.
        v = types[col_id].convert(session, v, this.aggregateMetric.dataType);
        // The key is stored both in the output row and as the pair's only key value.
        row[col_id] = v;
        // there is only one key value to consider
        key_values[0] = v;
        // Other than that we compute the additional values
        for (int i = 0; i < columnIndexes.length; i++) {
            Expression e = expressions[i];
            int col = columnIndexes[i];
            Object value = Expression.getValue(e, session);
            value = types[col].convert(session, value, e.dataType);
            row[col] = value;
        }
        all_keys.add(key_values);
        row_set.add(row);
    }

    static Result buildResult(int[] retVals, Batch b) {
        Result result;
        Result fail = null;
        // Copy the result counts, since we manipulate the values
        int[] counts = Arrays.copyOf(retVals, retVals.length);
        int ecnt = b.getSubResultCount();
        for (int i = 0; i < ecnt; i++) {
            ResultFailure erm = b.getSubResult(i);
            int seq_id = erm.getRowIndex();
            int rix = findIndexFor(retVals, seq_id);
            // A sub-result with this status only lowers its owning row's count by one. Any other
            // status sets the row to -3 and adds a failure.
            if (erm.getStatusCode() == 9564) {
                // decrement the count of the owning input row by one.
                counts[rix]--;
            } else {
                // mark as an error.
                counts[rix] = -3;
                // and capture the failure.
                String msg = erm.getMessage();
                int code = erm.getErrorCode();
                ProtocolException pe = new ProtocolException(null, msg, code, rix);
                Result erx = Result.newErrorResult(pe);
                // The first failure becomes the head and later ones are chained in batch order;
                // fail stays null when there is none.
                if (fail == null) {
                    fail = erx;
                } else {
                    fail.addChainedResult(erx);
                }
            }
        }
        result = Result.newUpdateCountResult(counts, null, fail);
        return result;
    }

    // Returns the correct result index, taking into account variable number of results
    // from multiple statements in the batch.
    static int findIndexFor(int retVals[], int sub_index) {
        // The counts form consecutive ranges. For retVals {2,0,3}, sub indexes 0 and 1 map to 0
        // and indexes 2 to 4 map to 2. Row 1 owns nothing, and index 5 or above throws.
        int seen_cnt = 0;
        for (int i = 0; i < retVals.length; i++) {
            seen_cnt += retVals[i];
            if (sub_index < seen_cnt) {
                // found the entry whose range contains sub_index
                return i;
            }
        }
        throw new IndexOutOfBoundsException();
    }
}
