package com.ibm.jgraph;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * An expand state object draws a box with a +/- sign showing whether a
 * node is collapsed or expanded. The object consists of a border
 * indicating the bounds of the box, a sign and a background color.
 * <code>ExpandStateObject</code> supports justification, dynamic mode,
 * its own insets and colors. The size of the box is set independently
 * from the insets of the object.
 */
public class ExpandStateObject extends GraphicObject implements JustifiableObject
{
	public final static int COLLAPSED = 1;
	public final static int EXPANDED  = 2;
	/**
	 * A new box starts collapsed, which draws a plus sign.
	 */
	private int state = COLLAPSED;
	private Dimension size;			// Space occupied by the box
	private Insets insets;			// Size of the empty area surrounding the box
	private Color borderColor;		// Color of the box' border
	private Color backgroundColor;	// Color of the box' background
	private Color flagColor;		// Color of the box' +/- sign
	private Insets flagInsets;
	private boolean isEnabled; 		// The status of the box
	private int justified;          // Orientation of the expand box
	private boolean isDynamic;		// If the size of the box is variable
    /**
     * Constructs an <code>ExpandStateObject</code>.
	 * @param dim Space occupied by the box.
	 * @param ins Size of the empty area surrounding the box.
     */
	public ExpandStateObject(Dimension dim, Insets ins)
	{
		// The object's full size is the box size plus the insets. For example, a 9x9 box with
		// insets of 2 on each side gives 13x13.
		super("ExpandStateObject", null, new Dimension(dim.width + ins.left + ins.right, dim.height + ins.top + ins.bottom));
		// The dimension and insets are copied field by field, so later changes to the caller's
		// objects do not affect this box.
		size = new Dimension(0,0);
		size.width = dim.width;
		size.height = dim.height;
		insets = new Insets(0,0,0,0);
		insets.top = ins.top;
		insets.bottom = ins.bottom;
		insets.left = ins.left;
		insets.right = ins.right;
        borderColor = Color.gray;
        backgroundColor = Color.white;
        flagColor = Color.black;
        flagInsets = new Insets(2,2,2,2);
        isEnabled = true;
        // The default justification is CENTERED.
        justified = CENTERED;
        isDynamic = false;
    }
    /**
     * Sets the justification for this object, expressed in constants
     * of the JustifiableObject interface.
     * @param alignment The justification
     */
	public void setJustification(int alignment)
	{
		justified = alignment;
		setParentCachesValid(false);
		GraphicObject top = getTopLevelObject();
		if (top != null) top.updateCache();
    }
    /**
     * Returns the justification for this object.
     */
	public int getJustification()
	{
		return(justified);
    }
	
	public void setState(int state)
	{
		// The stored state is not checked. Any value other than COLLAPSED draws a minus sign.
		this.state = state;
	}
	
