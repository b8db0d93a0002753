package com.ibm.jgraph;

import java.awt.Point;

import javax.swing.JFrame;

/**
 * The overview window of a <code>GraphCanvas</code>: a frame holding an
 * <code>OVCanvas</code>. Closing it removes the overview from the canvas.
 */
class OVFrame extends JFrame {
  OVCanvas ovCanvas;

  /**
   * Creates and shows the overview window.
   * @param size the width (x) and height (y) of the window
   * @param modelName the window title
   * @param graph the canvas shown
   */
  OVFrame(Point size, String modelName, GraphCanvas graph) {
    super(modelName);
    ovCanvas = new OVCanvas(this, graph);
    getContentPane().add(ovCanvas);
    // Disposes only this window on close, so closing the overview leaves the main frame and the
    // application running.
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    setSize(size.x, size.y);
    setVisible(true);
  }
}
