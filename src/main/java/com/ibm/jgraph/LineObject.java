package com.ibm.jgraph;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

public class LineObject extends CompositeObject {
    private static Color lineDefaultColor     = Color.black;
    private static Color textDefaultColor     = Color.black;
    private static Color selectionDefaultColor = Color.blue;

    // this line object consists of 1 or more line segments.
    // bendPoints stores all points where we have one bend in the line.
    // the first and the last point listed here are just end points.
    // all points in the list are stored in the model coordinates.
    private Vector bendPoints;
    private Vector bendPointsCache;
    private boolean hasFocus = false;
    private int margin = 5;

    private Color highlightingColor;
    private boolean isHiglighted = false;
    Color lineColor           = lineDefaultColor;
    Color textColor           = textDefaultColor;
    Color selectionColor      = selectionDefaultColor;
    private int   fontKey     = -1;
    private int   lineThickness = 1;

    StringObject textString_1;
    StringObject textString_2;

    private double upperLeftX = 0;
    private double upperLeftY = 0;
    private double lowerRightX = 0;
    private double lowerRightY = 0;

    // Set when the view transformation has changed, so that the
    // bend point cache has to be recomputed
    boolean isViewDirty = true;

    private static final int SIZEFOUR = 4;

    /**
     * Creates an empty LineObject.
     */
    public LineObject() {
        this(new Point(0,0), new Point(0,0));
    }

    /**
     * Creates an empty LineObject with endpoint p1 and p2.
     */
    public LineObject(Point p1, Point p2) {
        super("", new Point(0,0));
        bendPoints = new Vector();
        bendPoints.addElement(p1);
        bendPoints.addElement(p2);
        bendPointsCache = new Vector ();
        bendPointsCache.addElement (p1);
        bendPointsCache.addElement (p2);
        lineThickness = 1;
    }

    /**
     * Returns the model x coordinate of the upper left corner of this composite
     * object.
     *
     * @return double : x coordinate as seen by the model
     */
    public double getModelX() {
        if (!isCacheValid())
            updateCache ();

        return upperLeftX;
    }

    /**
     * Returns the model y coordinate of the upper left corner of this composite
     * object.
     *
     * @return double : y coordinate as seen by the model
     */
    public double getModelY() {
        if (!isCacheValid())
            updateCache ();

        return upperLeftY;
    }

    /**
     * Returns the total model width of this composite object.
     *
     * @return double : total width of the composite object as seen by the model
     */
    public double getModelWidth() {
        // The extra 5 widens the box beyond the extreme points; with points from x=10 to x=30 the
        // width is 25.
        if (!isCacheValid())
            updateCache ();

        return lowerRightX - upperLeftX + 5;
    }

    /**
     * Returns the total model height of this composite object.
     *
     * @return double : total height of the composite object as seen by the model
     */
    public double getModelHeight() {
        if (!isCacheValid())
            updateCache ();

        return lowerRightY - upperLeftY + 5;
    }

    public static void setSelectionDefaultColor(Color color) {
        if (color != null)
            selectionDefaultColor = color;
    }

    public static void setDefaultColor (Color color) {
        if (color!=null)
            lineDefaultColor = color;
    }

    public static void setTextDefaultColor (Color color) {
        if (color!=null)
            textDefaultColor = color;
    }

    public void setColor (Color color) {
        if (color!=null)
            lineColor = color;
    }

    public void setTextColor (Color color) {
        if (color!=null) {
            textColor = color;

            if (textString_1!=null)
                textString_1.setColor (color);
            if (textString_2!=null)
                textString_2.setColor (color);
        }
    }

    public void setSelectionColor(Color color) {
        if (color != null) {
            selectionColor = color;

            if (isSelected()) {
                if(textString_1 != null) {
                    textString_1.setColor(color);
                }
                if(textString_2 != null) {
                    textString_2.setColor(color);
                }
            }
        }
    }