	public int getState()
	{
		return(state);
	}
    /**
     * Sets the Dimension for this ExpandStateObject. 
	 * @param dim The Dimension of the box
     */
	public void setBoxModelSize(Dimension dim)
	{
		size.width = dim.width;
		size.height = dim.height;
		// The overall model size is recomputed from the box size and the current insets.
		super.setModelSize(new Dimension(size.width + insets.left + insets.right, size.height + insets.top + insets.bottom));
	}
    /**
     * Returns the box model size.
     */
	public Dimension getBoxModelSize()
	{
		// This returns the internal dimension itself, not a copy, so editing the result changes
		// the box without resizing the object.
		return(size);
    }
    /**
     * Sets the insets for this ExpandStateObject. 
	 * @param ins The Inset of the box
     */
	public void setInsets(Insets ins)
	{
		// The caller's insets object is stored by reference here, unlike in the constructor.
		// Unlike setBoxModelSize, this resizes through setSize, not setModelSize.
		insets = ins;
		super.setSize(new Dimension(size.width + insets.left + insets.right, size.height + insets.top + insets.bottom));
    }
    /**
     * Returns the Insets of this ExpandStateObject. 
     */
    public Insets getInsets()
	{
		return(insets);
    }
    /**
     * Sets the color of the border. 
	 */
	public void setBorderColor(Color color)
	{
		borderColor = color;
    }
    /**
     * Gets the color of the border. 
	 */
	public Color getBorderColor()
	{
		return(borderColor);
    }
    /**
     * Sets the color of the background. 
	 */
	public void setBackgroundColor(Color color)
	{
		backgroundColor = color;
    }
    /**
     * Gets the color of the background. 
	 */
	public Color getBackgroundColor()
	{
		return(backgroundColor);
    }
    /**
     * Sets the color of the sign. 
	 */
	public void setSignColor(Color color)
	{
        flagColor = color;
    }
    /**
     * Gets the color of the sign. 
	 */
	public Color getSignColor()
	{
		return(flagColor);
    }
    public boolean contains(Point p)
    {
    	System.out.println(p);
		return super.contains(p);
	}
    /**
     * Returns true if the box contains the point specified by x, y. 
     */
	public boolean contains(int x, int y)
	{
        // There is no hit when the object is hidden or not yet on a canvas.
        GraphCanvas gc = getGraphCanvas();
        if (this.isVisible() && (gc != null))
        {
            double zfx = gc.getZoomFactorX();
            double zfy = gc.getZoomFactorY();
            // the box is centered within the bounds
            Rectangle bounds = getBounds();
            // The box size is scaled by the zoom and centered in the bounds. For example, a width
            // of 9 at zoom 2 inside bounds 26 wide gives left 4 and right edge 22.
            int width = (int)((double)size.width * zfx);
            int height = (int)((double)size.height * zfy);
            int left = (int)((double)bounds.width - width) / 2;
            int top = (int)((double)bounds.height - height) / 2;
            return ((x >= left) && (x < (left + width)) && (y >= top) && (y < (top + height)));
        } else
            return(false);
    }
    /**
     * Support for dynamic size of the box.
	 * @param dynamic Indicates that the size of the box is dynamic if needed.
     */
	public void setDynamic(boolean dynamic)
	{
        isDynamic = dynamic;
    }
    /**
     * Retrieves if the size is set to be dynamic
	 * @returns boolean Indicate if the size of the box is dynamic if needed.
     */
	public boolean isDynamic()
	{
        return(isDynamic);
    }
    /**
     * Sets the status of the box.
	 * @param enabled Enables or disables the box (default is enabled)
     */
	public void enableBox(boolean enabled)
	{
        isEnabled = enabled;
    }
	/**
	 * Retrieves the status of the box.
	 * @returns boolean Indicates if box is enabled.
	 */
	public boolean isEnabled()
	{
        return(isEnabled);
    }

	public void drawMe(Graphics g) 
	{
        // A disabled box is not drawn at all, though contains still reports hits on it.
        if (!isVisible() || !isEnabled)
            return;
        // draw relative to this object's own origin
        Rectangle bounds = getBounds();
        // The origin is zeroed because drawing uses this object's own coordinate space.
        bounds.y = 0;
        bounds.x = 0;
        GraphCanvas gc = getGraphCanvas();
        if (gc == null)
            return;
        double zfx = gc.getZoomFactorX();
        double zfy = gc.getZoomFactorY();
        int width = (int)((double)size.width * zfx);
        int height = (int)((double)size.height * zfy);
        int left = bounds.x + (int)((double)(bounds.width - width) / 2);
        int top = bounds.y + (int)((double)(bounds.height - height) / 2);
        // fill the background of the box
        g.setColor(backgroundColor);
        g.fillRect(left, top, width, height);
        // draw a border around the box
        g.setColor(borderColor);
        // One pixel is subtracted so the border fits inside the filled area.
        g.drawRect(left, top, width - 1, height - 1);
        // draw the plus/minus symbol of the box
        g.setColor(flagColor);
        // The horizontal bar is always drawn, as a minus sign. The vertical bar is added only when
        // collapsed, which turns it into a plus.
        g.drawLine(left + flagInsets.left, top + (height / 2), left + width - 1 - flagInsets.right, top + (height / 2));
        if (state == COLLAPSED)
        g.drawLine(left + (width / 2), top + flagInsets.top, left + (width / 2), top + height - 1 - flagInsets.bottom);
    }
}
