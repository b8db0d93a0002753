/*
 * Draws a marker shape, such as an arrowhead, diamond, box or circle, at one end of a link, with
 * up to two text labels beside it, and reports bounds that cover both. The shape is a small set of
 * integer unit points, built in by type or given by the caller, which updateCache scales by half
 * the decoration size, rotates to face along the link's end segment and moves onto the link end,
 * storing the result in model coordinates. drawMe calls updateViewCache to map those points to
 * view coordinates and then fills or outlines them. setLink must be called before bounds, the
 * entry point or drawing is requested, because updateCache reads the link's points. The
 * shape-changing setters clear the cache flag, so the next query recomputes everything.
 */
package com.ibm.jgraph;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.Vector;

public class LinkDecorationObject extends CompositeObject
{
    /**
     * Shape codes for decorationType; SOLID also serves as a fill code, and in this class fillType
     * is only compared with SOLID, so any other value draws an outline.
     */
    public static final int SOLID 		= 0;
    public static final int EMPTY 		= SOLID + 1;
    public static final int CIRCLE 		= EMPTY + 1;
    public static final int DIAMOND 		= CIRCLE + 1;
    public static final int TRIANGLE 		= DIAMOND + 1;
    public static final int BOX			= TRIANGLE + 1;
    public static final int ARROW 		= BOX + 1;
    public static final int NONE		= ARROW + 1;
    public static final int USER_DEFINED 	= NONE + 1;

    /**
     * Link-end codes, numbered after the shape codes; updateCache treats any linkEnd other than
     * SOURCE as the target end, including the default 0.
     */
    public static final int SOURCE 	= 9;
    public static final int TARGET 	= SOURCE + 1;

    private int decorationType;
    private int fillType;
    private int linkEnd;

    private LinkObject linkObj;

    /**
     * Gaps in model units between the link entry point and the labels; marginX is used beside a
     * mostly horizontal link, marginY on a steep one and for vertical offsets.
     */
    private int marginX = 15;
    private int marginY = 5;

    private boolean hasFocus = false;

    /**
     * Shared defaults read at use time, so changing one affects every instance that has no colour
     * of its own.
     */
    private static Color 	lineDefaultColor = Color.black;
    private static Color 	textDefaultColor = Color.black;
    private static Color 	selectionDefaultColor = Color.blue;

    private Color lineColor, textColor, selectionColor;

    /**
     * Labels for text positions 0 and 1, created lazily by setText, added as children and placed
     * on opposite sides of the link entry by updateCache.
     */
    private StringObject textString_1, textString_2;
    /**
     * -1 until setFont registers a font; when the FontManager lookup gives null, the canvas font
     * is used instead.
     */
    private int fontKey = -1;

    /**
     * Shared and changed in place by setDefaultSize; used whenever decorationSize is null.
     */
    private static Dimension 	defaultSize = new Dimension(8,16);
    private Dimension 		decorationSize;

    /**
     * Shape points in unit steps; updateCache multiplies x by half the width and y by half the
     * height, so the built-in shapes span two units in y.
     */
    private int []		xPts, yPts;
    private boolean 		isClosed = true;

    /**
     * Model-space points after scaling, rotation and translation onto the link end, plus their
     * view-space images; each has one slot per shape point.
     */
    private double []		xModelCache, yModelCache;
    private int []		xViewCache, yViewCache;
    /**
     * Where the link line should meet the decoration, in model coordinates; the same Point is
     * overwritten by each updateCache.
     */
    private Point		linkEntry = new Point(0,0);


    // bounds in model coordinates
    private double 	upperLeftX = 0.0, upperLeftY = 0.0;
    private double 	lowerRightX = 0.0, lowerRightY = 0.0;

    /**
     * Affine matrix in homogeneous form; updateCache rewrites only its first two rows, and the
     * last row stays 0 0 1.
     */
    private double [][] TR = new double[3][3];

    public LinkDecorationObject(int fillType)
    {
        // USER_DEFINED leaves no points until setPoints(Point[], boolean) supplies them.
        this(USER_DEFINED, fillType);
    }

