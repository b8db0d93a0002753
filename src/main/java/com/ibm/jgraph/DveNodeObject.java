package com.ibm.jgraph;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * A node object with two optional areas below its label, one listing
 * methods and one listing attributes.
 */
public class DveNodeObject extends NodeObject 
{

	/**
	 * The expand type is a bit set: ATTRIBUTES is 1, METHODS is 2, and ALL (3) is both of them
	 * together.
	 */
	public static final int NONE       = 0;
	public static final int ATTRIBUTES = 1;
	public static final int METHODS    = 2;
	public static final int ALL        = 3;
	
	private boolean isMethodsShown          = false;
	private boolean isAttributesShown       = false;
	/**
	 * The methods area is created here, while the attributes area is created in the constructor.
	 * Both exist before they are added as children.
	 */
	private RectObject rectMethods          = new RectObject(null, null);
	private RectObject rectAttributes;

    // Default attributes of the methods area
    private static int    rectMethodsShape         = RECT;
    private static Color  rectMethodsColor         = Color.black;
    private static int    rectMethodsArcWidth      = 5;
    private static int    rectMethodsArcHeight     = 5;
    private static Insets rectMethodsInsets        = new Insets(3, 5, 3, 5);

    // Default attributes of the attribute area
    private static int    rectAttributesShape      = RECT;
    private static Color  rectAttributesColor      = Color.black;
    private static int    rectAttributesArcWidth   = 5;
    private static int    rectAttributesArcHeight  = 5;
    private static Insets rectAttributesInsets     = new Insets(3, 5, 3, 5);

    // Default text colors
    private static Color  textMethodsColor         = Color.black;
    private static Color  textAttributesColor      = Color.black;
	/**
     * Creates a node with the given label.
     */
	public DveNodeObject(String label)
	{
		this(label, null, null);
	}

	/**
	 * Creates a node.
	 *
	 * @param label	The label string or <code>null</code> to create an empty node.
     * @param itemBounds The location of the node or <code>null</code>.
     * @param labelBounds The size of the node or <code>null</code>.
	 */
	public DveNodeObject(String label, Point itemBounds, Dimension labelBounds)
	{
		// The superclass builds the label and possibly the expand box, so isExpandBox is known
		// only after this call.
		super(label, itemBounds, labelBounds);
		// create the subobjects
		
		rectMethods.setLabel("rectMethods");
		// Both areas use the same fill setting and take the full width of the node.
		rectMethods.setFill(EMPTY);
		rectMethods.setShape(rectMethodsShape);
		rectMethods.setColor(rectMethodsColor);
		rectMethods.setArcWidth(rectMethodsArcWidth);
		rectMethods.setArcHeight(rectMethodsArcHeight);
		rectMethods.setContainerInsets(rectMethodsInsets);
		rectMethods.setFillWidth(true);
		
		rectAttributes = new RectObject(null, null);
		rectAttributes.setLabel("rectAttributes");
		rectAttributes.setFill(EMPTY);
		rectAttributes.setShape(rectAttributesShape);
		rectAttributes.setColor(rectAttributesColor);
		rectAttributes.setArcWidth(rectAttributesArcWidth);
		rectAttributes.setArcHeight(rectAttributesArcHeight);
		rectAttributes.setContainerInsets(rectAttributesInsets);
		rectAttributes.setFillWidth(true);


		// If adding a child fails, the exception is swallowed. The node is still created, but that
		// area will not be drawn inside it.
		try
		{
			// keep the expand box as the last component
			if (isExpandBox) 
			{
				// Each area is inserted just before the last child, so the expand box stays last.
				// The methods area ends up above the attributes area.
				add(rectMethods, this.getComponentCount()-1);
				add(rectAttributes, this.getComponentCount()-1);
			}
			else 
			{
				add(rectMethods);
				add(rectAttributes);
			}
		}
		catch (Exception e) {}

		// hide both areas until they are shown
		rectMethods.setVisible(false);
		rectAttributes.setVisible(false);
	}

    /**
     * Sets the default methods shape.
     */
    public static void setDefaultMethodsShape(int shape)
    {
		rectMethodsShape = shape;
    }

