package com.ibm.jgraph;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
* This object can contain several view objects. It
* is only able to display one of them at a time.
*/
public class ViewObject extends CompositeObject 
{

    // these two are used to manage whether we are 
    // selected (focused) or not. 
    // FOR BEST RESULTS: the same view should be plainView in
    // one case and selectedView in another.
    private int currView;
    private int plainView=-1;
    private int focusedView=-1;
    private boolean plainWasSet = false;
    private boolean focusedWasSet = false;

    /**
    * Create a ViewObject with the given name and location.
    *
    * @param name the label for the object (can be null)
    * @param p a Point in DataCoordinates
    */
    public ViewObject(String name, Point p)
    {
	super(name, p);
    }

    /**
    * getModelX() functionality only works for the current view.
    * <br>
    * Modifiers: public
    */
    public double getModelX()
    {
      int idx;

      if (getComponentCount()==0)
        return 0;

      // currView can exceed the component count if views were removed, so component 0 serves as
      // the fallback; the same rule repeats in every per-view accessor below.
      if (currView < getComponentCount() )
        idx = currView;
      else
        idx = 0;

      // Non-GraphicObject children have no model coordinates, so 0 is reported for them.
      if ( getComponent(idx) instanceof GraphicObject )
        return ((GraphicObject)getComponent(idx)).getModelX();
      else 
        return 0;
    }

    /**
    * getModelY() functionality only works for the current view.
    * <br>
    * Modifiers: public
    */
    public double getModelY()
    {
      int idx;

      if (getComponentCount()==0)
        return 0;

      if (currView < getComponentCount() )
        idx = currView;
      else
        idx = 0;

      if ( getComponent(idx) instanceof GraphicObject )
        return ((GraphicObject)getComponent(idx)).getModelY();
      else 
        return 0;
    }

    /**
    * getModelWidth() functionality only works for the current view.
    * <br>
    * Modifiers: public
    */
    public double getModelWidth()
    {
      return getModelWidth(currView);
    }

    /**
    * getModelHeight() functionality only works for the current view.
    * <br>
    * Modifiers: public
    */
    public double getModelHeight()
    {
	return getModelHeight(currView);
    }

    /**
    * Returns the bounds in ScreenCoordinates of only the current view.
    * <br>
    * Modifiers: public
    */
    public Rectangle getBounds()
    {
	return getBounds(currView);
    }

    /**
    * Add a child GraphicObject
    *
    * @param c a fully created GraphicObject
    * @return c
    */
    public GraphicObject add(GraphicObject c)
    throws Exception
    {
	// Set defaults to first view, but keep
	// track with a boolean
	if ( !plainWasSet && plainView==-1 )
	{
		plainView = 0;
		// The first add makes index 0 both the plain and the current view unless setPlainIndex ran
		// first; plainWasSet keeps later adds from resetting it.
		currView = plainView;
	}

	if ( !focusedWasSet )
	{
		// Without setSelectedIndex, the focused view defaults to 0 on the first add and moves to 1
		// on the second, so with two or more views selecting switches from view 0 to view 1. With
		// only one view both indexes are 0 and setSelected(true) leaves the view unchanged.
		if ( focusedView==-1 )
			focusedView = 0;
		else if ( focusedView==0 )
			focusedView = 1;
	}

	super.add(c);
	return c;
    }

    /**
    * Changes the current view
    * <br>
    * Modifiers: public
    *
    * @param which the index of the view
    */
    public void setCurrentView(int which)
    {
	// Out-of-range indexes are ignored silently, leaving the current view unchanged.
	if ( which>=0 && which<getComponentCount() )
	    currView = which;
    }

    /**
    * Returns the current view
    * <br>
    * Modifiers: public
    *
    * @return the index of the current view
    */
    public int getCurrentView()
    {
	return currView;
    }

