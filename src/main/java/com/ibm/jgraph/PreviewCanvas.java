/*
 * Paints a scaled-down copy of a GraphCanvas. paint draws a border and turns on the graph canvas's
 * preview and print state. paintAllShade then fills the background, maps the graph's model bounds
 * onto this panel's size, prints the graph into the panel's Graphics and restores the graph's own
 * rectangle, all before those states are switched off. calculatePosition separately splits the
 * panel into a grid of division points and repaints.
 */
package com.ibm.jgraph;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

import javax.swing.JPanel;

class PreviewCanvas extends JPanel {
  private int canvasWidth = 10;
  private int canvasHeight = 10;
  private Color backgroundColor = Color.white;
  private double oldZoomFactorX, oldZoomFactorY;
  private double previewAllZoomFactor, previewViewAreaZoomFactor, previewSelectionAreaZoomFactor;
  private Dimension offscreenSize;
  private GraphCanvas graphCanvas;
  private Point p, wp, sp; // positions
  private Dimension si; // window size
  private Vector horPoints = new Vector();
  private Vector verPoints = new Vector();
  private Point horPoint = new Point(0, 0);
  private Point verPoint = new Point(0, 0);
  private int xPos, yPos, rWidth, rHeight;
  private boolean shouldPaint = true;
  private int type = -1;

  public PreviewCanvas(GraphCanvas graphCanvas, int width, int height) {
    this.canvasWidth = width;
    this.canvasHeight = height;
    this.graphCanvas = graphCanvas;
    this.shouldPaint = true;
  }

  public void paint(Graphics g) {
    this.setBackground(Color.white);

    g.setColor(Color.black);
    g.drawRect(0, 0, canvasWidth - 1, canvasHeight - 1);

    // Snapshots the graph canvas's zoom, positions and window size into fields before preview
    // painting starts.
    oldZoomFactorX = graphCanvas.getZoomFactorX();
    oldZoomFactorY = graphCanvas.getZoomFactorY();

    Rectangle r = graphCanvas.getGraphBounds();
    p = graphCanvas.getRelativePosition();
    wp = graphCanvas.getWindowPosition();
    sp = new Point(r.x, r.y);
    si = graphCanvas.getWindowSize();
    // Preview and print state are on only while the preview paints.
    graphCanvas.setPreviewOn(true);
    graphCanvas.setPrintState(true);

    paintAllShade(g);

    graphCanvas.setPreviewOn(false);
    graphCanvas.setPrintState(false);
  }

  private double getPreviewZoom() {
    double zoomX = 0.0;
    double zoomY = 0.0;
    Rectangle r = graphCanvas.getGraphBounds();

    double graphWidth = r.width;
    double graphHeight = r.height;

    // Scales by width only: a 200-pixel-wide panel over an 800-unit-wide graph gives 0.25.
    return getSize().width / graphWidth;
  }

  private void paintAllShade(Graphics g) {
    g.setColor(backgroundColor);
    Dimension d = getSize();
    g.fillRect(0, 0, d.width, d.height);

    // restoreGraphRect undoes this mapping after printing, so the two calls must stay paired
    // around print.
    graphCanvas.setGraphRect(graphCanvas.getGraphModelBounds(), getSize());

    // painted as for printing, so no child paints through the buffer of the canvas window
    graphCanvas.print(g);

    graphCanvas.restoreGraphRect();
  }

  public Dimension getPreferredSize() {
    return new Dimension(canvasWidth, canvasHeight);
  }

  protected void calculatePosition(int xPar, int yPar, int typePar) {
    xPos = 0;
    yPos = 0;
    rWidth = getSize().width;
    rHeight = getSize().height;
    // Horizontal Panel
    horPoints = new Vector();
    verPoints = new Vector();
    // Stores the xPar-1 interior division points along the top edge; e.g. xPar=4 on a 200-wide
    // panel gives x=50, 100, 150. An xPar of 1 or less gives none.
    for (int i = 1; i < xPar; i++) {
      horPoint = new Point(0, 0);
      horPoint.x = (int) (xPos + (double) i * rWidth / xPar);
      horPoint.y = (int) ((double) yPos);
      horPoints.addElement(horPoint);
    }
    // Vertical Panel
    for (int i = 1; i < yPar; i++) {
      verPoint = new Point(0, 0);
      verPoint.x = (int) ((double) xPos);
      verPoint.y = (int) (yPos + (double) i * rHeight / yPar);
      verPoints.addElement(verPoint);
    }
    type = typePar;
    repaint();
  }
}
