package com.ibm.jgraph;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * This class implements the node object in the JGraph package.
 * It simply extends <code>RectObject</code> and its container
 * capability is applied to hold another <code>RectObject</code>
 * that contains a label and also the graphics objects used to
 * identify the parent/child boxes.
 */

public class NodeObject extends RectObject {

    StringObject             labelObj;
    RectObject               labelRectObj;
    /**
     * The selection border of this node. A decoration is a component drawn around one target,
     * so each node has its own.
     */
    private BorderDecoration  decor = new BorderDecoration (Color.blue, 2);

    ExpandStateObject        parentBox;
    ExpandStateObject        childBox;

    // determines the parent/child expand state
    boolean                  isParentExpand = false;
    boolean                  isChildExpand = false;

    /**
     * Initialized from the static defaults at construction, so later calls to setDefaultLabelColor
     * only reach nodes created afterwards.
     */
    private Color            labelColor = defaultLabelColor;
    private Color            selectedLabelColor = defaultSelectedLabelColor;

    private static int       coreShape = RECT;
    private static int       coreFill = SOLID;
    private static int       coreArcWidth = 10;
    private static int       coreArcHeight = 10;

    static Insets            coreInsets = new Insets (10,10,10,10);

    private static Color     defaultLabelColor = Color.black;
    private static Color     defaultSelectedLabelColor = Color.black;
    private static Dimension minSize = new Dimension (0,0);

    /**
     * The expand-box feature can be turned on/off for all
     * nodes created afterwards.
     * @see NodeObject#enableExpandBox
     */
    static boolean           isExpandBox = false;
    static Dimension         boxSize = new Dimension (9,9);
    static Insets            boxInsets = new Insets (1,1,1,1);

    // Config flag used to alter the parent/child expand behavior
    private static boolean   isAlwaysEnableExpand = false;

    public NodeObject () {
        super (null, null);

        setLayout (null);
        // what change affects one affects all
        setFill (coreFill);
        setShape (coreShape);
        setArcWidth (coreArcWidth);
        setArcHeight (coreArcHeight);
        setContainerInsets (coreInsets);
        setFillWidth (true);
    }

   /**
    * Constructs a <code>NodeObject</code> instance
    * using the default minimum size.
    *
    * @param label  the text to display
    */

    public NodeObject (String label) {
        // Passes the shared static minSize instance itself, so the label rectangle of every such
        // node is sized from that same Dimension object.
        this (label, null, minSize);
    }

   /**
    * Constructs a <code>NodeObject</code> instance.
    * A fixed size is passed used for node calcs.
    *
    * @param label           the text to display
    * @param pt              where the top-left corner will be on canvas
    * @param size            the width/height used for parent/child computations
    */

    public NodeObject (String label, Point pt, Dimension size) {
        super (pt, size);
        if (size != null) {
            // minSize is a shared static, so a non-null size overwrites the default for every
            // later node built with the one-argument constructor; the passed Dimension is copied,
            // not kept.
            minSize.width = size.width;
            minSize.height = size.height;
        }

        setSelectionDecoration (decor);

        // the node border is drawn in black
        setBorder (Color.black);

        // A null size reaches RectObject here too when the three-argument constructor is called
        // with null.
        labelRectObj = new RectObject (new Point (0,0), size);
        labelRectObj.setLabel ("labelRectObj");
        labelRectObj.setFill (EMPTY);
        labelRectObj.setShape (coreShape);
        labelRectObj.setColor (labelColor);
        labelRectObj.setArcWidth (coreArcWidth);
        labelRectObj.setArcHeight (coreArcHeight);
        labelRectObj.setFillWidth (true);

        // what change affects one affects all
        setFill (coreFill);
        setShape (coreShape);
        setArcWidth (coreArcWidth);
        setArcHeight (coreArcHeight);
        setFillWidth (true);

        labelObj = new StringObject (label);
        labelObj.setModelPaddings (coreInsets);
        labelObj.setJustification (JustifiableObject.CENTERED);

        // Boxes exist only when expand boxes were enabled before construction; otherwise parentBox
        // and childBox stay null and every box method below returns early or reports -1.
        if (isExpandBox) {
            labelRectObj.setShape (RECT);
            parentBox = new ExpandStateObject (boxSize, boxInsets);
            parentBox.setDynamic (true);
            childBox = new ExpandStateObject (boxSize, boxInsets);
            childBox.setDynamic (true);
        }
        // Order of adds gives the layout order: parent box, then the label rectangle, then child
        // box. Exceptions from add are swallowed, so a failed add leaves the node without that
        // part and without notice.
        try {
            labelRectObj.add (labelObj);
            if (isExpandBox)
                add (parentBox);
            add (labelRectObj);
            if (isExpandBox)
                add (childBox);
        } catch (Exception e) { }

        // disable the expand boxes by default, the user/client
        // can decide what actions are taken in expand/collapse
        enableParentBox (false);
        enableChildBox (false);
    }

