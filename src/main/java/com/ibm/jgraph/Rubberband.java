package com.ibm.jgraph;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

/**
 * A Rubberband defines the data and behaviors common to any
 * rubberband (drawing template) type the GraphCanvas allows users to draw.
 * It also defines the abstract interface which different rubberband
 * types must implement to be drawn on the Graph.
 */
abstract class Rubberband {

   protected Point anchor    = new Point(0, 0);
   protected Point stretched = new Point(0, 0);

   protected Point last      = new Point(0, 0);
   protected Point end       = new Point(0, 0);

   protected GraphCanvas graph;

   private JComponent component;
   private boolean firstStretch     = true;
   private boolean firstNodeStretch = true;

   private Color color = Color.gray;



   /**
    * Implements the portion of the drawing commands to remove the
    * previously calculated rubberband.
    */
   public abstract void drawLast(Graphics g);


   /**
    * Implements the portion of the drawing commands to DRAW  the
    * next rubberband.
    */
   public abstract void drawNext(Graphics g);


   /**
    * Construct a rubberband given a graph.
    */
   public Rubberband(GraphCanvas graph) {
      this.graph = graph;
   } // end Rubberband constructor


   /**
    * Construct a rubberband given a graph and a component.
    */
   public Rubberband(GraphCanvas graph, JComponent component) {
      this.graph = graph;
      this.component = component;
   } // end Rubberband constructor


   /**
    * Retrieve a copy of the anchor point.
    */
   public Point getAnchor() {
      return new Point(anchor.x, anchor.y);
   } // end getAnchor()


   /**
    * Retrieve a copy of the stretched point.
    */
   public Point getStretched() {
      return new Point(stretched.x, stretched.y);
   } // end getStretched()
   

   /**
    * Modify the stretched point.
    */
   public void setStretched(Point p) {
      stretched.x = p.x;
      stretched.y = p.y;
   } // end setStretched()
   

   /**
    * Retrieve the previous stretched point.
    */
   public Point getLast() {
      // The live Point is returned, not a copy, unlike getAnchor.
      return last;
   } // end getLast()



   /**
    * Retrieve the end point.
    */
   public Point getEnd() {
      return end;
   } // end getEnd()



   /**
    * Set the beginning point of the rubberband to the given point,
    * resetting the stretched and previous points to it and the
    * first-time flags.
    */
   public void anchor(Point anchor) {
      // Reset accumulate and other first-time flags.
      firstStretch = true;
      firstNodeStretch = true;
      this.anchor.x = anchor.x;
      this.anchor.y = anchor.y;
      // last and stretched start at the anchor, so bounds() and lastBounds() are empty until the
      // first stretch.
      last.x = stretched.x = this.anchor.x;
      last.y = stretched.y = this.anchor.y;
   } // end anchor()


   /**
    * Update the stretched point of the template to that specified.
    * Draws directly on the graph in XOR mode: removes the previous
    * rubberband (unless this is the first stretch) and draws the new one.
    */
   public void stretch(Point location) {
      // The previous position is kept in last so that drawLast can erase it by drawing it a second
      // time.
      last.x = stretched.x;
      last.y = stretched.y;
      stretched.x = location.x;
      stretched.y = location.y;

      Graphics g     = null;
      Color background = null;
      // When graph is null the constructor must have been given a component, or the calls below
      // throw.
      if (graph != null) {
         g           = graph.getGraphics();
         background  = graph.getBackground();
      } else {
         g           = component.getGraphics();
         background  = component.getBackground();
      } // end if-else
      if (g != null) {
         if (graph != null) {
            Insets insets = graph.getInsets();
            Rectangle bounds = graph.getBounds();
            // The drawing is shifted and clipped to the graph's content area. In a scroll pane the
            // clip is narrowed again to the visible viewport.
            g.translate(graph.xTranslation, graph.yTranslation);
            g.setClip(0, 0, bounds.width - insets.left - insets.right,
                            bounds.height - insets.top - insets.bottom);
            if (graph.isJScroll()) {
               if (graph.getParentGraphCanvas() != null) {
                  JViewport viewport =
                     ((JScrollPane)graph.getParentGraphCanvas()).getViewport();
                  Point windowPosition = graph.getWindowPosition();
                  Dimension size = viewport.getExtentSize();
                  g.setClip(windowPosition.x, windowPosition.y,
                            size.width, size.height);
               } // end if
            } // end if
         } // end if
         g.setColor(color);
         // In XOR mode, drawing the same shape twice restores the pixels underneath. That is how
         // drawLast removes the old rubberband without a repaint.
         g.setXORMode(background);
         // On the first stretch nothing has been drawn yet, so erasing would stamp a stray shape
         // instead of removing one.
         if (firstStretch) {
            firstStretch = false;
         } else {
            // Remove the previously drawn position.
            drawLast(g);
         } // end if-else
         // Stamp the rubberband at the new position.
         drawNext(g);
      } // end if
   } // end stretch()



