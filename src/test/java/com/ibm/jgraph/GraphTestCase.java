/*
 * Base for Swing tests: before each test a 640 by 480 frame at the screen origin shows a
 * GraphCanvas inside a JScrollGraph with five monitor listeners, and after each test every window
 * is disposed and the static expand box is switched off again. Helpers run code on the event
 * dispatch thread through edt, add nodes and links there, turn fractions of an object's view
 * bounds into screen points, and click or drag with a Robot, calling idle after each gesture so
 * assertions see the finished event handling.
 */
package com.ibm.jgraph;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;

/**
 * A canvas in a scroll pane in a frame on the display, with the stock monitors, driven
 * by a Robot.
 */
public abstract class GraphTestCase {
  protected JFrame frame;
  protected GraphCanvas canvas;
  protected Robot robot;

  /**
   * Unlike Runnable, run may throw checked exceptions, which edt passes back to the test thread.
   */
  interface Task {
    void run() throws Exception;
  }

  @Before
  public void openFrame() throws Exception {
    robot = new Robot();
    // Pauses 10 ms after each Robot event.
    robot.setAutoDelay(10);
    edt(() -> {
      frame = new JFrame("test");
      canvas = new GraphCanvas();
      frame.getContentPane().add(new JScrollGraph(canvas));
      frame.setBounds(0, 0, 640, 480);
      frame.setVisible(true);
      canvas.addSelectListener(new SelectMonitor());
      canvas.addMoveListener(new MoveMonitor());
      canvas.addExpandListener(new ExpandMonitor());
      canvas.addTextFieldListener(new TextFieldMonitor());
      canvas.addGraphicObjectListener(new GraphicObjectMonitor());
    });
    idle();
  }

  @After
  public void closeWindows() throws Exception {
    // enableExpandBox is static, so a test that turns it on would otherwise leave it on for the
    // following tests.
    NodeObject.enableExpandBox(false);
    edt(() -> {
      for (Window w : Window.getWindows())
        w.dispose();
    });
  }

  protected void edt(Task task) throws Exception {
    // invokeAndWait runs the task on the event dispatch thread, so an exception is carried out in
    // this one-element array and rethrown on the test thread.
    Exception[] failure = new Exception[1];
    SwingUtilities.invokeAndWait(() -> {
      try {
        task.run();
      } catch (Exception e) {
        failure[0] = e;
      }
    });
    if (failure[0] != null)
      throw failure[0];
  }

  protected void idle() throws Exception {
    robot.waitForIdle();
    // The empty task returns only after the events queued before it are handled; the second wait
    // covers whatever that work queued in turn.
    edt(() -> { });
    robot.waitForIdle();
  }

  protected NodeObject node(String label, int x, int y) throws Exception {
    NodeObject[] node = new NodeObject[1];
    edt(() -> {
      node[0] = new NodeObject(label);
      node[0].setModelLocation(new Point(x, y));
      canvas.add(node[0], false);
    });
    return node[0];
  }

  protected LinkObject link(GraphicObject from, GraphicObject to) throws Exception {
    LinkObject[] link = new LinkObject[1];
    edt(() -> canvas.add(link[0] = new LinkObject(from, to), false));
    return link[0];
  }

  /** The screen point at the given fraction of the object's view bounds. */
  protected Point onScreen(GraphicObject obj, double fx, double fy) throws Exception {
    Point[] p = new Point[1];
    edt(() -> {
      Rectangle b = obj.getBounds();
      Point c = canvas.getLocationOnScreen();
      // Bounds are in view coordinates relative to the canvas; with the canvas at screen (100,
      // 50), bounds (60, 60, 40, 20) and fx = fy = .5 the point is (180, 120).
      p[0] = new Point(c.x + b.x + (int) (b.width * fx), c.y + b.y + (int) (b.height * fy));
    });
    return p[0];
  }

  protected void click(Point p) throws Exception {
    robot.mouseMove(p.x, p.y);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    idle();
  }

  protected void drag(Point from, Point to) throws Exception {
    robot.mouseMove(from.x, from.y);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    // Ten steps, each computed from the start so rounding does not add up: from (0, 0) to (50, 30)
    // step 1 is (5, 3).
    for (int i = 1; i <= 10; i++)
      robot.mouseMove(from.x + (to.x - from.x) * i / 10, from.y + (to.y - from.y) * i / 10);
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    idle();
  }
}