    /**
     * Sets the default node shape for all future <code>NodeObject</code> instances.
     * @param shape   the new default shape.
     */

    public static void setDefaultNodeShape (int shape) {
        coreShape = shape;
    }

    /**
     * Returns the default node shape.
     */

    public static int getDefaultNodeShape () {
        return coreShape;
    }

    /**
     * Sets the default node fill for all future <code>NodeObject</code> instances.
     * @param fill   the new default fill.
     */

    public static void setDefaultNodeFill (int fill) {
        coreFill = fill;
    }

    /**
     * Returns the default node fill.
     */

    public static int getDefaultNodeFill () {
        return coreFill;
    }

    /**
     * Sets the default arc width used for rounded node shapes.
     * @param width   the default arc width.
     */

    public static void setDefaultNodeArcWidth (int width) {
        coreArcWidth = width;
    }

    /**
     * Returns the default arc width used for rounded node shapes.
     */

    public static int getDefaultNodeArcWidth () {
        return coreArcWidth;
    }

    /**
     * Sets the default arc height used for rounded node shapes.
     * @param height   the default arc height.
     */

    public static void setDefaultNodeArcHeight (int height) {
        coreArcHeight = height;
    }

    /**
     * Returns the default arc height used for rounded node shapes.
     */

    public static int getDefaultNodeArcHeight () {
        return coreArcHeight;
    }

    /**
     * Sets the label insets for all future <code>NodeObject</code> labels.
     * @param paddings   the label insets in model units
     * @see Insets
     */

    public static void setDefaultLabelPaddings (Insets paddings) {
        coreInsets = paddings;
    }

    /**
     * Returns the label insets for all future <code>NodeObject</code> labels.
     * @return   the label inset default value.
     */

    public static Insets getDefaultLabelPaddings () {
        return coreInsets;
    }

    /**
     * Sets the label color for all future <code>NodeObject</code> labels.
     * The default value is <code>Color.black</code>.
     * @param color   the label color.
     */

    public static void setDefaultLabelColor (Color color) {
        defaultLabelColor = color;
    }

    /**
     * Returns the label color for all future <code>NodeObject</code> labels.
     * @return   the label color.
     */

    public static Color getDefaultLabelColor () {
        return defaultLabelColor;
    }

    /**
     * Sets the selected label color for all future <code>NodeObject</code> labels.
     * The default value is <code>Color.black</code>.
     * @param color   the label color in which to change to when selected.
     */

    public static void setDefaultSelectedLabelColor (Color color) {
        defaultSelectedLabelColor = color;
    }

    /**
     * Returns the selected label color for all future <code>NodeObject</code> labels.
     * @return the selected label color.
     */

    public static Color getDefaultSelectedLabelColor () {
        return defaultSelectedLabelColor;
    }

    /**
     * Sets the minimum size used for future nodes.
     * By default, minSize is <code>Dimension (0,0)</code>.
     * @param minSize  the minimum node size.
     */

    public static void setDefaultMinimumSize (Dimension minSize) {
        NodeObject.minSize = minSize;
    }

    /**
     * Returns the minimum size used.
     */

    public static Dimension getDefaultMinimumSize () {
        return minSize;
    }

    /**
     * Sets the width/height of the parent/child boxes on future <code>NodeObject</code>s.
     * By default, boxSize is <code>Dimension (9,9)</code>.
     * <code>enableExpandBox</code> must be set to true for this call to take effect.
     * @param size  the width/height in model units of a parent/child box.
     */

    public static void setExpandBoxSize (Dimension size) {
        boxSize = size;
    }

    /**
     * Returns the current boxSize used.
     */

    public static Dimension getExpandBoxSize () {
        return boxSize;
    }

    /**
     * Sets the insets of the parent/child boxes.
     * By default, boxInsets is <code>Insets (1,1,1,1)</code>.
     * <code>enableExpandBox</code> must be set to true for this call to take effect.
     */

