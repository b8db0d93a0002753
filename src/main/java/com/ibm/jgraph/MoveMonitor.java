/*
 * Turns drag events from a GraphCanvas into moves of graph items. A press stores the anchor point
 * and starts a rubber-band drag, and each drag extends it. A release commits the change in model
 * coordinates and repaints, using the anchor saved by the earlier press. A single released link
 * gets a bend point, and other selections are shifted by the drag offset.
 */
package com.ibm.jgraph;

import java.awt.Point;
import java.util.Vector;

public class MoveMonitor implements MoveListener {
  /**
   * Screen location of the press, kept between events so the release can measure the drag from it.
   */
  private Point anchorPoint;

  public void moveStateChanged(MoveEvent e) {
    GraphCanvas canvas = (GraphCanvas) e.getSource();
    GraphicObject[] items = e.getItems();
    Point point = e.getLocation();
    Point mnp = e.getModelLocation();
    switch (e.getEventType()) {
    case MoveEvent.STARTED: // pressed
      this.anchorPoint = point;
      // Links are dragged as LINKDRAGRUBBERBAND and everything else as NODERUBBERBAND; only the
      // first item decides the mode.
      if (items[0] instanceof LinkObject)
        canvas.startDragging(point, items[0], GraphCanvas.LINKDRAGRUBBERBAND);
      else
        canvas.startDragging(point, items[0], GraphCanvas.NODERUBBERBAND);
      break;
    case MoveEvent.CONTINUED: // dragged
      canvas.continueDragging(point);
      break;
    case MoveEvent.ENDED: // released
      if (items.length == 1 && items[0] instanceof LinkObject) {
        LinkObject l = (LinkObject) items[0];
        // Moves or adds the bend point at the press location to the release location; the flag
        // tells whether the press hit an existing bend point.
        l.setBendPoint(anchorPoint, mnp, l.isBendPoint(anchorPoint.x, anchorPoint.y));
        l.updateBendPoints();
        if (canvas.isSnapToGridEnabled()) {
          l.snapBendPoints();
          l.setSnapped(true);
        } else
          l.setSnapped(false);
        canvas.updateInverseTable(l);
      } else {
        // The offset is measured in model coordinates: anchor model (100,50) and release model
        // (130,40) give (30,-10).
        Point am = canvas.transformToModel(anchorPoint);
        int xdif = mnp.x - am.x;
        int ydif = mnp.y - am.y;
        if (items.length == 1) {
          // A lone node is placed at the release point itself, while its self-links receive the
          // offset.
          items[0].setModelX(mnp.x);
          items[0].setModelY(mnp.y);
          canvas.moveSelfLinks(items[0], new Point(xdif, ydif));
        } else {
          for (int i = 0; i < items.length; i++) {
            if (items[i] instanceof LinkObject) {
              LinkObject l = (LinkObject) items[i];
              // Only links that loop to one node, or whose two ends are both selected, get their
              // bend points shifted; other links keep theirs.
              if (l.isSelfLink()
                  || (l.getSourceNode() != null && l.getSourceNode().isSelected() && l.getTargetNode() != null && l.getTargetNode().isSelected())) {
                Vector bpoints = l.getBendPoints();
                for (int j = 0; j < bpoints.size(); j++) {
                  Point bp = (Point) bpoints.elementAt(j);
                  bp.x += xdif;
                  bp.y += ydif;
                  l.setChildCachesValid(false);
                  l.updateCache();
                }
              }
            } else {
              double amx = items[i].getModelX();
              double amy = items[i].getModelY();
              items[i].setModelX(amx + xdif);
              items[i].setModelY(amy + ydif);
            }
          }
        }
      }
      canvas.paintGraph();
      break;
    }
  }
}
