/*
 * Wraps a graph canvas in a bordered panel with horizontal and vertical scroll bars and keeps the
 * bars in step with the canvas's window position. resetScrollbars decides which bars appear from
 * the graph bounds and the space left for the canvas, and it clamps the window position on any
 * axis without a bar. updateScrollbars then sets the range of each shown bar from the bounds and
 * the current position. The adjustment listeners scroll the canvas on every bar change. The mouse
 * listeners also scroll on release when immediate scrolling is off, using mouseState to know that
 * a press came first.
 */
package com.ibm.jgraph;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.border.LineBorder;

class ScrollGraph extends JPanel implements ParentGraph {
  GraphCanvas graph;
  JScrollBar hBar;
  JScrollBar vBar;
  HBarAdjustmentListener hBarListener;
  VBarAdjustmentListener vBarListener;
  ScrollBarMouseCommand hBarMouseListener;
  ScrollBarMouseCommand vBarMouseListener;
  /**
   * Border width in pixels, which getGraphCanvasSize subtracts twice on each axis.
   */
  private int borderThickness = 2;
  private boolean hBarShown = true;
  private boolean vBarShown = true;
  /**
   * When false, releasing the mouse on a bar also scrolls to the bar's value. The adjustment
   * listeners scroll either way.
   */
  private boolean isImmediateScroll = true;

  /**
   * mouseState:
   * 	0 : no state
   * 	1 : mousePressed state
   */
  private int mouseState = 0;

  public ScrollGraph() {
    this(Color.white, new Font("SansSerif", Font.PLAIN, 14));
  }

  public ScrollGraph(Color bgColor, Font defaultFont) {
    this(new GraphCanvas(bgColor, defaultFont));
  }

  public ScrollGraph(GraphCanvas graph) {
    this.graph = graph;
    this.graph.setParentGraphCanvas(this);
    // The canvas receives this panel's component events, such as resizing.
    addComponentListener(this.graph);
    // The orientations are the JScrollBar constants;
    // ScrollBarMouseCommand relies on HORIZONTAL for the horizontal bar.
    hBar = new JScrollBar(JScrollBar.HORIZONTAL);
    vBar = new JScrollBar(JScrollBar.VERTICAL);
    hBarListener = new HBarAdjustmentListener();
    vBarListener = new VBarAdjustmentListener();
    hBar.addAdjustmentListener(hBarListener);
    vBar.addAdjustmentListener(vBarListener);
    hBarMouseListener = new ScrollBarMouseCommand(hBar);
    vBarMouseListener = new ScrollBarMouseCommand(vBar);
    setBorder(new LineBorder(Color.black, borderThickness));
    setLayout(new BorderLayout());
    add("East", vBar);
    add("South", hBar);
    add("Center", this.graph);
  }

  /**
   * The new canvas takes the old one's place as component listener, but is not given this panel
   * as its parent, unlike in the constructor.
   */
  public void setGraphCanvas(GraphCanvas graph) {
    remove(this.graph);
    removeComponentListener(this.graph);
    this.graph = graph;
    addComponentListener(this.graph);
    add("Center", this.graph);
    hBar.removeAdjustmentListener(hBarListener);
    vBar.removeAdjustmentListener(vBarListener);
    hBar.removeMouseListener(hBarMouseListener);
    vBar.removeMouseListener(vBarMouseListener);
    hBarListener = new HBarAdjustmentListener();
    vBarListener = new VBarAdjustmentListener();
    hBar.addAdjustmentListener(hBarListener);
    vBar.addAdjustmentListener(vBarListener);
    hBarMouseListener = new ScrollBarMouseCommand(hBar);
    vBarMouseListener = new ScrollBarMouseCommand(vBar);
    hBar.addMouseListener(hBarMouseListener);
    vBar.addMouseListener(vBarMouseListener);
  }

  public GraphCanvas getGraphCanvas() {
    return graph;
  }

  public Dimension getGraphCanvasSize() {
    // The panel size loses a shown bar's thickness plus both borders on each axis: a 400-wide
    // panel with a 15-pixel vertical bar and border 2 leaves 400-15-4 = 381.
    Dimension tempSize = getSize();
    if (vBar != null && vBarShown) {
      tempSize.width -= (vBar.getSize().width + 2 * borderThickness);
    }
    else {
      tempSize.width -= 2 * borderThickness;
    }
    if (hBar != null && hBarShown) {
      tempSize.height -= (hBar.getSize().height + 2 * borderThickness);
    }
    else {
      tempSize.height -= 2 * borderThickness;
    }
    return tempSize;
  }

  /**
   * Set scroll type of the scrollbar
   *
   * @param immediateScroll - immediate scroll type
   */
  public void setImmediateScrollType(boolean immediateScroll) {
    isImmediateScroll = immediateScroll;
  }

  /**
   * It returns true if the scroll type is immediate type or false if delay type.
   *
   * @return boolean - true if the scroll type is immediate type or false if delay type.
   */
  public boolean isImmediateScrollType() {
    return isImmediateScroll;
  }