    public LinkDecorationObject(int decorationType, int fillType)
    {
        super("", new Point(0,0));
        this.fillType 		= fillType;
        this.decorationType 	= decorationType;

        // Start from the identity so the matrix is defined before the first updateCache.
        TR[0][0] = 1; TR[0][1] = 0; TR[0][2] = 0;
        TR[1][0] = 0; TR[1][1] = 1; TR[1][2] = 0;
        TR[2][0] = 0; TR[2][1] = 0; TR[2][2] = 1;
        setPoints(decorationType);
    }

    public LinkDecorationObject(LinkDecorationObject decoration)
    {
	// Copies only the type, the fill and, for USER_DEFINED, the points and closed flag; colours,
	// size, labels, font and link are not copied.
	this(decoration.getType(), decoration.getFillType());
        if (decoration.getType() == LinkDecorationObject.USER_DEFINED)
            setPoints(decoration.getPoints(), decoration.isClosed);
    }

    public double getModelX()
    {
        // Bounds are computed lazily; each model getter rebuilds the cache first when a setter has
        // cleared it.
        if (!isCacheValid())
            updateCache();
        return upperLeftX;
    }

    public double getModelY()
    {
        if (!isCacheValid())
            updateCache();
        return upperLeftY;
    }

    public double getModelWidth()
    {
        if (!isCacheValid())
            updateCache();
        return lowerRightX - upperLeftX;
    }

    public double getModelHeight()
    {
        if (!isCacheValid())
            updateCache();
        return lowerRightY - upperLeftY;
    }

    public static void setDefaultSize(Dimension dim)
    {
        // Changes the shared Dimension in place, so every instance without its own size uses it at
        // its next updateCache or drawMe.
        defaultSize.width = dim.width;
        defaultSize.height = dim.height;
    }

    public static Dimension getDefaultSize()
    {
	return new Dimension(defaultSize);
    }

    public void setDecorationSize(Dimension dim)
    {
	// Copies the caller's Dimension, so later changes to that object do not reach this one.
	if (decorationSize == null)
	    decorationSize = new Dimension(dim);
	else
	{
	    decorationSize.width = dim.width;
	    decorationSize.height = dim.height;
	}
	    
    }

    public Dimension getDecorationSize()
    {
	return new Dimension(decorationSize);
    }

    public void setFillType(int fillType)
    {
        this.fillType = fillType;
    }

    public int getFillType()
    {
        return fillType;
    }

    public void setType(int decorationType)
    {
        this.decorationType = decorationType;
        // Rebuilds the points for the new type; for USER_DEFINED the current points stay as they
        // are.
        setPoints(this.decorationType);
    }

    public int getType()
    {
        return decorationType;
    }

    public void setLinkEnd(int linkEnd)
    {
        this.linkEnd = linkEnd;
    }

    public int getLinkEnd()
    {
        return linkEnd;
    }

    public void setFont(Font font)
    {
        // A null font is ignored and the previous key is kept.
        if (font != null)
            fontKey = FontManager.get().addFont(font);
    }

    public Font getModelFont()
    {
        Font font;
        font = FontManager.get().getModelFont(fontKey);
        // No font of its own: fall back to the canvas model font, or null when not on a canvas.
        if (font == null)
        {
            GraphCanvas canvas = getGraphCanvas();
            if (canvas != null)
                return canvas.getModelFont();
            else
                return null;
        }
        return font;
    }

    public Font getFont()
    {
        GraphCanvas canvas = getGraphCanvas();
        if (canvas == null)
            return null;
        Font font = FontManager.get().getFont(canvas, fontKey);
        if (font == null)
            return canvas.getFont();
        else
            return font;
    }

