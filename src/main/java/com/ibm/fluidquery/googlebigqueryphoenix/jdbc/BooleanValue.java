/*
 * Bit column holder that turns a BinaryData into a byte: a zero first byte gives 0, any other
 * gives 1, and null clears the value.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.jdbc;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.BinaryData;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseConnection;
import com.ibm.fluidquery.jdbc.googlebigquerybase.ByteData;

import java.sql.SQLException;

public class BooleanValue extends ByteData implements ValueBinder
{

  public BooleanValue(BaseConnection s)
  {
    super(s, TYPE_CODE_BIT);
  }

  @Override
  public void setValue(Object value) throws SQLException
  {
    if (value == null)
      clearValue();
    else
      byteValue = (byte)(((BinaryData)value).getBytes()[0] == 0 ? 0:1);
  }
}