  public void resetScrollbars() {
      Rectangle graphBounds = graph.getGraphBounds();

      // Both flags start false, so the first size check sees the full area with no bars.
      hBarShown = false;
      vBarShown = false;

      Dimension scrollingArea = getGraphCanvasSize();
      if (graphBounds.width <= scrollingArea.width) {
        hBarShown = false;
      }
      else {
        hBarShown = true;
      }
      // The height check uses the area left after the horizontal bar decision.
      scrollingArea = getGraphCanvasSize();
      if (graphBounds.height <= scrollingArea.height) {
        vBarShown = false;
      }
      else {
        vBarShown = true;
      }
      // The width is checked again because a vertical bar shown just now narrows the area and can
      // make the horizontal bar needed.
      scrollingArea = getGraphCanvasSize();
      if (graphBounds.width <= scrollingArea.width) {
        hBarShown = false;
      }
      else {
        hBarShown = true;
      }

      Point newWindowPosition = graph.getWindowPosition();
      scrollingArea = getGraphCanvasSize();
      int newWindowPositionX = newWindowPosition.x;
      int newWindowPositionY = newWindowPosition.y;

      // With no bar on an axis, the window is clamped inside the graph's extent. For a graph at x
      // 0 and 300 wide in a 400-wide area, a window at 50 moves to 0, and a window at -200 moves
      // to -100 so that its far edge still reaches 300.
      if (!hBarShown) {
        if (newWindowPositionX > graphBounds.x) {
          newWindowPositionX = graphBounds.x;
        }
        if (newWindowPositionX + scrollingArea.width < graphBounds.x + graphBounds.width) {
          newWindowPositionX = graphBounds.x + graphBounds.width - scrollingArea.width;
        }
      }
      if (!vBarShown) {
      if (newWindowPositionY > graphBounds.y) {
          newWindowPositionY = graphBounds.y;
        }
        if (newWindowPositionY + scrollingArea.height < graphBounds.y + graphBounds.height) {
          newWindowPositionY = graphBounds.y + graphBounds.height - scrollingArea.height;
        }
      }

      if (hBarShown) {
        hBar.setVisible(true);
      }
      else {
        hBar.setVisible(false);
      }
      if (vBarShown) {
        vBar.setVisible(true);
      }
      else {
        vBar.setVisible(false);
      }
      // The layout is redone so that the canvas takes the space of any hidden bar before the new
      // window position is applied.
      invalidate();
      validate();
      graph.setWindowPosition(new Point(newWindowPositionX, newWindowPositionY));
  }

  public void updateScrollbars() {
      Point windowPosition = graph.getWindowPosition();
      Rectangle graphBounds = graph.getGraphBounds();
      Dimension scrollingArea = getGraphCanvasSize();

      if (hBarShown) {
        // The value is the window position, the extent is the visible width, and the minimum and
        // maximum are the graph's left and right edges. The final true marks the value as
        // adjusting.
        hBar.getModel().setRangeProperties(windowPosition.x,
          scrollingArea.width, graphBounds.x, graphBounds.x + graphBounds.width, true);
        // A unit step is a fifth of the visible width and a block step is the whole width: 381
        // pixels give 76 and 381.
        hBar.setUnitIncrement(scrollingArea.width / 5);
        hBar.setBlockIncrement(scrollingArea.width);
      }
      if (vBarShown) {
        vBar.getModel().setRangeProperties(windowPosition.y,
          scrollingArea.height, graphBounds.y, graphBounds.y + graphBounds.height, true);
        vBar.setUnitIncrement(scrollingArea.height / 5);
        vBar.setBlockIncrement(scrollingArea.height);
      }
      graph.getLayout().layoutContainer(graph);
  }

  class VBarAdjustmentListener implements AdjustmentListener {
    public void adjustmentValueChanged(AdjustmentEvent e) {
      graph.doneEntering(true);
      int value = vBar.getValue();
      Point windowPosition = graph.getWindowPosition();
      // Only the vertical coordinate comes from the bar, and x keeps the canvas's current value.
      windowPosition.y = value;
      graph.scrollTo(windowPosition);
      graph.getLayout().layoutContainer(graph);
    }
  }

  class HBarAdjustmentListener implements AdjustmentListener {
    public void adjustmentValueChanged(AdjustmentEvent e) {
      graph.doneEntering(true);
      int value = hBar.getValue();
      Point windowPosition = graph.getWindowPosition();
      windowPosition.x = value;
      graph.scrollTo(windowPosition);
      graph.getLayout().layoutContainer(graph);
    }
  }

  class ScrollBarMouseCommand implements MouseListener {
    private JScrollBar bar;

    public ScrollBarMouseCommand(JScrollBar bar) {
      this.bar = bar;
    }

    public void mousePressed(MouseEvent evt) {
      // Records the press so that the release knows the bar was pressed first.
      mouseState = 1;
    }

    public void mouseReleased(MouseEvent evt) {
      // In delay mode the scroll happens here, once, to the value the bar holds on release.
      if (!isImmediateScroll && mouseState == 1) {
        graph.doneEntering(true);
        int value = bar.getValue();
        Point windowPosition = graph.getWindowPosition();
        // HORIZONTAL is the horizontal bar.
        if (bar.getOrientation() == JScrollBar.HORIZONTAL) {
          windowPosition.x = value;
        }
        else {
          windowPosition.y = value;
        }
        graph.scrollTo(windowPosition);
      }
      // The canvas is laid out after any press and release on the bar, in either scroll mode.
      if (mouseState == 1) {
        graph.getLayout().layoutContainer(graph);
      }
      mouseState = 0;
    }

    public void mouseEntered(MouseEvent evt) { }
    public void mouseExited(MouseEvent evt) { }
    public void mouseClicked(MouseEvent evt) { }
  }
}
