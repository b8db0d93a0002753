/*
 * Holds grid settings for a canvas (spacing, zoom factors, snap options, visibility, colour, dot
 * frequency) and paints the grid by tiling a supplied image. paintGrid draws only when the grid is
 * visible and an image is set. It snaps the view position down to a multiple of the grid spacing
 * and maps that point through the affine matrix aT to find where tiling starts. It then covers the
 * view plus one extra zoomed cell in each direction. The snap settings and dot frequency are only
 * stored and returned here.
 */
package com.ibm.jgraph;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;

import javax.swing.JPanel;

/**
 * A grid pattern for <tt>GraphCanvas</tt>es, painted by tiling
 * a grid image over the visible area.
 */
public class GraphCanvasGrid extends JPanel {
	
  private Image gridImage;
  private int snapType;
  private boolean isSnapEnabled;
  private boolean isGridVisible;
  private int dotFrequency;
  private double xSpace;
  private double ySpace;
  private double zoomFactorX, zoomFactorY;
  private Color gridColor = Color.black;

  /**
   * Snap mode values kept in snapType; the constructor defaults it to UPPERLEFT_SNAP.
   */
  public static final int CENTER_SNAP = 5;
  public static final int UPPERLEFT_SNAP = 6;

  /**
   * Default constructor
   */
  public GraphCanvasGrid() {
    gridImage =  null;
    this.zoomFactorY = 1.0;
    this.zoomFactorX = 1.0;
    this.isSnapEnabled = false;
    this.isGridVisible = false;
    this.snapType = UPPERLEFT_SNAP;
    this.dotFrequency = 4;
    this.ySpace = 50;
    this.xSpace = 50;
  }

  public double getZoomFactorX() {
    return this.zoomFactorX;
  }

  public double getZoomFactorY() {
    return this.zoomFactorY;
  }

  public double getXSpace() {
    return this.xSpace;
  }

  public double getYSpace() {
    return this.ySpace;
  }

  public Color getGridColor() {
    return gridColor;
  }

  public int getDotFrequency() {
    return this.dotFrequency;
  }
  
  public boolean getSnapEnabled() {
    return this.isSnapEnabled;
  }
  
  public boolean getGridVisible() {
    return this.isGridVisible;
  }

  public int getSnapType() {
    return snapType;
  }
  
  public Image getGridImage() {
    return gridImage;
  }
  
  /**
   * Floors the x coordinate to a grid multiple, then applies x scale aT[0][0] and x translation
   * aT[0][2]. Example with xSpace 50: px 120 gives 2 cells, so 100; px -120 gives (int)-2.4 - 1 =
   * -3, so -150. An exact negative multiple such as -100 also steps one extra cell, to -150.
   */
  public double getGridStartX(Point refPoint, double[][] aT) {
    double px = refPoint.x;
    int num;

    if (px >= 0) {
      num = (int) (px / getXSpace());
      num = (int) Math.round(getXSpace() * num);
    }
    else {
      num = (int) (px / getXSpace()) - 1;
      num = (int) Math.round(getXSpace() * num);
    }
    return num * aT[0][0] + aT[0][2];
  }

  public double getGridStartY(Point refPoint, double[][] aT) {
    double py = refPoint.y;
    int num;

    if (py >= 0) {
      num = (int) (py / getYSpace());
      num = (int) Math.round(getYSpace() * num);
    }
    else {
      num = (int) (py / getYSpace()) - 1;
      num = (int) Math.round(getYSpace() * num);
    }
    // Uses only the y scale aT[1][1] and the y translation aT[1][2]; shear entries of aT are
    // ignored.
    return num * aT[1][1] + aT[1][2];
  }

  public void setZoomFactorX(double factor) {
    this.zoomFactorX = factor;
  }

  public void setZoomFactorY(double factor) {
    this.zoomFactorY = factor;
  }

  public void setXSpace(double xSpace) {
    this.xSpace = xSpace;
  }

  public void setYSpace(double ySpace) {
    this.ySpace = ySpace;
  }
  
  public void setGridColor(Color afColor) {
    gridColor = afColor;
  }
  
  public void setDotFrequency(int freq) {
    this.dotFrequency = freq;
  }
  
  public void setSnapEnabled(boolean b ) {
    this.isSnapEnabled = b;
  }
  
  public void setGridVisible(boolean b) {
    this.isGridVisible = b;
  }
  
  public void setSnapType(int snapType) {
    this.snapType = snapType;
  }
  
  public void setGridImage(Image gridImage) {
    this.gridImage = gridImage;
  }

  /*
   *
   * Paint the grid 
   *
   */
  public void paintGrid(Graphics g,Dimension vd,Point viewPosition,double[][] aT) {
    if (isGridVisible && gridImage!=null)   {        
      double xs = xSpace*zoomFactorX;
      double ys = ySpace*zoomFactorY;
      double gridStartX = getGridStartX(viewPosition,aT);
      double gridStartY = getGridStartY(viewPosition,aT);
      // Draw it always from the offset.
      tileImage(g,gridImage,(int) gridStartX,(int) gridStartY,
                vd.width+(int) xs,vd.height+(int) ys);
    }
  }

  private void tileImage(Graphics g, Image im, int x, int y, int w, int h) {
    int imageW = im.getWidth(null);
    int imageH = im.getHeight(null);
    // Size is unknown or empty while the image is not loaded yet
    if (imageW <= 0 || imageH <= 0) {
      return;
    }
  
    // Tile the image from (x, y) until the w by h area is covered.
    for(int i = y; i < y+h; i+= imageH) {
      for(int j = x; j < x+w; j += imageW) {
        g.drawImage(im, j, i, null);
      }
    }
  }
}
