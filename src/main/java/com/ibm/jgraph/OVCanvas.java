package com.ibm.jgraph;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * The overview of a <code>GraphCanvas</code>: the whole graph drawn to the size of this
 * panel, with a rectangle around the part that is in view. Dragging the rectangle
 * scrolls the canvas, dragging its corners or sides zooms it. The overview follows
 * the canvas as an observer of its changes and of its scrolling.
 */
class OVCanvas extends JPanel implements Observer {
  GraphCanvas graph;

  /**
   * The part of the model drawn in the overview; its upper left corner is the upper
   * left corner of the graph.
   */
  Rectangle graphBounds = new Rectangle(0, 0, 1, 1);

  // the view rectangle at the start of a resize, as last drawn, and as being dragged
  Rectangle startRectangle = new Rectangle();
  Rectangle prevRectangle = new Rectangle();
  Rectangle currRectangle = new Rectangle();

  boolean draggingOn = false;
  boolean mouseExited = false;

  /**
   * Cleared by the mouse commands whenever the user works on the overview.
   */
  boolean token = true;

  Color xorColor;
  RubberbandRect rubberbandRect;
  OVRectangle OVRectangle;

  /**
   * Removes the overview from its canvas; registered on the frame holding it. The
   * canvas also calls it, with a null event, before it replaces the overview.
   */
  WindowListener winCmd;

  private JFrame frame;
  private int side = Cursor.DEFAULT_CURSOR;
  private Point prevPoint = new Point(0, 0);

  OVCanvas(JFrame frame, GraphCanvas graph) {
    this.frame = frame;
    this.graph = graph;
    setBackground(graph.getBackground());
    xorColor = getBackground();
    rubberbandRect = new RubberbandRect(this, null);
    OVRectangle = new OVRectangle(this);
    winCmd = new WindowCommand();
    // Without a frame, winCmd is only called by the canvas.
    if (frame != null)
      frame.addWindowListener(winCmd);
    addMouseListener(new OVMouseCommand(this));
    addMouseMotionListener(new OVMouseMotionCommand(this));
    addMouseListener(new MouseAdapter() {
      public void mouseEntered(MouseEvent e) {
        mouseExited = false;
      }
      public void mouseExited(MouseEvent e) {
        mouseExited = true;
      }
    });
  }

  /**
   * The canvas changed: draw it again.
   */
  public void update(Observable o, Object arg) {
    repaint();
  }

  /**
   * The canvas scrolled: draw the view rectangle at its new place.
   */
  void scrollMe() {
    repaint();
  }

  public void paintComponent(Graphics g) {
    super.paintComponent(g);
    Dimension size = getSize();
    // An empty panel draws nothing, which also keeps the ratio below from dividing by zero.
    if (size.width <= 0 || size.height <= 0)
      return;
    updateGraphBounds();
    // The canvas draws into this panel's size until restoreGraphRect, which the finally block
    // reaches even if printing throws.
    graph.setGraphRect(graphBounds, size);
    try {
      // painted as for printing, so no child paints through the buffer of the canvas window
      graph.print(g);
    }
    finally {
      graph.restoreGraphRect();
    }
    Rectangle r = getRectCordinates();
    g.setColor(Color.red);
    g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
  }

  /**
   * The graph bounds, widened to the right or downwards to the proportions of this
   * panel so the graph is not distorted.
   */
  private void updateGraphBounds() {
    // A copy, so widening it leaves the canvas's own bounds alone.
    Rectangle r = new Rectangle(graph.getGraphModelBounds());
    Dimension size = getSize();
    if (r.width <= 0 || r.height <= 0 || size.width <= 0 || size.height <= 0) {
      // Empty bounds are kept at least 1 by 1 so the zoom factors stay finite.
      graphBounds = new Rectangle(r.x, r.y, Math.max(1, r.width), Math.max(1, r.height));
      return;
    }
    double ratio = (double) size.width / size.height;
    // A 200 by 100 panel (ratio 2) and a 300 by 100 graph give bounds 300 by 150, so both axes
    // scale by 2/3.
    if (r.width < r.height * ratio)
      r.width = (int) Math.round(r.height * ratio);
    else
      r.height = (int) Math.round(r.width / ratio);
    graphBounds = r;
  }

  /**
   * Overview pixels per model unit, horizontally.
   */
  double getOVZoomFactorX() {
    return getSize().width / (double) graphBounds.width;
  }

  /**
   * Overview pixels per model unit, vertically.
   */
  double getOVZoomFactorY() {
    return getSize().height / (double) graphBounds.height;
  }

  /**
   * Returns the part of the graph in view, in overview pixels.
   */
  Rectangle getRectCordinates() {
    Point win = graph.transformToModel(graph.getWindowPosition());
    Dimension windowSize = graph.getWindowSize();
    double vzx = getOVZoomFactorX();
    double vzy = getOVZoomFactorY();
    // The window position is taken to model units, then made relative to the bounds; the window
    // size, divided by the canvas zoom to get model units, is then scaled by the overview zoom.
    return new Rectangle((int) Math.round((win.x - graphBounds.x) * vzx),
                         (int) Math.round((win.y - graphBounds.y) * vzy),
                         (int) Math.round(windowSize.width / graph.getZoomFactorX() * vzx),
                         (int) Math.round(windowSize.height / graph.getZoomFactorY() * vzy));
  }

  int getSide() {
    return side;
  }

  void setSide(int side) {
    this.side = side;
  }

  Point getPrevPoint() {
    return prevPoint;
  }

  void setPrevPoint(Point p) {
    prevPoint = p;
  }

  class WindowCommand extends WindowAdapter {
    public void windowClosing(WindowEvent e) {
      // The event is not used, so the canvas may pass null.
      if (graph.getNotifier() != null)
        graph.getNotifier().deleteObserver(OVCanvas.this);
      // Only clears the canvas's reference if it still points to this overview.
      if (graph.ovCanvas == OVCanvas.this)
        graph.setOvCanvas(null);
      if (frame != null)
        frame.removeWindowListener(this);
      // Only an OVFrame is closed here; any other frame is left to whoever holds it.
      if (frame instanceof OVFrame) {
        graph.setOvFrame(null);
        frame.dispose();
      }
    }
  }
}