    /**
     * Returns the default methods shape.
     */
    public static int getDefaultMethodsShape()
    {
		return rectMethodsShape;
    }
	
    /**
     * Sets the default methods arc width.
     */
    public static void setDefaultMethodsArcWidth(int arcWidth)
    {
		rectMethodsArcWidth = arcWidth;
    }

    /**
     * Returns the default methods arc width.
     */
    public static int getDefaultMethodsArcWidth()
    {
		return rectMethodsArcWidth;
    }
	
    /**
     * Sets the default methods arc height.
     */
    public static void setDefaultMethodsArcHeight(int arcHeight)
    {
		rectMethodsArcHeight = arcHeight;
    }

    /**
     * Returns the default methods arc height.
     */
    public static int getDefaultMethodsArcHeight()
    {
		return rectMethodsArcHeight;
    }
	
    /**
     * Sets the default methods color.
     */
    public static void setDefaultMethodsColor(Color color)
    {
		rectMethodsColor = color;
    }

    /**
     * Returns the default methods color.
     */
    public static Color getDefaultMethodsColor()
    {
        return(rectMethodsColor);
    }
	
    /**
     * Sets the default methods insets.
     */
    public static void setDefaultMethodsInsets(Insets insets)
    {
		rectMethodsInsets = insets;
    }

    /**
     * Returns the default methods insets.
     */
    public static Insets getDefaultMethodsInsets()
    {
		return rectMethodsInsets;
    }

    /**
     * Sets the default attributes shape.
     */
    public static void setDefaultAttributesShape(int shape)
    {
		rectAttributesShape = shape;
    }

    /**
     * Returns the default attributes shape.
     */
    public static int getDefaultAttributesShape()
    {
		return rectAttributesShape;
    }
	
    /**
     * Sets the default attributes arc width.
     */
    public static void setDefaultAttributesArcWidth(int arcWidth)
    {
		rectAttributesArcWidth = arcWidth;
    }

    /**
     * Returns the default attributes arc width.
     */
    public static int getDefaultAttributesArcWidth()
    {
		return rectAttributesArcWidth;
    }
	
    /**
     * Sets the default attributes arc height.
     */
    public static void setDefaultAttributesArcHeight(int arcHeight)
    {
		rectAttributesArcHeight = arcHeight;
    }

    /**
     * Returns the default attributes arc height.
     */
    public static int getDefaultAttributesArcHeight()
    {
		return rectAttributesArcHeight;
    }
	
    /**
     * Sets the default attributes color.
     */
    public static void setDefaultAttributesColor(Color color)
    {
		rectAttributesColor = color;
    }

    /**
     * Returns the default attributes color.
     */
    public static Color getDefaultAttributesColor()
    {
		return(rectAttributesColor);
    }
	
    /**
     * Sets the default attributes insets.
     */
    public static void setDefaultAttributesInsets(Insets insets)
    {
		rectAttributesInsets = insets;
    }

    /**
     * Returns the default attributes insets.
     */
    public static Insets getDefaultAttributesInsets()
    {
		return rectAttributesInsets;
    }

    // Non-static Methods	
    /**
     * Sets the methods shape of this node.
     */
    public void setMethodsShape(int shape) 
    {
		rectMethods.setShape(shape);
    }

    /**
     * Returns the method shape of this node.
     */
    public int getMethodsShape()
    {
		return(rectMethods.getShape());
    }

    /**
     * Sets the methods arc width of this node.
     */
    public void setMethodsArcWidth(int arcWidth) 
    {
		rectMethods.setArcWidth(arcWidth);
    }

    /**
     * Returns the methods arc width of this node.
     */
    public int getMethodsArcWidth()
    {
		return(rectMethods.getArcWidth());
    }

    /**
     * Sets the methods arc height of this node.
     */
    public void setMethodsArcHeight(int arcHeight) 
    {
		rectMethods.setArcHeight(arcHeight);
    }

    /**
     * Returns the methods arc height of this node.
     */
    public int getMethodsArcHeight()
    {
		return(rectMethods.getArcHeight());
    }

    /**
     * Sets the methods color of this node.
     */
    public void setMethodsColor(Color color) 
    {
		rectMethods.setColor(color);
    }

