package com.ibm.jgraph;

/**
 * The default expand listener; forwards the event to the matching
 * expand or collapse method of the canvas.
 * @see ExpandStateObject
 */
public class ExpandMonitor implements ExpandListener
{
	/**
	 * Performs the expand of the desired way.
	 */
	public void expandStateChanged(ExpandEvent e)
	{
		// The source must be a GraphCanvas, because the cast fails otherwise.
		GraphCanvas gc = (GraphCanvas)e.getSource();
		NodeObject nitem = e.getItem();
		int eventType = e.getEventType();

		switch(eventType)
		{
			case ExpandEvent.EXPAND_PARENTS :
				gc.expandParents(nitem);
				break;
			case ExpandEvent.COLLAPSE_PARENTS :
				gc.collapseParents(nitem);
				break;
			case ExpandEvent.EXPAND_CHILDREN :
				gc.expandChildren(nitem);
				break;
			case ExpandEvent.COLLAPSE_CHILDREN :
				gc.collapseChildren(nitem);
				break;
			// Unknown event types are ignored.
			default :
				break;
		}
	}
}
