/*
 * Draws the line from a node being dragged to the nearest inner point of a link attached to it.
 * setObject records which end of the link the node is and a cursor offset. Each draw then runs
 * from the mouse point plus that offset to the second point of the cached list, or to its
 * second-to-last point.
 */
package com.ibm.jgraph;

import java.awt.Graphics;
import java.awt.Point;
import java.util.Vector;

/**
 * Rubberband que dibuja la linea entre el nodo arrastrado y el
 * siguiente punto del enlace.
 */
class RubberbandNodeLinkDragObject extends Rubberband{
  private Vector linePoints;
  private int objNumber, xCursor, yCursor;

  public RubberbandNodeLinkDragObject(GraphCanvas graph) {
    super(graph);
  }

  public void setObject(GraphicObject selectedObject,
    GraphicObject draggedObject, int x, int y) {
    if (selectedObject instanceof LinkObject) {
      LinkObject link = (LinkObject)selectedObject;
      linePoints = link.getLinePointsCache();
      // Any node other than the source is treated as the target end.
      if (draggedObject == link.getSourceNode())objNumber = 1;
      else objNumber = 2;
      xCursor = x;
      yCursor = y;
    }
  }

  @Override
  public void drawLast(Graphics graphrubber) {
    drawLines(graphrubber, last);
  }

  @Override
  public void drawNext(Graphics graphrubber) {
    drawLines(graphrubber, stretched);
  }

  private void drawLines(Graphics graphrubber, Point pt) {
    if (objNumber == 1) {
      Point linePt = (Point)linePoints.elementAt(1);
      graphrubber.drawLine(pt.x+xCursor, pt.y+yCursor, linePt.x, linePt.y);
    }
    else if (objNumber == 2) {
      Point linePt = (Point)linePoints.elementAt(linePoints.size()-2);
      graphrubber.drawLine(pt.x+xCursor, pt.y+yCursor, linePt.x, linePt.y);
    }
  }
}
