package com.ibm.jgraph;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

/** This is a JScrollPane that adds scrolling capabilities to a GraphCanvas. It
	extends a JScrollPane so that scrollable views (a Graph is a JComponent) will
	be within a scrolling pane. It listens to size changes and adjusts the scroll
	range for the GraphCanvas contained. */
public class JScrollGraph extends JScrollPane implements ParentGraph
{
    private GraphCanvas graph;
	JScrollBar hBar, vBar;

    /** Creates a new JScrollGraph with a white background and a font size of 14. */
    public JScrollGraph()
    {
        this(new GraphCanvas(Color.white, new Font("SansSerif", Font.PLAIN, 14)));
    }

	/** Creates a new JScrollGraph. An isituation of bgc as the graph
        background and fnt as the initial font for all new text nodes.
		@param bgc Background color of the graph.
		@param fnt Initial font of the graph. */
	public JScrollGraph(Color bgc, Font fnt)
    {
		this(new GraphCanvas(bgc, fnt));
	}

    
	/** Creates a new JScrollGraph with a GraphCanvas.
        @param canvas GraphCanvas. */
	public JScrollGraph(GraphCanvas canvas)
    {
        graph = canvas;
        // The canvas gets this pane as its parent before it becomes the viewport view.
        graph.setParentGraphCanvas(this);
		getViewport().add(graph);

		this.addComponentListener(new LocalComponentAdapter());
		
		// Add the adjust listeners to the scroll bars
		hBar = getHorizontalScrollBar();
		hBar.addAdjustmentListener(new AdjustmentListener()
        {
			// Every value change, whether from the user or from code, calls doneEntering(true),
			// repaints the whole viewport and then calls scrollTo(null).
			public void adjustmentValueChanged(AdjustmentEvent e) {
				graph.doneEntering(true);
				getViewport().repaint();
				graph.scrollTo(null);
			}
		});
        
		vBar = getVerticalScrollBar();
		vBar.addAdjustmentListener(new AdjustmentListener()
        {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				graph.doneEntering(true);
				getViewport().repaint();
				graph.scrollTo(null);
			}
		});
	}

    public void setGraphCanvas(GraphCanvas gc)
    {
        // The old canvas leaves the viewport before the new one is added, and the new canvas then
        // gets this pane as its parent.
        getViewport().remove(graph);
        getViewport().add(gc);
        graph = gc;
        graph.setParentGraphCanvas(this);
    }
    
    public GraphCanvas getGraphCanvas()
    {
        return graph;
    }
    
    /** Gets the size of the GraphCanvas. This is always less than or equal
        to the size of the window that the JScrollGraph is attached to. */
    public Dimension getGraphCanvasSize()
    {
        // This is the visible part of the viewport, not the full size of the canvas.
        return getViewport().getExtentSize();
    }

	/** Listens for size changes in the window displaying the GraphCanvas and
		adjusts the scroll ranges so that the GraphCanvas contents remain in
		view.
	*/
	class LocalComponentAdapter extends ComponentAdapter
    {
		public void componentResized(ComponentEvent e)
        {
			// Revalidation is requested before the resize event is forwarded to the canvas.
			revalidate();
            graph.componentResized(e);
		}
	}

    
    /**
     * Resets the block increments and the unit increments of the two scrollbars, as 
     * well as revalidating the scroll pane. Should be called when the viewport is
     * changed.
     */
    public void resetScrollbars()
    {
        Dimension d = getGraphCanvasSize();
        // The increments are only recomputed when the visible width differs from the current
        // horizontal block increment. One unit is a fifth of the view and one block is the whole
        // view, so a width of 500 gives 100 and 500.
        if (hBar.getBlockIncrement() != d.width)
        {
            hBar.setUnitIncrement(d.width / 5);
            hBar.setBlockIncrement(d.width);
            vBar.setUnitIncrement(d.height / 5);
            vBar.setBlockIncrement(d.height);
        }
        revalidate();
    }

    
    public void updateScrollbars()
    {

    }
}
