/*
 * Terminal reporting the object it belongs to and its in/out role.
 */
package com.ibm.jgraph;

public interface LinkTerminalObject
{
    public ObjectWithTerminals getLinkEndObject();
    public boolean isOutTerminal();
    public boolean isInTerminal();
}
