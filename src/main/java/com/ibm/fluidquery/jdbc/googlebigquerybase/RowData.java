package com.ibm.fluidquery.jdbc.googlebigquerybase;

/**
 * Structured (STRUCT, type code 23) column value; the fields and their types come from the
 * subclasses. RowStruct exposes it as a java.sql.Struct.
 */
abstract public class RowData extends AbstractData
{
  abstract public int getNumFields();
  /**
   * getField and getFieldType take the same index, whose range each subclass fixes together with
   * getNumFields.
   */
  abstract public BaseData getField(int index);
  abstract public int getFieldType(int index);
  abstract public String getSQLTypeName();
}
