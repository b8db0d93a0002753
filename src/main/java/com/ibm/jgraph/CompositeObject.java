package com.ibm.jgraph;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

/**
* A composite object is a graphical object implemented as a container.
* It is an aggregation of one or more graphical objects, which are added
* to it as components. This allows several graphical objects to be linked and moved
* as a group.
*/
public class CompositeObject extends GraphicObject {

  int infiniteMax	= Integer.MAX_VALUE;
  int infiniteMin	= Integer.MIN_VALUE;
  private double upperLeftX		= 0;
  private double upperLeftY		= 0;
  private double lowerRightX	= 0;
  private double lowerRightY	= 0;
  private GraphicObject hotObject	= null;
  // set while updateCache runs; laying out a member can ask for these bounds again
  private boolean isUpdating = false;


  /**
   * Creates an empty CompositeObject.
   */
  public CompositeObject() { super(); }

  /**
   * Creates a CompositeObject with a name and Location. Not very useful because
   * the initial size of the CompositeObject will be zero.
   *
   * @param name The CompositeObject Name.
   * @param p Location of the CompositeObject.
   */
  public CompositeObject(String name, Point p) {
    super(name,p,null);
  }

  /**
   * Returns the model X coordinate of the composite object. This corresponds to
   * the smallest x value within the composite. The X and Y coordinates of each
   * child object are relative to the origin of the composite object that they
   * are contained within.
   * UpperLeft and Lower Right points for the composite are update if the cache is invalid.
   *
   * @return The x location of the CompositeObject in the model.
   * @see #getModelY
   * @see #getModelWidth
   * @see #getModelHeight
   */
  public double getModelX(){
    if (!isCacheValid())
      updateCache();
    return (getModelOriginX() + upperLeftX);
  }

  /**
   * Returns the model Y coordinate of the composite object. This corresponds
   * the smallest y value within the composite.
   * UpperLeft and Lower Right points for the composite are updated if the cache is invalid.
   *
   * @return The y location of the CompositeObject in the model.
   * @see #getModelHeight
   * @see #getModelWidth
   * @see #getModelX
   */
  public double getModelY(){
    if (!isCacheValid())
      updateCache();
    return (getModelOriginY() + upperLeftY);
  }

  /**
   * Returns the width of the CompositeObject in the model.
   * The width is updated if the cache is invalid.
   *
   * @return The width of the model in the CompositeObject model.
   * @see #getModelHeight
   * @see #getModelX
   * @see #getModelY
   */
  public double getModelWidth(){
    if (!isCacheValid())
      updateCache();
    return (lowerRightX - upperLeftX);
  }

  /**
   * Returns the height of the CompositeObject in the model.
   * The height is updated if the cache is invalid.
   *
   * @return The height of the model in the CompositeObject model.
   * @see #getModelWidth
   * @see #getModelX
   * @see #getModelY
   */
  public double getModelHeight(){
    if (!isCacheValid())
      updateCache();
    return (lowerRightY - upperLeftY);
  }


  /**
   * Sets the model X origin coordinate of the composite object.
   *
   * @param x The X origin location of the CompositeObject in the model.
   * @see #setModelOriginX
   * @see #setModelOriginY
   * @see #setModelOriginLocation
   */
  public void setModelOriginX(double x){ super.setModelX(x); }

  /**
   * Sets the model Y origin coordinate of the composite object.
   *
   * @param y The Y origin location of the CompositeObject in the model.
   * @see #setModelOriginX
   * @see #setModelOriginY
   * @see #setModelOriginLocation
   */
  public void setModelOriginY(double y){ super.setModelY(y); }

  /**
   * Sets the origin location of the composite object.
   *
   * @param p The point to move the CompositeObject to.
   * @see #getModelOriginX
   * @see #getModelOriginY
   * @see #setModelOriginX
   * @see #setModelOriginY
   */
  public void setModelOriginLocation(Point p){ super.setModelLocation(p); }


  /**
   * Sets the X position of this CompositeObject (the upper left corner). Changes
   * the position of the origin of this composite to maintain the size of the
   * bounding box of the composite object.
   *
   * @param x The X coordinate.
   * @see #setModelY
   * @see #setModelLocation
   */
  public void setModelX(double x){
  // The shift is applied to the origin, so every child keeps its offset and only the whole group
  // moves; e.g. a bounding box at 30 with origin 10, moved to 50, gets origin 30.
  double oldX = getModelX();
  setModelOriginX(getModelOriginX() + (x - oldX));
  }

