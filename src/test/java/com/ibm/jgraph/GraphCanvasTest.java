/*
 * Draws and edits graphs on a live canvas and checks the results through the canvas model and
 * through screen captures. The canvas, robot, node, link, edt and idle members come from the
 * superclass; changes are made inside edt calls, and the pixels are read with capture after idle.
 * Pixel checks count pixels that are not white inside view rectangles and do not match exact
 * colours. Further tests cover note editing, removing a node together with its links, restoring a
 * layout, clearing the selection, link ends and resize events in ScrollGraph.
 */
package com.ibm.jgraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.UIManager;

import org.junit.Test;

public class GraphCanvasTest extends GraphTestCase {
  /**
   * Every pixel whose RGB differs from this value counts as dark, so grey grid dots and coloured
   * icons count as well.
   */
  private static final int WHITE = Color.white.getRGB();

  /** The canvas as on screen, with the view coordinates of the canvas as pixel coordinates. */
  private BufferedImage capture() throws Exception {
    idle();
    Point[] origin = new Point[1];
    // The one-element array carries the screen location out of the lambda that reads it inside
    // edt.
    edt(() -> origin[0] = canvas.getLocationOnScreen());
    // The capture covers a fixed 600 by 400 area from the canvas origin, so image pixel (x, y) is
    // view point (x, y); anything beyond that area is not seen.
    return robot.createScreenCapture(new Rectangle(origin[0].x, origin[0].y, 600, 400));
  }

  /**
   * Counts the pixels of r that are not white, clipped to the image, so a rectangle partly outside
   * the capture counts only its inside part.
   */
  private int dark(BufferedImage shot, Rectangle r) {
    int count = 0;
    for (int x = Math.max(0, r.x); x < Math.min(shot.getWidth(), r.x + r.width); x++)
      for (int y = Math.max(0, r.y); y < Math.min(shot.getHeight(), r.y + r.height); y++)
        if (shot.getRGB(x, y) != WHITE)
          count++;
    return count;
  }

  @Test
  public void drawsNodesOfEachKindAndLinksWithArrowheadsOnAGridAndZooms() throws Exception {
    Icon icon = UIManager.getIcon("OptionPane.informationIcon");
    BufferedImage picture = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
    Graphics g = picture.getGraphics();
    g.setColor(Color.blue);
    g.fillRect(0, 0, 20, 20);
    NodeObject text = node("text", 20, 20);
    GraphicObject[] nodes = new GraphicObject[5];
    edt(() -> {
      nodes[0] = text;
      nodes[1] = new IconNodeObject("icon", icon);
      nodes[2] = new ImageNodeObject("image", "picture", picture);
      nodes[3] = new AlignableNodeObject("a text over several lines", new IconObject(icon), true);
      // The list node gets its position from its constructor, so it is added outside the loop that
      // places the other nodes.
      nodes[4] = new MouseTest.ListNode(380, 150, MapLinkTerminal.WEST);
      // Nodes 1 to 3 are placed 150 apart starting at x 20, that is at 20, 170 and 320, all at y
      // 150.
      for (int i = 1; i < 4; i++) {
        nodes[i].setModelLocation(new Point(20 + 150 * (i - 1), 150));
        canvas.add(nodes[i], false);
      }
      canvas.add(nodes[4], false);
    });
    LinkObject link = link(text, nodes[1]);
    edt(() -> canvas.setGridVisible(true));

    BufferedImage shot = capture();
    for (int i = 0; i < nodes.length; i++) {
      Rectangle b = nodes[i].getBounds();
      // A node passes when more than a third of its bounds is dark; for example, 100 by 40 bounds
      // need more than 1333 pixels.
      assertTrue("node " + i, dark(shot, b) > b.width * b.height / 3);
    }
    // the link is drawn from border to border, with an arrowhead at the target
    Point from = canvas.transformToView(link.getSourcePoint());
    Point to = canvas.transformToView(link.getTargetPoint());
    // The link leaves the bottom edge of its source and enters the top edge of its target, within
    // one pixel.
    assertEquals(text.getBounds().y + text.getBounds().height, from.y, 1);
    assertEquals(nodes[1].getBounds().y, to.y, 1);
    Point middle = new Point((from.x + to.x) / 2, (from.y + to.y) / 2);
    assertTrue(dark(shot, new Rectangle(middle.x - 1, middle.y - 1, 3, 3)) > 0);
    Rectangle arrow = link.getTargetDecoration().getBounds();
    // The decoration's bounds are relative to the link, so they are shifted by the link's origin
    // before being looked up in the capture.
    arrow.translate(link.getBounds().x, link.getBounds().y);
    assertTrue(dark(shot, arrow) > 10);
    // a circle end larger than the arrow is drawn whole
    LinkDecorationObject end = link.getTargetDecoration();
    edt(() -> {
      end.setType(LinkDecorationObject.CIRCLE);
      end.setDecorationSize(new Dimension(30, 30));
      // The cache is marked invalid so that the next repaint draws the new circle end.
      link.setCacheValid(false);
      canvas.repaint();
    });
    Rectangle circle = end.getBounds();
    // Bounds larger than the 30 by 30 size show that the decoration area grew to hold the whole
    // circle.
    assertTrue(circle.width > 30 && circle.height > 30);
    circle.translate(link.getBounds().x, link.getBounds().y);
    assertTrue(dark(capture(), circle) > 60);
    // grid dots in an empty part of the canvas
    Rectangle empty = new Rectangle(520, 20, 60, 60);
    assertTrue(dark(shot, empty) > 0);

    int width = text.getBounds().width;
    edt(() -> canvas.setZoomFactor(2.0));
    // Doubling the zoom doubles the node's view width, within 2 pixels of rounding.
    assertEquals(2 * width, text.getBounds().width, 2);
    Rectangle zoomed = text.getBounds();
    // The width is cut to the 600-pixel capture so that the one-third threshold is measured
    // against the part of the node that is visible.
    zoomed.width = Math.min(zoomed.width, 600 - zoomed.x);
    assertTrue(dark(capture(), zoomed) > zoomed.width * zoomed.height / 3);
  }

