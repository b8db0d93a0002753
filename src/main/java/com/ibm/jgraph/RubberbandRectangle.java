/*
 * Draws the rectangle dragged out from the anchor on the graph canvas and records its corners.
 * anchor clears the fixed width, fixed height, grid flag and stored corners, so the setters for
 * these must be called after it. Each draw adjusts the bounds for grid snapping, fixed sizes and
 * the canvas edges. It then turns negative sizes into a moved corner plus a positive size and
 * stores the result for getUpperLeft and getLowerRight.
 */
package com.ibm.jgraph;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;

/**
 * Rubberband that draws a rectangle instead of a line.
 */
class RubberbandRectangle extends Rubberband{
  private Point upperLeft, lowerRight;
  private Point winPos = new Point(0, 0);
  /**
   * A value of -1 lets the mouse set the size, and any other value fixes it.
   */
  private int width = -1;
  private int height = -1;
  private boolean isGridRubberbandingEnabled = false;

  public RubberbandRectangle(GraphCanvas graph) {
    super(graph);
  }

  @Override
  public void anchor(Point point) {
    super.anchor(point);
    width = -1;
    height = -1;
    upperLeft = null;
    lowerRight = null;
    isGridRubberbandingEnabled = false;
  }

  public void setConstantWidth(int newWidth) {
    width = newWidth;
  }

  public void setConstantHeight(int newHeight) {
    height = newHeight;
  }

  public void setGridRubberbandingEnabled(boolean gridEnabled) {
    isGridRubberbandingEnabled = gridEnabled;
  }

  @Override
  public void drawLast(Graphics graphrubber) {
    drawRect(graphrubber, lastBounds());
  }

  @Override
  public void drawNext(Graphics graphrubber) {
    drawRect(graphrubber, bounds());
  }

  private void drawRect(Graphics graphrubber, Rectangle bounds) {
    if (isGridRubberbandingEnabled) {
      // Grid snapping only applies to UPPERLEFT_SNAP, and only moves the lower right corner onto the
      // snap point.
      if (graph.getSnapType() == GraphCanvas.UPPERLEFT_SNAP) {
        Point pt = graph.getSnapPoint
                         ((bounds.x + bounds.width),
                          (bounds.y + bounds.height));
        bounds.width = pt.x - bounds.x;
        bounds.height = pt.y - bounds.y;
      }
    }
   // If the width or height is set, do not let the mouse control them
    int myWidth = bounds.width;
    if (width != -1) {
      myWidth = width;
    }
    int myHeight = bounds.height;
    if (height != -1) {
      myHeight = height;
    }
    int extra = 1;
    if (graph.isFixedSizeEnabled()) {
      // Make sure lower right is still on graph
      Dimension graphSize = graph.getSize();
      Insets insets = graph.getInsets();
      // Width first
      if (width == -1) {
        // A drag left past zero is cut so that the rectangle ends at x = 0.
        if ((bounds.x + myWidth) < 0) {
          myWidth = -bounds.x;
        }
        // With a canvas 200 wide, 2-pixel insets on each side and x = 50, the width is capped at
        // 200-2-2-50-1 = 145, which puts the right edge at 195.
        if ((bounds.x + myWidth) > (graphSize.width-insets.right-insets.left-extra)) {
          myWidth = graphSize.width-insets.right-insets.left-bounds.x-extra;
        }
      }
      // Height next
      if (height == -1) {
        if ((bounds.y + myHeight) < 0) {
          myHeight = -bounds.y;
        }
        if ((bounds.y + myHeight) > (graphSize.height-insets.bottom-insets.top-extra)) {
          myHeight = graphSize.height-insets.bottom-insets.top-bounds.y-extra;
        }
      }
    }
    // A drag up or left gives a negative size, so the corner moves by that amount and the size
    // turns positive: x 100 with width -30 becomes x 70 with width 30.
    if (myWidth < 0) {
      bounds.x += myWidth;
      myWidth *= -1;
    }
    if (myHeight < 0) {
      bounds.y += myHeight;
      myHeight *= -1;
    }
    // After the first draw the corner points are reused, so a Point from getUpperLeft or
    // getLowerRight changes with later draws, and both getters return null before the first draw.
    if (upperLeft == null) {
      upperLeft = new Point(bounds.x, bounds.y);
    }
    else {
      upperLeft.x = bounds.x;
      upperLeft.y = bounds.y;
    }
    if (lowerRight == null) {
      lowerRight = new Point(bounds.x + myWidth, bounds.y + myHeight);
    }
    else {
      lowerRight.x = bounds.x + myWidth;
      lowerRight.y = bounds.y + myHeight;
    }
    Polygon polig = new Polygon();
    polig.addPoint(upperLeft.x, upperLeft.y);
    polig.addPoint(lowerRight.x, upperLeft.y);
    polig.addPoint(lowerRight.x, lowerRight.y);
    polig.addPoint(upperLeft.x, lowerRight.y);
    graphrubber.drawPolygon(polig);
  }

  /**
   * Get the upper left position of the rectangle.
   */
  public Point getUpperLeft(){
    return upperLeft;
  }

  /**
   * Get the lower right position of the rectangle.
   */
  public Point getLowerRight(){
    return lowerRight;
  }

	public void setWinPos(Point point){
    	winPos.x=point.x;
        winPos.y=point.y;
	}
    public Point getWinPos(){
    	return new Point(winPos.x,winPos.y);
    }
}
