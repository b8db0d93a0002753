/*
 * Lays out an icon object and a label object inside a node, choosing the node's model size and
 * each child's model position. The constructor builds a single-line or wrapping label and copies
 * the static default alignment and icon location. It then adds the children, plus two expand-state
 * boxes and a frame rectangle when isExpandBox is set. updateCache recomputes the layout only when
 * the cache is invalid or the canvas zoom has moved, and it writes the resulting size back through
 * setters behind the isReturn guard. getEntryBounds and getStringAtModel then report where the
 * label lies, in view space for painting and in model space for hit testing.
 */
package com.ibm.jgraph;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;

/**
  * A NodeObject that conveniently implements an icon and a label with
  * the following properties:
  *
  * 1) The icon and label are placed in the node, preserving the preferred size
  *    as much as possible, without overlapping.
  * 2) The node grows to fit the icon and label inside its container insets.
  */
public class AlignableNodeObject extends NodeObject {
    /**
     * Values for setAlignment. With no icon image they place the label within the node. With an
     * icon beside the label, TOP lines up the top edges and any value other than TOP or CENTER
     * lines up the bottom edges. With an icon above, below or centered, RIGHT lines up the right
     * edges and any value other than RIGHT or CENTER lines up the left edges.
     */
    public static final int LEFT    = 1;
    public static final int CENTER  = 2;
    public static final int RIGHT   = 3;
    public static final int TOP     = 4;
    public static final int BOTTOM  = 5;

    /**
     * Values for setIconLocation. ICON_CENTER, like any unrecognized value, makes the inner area
     * at least as wide as label plus icon and as tall as label plus icon.
     */
    public static final int ICON_TOP    = 1;
    public static final int ICON_LEFT   = 2;
    public static final int ICON_BOTTOM = 3;
    public static final int ICON_RIGHT  = 4;
    public static final int ICON_CENTER = 5;

    // Static Properties
    private static int  defaultAlignment = LEFT;
    /**
     * The alignment and icon location are copied into each node at construction, so changing these
     * defaults affects only nodes built afterwards.
     */
    private static int  defaultIconLocation = ICON_LEFT;
    private static Insets  defaultLabelInsets  = new Insets(3,3,3,3);
    private static Insets  defaultIconInsets  = new Insets(3,3,3,3);

    // Properties
    protected GraphicObject   iconObj;
    protected RectObject      rObj = null;
    protected int       alignment;
    protected int       iconLocation;
    protected String    label;
    /**
     * Zoom factors recorded by updateCache, used to skip a recompute while the cache is valid and
     * both factors have moved by less than 0.001.
     */
    protected double    lastZoomX = 1.0;
    protected double    lastZoomY = 1.0;
    /**
     * Last computed outer size, including container insets and both expand-box heights.
     */
    protected int modelWidth = 0;
    protected int modelHeight = 0;
/**
 * True only while updateCache writes its own size back, so any updateCache reached from those
 * setters returns at once.
 */
protected boolean isReturn = false;

    public AlignableNodeObject(String label, GraphicObject iconObj) {
        this(label, iconObj, false);
    }

    /**
     * iconObj must not be null: its width is read for a multi-line label and its paddings are set
     * below.
     */
    public AlignableNodeObject(String label, GraphicObject iconObj, boolean isMultiLine) {
        this.label = label;
        if (isMultiLine) {
            // A wrapping label gets a model width of twice the icon's model width, e.g. a 16-wide
            // icon gives a 32-wide label.
            this.labelObj = new MultiLineStringObject(label);
            ((MultiLineStringObject) this.labelObj).setModelWidth(iconObj.getModelWidth() * 2);
        } else {
            this.labelObj = new StringObject(label);
        }
        labelObj.setJustification(JustifiableObject.CENTERED);
        labelObj.setModelPaddings(defaultLabelInsets);
        alignment = defaultAlignment;
        iconLocation = defaultIconLocation;
        this.iconObj = iconObj;
        iconObj.setModelPaddings(defaultIconInsets);
        // The frame rectangle is given no bounds here; updateCache sizes it to the icon-and-label
        // area between the two boxes.
        if(isExpandBox) {
            parentBox = new ExpandStateObject(boxSize, boxInsets);
            childBox = new ExpandStateObject(boxSize, boxInsets);
            rObj = new RectObject(null, null);
        }
        // Children are added icon first, then label, then parent box, child box and frame. Any
        // exception from add is ignored, so construction still completes.
        try {
            this.add(this.iconObj);
            this.add(this.labelObj);
            if (isExpandBox) {
                this.add(this.parentBox);
            }
            if (isExpandBox) {
                this.add(this.childBox);
            }
            if (isExpandBox) {
                this.add(this.rObj);
            }
        } catch(Exception e){}
        // Both expand boxes start disabled whether or not they were created.
        enableParentBox(false);
        enableChildBox(false);
    }

