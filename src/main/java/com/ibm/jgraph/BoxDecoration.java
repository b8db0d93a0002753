/*
 * Builds resize handles as small boxes of one given size and passes each to the
 * ResizableDecoration setters. The four corners always get a box, and the four side midpoints get
 * one unless only corners are requested. The selection insets are the box height on the top and
 * bottom and the box width on the left and right. Each handle is an inner EmptyBox that reads the
 * decoration's fill and border colors each time it paints.
 */
package com.ibm.jgraph;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;

/**
  * A ResizableDecoration that places small filled boxes of the given size
  * at the corners of a graph object, and optionally at the midpoint of
  * each side, that can be used to resize that object.
  */
public class BoxDecoration extends ResizableDecoration {
    private Color fillColor = Color.yellow;
    private Color borderColor = Color.black;

    private Dimension outsideSize = new Dimension(0, 0);
    private Dimension boxSize;

    public BoxDecoration(Dimension size, boolean isCornersOnly) {
        boxSize = new Dimension(size);
        setSelectionInsets(new Insets(size.height, size.width, size.height, size.width));
        setNorthWestBox(new EmptyBox(size));
        setNorthEastBox(new EmptyBox(size));
        setSouthWestBox(new EmptyBox(size));
        setSouthEastBox(new EmptyBox(size));
        if (!isCornersOnly) {
	        setNorthBox(new EmptyBox(size));
	        setSouthBox(new EmptyBox(size));
	        setWestBox(new EmptyBox(size));
	        setEastBox(new EmptyBox(size));
        }
    }

    public void setFillColor(Color color) {
        this.fillColor = color;
    }

    /**
     * The argument is ignored; the stored fill color is returned.
     */
    public Color getFillColor(Color color) {
        return (fillColor);
    }

    public void setBorderColor(Color color) {
        this.borderColor = color;
    }

    public Color getBorderColor(Color color) {
        return (borderColor);
    }

    /**
     * Being an inner class, each box sees color changes on the decoration at its next repaint.
     */
    class EmptyBox extends JComponent {
        private Dimension minSize;
        private boolean isEnabled = true;

        /**
         * Preferred, minimum and current size are all set to the same dimension.
         */
        public EmptyBox(Dimension size) {
            minSize = size;
            setPreferredSize(size);
            setMinimumSize(size);
            setSize(size);
        }

        public void paintComponent(Graphics g) {
            if (isVisible() == false) {
                return;
            }
            Dimension sz = getSize();

            g.setColor(fillColor);
            // The fill sits one pixel in from each edge and the outline covers the outer pixels. A
            // 6x6 box gets a fill of (1,1,4,4) and an outline drawn at (0,0,5,5).
            g.fillRect(1, 1, sz.width - 2, sz.height - 2);
            g.setColor(borderColor);
            g.drawRect(0, 0, sz.width - 1, sz.height - 1);
        }
    }
}
