package com.ibm.jgraph;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;

/**
  * An implementation of LayoutManager that treats the components as a
  * column of GraphicObjects. Each visible GraphicObject keeps its model
  * height and is stretched to the container's inner width; the whole
  * column is centered vertically in the container.
  */
public class ColumnLayout implements LayoutManager {
	private static int count = 0;

    /**
     * Title: addLayoutComponent
     * Description: No-op
     */
    public void addLayoutComponent(String name, Component comp) { }

    /**
     * Title: removeLayoutComponent
     * Description: No-op
     */
    public void removeLayoutComponent(Component comp) { }

    /**
     * Title: preferredLayoutSize
     * Description: The preferred layout size is the surrounding rectangle
     * for the preferred sizes of all the components in the container.
     */
    public Dimension preferredLayoutSize(Container parent) {
        return getSize(parent, true);
    }

    /**
     * Title: minimumLayoutSize
     * Description: The minimum layout size is the surrounding rectangle
     * for the minimum sizes of all the components in the container.
     */
    public Dimension minimumLayoutSize(Container parent) {
        return getSize(parent, false);
    }

	/**
	 * Recursively sets each container's model minimum size from its visible children: the widest
	 * minimum width, and the summed heights with one pixel of overlap per adjacent pair.
	 */
	private void setMinSizes(Container parent) {
		if (!(parent instanceof GraphicObject)) {
			return;
		}
        int componentCount = parent.getComponentCount();
		if (componentCount == 0) {
			return;
		}
		int maxWidth = 0;
		int totalHeight = 0;

        for (int i = 0; i < componentCount; ++i) {
            Component comp = parent.getComponent(i);
			if (comp.isVisible()) {
				if (comp instanceof Container) {
					setMinSizes((Container) comp);
				}
	            // The cast happens before the instanceof check below, so every visible child must
	            // be a GraphicObject or this throws ClassCastException.
	            int w = (int) ((GraphicObject) comp).getModelMinimumWidth();
				int h = (int) ((GraphicObject) comp).getModelHeight();
				if (comp instanceof GraphicObject) {
					Insets pads = ((GraphicObject) comp).getModelPaddings();
					w += pads.left + pads.right;
					h += pads.top + pads.bottom;
				}
				if (maxWidth < w) {
					maxWidth = w;
				}
				// Adjacent children share a one-pixel edge; the single pixel added back after the
				// loop makes n heights total sum minus n minus 1, e.g. 10+10+10 gives 28.
				totalHeight += h - 1;
			}
        }
        totalHeight += 1;

		Insets contInsets = parent.getInsets();
		Insets modInsets = ((GraphicObject) parent).getModelContainerInsets();
        Dimension size = new Dimension(
				maxWidth + contInsets.left + contInsets.right + modInsets.left + modInsets.right,
				totalHeight + contInsets.top + contInsets.bottom + modInsets.top + modInsets.bottom
		);
		((GraphicObject) parent).setModelMinimumWidth(size.width);
		((GraphicObject) parent).setModelMinimumHeight(size.height);
	}

