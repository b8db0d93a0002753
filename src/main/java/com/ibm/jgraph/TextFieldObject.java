package com.ibm.jgraph;

import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JTextField;

/**
 *  This component is basically a TextField with a particular
 *  use in mind.  It pops up at a place ready for text
 *  entry for determining an object's label.  When the user
 *  presses enter or focus is lost, the graph canvas is told
 *  that entering is done.
 */
class TextFieldObject extends JTextField implements KeyListener,FocusListener {
  //=============================================================================
  // Data members
  private GraphicObject       targetObject;
  private GraphCanvas graph;
  //=============================================================================
  // Constructors.
  public TextFieldObject(GraphCanvas g) {
    super();
    graph = g;
    addKeyListener(this);
    addFocusListener(this);
  }
  //---------------------------------------------------------------------------
  public TextFieldObject(String str) {
    // This constructor leaves graph null, so pressing Enter or losing focus will throw.
    super(str);
    addKeyListener(this);
    addFocusListener(this);
  }
  //=============================================================================
  // Methods
  //---------------------------------------------------------------------------
  public Dimension getPreferredSize() {
      // The current width is kept and only the height is preferred, so the field does not resize
      // itself while text is typed.
      int width = getSize().width;
      int height = super.getPreferredSize().height;
      return new Dimension(width, height);
  }
  //---------------------------------------------------------------------------
  public void setTargetObject(GraphicObject target) {
    targetObject = target;
  }
  //---------------------------------------------------------------------------
  public GraphicObject getTargetObject() {
    return targetObject;
  }
  //=============================================================================
  // Implementation of KeyListener.
  //---------------------------------------------------------------------------
  public void keyPressed(KeyEvent e) {
    switch(e.getKeyCode() ) {
      case KeyEvent.VK_ENTER: {
        // Enter finishes entry with false, and focus loss below passes true; the canvas tells
        // these two cases apart by that flag.
        graph.doneEntering(false);
        break;
      }
    }
  }
  //---------------------------------------------------------------------------
  public void keyReleased(KeyEvent e) {}
  //---------------------------------------------------------------------------
  public void keyTyped(KeyEvent e) {}
  //=============================================================================
  // Implementation of FocusListener.
  //---------------------------------------------------------------------------
  public void focusGained(FocusEvent e) { }
  //---------------------------------------------------------------------------
  public void focusLost(FocusEvent e) {
    graph.doneEntering(true);
  }
}
//-----------------------------------------------------------------------------