    public boolean contains(int x, int y)
    {
	GraphCanvas g = getGraphCanvas();
        if (!isVisible() || g == null)
            return false;
	Rectangle bbox = getBounds();
	// Shift the point by the bounds origin, less the canvas translation, into the view space that
	// xViewCache uses.
	int cx = x + (bbox.x - g.xTranslation);
	int cy = y + (bbox.y - g.yTranslation);

        if (xViewCache != null)
        {
            // A CIRCLE holds only its centre point, so it never reports a hit here.
            if (decorationType == CIRCLE)
                return false;
            else
            {
                // Only the cached view polygon is tested; the labels are not part of the hit area.
                Polygon poly = new Polygon(xViewCache, yViewCache, xViewCache.length);
                return poly.contains(cx, cy);
            }
        }
        else
            return false;
    }

    public static void setSelectionDefaultColor(Color color)
    {
	if (color != null)
	    selectionDefaultColor = color;
    }

    public void setSelectionColor(Color color)
    {
        if (color != null)
	{
            selectionColor = color;
            // The labels take the new colour now only while selected; otherwise setSelected
            // applies it when selection turns on.
            if (isSelected())
            {
                if (textString_1 != null)
                    textString_1.setColor(color);
                if (textString_2 != null)
                    textString_2.setColor(color);
            }
        }
    }

    public static void setDefaultColor(Color color)
    {
	if (color != null)
	    lineDefaultColor = color;
    }

    public static void setTextDefaultColor(Color color)
    {
	if (color != null)
	    textDefaultColor = color;
    }

    public void setColor(Color color)
    {
	if (color != null)
    	    lineColor = color;
    }

    public void setTextColor(Color color)
    {
	if (color != null)
	{
    	    textColor = color;
	    // Applied to the labels at once, even while selected, until the next setSelected call.
	    if (textString_1 != null)
		textString_1.setColor(color);
	    if (textString_2 != null)
		textString_2.setColor(color);
	}
    }

    public Color getColor()
    {
	if (lineColor == null)
	    return lineDefaultColor;
	else
	    return lineColor;
    }

    public Color getTextColor()
    {
	if (textColor == null)
	    return textDefaultColor;
	else
	    return textColor;
    }

    public Color getSelectionColor()
    {
        if (selectionColor == null)
            return selectionDefaultColor;
        else
            return selectionColor;
    }

    public static Color getSelectionDefaultColor()
    {
	return selectionDefaultColor;
    }

    public static Color getDefaultColor()
    {
	return lineDefaultColor;
    }

    public static Color getTextDefaultColor()
    {
	return textDefaultColor;
    }

    public void setText(String text, int textPosition)
    {
	// New labels take the current text colour and model font; existing ones keep theirs and only
	// change their text.
	Color txtColor = (textColor == null ? textDefaultColor : textColor);
        // Positions other than 0 and 1 are ignored.
        if (textPosition == 0)
        {
            if (textString_1 == null)
            {
                textString_1 = new StringObject(text, new Point (0,0), txtColor, getModelFont());
                try
                {
                    // Any exception from add is swallowed.
                    add(textString_1);
                }
                catch (Exception ex) {}
            }
            else
            {
                textString_1.setLabel(text);
            }
        }
        else
        if (textPosition == 1)
        {
            if (textString_2 == null)
            {
                textString_2 = new StringObject(text, new Point (0,0), txtColor, getModelFont());
                try
                {
                    add(textString_2);
                }
                catch (Exception ex) {}
            }
            else
            {
                textString_2.setLabel(text);
            }
        }
    }

    public void removeText(int textPosition)
    {
        // Blanks the label rather than removing the child, so a later setText at the same position
        // reuses it.
        if (textPosition == 0 && textString_1 != null)
            textString_1.setLabel("");
        else if (textPosition == 1 && textString_2 != null)
            textString_2.setLabel("");
    }

    public Point getLinkModelEntry()
    {
        if (!isCacheValid())
            updateCache();
        // Returns the field itself, which the next cache rebuild overwrites; copy it to keep a
        // value.
        return linkEntry;
    }

    public Point getLinkEntry()
    {
	return transformToView(getLinkModelEntry());
    }

