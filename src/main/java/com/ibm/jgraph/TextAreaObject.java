package com.ibm.jgraph;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextArea;

/**
 *  This component is basically a TextArea with a particular
 *  use in mind.  When it loses focus it hides itself and
 *  sets its text as the label of the target object.
 */
class TextAreaObject extends JTextArea implements FocusListener {
  //=============================================================================
  // Data members
  private GraphicObject       targetObject;
  //=============================================================================
  // Constructors.
  public TextAreaObject() {
    super();
    addFocusListener(this);
  }
  //---------------------------------------------------------------------------
  public TextAreaObject(int r,int c) {
    super(r,c);
    addFocusListener(this);
  }
  //---------------------------------------------------------------------------
  public TextAreaObject(String text,int r,int c) {
    super(text,r,c);
    addFocusListener(this);
  }
  //=============================================================================
  // Methods
  //---------------------------------------------------------------------------
  public void setTargetObject(GraphicObject target) {
    targetObject = target;
  }
  //=============================================================================
  // Implementation of FocusListener.
  //---------------------------------------------------------------------------
  public void focusGained(FocusEvent e) { }
  //---------------------------------------------------------------------------
  public void focusLost(FocusEvent e) { done(); }
  //=============================================================================
  // Helper methods
  //---------------------------------------------------------------------------
  /*
   *  Hide the text area and change the label for the
   *  target object to be the text specified in this text area.
   */
  void done() {
   // The visibility check stops a second focus loss from applying the label again after the area
   // is already hidden.
   if (isVisible()) {
    setVisible(false);
    // This throws if no target object was set before focus is lost.
    targetObject.setLabel(getText());
   }
  }
}
//-----------------------------------------------------------------------------
