/*
 * Draws a text label with an optional icon as a graph object by setting up one static JLabel that
 * every instance shares and painting it into the object's bounds. Because that JLabel is shared,
 * initSharedLabel must copy this instance's text, icon, colors, font and alignment into it before
 * each size query or paint. Static defaults seed each new instance's alignment, icon location,
 * opacity and colors. With minimum size enabled, updateCache derives a model size from the shared
 * label's preferred size at the current zoom, and the model size getters report it instead of the
 * superclass size.
 */
package com.ibm.jgraph;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class IconLabel extends GraphicObject {

private final static String  kCBIBMCopyright =
		"(c) Copyright Example Company 1998";

  public final static int LEFT = 1;
  public final static int CENTER = 2;
  public final static int RIGHT = 3;

  public final static int ICON_TOP = 1;
  public final static int ICON_LEFT = 2;
  public final static int ICON_BOTTOM = 3;
  public final static int ICON_RIGHT = 4;

  private String labelText;
  private Icon labelIcon;

  /**
   * Field initializers read the static defaults, so changing a default affects only instances
   * created afterwards.
   */
  private int alignment = defaultAlignment;
  private int iconLocation = defaultIconLocation;

  private Dimension minimumSize = new Dimension(0,0);

  private boolean isOpaque = isDefaultOpaque;

  private Color labelColor = defaultLabelColor;
  private Color selectedLabelColor = defaultSelectedLabelColor;

  /**
   * When true, setSize ignores its argument and the model size comes from the cached modelWidth
   * and modelHeight.
   */
  private boolean isMinimumSizeEnabled = false;
  private int modelWidth = 0;
  private int modelHeight = 0;
  /**
   * Zoom factors seen at the last recompute in updateCache, compared against the current zoom to
   * detect a change.
   */
  private double lastZoomX = 1;
  private double lastZoomY = 1;

  private static Color defaultLabelColor = Color.black;
  private static Color defaultSelectedLabelColor = Color.black;
  private static boolean isDefaultOpaque = true;

  private static JLabel sharedLabel = new JLabel();

  private static int defaultAlignment = IconLabel.LEFT;

  private static int defaultIconLocation = IconLabel.ICON_LEFT;

  public IconLabel() {
	super();
	labelText = new String("");
  }

  public IconLabel(String _label) {
	this(_label, null);
  }

  public IconLabel(String _label, Icon _icon) {
	super();
	// new String copies _label and throws NullPointerException when it is null; setText behaves
	// the same way.
	labelText = new String(_label);
	setIcon(_icon);
  }

  public String getText() {
	return labelText;
  }

  public void setText(String _labelText) {
	labelText = new String(_labelText);
  }

  public void setIcon(Icon _icon) {
	labelIcon = _icon;
  }

  public Icon getIcon() {
	return labelIcon;
  }

  public void setAlignment(int _alignment) {
	alignment = _alignment;
  }

  public static void setDefaultAlignment(int _alignment) {
	defaultAlignment = _alignment;
  }

  public int getAlignment() {
	return alignment;
  }

  public static int getDefaultAlignment() {
	return defaultAlignment;
  }

  public void setIconLocation(int _location) {
	iconLocation = _location;
  }

  public static void setDefaultIconLocation(int _location) {
	defaultIconLocation = _location;
  }

  public int getIconLocation() {
	return iconLocation;
  }

  public static int getDefaultIconLocation() {
	return defaultIconLocation;
  }

  public void setOpaque(boolean _b) {
	isOpaque = _b;
  }

  public boolean isOpaque() {
	return isOpaque;
  }

  public static void setDefaultOpaque(boolean _b) {
	isDefaultOpaque = _b;
  }

  public static boolean isDefaultOpaque() {
	return isDefaultOpaque;
  }

  public void setLabelColor(Color _c) {
	labelColor = _c;
  }

  public Color getLabelColor() {
	return labelColor;
  }

  public static void setDefaultLabelColor(Color _c) {
	defaultLabelColor = _c;
  }

  public static Color getDefaultLabelColor() {
	return defaultLabelColor;
  }

  public void setSelectedLabelColor(Color _c) {
	selectedLabelColor = _c;
  }

  public Color getSelectedLabelColor() {
	return selectedLabelColor;
  }

  public static void setDefaultSelectedLabelColor(Color _c) {
	defaultSelectedLabelColor = _c;
  }

  public static Color getDefaultSelectedLabelColor() {
	return defaultSelectedLabelColor;
  }

  public void setMinimumSizeEnabled(boolean _b) {
	isMinimumSizeEnabled = _b;
  }

  public boolean isMinimumSizeEnabled() {
	return isMinimumSizeEnabled;
  }

  /**
   * With minimum size enabled, the size becomes the shared label's preferred pixel size for the
   * current font and icon; otherwise d is used as given.
   */
  public void setSize(Dimension d) {
	if (isMinimumSizeEnabled) {
	  initSharedLabel();
	  super.setSize(sharedLabel.getPreferredSize());
	}
	else {
	  super.setSize(d);
	}
  }

  public double getModelWidth() {
	if (isMinimumSizeEnabled) {
	  return modelWidth;
	}
	else {
	  return super.getModelWidth();
	}
  }

  public double getModelHeight() {
	if (isMinimumSizeEnabled) {
	  return modelHeight;
	}
	else {
	  return super.getModelHeight();
	}
  }

  protected void updateCache() {
	GraphCanvas canvas = getGraphCanvas();
	// Without a canvas there is no zoom to measure against, so the cache is left as it is.
	if (canvas == null) {
	  return;
	}

	double currentZoomX = canvas.getZoomFactorX();
	double currentZoomY = canvas.getZoomFactorY();
	// A change of at least 0.001 on either zoom axis recomputes the cached size.
	if ((!isCacheValid()) || ((Math.abs(currentZoomX - lastZoomX) >= 0.001) ||
		(Math.abs(currentZoomY - lastZoomY) >= 0.001))) {
	  // The zoom is stored before the size is computed so the next call compares against these
	  // values.
	  lastZoomX = currentZoomX;
	  lastZoomY = currentZoomY;
	  if (isMinimumSizeEnabled) {
		initSharedLabel();
		Dimension renderedSize = sharedLabel.getPreferredSize();
		// Converts pixels to model units and adds 1 after the cast truncates; a preferred size of
		// 51x21 at zoom 2.0 gives 1 + 25 = 26 by 1 + 10 = 11.
		modelWidth = 1 + (int) (renderedSize.width / currentZoomX);
		modelHeight = 1 + (int) (renderedSize.height / currentZoomY);
	  }
	  setCacheValid(true);
	}
  }

  // This procedure adjusts the ivar shared label
  // to the current state and returns true if successful
  // or false if unsuccessful.  Note that this is called
  // in the setSize(), updateCache() and drawMe() methods.
  private boolean initSharedLabel() {
	// Returns false with no canvas and leaves the shared label as its last user set it up; drawMe
	// skips painting when it gets false.
	GraphCanvas canvas = getGraphCanvas();
	if (canvas == null) { return false; }

	Icon icon = labelIcon;
	double zoomX = canvas.getZoomFactorX();
	double zoomY = canvas.getZoomFactorY();
	// The icon is dropped when either zoom axis is more than 0.001 below 1: zoom 0.5 shows only
	// text, while 0.9995 keeps the icon.
	if ((Math.abs(zoomX - 1) > 0.001) && (zoomX < 1)) {
	  icon = null;
	}
	if ((Math.abs(zoomY - 1) > 0.001) && (zoomY < 1)) {
	  icon = null;
	}

	// Adjust to current zoom.
	sharedLabel.setFont(canvas.getFont());

	sharedLabel.setText(labelText);

	sharedLabel.setIcon(icon);

	sharedLabel.setOpaque(isOpaque());
	// Background and foreground follow the selection state, so a selected label paints in the
	// selected colors.
	sharedLabel.setBackground(isSelected() ? getSelectedColor() : getColor());
	sharedLabel.setForeground(isSelected() ? getSelectedLabelColor() :
							  getLabelColor());

	// Maps this class's LEFT and RIGHT to the Swing constants; any other value, CENTER included,
	// centers the content.
	sharedLabel.setHorizontalAlignment((alignment == LEFT) ? SwingConstants.LEFT :
									   ((alignment == RIGHT) ?
										SwingConstants.RIGHT :
										SwingConstants.CENTER));
	sharedLabel.setVerticalAlignment(SwingConstants.CENTER);

	// The text goes on the side opposite the icon: ICON_LEFT puts it to the right and ICON_TOP
	// puts it below, and a value that names neither side on an axis centers the text on that axis.
	sharedLabel.setHorizontalTextPosition((iconLocation == ICON_LEFT) ? SwingConstants.RIGHT :
										  ((iconLocation == ICON_RIGHT) ?
										   SwingConstants.LEFT :
										   SwingConstants.CENTER));
	sharedLabel.setVerticalTextPosition((iconLocation == ICON_TOP) ? SwingConstants.BOTTOM :
										((iconLocation == ICON_BOTTOM) ?
										 SwingConstants.TOP :
										 SwingConstants.CENTER));
	return true;
  }

  public void drawMe(Graphics g) {
	if (!initSharedLabel()) { return; }

	// isSizeSet is inherited; the first paint sizes the object to the label's preferred size plus
	// 3 pixels on each axis, so 40x16 becomes 43x19.
	if (!isSizeSet) {
	  // Called only when the size is not set
	  isSizeSet = true;
	  Dimension renderedSize = sharedLabel.getPreferredSize();
	  renderedSize.width += 3;
	  renderedSize.height += 3;
	  setSize(renderedSize);
	}

	Rectangle bounds = getBounds();
	// The shared label takes the object's bounds so its layout fills the whole area.
	sharedLabel.setLocation(bounds.x, bounds.y);
	sharedLabel.setSize(bounds.width, bounds.height);

	// Scissor etc
	Rectangle clip = g.getClipBounds();
	// Painting is skipped when the object lies entirely outside the clip.
	if (bounds.intersects(clip)) {
	  Rectangle clipLocal = bounds.intersection(clip);

	  // Clipping to the overlap keeps the label inside its bounds, and the translation lets the
	  // label paint from its own origin; both are undone afterwards so later drawing sees the
	  // original clip and origin.
	  g.setClip(clipLocal.x, clipLocal.y, clipLocal.width, clipLocal.height);
	  g.translate(bounds.x, bounds.y);
	  sharedLabel.paint(g);
	  g.translate(-bounds.x, -bounds.y);
	  g.setClip(clip.x, clip.y, clip.width, clip.height);
	}
  }

}
