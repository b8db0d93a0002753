/*
 * Stand-in for the proprietary com.ibm.db2.tools.common.CommonUtils, which cannot be had.
 * Only the member the graph library calls is here.
 */
package com.ibm.db2.tools.common;

import java.lang.ref.Reference;
import java.util.Vector;

public class CommonUtils {

  /**
   * Removes from the vector every weak (or soft) reference whose referent has been freed.
   * @param references a Vector of java.lang.ref.Reference objects
   */
  public static void removeFreedReferences(Vector references) {
    synchronized (references) {
      for (int i = references.size() - 1; i >= 0; i--) {
        if (((Reference) references.elementAt(i)).get() == null) {
          references.removeElementAt(i);
        }
      }
    }
  }
}
