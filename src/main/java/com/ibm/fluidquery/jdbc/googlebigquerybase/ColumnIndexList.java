/*
 * Holds an array of column indexes plus a closed flag that markClosed sets. size counts a null
 * array as empty, and getColumnIndex returns 0 for any position outside 0 to size()-1.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

public final class ColumnIndexList
{
    // $Revision$
    @SuppressWarnings("hiding")
    private static String footprint = "$Revision$";
    
    private int[] columnIndexes;
    private boolean closed;

    public ColumnIndexList(int[] indexes)
    {
        columnIndexes = indexes;
        closed = false;
    }
    
    public void markClosed()
    {
        closed = true;
    }
    
    public boolean isClosed()
    {
        return closed;
    }
    
    public int size()
    {
        return (columnIndexes==null) ? 0 : columnIndexes.length;
    }
    
    public int getColumnIndex(int i)
    {
        // With three indexes, positions 0 to 2 return stored values, while -1 or 3 both return 0.
        if ((i > -1) && (i < size()))
            return columnIndexes[i];
        else
            return 0;
    }


}
