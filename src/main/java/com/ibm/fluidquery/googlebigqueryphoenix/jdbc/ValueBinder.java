/*
 * Contract for column value holders that are filled from a raw object through setValue, plus the
 * type codes 51 to 61 that the holders pass as their type.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.jdbc;

import java.sql.SQLException;

public interface ValueBinder {
  final int TYPE_CODE_STRING = 51;
  final int TYPE_CODE_INTEGER = 52;
  final int TYPE_CODE_FLOAT = 53;
  final int TYPE_CODE_BOOLEAN = 54;
  final int TYPE_CODE_DECIMAL = 55;
  final int TYPE_CODE_BIGINT = 56;
  final int TYPE_CODE_BINARY = 57;
  final int TYPE_CODE_DATE = 58;
  final int TYPE_CODE_TIME = 59;
  final int TYPE_CODE_TIMESTAMP = 60;
  final int TYPE_CODE_BIT = 61;

  void setValue(Object value) throws SQLException;
}
