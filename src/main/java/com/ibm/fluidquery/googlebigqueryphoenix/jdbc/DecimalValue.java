package com.ibm.fluidquery.googlebigqueryphoenix.jdbc;

import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseConnection;
import com.ibm.fluidquery.jdbc.googlebigquerybase.DecimalData;

import java.sql.SQLException;

public class DecimalValue extends DecimalData implements ValueBinder
{

  protected DecimalValue(BaseConnection s)
  {
    this.s = s;
    // 55 is TYPE_CODE_DECIMAL.
    type = 55;
  }

  @Override
  public void setValue(Object o) throws SQLException
  {
    setData(ValueBinder.TYPE_CODE_DECIMAL, o);
  }
}
