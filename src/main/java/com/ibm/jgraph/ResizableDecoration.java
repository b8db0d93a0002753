package com.ibm.jgraph;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;

/**
 * A SelectionDecoration to provide resizing of the target graph object.
 * Defines eight (8) boxes which can be positioned at the top (North),
 * the bottom (South), the left (West), the right (East), or at any of
 * the four (4) corners (Northwest, Northeast, Southwest, Southeast) 
 * relative to the target. All, some, or none of these boxes can be
 * set and enabled to provide resizing in the width and height directions.
 * A corner box resizes in both directions when both are enabled, a box
 * at the North or South resizes the height only, and a box at the East
 * or West resizes the width only.
 * Before a given box can be used to provide a resizing capability it
 * must be set to enabled.
 *
 * @see GraphicObject
 * @see GraphCanvas
 */
public class ResizableDecoration extends SelectionDecoration {

   /** Identifies a resizing request from the northwest corner. */
   public static final int NORTHWEST = 0x00;
   /** Identifies a resizing request from the upper boundary. */
   public static final int NORTH = 0x01;
   /** Identifies a resizing request from the northeast corner. */
   public static final int NORTHEAST = 0x02;
   /** Identifies a resizing request from the left boundary. */
   public static final int WEST = 0x03;
   /** Identifies a resizing request from the right boundary. */
   public static final int EAST = 0x04;
   /** Identifies a resizing request from the southwest corner. */
   public static final int SOUTHWEST = 0x05;
   /** Identifies a resizing request from the bottom boundary. */
   public static final int SOUTH = 0x06;
   /** Identifies a resizing request from the southeast corner. */
   public static final int SOUTHEAST = 0x07;

   // BOX REFERENCES
   private JComponent northWest;
   private JComponent north;
   private JComponent northEast;
   private JComponent southWest;
   private JComponent south;
   private JComponent southEast;
   private JComponent west;
   private JComponent east;

   private LocalMouseAdapter mouseAdapter;

   private boolean isWidthResizingEnabled = true;
   private boolean isHeightResizingEnabled = true;

   private Color outlineColor = Color.black;
   private boolean isOutline = false;



   /**
    * Constructs a ResizableDecoration with NO BOXES yet APPENDED.
    */
   public ResizableDecoration() {
      // A single adapter listens for both press/release/enter/exit and drag, so the state of a
      // resize is shared between those events.
      super();
      mouseAdapter = new LocalMouseAdapter();
      addMouseListener(mouseAdapter);
      addMouseMotionListener(mouseAdapter);
   } // end ResizableDecoration constructor



   /**
    * Sets the outline flag to draw an outline.
    */
   public void setOutline(boolean isOutline) {
      this.isOutline = isOutline;
   } // end setOutline()


   /**
    * Returns whether an outline will be drawn.
    */
   public boolean isOutline() {
      return isOutline;
   } // end isOutline()

   /**
    * Sets the color of the outline, 
    */
   public void setOutlineColor(Color outlineColor) {
      this.outlineColor = outlineColor;
   } // end setOutlineColor()


   /**
    * Returns the color of the outline, 
    */
   public Color getOutlineColor(Color color) {
      return outlineColor;
   } // end getOutlineColor()


   /**
    * Overrides the paintComponent method to draw 
    * an outline rectangle inside the selection insets.
    */
   public void paintComponent(Graphics g) {
      if (isOutline) {
         Dimension size = getSize();
         g.setColor(outlineColor);
         Insets selectionInsets    = getSelectionInsets();
         // One pixel is taken off each size because drawRect covers width+1 by height+1 pixels.
         // This keeps the outline inside the selection insets.
         g.drawRect(selectionInsets.left, selectionInsets.top,
                    size.width - 1 - (selectionInsets.left + selectionInsets.right),
                    size.height - 1 - (selectionInsets.top + selectionInsets.bottom));
      } // end if
      // Draw any contained components (buttons, etc.)
      super.paintComponent(g);
   } // end paintComponent()


   /**
    * Sets whether or not resizing in the width direction is enabled  for
    * this object.
    * @param isWidthResizingEnabled true if width resizing is to be enabled.
    * @see #isWidthResizingEnabled
    */
   public void setWidthResizingEnabled(boolean isWidthResizingEnabled) {
      this.isWidthResizingEnabled = isWidthResizingEnabled;
   } // end setWidthResizingEnabled()



