package com.ibm.jgraph;

import java.awt.Point;
import java.util.EventObject;

/**
 *  A TextFieldEvent is fired when text entry for an object on the
 *  graph canvas starts, ends, or the text field loses focus.
 *  It is delivered to TextFieldListener.textFieldStateChanged.
 */
public class TextFieldEvent extends EventObject {
  /**
   * These event types are handled in TextFieldMonitor.
   */
  public static final int START_ENTRY = 1;
  public static final int END_ENTRY = 2;
  public static final int FOCUS_LOST = 3;
  private int eventType;
  private Point loc = null;
  private GraphicObject nodeItem;
  private String text = null;
  //=============================================================================
  // Constructors
  public TextFieldEvent(GraphCanvas source,int type,GraphicObject obj,Point p,String str) {
    super(source);
    eventType = type;
    if (p != null)
      loc = new Point(p);
    if (str != null)
      text = str;
    nodeItem = obj;
  }
  //=============================================================================
  // Public  methods
  //---------------------------------------------------------------------------
  public int getEventType() {
    return eventType;
  }
  //---------------------------------------------------------------------------
  public GraphicObject getItem() {
    return nodeItem;
  }
  //---------------------------------------------------------------------------
  public Point getLocation() {
    return loc;
  }
  //---------------------------------------------------------------------------
  public String getText() {
    return text;
  }
}
//-----------------------------------------------------------------------------
