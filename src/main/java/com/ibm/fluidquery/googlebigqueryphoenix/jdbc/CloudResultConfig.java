package com.ibm.fluidquery.googlebigqueryphoenix.jdbc;

import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseData;
import com.ibm.fluidquery.jdbc.googlebigquerybase.ColumnInfo;

public class CloudResultConfig extends ColumnInfo
{
  static String footprint = "$Revision$";
  BaseData data;
  ValueBinder binder;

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