    public static void setExpandBoxInsets (Insets insets) {
        boxInsets = insets;
    }

    /**
     * Returns the current boxInsets used.
     */

    public static Insets getExpandBoxInsets () {
        return boxInsets;
    }

    /**
     * Sets the parent/child expand/collapse behavior.
     * The default is false. Setting it to true causes
     * boxes to be enabled whenever they are enabled or
     * disabled.
     */

    public static void setAlwaysEnableExpand (boolean flag) {
        isAlwaysEnableExpand = flag;
    }

    /**
     * Turns on the parent/child box functionality inside
     * a <code>NodeObject</code>. Note that changing this
     * value later will not affect existing nodes, only
     * the new ones created.
     */

    public static void enableExpandBox (boolean enable) {
        isExpandBox = enable;
    }

    /**
     * Sets the selection border color defined by a <code>BorderDecoration</code>.
     *
     * @param color            the color of the border
     */

    public void setSelectionBorderColor  (Color color) {
        SelectionDecoration decor = getSelectionDecoration ();
        if (decor instanceof BorderDecoration)
            ((BorderDecoration)decor).setColor (color);
    }

    /**
     * Sets the shape of this node.
     *
     * @param shape      the new shape for the node
     * @see              NodeObject#getNodeShape
     */

    public void setNodeShape (int shape) {
        setShape (shape);
    }  

   /** 
    * Returns the shape of this node.
    * @see NodeObject#setNodeShape
    */

    public int getNodeShape () {
        return getShape ();
    }

    /**
     * Sets the node fill.
     * @param fill     the fill style
     * @see NodeObject#getNodeFill
     */

    public void setNodeFill (int fill) {
        setFill (fill);
    }   

    /**
     * Returns the current node fill.
     * @see NodeObject#setNodeFill
     */

    public int getNodeFill () {
        return getFill ();
    }

    /**
     * Sets the horizontal arc diameter, in model units, used for rounded shapes.
     *
     * @param width      the diameter, in model units
     * @see #getNodeArcWidth
     */

    public void setNodeArcWidth (int width) {
        setArcWidth (width);
    }

    /**
     * Returns the horizontal arc diameter, in model units, used for rounded shapes.
     * @see #setNodeArcWidth
     */

    public int getNodeArcWidth () {
        return getArcWidth ();
    }

    /**
     * Sets the vertical arc diameter, in model units, used for rounded shapes.
     *
     * @param height      the diameter, in model units
     * @see #getNodeArcHeight
     */

    public void setNodeArcHeight (int height) {
        setArcHeight (height);
    }

    /**
     * Returns the vertical arc diameter, in model units, used for rounded shapes.
     * @see #setNodeArcHeight
     */

    public int getNodeArcHeight () {
        return getArcHeight ();
    }

    /**
     * Sets the label padding.
     * @param paddings      the new padding, in model units
     * @see Insets
     */

    public void setLabelPaddings (Insets paddings) {
        labelObj.setPaddings (paddings);
    }   

    /**
     * Returns the label padding.
     * @see Insets
     */

    public Insets getLabelPaddings () {
        return (labelObj.getPaddings ());
    }

    /**
     * Sets the border color of the <code>NodeObject</code>
     * @param color  the new border color.
     */

    public void setBorderColor (Color color) {
        // Tests the static default fill, not this node's own fill, so a node whose fill was
        // changed with setNodeFill still follows the class default here.
        if (coreFill == EMPTY)
            setColor (color);
        else
            super.setBorder (color);
    }

    /**
     * Sets the font of the label.
     * @param font  the new font
     */

    public void setLabelFont (Font font) {
        labelObj.setFont (font);
    }

    /**
     * Returns the nodeObject's label font used.
     * @return Font this objects font.
     */

    public Font getLabelModelFont () {
        return labelObj.getModelFont ();
    }

    /**
     * Sets the label color.
     * @param color  the new color.
     * @see Color
     */

    public void setLabelColor (Color color) {
        labelColor = color;
        // Only the visible color is touched; the stored color is still applied by setSelected when
        // the node is later deselected.
        if (!isSelected())
            labelObj.setColor (color);
    }

    /**
     * Returns the unselection label color.
     * @see Color
     */

    public Color getLabelColor () {
        return labelColor;
    }

    /**
     * Sets the label color after selection.
     * @param color  the new color to be selected on select.
     * @see Color
     */

