/*
 * Serves a result set from an in-memory array, where getData returns the array element for the
 * current row as a BaseData whatever column indexes are passed. The cursor starts at 0, and rows
 * are addressed 1-based. Scroll type and concurrency report the JDBC constants
 * TYPE_SCROLL_INSENSITIVE and CONCUR_READ_ONLY.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.SQLException;

public class ObjectRowResultSet extends ImplResultSet
{

    private static String footprint = "$Revision$";

    private Object rows[];
    private int rowCount;

    public ObjectRowResultSet(Object rows[], int rowCount, AbstractConnectionImpl statement)
    {
        this.rows = rows;
        this.rowCount = rowCount;
        currentRow = 0;
        maxRowIndex = this.rows.length;
        this.statement = statement;
    }

    @Override
    public int getColumnAccess()
    {
        return 2;
    }

    @Override
    public BaseData getData(int i, int j)
        throws SQLException
    {
        // Row 1 maps to rows[0]; while currentRow is still 0 from the constructor, this indexes -1
        // and throws ArrayIndexOutOfBoundsException.
        return (BaseData)rows[currentRow - 1];
    }

    @Override
    public int getScrollType()
    {
        return 1004;
    }

    @Override
    public int getConcurrency()
    {
        return 1007;
    }
}
