package com.ibm.jgraph;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;

/**
 * A decoration to provide resizing of the target graph
 * and represent directional (enabled/disabled) boxes.  Extends
 * ResizableDecoration and provides Disabled (lightgray) and
 * enabled (yellow) directional boxes which can have a border
 * color.
 *
 * @see ResizableDecoration
 * @see GraphicObject
 * @see GraphCanvas
 */
public class ResizeOnlyDecoration extends ResizableDecoration {

   private Color fillColor = Color.yellow;
   private Color borderColor = Color.black;
   private Color disabledColor = Color.lightGray;

   private Dimension outsideSize = new Dimension(0, 0);



   /**
    * Constructs a ResizeOnlyDecoration with EmptyBox directional
    * boxes attached.
    */
   public ResizeOnlyDecoration(Dimension ovalSize) {
      super();
      // The insets equal the box size on every side, so the outline drawn by the parent sits just
      // inside the row of boxes.
      setSelectionInsets(new Insets(ovalSize.height, ovalSize.width,
                              ovalSize.height, ovalSize.width));
      // Northwest corner (enabled/disabled)
      EmptyBox p = new EmptyBox(ovalSize);
      p.setEnabled(false);
      setNorthWestBox(p);
      // Northeast corner (enabled/disabled)
      p = new EmptyBox(ovalSize);
      p.setEnabled(false);
      setNorthEastBox(p);
      // Southwest corner (enabled/disabled)
      p = new EmptyBox(ovalSize);
      p.setEnabled(false);
      setSouthWestBox(p);
      // Southeast corner (enabled/disabled)
      p = new EmptyBox(ovalSize);
      p.setEnabled(true);
      setSouthEastBox(p);
      // Top (enabled/disabled)
      p = new EmptyBox(ovalSize);
      p.setEnabled(false);
      setNorthBox(p);
      // Bottom (enabled/disabled)
      p = new EmptyBox(ovalSize);
      p.setEnabled(true);
      setSouthBox(p);
      // Left (enabled/disabled)
      p = new EmptyBox(ovalSize);
      p.setEnabled(false);
      setWestBox(p);
      // Right (enabled/disabled)
      p = new EmptyBox(ovalSize);
      p.setEnabled(true);
      setEastBox(p);
   } // end ResizeOnlyDecoration constructor


   
   /**
    * Sets the fill Color of the enabled resize boxes.
    */
   public void setFillColor(Color fillColor) {
      this.fillColor = fillColor;
   } // end setFillColor()



   /**
    * Retrieves the fill Color of the enabled resize boxes.
    */
   public Color getFillColor(Color color) {
      return fillColor;
   } // end getFillColor()



   /**
    * Sets the border Color of the handles.
    */
   public void setBorderColor(Color borderColor) {
      this.borderColor = borderColor;
   } // end setBorderColor()



   /**
    * Retrieves the border Color of the handles.
    */
   public Color getBorderColor(Color color) {
      return borderColor;
   } // end getBorderColor()



   /**
    * Sets the Color of a disabled resize.
    */
   public void setDisabledBoxColor(Color disabledColor) {
      this.disabledColor = disabledColor;
   } // end setDisabledBoxColor()



   /**
    * Retrieves the Color of a disabled resize.
    */
   public Color getDisabledBoxColor(Color color) {
      return disabledColor;
   } // end getDisabledBoxColor




   /**
    * A JComponent to represent directional boxes on an object.
    */
   class EmptyBox extends JComponent {

       private Dimension minSize;
    
       private boolean isEnabled = true;
    


       /**
        * Constructs an EmptyBox JComponent with size equal to the
        * input Dimension parameter.
        */
       public EmptyBox(Dimension size) {
          super();
          // The same Dimension is used as the preferred, minimum and current size, so validate()
          // scales from this size.
          this.minSize = size;
          setPreferredSize(size);
          setMinimumSize(size);
          setSize(size);
       } // end EmptyBox constructor



       /**
        * Overrides to paint a bordered rectangle with the specified colors.
        */
       public void paintComponent(Graphics g) {
          Dimension size = getSize();
          // Start interior at 1,1 to level borders
          if (isEnabled()) {
             g.setColor(fillColor);
          } else {
             g.setColor(disabledColor);
          } // end if-else
          g.fillRect(1, 1, size.width - 2, size.height - 2);
          if (isEnabled()) {
             g.setColor(borderColor);
          } else {
             // A disabled box draws its border in the same color as its fill, so it shows no
             // outline.
             g.setColor(disabledColor);
          } // end if-else
          g.drawRect(0, 0, size.width - 1, size.height - 1);
       } // end paintComponent()
 
   } // end EmptyBox class

} // end ResizeOnlyDecoration class
