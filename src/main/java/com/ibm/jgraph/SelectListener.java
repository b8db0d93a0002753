package com.ibm.jgraph;

import java.util.EventListener;

/**
 * Listener told when the selection on a graph canvas changes.
 */
public interface SelectListener extends EventListener {

  /**
   * This method is called after the selection of some nodeItems has
   * changed
   */
  public void selectStateChanged(SelectEvent event);

}
