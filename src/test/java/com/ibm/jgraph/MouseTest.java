/*
 * Drives GraphCanvas with real mouse input from the Robot of GraphTestCase and checks the
 * resulting model. It covers selection and the pixels of its blue border, moving a node with a
 * rubber line drawn during the drag, and resizing by the south east handle. It covers links drawn
 * node to node and terminal to terminal at zoom 1.25, and terminal link counts as links and nodes
 * are removed. It also covers collapsing and expanding, grouping and editing a label in place.
 * Model positions reached by dragging are compared with a tolerance of 1 to 3 pixels.
 */
package com.ibm.jgraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JList;

import org.junit.Test;

public class MouseTest extends GraphTestCase {

  /**
   * A ListMapNode showing a three-row JList with its terminals on one side; list and terminalSide
   * are assigned before setup(), and the model size is then taken from the preferred size.
   */
  static class ListNode extends ListMapNode {
    ListNode(int x, int y, int side) {
      super(new Point(x, y));
      list = new JList(new String[] {"one", "two", "three"});
      terminalSide = side;
      setup();
      setModelSize(getPreferredSize());
    }
  }

  @Test
  public void selectsMovesAndResizesWithTheMouse() throws Exception {
    NodeObject b = node("B", 300, 60);
    NodeObject a = node("A", 60, 60);
    LinkObject ab = link(a, b);
    // Only a gets a BoxDecoration with 7 by 7 handles; b keeps its own decoration, whose border is
    // checked below.
    edt(() -> a.setSelectionDecoration(new BoxDecoration(new Dimension(7, 7), false)));
    idle();

    click(onScreen(b, .5, .5));
    assertTrue(b.isSelected());
    assertEquals(1, canvas.getSelectedObjects().length);
    // the selection border is drawn around b
    SelectionDecoration border = b.getSelectionDecoration();
    assertTrue(border.isVisible());
    assertTrue(border.getBounds().contains(b.getBounds()));
    Rectangle r = border.getBounds();
    r.translate(canvas.getLocationOnScreen().x, canvas.getLocationOnScreen().y);
    // A capture one pixel high along the border's top edge; every pixel across its width must be
    // blue.
    BufferedImage top = robot.createScreenCapture(new Rectangle(r.x, r.y, r.width, 1));
    for (int x = 0; x < r.width; x++)
      assertEquals(Color.blue.getRGB(), top.getRGB(x, 0));

    Point start = a.getModelLocation();
    Point from = onScreen(a, .5, .5);
    Point to = new Point(from.x + 60, from.y + 50);
    robot.mouseMove(from.x, from.y);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    // Ten steps of (6, 5) reach the (60, 50) offset of to; the button stays down so the drawing
    // during the drag can be checked.
    for (int i = 1; i <= 10; i++)
      robot.mouseMove(from.x + 6 * i, from.y + 5 * i);
    idle();
    // while dragging, a rubber line runs from the pointer to the link's end at b
    Point end = canvas.transformToView(ab.getTargetPoint());
    end.translate(canvas.getLocationOnScreen().x, canvas.getLocationOnScreen().y);
    // A point one fifth of the way from the link end back toward the pointer: with end (400, 100)
    // and to (200, 150) it is (360, 110); any non-white pixel in the 5 by 5 square around it
    // counts as the line.
    Point near = new Point(end.x - (end.x - to.x) / 5, end.y - (end.y - to.y) / 5);
    BufferedImage line = robot.createScreenCapture(new Rectangle(near.x - 2, near.y - 2, 5, 5));
    boolean drawn = false;
    for (int x = 0; x < 5; x++)
      for (int y = 0; y < 5; y++)
        drawn |= line.getRGB(x, y) != Color.white.getRGB();
    assertTrue(drawn);
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    idle();
    assertEquals(start.x + 60, a.getModelLocation().x, 2);
    assertEquals(start.y + 50, a.getModelLocation().y, 2);
    assertTrue(a.isSelected());
    assertFalse(b.isSelected());

    // the south east handle lies just outside the node; its corner goes where the pointer goes
    Dimension size = a.getModelSize();
    Point corner = onScreen(a, 1, 1);
    corner.translate(3, 3);
    // The drag starts 3 pixels past the corner, inside the handle, and the corner follows the
    // pointer, so the size grows by 40 + 3 and 30 + 3.
    drag(corner, new Point(corner.x + 40, corner.y + 30));
    assertEquals(size.width + 43, a.getModelSize().width, 2);
    assertEquals(size.height + 33, a.getModelSize().height, 2);
  }