    public void setPoints(Point [] pts, boolean isClosed)
    {
        // Caller points use the same unit steps as the built-ins, with the tip at the origin and
        // the body toward +y; the type is not changed, and the caches are reallocated only for a
        // non-empty array.
        setCacheValid(false);
        this.isClosed = isClosed;
        int numPts = pts.length;
        xPts = new int[numPts];
        yPts = new int[numPts];
        for(int n=0; n<numPts; n++)
        {
            xPts[n] = pts[n].x;
            yPts[n] = pts[n].y;
        }
        if (numPts > 0)
        {
            xModelCache = new double[numPts];
            yModelCache = new double[numPts];
            xViewCache = new int[numPts];
            yViewCache = new int[numPts];
        }
    }

    public Point [] getPoints()
    {
        if (xPts == null)
            return null;

        // Returns new Point objects, so changing them leaves this decoration untouched.
        Point [] pts = new Point[xPts.length];
        for (int n=0; n<xPts.length; n++)
            pts[n] = new Point(xPts[n], yPts[n]);
        return pts;
    }

    public void drawMe(Graphics g)
    {
        // Brings the model and view caches up to date before drawing.
        updateViewCache();

        if (isSelected())
        {
            if (selectionColor == null)
                g.setColor(selectionDefaultColor);
            else
                g.setColor(selectionColor);
        }
        else
        {
            if (lineColor == null)
                g.setColor(lineDefaultColor);
            else
                g.setColor(lineColor);
        }


        Dimension decoSize;
        if (decorationSize == null)
            decoSize = defaultSize;
        else
            decoSize = decorationSize;

        Rectangle bbox = getBounds();
        if (xViewCache != null)
        {

            if (decorationType == CIRCLE)
            {
                // assume that a circle is expressed with a single point p as cx, cy and a
                // height and width that is equal

                int diameter = (decoSize.height / 2) * 2;

                // SOLID fills the shape; any other value draws only the outline.
                if (fillType == SOLID)
                {
                    // The diameter is the height rounded down to even (16 gives 16, 15 gives 14),
                    // centred on the single cached point.
                    g.fillOval(xViewCache[0] - diameter/2 - bbox.x, yViewCache[0] - diameter/2 - bbox.y,
                               diameter, diameter);
                }
                else
                {
                    g.drawOval(xViewCache[0] - diameter/2 - bbox.x, yViewCache[0] - diameter/2 - bbox.y,
                           diameter, diameter);
                }
            }
            else
            {

		int [] xDrawPts = new int[xViewCache.length];
		int [] yDrawPts = new int[xViewCache.length];

		for (int i=0; i<xViewCache.length; i++)
		{
		    // View coordinates are made relative to the origin of getBounds().
		    xDrawPts[i] = xViewCache[i] - bbox.x;
		    yDrawPts[i] = yViewCache[i] - bbox.y;
		}

                // An open shape such as ARROW is drawn as a polyline whatever its fillType.
                if (isClosed)
                {
                    if (fillType == SOLID)
                        g.fillPolygon(xDrawPts, yDrawPts, xViewCache.length);
                    else
                        g.drawPolygon(xDrawPts, yDrawPts, xViewCache.length);
                }
                else
                    g.drawPolyline(xDrawPts, yDrawPts, xViewCache.length);
            }
        }
        // Drawn after the shape, so whatever the superclass paints lies on top of it.
        super.drawMe(g);
    }

    public boolean isSelected()
    {
        return hasFocus;
    }

