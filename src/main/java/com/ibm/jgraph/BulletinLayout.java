package com.ibm.jgraph;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;

/**
 * The layout of a <code>GraphCanvas</code>: it leaves every object where its model
 * coordinates put it. Laying out moves each graphic object, and each graphic object
 * nested in it, to the view bounds derived from its model under the current
 * transformation, and each selection decoration around the object it decorates.
 * Other components keep their bounds; one that has no size yet gets its preferred size.
 */
class BulletinLayout implements LayoutManager {

  public void addLayoutComponent(String name, Component comp) { }

  public void removeLayoutComponent(Component comp) { }

  /**
   * The preferred size spans from the origin to the farthest corner of the components.
   */
  public Dimension preferredLayoutSize(Container parent) {
    // The union starts from an empty rectangle at the origin, so the size always reaches back to
    // (0,0). For example, one 10x10 component at (50,50) gives 60x60 plus the insets.
    Rectangle r = new Rectangle(0, 0, 0, 0);
    for (int i = 0; i < parent.getComponentCount(); i++) {
      Component c = parent.getComponent(i);
      // Hidden components do not count toward the size.
      if (c.isVisible())
        r = r.union(c.getBounds());
    }
    Insets insets = parent.getInsets();
    return new Dimension(r.x + r.width + insets.left + insets.right, r.y + r.height + insets.top + insets.bottom);
  }

  public Dimension minimumLayoutSize(Container parent) {
    // No smaller size is offered, because nothing is moved to fit.
    return preferredLayoutSize(parent);
  }

  public void layoutContainer(Container parent) {
    for (int i = 0; i < parent.getComponentCount(); i++) {
      Component c = parent.getComponent(i);
      if (c instanceof GraphicObject) {
        place((GraphicObject) c);
      } else if (c instanceof SelectionDecoration) {
        // a decoration takes its bounds from the object it decorates
        c.validate();
      } else if (c.getWidth() == 0 && c.getHeight() == 0) {
        // Only a component still at 0x0 is sized. A component that already has a size keeps it,
        // and no position is ever changed here.
        Dimension d = c.getPreferredSize();
        c.setSize(d.width, d.height);
      }
    }
  }

  // The int overload is used because GraphicObject.setBounds(Rectangle) writes the model.
  private void place(GraphicObject obj) {
    Rectangle b = obj.getBounds();
    obj.superSetBounds(b.x, b.y, b.width, b.height);
    // Nested objects are placed after their parent. A hidden nested object is skipped, and so is
    // everything inside it.
    for (int i = 0; i < obj.getComponentCount(); i++) {
      if (obj.getComponent(i) instanceof GraphicObject && obj.getComponent(i).isVisible())
        place((GraphicObject) obj.getComponent(i));
    }
  }
}
