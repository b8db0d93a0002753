package com.ibm.jgraph;

import java.util.EventListener;

// Listener notified when the user starts or finishes creating a link
public interface LinkCreateListener extends EventListener
{
    // Returns the graphic object resulting from the state change, or null
    public GraphicObject linkCreateStateChanged(LinkCreateEvent e);
    
}
