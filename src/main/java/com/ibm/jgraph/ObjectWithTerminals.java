package com.ibm.jgraph;

import java.awt.Point;
import java.util.Vector;

/**
 * Implemented by graphic objects that offer several points where an edge can attach.
 */
public interface ObjectWithTerminals {

	/**
	 * returns true if there is a particular type of terminal point on this object.
	 *
	 * @param link the edge to be connected to one of the terminal points of 
	 * this graphic object.
	 */
	public boolean isTerminal(GraphicObject link);

	/**
	 * returns absolute coordinates of all possible terminal points that this graphic object has
	 */
	public Vector getTerminals();

	/**
	 * returns the graphic object that parents the terminal closest to the Point p.
	 * If p is closer to the regular joinpoint rather than any of the terminals, 
	 * if the object itself contains p, "this" is returned.
	 * If the object doesn't contain p, returns null
	 */
	public GraphicObject getTerminalAt(Point p);
}
