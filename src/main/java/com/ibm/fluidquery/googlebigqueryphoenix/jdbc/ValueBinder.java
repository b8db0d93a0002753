package com.ibm.fluidquery.googlebigqueryphoenix.jdbc;

import java.sql.SQLException;

/**
 * Each implementation receives a driver-side value object through setValue; null means SQL NULL.
 */
public interface ValueBinder {
  final int TYPE_CODE_51 = 51;
  final int TYPE_CODE_52 = 52;
  final int TYPE_CODE_53 = 53;
  final int TYPE_CODE_54 = 54;
  final int TYPE_CODE_55 = 55;
  final int TYPE_CODE_56 = 56;
  final int TYPE_CODE_57 = 57;
  final int TYPE_CODE_58 = 58;
  final int TYPE_CODE_59 = 59;
  final int TYPE_CODE_60 = 60;
  final int TYPE_CODE_61 = 61;

  void setValue(Object value) throws SQLException;
}
