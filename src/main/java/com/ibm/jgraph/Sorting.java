package com.ibm.jgraph;

import java.util.Vector;

/**
 * Class to do sorts.
 */
class Sorting {

  /**
   * Sort a vector of objects based on their hash codes.
   */
  public static void sort(Vector v) {
    // Insertion sort by hashCode, ascending and stable for equal codes; null elements throw, and
    // the order has no meaning beyond hash values.
    for (int j=1; j<v.size(); j++) {
      Object temp = v.elementAt(j);
      // The element is removed first, so indexes below j hold the already sorted part.
      v.removeElementAt(j);
      int x = temp.hashCode();
      int i=j;
      while (i>0 &&
             v.elementAt(i-1).hashCode() > x) {
        i -= 1;
      }
      v.insertElementAt(temp,i);
    }
  }
}
