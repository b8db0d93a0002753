/*
 * Link selection decoration adding only a no-argument constructor to SelectionDecoration.
 */
package com.ibm.jgraph;

public class LinkSelectionDecoration extends SelectionDecoration
{
    public LinkSelectionDecoration()
    {
	super();
    }

}
