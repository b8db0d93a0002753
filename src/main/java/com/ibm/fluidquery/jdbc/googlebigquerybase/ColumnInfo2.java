/*
 * Holds one column's metadata as public boxed fields, so any attribute can be null. The numbered
 * markers match the column indexes that ColumnInfoResultSet.getData maps, and 16 and 17 have no
 * field. copy builds a new instance field by field.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

public class ColumnInfo2
{
   private static String footprint = "$Revision$";

   /* 1 */  public String label;
   /* 2 */  public Short type;
  /* *** 3 */  public Integer precision;

   /* 4 */  public String typeName;

  /* *** 5 */  public String catalog;
  /* 6 */  public String schema;
  /* *** 7 */  public Short scale;
  /* *** 8 */  public Boolean nullable;

   /* 9 */  public Short radix;
   /* *** 10 */  public Boolean searchable;
   /* *** 11 */  public Boolean signed;

   /* 12 */ public Boolean caseSensitive;
  /* *** 13 */  public String comment;

  /* *** 14 */ public Short ordinal;
  /* *** 15 */ public Short fixedPrecision;
  /* 16  (not used) */
  /* 17 (not used)  */
  /* *** 18 */ public Integer length;


  /**
   * Every field is a String or a boxed number, and those are immutable, so this shallow copy
   * shares nothing that can change. A null argument throws NullPointerException.
   */
  public static ColumnInfo2 copy(ColumnInfo2 m)
  {
     ColumnInfo2 n = new ColumnInfo2();
     n.label = m.label;
     n.type = m.type;
     n.precision = m.precision;
     n.typeName = m.typeName;
     n.catalog = m.catalog;
     n.schema = m.schema;
     n.scale = m.scale ;
     n.nullable = m.nullable;
     n.radix = m.radix;
     n.searchable = m.searchable;
     n.signed = m.signed;
     n.caseSensitive = m.caseSensitive;
     n.comment = m.comment;
     n.ordinal = m.ordinal;
     n.fixedPrecision = m.fixedPrecision;
     n.length = m.length;
     return n;
  }

}