    public Color getColor() {
        if (lineColor==null)
            return lineDefaultColor;

        return lineColor;
    }

    public Color getTextColor () {
        if (textColor==null)
            return textDefaultColor;

        return textColor;
    }

    public Color getSelectionColor() {
        if(selectionColor == null)
            return selectionDefaultColor;

        return selectionColor;
    }

    public static Color getSelectionDefaultColor() {
        return selectionDefaultColor;
    }

    public static Color getDefaultColor () {
        return lineDefaultColor;
    }

    public static Color getTextDefaultColor () {
        return textDefaultColor;
    }

    /**
     * Sets the bend points for the line object.
     * @param newBendPoints are the bend points for the new line object
     * @see #getLinePoints
     */
    public void setLinePoints(Vector newBendPoints) {
        // Unlike setBendPoints this replaces the endpoints too.
        bendPoints.removeAllElements();

        for (int i = 0; i < newBendPoints.size(); i++) {
            bendPoints.addElement(newBendPoints.elementAt(i));
        }

        setCacheValid (false);
    }

    public Vector getLinePointsCache () {
        updateViewCache ();
        return bendPointsCache;
    }

    /**
     * returns a vector of all points in this line object.
     * @see #setLinePoints
     */
    public Vector getLinePoints() {
        if (!isCacheValid())
            updateCache();

        return bendPoints;
    }

    /**
     * Sets the bend points for the line object from a vector of bendpoints
     * @param newBendPoints are the bend points for the new line object
     * @see #getBendPoints
     */
    public void setBendPoints(Vector newBendPoints) {
        // Keeps the current first and last points and replaces everything between them with
        // newBendPoints. Does nothing when the line has fewer than 2 points.
        int size = bendPoints.size();

        if (size > 1) {
            Point start = (Point) bendPoints.elementAt(0);
            Point end = (Point) bendPoints.elementAt(size - 1);
            bendPoints.removeAllElements();
            bendPoints.addElement(start);

            for (int i = 0; i < newBendPoints.size(); i++) {
                bendPoints.addElement(newBendPoints.elementAt(i));
            }

            bendPoints.addElement(end);
            setCacheValid (false);
        }
    }

    // please note that this vector contains only the bendpoints in the model
    // coordinates

    /**
     * returns a Vector of Points which describes the bendpoints of this
     * LineChart. All bendpoints are in the model coordinates.
     * @see #setBendPoints
     */
    public Vector getBendPoints() {
        Vector points = new Vector();

        for (int i = 1; i < bendPoints.size() - 1; i++)
            points.addElement(bendPoints.elementAt(i));

        return points;
    }

    /**
     * Checks whether the point p(x,y) is laying on a bend point or not. The
     * point p(x,y) is in the model coordinate. Returns the id of the corresponding
     * bend point (value between 1 and bendpoints-1) if the point is at a bend-node
     * or -1 if the point is not at a bend node. Please note that a line object contains
     * at least 2 points (the starting point and the ending point can not be deleted).
     */
    public int isModelBendPoint(int x, int y) {
        updateCache();

        for (int i = 1; i < bendPoints.size() - 1; i++) {
            Point p = (Point) bendPoints.elementAt(i);

            // A bend point is hit inside a 9 by 9 square centred on it. Endpoints are not tested.
            if (x >= p.x - 4 && y >= p.y - 4 && x <= p.x + 4 && y <= p.y + 4)
                return i;
        }

        return -1;
    }

    /**
     * Checks whether the point p(x,y) is laying on a bend point or not. The
     * point p(x,y) is in the canvas coordinates. Returns the id of the corresponding
     * bend point (value between 1 and bendpoints-1) if the point is at a bend-node
     * or -1 if the point is not at a bend node. Please note that a line object contains
     * at least 2 points (the starting point and the ending point can not be deleted).
     */
    public int isBendPoint(int x, int y) {
        if (getGraphCanvas()==null)
            return -1;

        Point p = getGraphCanvas().transformToModel(new Point(x,y));
        return isModelBendPoint( p.x, p.y );
    }

