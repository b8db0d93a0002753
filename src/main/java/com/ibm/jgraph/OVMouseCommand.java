package com.ibm.jgraph;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JScrollPane;
import javax.swing.JViewport;

/**
 * Turns presses and releases on the overview canvas into either a resize of the overview rectangle
 * or a move of it, and then repositions the main graph window to match.
 */
class OVMouseCommand implements MouseListener {
  private OVCanvas canvas;

  public OVMouseCommand(OVCanvas canvas) {
    this.canvas = canvas;
  }

  public void mousePressed(MouseEvent e) {
    // Both press and release clear the token flag first, whether or not the event is handled
    // further.
    canvas.token = false;
    Rectangle r = canvas.getBounds();

    // A press outside the canvas bounds is ignored. The edges themselves count as inside.
    if (e.getX() < r.x || e.getX() > r.x + r.width || e.getY() < r.y || e.getY() > r.y + r.height)
      return;

    int side = canvas.getSide();
    // Only the primary button acts here. Middle and right presses fall through with no effect.
    if ((e.getModifiers() & InputEvent.BUTTON2_MASK) == 0 && (e.getModifiers() & InputEvent.BUTTON3_MASK) == 0) {
      switch (side) {
      case Cursor.SW_RESIZE_CURSOR:
      case Cursor.SE_RESIZE_CURSOR:
      case Cursor.NW_RESIZE_CURSOR:
      case Cursor.NE_RESIZE_CURSOR:
      case Cursor.N_RESIZE_CURSOR:
      case Cursor.S_RESIZE_CURSOR:
      case Cursor.W_RESIZE_CURSOR:
      case Cursor.E_RESIZE_CURSOR:
        // While a drag is still in progress, a new press must not restart the resize, or the XOR
        // outline drawn so far would be left on screen.
        if (!canvas.draggingOn) {
          canvas.graph.setOvResizingOn(true);
          canvas.setPrevPoint(new Point(e.getX(), e.getY()));
          // startRectangle is copied field by field so it stays a separate object from
          // prevRectangle. Drag math measures from startRectangle while prevRectangle tracks the
          // outline currently drawn.
          canvas.prevRectangle = new Rectangle(canvas.getRectCordinates());
          canvas.startRectangle.x = canvas.prevRectangle.x;
          canvas.startRectangle.y = canvas.prevRectangle.y;
          canvas.startRectangle.width = canvas.prevRectangle.width;
          canvas.startRectangle.height = canvas.prevRectangle.height;
          Graphics g = canvas.getGraphics();
          g.setXORMode(canvas.xorColor);
          // This first XOR draw puts the outline on screen. The next XOR draw of the same
          // rectangle, in the drag or the release, erases it.
          RubberbandNodeObject.drawRect(g, canvas.prevRectangle.x, canvas.prevRectangle.y, canvas.prevRectangle.width,
              canvas.prevRectangle.height);
        }
        break;
      case Cursor.MOVE_CURSOR:
        if (!canvas.mouseExited) {
          canvas.OVRectangle.OVRectangleDrag = true;
          canvas.rubberbandRect.anchor(new Point(e.getX(), e.getY()));
        }
        break;
      default:
        break;
      }
    }
  }

  public void mouseReleased(MouseEvent e) {
    canvas.token = false;
    int side = canvas.getSide();
    if ((e.getModifiers() & InputEvent.BUTTON2_MASK) == 0 && (e.getModifiers() & InputEvent.BUTTON3_MASK) == 0) {
      canvas.draggingOn = false;
      switch (side) {
      case Cursor.SW_RESIZE_CURSOR:
      case Cursor.SE_RESIZE_CURSOR:
      case Cursor.NW_RESIZE_CURSOR:
      case Cursor.NE_RESIZE_CURSOR:
      case Cursor.N_RESIZE_CURSOR:
      case Cursor.S_RESIZE_CURSOR:
      case Cursor.W_RESIZE_CURSOR:
      case Cursor.E_RESIZE_CURSOR:
        Graphics g = canvas.getGraphics();
        g.setXORMode(canvas.xorColor);
        // Drawing prevRectangle again in XOR mode erases the last outline that the drag left
        // behind.
        RubberbandNodeObject.drawRect(g, canvas.prevRectangle.x, canvas.prevRectangle.y, canvas.prevRectangle.width,
            canvas.prevRectangle.height);
        double vzx = canvas.getOVZoomFactorX();
        double vzy = canvas.getOVZoomFactorY();
        Dimension length_of_rect = new Dimension((int) (canvas.graphBounds.width * vzx), (int) (canvas.graphBounds.height * vzy));
        // The new zoom is the window size divided by the new rectangle size, times the old
        // overview zoom. Example: a 400px window, a 100px rectangle and an overview zoom of 0.25
        // give a zoom of 1.0. A zero-width rectangle divides by zero and gives Infinity.
        double scalex = ((double) canvas.graph.getWindowSize().width / (double) canvas.prevRectangle.width) * canvas.getOVZoomFactorX();
        double scaley = ((double) canvas.graph.getWindowSize().height / (double) canvas.prevRectangle.height) * canvas.getOVZoomFactorY();
        canvas.graph.setOVZoomFactor(scalex, scaley);
        setWindowPosition(canvas.prevRectangle);
        canvas.graph.setOvResizingOn(false);
        break;
      case Cursor.MOVE_CURSOR:
        if (!canvas.mouseExited) {
          if (canvas.OVRectangle.OVRectangleDrag) {
            canvas.OVRectangle.OVRectangleDrag = false;
            canvas.rubberbandRect.end(new Point(e.getX(), e.getY()));
            Point start = canvas.rubberbandRect.getAnchor();
            Rectangle r = canvas.getRectCordinates();
            // The rectangle is shifted by the distance the pointer travelled since the anchor set
            // on press.
            r.x += e.getX() - start.x;
            r.y += e.getY() - start.y;
            setWindowPosition(r);
          }
        } else {
          if (canvas.OVRectangle.OVRectangleDrag)
            canvas.OVRectangle.OVRectangleDrag = false;
		}
        break;
      default:
        break;
      }
    }
    // The resizing flag is cleared on every release, including middle and right releases, so it
    // cannot stay on.
    canvas.graph.setOvResizingOn(false);
  }

