/*
 * Growable list of ColumnInfo3 entries. get takes a zero-based index and casts the stored element
 * back to ColumnInfo3.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.GrowableArray;

public class ColumnList {
	
	private static String footprint = "$Revision$";
	
	GrowableArray elements;
	
	public ColumnList()
	{
		elements = new GrowableArray();
	}
	
	public void add(ColumnInfo3 col)
	{
		elements.addElement(col);
	}
	
	public ColumnInfo3 get(int index)
	{
		return (ColumnInfo3)elements.elementAt(index);
	}
	
	public int count()
	{
		return (elements.size());
	}

}
