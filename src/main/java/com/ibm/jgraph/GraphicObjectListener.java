package com.ibm.jgraph;

import java.util.EventListener;

/**
 * If an object was created, removed or resized, this interface will enable the 
 * listeners to such events to be notified.
 */
public interface GraphicObjectListener extends EventListener
  {
    // Methods
    void objectCreated(GraphicObjectEvent e);

	/**
	 * Called with the event's item and bounds; an implementation may ignore it.
	 */
	void objectRemoved(GraphicObjectEvent e);

	void objectResized(GraphicObjectEvent e);
  }