   /**
    * End drawing of the item.  Calls <tt>drawLast</tt> in XOR mode
    * to remove the last drawn rubberband.
    */
   public void end(Point location) {
      last.x = stretched.x;
      last.y = stretched.y;
      stretched.x = location.x;
      stretched.y = location.y;

      Graphics g     = null;
      Color background = null;
      if (graph != null) {
         g           = graph.getGraphics();
         background  = graph.getBackground();
      } else {
         g           = component.getGraphics();
         background  = component.getBackground();
      } // end if-else
      if (g != null) {
         if (graph != null) {
            Insets insets = graph.getInsets();
            Rectangle bounds = graph.getBounds();
            g.translate(graph.xTranslation, graph.yTranslation);
            g.setClip(0, 0, bounds.width - insets.left - insets.right,
                            bounds.height - insets.top - insets.bottom);
            if (graph.isJScroll()) {
               if (graph.getParentGraphCanvas() != null) {
                  JViewport viewport =
                     ((JScrollPane)graph.getParentGraphCanvas()).getViewport();
                  Point windowPosition = graph.getWindowPosition(); 
                  Dimension size = viewport.getExtentSize();
                  g.setClip(windowPosition.x, windowPosition.y,
                            size.width, size.height);
               } // end if
            } // end if
         } // end if
         g.setColor(color);
         g.setXORMode(background);
         // end only erases the shape; the final shape is not drawn again, and stretched holds the
         // end location for bounds().
         drawLast(g);
      } // end if
   } // end end()



   /**
    * Retrieve the bounds of the drawn template.
    */
   public Rectangle bounds() {
      // The width and height are negative when the drag goes up or to the left of the anchor.
      // Callers have to normalize them.
      return new Rectangle(anchor.x, anchor.y,
                           stretched.x - anchor.x,
                           stretched.y - anchor.y);
   } // end bounds()


   /**
    * Retrieve the bounds of the previous drawn template position.
    */
   public Rectangle lastBounds() {
      return new Rectangle(anchor.x, anchor.y,
                           last.x - anchor.x,
                           last.y - anchor.y);
   } // end lastBounds()


   /**
    * Retrieve a flag that notifies whether this is the first time
    * the rubberband has been stretched.
    */
   public boolean getFirstStretch() {
      return firstStretch;
   } // end getFirstStretch()


   /**
    * Set the flag that marks whether the next stretch is the first one.
    */
   public void setFirstStretch(boolean value) {
      this.firstStretch = value;
   } // end setFirstStretch()


   /**
    * Retrieve a flag that notifies whether this is the first 
    * Anchor Highlight stretch.
    */
   public boolean getFirstNodeStretch() {
      return firstNodeStretch;
   } // end getFirstNodeStretch()


   /**
    * Set the flag that marks whether the next stretch is the first
    * Anchor Highlight stretch.
    */
   public void setFirstNodeStretch(boolean value) {
      this.firstNodeStretch = value;
   } // end setFirstNodeStretch()


} // end Rubberband abstract class
