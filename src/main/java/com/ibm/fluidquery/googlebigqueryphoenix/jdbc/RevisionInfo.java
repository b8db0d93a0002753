/*
 * Holds only a package-visible static footprint string; the class has no methods or other fields.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.jdbc;

public class RevisionInfo
{
  static String footprint = "$Revision$";
}
