/*
 * Lets a temporary link or node be finished or reactivated.
 */
package com.ibm.jgraph;

interface NarcLinkSegment {
  public void finish();
  public void reactivate();
}
