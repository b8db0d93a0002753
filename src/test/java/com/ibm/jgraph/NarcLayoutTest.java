package com.ibm.jgraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.util.Vector;

import org.junit.Test;

public class NarcLayoutTest extends GraphTestCase {

  private double centerX(GraphicObject o) {
    return o.getModelCenterX();
  }

  /**
   * The bottom edge in model coordinates.
   */
  private double bottom(GraphicObject o) {
    return o.getModelY() + o.getModelHeight();
  }

  @Test
  public void laysATreeOutInLevelsWithParentsOverTheirChildren() throws Exception {
    NodeObject root = node("root", 0, 0);
    NodeObject a = node("a child", 0, 0);
    NodeObject b = node("another child", 0, 0);
    NodeObject c = node("grandchild", 0, 0);
    link(root, a);
    link(root, b);
    link(a, c);
    link(c, root); // a cycle does not stop the layout
    // A self link, which the layout must also route.
    LinkObject loop = link(c, c);
    edt(canvas::layoutGraph);
    // a self link loops out of the right of its node where the layout put it
    assertTrue(((Point) loop.getBendPoints().elementAt(1)).x > c.getModelX() + c.getModelWidth());

    assertEquals(a.getModelY(), b.getModelY(), 0.5);
    // The -1 allows for rounding of model positions; the same applies to the gap checks below.
    assertTrue(a.getModelY() >= bottom(root) + canvas.getVgap() - 1);
    assertTrue(c.getModelY() >= bottom(a) + canvas.getVgap() - 1);
    GraphicObject left = a.getModelX() < b.getModelX() ? a : b;
    GraphicObject right = (left == a) ? b : a;
    assertTrue(right.getModelX() >= left.getModelX() + left.getModelWidth() + canvas.getHgap() - 1);
    // root is centered over its two children, and c stays under its only parent a.
    assertEquals((centerX(a) + centerX(b)) / 2, centerX(root), 1.5);
    assertEquals(centerX(a), centerX(c), 1.5);

    edt(() -> {
      // Left to right, levels run along x, so a level lies to the right of its parent instead of
      // below it.
      canvas.setGraphOrientation(GraphCanvas.LEFT_TO_RIGHT);
      canvas.layoutGraph();
    });
    // across the levels the gap is the vertical gap of the orientation
    assertTrue(a.getModelX() >= root.getModelX() + root.getModelWidth() + canvas.getVgap() - 1);
    assertEquals(a.getModelCenterX(), b.getModelCenterX(), 1);
  }

  @Test
  public void narcLinksPutNodesBelowAllParentsAndRouteLongLinks() throws Exception {
    NodeObject root = node("root", 0, 0);
    NodeObject a = node("a", 0, 0);
    NodeObject b = node("b", 0, 0);
    link(root, a);
    link(a, b);
    LinkObject longLink = link(root, b);

    edt(canvas::layoutGraph);
    // as a tree, b is a child of root beside a, and the link from a runs within the level
    assertEquals(a.getModelY(), b.getModelY(), 0.5);
    // As a tree, the long link is routed without bends.
    assertEquals(0, longLink.getBendPoints().size());

    edt(() -> {
      // With narc links on, b must sit below every parent. root to b then crosses a's level with
      // one bend beside a, at least one gap clear of it.
      canvas.setNarcLinksEnabled(true);
      canvas.layoutGraph();
    });
    assertTrue(b.getModelY() >= bottom(a) + canvas.getVgap() - 1);
    Vector bends = longLink.getBendPoints();
    assertEquals(1, bends.size());
    Point bend = (Point) bends.elementAt(0);
    assertEquals(a.getModelCenterY(), bend.y, 1);
    assertTrue(bend.x >= a.getModelX() + a.getModelWidth() + canvas.getHgap() - 1
        || bend.x <= a.getModelX() - canvas.getHgap() + 1);
    // the segments of the layout are gone again
    assertEquals(2, a.getLinks().size());
  }
}
