/*
 * Draws the outline shown while a point on a link is dragged. setObject caches the link's point
 * list and uses the anchor to pick either a bend point or a segment. Each draw then joins the
 * neighbours of that point or segment to the mouse point. setObject must come after anchoring and
 * before drawing.
 */
package com.ibm.jgraph;

import java.awt.Graphics;
import java.awt.Point;
import java.util.Vector;

class RubberbandLinkDragObject extends Rubberband {
  private GraphicObject fromNode, toNode;
  private Vector linePoints;
  private int dragLocation, bendPoint;

  public RubberbandLinkDragObject(GraphCanvas graph) {
    super(graph);
  }

  public void setObject(GraphicObject selectedObject) {
    if (selectedObject instanceof LinkObject) {
      LinkObject link = (LinkObject)selectedObject;
      linePoints = link.getLinePointsCache();
      Point anchorPoint = getAnchor();
      // A result of -1 means the anchor is on no bend point, and drawLines then takes the segment
      // branch.
      bendPoint = link.isBendPoint(anchorPoint.x, anchorPoint.y);
      dragLocation = link.getPointLocation(anchorPoint);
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
    Point linkPt;
    if (bendPoint != -1) {
      // The cached points are in canvas coordinates already, as the line draws them.
      linkPt= (Point)linePoints.elementAt(bendPoint-1);
      graphrubber.drawLine(linkPt.x, linkPt.y, pt.x, pt.y);
      linkPt = (Point)linePoints.elementAt(bendPoint+1);
      graphrubber.drawLine(pt.x, pt.y, linkPt.x, linkPt.y);
    }
    else {
      // Only segment dragLocation is drawn, as two lines from point i to the mouse and on to point
      // i+1.
      for (int i=0; i < (linePoints.size()-1); i++) {
        if (i==dragLocation) {
          linkPt = (Point)linePoints.elementAt(i);
          graphrubber.drawLine(linkPt.x, linkPt.y, pt.x, pt.y);
          linkPt = (Point)linePoints.elementAt(i+1);
          graphrubber.drawLine(pt.x, pt.y, linkPt.x, linkPt.y);
        }
      }
    }
  }
}
