/*
 * Draws the view rectangle of an overview canvas while it is dragged, keeping its size and the
 * point where the mouse grabbed it. Each draw reads the current rectangle from the canvas and
 * places a same-sized rectangle at the mouse point minus the anchor's offset from its corner.
 */
package com.ibm.jgraph;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;

/**
 * Esta clase se puede usar como Rubberband para mover nodos en el OverView.
 */
class RubberbandRect extends Rubberband {
  private GraphicObject objeto;
  private OVCanvas moCanvas;

  // Variable usada para poder modificar la posicin del stretched en
  // GraphCanvas
  private Point myStretched = new Point(0,0);

  public RubberbandRect(JComponent graph, GraphicObject node) {
    super(null, graph);
    // The cast throws ClassCastException unless the component is an OVCanvas.
    moCanvas = (OVCanvas)graph;
    objeto = node;
  }

  public void setMyStretched(Point point) {
    myStretched.x = point.x;
    myStretched.y = point.y;
  }

  public Point getMyStretched() {
    return new Point(myStretched);
  }

  @Override
  public void drawLast(Graphics graphrubber) {
    Rectangle propRect = moCanvas.getRectCordinates();
    // An anchor at (50, 40) on a rectangle at (30, 30) gives an offset of (20, 10), so a mouse at
    // (100, 80) draws the rectangle from (80, 70).
    int diffAnchorX = anchor.x-propRect.x;
    int diffAnchorY = anchor.y-propRect.y;
    RubberbandNodeObject.drawRect(graphrubber, last.x-diffAnchorX,
      last.y-diffAnchorY, propRect.width, propRect.height);
  }

  @Override
  public void drawNext(Graphics graphrubber) {
    Rectangle propRect = moCanvas.getRectCordinates();
    int diffAnchorX = anchor.x-propRect.x;
    int diffAnchorY = anchor.y-propRect.y;
    RubberbandNodeObject.drawRect(graphrubber, stretched.x-diffAnchorX,
        stretched.y-diffAnchorY, propRect.width, propRect.height);
  }
}