    /**
     * Returns the methods color of this node.
     */
    public Color getMethodsColor()
    {
		return(rectMethods.getColor());
    }

    /**
     * Sets the methods insets of this node.
     */
    public void setMethodsInsets(Insets insets)
    {
		rectMethods.setContainerInsets(insets);
    }

    /**
     * Returns the methods insets of this node.
     */
    public Insets getMethodsInsets()
    {
		return(rectMethods.getContainerInsets());
    }

    /** 
     * Sets the methods text color of this node.
     */
    public void setMethodsTextColor(Color color) 
    {
		// Only GraphicObject children are recolored. Other components inside the area are skipped.
		for (int i = 0; i < rectMethods.getComponentCount(); i++) 
		{
	  		if (rectMethods.getComponent(i) instanceof GraphicObject)
	    		((GraphicObject)rectMethods.getComponent(i)).setColor(color);
		}
    }

    /**
     * Sets the methods font of this node.
     */
    public void setMethodsFont(Font font) 
    {
		for (int i = 0; i < rectMethods.getComponentCount(); i++) 
		{
	  		if (rectMethods.getComponent(i) instanceof GraphicObject)
	    		((GraphicObject)rectMethods.getComponent(i)).setFont(font);
		}
    }

    /**
     * Sets the attributes shape of this node.
     */
    public void setAttributesShape(int shape) 
    {
		rectAttributes.setShape(shape);
    }

    /**
     * Returns the attributes shape of this node.
     */
    public int getAttributesShape()
    {
		return(rectAttributes.getShape());
    }

    /**
     * Sets the attributes arc width of this node.
     */
    public void setAttributesArcWidth(int arcWidth) 
    {
		rectAttributes.setArcWidth(arcWidth);
    }

    /**
     * Returns the attributes arc width of this node.
     */
    public int getAttributesArcWidth()
    {
		return(rectAttributes.getArcWidth());
    }

    /**
     * Sets the attributes arc height of this node.
     */
    public void setAttributesArcHeight(int arcHeight) 
    {
		rectAttributes.setArcHeight(arcHeight);
    }

    /**
     * Returns the attributes arc height of this node.
     */
    public int getAttributesArcHeight()
    {
		return(rectAttributes.getArcHeight());
    }

    /**
     * Sets the attributes color of this node.
     */
    public void setAttributesColor(Color color) 
    {
		rectAttributes.setColor(color);
    }

    /**
     * Returns the attributes color of this node.
     */
    public Color getAttributesColor()
    {
		return(rectAttributes.getColor());
    }

    /**
     * Sets the attributes insets of this node.
     */
    public void setAttributesInsets(Insets insets)
    {
		rectAttributes.setContainerInsets(insets);
    }

    /**
     * Returns the attributes insets of this node.
     */
    public Insets getAttributesInsets()
    {
		return(rectAttributes.getContainerInsets());
    }

    /** 
     * Sets the attributes text color of this node.
     */
    public void setAttributesTextColor(Color color) 
    {
		for (int i = 0; i < rectAttributes.getComponentCount(); i++) 
		{
	  		if (rectAttributes.getComponent(i) instanceof GraphicObject)
	    		((GraphicObject)rectAttributes.getComponent(i)).setColor(color);
		}
    }

    /**
     * Sets the attributes font of this node.
     */
    public void setAttributesFont(Font font) 
    {
		for (int i = 0; i < rectAttributes.getComponentCount(); i++) 
		{
	  		if (rectAttributes.getComponent(i) instanceof GraphicObject)
	    		((GraphicObject)rectAttributes.getComponent(i)).setFont(font);
		}
    }

