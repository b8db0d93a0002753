package com.ibm.jgraph;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;

 /**
 * Rect Object is a graphic object drawn as a plain or rounded
 * rectangle, either filled or empty, with an optional border.
 */

public class RectObject extends GraphicObject {
  public final static int ROUND_RECT = 1;
  public final static int RECT = 2;
  public final static int SOLID = 3;
  public final static int EMPTY = 4;

  /**
   * The Width of the corner
   */
  private int arcWidth = 5;

  /**
   * The Height of the corner
   */
  private int arcHeight = 5;

  /**
   * Shape of the object.
   */
  private int shape = RECT;

  /**
   * Fill type of the object.
   */
  private int fill = EMPTY;

  /**
   * a flag to fill the object to the width of the edge.
   */
  private boolean fillWidth = false;

  /*
   * The following parameters are for overlapped objects. onTop refers to the fact
   * that the object is now being dragged on top of another object.
   */
  private boolean onTop = false; //refers to whether this object's drawn on top of another
  private String indStr; // the string that horizontally overlaps
  private Color borderColor = null; // border

  // When set, no more layout will be done anymore
  //
  public boolean noLayout = false;

  private static int indent = 0;

  /**
   * Creates a rect with given properties.
   */
  public RectObject(Point p, Dimension d) {
    super("", p, d);
    setLayout(new ColumnLayout());
  }

  /**
   * Draws the rect object.
   */
  public void drawMe(Graphics g) {

    if (!isVisible())
      return;

    GraphCanvas canvas = getGraphCanvas();
    double wf;
    double hf;
    wf = 1.0;
    hf = 1.0;

    if (canvas != null) {
      // Are we painting on the screen?
      wf = canvas.getZoomFactorX();
      hf = canvas.getZoomFactorY();
    }

    Rectangle bounds = getBounds();

    // Drawing happens inside the insets. The border is drawn one pixel short of the bounds so that
    // it stays within them.
    Insets insets = getInsets();
    bounds.width -= (insets.left + insets.right);
    bounds.height -= (insets.top + insets.bottom);

    if (this.isSelected())
      g.setColor(getSelectedColor());
    else
      g.setColor(getColor());

    // When printing, the print zoom replaces the screen zoom. Only the corner arcs are scaled by
    // it, not the bounds.
    if (canvas != null && canvas.isPrintOn()) {
      // Are we printing? Then use the print zoom factors
      wf = canvas.getPrintZoomFactorX();
      hf = canvas.getPrintZoomFactorY();
    }

    // Paint inside the insets
    g.translate(insets.left, insets.top);

    if (fill == SOLID) {
      // Fill the bounds
      if (shape == ROUND_RECT) {
        g.fillRoundRect(0, 0, bounds.width, bounds.height, (int) (arcWidth * wf), (int) (arcHeight * hf));
      }
      else {
        g.fillRect(0, 0, bounds.width, bounds.height);
      }
      // A solid shape draws its border in borderColor. An empty shape draws its border in the
      // object color, and borderColor only decides whether a border is drawn at all.
      if (borderColor != null) {
        // Draw the border
        g.setColor(borderColor);
        if (shape == ROUND_RECT) {
          g.drawRoundRect(0, 0, bounds.width - 1, bounds.height - 1, (int) (arcWidth * wf), (int) (arcHeight * hf));
        }
        else {
          g.drawRect(0, 0, bounds.width - 1, bounds.height - 1);
        }
      }
    }
    else {
      if (borderColor != null) {
        // Draw the border
        g.setColor(getColor());
        if (shape == ROUND_RECT) {
          g.drawRoundRect(0, 0, bounds.width - 1, bounds.height - 1, (int) (arcWidth * wf), (int) (arcHeight * hf));
        }
        else {
          g.drawRect(0, 0, bounds.width - 1, bounds.height - 1);
        }
      }
    }

    // The translation is undone so that the Graphics is handed back to the caller unshifted.
    g.translate(-insets.left, -insets.top);
  }

  /**
   * Sets the fill type of the object.
   *
   * @param f fill type
   */
  public void setFill(int f) {
    fill = f;
  }

  /**
   * returns the fill type of the object.
   */
  public int getFill() {
    return fill;
  }

  /**
   * Sets the border color of the object.
   *
   * @param c border color
   */
  public void setBorder(Color c) {
    borderColor = c;
  }

  /**
   * Sets the shape of the object. Either RectObject.RECT or RectObject.ROUND_RECT.
   *
   * @param s either RectObject.RECT or RectObject.ROUND_RECT
   */
  public void setShape(int s) {
    shape = s;
  }

  /**
   * returns the shape of the object.
   */
  public int getShape() {
    return shape;
  }

  /**
   * Sets the arcWidth.
   *
   * @param arcWidth arcWidth. This is used only when the shape is RectObject.ROUND_RECT.
   */
  public void setArcWidth(int arcWidth) {
    this.arcWidth = arcWidth;
  }

  /**
   * returns the arcWidth.
   */
  public int getArcWidth() {
    return arcWidth;
  }

  /**
   * Sets the arcHeight.
   *
   * @param arcHeight arcHeight. This is used only when the shape is RectObject.ROUND_RECT.
   */
  public void setArcHeight(int arcHeight) {
    this.arcHeight = arcHeight;
  }

  /**
   * returns the arcHeight.
   */
  public int getArcHeight() {
    return arcHeight;
  }

  /**
   * Sets the fillWidth flag to the specified state.
   *
   * @param fw the state of fillWidth
   */
  public void setFillWidth(boolean fw) {
    fillWidth = fw;
  }

  /**
   * returns the fillWidth flag.
   */
  public boolean isFillWidth() {
    return fillWidth;
  }
}
