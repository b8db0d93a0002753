package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import com.ibm.fluidquery.googlebigqueryphoenix.api.io.BaseAdapter;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.ExecutionHandle;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.RowCursor;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.RowCursor2;

/**
 * Reads the rows of a table of the service through an adapter: the rows of a statement the
 * adapter ran, from the page its handle holds on. Each row read is bound to the result's column
 * types; columns left out of the population read as null.
 */
public class RowSearcher
{
    private final TableDefinition table;
    private final Expression condition;
    private final int[] order;
    private final BindingFactory.Binding[] bindings;
    private final Sources.Source source;
    private boolean[] population;

    /**
     * @param table the table
     * @param condition a condition the rows must meet, or null
     * @param order the columns by which the rows come, or null for the order they are read
     * @param bindings for each column the binding of its values
     * @param source the session the rows are read for
     */
    public RowSearcher(TableDefinition table, Expression condition, int[] order, BindingFactory.Binding[] bindings,
            Sources.Source source) {
        this.table = table;
        this.condition = condition;
        this.order = order;
        this.bindings = bindings;
        this.source = source;
    }

    /** Which columns to read. */
    public void setPopulation(boolean[] population) {
        // Open cursors read this field on every row, so a later call changes the columns of rows
        // read after it, even in cursors already open.
        this.population = population;
    }

    /** A cursor over the rows the adapter reads for the handle. */
    public RowCursor open(BaseAdapter adapter, ExecutionHandle handle) {
        // Each call builds its own scan, so cursors opened from one searcher do not share a
        // position.
        ScanNode scan = new ScanNode(table, null, null, null, null);
        if (condition != null) {
            scan.addCriterion(condition);
        }
        if (order != null) {
            scan.sortColumns = order;
        }
        final RowCursor2 scanned = scan.openCursorWith(adapter, handle);
        // The session's cursor list holds the scan as well, so it can be closed from there and not
        // only through the returned cursor.
        source.session.cursors.register(scanned);
        return new RowCursor() {
            private Object[] current;

            @Override
            public boolean next() {
                // At the end the current row is dropped, so getRow returns null rather than the
                // last row.
                if (!scanned.next()) {
                    current = null;
                    return false;
                }
                Object[] read = scanned.getRow();
                // A new array for each row, so a row handed out earlier is not overwritten by the
                // next. Its length follows the bindings, so the scanned row needs at least as many
                // values.
                current = new Object[bindings.length];
                for (int i = 0; i < current.length; i++) {
                    // A null population reads every column; otherwise it needs an entry for each
                    // binding, and skipped columns stay null.
                    if (population == null || population[i]) {
                        current[i] = bindings[i].bind(read[i]);
                    }
                }
                size++;
                return true;
            }

            @Override
            public boolean hasNext() {
                // Asks the scan only; no row is read or bound, and getRow is unchanged.
                return scanned.hasNext();
            }

            @Override
            public Object[] getRow() {
                return current;
            }

            @Override
            public Object[] nextRow() {
                return next() ? current : null;
            }

            @Override
            public void reset() {
                // Rewinds the scan, but getRow keeps the old row until next is called.
                scanned.reset();
            }

            @Override
            public void close() {
                scanned.close();
            }
        };
    }
}
