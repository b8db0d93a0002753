package com.ibm.jgraph;

import java.awt.Point;

public interface GraphicObjectFactory
  {
    // Methods
	/**
	 * This interface enables one to easily create and modify objects to be inserted into a canvas using 
	 * the built in JGraph insert functionality such as insert node or insert link.
	 * @param location 
	 * @return GraphicObject 
	 */
    GraphicObject createObject(Point location);
    
  }
