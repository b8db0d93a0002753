/*
 * Applies selection events to the canvas that sent them. SELECTED passes the event's items to
 * selectObjects. ADDED toggles a single item between selected and unselected, and it hands several
 * items to addToSelectedObjects.
 */
package com.ibm.jgraph;

public class SelectMonitor implements SelectListener  {

  public void selectStateChanged(SelectEvent evt) {
    // The source is a GraphCanvas because the SelectEvent constructor only accepts one.
    GraphCanvas graph = (GraphCanvas)evt.getSource();

      if (evt.getEventType() == SelectEvent.SELECTED) {
        graph.selectObjects(evt.getItems());
      }
      else if (evt.getEventType() == SelectEvent.ADDED) {
        GraphicObject[] objects = evt.getItems();
        if (objects.length == 1) {
          GraphicObject object = objects[0];
          if (object.isSelected()) {
            graph.unselectObject(object);
          }
          else {
            graph.addToSelectedObjects(object);
          }
        }
        else {
          graph.addToSelectedObjects(objects);
        }
      }
  }
}
