package com.ibm.jgraph;

/**
 * This interface must be implemented for layouting the graph
 * objects within the <code>GraphCanvas</code>.
 */
public interface GraphLayoutManager {

  /**
   * Add a graph object for layout management
   */
  public void addGraphObject( GraphicObject obj);

  /**
   * Remove a graph object from the layout management
   */ 
  public void removeGraphObject( GraphicObject obj);

  /**
   * Layout the graph objects of the given canvas.
   */
  public void layoutGraph( GraphCanvas gc );

  /**
   * Update the layout if necessary.
   */
  public void updateLayout( GraphCanvas gc );
}