   /**
    * Retrieves whether or not width resizing is enabled for this object.
    * @return true if width resizing is enabled.
    * @see #setWidthResizingEnabled
    */
   public boolean isWidthResizingEnabled() {
      return isWidthResizingEnabled;
   } // end isWidthResizingEnabled()


   /**
    * Sets whether or not resizing in the height direction is enabled for
    * this object.
    * @param isHeightResizingEnabled true if height resizing is to be enabled.
    * @see #isHeightResizingEnabled
    */
   public void setHeightResizingEnabled(boolean isHeightResizingEnabled) {
      this.isHeightResizingEnabled = isHeightResizingEnabled;
   } // end setHeightResizingEnabled()


   /**
    * Retrieves whether or not resizing in the height direction is
    * enabled for this object.
    * @return true if height resizing is enabled.
    * @see #setHeightResizingEnabled
    */
   public boolean isHeightResizingEnabled() {
      return isHeightResizingEnabled;
   } // end isHeightResizingEnabled()


   /**
    * Places a new box in the northwest corner of this object.
    */
   public void setNorthWestBox(JComponent northWest) {
      this.northWest = northWest;
      setBox(northWest);
   } // end setNorthWestBox()


   /**
    * Places a new box on the upper boundary of this object.
    */
   public void setNorthBox(JComponent north) {
      this.north = north;
      setBox(north);
   } // end setNorthBox()


   /**
    * Places a new box in the northeast corner of this object.
    */
   public void setNorthEastBox(JComponent northEast) {
      this.northEast = northEast;
      setBox(northEast);
   } // end setNorthEastBox()

   /**
    * Places a new box on the left boundary of this object.
    */
   public void setWestBox(JComponent west) {
      this.west = west;
      setBox(west);
   } // end setWestBox()


   /**
    * Places a new box on the right boundary of this object.
    */
   public void setEastBox(JComponent east) {
      this.east = east;
      setBox(east);
   } // end setEastBox()


   /**
    * Places a new box in the southwest corner of this object.
    */
   public void setSouthWestBox(JComponent southWest) {
      this.southWest = southWest;
      setBox(southWest);
   } // end setSouthWestBox()


   /**
    * Places a new box on the bottom boundary of this object.
    */
   public void setSouthBox(JComponent south) {
      this.south = south;
      setBox(south);
   } // end setSouthBox()


   /**
    * Places a new box in the southeast corner of this object.
    */
   public void setSouthEastBox(JComponent southEast) {
      this.southEast = southEast;
      setBox(southEast);
   } // end setSouthEastBox()


   /** 
    * Sets the visibility of this container and its boxes in accordance with
    * the flag.
    * @param flag true to show this container
    */
   public void setVisible(boolean flag) {
      // Each box is shown or hidden along with the container, before the container itself.
      int i;
      int n;
      // Turn the boxes on/off
      n = getComponentCount();
      for (i = 0; i < n; i++) {
         getComponent(i).setVisible(flag);
      } // end for
      // Turn the container on/off
      super.setVisible(flag);
   } // end setVisible()