    /**
     * Title: layoutContainer
     * Description: Updates the minimum sizes, then places the visible
     * components edge to edge vertically, each at its model height and the
     * container's inner width, centered vertically. Invisible components
     * are moved out of the way and keep their size for when they are shown again.
     */
    public void layoutContainer(Container parent) {
		if (parent instanceof GraphicObject) {
			GraphicObject go = (GraphicObject) parent;
			setMinSizes(parent);
		}
count++;
		Insets iM;
		if (parent instanceof GraphicObject) {
			iM = ((GraphicObject) parent).getModelContainerInsets();
		} else {
			iM = new Insets(0, 0, 0, 0);
		}
        Insets iO = parent.getInsets();
        // The parent is cast unconditionally here, so the non-GraphicObject branches above do not
        // prevent a ClassCastException.
        Dimension mSize = ((GraphicObject) parent).getModelSize();
        // sets the container components to be within the model size - padding
        mSize.width = mSize.width - (iO.left + iO.right + iM.left + iM.right);
        mSize.height = mSize.height - (iO.top + iO.bottom + iM.top + iM.bottom);

        // Initialize the variables.
        int componentCount = parent.getComponentCount();
        int totalHeight = 0;

        // find the preferred height.
        for (int i = 0; i < componentCount; ++i) {
            Component comp = parent.getComponent(i);
			if (comp.isVisible()) {
				int compHeight = ((GraphicObject) comp).getModelSize().height;
				if (comp instanceof GraphicObject) {
					Insets iCm = ((GraphicObject) comp).getModelPaddings();
					compHeight += iCm.top + iCm.bottom;
				}
				// Same one-pixel overlap as in setMinSizes, so the measured height matches the
				// spacing used when placing children below.
				totalHeight += compHeight - 1;
			}
        }
        totalHeight += 1;

        // center all elements vertically
        int y = (mSize.height - totalHeight) / 2;

        Rectangle newSize = new Rectangle(0, 0, 0, 0);

        // Go through components and place them edge to edge
        for (int i = 0; i < componentCount; ++i) {
            Component comp = parent.getComponent(i);
			if (comp.isVisible()) {
				Rectangle cBounds = ((GraphicObject) comp).getModelBounds();
				Insets iCm;
				if (comp instanceof GraphicObject) {
					iCm = ((GraphicObject) comp).getModelPaddings();
				} else {
					iCm = new Insets(0, 0, 0, 0);
				}
	            int x = iO.left + iM.left + iCm.left;
		        int hCm = cBounds.height;
			    int cY = iO.top + iM.top + iCm.top + y;
					
	            // Every child is stretched to the inner width less its own left and right
	            // paddings, whatever its own width.
	            int w = mSize.width - (iCm.left + iCm.right);
		
		    	newSize.height = hCm;
		        newSize.x = x;
			    newSize.y = cY;
				newSize.width = w;
	        	((GraphicObject) comp).setModelLocation(new Point(newSize.x, newSize.y));
				((GraphicObject) comp).setModelSize(new Dimension(newSize.width, newSize.height));
				// Each child is revalidated after its resize so that its own layout runs with the
				// new size.
				comp.invalidate();
				comp.validate();
	            // Advances one pixel less than the child's padded height, so consecutive children
	            // overlap by one pixel.
	            y += hCm + iCm.top + iCm.bottom - 1;
			} else {
				((GraphicObject) comp).setModelLocation(new Point(Integer.MIN_VALUE, Integer.MIN_VALUE));
			}
        }
    }

    /**
     * Title: getSize
     * Description: Returns the appropriate size, based on whether preferredSize
     * is requested.
     */
    private Dimension getSize(Container parent, boolean preferredSize) {
        Insets insets = parent.getInsets();
        Dimension dim = new Dimension(0, 0);
        int componentCount = parent.getComponentCount();
        Rectangle boundsRect = new Rectangle(0, 0);

        for (int i = 0 ; i < componentCount ; ++i) {
            Component comp = parent.getComponent(i);
			if (comp.isVisible()) {
            	Dimension d;
	            if (preferredSize) {
	                d = comp.getPreferredSize();
	            } else {
	                d = comp.getMinimumSize();
	            }
	            // Union of each visible child's location and its preferred or minimum size, so the
	            // result spans from the origin to the farthest child corner, plus the container
	            // insets.
	            Rectangle cBounds = new Rectangle(comp.getLocation());
	            cBounds.width = d.width;
	            cBounds.height = d.height;
	            boundsRect = boundsRect.union(cBounds);
			}
        }

        dim.width = boundsRect.width + insets.left + insets.right;
        dim.height = boundsRect.height + insets.top + insets.bottom;

        return(dim);
    }
}