    /**
     * Removes redundant bend points: a bend point that lies (nearly) on the
     * straight line between its two neighbor points will be omitted.
     */
    public void updateBendPoints() {
        updateBendPointsInternal(0.4);
    }

    public void updateBendPoints(double threshold) {
        updateBendPointsInternal(threshold);
    }

    /**
     * Repeatedly drops any interior point whose detour d1+d2 exceeds the direct distance d3 by at
     * most threshold, i.e. nearly collinear points. Endpoints are never removed because only index
     * i+1 is deleted and i+2 always exists.
     */
    private void updateBendPointsInternal(double threshold) {
        if (!isCacheValid())
            updateCache();

        for (int i = 0; i < bendPoints.size() - 2; i++) {
            Point p1 = (Point) bendPoints.elementAt(i);
            Point p2 = (Point) bendPoints.elementAt(i + 1);
            Point p3 = (Point) bendPoints.elementAt(i + 2);
            double d1 = Math.sqrt((p2.x - p1.x) * (p2.x - p1.x) + (p2.y - p1.y) * (p2.y - p1.y));
            double d2 = Math.sqrt((p3.x - p2.x) * (p3.x - p2.x) + (p3.y - p2.y) * (p3.y - p2.y));
            double d3 = Math.sqrt((p3.x - p1.x) * (p3.x - p1.x) + (p3.y - p1.y) * (p3.y - p1.y));

            // Example: p1=(0,0), p2=(5,1), p3=(10,0) gives d1+d2 about 10.20 against d3=10, so the
            // default 0.4 removes p2; p2=(5,0) gives exactly 0.
            if (d1 + d2 - d3 <= threshold) {
                bendPoints.removeElementAt(i + 1);
                // Restarts the scan from the first triple after each removal, because removing a
                // point changes the detour of its neighbours; with i = -1 the loop increment
                // brings it back to 0.
                i = -1;
            }
        }

        setCacheValid (false);
    }

    /**
     * adds a new bend point to the line. The point delivered by the parameter
     * p is an offset in model coordinates relative to the point before the
     * given index. The new point is inserted at the position index.
     */
    public void setBendPoint(Point p, int index) {
        if (!isCacheValid())
            updateCache();

        if (index > 0 && index < bendPoints.size()) {
            Point pnew = (Point) bendPoints.elementAt(index - 1);
            bendPoints.insertElementAt(new Point(pnew.x + p.x, pnew.y + p.y), index);
            setCacheValid(false);
        }
    }

    /**
     * removes all bend points. You can use this method to convert a bent line to
     * a line with no bends.
     */
    public void deleteBendPoints() {
        // Removes the second-to-last element until only 2 remain, so both endpoints survive. The
        // loop never ends if the line holds fewer than 2 points.
        int size;

        while ((size = bendPoints.size()) != 2)
            bendPoints.removeElementAt(size - 2);

        setCacheValid(false);
    }

    /**
     * adds a new bendPoint at the end of the line before the last bend point.
     */
    public void addBendPoint(Point p) {
        // Inserts before the last point, so the end point stays last.
        bendPoints.insertElementAt(p, bendPoints.size() - 1);
    }

    /**
     * Inserts a new bend point to the existing line at the position i.
     * Please note that a line must consist of 2 points at least.
     */
    public void insertBendPointAt(Point p, int i) {
        // Position i is the segment index; the point goes after element i, so endpoints never
        // move. i ranges from 0 to size-2.
        if (i > -1 && i < bendPoints.size() - 1)
            bendPoints.insertElementAt(p, i + 1);
    }

