/*
 * Creates a link between two objects, also given each end's terminal.
 */
package com.ibm.jgraph;

public interface LinkObjectFactory2
{
    public LinkObject createLink(GraphicObject fromObj, GraphicObject toObj,
				 GraphicObject fromTerm, GraphicObject toTerm);
}
