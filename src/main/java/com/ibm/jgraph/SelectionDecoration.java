package com.ibm.jgraph;

import java.awt.Component;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;

public class SelectionDecoration extends JComponent {
  private Insets insets = new Insets(0, 0, 0, 0);
  private GraphicObject target = null;

  /**
   * Set the target for this selection decoration.
   *
   * @param object the selected object that this SelectionDecoration decorates.
   */
  void setTarget(GraphicObject object) {
    target = object;
  }

  /**
   * Get the target for this selection decoration.
   */
  public GraphicObject getTarget() {
    return target;
  }

  public void setSelectionInsets(Insets newInsets) {
    insets.top = newInsets.top;
    insets.left = newInsets.left;
    insets.bottom = newInsets.bottom;
    insets.right = newInsets.right;
  }

  public Insets getSelectionInsets() {
    return new Insets(insets.top, insets.left, insets.bottom, insets.right);
  }

  /**
   * Validate the selection decoration.
   */
  public void validate() {
    super.validate();
    if (target != null) {
      Rectangle targetBounds = target.getBounds();
      int left = insets.left;
      int right = insets.right;
      int top = insets.top;
      int bottom = insets.bottom;
      GraphCanvas graph = null;
      GraphicObject selectedObj = getTarget();
      if (selectedObj != null) {
        graph = selectedObj.getGraphCanvas();
      }
      // When not in the main paint pass the insets scale with the zoom, plus one pixel so a small
      // inset never rounds down to zero.
      if (graph != null && !(graph.isMainPaint)) {
        double zoomX = graph.getZoomFactorX();
        double zoomY = graph.getZoomFactorY();
        left = (int)(left * zoomX) + 1;
        right = (int)(right * zoomX) + 1;
        top = (int)(top * zoomY) + 1;
        bottom = (int)(bottom * zoomY) + 1;
      }
      // The decoration surrounds the target by the insets on every side.
      setBounds(new Rectangle(targetBounds.x - left, targetBounds.y - top,
        targetBounds.width + left + right, targetBounds.height + top + bottom));
    }
  }

  /**
   * Does the selection decoration contain the given position? Override this method so
   * that clicks on a selection decoration but not on any of its children actually
   * "see" nothing.
   */
  @Override
  public boolean contains(Point position) {
    return this.contains(position.x, position.y);
  }

  /**
   * Does the selection decoration contain the given position?
   *
   * @param x int - the x position.
   * @param y int - the y position.
   */
  @Override
  public boolean contains(int x, int y) {
    GraphCanvas graph = null;
    GraphicObject selectedObj = getTarget();
    if (selectedObj != null) {
      graph = selectedObj.getGraphCanvas();
    }
    // A hidden decoration or one without a target on a graph contains nothing.
    if (isVisible() && graph != null) {
      Rectangle bounds = getBounds();
      bounds.y = 0;
      bounds.x = 0;
      // Bounds are moved to the origin so the test is in local coordinates.
      if (!bounds.contains(x + bounds.x, y + bounds.y)) {
        return false;
      }
      else {
        int newX = x + bounds.x;
        int newY = y + bounds.y;
        // Only children take clicks; points in the decoration's own empty area return false so
        // they reach what lies beneath.
        for (int i = 0; i < this.getComponentCount(); i++) {
          Component child = getComponent(i);
          Point childPosition = child.getLocation();
          if (child.contains(newX - childPosition.x, newY - childPosition.y)) {
            return true;
          }
        }
      }
    }
    return false;
  }
}
