/*
 * An invisible placeholder node, named dummy#1, dummy#2 and so on from a shared counter, whose
 * finish copies its position into the given Point.
 */
package com.ibm.jgraph;

import java.awt.Graphics;
import java.awt.Point;
import java.util.Vector;

class NarcSegmentNode extends GraphicObject implements NarcLinkSegment {
  Point p;
  static int cnt=1;
  public void drawMe(Graphics g) { }
  public NarcSegmentNode(Point p) {
    super("dummy#"+(cnt++), null, null);
    this.p=p;
  }
/**
 * Sets x midway between the source of the first directed incoming link and the target of the first
 * directed outgoing link, at least 1; for example, 10 and 50 give 30.
 */
public void setInitialLocation() {
  GraphicObject src=null;
  Vector v=getParentLinks();
  for(int i=0; i < v.size(); i++) {
    LinkObject l=(LinkObject)v.elementAt(i);
    if(l.isDirectionEnabled()) {
      src=l.getSourceNode();
      break;
    }
  }
  GraphicObject tg=null;
  v=getChildLinks();
  for(int i=0; i < v.size(); i++) {
    LinkObject l=(LinkObject)v.elementAt(i);
    if(l.isDirectionEnabled()) {
      tg=l.getTargetNode();
      break;
    }
  }
  if(tg!=null) {
    x=(src.x + tg.x) / 2.0;
    x=Math.max(1.0,x);
  }
}
public void finish() {
   p.x=(int)x;
   p.y=(int)y;
}
public void reactivate() {}
}
