/*
 * Presents a StringList as a result set whose rows are the list's strings. The constructor sets
 * the row range from the list's size, and getData wraps the current row's string using the
 * statement's createData.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.SQLException;

public class StringListCursor extends ImplResultSet
{
    private static String footprint = "$Revision$";

    private StringList source;

    public StringListCursor (StringList source_list)
    {
        source = source_list;
        currentRow = 0;
        // With a list of 3 strings, maxRowIndex is 3, so rows 1 to 3 can be read.
        maxRowIndex = source.count();
    }

    public void close () throws SQLException {
            // this method is part of the ResultSet interface implementation
    }

    public int getColumnAccess ()
    {
        return 2;
    }

    public BaseData getData (int column_index, int column_type) throws SQLException
    {
        // Row n reads list index n-1, so row 1 gives the first string; column_index and
        // column_type are not used, so every column returns the same value.
        return statement.createData( source.get( currentRow - 1 ),
                                                                NullColumnType.INSTANCE );
    }
}
