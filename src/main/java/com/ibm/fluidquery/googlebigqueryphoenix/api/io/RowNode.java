package com.ibm.fluidquery.googlebigqueryphoenix.api.io;

/**
 * A row of a joined table together with the rows of the tables joined below it.
 */
public interface RowNode extends ResultRow {

    /**
     * @return the row of the joined child table at the index, or null when it has none
     */
    RowNode child(int index);
}