  @Test
  public void aNewNoteOpensForEditingAndTakesTheText() throws Exception {
    NoteObject note = new NoteObject("", new Point(40, 40), new Dimension(120, 80));
    edt(() -> canvas.add(note, false));
    idle();
    TextAreaObject area = canvas.getTextArea();
    assertTrue(area.isVisible());
    assertTrue(area.getWidth() > 0 && area.getHeight() > 0);
    // the area is painted over the note
    assertSame(area, canvas.getComponent(0));
    edt(() -> {
      area.setText("a note\nover two lines");
      // Losing focus is what commits the area's text to the note's label, as the next assertion
      // shows.
      area.dispatchEvent(new FocusEvent(area, FocusEvent.FOCUS_LOST));
    });
    assertEquals("a note\nover two lines", note.getLabel());
    assertTrue(dark(capture(), note.getBounds()) > 100);

    // a second note gets the area again
    NoteObject second = new NoteObject("", new Point(240, 40), new Dimension(120, 80));
    // The text area is reused for a second note.
    edt(() -> canvas.add(second, false));
    idle();
    TextAreaObject area2 = canvas.getTextArea();
    assertTrue(area2.isVisible());
    edt(() -> {
      area2.setText("another");
      area2.dispatchEvent(new FocusEvent(area2, FocusEvent.FOCUS_LOST));
    });
    assertEquals("another", second.getLabel());
  }

  @Test
  public void removingANodeRemovesAllItsLinks() throws Exception {
    NodeObject a = node("a", 20, 20);
    NodeObject b = node("b", 200, 20);
    NodeObject c = node("c", 20, 200);
    link(a, b);
    link(a, c);
    link(c, a);
    LinkObject kept = link(b, c);
    edt(() -> canvas.remove(a));
    // Three of the links touch a, in both directions, so only the link from b to c is left.
    assertEquals(1, canvas.getAllLinks().size());
    assertEquals(kept, canvas.getAllLinks().elementAt(0));
    assertEquals(1, b.getLinks().size());
    assertEquals(1, c.getLinks().size());
    assertFalse(canvas.contains(a));
    assertNotEquals(0, canvas.getAllNodes().size());
  }

  @Test
  public void theGraphWidthStaysTheSameWhenAskedAgainWithTheBoundsCacheOn() throws Exception {
    node("a", 20, 20);
    int[] widths = new int[2];
    edt(() -> {
      // Both widths are read in one edt call, so nothing can change the graph between the two
      // reads.
      canvas.setBoundsCacheEnabled(true);
      widths[0] = canvas.getGraphWidth();
      widths[1] = canvas.getGraphWidth();
    });
    assertEquals(widths[0], widths[1]);
  }

  @Test
  public void restoringTheOldLayoutPutsNodesBackWhenTheCanvasHoldsANote() throws Exception {
    NodeObject a = node("a", 20, 20);
    edt(() -> {
      canvas.add(new NoteObject("note", new Point(200, 20), new Dimension(80, 40)), false);
      canvas.saveOldLayout();
      a.setModelX(300);
      canvas.restoreOldLayout();
    });
    // The saved x of 20 comes back even though a note was on the canvas when the layout was saved.
    assertEquals(20, a.getModelX(), 0);
  }

  @Test
  public void selectingNoObjectsClearsTheSelection() throws Exception {
    NodeObject a = node("a", 20, 20);
    edt(() -> {
      canvas.selectObject(a);
      // Passing null to selectObjects clears the earlier selection.
      canvas.selectObjects(null);
    });
    assertFalse(a.isSelected());
  }

  @Test
  public void aLinkEndSetToNoneKeepsNoArrow() throws Exception {
    LinkObject link = link(node("a", 20, 20), node("b", 20, 200));
    LinkDecorationObject end = link.getTargetDecoration();
    edt(() -> end.setType(LinkDecorationObject.NONE));
    // with no marker the link runs up to its target point
    assertEquals(link.getTargetPoint(), end.getLinkModelEntry());
  }

  @Test
  public void aScrollGraphPassesResizesOnlyToTheCanvasItHoldsNow() throws Exception {
    edt(() -> {
      ScrollGraph scroll = new ScrollGraph(new GraphCanvas());
      // After the canvas is replaced, resize events must reach only the new canvas, never the one
      // given to the constructor.
      scroll.setGraphCanvas(new GraphCanvas());
      // the canvas put in by the constructor takes the panel for a scroll pane and fails on it
      scroll.dispatchEvent(new ComponentEvent(scroll, ComponentEvent.COMPONENT_RESIZED));
    });
  }
}
