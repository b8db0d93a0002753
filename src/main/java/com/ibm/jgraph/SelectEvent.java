package com.ibm.jgraph;

import java.util.EventObject;

/**
 * Event sent to SelectListener with either SELECTED, replacing the selection, or ADDED, toggling
 * or extending it.
 */
public class SelectEvent extends EventObject {
  /* constants */
  public static final int SELECTED = 1;
  public static final int ADDED = 2;
  /* fields */
  private int eventType;
  private GraphicObject[] nodeItems;

  public SelectEvent(GraphCanvas source, int eventType, GraphicObject[] nodeItems) {
    super(source);
    this.eventType = eventType;
    // The array is stored as given, not copied.
    this.nodeItems = nodeItems;
  }

  /**
   * Get the type of this selection event.
   */
  public int getEventType(){
    return eventType;
  }

  /**
   * Get the array of nodeItems specified for this event.
   */
  public GraphicObject[] getItems(){
    return nodeItems;
  }
}