  @Test
  public void dragsLinksFromNodeToNodeAndBetweenTerminals() throws Exception {
    // This listener makes a LinkObject only when the target is not an ObjectWithTerminals; the
    // next listener makes MapLinks. Both take their arguments as (to, from) and pass them to the
    // constructors as (from, to).
    canvas.addLinkCreateListener(new LinkCreateMonitor((to, from) ->
        (to instanceof ObjectWithTerminals) ? null : new LinkObject(from, to)));
    canvas.addLinkCreateListener(new TerminalLinkCreateMonitor((to, from) -> new MapLink(from, to)));
    NodeObject a = node("A", 40, 40);
    NodeObject b = node("B", 260, 40);
    ListNode left = new ListNode(40, 150, MapLinkTerminal.EAST);
    ListNode right = new ListNode(300, 150, MapLinkTerminal.WEST);
    edt(() -> {
      canvas.add(left, false);
      canvas.add(right, false);
      // createLink is called before each link is dragged out, here and again at 626, 649 and 660.
      canvas.createLink();
    });
    idle();
    drag(onScreen(a, .5, .5), onScreen(b, .5, .5));
    Vector links = canvas.getAllLinks();
    assertEquals(1, links.size());
    assertSame(a, ((LinkObject) links.elementAt(0)).getSourceNode());
    assertSame(b, ((LinkObject) links.elementAt(0)).getTargetNode());

    // Row 0 on the east side of left and row 2 on the west side of right.
    MapLinkTerminal out = left.getTerminalAt(0, MapLinkTerminal.EAST);
    MapLinkTerminal in = right.getTerminalAt(2, MapLinkTerminal.WEST);
    edt(() -> {
      canvas.setZoomFactor(1.25);
      canvas.createLink();
    });
    idle();
    // zoomed, the terminals stay beside their rows
    assertEquals(right.getRectangleAt(2, null, right).getCenterY(), in.getBounds().getCenterY(), 3);
    drag(onScreen(left, out), onScreen(right, in));
    links = canvas.getAllLinks();
    assertEquals(2, links.size());
    LinkObject map = (LinkObject) links.elementAt(1);
    assertSame(left, map.getSourceNode());
    assertSame(out, map.getSourceTerminal());
    assertSame(in, map.getTargetTerminal());
    // the link ends on the terminals, not on the node borders
    Point p = map.getTargetPoint();
    // The target point is in canvas model coordinates; subtracting right's model location makes it
    // relative to the node, like the terminal's model bounds.
    assertTrue(in.getModelBounds().contains(p.x - (int) right.getModelX(), p.y - (int) right.getModelY() - 1));
    // the terminals count the link: each takes one
    assertEquals(1, out.getOutLinks());
    assertEquals(1, in.getInLinks());
    // With one link out, this terminal refuses another.
    assertFalse(out.canAddOutputLink());

    // a link between two other terminals of the same nodes runs straight, not spread
    MapLinkTerminal out2 = left.getTerminalAt(1, MapLinkTerminal.EAST);
    MapLinkTerminal in2 = right.getTerminalAt(0, MapLinkTerminal.WEST);
    edt(canvas::createLink);
    drag(onScreen(left, out2), onScreen(right, in2));
    LinkObject map2 = (LinkObject) canvas.getAllLinks().elementAt(2);
    assertSame(in2, map2.getTargetTerminal());
    // The straight link has no bend points at all.
    assertEquals(0, map2.getBendPoints().size());

    // a removed link leaves its terminals, a link drawn again counts once, and a removed node
    // lowers the counts at the other end of its links
    edt(() -> canvas.remove(map));
    // Removing map frees both of its terminals.
    assertTrue(out.canAddOutputLink());
    assertTrue(in.canAddInputLink());
    edt(canvas::createLink);
    drag(onScreen(left, out), onScreen(right, in));
    // Drawn again, the link counts once, not twice.
    assertEquals(1, out.getOutLinks());
    edt(() -> canvas.remove(left));
    // Removing left also removes its links, so both terminals on right drop back to 0.
    assertEquals(0, in.getInLinks());
    assertEquals(0, in2.getInLinks());
  }