    /**
     * Returns the string at the given model position, searching only the
     * areas that are shown.
     */
    public StringObject getStringAtModel(Point modelPosition)
    {  
		// The label is tested first, so it wins over any entry that overlaps it.
		if (getStringEntryModel(labelObj).contains(modelPosition.x, modelPosition.y)) return labelObj;

		// Hidden areas are skipped here, so hits land only on visible entries. Every child that is
		// a GraphicObject is cast to StringObject, so those areas are expected to hold only
		// StringObject entries.
		if (isMethodsShown)
		{
			for (int i = 0; i < rectMethods.getComponentCount(); i++)
			{
		    	if (rectMethods.getComponent(i) instanceof GraphicObject)
				{
		    		GraphicObject go = (GraphicObject)rectMethods.getComponent(i);

		    		if (getStringEntryModel(go).contains(modelPosition.x, modelPosition.y))
		    			return (StringObject)go;
				}
			}
		}
		
		if (isAttributesShown)
		{
			for (int i = 0; i < rectAttributes.getComponentCount(); i++)
			{
		    	if (rectAttributes.getComponent(i) instanceof GraphicObject)
				{
		    		GraphicObject go = (GraphicObject)rectAttributes.getComponent(i);

		    		if (getStringEntryModel(go).contains(modelPosition.x, modelPosition.y))
		    			return (StringObject)go;
				}
			}
		}
		
		return null;
    }

    /**
     * Returns the current string at the given location.
     */
    public StringObject getStringAt(Point modelPosition)
    {
		// Unlike getStringAtModel, this searches both areas whether they are shown or not.
		if (getStringEntry(labelObj).contains(modelPosition.x, modelPosition.y)) return labelObj;

		for (int i = 0; i < rectMethods.getComponentCount(); i++)
		{
	    	if (rectMethods.getComponent(i) instanceof GraphicObject)
			{
	    		GraphicObject go = (GraphicObject)rectMethods.getComponent(i);

	    		if (getStringEntry(go).contains(modelPosition.x, modelPosition.y))
	    			return (StringObject)go;
			}
		}

		for (int i = 0; i < rectAttributes.getComponentCount(); i++)
		{
	    	if (rectAttributes.getComponent(i) instanceof GraphicObject)
			{
	    		GraphicObject go = (GraphicObject)rectAttributes.getComponent(i);

	    		if (getStringEntry(go).contains(modelPosition.x, modelPosition.y))
	    			return (StringObject)go;
			}
		}
		

		return null;
    }

    /**
     * Returns the bounding rectangle of the label area, expressed in
     * absolute coordinates.
     */
    public Rectangle getEntryBounds()
    {
		// The label rectangle's bounds are relative to the node. Adding the origin turns them into
		// absolute coordinates; for example, bounds at (4,2) with an origin at (100,50) give
		// (104,52).
		Point p = getOriginLocation();
		Rectangle r = labelRectObj.getBounds();
		r.x += p.x;
		r.y += p.y;
		return r;
    }

    /**
     * Returns the bounding rectangle of the entry area with the given label.
     */
    public Rectangle getEntryBounds(StringObject label)
    {
		// Entries are matched by identity, not by equals. A label that is not in this node returns
		// null.
		if (labelObj == label) return getEntryBounds();

		for (int i = 0; i < rectMethods.getComponentCount(); i++)
		{
	    	if (rectMethods.getComponent(i) instanceof GraphicObject)
			{
	    		GraphicObject go = (GraphicObject)rectMethods.getComponent(i);

	    		if (go == label) return getStringEntry(go);
			}
		}

		for (int i = 0; i < rectAttributes.getComponentCount(); i++)
		{
	    	if (rectAttributes.getComponent(i) instanceof GraphicObject)
			{
	    		GraphicObject go = (GraphicObject)rectAttributes.getComponent(i);

	    		if (go == label) return getStringEntry(go);
			}
		}
		
    	return null;
    }

    /**
     * Sets the visibility of the node, keeping the areas as they are shown.
     */
    public void setVisible(boolean value)
    {
		// The superclass call may change the area children too. They are then set again from the
		// shown flags, so a hidden area stays hidden when the node itself becomes visible.
		super.setVisible(value);
		rectMethods.setVisible(isMethodsShown);
		rectAttributes.setVisible(isAttributesShown);
    }

