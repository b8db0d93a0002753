/*
 * Draws the outline of a node being moved. setup stores the node's rectangle, and each draw shifts
 * it by the last or stretched point and traces its four sides. drawRect is static and fills shared
 * arrays and a shared polygon, which RubberbandRect reuses through the same method.
 */
package com.ibm.jgraph;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;

/**
 * RubberbandNodeObject
 * La extensin del Rubberband obtenida, solo trata de mover
 * un Rectangulo hecho de 4 lneas que salen de un ancho y alto
 * determinado.
 */
class RubberbandNodeObject extends Rubberband{
  private Rectangle moveRect = new Rectangle(0, 0, 0, 0);
  private static int[] xpoints = new int[4];
  private static int[] ypoints = new int[4];
  private static Polygon polig;

  public RubberbandNodeObject(GraphCanvas graph) {
    super(graph);
  }

  @Override
  public void anchor(Point point) {
    super.anchor(point);
  }

  public void setup(int X, int Y, int lX, int lY) {
    moveRect.x = X;
    moveRect.y = Y;
    moveRect.width = lX;
    moveRect.height = lY;
  }

  @Override
  public void drawLast(Graphics graphrubber) {
    // The last or stretched point acts as an offset: a node set up at (10, 20) with last at (5, 5)
    // is outlined at (15, 25).
    drawRect(graphrubber, moveRect.x+last.x, moveRect.y+last.y,
    moveRect.width, moveRect.height);
  }

  @Override
  public void drawNext(Graphics graphrubber) {
    drawRect(graphrubber, moveRect.x+stretched.x,
      moveRect.y+stretched.y, moveRect.width, moveRect.height);
  }

  static void drawRect(Graphics g, int rx, int ry, int rw, int rh) {
    xpoints[0]=rx;
    xpoints[1]=rx+rw;
    xpoints[2]=rx+rw;
    xpoints[3]=rx;
    ypoints[0]=ry;
    ypoints[1]=ry;
    ypoints[2]=ry+rh;
    ypoints[3]=ry+rh;
    polig = new Polygon(xpoints, ypoints, 4);
    g.drawPolygon(polig);
  }
}