    /**
     * Returns the index of the line segment on which the point pp (canvas
     * coordinates) lies. Otherwise the return value is -1.
     */
    public int getPointLocation(Point pp) {
        if (!isCacheValid())
            updateCache();

        if (getGraphCanvas()==null)
            return -1;

        Point p = getGraphCanvas().transformToModel(pp);
        double threshold = 0.4;
        int x = p.x;
        int y = p.y;

        for (int i = 0; i < bendPoints.size() - 1; i++) {
            Point p1 = (Point) bendPoints.elementAt(i);
            Point p2 = (Point) bendPoints.elementAt(i + 1);
            double d1 = Math.sqrt(Math.pow((x - p1.x), 2) + Math.pow((y - p1.y), 2));
            double d2 = Math.sqrt(Math.pow((p2.x - x), 2) + Math.pow((p2.y - y), 2));
            double d3 = Math.sqrt(Math.pow((p2.x - p1.x), 2) + Math.pow((p2.y - p1.y), 2));

            if (d1 + d2 - d3 <= threshold)
                return i;
        }

        return -1;
    }

    /**
     * adjust the font for this graphObject explicitly.
     */
    public void setFont (Font font) {
        if (font != null) {
            fontKey = FontManager.get().addFont (font);

            if (textString_1!=null)
                textString_1.setFont(font);

            if (textString_2!=null)
                textString_2.setFont(font);
        }
    }

    /**
     * Get the model font object for the line.
     *
     * @return Font object used as model font
     */
    public Font getModelFont() {
        // Falls back to the canvas model font when no font was set for this line, and returns null
        // without a canvas.
        Font font = FontManager.get().getModelFont(fontKey);

        if (font == null) {
            GraphCanvas canvas = getGraphCanvas();

            if (canvas != null) {
                return canvas.getModelFont();
            }
            return null;
        }

        return font;
    }

    /**
     * reads the font for this graphObject explicitly.
     */
    public Font getFont() {
        GraphCanvas canvas = getGraphCanvas();

        if (canvas == null)
            return null;

        Font font = FontManager.get().getFont(canvas, fontKey);

        if (font == null)
            return canvas.getFont();

        return font;
    }

    /**
     * Checks whether the point lies on one of the line segments or on one of
     * the bend points of this line.
     */
    public boolean contains(int x, int y) {
        // Converts the canvas point into the view coordinates used by the cached points before
        // testing segments with tolerance 0.8 and interior bend points with the 4-pixel square.
        GraphCanvas gc = getGraphCanvas();

        if (!isVisible() || gc==null)
            return  false;

        Rectangle rc = getBounds();

        // if we are drawing on canvas we are using view coordinates
        x += rc.x - gc.xTranslation;
        y += rc.y - gc.yTranslation;

        Vector pts = getLinePointsCache ();
        double threshold = 0.8;

        for (int i = 0; i < pts.size() - 1; i++) {
            Point p1 = (Point) pts.elementAt(i);
            Point p2 = (Point) pts.elementAt(i + 1);
            double d1 = Math.sqrt((x - p1.x) * (x - p1.x) + (y - p1.y) * (y - p1.y));
            double d2 = Math.sqrt((p2.x - x) * (p2.x - x) + (p2.y - y) * (p2.y - y));
            double d3 = Math.sqrt((p2.x - p1.x) * (p2.x - p1.x) + (p2.y - p1.y) * (p2.y - p1.y));

            if (d1 + d2 - d3 <= threshold)
                return   true;
        }

        for (int i = 1; i < pts.size() - 1; ++i) {

            Point p1 = (Point) pts.elementAt (i);

            if (x >= p1.x - 4 && y >= p1.y - 4 && x <= p1.x + 4 && y <= p1.y + 4)
                return   true;
        }

        return  false;
    }

