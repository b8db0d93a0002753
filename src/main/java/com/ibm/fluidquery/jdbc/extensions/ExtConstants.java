/*
 * Holds one extra transaction constant, TRANSACTION_SNAPSHOT, with the value 16.
 */
package com.ibm.fluidquery.jdbc.extensions;

public class ExtConstants
{
  static final String footprint = "$Revision$";
  public static final int TRANSACTION_SNAPSHOT = 16;
}