   /**
    * Sizes the boxes according to the canvas zoom factors (or their
    * preferred sizes during a main paint) and positions them on the
    * corners and edges of the decoration.
    */
   public void validate() {
      // The boxes have to be sized before they are placed, because every location below is
      // computed from getSize() of the box.
      super.validate();
   
      // The bounds are moved to the origin because the boxes are placed in this decoration's own
      // coordinates, not in the parent's.
      Rectangle bounds = getBounds();
      bounds.y = 0;
      bounds.x = 0;

      GraphCanvas canvas = null;
      GraphicObject target = getTarget();
      if (target != null) {
         canvas = target.getGraphCanvas();
      }
      if (canvas != null) {
         // Outside a main paint the boxes follow the canvas zoom; during a main paint they keep
         // their preferred size. With no target or no canvas, the sizes are left as they are.
         if (!canvas.isMainPaint) {
            double zoomFactorX = canvas.getZoomFactorX();
            double zoomFactorY = canvas.getZoomFactorY();
            for (int i = 0; i < getComponentCount(); i++) {
               Component component = getComponent(i);
               Dimension preferredSize = component.getPreferredSize();
               // Zoomed sizes are truncated and then padded by one pixel, so a box never shrinks
               // to zero. For example, a 6x6 box at a zoom of 0.5 becomes 3+1 = 4 pixels square.
               component.setSize((int)(preferredSize.width * zoomFactorX) + 1,
                                 (int)(preferredSize.height * zoomFactorY) + 1);
            } // end for
         } else {
            for (int i = 0; i < getComponentCount(); i++) {
               Component component = getComponent(i);
               component.setSize(component.getPreferredSize());
            } // end for
         } // end if
      } // end if

      if (northWest != null) {
         northWest.setLocation(bounds.x,
                               bounds.y);
      } // end if
      if (north != null) {
         // The edge boxes are centred by integer halving. For example, a width of 101 and a box of
         // 6 gives x = 47, so any odd remainder falls to the right.
         north.setLocation(bounds.x + (bounds.width -
                                       north.getSize().width) / 2 ,
                           bounds.y);
      } // end if
      if (northEast != null) {
         // The east-side and south-side boxes are flush with the far edge, so each box sits wholly
         // inside the decoration.
         northEast.setLocation(bounds.x + bounds.width -
                               northEast.getSize().width,
                               bounds.y);
      } // end if

      if (southWest != null) {
         southWest.setLocation(bounds.x,
                               bounds.y + bounds.height -
                               southWest.getSize().height);
      } // end if
      if (south != null) {
         south.setLocation(bounds.x + (bounds.width -
                                       south.getSize().width) / 2,
                           bounds.y + bounds.height -
                           south.getSize().height);
      } // end if
      if (southEast != null) {
         southEast.setLocation(bounds.x + bounds.width -
                               southEast.getSize().width,
                               bounds.y + bounds.height -
                               southEast.getSize().height);
      } // end if

      if (west != null) {
         west.setLocation(bounds.x,
                          bounds.y + (bounds.height - west.getSize().height) / 2);
      } // end if
      if (east != null) {
         east.setLocation(bounds.x + bounds.width -
                          east.getSize().width,
                          bounds.y + (bounds.height - east.getSize().height) / 2);
      } // end if
   } // end validate()



   // Place a box within the container.
   private void setBox(JComponent theComponent) {
      // Each set call adds another child. Calling a setter twice leaves the old box in the
      // container, though only the newest one is matched in the mouse handlers.
      add(theComponent);
   } // end setBox()


   // Return the button at the specified location (if any).
   private JComponent getSource(int x,
                                int y) {
      Rectangle bounds;
      int i;
      int n;
   
      bounds = getBounds();
      bounds.y = 0;
      bounds.x = 0;
      JComponent component;
      n = getComponentCount();
      // Since bounds was moved to the origin above, these offsets add zero and x, y stay relative
      // to the decoration.
      x = x + bounds.x;
      y = y + bounds.y;
      // Coordinates are relative to this decoration.
      for (i = 0; i < n; i++) {
         // The cast requires every child to be a JComponent, which holds as long as children are
         // only added through setBox.
         component = (JComponent)getComponent(i);
         Rectangle compBounds = component.getBounds(); 
         int xx = x - compBounds.x;
         int yy = y - compBounds.y;
         // The far edges are exclusive, matching Rectangle.contains. A miss on every box returns
         // null.
         if (xx >= 0 && xx < compBounds.width &&
             yy >= 0 && yy < compBounds.height) {
            return component;
         } // end if
      } // end for
      return null;
   } // end getSource()




   /**
    * Handles MouseEvents that occur over the boxes.
    * These events manage the resizing of the target.
    *
    * @see GraphCanvas#eventButton
    */
   class LocalMouseAdapter extends MouseAdapter implements MouseMotionListener {
   
      boolean isResizing = false;
      Cursor oldCursor;
   
   
   
