package com.ibm.jgraph;

import java.awt.Point;
import java.util.EventObject;

/**
 * Objects of this type are sent to listeners to notify them
 * about the creation of a link.
 */

public class LinkCreateEvent extends EventObject {

    /**
     * This function flag is used if we start a link connection.
     */
    public static final int START_LINK = 0x01;

    /**
     * This function flag is used if we end a link connection.
     * @see #START_LINK
     */
    public static final int END_LINK   = 0x02;

    private  GraphicObject nodeItem;
    private Point newLoc = new Point(0,0);
    private int eventType;

    /**
     * Creates a new link creation event.
     *
     * @param gc
     *          canvas that is the source of the event

     * @param newNode
     *          GraphicObject is of this node the origin of the event

     * @param loc
     *          point of the destination link point
     */
    public LinkCreateEvent(GraphCanvas gc, GraphicObject newNode,
        Point loc, int eventType) {

        // The canvas becomes the event source; the location is copied into its own Point, so later
        // changes to loc do not affect the event.
        super(gc);
        nodeItem = newNode;
        newLoc.x = loc.x;
        newLoc.y = loc.y;
        this.eventType = eventType;
    }

    public int getEventType() {
        return eventType;
    }

    /**
     * Method:getLocation()
     *
     * @return type:Point
     *      a copy of the location of the destination link point
     */
    public Point getLocation() {
        // Returns a fresh copy each call, so callers cannot change the stored location.
        return new Point(newLoc);
    }

    /**
     * Method:getItem()
     *
     * @return type:GraphicObject
     */
    public GraphicObject getItem() {
        return nodeItem;
    }

}