    /**
    * Does this object really contain a screen point.<br>
    * Modifiers:  public
    *
    * @param   i    the screen x coordinate to look for
    * @param   j    the screen y coordinate to look for
    * @return       true if the point is inside this object
    */
    public boolean contains(int i, int j) 
    {
	// Hidden objects never report hits, whatever the current view contains.
	if ( !isVisible() )
	    return false;

	if (getComponentCount() == 0 )
	    return false;

	// Only the current view is hit-tested, so parts of inactive views cannot be picked.
	if (currView < getComponentCount() )
	    return getComponent(currView).contains(i,j);

	return getComponent(0).contains(i,j);
    }

    /**
    * Returns the current view's parts.
    * <br>
    * Modifiers: public
    *
    * @return a vector of GraphicObjects
    */
    public java.util.Vector getAllParts()
    {
	if (getComponentCount() == 0 )
	    return new java.util.Vector();

	Component c;
	if (currView < getComponentCount() )
	    c = getComponent(currView);
	else
	    c = getComponent(0);

	if ( c instanceof GraphicObject )
	    return ((GraphicObject)c).getAllParts();

	return new java.util.Vector();
    }

    /**
    * Returns the current view's components.
    * <br>
    * Modifiers: public
    *
    * @return an array of Components
    */
    public Component[] getComponents()
    {
	// This overrides the container listing: callers see only the current view's children, never
	// the views themselves.
	if (getComponentCount() == 0 )
	    return new Component[0];

	Component c;
	if (currView < getComponentCount() )
	    c = getComponent(currView);
	else
	    c = getComponent(0);

	if ( c instanceof GraphicObject )
	    return ((GraphicObject)c).getComponents();
	
	return new Component[0];
    }

    /**
    * Returns position that this object contains.<br>
    * <p>
    * Will look at all descendents of this object,
    * until a branch has found one or more negative matches.
    * Will only return the most specific matches
    * in the positive matching branches.
    * <p>
    * NOTE: Overwriting.
    * see GraphicObject.  This one will only look at 
    * children of current view.
    * <br>
    * Modifiers:  public
    *
    * @param   p   point in ScreenCoordinates (i.e. on panel)
    * @return  ordered list of most specific matches, or null without a GraphCanvas
    */
    public java.util.Vector getPartsAt(Point p)
    {
	GraphCanvas gc = getGraphCanvas();
	// Screen points need the canvas transform; without a canvas there is no mapping, so null is
	// returned rather than an empty vector.
	if ( gc==null )
	    return null;
	else
	    return getPartsAtModelPoint( gc.transformToModel(p) );
    }

    /**
    * Returns parts at a position.  Use this one
    * to avoid recalculating the model transform.
    * <p>
    * Will look at all of its children
    * until a branch has found one or more negative matches.
    * Will only return the most specific matches
    * in the positive matching branches.
    * <p>
    * NOTE: Overwriting.
    * see GraphicObject.  This one will only look at 
    * children of current view.
    * <br>
    * Modifiers:  public
    *
    * @param   p   point in DataCoordinates
    * @return  ordered list of most specific matches 
    */
    public java.util.Vector getPartsAtModelPoint(Point p)
    {
	if (getComponentCount()==0)
	    return new java.util.Vector(); 

	Component c;
	if (currView < getComponentCount() )
	    c = getComponent(currView);
	else
	    c = getComponent(0);

	if ( c instanceof GraphicObject )
	    return ((GraphicObject)c).getPartsAtModelPoint(p);

	return new java.util.Vector();
    }

    /**
    * Draw the current view.<br>
    * Modifiers:  public
    *
    * @param   g context to draw in.  
    */
    public void drawMe(Graphics g) 
    {
	if (getComponentCount()==0)
	    return;

	// Only one view is drawn; the others stay in the container but are never painted here.
	if ( isVisible() )
	{
		if (currView < getComponentCount() )
		{
			if ( getComponent(currView) instanceof GraphicObject )
				((GraphicObject)getComponent(currView)).drawMe(g);
		}
		else
		{
			if ( getComponent(0) instanceof GraphicObject )
				((GraphicObject)getComponent(0)).drawMe(g);
		}
	}
    }

