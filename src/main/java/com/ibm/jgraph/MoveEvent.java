/*
 * Carries one step of an object drag on a graph canvas: a phase code, the objects moved, and a
 * point copied at construction. getLocation returns copies of that point, while getModelLocation
 * has the source canvas transform it into model coordinates.
 */
package com.ibm.jgraph;

import java.awt.Point;
import java.util.EventObject;

public class MoveEvent extends EventObject {

    public final static int STARTED 	= 0;
    public final static int CONTINUED 	= 1;
    public final static int ENDED 	= 2;

    private int 		eventType;
    private GraphicObject[]	nodeItems;
    private Point		loc;


    public MoveEvent(GraphCanvas source, int eventType, GraphicObject[] nodeItems, Point loc) {
	super(source);
	this.loc = new java.awt.Point(0,0);

	this.eventType = eventType;
	this.nodeItems = nodeItems;
	// A null loc leaves the stored point at 0,0 instead of failing.
	if (loc != null) {
	    this.loc.x = loc.x;
	    this.loc.y = loc.y;
	}
    }

    public int getEventType() {
	return (this.eventType);
    }

    /**
     * Returns the event location transformed into model coordinates
     * by the source canvas.
     */
    public Point getModelLocation() 
    {
	return (((GraphCanvas)getSource()).transformToModel(loc));
    }


    public Point getLocation() {
	// A copy, so callers cannot change the stored point.
	return (new Point(loc));
    }

    public GraphicObject[] getItems() {
	// The array passed to the constructor, not a copy.
	return (nodeItems);
    }

}