    public void setSelectedLabelColor (Color color) {
        selectedLabelColor = color;
        if (isSelected())
            labelObj.setColor (color);
    }

    /**
     * Returns the label color used after selection.
     * @see Color
     */

    public Color getSelectedLabelColor () {
        return selectedLabelColor;
    }

    public void setLabelJustification (int just) {
        labelObj.setJustification (just);
    }

    public int getLabelJustification () {
        return labelObj.getJustification ();
    }

    /**
     * Sets visibility - overrides to fire selected.
     * @param flag      boolean flag
     * @see RectObject#setSelected
     */

    public void setVisible (boolean flag) {
        super.setVisible (flag);
        // Re-applying the current selection state refreshes the label color after a visibility
        // change.
        setSelected (isSelected ()); // fires selected
    }

    /*
     ***************************************************
     * RectObject override methods
     ***************************************************
     */

    /**
     * Returns the <code>StringObject</code> that contains the specified point,
     * using model coordinates. 
     *
     * @param pt      a point on the canvas
     */

    public StringObject getStringAtModel (Point pt) {
        Rectangle r = getStringEntryModel (labelObj);
        // Unlike getStringAt, no null check is needed because getStringEntryModel always returns a
        // rectangle.
        if (r.contains (pt.x, pt.y))
            return labelObj;
        return null;
    }

    /**
     * Returns the <code>StringObject</code> that contains the specified point,
     * using view coordinates. 
     *
     * @param pt      a point in the canvas
     */

    public StringObject getStringAt (Point pt) {
        Rectangle r = getStringEntry (labelObj);
        // getStringEntry returns null when the node is not on a canvas.
        if (r != null && r.contains (pt.x, pt.y))
            return labelObj;
        return null;
    }

    /**
     * Sets the label to <code>label</code>.
     *
     * @param label  the new label
     * @see NodeObject#getLabel
     */

    public void setLabel (String label) {
        if (labelObj != null)
            labelObj.setLabel (label);
    }

    /**
     * Queries the current label.
     * @return label       the label of the node
     * @see NodeObject#setLabel
     */

    public String getLabel () {
        if (labelObj != null)
            return labelObj.getLabel ();
        return null;
    }

    /*
     ***************************************************
     * RectObject/Node LinkEntry methods
     ***************************************************
     */

    /**
     * Returns the bounding rectangle of the node.
     */

    public Rectangle getEntryBounds () {
        return getBounds ();
    }

    /**
     * Returns the node bounds if <code>source</code> is the label
     * of this node, otherwise null.
     * @param source    the StringObject
     */

    public Rectangle getEntryBounds (StringObject source) {
        if (labelObj == source)
            return getBounds ();
        else
            return null;
    }

    /*
     ***************************************************
     * Expand Box utility methods
     ***************************************************
     */

    /**
     * Returns true if the x,y is within the parent box
     * @param x  	The x value in model units
     * @param y  	The y value in model units
     */

    public boolean isInsideParentBox (int x, int y) {
        if (parentBox == null || !parentBox.isEnabled ())
            return false;

        Point nodeLoc = getOriginLocation ();
        Rectangle box = parentBox.getBounds ();
        // Makes the point relative to the box: for a node at (100,50) and a box at (2,3), the
        // model point (105,56) is tested as (3,3).
        return (parentBox.contains (x -  (nodeLoc.x + box.x), y -  (nodeLoc.y + box.y)));

    }

    /**
     * Returns true if the x,y is within the child box.
     * @param x  	The x value in model units
     * @param y  	The y value in model units     
     */

    public boolean isInsideChildBox (int x, int y) {
        if (childBox == null || !childBox.isEnabled ())
            return false;

        Point nodeLoc = getOriginLocation ();
        Rectangle box = childBox.getBounds ();
        return (childBox.contains (x -  (nodeLoc.x + box.x), y -  (nodeLoc.y + box.y)));

    }

    /**
     * Sets the state of the parent box.
     *
     * @param state    the box state in which to set 
     */

    public void setParentState (int state) {
        if (parentBox != null)
            parentBox.setState (state);
    }

    /**
     * Returns the state of the parent box, or -1 if there is none.
     * @return int the state of the parent box.
     */

    public int getParentState () {
        // -1 means the node was built without expand boxes.
        if (parentBox != null)
            return parentBox.getState ();
        return -1;
    }

    /**
     * Sets the state of the child box.
     */

    public void setChildState (int state) {
        if (childBox != null)
            childBox.setState (state);
    }