    /** 
    * A ViewObject is selected if not the designated plainView.
    * <br>
    * Modifiers: public
    */
    public boolean isSelected()
    {
	// Selection is derived from the current index, not stored, so setCurrentView to any index
	// other than plainView also makes the object count as selected. Before any add both currView
	// (0) and plainView (-1) differ, so an empty object reports selected.
	return currView!=plainView;
    }

    /** 
    * Select this object.
    * <br>
    * Modifiers: public
    *
    * @param s whether this object is selected or not 
    */
    public void setSelected(boolean s)
    {
	// Returning early keeps a repeated call from overwriting a view chosen through setCurrentView.
	if ( isSelected()==s )
	    return;

	if ( s )
		currView = focusedView;
	else
		currView = plainView;
    }

    /** 
    * Optional: call this method to set a non-default plain view.
    * <br>
    * Modifiers: package
    *
    * @param v the index of the plain view
    */
    void setPlainIndex(int v)
    {
	if ( v<getComponentCount() && v>-1 )
	{
		// Only an index inside the current component count is accepted, so this must be called
		// after the views are added. Any other value prints an error and throws an exception.
		plainView = v;
		plainWasSet = true;
	}
	else
	{
		System.out.println
		( "Error: attempt to set plainView outside container size" );
		// The out-of-range index is rejected back to the caller.
		throw new IllegalArgumentException( "plainView index out of range: " + v );
	}
    }

    int getPlainIndex()
    {
	return plainView;
    }

    /** 
    * Optional: call this method to set a non-default selected view.
    * <br>
    * Modifiers: package
    *
    * @param v the index of the selected view
    */
    void setSelectedIndex(int v)
    {
	if ( v<getComponentCount() && v>-1 )
	{
		// Same range rule as setPlainIndex: out-of-range values are rejected with an
		// exception.
		focusedView = v;
		focusedWasSet = true;
	}
	else
	{
		System.out.println
		( "Error: attempt to set focusedView outside container size" );
		throw new IllegalArgumentException( "focusedView index out of range: " + v );
	}
    }

    int getSelectedIndex()
    {
	return focusedView;
    }

    GraphicObject getPlainObject()
    {
	if ( plainView==-1 )
		return null;

	// No range check beyond -1, so this relies on plainView still indexing an existing component;
	// a removed view would make getComponent fail.
	if ( getComponent(plainView) instanceof GraphicObject )
		return (GraphicObject)getComponent(plainView);
	else
		return null;
    }

    GraphicObject getSelectedObject()
    {
	if ( focusedView==-1 )
		return null;

	// Like getPlainObject, this assumes focusedView still indexes an existing component.
	if ( getComponent(focusedView) instanceof GraphicObject )
		return (GraphicObject)getComponent(focusedView);
	else
		return null;
    }

    // private methods

    private double getModelWidth(int which)
    {
      if (getComponentCount()==0)
        return 0;

      if (which < getComponentCount() )
      {
	if ( getComponent(which) instanceof GraphicObject )
          return ((GraphicObject)getComponent(which)).getModelWidth();
      }
      else
      {
        if ( getComponent(0) instanceof GraphicObject )
          return ((GraphicObject)getComponent(0)).getModelWidth();
      }

      return 0;
    }

    private double getModelHeight(int which)
    {
      if (getComponentCount()==0)
        return 0;

      if (which < getComponentCount() )
      {
	if ( getComponent(which) instanceof GraphicObject )
          return ((GraphicObject)getComponent(which)).getModelHeight();
      }
      else
      {
        if ( getComponent(0) instanceof GraphicObject )
          return ((GraphicObject)getComponent(0)).getModelHeight();
      }

      return 0;
    }

    private Rectangle getBounds(int which)
    {
	// An empty object reports a zero-size rectangle at the origin instead of failing.
	if (getComponentCount()==0)
	    return new Rectangle(0,0,0,0);

	if ( which < getComponentCount() )
	{
		if ( getComponent(which) instanceof GraphicObject )
			return ((GraphicObject)getComponent(which)).getBounds();
	}
	else
	{
		if ( getComponent(0) instanceof GraphicObject )
			return ((GraphicObject)getComponent(0)).getBounds();
	}

	return new Rectangle(0,0,0,0);
    }

}