    /**
     * adds a String to GraphObject.
     * This method adds a String to a graphObject. You can add a description
     * at the start point or at the end point of a line object. The int value
     * index decides which label to use. If you want to use the start label of the
     * LineObject, use index=0 otherwise use index=1.
     */
    public void setText (String s, int index) {
        // A label is created once per index and later only relabelled; indexes other than 0 and 1
        // are ignored. A failure while adding the label is swallowed, but the field keeps the new
        // object.
        Color defaultColor = textColor;

        if (defaultColor==null)
            defaultColor = textDefaultColor;

        if (index==0) {

            if (textString_1==null) {
                textString_1 = new StringObject(s, new Point(0,0),
                    defaultColor, getModelFont());

                try {
                    add (textString_1);
                } catch (Exception e) {}

            } else {
                textString_1.setLabel (s);
            }

        } else if (index==1) {

            if (textString_2==null) {
                textString_2 = new StringObject (s, new Point(0,0),
                    defaultColor, getModelFont());

                try {
                    add (textString_2);
                } catch (Exception e) {}

            } else {
                textString_2.setLabel (s);
            }
        }

    }

    /**
     * removes the String from the selected GraphObject.
     *
     * This method removes a String from a graphObject. The int value
     * index decides which label to use. If you want to use the start label of the
     * LineObject, use index=0 otherwise use index=1.
     */
    public void removeText (int index) {
        // Clears only the text; the label object stays attached.
        if (index==0 && textString_1!=null)
            textString_1.setLabel ("");

        else if (index==1 && textString_2!=null)
            textString_2.setLabel ("");
    }

    /**
     * Set the line thickness.
     */
    public void setLineThickness (int thickness) {
        lineThickness = thickness;
    }

    /**
     * Get the line thickness.
     */
    public int getLineThickness () {
        return  lineThickness;
    }

    /**
     * Draws the line object.
     *
     * @param g graphics context
     */
    public void drawMe(Graphics g) {
        Rectangle r = getBounds();
        Vector linePoints = getLinePointsCache ();

        if (isHiglighted) {
            g.setColor(highlightingColor);
        }
        else if (isSelected ()) {
            if (selectionColor == null) {
                g.setColor (selectionDefaultColor);
            }
            else {
                g.setColor (selectionColor);
            }
        }
        else {

            if (lineColor == null) {
                g.setColor (lineDefaultColor);
            }
            else {
                g.setColor (lineColor);
            }

        }

        GraphCanvas gc = getGraphCanvas ();

        if (gc==null)
            return;

        // Outside the main paint the view points are computed directly from the model points and
        // the cache is bypassed; both branches draw size-1 segments relative to the bounds origin.
        if (!gc.isMainPaint) {
            Point p,pLAST;
            p = getViewPoint(gc,(Point)bendPoints.elementAt(0));

            for (int i = 1; i < bendPoints.size() - 1; ++i) {

                pLAST = getViewPoint(gc,(Point) bendPoints.elementAt(i));

                drawLine(p.x - r.x, p.y - r.y, pLAST.x - r.x, pLAST.y - r.y, g);

                p = pLAST;
            }

            pLAST = getViewPoint(gc,(Point)bendPoints.elementAt(bendPoints.size()
                    - 1));
            drawLine(p.x - r.x, p.y - r.y, pLAST.x - r.x, pLAST.y - r.y, g);

        }
        else {

            // do the paint based on the cache views

            Point p = (Point) linePoints.elementAt (0);

            for (int i = 1; i < linePoints.size() - 1; ++i) {

                Point pLast = (Point) linePoints.elementAt (i);

                drawLine(p.x - r.x, p.y - r.y, pLast.x - r.x, pLast.y - r.y, g);

                p = pLast;
            }

            Point pLast = (Point) linePoints.elementAt (linePoints.size() - 1);

            drawLine(p.x - r.x, p.y - r.y, pLast.x - r.x, pLast.y - r.y, g);

        }

        // Paint embedded objects.
        super.drawMe(g);
    }

    /**
     * Indicate if this line object is selected (focus).
     *
     * @return boolean true if line object is selected, else false
     */
    public boolean isSelected() {
        return  hasFocus;
    }

