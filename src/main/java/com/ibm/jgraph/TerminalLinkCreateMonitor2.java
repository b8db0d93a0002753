package com.ibm.jgraph;

/**
 *   This class differs from TerminalLinkCreateMonitor in that it will 
 *   construct a link of the type where you can easily give the terminal
 *   so that you need not set them separately
 *   This class needs a LinkObjectFactory2 to be constructed
 */
public class TerminalLinkCreateMonitor2 extends TerminalLinkCreateMonitor
{
	LinkObjectFactory2	linkObjectFactory2 ;
	public TerminalLinkCreateMonitor2(LinkObjectFactory2	factory)
	{
	    // The base factory is null here, so this class must override createLinkObject.
	    super(null) ;
	    linkObjectFactory2 = factory ;
	}
	protected LinkObject createLinkObject(GraphicObject toObj,GraphicObject fromObj,GraphicObject toTerminal,GraphicObject fromTerminal)
	{
    	// LinkObjectFactory2 takes the source first, then the target, and their terminals in the
    	// same order; the terminals are set by the factory.
    	return linkObjectFactory2.createLink(fromObj, toObj, fromTerminal, toTerminal);
	}
}