  @Test
  public void collapsingOrExpandingAMapNodeAgainKeepsItsLink() throws Exception {
    ListNode left = new ListNode(40, 150, MapLinkTerminal.EAST);
    ListNode right = new ListNode(300, 150, MapLinkTerminal.WEST);
    MapLink[] link = new MapLink[1];
    edt(() -> {
      canvas.add(left, false);
      canvas.add(right, false);
      link[0] = new MapLink(left, right);
      link[0].setSourceTerminal(left.getTerminalAt(0, MapLinkTerminal.EAST));
      link[0].setTargetTerminal(right.getTerminalAt(2, MapLinkTerminal.WEST));
      canvas.add(link[0], false);
    });
    idle();
    edt(() -> {
      // Each state is set twice in a row; the link must still hold the same terminal object for
      // row 0 afterwards.
      left.setState(MapNode.COLLAPSED);
      left.setState(MapNode.COLLAPSED);
      left.setState(MapNode.EXPANDED);
      left.setState(MapNode.EXPANDED);
    });
    assertSame(left.getTerminalAt(0, MapLinkTerminal.EAST), link[0].getSourceTerminal());
  }

  @Test
  public void groupsNodesWhileThePointerRestsOnThem() throws Exception {
    NodeObject a = node("A", 60, 60);
    NodeObject b = node("B", 200, 60);
    Point over = onScreen(a, .5, .5);
    // The pointer rests over a while the group is formed.
    robot.mouseMove(over.x, over.y);
    idle();
    CompositeObject[] group = new CompositeObject[1];
    edt(() -> group[0] = canvas.groupObjects(new Object[] {a, b}));
    idle();
    assertSame(group[0], a.getParent());
    assertSame(group[0], b.getParent());
    assertTrue(group[0].isSelected());
    // The group's model x matches that of a, its leftmost member, at 60.
    assertEquals(60, group[0].getModelX(), 1);
  }

  private Point onScreen(GraphicObject node, GraphicObject part) throws Exception {
    Point[] p = new Point[1];
    edt(() -> {
      Rectangle n = node.getBounds();
      Rectangle b = part.getBounds();
      Point c = canvas.getLocationOnScreen();
      // part's bounds are relative to node, so both origins are added, plus half the part's size
      // for its centre: node at (40, 40) and box (10, 5, 8, 8) give canvas point (54, 49).
      p[0] = new Point(c.x + n.x + b.x + b.width / 2, c.y + n.y + b.y + b.height / 2);
    });
    return p[0];
  }

  @Test
  public void collapsesAndExpandsChildrenAndEditsALabelInPlace() throws Exception {
    // The child box is drawn only while this static switch is on; GraphTestCase turns it off after
    // each test.
    NodeObject.enableExpandBox(true);
    NodeObject root = node("root", 40, 40);
    NodeObject child = node("child", 40, 200);
    NodeObject grandchild = node("grandchild", 40, 300);
    link(root, child);
    link(child, grandchild);
    edt(canvas::layoutGraph);
    idle();
    // Height after layout, compared once the child is shown again.
    int height = child.getBounds().height;

    click(onScreen(root, root.getChildBox()));
    assertFalse(child.isVisible());
    assertFalse(grandchild.isVisible());
    // The pauses keep successive clicks on the same spot apart in time.
    Thread.sleep(700);
    click(onScreen(root, root.getChildBox()));
    assertTrue(child.isVisible());
    // the child comes back whole, with its own box to show the grandchild again
    assertEquals(height, child.getBounds().height);
    assertFalse(grandchild.isVisible());
    Thread.sleep(700);
    click(onScreen(child, child.getChildBox()));
    assertTrue(grandchild.isVisible());

    Thread.sleep(700);
    click(onScreen(child, .5, .5));
    assertTrue(child.isSelected());
    Thread.sleep(700);
    // Clicking the already selected child, then waiting 800 ms, leaves canvas.textField set for
    // editing in place.
    click(onScreen(child, .5, .5));
    Thread.sleep(800);
    idle();
    TextFieldObject field = canvas.textField;
    assertNotNull(field);
    edt(() -> {
      field.setText("renamed");
      // The Enter key press sent straight to the field commits its text as the child's label.
      field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
          KeyEvent.VK_ENTER, '\n'));
    });
    assertEquals("renamed", child.getLabel());
  }
}