    /**
     * Recomputes the label positions from the middle of the line, then the bounding box of all
     * points merged with the contained objects, and sets the translation so the upper left corner
     * maps to 0,0. Needs at least 2 points in bendPoints.
     */
    protected void updateCache() {
        int max = bendPoints.size();
        Point p1 = null;
        Point p2 = null;
        Point p3 = null;

        // Even count: p3 is the midpoint of the two middle points and p2 stays null, e.g. 4 points
        // use elements 1 and 2. Odd count: p3 is the middle point with p1 and p2 its neighbours,
        // e.g. 3 points use elements 0, 1 and 2.
        if (max % 2 == 0) {

            p1 = (Point) bendPoints.elementAt(max / 2 - 1);

            Point next = (Point) bendPoints.elementAt(max / 2);
            p3 = new Point((p1.x + next.x) / 2, (p1.y + next.y) / 2);

        }
        else {

            p1 = (Point) bendPoints.elementAt(max / 2 - 1);
            p3 = (Point) bendPoints.elementAt(max / 2);
            p2 = (Point) bendPoints.elementAt(max / 2 + 1);

        }

        // With exactly one label it is centred horizontally on p3; with two labels the first goes
        // left of p3 and the second right, each offset by margin.
        if ( (textString_1 != null && textString_2 == null) || (textString_1 == null && textString_2 != null)) {

            Dimension d;

            if (textString_1 != null)
                d = textString_1.getModelSize();
            else
                d = textString_2.getModelSize();

            // The first case is taken only for an odd point count where both neighbours lie above
            // the middle point; the label then goes below the bend.
            if (p2 != null && p2.y < p3.y && p1.y < p3.y)
                // we have a bend down
                p2 = new Point(p3.x - d.width / 2, p3.y + margin);
            else if (Math.abs(p3.x - p1.x) > Math.abs(p3.y - p1.y))
                // example:
                // label
                // |
                // ---------- line
                p2 = new Point(p3.x - d.width / 2, p3.y - d.height - margin);
            else
                // label centered on the middle of the line
                p2 = new Point(p3.x - d.width / 2, p3.y - d.height / 2);

            if (textString_1 != null) {
                textString_1.setModelX(p2.x);
                textString_1.setModelY(p2.y);
            }
            else if (textString_2 != null) {
                textString_2.setModelX(p2.x);
                textString_2.setModelY(p2.y);
            }

        }
        else if (textString_1 != null && textString_2 != null) {

            Dimension d = textString_1.getModelSize();
            Dimension d2 = textString_2.getModelSize();
            Point p4;

            if (p2 != null && p2.y < p3.y && p1.y < p3.y) {
                // we have to distinct between start and end point
                // of the directed graph
                p2 = new Point(p3.x - d.width - margin, p3.y + margin);
                p4 = new Point(p3.x + margin, p3.y + margin);
            }
            else {
                // we have to distinct between start and end point
                // of the directed graph
                p2 = new Point(p3.x - d.width - margin, p3.y - d.height -
                        margin);
                p4 = new Point(p3.x + margin, p3.y - d.height - margin);
            }

            textString_1.setModelX(p2.x);
            textString_1.setModelY(p2.y);

            textString_2.setModelX(p4.x);
            textString_2.setModelY(p4.y);

        }

        // The first point seeds both corners, so the box is exact even when all coordinates are
        // negative.
        boolean notDrawn = true;

        for (int i = 0; i < bendPoints.size(); ++i) {

            Point p = (Point) bendPoints.elementAt(i);

            if (notDrawn) {
                upperLeftX = (double) p.x;
                lowerRightX = (double) p.x;
                upperLeftY = (double) p.y;
                lowerRightY = (double) p.y;
                notDrawn = false;
            }
            else {
                if (p.x < upperLeftX)
                    upperLeftX = (double) p.x;

                if (p.y < upperLeftY)
                    upperLeftY = (double) p.y;

                if (p.x > lowerRightX)
                    lowerRightX = (double) p.x;

                if (p.y > lowerRightY)
                    lowerRightY = (double) p.y;

            }
        }

        if (!super.isCacheValid())
            super.updateCache();

        double compositeUpperLeftX  = getUpperLeftX();
        double compositeUpperLeftY  = getUpperLeftY();
        double compositeLowerRightX = getLowerRightX();
        double compositeLowerRightY = getLowerRightY();

        // Consider contained composite only if there is at least one.
        if (!((compositeUpperLeftX == compositeLowerRightX) &&
              (compositeUpperLeftY == compositeLowerRightY))) {
            if (compositeUpperLeftX < upperLeftX)
                upperLeftX = compositeUpperLeftX;

            if (compositeUpperLeftY < upperLeftY)
                upperLeftY = compositeUpperLeftY;

            if (compositeLowerRightX > lowerRightX)
                lowerRightX = compositeLowerRightX;

            if (compositeLowerRightY > lowerRightY)
                lowerRightY = compositeLowerRightY;
        }

        // Called again after the child cache was refreshed; the line cache is marked valid before
        // the view cache is flagged dirty, so the next updateViewCache recomputes view points from
        // the new translation.
        super.updateCache ();
        setCacheValid(true);
        isViewDirty = true;

        // We only support linear transformation = translation
        xTransform = -upperLeftX;
        yTransform = -upperLeftY;
    }

