/*
 * Creates a link between two objects; LinkCreateMonitor passes the end object first.
 */
package com.ibm.jgraph;

public interface LinkObjectFactory
{
    public LinkObject createLink(GraphicObject toObj, GraphicObject fromObj);
}
