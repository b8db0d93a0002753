/*
 * Stores an ordered list of strings in a GrowableArray: add appends to the end, get reads by
 * zero-based index, and count reports how many have been added.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.GrowableArray;

public class StringList
{
    private static String footprint = "$Revision$";

    GrowableArray elements = new GrowableArray();

    public void add (String item)
    {
        elements.addElement( item );
    }

    public String get (int index)
    {
        return (String) elements.elementAt(index);
    }

    public int count ()
    {
        return elements.size();
    }

}