    /**
     * Returns the state of the child box, or -1 if there is none.
     * @return int the state of the child box.
     */

    public int getChildState () {
        if (childBox != null)
            return childBox.getState ();
        return -1;
    }

    /**
     * Enables the child box:
     * @param enable   enables the box
     */

    public void enableChildBox (boolean enable) {
        if (childBox != null) {
            // The global flag wins over the caller, so enableChildBox(false) cannot disable the
            // box while it is set.
            if (isAlwaysEnableExpand)
                childBox.enableBox (true);
            else 
                childBox.enableBox (enable);
        }
    }

    /**
     * enables the parent box:
     * @param enable    enable the box
     */

    public void enableParentBox (boolean enable) {
        if (parentBox != null) {
            if (isAlwaysEnableExpand)
                parentBox.enableBox (true);
            else 
                parentBox.enableBox (enable);
        }
    }

    /**
     * returns the parent state box object
     */

    public ExpandStateObject getParentBox () {
        return parentBox;
    }

    /**
     * returns the child state box object
     */

    public ExpandStateObject getChildBox () {
        return childBox;
    }

    /**
     * Sets the selection state and updates the label color
     * to match it.
     */

    public void setSelected (boolean selected) {
        // The color is chosen from isSelected() after the super call rather than from the
        // argument, so it matches whatever state the superclass actually kept.
        super.setSelected (selected);
        // labelObj is still null if a superclass constructor calls setSelected before this
        // constructor assigns it.
        if (labelObj != null) {
            if (isSelected ())
                labelObj.setColor (selectedLabelColor);
            else
                labelObj.setColor (labelColor);
        }
    }

    /*
     *********************************************************
     * THE FOLLOWING METHODS ARE FOR MANIPULATION OF THE CHILD/
     * parent state boxes in the core node implementation.
     *********************************************************
     */

    /**
     *   Method to return all parent links of this node.
     */

    Vector getParentLinksAll () {

	  // link/node iterator does not visit invisible children
        Vector links = getLinks ();
        Vector parentLinks = new Vector ();

        LinkObject link;
        for (int i=0; i<links.size(); i++) {
            link = (LinkObject) links.elementAt (i);
            // A link whose target is this node counts as a parent link, so its source is the
            // parent.
            if (link.getTargetNode() == this)
                parentLinks.addElement (link);
        }
        return parentLinks;
    }

    /**
     *   Method to return all child links of this node.
     */

    Vector getChildLinksAll () {
        // link/node iterator does not visit invisible children
        Vector links = getLinks ();
        Vector childLinks = new Vector ();

        LinkObject link;
        for (int i=0; i<links.size(); i++) {
            link = (LinkObject) links.elementAt (i);
            // A link whose source is this node counts as a child link.
            if (link.getSourceNode() == this)
                childLinks.addElement (link);
        }
        return childLinks;
    }

    /**
     * This method hides/shows all child trees of this node.
     */

    void traverseChildren (boolean state) {
      	// nothing to traverse outside a canvas
        if (getGraphCanvas () == null)
            return;

        // Clear the visited markers.
        Vector nodes = getGraphCanvas ().getAllNodes ();
        for (int i=0; i < nodes.size(); i++)
            if (nodes.elementAt (i) instanceof NodeObject)
                ((NodeObject) nodes.elementAt (i)).isVisited = false;

        // prime call on this
        isVisited = true;

        //  link/node iterator does not visit invisible children
        Vector links = getChildLinksAll ();
        LinkObject link;
        GraphicObject child;

        // nothing to do without child links
	  if (links.size () == 0) return;

        // Each node is marked visited so that a cycle
        // in the graph does not loop the traversal.

        for (int i=0; i<links.size(); i++) {
            link = (LinkObject) links.elementAt (i);
	        link.setVisible (state);
            child = link.getTargetNode ();
            if (child instanceof NodeObject) {
                // Showing reveals only direct children and their links; hiding recurses so whole
                // subtrees disappear.
                if (state) /* showing: only the direct children */
                    child.setVisible (state);
                else
                    ((NodeObject) child).traverseChild (state);
            }
        }
    }

    /**
     *   This method hides/shows all parent trees of this node.
     */

