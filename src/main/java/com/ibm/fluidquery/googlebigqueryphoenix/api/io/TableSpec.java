package com.ibm.fluidquery.googlebigqueryphoenix.api.io;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.BaseTableMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.parser.ParseNode;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.BindingFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.lib.ColumnMap;

/**
 * Subclasses of this class are used to describe a set of columns associated with
 * a logical entity such as a table.
 */
public abstract class TableSpec extends BaseTableMetadata {

    static String footprint = "$Revision$";

    /**
     * The values 1 to 3 are public constants; no member of this class uses them.
     */
    public static final int KIND_ONE = 1;
    public static final int KIND_TWO = 2;
    public static final int KIND_THREE = 3;

    private BindingFactory.Mode mode;
    /**
     * Columns can be looked up both by insertion index and by name.
     */
    private final ColumnMap columns = new ColumnMap();

    /**
     * Constructor
     */
    public TableSpec() {
    }

    /**
     * Set the value of the MODE flag for this object.
     *
     * @param mode the mode flag value.
     */
    public void setMode(BindingFactory.Mode mode) {
        this.mode = mode;
    }

    /**
     * Determine the value of the MODE flag for this object.
     *
     * @return the mode flag value.
     */
    public BindingFactory.Mode getMode() {
        return this.mode;
    }

    /**
     * Get the count of columns in this collection.
     *
     * @return the count of columns.
     */
    public int getColumnCount() {
        return this.columns.size();
    }

    /**
     * Get an indexed colum. The index value is in the range 0 to the column
     * count minus 1.
     *
     * @param index the column index.
     * @return the specified column.
     */
    public Command getColumnAt(int index) {
        return (Command) this.columns.get(index);
    }

    /**
     * Get a named column from this collection.
     *
     * @param name the column name.
     * @return the specified COLUMN DEFINITION.
     */
    public Command getColumnNamed(String name) {
        return (Command) this.columns.get(name);
    }

    /**
     * Add a column to this collection.
     *
     * @param column the COLUMN DEFINITION to add.
     */
    public void addColumn(Command column) {
        // Columns are keyed by their name, so getColumnNamed and getColumnIndex use an exact name
        // match.
        this.columns.put(column.getName(), column);
    }

    /**
     * Get the named column index. When no column has the give name, an
     * exception is thrown.
     *
     * @param name the column name to lookup.
     * @return the column index.
     *
     * @throws ProtocolException when no column matches.
     */
    @Override
    public int getColumnIndex(String name) throws ProtocolException {
        int index;

        // An unknown name raises error 421 with the name, instead of returning -1.
        index = this.columns.indexOf(name);
        if (index == -1) {
            throw PhoenixError.createErrorByCodeWithArgs(421, name);
        }
        return index;
    }

    /**
     * Search this collection of columns with the given column name and
     * return a reference to the associated COLUMN DEFINITION.
     *
     * @param name the column name to search for.
     * @param ignoreCase whether to fall back to a case-insensitive search.
     *
     * @return the associated COLUMN DEFINITION; null when the
     *         case-insensitive search finds none.
     */
    public Command findColumn(String name, boolean ignoreCase) {
        Command column;
        int index;

        // If the exact match fails and ignoreCase is false, get is called with index -1.
        index = this.columns.indexOf(name);
        if (index == -1 && ignoreCase) {
            // The first column whose name matches ignoring case wins.
            for (int searchIdx = 0; searchIdx < this.columns.size(); ++searchIdx) {
                column = (Command) this.columns.get(searchIdx);
                if (name.equalsIgnoreCase(column.getName())) {
                    return column;
                }
            }
            return null;
        }
        return (Command) this.columns.get(index);
    }

    /**
     * Bind the parse hierarchy. This implementation always throws.
     *
     * @param services the run-time services.
     * @param root the root of the parse tree.
     *
     * @throws ProtocolException always.
     */
    public void bind(RequestContext services,
            ParseNode root)
            throws ProtocolException {
        throw PhoenixError.errorForCode(9073);
    }
}
