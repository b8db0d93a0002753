package com.ibm.fluidquery.redshiftutil.encrypt;

/**
 * Class MD4Context
 * provides a storage container for holding the states
 * for a given md4 string
 *
 */
public class MD4Context {


     /**
      * Four 32-bit words of running MD4 state.
      */
     public int state[];
     /**
      * Two ints together form the message bit count.
      */
     public int count[];
     byte buffer[];

     public MD4Context() {
    state = new int[4];
    count = new int[2];
    // Holds one 64-byte MD4 input block.
    buffer = new byte[64];
     }

}