    public GraphicObject getIconObject() {
        return (iconObj);
    }

    /**
     * The new value is used only the next time updateCache recomputes the layout.
     */
    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public static void setDefaultAlignment(int defaultAlignment) {
        AlignableNodeObject.defaultAlignment = defaultAlignment;
    }

    public int getAlignment() {
        return alignment;
    }

    public static int getDefaultAlignment() {
        return defaultAlignment;
    }

    public void setIconLocation(int iconLocation) {
        this.iconLocation = iconLocation;
    }

    public static void setDefaultIconLocation(int defaultIconLocation) {
        AlignableNodeObject.defaultIconLocation = defaultIconLocation;
    }

    public int getIconLocation() {
        return iconLocation;
    }

    public static int getDefaultIconLocation() {
        return defaultIconLocation;
    }

    public void setLabelInsets(Insets insets) {
        labelObj.setPaddings(insets);
    }

    public static void setDefaultLabelInsets(Insets insets) {
        AlignableNodeObject.defaultLabelInsets = insets;
    }

    public Insets getLabelInsets() {
        return labelObj.getInsets();
    }

    public static Insets getDefaultLabelInsets() {
        return defaultLabelInsets;
    }

    public void setIconInsets(Insets insets) {
        iconObj.setPaddings(insets);
    }

    public static void setDefaultIconInsets(Insets insets) {
        AlignableNodeObject.defaultIconInsets = insets;
    }

    public Insets getIconInsets() {
        return iconObj.getInsets();
    }

    public static Insets getDefaultIconInsets() {
        return defaultIconInsets;
    }

