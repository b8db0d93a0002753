/*
 * Boolean column holder with type code 54, whose setValue passes the raw object to the inherited
 * setData tagged with that boolean code.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.jdbc;

import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseConnection;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BooleanData;

import java.sql.SQLException;

public class ScalarValue extends BooleanData implements ValueBinder
{
  public ScalarValue(BaseConnection s)
  {
    super(s, TYPE_CODE_BOOLEAN);
  }

  @Override
  public void setValue(Object value) throws SQLException
  {
    setData(ValueBinder.TYPE_CODE_BOOLEAN, value);
  }
}