  public void mouseEntered(MouseEvent e) {
  }

  public void mouseExited(MouseEvent e) {
  }

  public void mouseClicked(MouseEvent e) {
  }

  /**
   * Sets the window under the overview rect at the current zoom.
   */
  private void setWindowPosition(Rectangle r) {
    double vzx = canvas.getOVZoomFactorX();
    double vzy = canvas.getOVZoomFactorY();
    Dimension length_of_rect = new Dimension((int) (canvas.graphBounds.width * vzx), (int) (canvas.graphBounds.height * vzy));

    Dimension windowsize = canvas.graph.getWindowSize();
    double zx = canvas.graph.getZoomFactorX();
    double zy = canvas.graph.getZoomFactorY();
    // rx and ry are the window extent measured in graph units, for example an 800px window at zoom
    // 2 gives 400.
    int rx = (int) (windowsize.width / zx);
    int ry = (int) (windowsize.height / zy);
    if (canvas.graph.isJScroll()) {
      int scrollX;
      int scrollY;

      // If the graph is wider than the rect,
      // Set window position under rect
      if (length_of_rect.width > r.width) {
        scrollX = (int) (r.x / vzx);
      }
      // If not,
      // Put window in center of graph
      else {
        scrollX = (canvas.graphBounds.width - rx) / 2;
      }

      // If the graph is taller than the rect,
      // Set window position under rect
      if (length_of_rect.height > r.height) {
        scrollY = (int) (r.y / vzy);
      }
      // If not,
      // Put window in center of graph
      else {
        scrollY = (canvas.graphBounds.height - ry) / 2;
      }

      if (canvas.graph.getParentGraphCanvas() != null) {
        JViewport vp = ((JScrollPane) canvas.graph.getParentGraphCanvas()).getViewport();
        // The scroll offset is converted to view pixels and clamped so that the viewport never
        // shows past the edges of the view.
        Point pos = new Point((int) (scrollX * zx), (int) (scrollY * zy));
        Dimension extsize = vp.getExtentSize();
        Dimension disize = vp.getViewSize();

        if (pos.x < 0)
          pos.x = 0;
        else if (pos.x + extsize.width > disize.width)
          pos.x = disize.width - extsize.width;
        if (pos.y < 0)
          pos.y = 0;
        else if (pos.y + extsize.height > disize.height)
          pos.y = disize.height - extsize.height;
        vp.setViewPosition(pos);
        canvas.graph.adjustField(null, true);
      }
    } else {
      Point p = canvas.graph.getPosition();

      // dix and diy are computed but not read.
      int dix = -p.x;
      int diy = -p.y;

      int graphX;
      int graphY;

      // If the graph is wider than the rect,
      // Set window position under rect
      if (length_of_rect.width > r.width) {
        // If the rect is about to pass the left of graph,
        // Set window position in the left end of graph
        if (r.x < 0) {
          graphX = (canvas.graphBounds.x);
        }
        // If the rect is about to pass the right end of graph,
        // Set window position in the right end of graph
        else if (r.x + r.width > length_of_rect.width) {
          graphX = (canvas.graphBounds.x + canvas.graphBounds.width - rx);
        }
        // If not,
        // Set window position under the rect
        else {
          graphX = (int) ((canvas.graphBounds.x + r.x / vzx));
        }
      }
      // If not,
      // Put window in center of graph
      else {
        graphX = (canvas.graphBounds.x + (canvas.graphBounds.width - rx) / 2);
      }

      // If the graph is taller than the rect,
      // Set window position under rect
      if (length_of_rect.height > r.height) {
        // If the rect is about to pass the top of graph,
        // Set window position in the top of graph
        if (r.y < 0) {
          graphY = (canvas.graphBounds.y);
        }
        // If the rect is about to pass the bottom of graph,
        // Set window position at the bottom of graph
        else if (r.y + r.height > length_of_rect.height) {
          graphY = (canvas.graphBounds.y + canvas.graphBounds.height - ry);
        }
        // If not,
        // Set window position under the rect
        else {
          graphY = (int) (canvas.graphBounds.y + r.y / vzy);
        }
      }
      // If not,
      // Put window in center of graph
      else {
        graphY = (canvas.graphBounds.y + (canvas.graphBounds.height - ry) / 2);
      }

      // The graph position is stored negated, so a window at graph x 50 is stored as position -50.
      Point combinatedPoint = new Point(-graphX, -graphY);
      canvas.graph.setPosition(combinatedPoint);
      canvas.graph.adjustField(null, true);
    }
  }
}