    protected void updateCache()
    {
        // Needs setLink first: reads the link's line points and both end points.
        Vector lnkPts  = linkObj.getLinePoints();
        Point source   = linkObj.getSourcePoint();
        Point target   = linkObj.getTargetPoint();

        int  size = lnkPts.size();

        Point p1, p2;	// positions of the first and second label

	int xa, ya, xb, yb;
        // (xa, ya) is the end carrying this decoration; (xb, yb) is its neighbour on the link, the
        // nearest bend when the line has more than two points, otherwise the opposite end.
        if (linkEnd == SOURCE)
        {
            xa = source.x;
            ya = source.y;
	    if (size > 2)
	    {
		xb = ((Point)lnkPts.elementAt(1)).x;
		yb = ((Point)lnkPts.elementAt(1)).y;
	    }
	    else
	    {
		xb = target.x;
		yb = target.y;
	    }
        }
        else
        {
            xa = target.x;
            ya = target.y;
	    if (size > 2)
	    {
		xb = ((Point)lnkPts.elementAt(size-2)).x;
		yb = ((Point)lnkPts.elementAt(size-2)).y;
	    }
	    else
	    {
		xb = source.x;
		yb = source.y;
	    }
        }


	// need to create a rotation matrix
	// First, get the x, y coords of the last points on the link. This direction
	// is used to rotate the decoration polygonal points
        int deltax = -(xb-xa);
        int deltay = yb-ya;


        // The rotation sends local (0, 1) to (-dsin, dcos) = ((xb-xa)/d, (yb-ya)/d), the unit
        // vector from a toward b. Example: a = (100,100), b = (100,50) gives dsin 0 and dcos -1,
        // so local (0, 1) lands at (100, 99), one step toward b.
        double denom = Math.sqrt(deltax*deltax + deltay*deltay) ;
	double dsin = deltax/denom;
	double dcos = deltay/denom;

	// The third column moves the rotated shape so that its origin, the tip, sits on the link end.
	TR[0][0] = dcos; TR[0][1] = -dsin; TR[0][2] = xa;
	TR[1][0] = dsin; TR[1][1] = dcos; TR[1][2] = ya;

	int xPt, yPt;
	Dimension decoSize = (decorationSize == null ? defaultSize : decorationSize);

	if (xPts != null)
	{
            for (int n=0; n<xPts.length; n++)
            {
		// Halves use integer division (width 9 gives 4). With the default 8x16 size on the example
		// link, TRIANGLE point (-1,2) scales to (-4,16) and maps to (104,84), (0,0) maps to
		// (100,100), and (1,2) to (96,84).
		xPt = xPts[n] * (decoSize.width / 2);
		yPt = yPts[n] * (decoSize.height / 2);

		xModelCache[n] = (xPt * TR[0][0] + yPt*TR[0][1] + +TR[0][2]);
		yModelCache[n] = (xPt * TR[1][0] + yPt*TR[1][1] + +TR[1][2]);
            }

	}

	xPt = 0; yPt = 0;
	// The entry is the far end of the shape, local (0, height rounded down to even), which is
	// (100,84) in the example; with no points it is the link end itself.
	if (xPts != null)
	    yPt = (decoSize.height / 2) * 2;

	linkEntry.x = (int)(xPt * TR[0][0] + yPt*TR[0][1] + +TR[0][2]);
	linkEntry.y = (int)(xPt * TR[1][0] + yPt*TR[1][1] + +TR[1][2]);

	p1 = linkEntry;

	Dimension textSize_1;
	Dimension textSize_2;

        textSize_1 = new Dimension(0,0);
        textSize_2 = new Dimension(0,0);
	
	if (textString_1 != null) textSize_1 = textString_1.getModelSize();
	if (textString_2 != null) textSize_2 = textString_2.getModelSize();

	// Slope magnitude of the end segment, MAX_VALUE when vertical; above 1 the labels sit left and
	// right of the entry, otherwise above and below it.
	double modSlope = Double.MAX_VALUE;
	

        if (xa != xb)
        modSlope = (Math.abs(((double)(yb-ya))/(xb-xa)));
        if (modSlope > 1)
        {
            // Steep: label 1 goes left and label 2 right, both below the entry when b is lower on
            // screen and above it otherwise. In the example, label 1 lands at (95 - w1, 79 - h1).
            if (yb > ya)
            {
		p1 = new Point(p1.x - textSize_1.width - marginY, p1.y + marginY);
		p2 = new Point(linkEntry.x + marginY, linkEntry.y + marginY);
            }
            else
            {
		p1 = new Point(p1.x - textSize_1.width - marginY, p1.y - textSize_1.height - marginY);
		p2 = new Point(linkEntry.x + marginY, linkEntry.y - textSize_2.height - marginY);
            }
        }
        else
        {
            // Shallow: label 1 goes above and label 2 below, both to the right when b is right of
            // a and to the left otherwise.
            if (xb > xa)
            {
		p1 = new Point(p1.x + marginX, p1.y - textSize_1.height - marginY);
		p2 = new Point(linkEntry.x + marginX, linkEntry.y + marginY);
            }
            else
            {
		p1 = new Point(p1.x - textSize_1.width - marginX, p1.y - textSize_1.height - marginY);
		p2 = new Point(linkEntry.x - textSize_2.width - marginX, linkEntry.y + marginY);
            }
        }
	// Labels are moved before the superclass cache is rebuilt below, so any bounds the superclass
	// takes from its children see these positions.
	if (textString_1 != null)
	{
	    textString_1.setModelX(p1.x);
	    textString_1.setModelY(p1.y);
	}
	if (textString_2 != null)
	{
	    textString_2.setModelX(p2.x);
	    textString_2.setModelY(p2.y);
	}

	boolean useRect = false;

	if (xPts != null)
	{
	    // Bounds of the truncated points; lowerRight is one past the largest value, so a single
	    // point gives a 1x1 box.
	    for (int n=0; n<xModelCache.length; n++)
	    {
		if (useRect == false)
		{
		    useRect = true;
		    upperLeftX = (int)xModelCache[n];
		    upperLeftY = (int)yModelCache[n];
		    lowerRightX = (int)xModelCache[n] + 1;
		    lowerRightY = (int)yModelCache[n] + 1;
		}
		else
		{
		    if (((int)xModelCache[n]) < upperLeftX)
			upperLeftX = (int)xModelCache[n];
		    if (((int)yModelCache[n]) < upperLeftY)
			upperLeftY = (int)yModelCache[n];
		    if (((int)xModelCache[n]) > lowerRightX)
			lowerRightX = (int)xModelCache[n] + 1;
		    if (((int)yModelCache[n]) > lowerRightY)
			lowerRightY = (int)yModelCache[n] + 1;
		}
	    }	

            // add a 5 unit border, or for a circle its radius around its centre
            if (useRect)
            {
		// A CIRCLE's only point is its centre, so its border is half the height plus one (9 for
		// height 16), enough to cover the drawn oval.
		double border = (decorationType == CIRCLE) ? decoSize.height / 2 + 1 : 5.0;
		upperLeftX -= border;
		upperLeftY -= border;
		lowerRightX += border;
		lowerRightY += border;
            }
	}

        // Merge in the superclass bounds, used only when they are more than a single point; with
        // no shape points they replace the box entirely.
        if (!(super.isCacheValid()))
	    super.updateCache();
	double childUpperLeftX = getUpperLeftX();
	double childUpperLeftY = getUpperLeftY();
	double childLowerRightX = getLowerRightX();
	double childLowerRightY = getLowerRightY();

	if ((childUpperLeftX != childLowerRightX) || (childUpperLeftY != childLowerRightY))
	{
	    if (useRect == false)
	    {
		upperLeftX = childUpperLeftX;
		upperLeftY = childUpperLeftY;
		lowerRightX = childLowerRightX;
		lowerRightY = childLowerRightY;
	    }
	    else
	    {
		if (childUpperLeftX < upperLeftX)
		    upperLeftX = childUpperLeftX;
		if (childUpperLeftY < upperLeftY)
		    upperLeftY = childUpperLeftY;
		if (childLowerRightX > lowerRightX)
		    lowerRightX = childLowerRightX;
		if (childLowerRightY > lowerRightY)
		    lowerRightY = childLowerRightY;
	    }
	}

        xTransform = -upperLeftX;
        yTransform = -upperLeftY;
        setCacheValid(true);
    }

