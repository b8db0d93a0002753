package com.ibm.jgraph;

import java.awt.Rectangle;
import java.util.EventObject;

public class GraphicObjectEvent extends EventObject {
	/**
	 * Gesture phase of the event; only ENDED resizes are applied by the default monitor.
	 */
	public static final int STARTED = 0;
	public static final int CONTINUED = 1;
	public static final int ENDED = 2;
	private int eventType;
	private GraphicObject nodeItem;
	/**
	 * Bounds are copied field by field so later changes to the caller's rectangle do not reach the
	 * event.
	 */
	private Rectangle bounds = new Rectangle(0, 0, 0, 0);

	public GraphicObjectEvent(
		GraphCanvas source,
		int newEventType,
		GraphicObject newItem,
		Rectangle bounds) {
		super(source);
		eventType = newEventType;
		nodeItem = newItem;
		this.bounds.x = bounds.x;
		this.bounds.y = bounds.y;
		this.bounds.width = bounds.width;
		this.bounds.height = bounds.height;
	}
	// End contstructor

	public int getEventType() {
		return eventType;
	}

	/**
	 * This will return the bounds of where the new object should be placed. The
	 * bounds will return the initial x/y of the mouse pressed and the final
	 * x/y of the size of the bounds which indicate where the new object will go.
	 * If the width and height are 0, then the x/y point is relative to the final location
	 * of where the object will go
	 * @return Rectangle 
	 */
	public Rectangle getBounds() {
		// Returns a copy so listeners cannot change the bounds stored in the event.
		return new Rectangle(bounds);
	}

	public GraphicObject getItem() {
		return nodeItem;
	} // End getItem method

} // End GraphicObjectEvent class