      /** 
       * Respond to a Mouse Press.  Ensure the Graph has the focus.
       * If the Mouse Press is not on an enabled button, there is
       * nothing more to do.  Otherwise start resizing the target
       * in the direction of the button.
       */
      public void mousePressed(MouseEvent e) {
         GraphicObject target = getTarget();
         GraphCanvas canvas = null;
         if (target != null) {
            canvas = target.getGraphCanvas();
         } // end if
         if (canvas == null) {
            return;
         } // end if
         // Force Focus
         canvas.requestFocus();
         // Need to account for configuration
         boolean foundEvent = true;
         // A configured eventButton of MOUSE_BUTTON1 limits resizing to the first mouse button. Any
         // other value accepts every button.
         if (canvas.eventButton == GraphCanvas.MOUSE_BUTTON1) {
            foundEvent = ((e.getModifiers() & MouseEvent.BUTTON1_MASK) != 0);
         } // end if
         if (foundEvent) {
            JComponent p = getSource(e.getX(), e.getY());
            if (p == null) {
               return;
            } // end if
            if (!p.isEnabled()) {
               return;
            } // end if
            // isResizing is set before the direction is chosen. So a box whose direction is turned
            // off still makes release call endResizing, even though startResizing was never
            // called.
            isResizing = true;
            // Set the direction to go.
            if (p == northWest) {
               // A corner falls back to the single direction that is still enabled. For example,
               // with height off, the northwest box resizes from the WEST.
               if (isWidthResizingEnabled() &&
                   isHeightResizingEnabled()) {
                  target.startResizing(NORTHWEST);
               } else if (isWidthResizingEnabled()) {
                  target.startResizing(WEST);
               } else if (isHeightResizingEnabled()) {
                  target.startResizing(NORTH);
               } // end if
            } else if (p == north) {
               if (isHeightResizingEnabled()) {
                  target.startResizing(NORTH);
               } // end if
            } else if (p == northEast) {
               if (isWidthResizingEnabled() &&
                   isHeightResizingEnabled()) {
                  target.startResizing(NORTHEAST);
               } else if (isWidthResizingEnabled()) {
                  target.startResizing(EAST);
               } else if (isHeightResizingEnabled()) {
                  target.startResizing(NORTH);
               } // end if
            } else if (p == west) {
               if (isWidthResizingEnabled()) {
                  target.startResizing(WEST);
               } // end if
            } else if (p == east) {
               if (isWidthResizingEnabled()) {
                  target.startResizing(EAST);
               } // end if
            } else if (p == southWest) {
               if (isWidthResizingEnabled() &&
                   isHeightResizingEnabled()) {
                  target.startResizing(SOUTHWEST);
               } else if (isWidthResizingEnabled()) {
                  target.startResizing(WEST);
               } else if (isHeightResizingEnabled()) {
                  target.startResizing(SOUTH);
               } // end if
            } else if (p == south) {
               if (isHeightResizingEnabled()) {
                  target.startResizing(SOUTH);
               } // end if
            } else if (p == southEast) {
               if (isWidthResizingEnabled() &&
                   isHeightResizingEnabled()) {
                  target.startResizing(SOUTHEAST);
               } else if (isWidthResizingEnabled()) {
                  target.startResizing(EAST);
               } else if (isHeightResizingEnabled()) {
                  target.startResizing(SOUTH);
               } // end if
            } // end if
         } // end if
      } // end mousePressed()
   
   
   
      /** 
       * Respond to a Mouse Release.  If the object is being resized
       * (a button press previously occurred), end the resizing using the
       * current MouseEvent point location.
       */
      public void mouseReleased(MouseEvent e) {
         GraphicObject target = getTarget();
         GraphCanvas canvas = null;
         if (target != null) {
            canvas = target.getGraphCanvas();
         } // end if
         if (canvas == null) {
            return;
         } // end if
         // Need to account for configuration
         boolean foundEvent = true;
         if (canvas.eventButton == GraphCanvas.MOUSE_BUTTON1) {
            foundEvent = ((e.getModifiers() & MouseEvent.BUTTON1_MASK) != 0);
         } // end if
         // The release point is shifted from decoration coordinates into the parent's coordinates
         // by adding this decoration's location, the same as in mouseDragged.
         if (foundEvent && isResizing) {
            Point point = e.getPoint();
            Point location = getLocation();
            point.x += location.x;
            point.y += location.y;
            target.endResizing(point);
            isResizing = false;
         } // end if
      } // end mouseReleased()
   
   
   
