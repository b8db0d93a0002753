/*
 * Holds one row: its values, the table as context, the column metadata the values line up with,
 * and the row's position. The constructor stores each argument as given in public fields.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr;

import com.ibm.fluidquery.googlebigqueryphoenix.api.Marker;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaObject;

public class Row implements Marker {
  public Object[] values;

  public MetaObject context;

  public ColumnMetadata[] columns;

  public int rowIndex;

  public Row(ZephyrTable table, ColumnMetadata[] columns, int rowIndex, Object[] values) {
    this.context = table;
    this.columns = columns;
    this.rowIndex = rowIndex;
    this.values = values;
  }
}
