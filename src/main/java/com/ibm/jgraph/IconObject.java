/*
 * A graph object whose size and drawing come from an Icon. Its size is zero and nothing is painted
 * when there is no icon, no canvas, or the zoom is too far below minZoom. The model size adds
 * model paddings to the icon size and the view size adds view paddings; neither is scaled by zoom.
 */
package com.ibm.jgraph;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;

import javax.swing.Icon;

public class IconObject extends GraphicObject {

  private Icon icon;

  private double minZoom = 0.1; // Don't display if smaller than it

  public IconObject(Icon _icon) {
	this(_icon, null);
  }

  public IconObject(Icon _icon, Point p) {
	super("", p, null);

	// The overriding setModelSize ignores calls, so the initial size goes through the superclass.
	if (_icon != null) {
	  super.setModelSize(new Dimension(_icon.getIconWidth(),
									   _icon.getIconHeight()));
	}
	icon = _icon;
  }

  public void setMinZoom(double _zoom) { minZoom = _zoom; }

  public double getMinZoom() { return minZoom; }

  /**
   * The size getters read the icon on every call, so a new icon changes the reported size without
   * any setter.
   */
  public void setIcon(Icon _icon) {
	icon = _icon;

  }

  public Icon getIcon() {
	return icon;
  }

  /**
   * Returns true, meaning too small to show, when either axis is more than 0.001 below minZoom.
   * With minZoom 0.1, zoom 0.05 hides the icon while 0.0995 still shows it.
   */
  private boolean checkZoom(GraphCanvas _canvas) {
	// Check the current zoom factor
	double zoomX = _canvas.getZoomFactorX();
	double zoomY = _canvas.getZoomFactorY();
	if (((Math.abs(zoomX - minZoom) > 0.001) && (zoomX < minZoom)) ||
		((Math.abs(zoomY - minZoom) > 0.001) && (zoomY < minZoom))) {
	  return true;
	}

	return false;
  }

  // The size follows the icon, so the size setters are ignored
  public void setModelWidth(double _width) { }

  public double getModelWidth() {
	GraphCanvas canvas = getGraphCanvas();
	if ((icon == null) || (canvas == null)) { return 0; }

	if (checkZoom(canvas)) { return 0; } // too small

	Insets paddings = getModelPaddings();
	return paddings.left + icon.getIconWidth() + paddings.right;
  }

  public void setModelHeight(double _height) { }

  public double getModelHeight() {
	GraphCanvas canvas = getGraphCanvas();
	if ((icon == null) || (canvas == null)) { return 0; }

	if (checkZoom(canvas)) { return 0; } // too small

	Insets paddings = getModelPaddings();
	return paddings.top + icon.getIconHeight() + paddings.bottom;
  }

  public void setModelSize(Dimension _size) { }

  public int getWidth() {
	GraphCanvas canvas = getGraphCanvas();
	if ((icon == null) || (canvas == null)) { return 0; }

	if (checkZoom(canvas)) { return 0; } // too small

	Insets paddings = getPaddings();
	return paddings.left + icon.getIconWidth() + paddings.right;
  }

  public int getHeight() {
	GraphCanvas canvas = getGraphCanvas();
	if ((icon == null) || (canvas == null)) { return 0; }

	if (checkZoom(canvas)) { return 0; } // too small

	Insets paddings = getPaddings();
	return paddings.top + icon.getIconHeight() + paddings.bottom;
  }

  public void setSize(Dimension _size) { }

  public void drawMe(Graphics g) {
	// Based on the check zoom we know whether it should be painted
	GraphCanvas canvas = getGraphCanvas();
	if ((icon == null) || (canvas == null)) { return ; }
	if (checkZoom(canvas)) { return ; } // not drawn

	Insets paddings = getPaddings();
	// The icon paints at the padding offset and at its own pixel size.
	icon.paintIcon(this, g, paddings.left, paddings.top);
  }
}