      /**
       * Respond to a Mouse Entered.  Set the cursor only if resizing 
       * is enabled in at least one direction.  Save the current cursor
       * state in order to restore it on a Mouse Exit.  Set the cursor
       * image relative to the type of resizing enabled and location
       * of mouse entry.
       */
      public void mouseEntered(MouseEvent e) {
         // With both directions turned off, no cursor is saved, so the exit falls back to
         // oldCursor from an earlier entry, or to the default cursor.
         if (!(isWidthResizingEnabled() || isHeightResizingEnabled())) {
            return;
         } // end if
         GraphicObject target = getTarget();
         GraphCanvas canvas = null;
         if (target != null) {
            canvas = target.getGraphCanvas();
         } // end if
         if (canvas == null) {
            return;
         } // end if
         JComponent p = getSource(e.getX(), e.getY());
         // The cursor is saved before the box check, so an exit always restores what the canvas
         // showed on entry, even when no box was hit.
         oldCursor = canvas.getCursor();
         if (p == null) {
            return;
         } // end if
         if (!p.isEnabled()) {
            // Disabled boxes leave the cursor unchanged.
         } else {
            // Set the to match the direction to go.
            if (p == northWest) {
               if (isWidthResizingEnabled() &&
                   isHeightResizingEnabled()) {
                  canvas.setCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
               } else if (isWidthResizingEnabled()) {
                  canvas.setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
               } else if (isHeightResizingEnabled()) {
                  canvas.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
               } // end if
            } else if (p == north) {
               if (isHeightResizingEnabled()) {
                  canvas.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
               } else {
                  canvas.setCursor(Cursor.getDefaultCursor());
               } // end if
            } else if (p == northEast) {
               if (isWidthResizingEnabled() &&
                   isHeightResizingEnabled()) {
                  canvas.setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
               } else if (isWidthResizingEnabled()) {
                  canvas.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
               } else if (isHeightResizingEnabled()) {
                  canvas.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
               } // end if
            } else if (p == west) {
               if (isWidthResizingEnabled()) {
                  canvas.setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
               } else {
                  canvas.setCursor(Cursor.getDefaultCursor());
               } // end if
            } else if (p == east) {
               if (isWidthResizingEnabled()) {
                  canvas.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
               } else {
                  canvas.setCursor(Cursor.getDefaultCursor());
               } // end if
            } else if (p == southWest) {
               if (isWidthResizingEnabled() &&
                   isHeightResizingEnabled()) {
                  canvas.setCursor(Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
               } else if (isWidthResizingEnabled()) {
                  canvas.setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
               } else if (isHeightResizingEnabled()) {
                  canvas.setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
               } // end if
            } else if (p == south) { 
               if (isHeightResizingEnabled()) {
                  canvas.setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
               } else {
                  canvas.setCursor(Cursor.getDefaultCursor());
               } // end if
            } else if (p == southEast) {
               if (isWidthResizingEnabled() &&
                   isHeightResizingEnabled()) {
                  canvas.setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
               } else if (isWidthResizingEnabled()) {
                  canvas.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
               } else if (isHeightResizingEnabled()) {
                  canvas.setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
               } // end if
            } // end if
         } // end if
      } // end mouseEntered()
   
   
   
      /**
       * Respond to a Mouse Exit.
       */
      public void mouseExited(MouseEvent e) {
         GraphicObject target = getTarget();
         GraphCanvas canvas = null;
         if (target != null) {
            canvas = target.getGraphCanvas();
         } // end if
         if (canvas == null) {
            return;
         } // end if
         // Restore the previous cursor (hopefully saved)
         if (oldCursor != null) {
            canvas.setCursor(oldCursor);
         } else {
            canvas.setCursor(Cursor.getDefaultCursor());
         } // end if
      } // end mouseExited()
   
   
   
      /** 
       * Respond to a Mouse Drag.  Resize the object if it is being sized.
       *
       */
      public void mouseDragged(MouseEvent e) {
         GraphicObject target = getTarget();
         GraphCanvas canvas = null;
         if (target != null) {
            canvas = target.getGraphCanvas();
         } // end if
         if (canvas == null) {
            return;
         } // end if
         // Drags that did not start on an enabled box are ignored.
         if (isResizing) {
            Point point = e.getPoint();
            Point location = getLocation();
            point.x += location.x;
            point.y += location.y;
            target.continueResizing(point);
         } // end if
      } // end mouseDragged()
   
   
   
      /** 
       * Respond to a Mouse Move.  Do nothing.
       */
      public void mouseMoved(MouseEvent e) {
         // Implemented to finish the interface
      } // end mouseMoved()

   } // end LocalMouseAdapter

} // end ResizableDecoration class
