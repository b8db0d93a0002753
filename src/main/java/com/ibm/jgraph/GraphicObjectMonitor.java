package com.ibm.jgraph;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * This is the default listener to graphic object events. It adds a new node to the screen.
 * If the GraphCanvas's snapping properties are set, then it will snap the new object onto the
 * grid.
 */
public class GraphicObjectMonitor implements GraphicObjectListener {
	public void objectCreated(GraphicObjectEvent e) {
		GraphCanvas graph = (GraphCanvas) e.getSource();
		GraphicObject obj = e.getItem();
		Rectangle r = e.getBounds();
		// Zero-size bounds mean a click drop; any other bounds give the dragged-out size in screen
		// pixels.
		if (r.width == 0 && r.height == 0) { // Drop at location
			Point location = r.getLocation();
			graph.add(obj, false);
			if (graph.isFixedSizeEnabled()) {
				Dimension objDimension = obj.getSize();
				int x = location.x;
				int y = location.y;
				int width = objDimension.width;
				int height = objDimension.height;
				Dimension d = graph.getSize();
				Insets insets = graph.getInsets();
				// Only the right and bottom edges are clamped; the drop point is already on the
				// canvas, so x and y start inside it.
				if (x + width > d.width - insets.right - insets.left - 1)
					x = d.width - insets.right - insets.left - width - 1;
				if (y + height > d.height - insets.bottom - insets.top - 1)
					y = d.height - insets.bottom - insets.top - height - 1;
				location.x = x;
				location.y = y;
				// The clamped screen point is converted to model space before it is stored on the
				// object.
				Point modelLoc = graph.transformToModel(location);
				obj.setModelX(modelLoc.x);
				obj.setModelY(modelLoc.y);
			}
			if (graph.isSnapToGridEnabled())
				graph.snapGraphicObject(obj);
		} else { // Drop with r
			double zoomX = graph.getZoomFactorX();
			double zoomY = graph.getZoomFactorY();
			// Screen size is divided by zoom to get model size. With 100 pixels at zoom 2.0 the
			// size is 50.
			int width = (int) Math.round(r.width / zoomX);
			int height = (int) Math.round(r.height / zoomY);
			Dimension size = new Dimension(width, height);
			obj.setModelSize(size);
			graph.add(obj, false);
		}
	} // end objectCreated method

	public void objectRemoved(GraphicObjectEvent e) {
	} // end objectRemoved method

	public void objectResized(GraphicObjectEvent e) {
		// Resize events for STARTED and CONTINUED phases are ignored; only the final bounds are
		// applied.
		if (e.getEventType() != GraphicObjectEvent.ENDED)
			return;
		GraphicObject obj = e.getItem();
		Rectangle r = e.getBounds();
		obj.setLocation(r.getLocation());
		obj.setSize(r.getSize());
	} // end objectResized method
} // End GraphicObjectMonitor class
