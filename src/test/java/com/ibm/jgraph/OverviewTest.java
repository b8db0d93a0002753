/*
 * Checks the overview window of the canvas in three steps that build on each other. It paints the
 * overview into an image and counts light gray node pixels and red view-rectangle pixels. It then
 * scrolls the viewport and checks that the rectangle moved by the scroll times the overview zoom
 * factors. Next it drags the rectangle with the robot and checks that the view moved by the drag
 * divided by those factors. Closing the window at the end must clear canvas.ovCanvas and dispose
 * the window.
 */
package com.ibm.jgraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

import org.junit.Test;

public class OverviewTest extends GraphTestCase {

  @Test
  public void overviewShowsTheGraphFollowsTheViewAndMovesIt() throws Exception {
    // Nodes at x 0 to 1500 and y cycling through 0, 300 and 600 spread the graph across the
    // overview.
    for (int i = 0; i < 6; i++)
      node("node " + i, 300 * i, 300 * (i % 3));
    JFrame[] window = new JFrame[1];
    // A one-element array lets the lambda run on the event thread hand the window back.
    edt(() -> window[0] = canvas.showOverviewWindow(new Point(300, 200), "overview", frame));
    idle();
    OVCanvas ov = canvas.ovCanvas;
    JViewport viewport = ((JScrollPane) canvas.getParentGraphCanvas()).getViewport();

    BufferedImage shot = new BufferedImage(ov.getWidth(), ov.getHeight(), BufferedImage.TYPE_INT_RGB);
    edt(() -> ov.paint(shot.getGraphics()));
    int nodePixels = 0;
    int viewPixels = 0;
    for (int x = 0; x < shot.getWidth(); x++)
      for (int y = 0; y < shot.getHeight(); y++) {
        if (shot.getRGB(x, y) == Color.lightGray.getRGB())
          nodePixels++;
        if (shot.getRGB(x, y) == Color.red.getRGB())
          viewPixels++;
      }
    assertTrue(nodePixels > 50);
    assertTrue(viewPixels > 50);

    // the view rectangle follows the scrolling of the canvas
    Rectangle before = ov.getRectCordinates();
    edt(() -> viewport.setViewPosition(new Point(300, 100)));
    idle();
    Rectangle after = ov.getRectCordinates();
    // A scroll of 300 model pixels moves the rectangle by 300 times the factor, for example 30
    // pixels at a factor of 0.1, give or take 2.
    assertEquals(300 * ov.getOVZoomFactorX(), after.x - before.x, 2);
    assertEquals(100 * ov.getOVZoomFactorY(), after.y - before.y, 2);

    // dragging the rectangle moves the view
    Point origin = ov.getLocationOnScreen();
    // The centre of the scrolled rectangle in screen coordinates, so that the press lands inside
    // it.
    Point start = new Point(origin.x + after.x + after.width / 2, origin.y + after.y + after.height / 2);
    robot.mouseMove(start.x, start.y);
    idle();
    Point view = viewport.getViewPosition();
    drag(start, new Point(start.x - 20, start.y - 10));
    // The drag goes the other way: 20 overview pixels at a factor of 0.1 move the view back by 200
    // model pixels.
    assertEquals(view.x - 20 / ov.getOVZoomFactorX(), viewport.getViewPosition().x, 3);
    assertEquals(view.y - 10 / ov.getOVZoomFactorY(), viewport.getViewPosition().y, 3);

    edt(() -> window[0].dispatchEvent(new WindowEvent(window[0], WindowEvent.WINDOW_CLOSING)));
    assertNull(canvas.ovCanvas);
    assertTrue(!window[0].isDisplayable());
  }
}