    void traverseParents (boolean state) {
      	// nothing to traverse outside a canvas
        if (getGraphCanvas () == null)
            return;

        // Clear the visited markers.
        Vector nodes = getGraphCanvas ().getAllNodes ();
        for (int i=0; i < nodes.size(); i++)
            if (nodes.elementAt (i) instanceof NodeObject)
                ((NodeObject) nodes.elementAt (i)).isVisited = false;

        // prime call on this 
        isVisited = true;

        // link/node iterator does not visit invisible children
        Vector links = getParentLinksAll ();
        LinkObject link;
        GraphicObject parent;

        // nothing to do without parent links
	  if (links.size () == 0) return;

        // Each node is marked visited so that a cycle
        // in the graph does not loop the traversal.

        for (int i=0; i<links.size(); i++) {
            link = (LinkObject) links.elementAt (i);
	        link.setVisible (state);
            // A link with no target node is skipped before its source is visited.
            if (link.getTargetNode() == null) continue;
            parent = link.getSourceNode ();
            if (parent instanceof NodeObject) {
                // Showing reveals only direct parents; hiding recurses up through every ancestor.
                if (state) /* showing: only the direct parents */
                    parent.setVisible (state);
                else
                    ((NodeObject) parent).traverseParent (state);
            }
        }
    }

    /**
     * returns the string entry rectangle in
     * pure model units.
     */

    Rectangle getStringEntryModel (GraphicObject gObj) {
        // The x and width come from the node and the y and height from the label, so the strip
        // spans the whole node width at the label's row.
        int x = (int) Math.round (getModelX ());
        int w = (int) Math.round (getModelWidth ());
        int h = (int) Math.round (gObj.getModelHeight ());
        int y = (int) Math.round (gObj.getTopLevelModelY ());
        return (new Rectangle (x, y, w, h));
    }

    /**
     * returns the string entry rectangle in
     * view based units.
     */

    Rectangle getStringEntry (GraphicObject gObj) {
        Rectangle nBox = getBounds ();
        Rectangle gObjBox = gObj.getBounds ();

        // transform always uses the outermost/parent object (i.e., top level)
        Point loc = gObj.getTopLevelLocation ();

        GraphCanvas canvas = getGraphCanvas ();
        // With no canvas there is no view transform, so callers get null.
        if (canvas == null)
            return null;

        // Only the y of the transformed point is used; x and width come from the node's view
        // bounds.
        Point viewPt = canvas.transformToView (loc);
        // node bounds is the width/height of the nodeObject, so 
        // use its upper left coord for x only. The gObjBox is the
        // height of the element specified.
        return (new Rectangle (nBox.x, viewPt.y, nBox.width, gObjBox.height));
    }

    private void traverseParent (boolean state) {
        // The visited check ends recursion on cycles and on nodes reached by more than one path.
        if (isVisited)
        	return;

        isVisited = true;

   	    setVisible (state);

        Vector links;
        LinkObject link;
        GraphicObject child;

        // when hiding, the children of this node are hidden as well
	  if (!state) {
            // link/node iterator does not visit invisible children
            links = getChildLinksAll ();
            for (int i=0; i<links.size(); i++) {
                link = (LinkObject) links.elementAt (i);
	            link.setVisible (state);
                child = link.getTargetNode ();
                if (child instanceof NodeObject)
                    ((NodeObject) child).traverseChild (state);
            }
        }

        // now visit the parent nodes
        links = getParentLinksAll ();
        for (int i=0; i<links.size(); i++) {
            link = (LinkObject) links.elementAt (i);
	        link.setVisible (state);
            if (link.getTargetNode() == null) continue;
            GraphicObject parent = link.getSourceNode ();
            if (parent instanceof NodeObject)
                ((NodeObject) parent).traverseParent (state);
        }
    }

    private void traverseChild (boolean state) {
        if (isVisited)
            return;
   	
        isVisited = true;

        setVisible (state);

        Vector links;
        LinkObject link;

        // when hiding, just hide the parent links
        if (!state) {
            // link/node iterator does not visit invisible parents
            links = getParentLinksAll ();
            for (int i=0; i<links.size(); i++) {
                link = (LinkObject) links.elementAt (i);
	            link.setVisible (state);
            }
        }

        // visit the child elements
        links = getChildLinksAll ();
        for (int i=0; i<links.size(); i++) {
            link = (LinkObject) links.elementAt (i);
	        // Each child link follows the same state as the nodes it joins.
	        link.setVisible (state);

            GraphicObject child = link.getTargetNode ();
            if (child instanceof NodeObject)
                ((NodeObject) child).traverseChild (state);
        }
    }
}