    /**
     * Title: updateCache
     * Description: Called to update the container caches.
     */
    protected void updateCache() {
// Re-entry from this method's own size setters stops here.
if (isReturn) {
return;
}
        GraphCanvas gc = getGraphCanvas();
        if (gc == null) {
            return;
        }
        // On a valid cache, zoom 1.0 to 1.0005 returns at once. Zoom 1.0 to 1.5 records 1.5 and
        // falls through to a full recompute. On an invalid cache the recorded zoom is left as it
        // was.
        if (isCacheValid()) {
            double newZoomX = gc.getZoomFactorX();
            double newZoomY = gc.getZoomFactorY();
            if (Math.abs(newZoomX - lastZoomX) < 0.001 && Math.abs(newZoomY - lastZoomY) < 0.001) {
                return;
            } else {
                lastZoomX = newZoomX;
                lastZoomY = newZoomY;
            }
        }

        setCacheValid(true);
        int w = 0;
        int h = 0;
        int iW = (int) Math.round(iconObj.getModelWidth());
        int iH = (int) Math.round(iconObj.getModelHeight());
        int lW = (int) Math.round(labelObj.getModelWidth());
        int lH = (int) Math.round(labelObj.getModelHeight());

        int mW = (int) Math.round(getModelWidth());
        int mH = (int) Math.round(getModelHeight());
        // The node's current height includes both expand boxes, so they are removed to leave the
        // icon-and-label area.
        if (isExpandBox) {
            mH -= (int) Math.round(parentBox.getModelHeight() + childBox.getModelHeight());
        }
        Insets modCI = getModelContainerInsets();
        int miLeft = modCI.left;
        int miRight = modCI.right;
        int miTop = modCI.top;
        int miBottom = modCI.bottom;

        // Determine the overall size, without padding
        w = mW - (miLeft + miRight);
        h = mH - (miTop + miBottom);

        if (iconLocation == ICON_TOP || iconLocation == ICON_BOTTOM) {
            if (w < lW) {
                w = lW;
            }
            if (w < iW) {
                w = iW;
            }
            if (h < lH + iH) {
                h = lH + iH;
            }
        } else if (iconLocation == ICON_LEFT || iconLocation == ICON_RIGHT) {
            if (w < lW + iW) {
                w = lW + iW;
            }
            if (h< lH) {
                h = lH;
            }
            if (h < iH) {
                h = iH;
            }
        } else {
            if (w < lW + iW) {
                w = lW + iW;
            }
            if (h < lH + iH) {
                h = lH + iH;
            }
        }
        // we now have the current model width, height, without padding...
        // we need to place the icon and label without changing this size
        int lX = 0;
        int lY = 0;
        int iX = 0;
        int iY = 0;

        // With no label text only the icon is placed, by iconLocation alone. The label stays at
        // the inner origin.
        if (label == null) {
                if (iconLocation == ICON_TOP) {
                        iX = (w - iW) / 2;
                        iY = 0;
                } else if (iconLocation == ICON_BOTTOM) {
                        iX = (w - iW) / 2;
                        iY = h - iH;
                } else if (iconLocation == ICON_RIGHT) {
                        iX = w - iW;
                        iY = (h - iH) / 2;
                } else if (iconLocation == ICON_LEFT) {
                        iX = 0;
                        iY = (h - iH) / 2;
                } else { // ICON_CENTER
                        iX = (w - iW) / 2;
                        iY = (h - iH) / 2;
                }
        } else if (iconObj instanceof ImageObject && ((ImageObject) iconObj).getImage() ==  null || 
            iconObj instanceof IconObject && ((IconObject) iconObj).getIcon() ==  null) {
                // no icon to show: place the label by its alignment
                if (alignment == TOP) {
                        // TOP and BOTTOM center the label horizontally, e.g. w 94 and lW 50 give
                        // lX 22.
                        lX = (w - lW) / 2;
                        lY = 0;
                } else if (alignment == BOTTOM) {
                        lX = (w - lW) / 2;
                        lY = h - lH;
                } else if (alignment == RIGHT) {
                        lX = w - lW;
                        lY = (h - lH) / 2;
                } else if (alignment == LEFT) {
                        lX = 0;
                        lY = (h - lH) / 2;
                } else { // CENTER
                        lX = (w - lW) / 2;
                        lY = (h - lH) / 2;
                }
        } else {
                // The icon and label stack as one block centered vertically. For h 34, iH 16 and
                // lH 12 with ICON_TOP, iY is 3 and lY is 19.
                if (iconLocation == ICON_TOP) {
                        iY = (h - (lH + iH)) / 2;
                        lY = iY + iH;
                } else if (iconLocation == ICON_BOTTOM) {
                        lY = (h - (lH + iH)) / 2;
                        iY = lY + lH;
                } else { // ICON_LEFT, ICON_RIGHT, ICON_CENTER
                        // Both are first centered on their own. The taller one then stays put and
                        // the shorter moves to share its edge. With h 34, iH 16 and lH 12, iY is 9
                        // and lY is 11. Bottom alignment then moves lY to 9 + 16 - 12 = 13.
                        iY = (h - iH) / 2;
                        lY = (h - lH) / 2;
                        if (alignment != CENTER) {
                            if (alignment == TOP) {
                                if (iH > lH) {
                                    lY = iY;
                                } else {
                                    iY = lY;
                                }
                            } else { // align bottom edges
                                if (iH > lH) {
                                    lY = (iY + iH) - lH;
                                } else {
                                    iY = (lY + lH) - iH;
                                }
                            }
                        }
                }
                // Side by side, the pair is centered as one block. For w 94, iW 16 and lW 50 with
                // ICON_LEFT, iX is 14 and lX is 30.
                if (iconLocation == ICON_LEFT) {
                        iX = (w - (lW + iW)) / 2;
                        lX = iX + iW;
                } else if (iconLocation == ICON_RIGHT) {
                        lX = (w - (lW + iW)) / 2;
                        iX = lX + lW;
                } else { // ICON_TOP, ICON_BOTTOM, ICON_CENTER
                        // Both are centered, and then the narrower one moves to share the wider
                        // one's left or right edge.
                        iX = (w - iW) / 2;
                        lX = (w - lW) / 2;
                        if (alignment != CENTER) {
                            if (alignment == RIGHT) {
                                if (iW > lW) {
                                    lX = (iX + iW) - lW;
                                } else {
                                    iX = (lX + lW) - iW;
                                }
                            } else { // align left edges
                                if (iW > lW) {
                                    lX = iX;
                                } else {
                                    iX = lX;
                                }
                            }
                        }
                }
        }
        // now define the bounding box of the containter
        w += miLeft + miRight;
        h += miTop + miBottom;
        if (isExpandBox) {
            // The icon-and-label area starts just below the parent box and is framed by the
            // rectangle. Both boxes are centered horizontally, the child box directly under the
            // frame, and the outer height grows by both box heights.
            Point newLoc = new Point(0, 0 + (int) Math.round(parentBox.getModelHeight()));
            Dimension d = new Dimension(w, h);
            rObj.setModelLocation(newLoc);
            rObj.setModelSize(d);
            h += (int) Math.round(parentBox.getModelHeight() + childBox.getModelHeight());
            parentBox.setModelLocation(new Point(0 + (w - (int) Math.round(parentBox.getModelWidth())) / 2, 0));
            iconObj.setModelLocation(new Point(newLoc.x + iX + miLeft, newLoc.y + iY + miTop));
            labelObj.setModelLocation(new Point(newLoc.x + lX + miLeft, newLoc.y + lY + miTop));
            childBox.setModelLocation(new Point(0 + (w - (int) Math.round(childBox.getModelWidth())) / 2, newLoc.y + d.height));
        } else {
            iconObj.setModelLocation(new Point(iX + miLeft, iY + miTop));
            labelObj.setModelLocation(new Point(lX + miLeft, lY + miTop));
        }
        modelWidth = w;
        modelHeight = h;
// The flag keeps the size setters from re-running this layout. The cache is marked valid again
// once they return.
isReturn = true;
        setModelWidth(modelWidth, false);
        setModelHeight(modelHeight, false);
        isReturn = false;
        setCacheValid(true);
    }

