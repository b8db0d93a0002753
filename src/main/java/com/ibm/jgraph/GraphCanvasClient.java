package com.ibm.jgraph;

/**
 * Implemented by clients that receive the text entered for a
 * {@link GraphicObject} on the <code>GraphCanvas</code>.
 */
public interface GraphCanvasClient{
    /**
     * Receives the object the text belongs to together with the entered text.
     */
    public abstract void textEntered( GraphicObject object, String text );
}
