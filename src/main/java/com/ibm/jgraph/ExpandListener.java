package com.ibm.jgraph;

import java.util.EventListener;

/**
 * A listener interface notified for expand events.
 * @see ExpandEvent
 */
public interface ExpandListener extends EventListener
{
	/**
	 * Called with an event whose source is a GraphCanvas.
	 */
	public void expandStateChanged(ExpandEvent e);
}