    /**
     * Title: getEntryBounds
     * @param stringObj
     * Description: Returns the bounds for the specified string object in
     * the container. This part is used to determine where to paint.
     */
    public Rectangle getEntryBounds(StringObject stringObj) {
	    // Returns null when stringObj is null or the node has no canvas.
	    Rectangle rect = null;
        getBounds();

        if (stringObj != null) {
            rect = stringObj.getBounds();
            int x = (int) Math.round(stringObj.getTopLevelModelX());
            int y = (int) Math.round(stringObj.getTopLevelModelY());
            GraphCanvas gc = getGraphCanvas();
            if (gc == null) {
                return null;
            }
            Point modLoc = new Point(x, y);
            Point loc = gc.transformToView(modLoc);
            // When the icon object shows no image or icon, the inherited entry bounds are used.
            // Otherwise the result is the label's current width and height at its top-level model
            // position mapped to view coordinates.
            if (iconObj instanceof ImageObject && ((ImageObject) iconObj).getImage() ==  null || 
                iconObj instanceof IconObject && ((IconObject) iconObj).getIcon() ==  null) {
                    rect = getStringEntry(stringObj);
                } else {
                    rect = new Rectangle(loc.x, loc.y, rect.width, rect.height);
                }
        }
        return (rect);
    }

    /**
     * Only the label is hit-tested, in model coordinates. Any other point yields null.
     */
    public StringObject getStringAtModel(Point loc) {
        if (getStringEntryModel(labelObj).contains(loc.x, loc.y)) {
            return labelObj;
        }
        return null;
    }
}