  /**
   * Sets the Y position of this CompositeObject (the upper left corner). Changes
   * the position of the origin of this composite to maintain the size of the
   * bounding box of the composite object.
   *
   * @param y The Y coordinate.
   * @see #setModelX
   * @see #setModelLocation
   */
  public void setModelY(double y){
  double oldY = getModelY();
  setModelOriginY(getModelOriginY() + (y - oldY));
  }

  /**
   * Sets the location of this CompositeObject. Changes
   * the origin of this composite to maintain the size of the
   * bounding box of the composite object.
   *
   * @param p The location.
   * @see #setModelX
   * @see #setModelY
   */
  public void setModelLocation(Point p){
  // The new origin is the old origin plus the distance between the requested and the current
  // upper-left corner, so the bounding box keeps its size.
  Point oldLoc = getModelLocation();
  Point newLoc = getModelOriginLocation();
  newLoc.x += p.x - oldLoc.x;
  newLoc.y += p.y - oldLoc.y;
  setModelOriginLocation(newLoc);
  }

  /**
   * Sets the width of the CompositeObject in the model.
   *
   * @param d The width the CompositeObject will be.
   * @see #getModelWidth
   * @see #setModelHeight
   */
  public void setModelWidth(double d) {
   double minLeft  = 0;
   double maxRight = 0;
   boolean minv = false;
   double leftFlag, rightFlag, oldWidth, origDist, newDist, scale;
   Vector xArray;

   // get the minimum and max x coordinates from the components
   for ( int i = 0; i < this.getComponentCount(); i++ ) {
      if ( this.getComponent(i) instanceof GraphicObject ) {
 	    GraphicObject tempComp = (GraphicObject) this.getComponent(i);
        if ( tempComp instanceof LinkObject ) {
		  // linkobjects have to be handled differently because their geom methods return
		  // height and width from the bend array
		  leftFlag = tempComp.getModelX();
		  // Links span their whole bend-point extent, while other children count only by their
		  // center, so the extremes are measured between centers and link ends.
		  rightFlag  = leftFlag + tempComp.getModelWidth();
		  if ( minv ) {
			if ( minLeft > leftFlag )  { minLeft = leftFlag; }
			if ( maxRight < rightFlag )  { maxRight = rightFlag; }
		  } else {
		    minv = true;
		    minLeft = leftFlag;
		    maxRight = rightFlag;
		  }
        }
        else {
		  leftFlag = tempComp.getModelCenterX();
		  rightFlag  = leftFlag;
		  if ( minv ) {
			if ( minLeft > leftFlag )  { minLeft = leftFlag; }
			if ( maxRight < rightFlag )  { maxRight = rightFlag; }
		  } else {
		    minv = true;
		    minLeft = leftFlag;
		    maxRight = rightFlag;
		  }
        }
	  }
	}
	oldWidth = this.getModelWidth();   // Get current size
	origDist = maxRight - minLeft;     // get original dist between extremes
	// The new extreme distance keeps the fixed margin outside the extremes; e.g. width 100 with
	// centers spanning 60 leaves 40, so d = 140 gives newDist 100 and scale 100/60.
	newDist = d - (oldWidth - origDist);   // get the new dist between extremes
	scale = newDist / origDist;   //scale of the original to the new


    // All children share one center (or there are none), so there is no distance to scale and each
    // child is given width d directly; this branch also covers the zero divisor in scale.
    if ( origDist < 0.00001 ) {
	  // We can't scale a composite with no width, so just set all
	  // of the objects to the new size
      for ( int i = 0; i < this.getComponentCount(); i++ ) {
        if ( this.getComponent(i) instanceof GraphicObject ) {
          GraphicObject tempComp = (GraphicObject) this.getComponent(i);
          tempComp.setModelWidth(d);
        }
      }
    } else {
	  // iterate over all of the objects and set the coordinates
	  // to new coordiantes by scaling by the same scaling factor
      for ( int i = 0; i < this.getComponentCount(); i++ ) {
        if ( this.getComponent(i) instanceof GraphicObject ) {
          GraphicObject tempComp = (GraphicObject) this.getComponent(i);
          if ( tempComp instanceof LinkObject ) {
            LinkObject tempLink = (LinkObject) tempComp;
            xArray = tempLink.getBendPoints();
            for (int j=0; j< xArray.size(); j++) {
              Point p = (Point) xArray.elementAt(j);
              // Bend points are integer, so each scaled x is rounded; minLeft stays fixed as the
              // anchor of the scaling.
              p.x  = (int) Math.round( (p.x - minLeft) * scale + minLeft ) ;
		    }
			// The bend points were changed in place, so the link's caches are invalidated and
			// rebuilt before the composite reads its geometry again.
			tempLink.setChildCachesValid(false);
			tempLink.updateCache();
          } else {
            // Only the center moves; the child's own width is left as it was.
            tempComp.setModelCenterX((tempComp.getModelCenterX() - minLeft ) * scale + minLeft) ;
          }
        }
      }
    }


    // Children are moved first; the composite's cached bounds are then marked stale so the next
    // getter recomputes them from the children.
    super.setModelWidth(d);
    setChildCachesValid(false);
  }