    public void setSelected(boolean hasFocus)
    {
	Color color;
        this.hasFocus = hasFocus;
        // Only the labels are recoloured here; drawMe reads hasFocus to pick the shape colour at
        // paint time.
        if (hasFocus)
            color = (selectionColor == null ? selectionDefaultColor : selectionColor);
        else
            color = (textColor == null ? textDefaultColor : textColor);
        if (textString_1 != null)
            textString_1.setColor(color);
        if (textString_2 != null)
            textString_2.setColor(color);
    }

    /**
     * Does not clear the cache flag, so the new link is read only when the cache is next rebuilt.
     */
    void setLink(LinkObject linkObj, int linkEnd)
    {
	this.linkObj = linkObj;
	this.linkEnd = linkEnd;
    }

    /**
     * Maps each cached model point through the inherited view transform, the CIRCLE centre
     * included.
     */
    private void updateViewCache()
    {

        if (!isCacheValid())
            updateCache();

        getGraphCanvas().getTransform();
	if (xPts != null)
	{
            for (int n=0; n<xModelCache.length; n++)
            {
		xViewCache[n] = transformToViewX(xModelCache[n], yModelCache[n]);
		yViewCache[n] = transformToViewY(xModelCache[n], yModelCache[n]);
            }

	}

    }

