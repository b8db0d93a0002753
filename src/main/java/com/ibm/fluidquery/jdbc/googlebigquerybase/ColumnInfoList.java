/*
 * Keeps ColumnInfo2 rows in a GrowableArray in insertion order, indexed from zero, as the row
 * store that ColumnInfoResultSet reads.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.GrowableArray;

public class ColumnInfoList
{
   
   private static String footprint = "$Revision$";

   GrowableArray elements = new GrowableArray();
   
   public void add(ColumnInfo2 info)
   {
      elements.addElement(info);
   }
   
   public ColumnInfo2 get(int index)
   {
      return (ColumnInfo2)elements.elementAt(index);
   }
   
   public int count()
   {
      return elements.size();
   }


   /**
    * get casts each element it returns, so anything stored here must be a ColumnInfo2. Returns the
    * element that was replaced.
    */
   public Object set(int index, Object object) {

      Object old = elements.elementAt(index);
      elements.setElementAt(object, index);
      return old;

   }   
}
