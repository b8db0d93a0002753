/*
 * Binary column holder with type code 57, filled by setValue from the bytes of a BinaryData.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.jdbc;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.BinaryData;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseConnection;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BytesData;

import java.sql.SQLException;

public class BytesValue extends BytesData implements ValueBinder
{

  protected BytesValue(BaseConnection s)
  {
    this.s = s;
    type = TYPE_CODE_BINARY;
  }

  @Override
  public void setValue(Object value) throws SQLException
  {
    byte[] bytes;

    // A null object resets the value, while a BinaryData holding null bytes becomes SQL NULL.
    if (value == null)
      reset();
    else
    {
      bytes = ((BinaryData) value).getBytes();
      if (bytes == null)
      {
        isNull = true;
        data = null;
      }
      else
      {
        isNull = false;
        // The array is kept by reference and not copied, so later changes to it show in this
        // value.
        data = bytes;
      }
    }
  }
}
