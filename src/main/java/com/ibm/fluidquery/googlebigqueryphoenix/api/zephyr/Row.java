package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr;

import com.ibm.fluidquery.googlebigqueryphoenix.api.Marker;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnInfo;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaObject;

/**
 * One row of values with the columns and owning table they were read from.
 */
public class Row implements Marker {
  public Object[] values;

  public MetaObject context;

  public ColumnInfo[] columns;

  public int rowIndex;

  /**
   * The arrays are stored as given, not copied, so later changes by the caller show through this
   * row.
   */
  public Row(ZephyrTable table, ColumnInfo[] columns, int rowIndex, Object[] values) {
    this.context = table;
    this.columns = columns;
    this.rowIndex = rowIndex;
    this.values = values;
  }
}
