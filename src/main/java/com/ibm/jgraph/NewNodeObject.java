/*
 * A composite made of two 80 by 30 nodes, the second placed 70 units below the first.
 */
package com.ibm.jgraph;

import java.awt.Dimension;
import java.awt.Point;

public class NewNodeObject extends CompositeObject {

public NewNodeObject(Point p) {
  super("", p);
  NodeObject x=new NodeObject( "node_1", new Point(0,0), new Dimension(80, 30) );
  NodeObject y=new NodeObject( "node_2", new Point(0,70), new Dimension(80, 30) );
  add(x); add(y);
}
}
