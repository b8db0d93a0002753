/*
 * Keeps a table's columns in an ordered list that subclasses fill; both count methods report its
 * size, and getColumn reads by zero-based position.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * A table: its columns in order.
 */
public abstract class TableDefinition extends QueryPlan
{
    protected final List<ColumnDef> columns = new ArrayList<ColumnDef>();

    public int getColumnCount() {
        return columns.size();
    }

    @Override
    public int columnCount() {
        return columns.size();
    }

    @Override
    public ColumnDef getColumn(int i) {
        return columns.get(i);
    }
}