    /**
     * Enables or disables the displays of context sensitive selection handles.
     *
     * @param isSelected true - enable selection widgets, false - disable widgets
     */
    public void setSelected(boolean isSelected) {
        // Labels take the selection color while selected and return to the text color when
        // deselected.
        hasFocus = isSelected;

        Color color = null;

        if (isSelected) {

            if (selectionColor == null) {
                color = selectionDefaultColor;
            }
            else {
                color = selectionColor;
            }
        }
        else {

            if (textColor == null) {
                color = textDefaultColor;
            }
            else {
                color = textColor;
            }

        }

        if (textString_1 != null) {
            textString_1.setColor (color);
        }

        if (textString_2 != null) {
            textString_2.setColor (color);
        }

    }

    /**
     * Highlights the selected object. This method is used internaly.
     * @param color is the color of the hightlighting
     */
    void setHighlightingColor(Color color) {
        isHiglighted = true;
        highlightingColor = color;
    }

    /**
     * Removes the highlighting from the selected object. This method is used
     * internaly.
     */
    void removeHighlighting() {
        isHiglighted = false;
    }

    void snapBendPoints() {
        GraphCanvas gc = getGraphCanvas();

        if (gc==null)
            return;

        for (int i = 1; i < bendPoints.size() - 1; i++) {
            Point p = (Point) bendPoints.elementAt(i);
            p = gc.getModelSnapPoint(p.x, p.y);
            bendPoints.setElementAt(p, i);
        }

    }

    /**
     * With i == -1 the point p is inserted into the segment that currentPos lies on and returns
     * without simplifying; otherwise point i is replaced and nearly collinear points are then
     * removed.
     */
    void setBendPoint(Point currentPos, Point p, int i) {
        if (!isCacheValid())
            updateCache();

        GraphCanvas gc = getGraphCanvas ();

        if (gc==null)
            return;

        currentPos = gc.transformToModel(currentPos);

        if (i == -1) {
            // find the bendpoint
            for (int j = 0; j < bendPoints.size() - 1; j++) {
                Point p1 = (Point) bendPoints.elementAt(j);
                Point p2 = (Point) bendPoints.elementAt(j + 1);
                double d1 = Math.sqrt(Math.pow((currentPos.x - p1.x), 2) +
                        Math.pow((currentPos.y - p1.y), 2));
                double d2 = Math.sqrt(Math.pow((p2.x - currentPos.x), 2) +
                        Math.pow((p2.y - currentPos.y), 2));
                double d3 = Math.sqrt(Math.pow((p2.x - p1.x), 2) +
                        Math.pow((p2.y - p1.y), 2));

                if (d1 + d2 - d3 <= .4) {
                    bendPoints.insertElementAt(p, j + 1);
                    setCacheValid (false);
                    return;
                }
            }

        }
        else
            bendPoints.setElementAt(p, i);

        updateBendPoints();
        setCacheValid(false);
    }