    /**
     * Sets the expand type of the node object. The expand type is one of
     * <code>NONE</code>, <code>ATTRIBUTES</code>, <code>METHODS</code> or
     * <code>ALL</code>.
     */
	public void setExpandType(int type)
	{
		// Any value other than ATTRIBUTES, METHODS or ALL is treated as NONE.
		if (type == ATTRIBUTES)
		{
			isMethodsShown = false;
			rectMethods.setVisible(isMethodsShown);
			isAttributesShown = true;
			rectAttributes.setVisible(isAttributesShown);
		}
		else if (type == METHODS)
		{
			isMethodsShown = true;
			rectMethods.setVisible(isMethodsShown);
			isAttributesShown = false;
			rectAttributes.setVisible(isAttributesShown);
		}
		else if (type == ALL)
		{
			isMethodsShown = true;
			rectMethods.setVisible(isMethodsShown);
			isAttributesShown = true;
			rectAttributes.setVisible(isAttributesShown);
		}
		else
		{
			isMethodsShown = false;
			rectMethods.setVisible(isMethodsShown);
			isAttributesShown = false;
			rectAttributes.setVisible(isAttributesShown);
		}

		// refresh recomputes the layout so the node resizes after the areas change.
		refresh();
	}
	
	/**
	 * Returns the current expand type of the node object. The expand type is one of
     * <code>NONE</code>, <code>ATTRIBUTES</code>, <code>METHODS</code> or
     * <code>ALL</code>.
	 */
	public int getExpandType()
	{
		// This rebuilds the type from the two flags, so it always gives back the value that
		// setExpandType stored.
		int expandType;
		
		if(isMethodsShown && isAttributesShown)
		{
			expandType = ALL;
		}
		else if(isMethodsShown)
		{
			expandType = METHODS;
		}
		else if (isAttributesShown)
		{
			expandType = ATTRIBUTES;
		}
		else
		{
			expandType = NONE;
		}
		
		return(expandType);
	}

    /**
     * Shows/hides the attributes area.
     */
    public void showAttributes(boolean value)
    {
		isAttributesShown = value;
		rectAttributes.setVisible(isAttributesShown);
		refresh();
    }

    /**
     * Shows/hides the methods area.
     */
    public void showMethods(boolean value)
    {
		isMethodsShown = value;
		rectMethods.setVisible(isMethodsShown);
		refresh();
    }

    /**
     * Adds a method entry to the methods area.
     */
    public void addMethod(StringObject entry) throws Exception
    {
		// The entry is not checked before adding, so the same string object can appear in an area
		// more than once.
		rectMethods.add(entry);
		refresh();
    }

    /**
     * Adds an attribute entry to the attributes area.
     */
    public void addAttribute(StringObject entry) throws Exception
    {
		rectAttributes.add(entry);
		refresh();
    }

    /**
     * Deletes a string from the methods or the attributes area.
     */
    public void deleteString(StringObject entry) throws Exception
    {
		// Only the first match is removed, and the methods area is searched before the attributes
		// area. If the entry is not found, nothing is refreshed.
		for (int i = 0; i < rectMethods.getComponentCount(); i++)
		{
	    	if (rectMethods.getComponent(i) instanceof GraphicObject)
			{
	    		GraphicObject go = (GraphicObject)rectMethods.getComponent(i);
	    		if (go == entry)
				{
		    		rectMethods.remove(i);
		    		refresh();
		    		return;
				}
			}
		}
		
		for (int i = 0; i < rectAttributes.getComponentCount(); i++)
		{
	    	if (rectAttributes.getComponent(i) instanceof GraphicObject)
			{
	    		GraphicObject go = (GraphicObject)rectAttributes.getComponent(i);
	    		if (go == entry)
				{
		    		rectAttributes.remove(i);
		    		refresh();
		    		return;
				}
			}
		}
    }

	void setPrintNodeColor(Color color)
	{
		setColor(color);
	}
	
    /**
     * The caches are invalidated before updateCache so the parent sizes are recomputed. The link
     * reset and the canvas update come after that, so they see the new geometry.
     */
    private void refresh()
    {
		GraphicObject top = getTopLevelObject();
		if (top != null)
		{
			top.setChildCachesValid(false);
			top.updateCache();
			top.resetLinks();
		}

		GraphCanvas gc = getGraphCanvas();
		if (gc != null)
		{
			// The inverse table is updated before painting, so the painted graph and the hit
			// lookup stay consistent.
			if (top != null) gc.updateInverseTable(top);
	    	gc.paintGraph();
		}
    }
    
}
