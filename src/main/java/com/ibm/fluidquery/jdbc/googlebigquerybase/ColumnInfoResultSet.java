/*
 * Serves a ColumnInfoList as a result set whose columns are the fields of ColumnInfo2. The
 * constructor sets currentRow to 0, which is before the first row, and maxRowIndex to the row
 * count. The inherited cursor logic advances currentRow, and getData reads row currentRow - 1, so
 * row 1 is list element 0. Each call to getData wraps one field of that row in a BaseData taken
 * from the statement.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.SQLException;

public class ColumnInfoResultSet
    extends ImplResultSet
{
   private static String footprint = "$Revision$";
   
   private ColumnInfoList rows;


   public ColumnInfoResultSet (ColumnInfoList rows)
   {
      this.rows = rows;
      currentRow = 0;
      maxRowIndex = rows.count();
   }

   public int getColumnAccess()
   {
      return 2;
   }


   /**
    * Holds no resource of its own beyond the list, so closing does nothing here.
    */
   public void close() throws SQLException
   {
   }


   public BaseData getData(int columnIndex, int language) throws SQLException
   {
      // This needs a positioned cursor; with currentRow still 0 the index is -1.
      ColumnInfo2 col = rows.get(currentRow - 1);
      BaseData data = null;
      // String fields use instance 10, Short fields instance 3, Integer fields instance 4 and
      // Boolean fields instance 9, and a null field is handed to setData unchanged. An index
      // outside 1 to 18 matches no case and returns null.
      switch(columnIndex) {
      case 1:
         data = statement.getDataInstance10();
         data.setString(col.label);
         break;
      case 2:
         data = statement.getDataInstance3();
         data.setData(col.type);
         break;
      case 3:
         data = statement.getDataInstance4();
         data.setData(col.precision);
         break;
            
      case 4:
         data = statement.getDataInstance10();
         data.setString(col.typeName);
         break;
            
      case 5:
         data = statement.getDataInstance10();
         data.setString(col.catalog);
         break;
                     
      case 6:
         data = statement.getDataInstance10();
         data.setString(col.schema);
         break;

      case 7:
         data = statement.getDataInstance3();
         data.setData(col.scale);
         break;

      case 8:
         data = statement.getDataInstance9();
         data.setData(col.nullable);
         break;

      case 9:
         data = statement.getDataInstance3();
         data.setData(col.radix);
         break;

      case 10:
         data = statement.getDataInstance9();
         data.setData(col.searchable);
         break;

      case 11:
         data = statement.getDataInstance9();
         data.setData(col.signed);
         break;
            
      case 12:
         data = statement.getDataInstance9();
         data.setData(col.caseSensitive);
         break;
            
      case 13:
         data = statement.getDataInstance10();
         data.setString(col.comment);
         break;

      case 14:
         data = statement.getDataInstance3();
         data.setData(col.ordinal);
         break;

      case 15:
         data = statement.getDataInstance3();
         data.setData(col.fixedPrecision);
         break;
            
      // ColumnInfo2 has no field for these two indexes, so they always come back as SQL null.
      case 16:
      case 17:
         data = statement.getDataInstance4();
         data.setNull();
         break;

      case 18:
         data = statement.getDataInstance4();
         data.setData(col.length);
         break;
            
      }
      return data;
   }
   
}
