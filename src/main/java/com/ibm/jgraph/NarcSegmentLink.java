/*
 * A temporary link that finish detaches from both end nodes and reactivate reattaches; both do
 * nothing when there is no target node.
 */
package com.ibm.jgraph;

class NarcSegmentLink extends LinkObject implements NarcLinkSegment {

  public NarcSegmentLink(GraphicObject a, GraphicObject b) {
    super(a, b);
  }

public void finish() {
  GraphicObject a=getSourceNode();
  GraphicObject b=getTargetNode();
  if (b!=null) {
    a.removeLink(this);
    b.removeLink(this);
  }
}
public void reactivate() {
  GraphicObject a=getSourceNode();
  GraphicObject b=getTargetNode();
  if (b!=null) {
    a.addLink(this);
    b.addLink(this);
  }
}
}
