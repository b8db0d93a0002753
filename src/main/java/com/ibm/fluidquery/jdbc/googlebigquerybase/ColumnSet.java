/*
 * Keeps an ordered array of CsvColumnData for one table, finds a column's position by name, and
 * can grow the array by one column. indexOf builds a name-to-position Hashtable on its first call
 * and reuses that table after that. addColumn replaces the array with a longer copy.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.util.Hashtable;

final class ColumnSet {
  int capacity;
  CsvColumnData[] columns;

  ColumnSet(CsvColumnData[] columns, String tableName,
      BaseConnection connection, int capacity, String encoding) {
    this.capacity = capacity;
    this.columns = columns;
    this.tableName = tableName;
    this.connection = connection;
    this.encoding = encoding;
  }

  int count() {
    return columns.length;
  }

  /**
   * Duplicate names map to the highest position, because later puts overwrite earlier ones.
   * Unknown names, and a null column array, give -1.
   */
  int indexOf(String name) {
    if (columns == null)
      return -1;
    if (nameIndex == null) {
      int length = columns.length;
      nameIndex = new Hashtable(length);
      for (int i = 0; i < length; i++) {
        nameIndex.put(columns[i].name, new Integer(i));
      }
    }
    Object o = nameIndex.get(name);
    return (o != null) ? ( (Integer) o).intValue() : -1;
  }

  /**
   * The new column shares this set's table name, connection and capacity. It takes encoding as its
   * description, encoding and format, and goes at index length, so existing positions keep their
   * meaning.
   */
  void addColumn() {
    int length = columns.length;
    CsvColumnData[] newColumns = new CsvColumnData[length + 1];
    CsvColumnData newColumn = new CsvColumnData(tableName, connection, capacity);
    newColumn.description = encoding;
    newColumn.encoding = encoding;
    newColumn.format = encoding;
    newColumn.precision = 0;
    newColumn.type = TypeCodes.typeCode1;
    newColumn.textType = 12;
    newColumn.scale = 0;
    newColumn.displaySize = 0;
    newColumn.nullable = 0;
    newColumn.caseSensitive = true;
    for (int i = 0; i < length; i++) {
      newColumns[i] = columns[i];
    }
    newColumns[length] = newColumn;
    columns = newColumns;
  }

  private BaseConnection connection;
  private Hashtable nameIndex;
  private String tableName;
  private String encoding;

  private static String footprint = "$Revision$";
}