  /**
   * Sets the height of the CompositeObject in the model.
   *
   * @param d The height the CompositeObject will be.
   * @see #getModelHeight
   * @see #setModelWidth
   */
  public void setModelHeight(double d) {
   double minLeft  = 0;
   double maxRight = 0;
   boolean minv = false;
   double leftFlag, rightFlag, oldWidth, origDist, newDist, scale;
   Vector xArray;

   // get the minimum and max y coordinates from the components
   for ( int i = 0; i < this.getComponentCount(); i++ ) {
      if ( this.getComponent(i) instanceof GraphicObject ) {
 	    GraphicObject tempComp = (GraphicObject) this.getComponent(i);
        if ( tempComp instanceof LinkObject ) {
		  // linkobjects have to be handled differently because their geom methods return
		  // height and width from the bend array
		  leftFlag = tempComp.getModelY();
		  // Same as for width, along y: links count by their full bend-point height, other
		  // children by their center.
		  rightFlag  = leftFlag + tempComp.getModelHeight();
		  if ( minv ) {
			if ( minLeft > leftFlag )  { minLeft = leftFlag; }
			if ( maxRight < rightFlag )  { maxRight = rightFlag; }
		  } else {
		    minv = true;
		    minLeft = leftFlag;
		    maxRight = rightFlag;
		  }
        }
        else {
		  leftFlag = tempComp.getModelCenterY();
		  rightFlag  = leftFlag;
		  if ( minv ) {
			if ( minLeft > leftFlag )  { minLeft = leftFlag; }
			if ( maxRight < rightFlag )  { maxRight = rightFlag; }
		  } else {
		    minv = true;
		    minLeft = leftFlag;
		    maxRight = rightFlag;
		  }
        }
	  }
	}
	oldWidth = this.getModelHeight();   // Get current size
	origDist = maxRight - minLeft;     // get original dist between extremes
	// The margin outside the extremes is kept, as in setModelWidth, and only the distance between
	// extremes is scaled.
	newDist = d - (oldWidth - origDist);   // get the new dist between extremes
	scale = newDist / origDist;   //scale of the original to the new


    // With no vertical spread there is nothing to scale, so each child is given height d instead.
    if ( origDist < 0.00001 ) {
	  // We can't scale a composite with no height, so just set all
	  // of the objects to the new size
      for ( int i = 0; i < this.getComponentCount(); i++ ) {
        if ( this.getComponent(i) instanceof GraphicObject ) {
          GraphicObject tempComp = (GraphicObject) this.getComponent(i);
          tempComp.setModelHeight(d);
        }
      }
    } else {
	  // iterate over all of the objects and set the coordinates
	  // to new coordiantes by scaling by the same scaling factor
      for ( int i = 0; i < this.getComponentCount(); i++ ) {
        if ( this.getComponent(i) instanceof GraphicObject ) {
          GraphicObject tempComp = (GraphicObject) this.getComponent(i);
          if ( tempComp instanceof LinkObject ) {
            LinkObject tempLink = (LinkObject) tempComp;
            xArray = tempLink.getBendPoints();
            for (int j=0; j< xArray.size(); j++) {
              Point p = (Point) xArray.elementAt(j);
              // Bend y values are rounded back to int around minLeft, which here holds the
              // smallest y.
              p.y  = (int) Math.round( (p.y - minLeft) * scale + minLeft ) ;
		    }
			tempLink.setChildCachesValid(false);
			tempLink.updateCache();
          } else {
            tempComp.setModelCenterY((tempComp.getModelCenterY() - minLeft ) * scale + minLeft) ;
          }
        }
      }
    }


    super.setModelHeight(d);
    setChildCachesValid(false);
  }

