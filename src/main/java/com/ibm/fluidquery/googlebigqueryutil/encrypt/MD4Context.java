/*
 * Mutable MD4 state: four chaining words, a low-then-high bit count, and the 64-byte pending-block
 * buffer.
 */
package com.ibm.fluidquery.googlebigqueryutil.encrypt;

public class MD4Context
{
  public int[] state = null;
  public int[] bitCount = null;
  byte[] buffer = null;
  static final int BUFFER_SIZE = 64;

  public MD4Context()
  {
    this.state = new int[4];
    this.bitCount = new int[2];
    this.buffer = new byte[BUFFER_SIZE];
  }
}
