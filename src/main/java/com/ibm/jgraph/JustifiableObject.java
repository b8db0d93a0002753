package com.ibm.jgraph;

/** An interface implemented by graph object that contain text (nodes, edges, labels, notes) that
	justify that text. */
public interface JustifiableObject
{
    /* Left-justifies the label/node text. Only TextGraphicObject are affected. */
	public static final int LEFT_JUSTIFIED = 0;
	
	/* Right-justifies the label/node text. Only TextGraphicObject are affected. */
	public static final int RIGHT_JUSTIFIED = 1;
	
	/* Centers the label/node text. Only TextGraphicObject are affected. */
	public static final int CENTERED = 2;
    
    /** Gets the justification of the text in the node. Returns one of LEFT_JUSTIFIED,
        RIGHT_JUSTIFIED, or CENTERED. */
    int getJustification();
    
    /** Sets the justification of the text in the node.
        @param justification The justification of the text.  Only TextGraphicObjects
        will recognize different justification styles.*/
    void setJustification(int justification);

    /** If dynamic is true, then the label will be automatically resized to fit the contents. 
        The label will grow or shrink to tightly contain its graphical contents. */
    void setDynamic(boolean dynamic);
    
    /** Will return true if the label is dynamically resized.
        @see #setDynamic 
    */
    boolean isDynamic();
}
