/*
 * Holds a mutable row and column position; both stay -1 until the two-argument constructor or
 * setPosition sets them.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api;

public class IntPair {
  private int column = -1;
  private int row = -1;


  public IntPair() {

  }
  public IntPair(int row, int column) {
    this.row = row;
    this.column = column;
  }

  public void setPosition(int row, int column) {
    this.column= column;
    this.row = row;
  }

  public int getRow() {
    return row;
  }

  public int getColumn() {
    return column;
  }



}