    // Do view transformations
    private void updateViewCache () {
        if (!isCacheValid ())
            updateCache();

        if (!isViewDirty)
            return;

        isViewDirty = false;

        int correctSize = bendPoints.size();
        int size        = bendPointsCache.size();

        // Sync up the cache vector size first
        if (correctSize > size) {

            for (int i = 0; i < (correctSize - size); ++i)
                bendPointsCache.addElement (new Point (0,0));

        } else if (size > correctSize) {

            // Removes from the end, so indexes size-1, size-2 and so on stay valid while the
            // vector shrinks.
            for (int i = 0; i < (size - correctSize); ++i)
                bendPointsCache.removeElementAt(size - i - 1);

        }

        for (int i = 0; i < correctSize; ++i) {

            // get view x,y for every bend pt
            Point origPoint = (Point) bendPoints.elementAt(i);
            Point bendPt    = (Point) bendPointsCache.elementAt(i);
            bendPt.x = transformToViewX (origPoint.x, origPoint.y);
            bendPt.y = transformToViewY (origPoint.x, origPoint.y);

        }

    }

    private Point getViewPoint (GraphCanvas gc,Point model) {
        return  transformToView (model);
    }

    /**
     * Odd count takes the middle point, even count the rounded-down average of the two middle
     * points, e.g. (0,0) and (5,5) give (2,2).
     */
    private Point getMidPoint() {
        Vector tmp = getLinePoints();
        Point p;

        if (tmp.size() % 2 == 1)
            p = new Point((Point) tmp.elementAt(tmp.size() / 2));
        else {
            // the line has an even number of points (e.g. only 2 points).
            // in this case we calculate the center between the two middle points
            Point p1 = (Point) tmp.elementAt(tmp.size() / 2);
            Point p2 = (Point) tmp.elementAt(tmp.size() / 2 - 1);
            p = new Point((p2.x + p1.x) / 2, (p2.y + p1.y) / 2);
        }

        return  p;
    }

    /**
     * Draws a line with specified thickness. The line is drawn parallel to the
     * x or y axis depending which direction has the greater delta.
     */
    private void drawLine (int x1, int y1, int x2, int y2, Graphics g) {

        GraphCanvas gc = getGraphCanvas();

        if (gc==null)
            return;

        // Thickness 1 is never scaled; other thicknesses scale by the smaller zoom factor and
        // truncate, e.g. 3 at zoom 0.5 gives 1, a single line.
        int m             = this.lineThickness;
        double zoomFactorX = gc.getZoomFactorX();
        double zoomFactorY = gc.getZoomFactorY();

        if (this.lineThickness!=1) {

            if (zoomFactorX < zoomFactorY) {
                m = (int) (m * zoomFactorX);
            } else {
                m = (int) (m * zoomFactorY);
            }
        }

        // Thick lines are drawn as parallel 1-pixel lines shifted across the main direction. An
        // odd width drops by one and the loop runs from -m/2 to m/2, so m=4 draws 5 lines.
        // Printing and preview always draw one line.
        if (m>1 && !gc.isPrintOn() && !gc.isPreviewOn()) {
            if (m % 2 == 1)
                m -= 1;

            int offset = m / 2;
            int r = x2 - x1;
            if (Math.abs(y2-y1) < Math.abs(r)) {
                for (int i=(m/-2);i<=offset;i++)
                    g.drawLine(x1, y1 + i, x2, y2+i);
            }
            else {
                for (int i=(m/-2);i<=offset;i++)
                    g.drawLine(x1+i, y1, x2+i, y2);
            }
        }
        else
            g.drawLine (x1,y1,x2,y2);

    }

}
