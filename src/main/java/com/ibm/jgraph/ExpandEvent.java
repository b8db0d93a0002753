package com.ibm.jgraph;

import java.util.EventObject;

/**
 * An expand event is created when an node object should be expanded or
 * collapsed. Event listeners can use the appropriate expand method in
 * <code>GraphCanvas</code> to perform the expands or collapses. The
 * default listener is <code>ExpandMonitor</code>.
 */
public class ExpandEvent extends EventObject
{

	/**
	 * Event type to expand the parents of the node object.
	 */
	public final static int EXPAND_PARENTS    = 1;
	/**
	 * Event type to collapse the parents of the node object.
	 */
	public final static int COLLAPSE_PARENTS  = 2;
	/**
	 * Event type to expand the children of the node object.
	 */
	public final static int EXPAND_CHILDREN   = 3;
	/**
	 * Event type to collapse the children of the node object.
	 */
	public final static int COLLAPSE_CHILDREN = 4;

	/**
	 * An event type outside the four constants is accepted as is, and ExpandMonitor ignores it.
	 */
	private int eventType    = 0;
	private NodeObject nodeItem = null;
	/**
	 * Constructor.
	 * @param source The object on which the Event initially occurred.
	 * @param eventType One of the event type ids.
	 * @param nitem The node object to expand or collapse.
	 */
	public ExpandEvent(GraphCanvas source, int eventType, NodeObject nitem)
	{
		// EventObject rejects a null source, so the canvas must not be null.
		super(source);
		this.eventType = eventType;
		this.nodeItem = nitem;
	}
	/**
	 * Returns the event type id.
	 */
	public int getEventType()
	{
		return eventType;
	}
	/**
	 * Returns the node object for that the expand event was initiated.
	 */
	public NodeObject getItem()
	{
		return nodeItem;
	}
}