  /**
   * Sets the size of the object in the model. A composite object does
   * not have a size; the size is calculated dynamically.
   * @see #getModelWidth
   * @see #getModelHeight
   */
  public void setModelSize(Dimension size) {
  }

  /**
   * Returns true if given point is within this CompositeObject.
   * @param x The x-value of the point.
   * @param y The y-value of the point.
   */
  public boolean contains(int x, int y) {
    if (!isVisible())
      return false;
	Rectangle rect = getBounds();
    // The bounds are shifted by their own origin, so x and y are taken as relative to this
    // composite.
    if (!rect.contains(x + rect.x, y + rect.y))
      return false;
    for (int i=0; i<getComponentCount(); i++) {
      if (getComponent(i) instanceof GraphicObject) {
        GraphicObject go = (GraphicObject) getComponent(i);
        Rectangle r = go.getBounds();
        // Each child is tested in its own coordinates, offset by its bounds; the first child that
        // contains the point decides.
        if (go.contains((x - r.x), (y - r.y)))
          return true;
      }
    }
    return false;
  }

   	/**
	 *  Update the cached geometry values for this composite object.
	 *  For each visible child object, call child.updateCache()
     */
    protected void updateCache() {
    if (isCacheValid() || isUpdating)
      return;
    isUpdating = true;
    try {
    // Variables for tracking position and dimensions.
    boolean firstRegion = true;
    for (int i=0; i<getComponentCount(); i++) {
      if (getComponent(i) instanceof GraphicObject) {
        // Cast object to graphic component.
        GraphicObject go = (GraphicObject) getComponent(i);
        // Invalid container children are laid out first, so their sizes are current before their
        // geometry is read.
        if (!go.isValid()) {
          if (go instanceof Container) {
            Container co = (Container) go;
            LayoutManager lm = co.getLayout();
            if (lm != null)
              lm.layoutContainer(co);
          }
        }
        // If the object is visible.
        if (go.isVisible()) {
          if (go instanceof LinkObject) {
            // We don't trust link objects.  Assume they have changed even if caches
            // indicate differently.
            go.setCacheValid(false);
          }
          if  (!go.isCacheValid()) {
            go.updateCache();
          }
          double regionX = go.getModelX();
          double regionY = go.getModelY();
          double regionWidth = go.getModelWidth();
          double regionHeight = go.getModelHeight();
          // Children with zero width and zero height add nothing to the bounding box; if no child
          // qualifies, the previous bounds stay as they were.
          if ((regionWidth > 0) || (regionHeight > 0)) {
            // If it is the first valid region...
            if (firstRegion) {
              // Set extreme values this region.
              upperLeftX = regionX;
              upperLeftY = regionY;
              lowerRightX = regionX + regionWidth;
              lowerRightY = regionY + regionHeight;
              // No longer first region.
              firstRegion = false;
            } else {
              if (regionX < upperLeftX)
                upperLeftX = regionX;
              if (regionY < upperLeftY)
                upperLeftY = regionY;
              if ((regionX + regionWidth) > lowerRightX)
                lowerRightX = regionX + regionWidth;
              if ((regionY + regionHeight) > lowerRightY)
                lowerRightY = regionY + regionHeight;
            }
          }
        }
      }
    }

    // The cached bounds of this composite are now valid.
    setCacheValid(true);
    // The transform moves children so that the upper-left corner of their union maps to the origin
    // of this composite.
    xTransform = -upperLeftX;
    yTransform = -upperLeftY;
    }
    finally {
      isUpdating = false;
    }
  }

  void setUpperLeftX(double d) { upperLeftX = d; }
  double getUpperLeftX() { return upperLeftX; }
  void setUpperLeftY(double d) { upperLeftY = d; }
  double getUpperLeftY() { return upperLeftY; }
  void setLowerRightX(double d) { lowerRightX = d; }
  double getLowerRightX() { return lowerRightX; }
  void setLowerRightY(double d) { lowerRightY = d; }
  double getLowerRightY() { return lowerRightY; }

  /**
   * Calls the superclass size setters directly, bypassing the scaling
   * of the child objects.
   */
  protected void superSetModelWidth(double w) {
    // Used where only the stored size must change, without moving any child.
    super.setModelWidth(w);
  }
  protected void superSetModelHeight(double h) {
    super.setModelHeight(h);
  }
}
