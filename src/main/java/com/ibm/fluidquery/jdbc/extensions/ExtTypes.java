/*
 * Declares extra integer type codes for national character types, national large objects,
 * byte-length types and cursors.
 */
package com.ibm.fluidquery.jdbc.extensions;

public class ExtTypes
{
  static final String footprint = "$Revision$";
  public static final int NCHAR = -8;
  public static final int NVARCHAR = -9;
  public static final int NCLOB = -10;
  public static final int BYTESFORCHAR = 998;
  public static final int BYTESFORNCHAR = 999;
  public static final int CURSOR = -100008;
}
