/*
 * Decimal column holder with type code 55, whose setValue hands the raw object to the inherited
 * setData tagged with that decimal code.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.jdbc;

import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseConnection;
import com.ibm.fluidquery.jdbc.googlebigquerybase.DecimalData;

import java.sql.SQLException;

public class GenericValue extends DecimalData implements ValueBinder
{

  protected GenericValue(BaseConnection s)
  {
    this.s = s;
    type = TYPE_CODE_DECIMAL;
  }

  @Override
  public void setValue(Object o) throws SQLException
  {
    setData(ValueBinder.TYPE_CODE_DECIMAL, o);
  }
}
