package com.ibm.fluidquery.googlebigqueryphoenix.jdbc;

import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseData;
import com.ibm.fluidquery.jdbc.googlebigquerybase.ColumnInfo;

public class CloudResultConfig extends ColumnInfo
{
  static String footprint = "$Revision$";
  BaseData valueObject;
  ValueBinder binder;
  /** The value class code: 51 character, 52 integer, ... 61 bit. */
  int typeCode;
  boolean useDecimal;
  /** 4 when the column is nullable, else 1. */
  int nullability;

  CloudResultConfig(int allocLen)
  {
    super(allocLen);
  }

  @Override
  public String getExportColumnCodePage()
  {
    // Exported column text is always declared as UTF-8 here.
    return "utf-8";
  }
}
