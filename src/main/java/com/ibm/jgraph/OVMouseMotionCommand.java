/*
 * Tracks drags on the overview canvas. Moving the pointer asks canvas.OVRectangle.isOn for a
 * cursor and stores it as the canvas side. A first-button drag then resizes or moves the overview
 * rectangle according to that side. Resizing grows canvas.startRectangle, which
 * OVMouseCommand.mousePressed sets, by the same amount on both sides so its center and its
 * width-to-height ratio stay fixed, and XOR-draws each step over canvas.prevRectangle. Moving only
 * feeds points to canvas.rubberbandRect, and OVMouseCommand.mouseReleased applies the final
 * rectangle.
 */
package com.ibm.jgraph;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

class OVMouseMotionCommand implements MouseMotionListener {
  private OVCanvas canvas;

  public OVMouseMotionCommand(OVCanvas canvas) {
    this.canvas = canvas;
  }

  public void mouseDragged(MouseEvent e) {
    int side = canvas.getSide();

    Point prevPoint = canvas.getPrevPoint();

    if ((e.getModifiers() & InputEvent.BUTTON2_MASK) == 0 && (e.getModifiers() & InputEvent.BUTTON3_MASK) == 0) {
      // Marks a drag in progress; mousePressed will not start a new resize while this is set, and
      // mouseReleased clears it.
      canvas.draggingOn = true;
      int ix, iy;
      ix = iy = 0;
      double ratio = 1.0;
      // A zero-height start rectangle leaves the ratio at 1.0 rather than dividing by zero.
      if (canvas.startRectangle.height != 0)
        ratio = (double) canvas.startRectangle.width / (double) canvas.startRectangle.height;
      switch (side) {
      case Cursor.SW_RESIZE_CURSOR: {
        int dy = (e.getY() - (canvas.startRectangle.y + canvas.startRectangle.height));
        int dx = canvas.startRectangle.x - e.getX();
        ix = (dx > dy * ratio) ? dx : (int) (dy * ratio);
        iy = (int) (ix / ratio);
        break;
      }
      case Cursor.SE_RESIZE_CURSOR: {
        int dy = (e.getY() - (canvas.startRectangle.y + canvas.startRectangle.height));
        int dx = e.getX() - (canvas.startRectangle.x + canvas.startRectangle.width);
        // The larger pull, measured in width units, wins and the height follows it; e.g. a 100x50
        // start (ratio 2) dragged 10 right and 8 below its corner gives dy*ratio 16 > 10, so
        // ix=16, iy=8.
        ix = (dx > dy * ratio) ? dx : (int) (dy * ratio);
        iy = (int) (ix / ratio);
        break;
      }
      case Cursor.NW_RESIZE_CURSOR: {
        int dy = canvas.startRectangle.y - e.getY();
        int dx = canvas.startRectangle.x - e.getX();
        ix = (dx > dy * ratio) ? dx : (int) (dy * ratio);
        iy = (int) (ix / ratio);
        break;
      }
      case Cursor.NE_RESIZE_CURSOR: {
        int dx = (e.getX() - (canvas.startRectangle.x + canvas.startRectangle.width));
        int dy = canvas.startRectangle.y - e.getY();
        ix = (dx > dy * ratio) ? dx : (int) (dy * ratio);
        iy = (int) (ix / ratio);
        break;
      }
      case Cursor.N_RESIZE_CURSOR:
        iy = canvas.startRectangle.y - e.getY();
        ix = (int) (iy * ratio);
        break;
      case Cursor.S_RESIZE_CURSOR:
        iy = e.getY() - (canvas.startRectangle.y + canvas.startRectangle.height);
        ix = (int) (iy * ratio);
        break;
      case Cursor.W_RESIZE_CURSOR:
        ix = canvas.startRectangle.x - e.getX();
        iy = (int) (ix / ratio);
        break;
      case Cursor.E_RESIZE_CURSOR:
        ix = e.getX() - (canvas.startRectangle.x + canvas.startRectangle.width);
        iy = (int) (ix / ratio);
        break;
      case Cursor.MOVE_CURSOR:
        // Runs only after mousePressed set OVRectangleDrag inside the canvas; on release the
        // rectangle is shifted by the distance from the anchor to the release point.
        if (canvas.OVRectangle.OVRectangleDrag && !canvas.mouseExited) {
          if (isValidDrag(e.getX(), e.getY())) {
            canvas.rubberbandRect.stretch(new Point(e.getX(), e.getY()));
            canvas.rubberbandRect.setMyStretched(new Point(e.getX(), e.getY()));
          } else
            canvas.rubberbandRect.setMyStretched(new Point(e.getX(), e.getY()));
		}
        break;
      default:
        break;
      }
      if (side != Cursor.MOVE_CURSOR) {
        // ix and iy are added on each side, so the rectangle stays centred on the start one: with
        // ix=16, iy=8 a 100x50 rectangle becomes 132x66.
        canvas.currRectangle.x = canvas.startRectangle.x - ix;
        canvas.currRectangle.y = canvas.startRectangle.y - iy;
        canvas.currRectangle.width = canvas.startRectangle.width + 2 * ix;
        canvas.currRectangle.height = canvas.startRectangle.height + 2 * iy;

        prevPoint.x = e.getX();
        prevPoint.y = e.getY();
        canvas.setPrevPoint(prevPoint);

        // Drawing a rectangle twice in XOR mode restores the pixels, so redrawing prevRectangle
        // erases the last outline; prevRectangle must always match the outline on screen, which
        // the copy below keeps true.
        Graphics g = canvas.getGraphics();
        g.setXORMode(canvas.xorColor); // set to XOR color to act as magic eraser

        // erase the previous rectangle and draw the new one
        RubberbandNodeObject.drawRect(g, canvas.prevRectangle.x, canvas.prevRectangle.y, canvas.prevRectangle.width,
            canvas.prevRectangle.height);
        g.setXORMode(canvas.xorColor); // set to XOR color to act as magic eraser
        RubberbandNodeObject.drawRect(g, canvas.currRectangle.x, canvas.currRectangle.y, canvas.currRectangle.width,
            canvas.currRectangle.height);
        canvas.prevRectangle.x = canvas.currRectangle.x;
        canvas.prevRectangle.y = canvas.currRectangle.y;
        canvas.prevRectangle.width = canvas.currRectangle.width;
        canvas.prevRectangle.height = canvas.currRectangle.height;
      }
    }
  }

  public void mouseMoved(MouseEvent e) {
    // isOn returns a Cursor type constant, so one value serves as the cursor and as the side the
    // press, drag and release handlers switch on.
    int side = canvas.OVRectangle.isOn(e.getX(), e.getY());
    canvas.setCursor(new Cursor(side));
    canvas.setSide(side);
  }

  /**
   * Accepts every position, so a move drag always stretches the rubberband.
   */
  boolean isValidDrag(int x, int y) {
    return true;
  }
}
