package com.ibm.jgraph;

import java.util.EventListener;

/**
 *  Listener for TextFieldEvents, notified when text entry for an
 *  object on the graph canvas changes state.
 */
public interface TextFieldListener extends java.util.EventListener {
  /**
   * source is the GraphCanvas, and evt.getSource() is cast to it.
   */
  void textFieldStateChanged(TextFieldEvent evt);
}
//-----------------------------------------------------------------------------
