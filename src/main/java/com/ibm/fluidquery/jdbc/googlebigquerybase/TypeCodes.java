/*
 * Holds public integer constants typeCode0 through typeCode42, where each constant's value equals
 * the number in its name. Other code refers to a code by name instead of writing the number
 * directly; for example, ColumnSet.addColumn stores typeCode1 as a new column's type.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

public final class TypeCodes {
  /**
   * The constructor does nothing; every other member is static, so an instance carries no state of
   * its own.
   */
  public TypeCodes() {
  }

  /**
   * The values run consecutively from 0 to 42 with no gaps or repeats, so a code's position in
   * this list equals its value.
   */
  public final static int typeCode0 = 0;
  public final static int typeCode1 = 1;
  public final static int typeCode2 = 2;
  public final static int typeCode3 = 3;
  public final static int typeCode4 = 4;
  public final static int typeCode5 = 5;
  public final static int typeCode6 = 6;
  public final static int typeCode7 = 7;
  public final static int typeCode8 = 8;
  public final static int typeCode9 = 9;
  public final static int typeCode10 = 10;
  public final static int typeCode11 = 11;
  public final static int typeCode12 = 12;
  public final static int typeCode13 = 13;
  public final static int typeCode14 = 14;
  public final static int typeCode15 = 15;
  public final static int typeCode16 = 16;
  public final static int typeCode17 = 17;
  public final static int typeCode18 = 18;
  public final static int typeCode19 = 19;
  public final static int typeCode20 = 20;
  public final static int typeCode21 = 21;
  public final static int typeCode22 = 22;
  public final static int typeCode23 = 23;
  public final static int typeCode24 = 24;
  public final static int typeCode25 = 25;
  public final static int typeCode26 = 26;
  public final static int typeCode27 = 27;
  public final static int typeCode28 = 28;
  public final static int typeCode29 = 29;
  public final static int typeCode30 = 30;
  public final static int typeCode31 = 31;
  public final static int typeCode32 = 32;
  public final static int typeCode33 = 33;
  public final static int typeCode34 = 34;
  public final static int typeCode35 = 35;
  public final static int typeCode36 = 36;
  public final static int typeCode37 = 37;
  public final static int typeCode38 = 38;
  public final static int typeCode39 = 39;
  public final static int typeCode40 = 40;
  public final static int typeCode41 = 41;
  public final static int typeCode42 = 42;

  private static String footprint = "$Revision$";
}