    /**
     * The built-in shapes point their tip at the origin and extend in +y. SOLID, EMPTY and NONE
     * clear the points, and USER_DEFINED leaves them unchanged.
     */
    private void setPoints(int decoType)
    {

        setCacheValid(false);

	int numPts = 0;

        switch (decoType)
        {
          case SOLID :
          case EMPTY :
          case NONE :
            xPts = null; yPts = null;
            xModelCache = null; yModelCache = null;
            xViewCache = null; yViewCache = null;
            break;
          case CIRCLE :
            // CIRCLE keeps one point, its centre, one half-height from the tip; isClosed is left
            // unchanged.
            numPts = 1;
            xPts = new int[numPts];
            xPts[0] = 0;
            yPts = new int[numPts];
            yPts[0] = 1;
            break;
          case DIAMOND : // rhombus
            // Rhombus two half-widths wide and two half-heights long, with its tip at the origin.
            isClosed = true;
            numPts = 4;
            xPts = new int[numPts];
            xPts[0] = 0;
            xPts[1] = -1;
            xPts[2] = 0;
            xPts[3] = 1;

            yPts = new int[numPts];
            yPts[0] = 0;
            yPts[1] = 1;
            yPts[2] = 2;
            yPts[3] = 1;
            break;
          case TRIANGLE :
            // Closed triangle with its apex at the origin and its base two half-heights back.
            isClosed = true;
            numPts = 3;
            xPts = new int[numPts];
            xPts[0] = -1;
            xPts[1] = 0;
            xPts[2] = 1;

            yPts = new int[numPts];
            yPts[0] = 2;
            yPts[1] = 0;
            yPts[2] = 2;
            break;
          case BOX :
            // Box two half-widths by two half-heights, with its near side through the link end.
            isClosed = true;
            numPts = 4;
            xPts = new int[numPts];
            xPts[0] = -1;
            xPts[1] = -1;
            xPts[2] = 1;
            xPts[3] = 1;
            yPts = new int[numPts];
            yPts[0] = 2;
            yPts[1] = 0;
            yPts[2] = 0;
            yPts[3] = 2;
            break;
          case ARROW :
            // Same points as TRIANGLE but open, so drawMe strokes two lines instead of a closed
            // shape.
            isClosed = false;
            numPts = 3;
            xPts = new int[numPts];
            xPts[0] = -1;
            xPts[1] = 0;
            xPts[2] = 1;
            yPts = new int[numPts];
            yPts[0] = 2;
            yPts[1] = 0;
            yPts[2] = 2;
            break;
	}

        // Caches are sized to the new point count; for USER_DEFINED numPts stays 0 and the
        // existing arrays are kept.
        if (numPts > 0)
        {
            xModelCache = new double[numPts];
            yModelCache = new double[numPts];
            xViewCache = new int[numPts];
            yViewCache = new int[numPts];
        }
    }

}
