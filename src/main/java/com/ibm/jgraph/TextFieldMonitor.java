package com.ibm.jgraph;

import java.awt.Point;

/**
 *  This class implements a TextFieldListener to allow for
 *  text entry by the user for graph objects.
 */
public class TextFieldMonitor implements TextFieldListener {
  public void textFieldStateChanged(TextFieldEvent evt) {
    GraphCanvas canvas = (GraphCanvas)evt.getSource();
    GraphicObject item = evt.getItem();
      // If the canvas has a client, the entered text is handed to it;
      // otherwise it is set directly as the item's label.
      GraphCanvasClient client = canvas.getGraphCanvasClient();
    switch(evt.getEventType()) {
      // A StringObject is edited as a whole. A NodeObject edits the string found at the click
      // point, which is changed to model coordinates first.
      case TextFieldEvent.START_ENTRY : {
            if (item instanceof StringObject)
        canvas.setTextField((StringObject)item);
        else
        if (item instanceof NodeObject) {
          Point p = canvas.transformToModel(evt.getLocation());
          StringObject s = ((NodeObject)item).getStringAtModel(p);
          if (s != null)
            canvas.setTextField(item,s);
        }
        break;
      }
      case TextFieldEvent.END_ENTRY : {
        if ( client != null)
          client.textEntered(item,evt.getText());
        else
          item.setLabel(evt.getText());

        break;
      }
      // Losing focus commits the text just as END_ENTRY does.
      case TextFieldEvent.FOCUS_LOST : {
        if ( client != null)
          client.textEntered(item,evt.getText());
        else
          item.setLabel(evt.getText());

        break;
      }
    }
  }
}
//-----------------------------------------------------------------------------
