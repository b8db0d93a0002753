package com.ibm.jgraph;

import java.awt.Cursor;
import java.awt.Rectangle;

/**
 * The rectangle of the overview that shows the part of the graph in view. It tells
 * which handle of it a point is on: its corners and sides resize it, its inside
 * moves it.
 */
class OVRectangle {
  private static final int MARGIN = 3;

  /**
   * Set while the rectangle is being moved with the mouse.
   */
  boolean OVRectangleDrag = false;

  private OVCanvas canvas;

  OVRectangle(OVCanvas canvas) {
    this.canvas = canvas;
  }

  /**
   * Returns the cursor type for the point: one of the resize cursors on a corner or a
   * side of the rectangle, MOVE_CURSOR inside it and DEFAULT_CURSOR outside.
   */
  int isOn(int x, int y) {
    Rectangle r = canvas.getRectCordinates();
    // Each edge is a band MARGIN pixels wide on either side of it. With r.x = 10, any x from 7 to
    // 13 is on the left edge.
    boolean left = Math.abs(x - r.x) <= MARGIN;
    boolean right = Math.abs(x - (r.x + r.width)) <= MARGIN;
    boolean top = Math.abs(y - r.y) <= MARGIN;
    boolean bottom = Math.abs(y - (r.y + r.height)) <= MARGIN;
    boolean inX = x > r.x - MARGIN && x < r.x + r.width + MARGIN;
    boolean inY = y > r.y - MARGIN && y < r.y + r.height + MARGIN;

    // Corners are tested first. A point near a corner is also near two sides, and would otherwise
    // get a side cursor.
    if (top && left) return Cursor.NW_RESIZE_CURSOR;
    if (top && right) return Cursor.NE_RESIZE_CURSOR;
    if (bottom && left) return Cursor.SW_RESIZE_CURSOR;
    if (bottom && right) return Cursor.SE_RESIZE_CURSOR;
    if (left && inY) return Cursor.W_RESIZE_CURSOR;
    if (right && inY) return Cursor.E_RESIZE_CURSOR;
    if (top && inX) return Cursor.N_RESIZE_CURSOR;
    if (bottom && inX) return Cursor.S_RESIZE_CURSOR;
    if (r.contains(x, y)) return Cursor.MOVE_CURSOR;
    return Cursor.DEFAULT_CURSOR;
  }
}
