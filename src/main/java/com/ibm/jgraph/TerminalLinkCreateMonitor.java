package com.ibm.jgraph;

import java.awt.Point;
import java.util.Vector;

/**
 *  This monitor lets you rub elastic lines from one
 *  point (fromTerminal) to another (toTerminal).
 */
public class TerminalLinkCreateMonitor implements LinkCreateListener {
  //-----------------------------------------------------------------------------
  // data members
  private GraphicObject fromObj;
  private GraphicObject toObj;
  private GraphicObject fromTerminal;
  private GraphicObject toTerminal;
  /**
   * This may be null, in which case createLinkObject returns null and no link is added.
   */
  private LinkObjectFactory linkObjFactory = null;
  
  //-----------------------------------------------------------------------------
  // Constructors
  public TerminalLinkCreateMonitor(LinkObjectFactory factory) {
    linkObjFactory = factory;
  }
  //-----------------------------------------------------------------------------
  public GraphicObject linkCreateStateChanged(LinkCreateEvent evt) {
    GraphCanvas c = (GraphCanvas)evt.getSource();
    Point p = evt.getLocation();

   GraphicObject obj = evt.getItem();
   if (obj instanceof ObjectWithTerminals) {
    switch(evt.getEventType()) {
      // START_LINK is the press that starts a link: rubber-banding is turned on only if the press
      // landed on an out terminal.
      case LinkCreateEvent.START_LINK : {
        fromObj = evt.getItem();
        fromTerminal = getTerminalAt(fromObj,p,true);
        if (fromTerminal == null)
          c.setRubberbandingEnabled(false);
        else
          c.setRubberbandingEnabled(true);
        return fromTerminal;
      }
      // END_LINK is the release: a link is created only when a start terminal was recorded and the
      // release lands on an in terminal.
      case LinkCreateEvent.END_LINK : {
        toObj = evt.getItem();
        toTerminal = getTerminalAt(toObj,p,false);
        if (fromObj != null && (fromTerminal != null) && 
           (toTerminal != null) && (toObj != null)) {

          // The target comes first, as in the factory's parameter order.
          LinkObject lo = createLinkObject(toObj,fromObj,toTerminal,fromTerminal);
          if (lo != null) {
            c.add(lo);
          }
          // fromObj is cleared on both paths so the next release cannot reuse a stale start.
          fromObj = null;
          c.paintGraph();
          return lo;
        }
        c.paintGraph();
        fromObj = null;
        break;
      }
      default :
        break;
    }
   }
   else if (evt.getEventType() == LinkCreateEvent.END_LINK) {
     fromObj = null;
     fromTerminal = null;
   }
    return null;
  }
  protected LinkObject createLinkObject(GraphicObject toObj,GraphicObject fromObj,GraphicObject toTerminal,GraphicObject fromTerminal) {
    LinkObject lo = null;
    if (linkObjFactory != null) {
      lo = linkObjFactory.createLink(toObj,fromObj);
      // Errors from setting the terminals are swallowed, so a link may still be added without its
      // terminals.
      try {
        lo.setSourceTerminal(fromTerminal);
        lo.setTargetTerminal(toTerminal);
      } 
      catch (Exception e) {
        // ignore
      }
    }
    return lo;
  }
  private GraphicObject getTerminalAt(GraphicObject obj,Point p,boolean forFrom) {
    Vector parts = obj.getPartsAt(p);
    // The first matching terminal found in the parts list wins.
    for (int i = 0; i < parts.size(); i++) {
      GraphicObject o = (GraphicObject)parts.elementAt(i);
      if (o instanceof LinkTerminalObject) {
        LinkTerminalObject lto = (LinkTerminalObject)o;
        if (forFrom) {
          if (lto.isOutTerminal())
            return o;
        }
        else {
          if (lto.isInTerminal())
            return o;
        }
      }
    }
    return null;
  }
}
//-----------------------------------------------------------------------------
