/*
 * Paints a solid border in one color and thickness around a selection, and reserves that thickness
 * on all four sides as selection insets. The defaults are blue and 1 pixel.
 */
package com.ibm.jgraph;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

/**
  * A selection decoration that draws a border outside the selection.
  */
public class BorderDecoration extends SelectionDecoration {
	private static Color defaultColor = Color.blue;
	private static int defaultThickness = 1;
	
    private Color color = defaultColor;
    private int thickness = defaultThickness;

    public BorderDecoration() {
    	this(defaultColor, defaultThickness);
    }
    
    public BorderDecoration(Color color, int thickness) {
        this.color = color;
        this.thickness = thickness;
        // The insets are fixed here, so a later setThickness changes the drawing but not the
        // reserved space.
        setSelectionInsets(new Insets(thickness, thickness, thickness, thickness));
    }

    public void setColor(Color color) {
        this.color = color;
    }

    /**
     * The argument is ignored; the stored color is returned.
     */
    public Color getColor(Color color) {
        return (this.color);
    }

    public void setThickness(int thickness) {
        this.thickness = thickness;
    }

    public int  getThickness() {
        return (thickness);
    }

    /**
     * Title: paintComponent
	 * @param g
     * Description: Draw this object
     */
    public void paintComponent(Graphics g) {
        g.setColor(color);
        Dimension d = getSize();
        // For a 20x10 size with thickness 2, the four bars are: top (0,0,24,2), bottom (0,8,24,2),
        // left (0,2,2,6) and right (18,2,2,6).
        g.fillRect(0, 0, d.width + 2 * thickness, thickness);
        g.fillRect(0, d.height - thickness, d.width + 2 * thickness, thickness);
        g.fillRect(0, thickness, thickness, d.height - 2 * thickness);
        g.fillRect(d.width - thickness, thickness, thickness, d.height - 2 * thickness);
    }
}
