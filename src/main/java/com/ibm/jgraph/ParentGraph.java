/*
 * Scrollbar hooks and canvas size that a containing graph view supplies.
 */
package com.ibm.jgraph;

import java.awt.Dimension;

public interface ParentGraph {
  public void resetScrollbars();
  public void updateScrollbars();
  public Dimension getGraphCanvasSize();
}
