package com.ibm.jgraph;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.border.Border;

/** A GraphicObject that holds a JComponent. */
public class JComponentNode extends GraphicObject
{
	/**
	 * The held component, or null until setComponent is called; it fills the node through the
	 * BorderLayout.
	 */
	protected JComponent core;
    protected boolean hasFocus;
    JComponentNodeBorder border;
	
	/** Creates a JComponentNode. */
	public JComponentNode()
    {
		super();
		core = null;
		setLayout(new BorderLayout());
        // The border is kept in a field so setBorder(Color) can recolor it later without replacing
        // it.
        border = new JComponentNodeBorder();
		setBorder(border);
	}

	/** Sets the border around the component to have a color c. The default is Color.white. */
	public void setBorder(Color c)
    {
		border.setColor(c);
	}

	/** Sets the JComponent held in the node. */
	public void setComponent(JComponent component)
    {
		if (core!=null) remove(core);
		core=component;
		add(core);
	}
	
	/** Gets the JComponent held in the node. */
	public JComponent getComponent()
    {
		return core;
	}
    
    public boolean isFocusTraversable()
    {
        return true;
    }

    /**
     * Zoom factors are ignored, so the held component is not scaled with the graph.
     */
    public void zoom(double sx, double sy)
    {
        // do nothing
    }
    
    public void setModelLocation(Point loc)
    {
        Point p = getModelLocation();
        Point oloc = getModelOriginLocation();
        // The origin is shifted by the difference between the requested and current location. For
        // example, current (10,10), requested (15,8) and origin (0,0) give (5,-2).
        oloc.x += loc.x - p.x;
        oloc.y += loc.y - p.y;
        super.setModelLocation(oloc);
    }

    class JComponentNodeBorder implements Border
    {
        Color color = Color.white;
        
        public Insets getBorderInsets(Component c)
        {
            return new Insets(3, 3, 3, 3);
        }
        
        public boolean isBorderOpaque()
        {
            return false;
        }
        
        public void paintBorder(Component c, Graphics g, int x, int y, int w, int h)
        {
            g.setColor(color);
            // Drawing at w-1 and h-1 keeps the one-pixel outline inside the component bounds,
            // within the 3-pixel insets.
            g.drawRect(x, y, w-1, h-1);
        }
        
        public void setColor(Color c)
        {
            color = c;
        }
    }

}
