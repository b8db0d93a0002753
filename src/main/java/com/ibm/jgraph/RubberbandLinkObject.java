package com.ibm.jgraph;

import java.awt.Graphics;
import java.awt.Point;

/**
 * Rubberband that draws the line from the start of a new link to the pointer
 * while the link is dragged out.
 */
class RubberbandLinkObject extends Rubberband {
  private Point winPos = new Point(0, 0);

  public RubberbandLinkObject(GraphCanvas graph) {
    super(graph);
  }

  @Override
  public void drawLast(Graphics graphrubber) {
    graphrubber.drawLine(anchor.x, anchor.y, last.x, last.y);
  }

  @Override
  public void drawNext(Graphics graphrubber) {
    graphrubber.drawLine(anchor.x, anchor.y, stretched.x, stretched.y);
  }

  /**
   * Copies the coordinates into the existing point, so later changes to the caller's Point do not
   * move this one.
   */
  public void setWinPos(Point point) {
    winPos.x = point.x;
    winPos.y = point.y;
  }
}
