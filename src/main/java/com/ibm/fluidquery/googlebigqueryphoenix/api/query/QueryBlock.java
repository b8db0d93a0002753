/*
 * Represents one table scan in a query, together with the tree of blocks joined below it and the
 * columns this block selects. Column positions across the tree form one flat numbering: a block's
 * own columns come first, then each child's whole subtree in child order, with widths summed by
 * countAllColumns. isColumnUpdatable, getColumnInfo and findColumnIndex walk that numbering by
 * subtracting or adding subtree widths. attachJoins builds the child list from a shared list of
 * join pairs. accept, traverse and collectTables then visit every scan node in the tree
 * depth-first.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.query;

import com.ibm.fluidquery.googlebigqueryphoenix.api.io.ResultRow;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.TableRelationship;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.TableMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.ColumnDef;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.JoinPair;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.ScanNode;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.Connection2;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.TableSource;

import java.util.ArrayList;

// QueryBlock

public abstract class QueryBlock {

    static String footprint = "$Revision$";

    final TableMetadata metadata;
    final ScanNode context;
    /**
     * Columns this block selects, in output order; they take the first flat positions of this
     * subtree. The field is public, so callers can change it without going through addColumn.
     */
    public ArrayList<ColumnMetadata> columns = new ArrayList<ColumnMetadata>();
    private final TableSource sourceInfo;
    /**
     * Joined blocks under this one; their order sets where each child's columns start in the flat
     * numbering.
     */
    private final ArrayList<JoinQuery> children = new ArrayList<JoinQuery>();
    protected Query leftSource;
    protected Query rightSource;
    private Object userData;

    protected QueryBlock (
        ScanNode context) {

        // The scan node's table must be a TableSource or the cast throws ClassCastException; the
        // table metadata is taken from that source.
        this.sourceInfo = (TableSource) context.getTable();
        this.metadata = sourceInfo.metadata;
        this.context = context;

    } // ctor

    protected QueryBlock (
        QueryBlock master) {

        // ArrayList.clone is shallow: the copy gets its own list holding the same ColumnMetadata
        // objects, so adding columns to it leaves the master's list unchanged.
        this.columns = (ArrayList<ColumnMetadata>) master.columns.clone();

        for (int c = 0; c < master.children.size(); c++) {
            JoinQuery child = master.children.get(c);
            // Children are added through copy() rather than shared with the master's list.
            this.children.add(child.copy());
        }

        this.sourceInfo = master.sourceInfo;
        this.metadata = master.metadata;
        this.context = master.context;

    } // copy ctor

    public void setUserData (
        Object data) {

        this.userData = data;

    } // setUserData

    public Object getUserData () {

        return (this.userData);

    } // getUserData

    public TableMetadata getMetadata () {

        return (this.metadata);

    } // getMetadata

    public TableSource getSourceInfo () {

        return (this.sourceInfo);

    } // getSourceInfo

    public ScanNode getContext () {

        return (this.context);

    } // getContext

    // ------------------------

    public void attachJoins (
        ArrayList<JoinPair> pairs) {

        // Pairs are looked up in the shared list by this block's scan node, and the loop stops
        // only when findNext returns null. Each pair becomes a child, and the child then runs the
        // same search over the same list, so joins hanging off the joined table attach under the
        // child.
        JoinPair pair = JoinPair.findNext(pairs, this.context, false);

        while (pair != null) {

            JoinQuery child = new JoinQuery(pair.first, pair.second);

            children.add(child);

            pair = JoinPair.findNext(pairs, this.context, false);

            child.attachJoins(pairs);
        }

    } // attachJoins

    public void addChild (
        JoinQuery child) {

        children.add(child);

    } // addChild

    public JoinQuery getChild (
        int index) {

        return (children.get(index));

    } // getChild

    public int getChildCount () {

        return (children.size());

    } // getChildCount

    // ------------------------

    public void setLeftSource (
        Query query) {

        this.leftSource = query;

    } // setLeftSource

    public Query getLeftSource () {

        return (this.leftSource);

    } // getLeftSource

    public void setRightSource (
        Query query) {

        this.rightSource = query;

    } // setRightSource

    public Query getRightSource () {

        return (this.rightSource);

    } // getRightSource

    // ------------------------

    public void addColumn (
        ColumnMetadata column) {

        columns.add(column);

    } // addColumn

    public int getColumnCount () {

        return (columns.size());

    } // getColumnCount

    public ColumnMetadata getColumn (
        int index) {

        return (columns.get(index));

    } // getColumn

    public int indexOfColumn (
        ColumnMetadata column) {

        int colCount = columns.size();

        for (int c = 0; c < colCount; c++) {
            // Matches by identity, not equals, so an equal but distinct ColumnMetadata gives -1.
            if (column == columns.get(c))
                return (c);
        }

        // Not found
        return (-1);

    } // indexOfColumn

    public int countAllColumns () {

        // Example: 3 own columns and two children whose subtrees hold 2 and 4 columns give 3 + 2 +
        // 4 = 9.
        int totalCount = columns.size();

        for (int c = 0; c < children.size(); c++) {
            JoinQuery child = children.get(c);
            totalCount += child.countAllColumns();
        }

        return (totalCount);

    } // countAllColumns

    public int findColumnIndex (
        String schema,
        String tableAlias,
        String columnName) {

        int joinedIndex = columns.size();
        ScanNode resolved;

        // Local names are compared only when the schema and alias resolve through this block's
        // scan node, so a column of the same name under another table is not taken from here.
        resolved = context.resolveAlias(schema, tableAlias);

        if (resolved != null) {
            for (int c = 0; c < joinedIndex; c++) {
                if (columnName.equals(columns.get(c).getName()))
                    return (c);
            }
        }

        // If we didn't find it in the local fields, search down the join tree.

        int colOff = joinedIndex;

        // The search stops at the first child whose subtree reports the column; later children are
        // not searched.
        for (int c = 0; c < children.size(); c++) {
            JoinQuery join = children.get(c);

            int index = join.findColumnIndex(schema, tableAlias, columnName);
            if (index == -1) {

                /*
                 * Not found below this join: if the table resolves to the join itself, look the column up among the
                 * relationship columns and return the mapped column index
                 */
                resolved = join.getContext().resolveAlias(schema, tableAlias);
                // The column is sought among the relationship's from-columns; the hit position idc
                // is mapped through the join's column index array and returned as is, with no
                // offset added.
                if (resolved != null) {
                    TableRelationship embeddable = join.getRelationship();
                    int cols = embeddable.getFromColumnCount();
                    for (int idc = 0; idc < cols; idc++) {
                        if (columnName.equals(embeddable.getFromColumn(idc).getName())) {
                            int destIndex = join.getColumnIndexes()[idc];
                            return (destIndex);
                        }
                    }
                }

                // Skipped subtrees still move colOff on. Example: with 3 own columns, a first
                // child of width 4 with no hit, and a hit at 1 in a second child that matches, the
                // result is 1 + 3 + 4 = 8.
                colOff += join.countAllColumns();
                continue;
            }

            // A matching join gets the index offset past the preceding columns

            if (join.matches(schema, tableAlias, columnName)) {
                return (index + colOff);
            }

            return (index);
        }

        return (-1);

    } // findColumnIndex

    public ScanNode findTable (
        String schemaPrefix,
        String tableAlias) {

        // Returns this block's own scan node when the alias resolves here. Otherwise it returns
        // the first hit from a depth-first search of the children, or null.
        ScanNode probe = context.resolveAlias(schemaPrefix, tableAlias);

        if (probe != null)
            return (context);

        for (int c = 0; c < children.size(); c++) {
            JoinQuery child = children.get(c);
            probe = child.findTable(schemaPrefix, tableAlias);
            if (probe != null)
                return (probe);
        }

        return (null);

    } // findTable

    public boolean isColumnUpdatable (
        int index) {

        int elemCount, selfCols;

        // Here own columns end at this block's selected column count.
        selfCols = columns.size();
        if (index < selfCols) {

            ColumnMetadata element = columns.get(index);

            // An own column is never updatable while the scan node has filters; otherwise the
            // column's check for operator code 30 decides.
            if (context.hasFilters())
                return (false);

            return (element.hasOperatorCode(30));
        }

        // Example: with 3 own columns, index 5 and children of widths 1 and 4, the index becomes
        // 2, then 1 after the first child, so the second child is asked about its column 1.
        index -= selfCols; // relative to start of joins

        for (int c = 0; c < children.size(); c++) {
            JoinQuery child = children.get(c);
            elemCount = child.countAllColumns();
            if (index < elemCount)
                return (child.isColumnUpdatable(index));
            index -= elemCount; // relative to start of next child
        }

        return (false);

    } // isColumnUpdatable

    public ColumnDef getColumnInfo (
        int index) {

        int elemCount;

        if (index < columns.size()) {
            // Own columns map through their ordinal to the table source's column definitions; an
            // index past every subtree yields null.
            int colIndex = columns.get(index).getOrdinal();
            return (sourceInfo.getColumnDef(colIndex));
        }

        index -= columns.size();

        for (int c = 0; c < children.size(); c++) {
            JoinQuery child = children.get(c);
            elemCount = child.countAllColumns();
            if (index < elemCount)
                return (child.getColumnInfo(index));
            index -= elemCount;
        }

        // Not found
        return (null);

    } // getColumnInfo

    public void collectTables (
        ArrayList<ScanNode> table) {

        // Preorder: this scan node is added before those of its children.
        table.add(context);

        for (int c = 0; c < children.size(); c++) {
            JoinQuery child = children.get(c);
            child.collectTables(table);
        }

    } // collectTables

    // ------------------------

    public void accept (
        Connection2 sqlConn) {

        context.prepareTemp(sqlConn);

        for (int c = 0; c < children.size(); c++) {
            JoinQuery child = children.get(c);
            child.accept(sqlConn);
        }

    } // accept

    void fillRow (
        Object[] rec,
        ResultRow result) {

        for (int c = 0; c < columns.size(); c++) {
            ColumnMetadata column = this.getColumn(c);
            // Values are read by this block's column position and stored at the slot the table
            // metadata gives for the column's name, so rec must be sized for the table's columns.
            // Child blocks' columns are not written here.
            rec[metadata.getColumnIndex(column.getName())] = result.getValue(c);
        }

    } // fillRow

    public void traverse (
        Connection2 sqlConn) {

        context.markScanned(sqlConn);

        for (int c = 0; c < children.size(); c++) {
            JoinQuery child = children.get(c);
            child.traverse(sqlConn);
        }

    } // traverse

} // QueryBlock
