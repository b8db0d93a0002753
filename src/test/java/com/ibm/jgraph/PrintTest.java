/*
 * Checks print preview and printing. The first test opens the print dialog, captures its preview
 * canvas from the screen and looks for light gray node pixels. It then checks that preview and
 * print state are off again, the zoom is 1 and the node bounds are unchanged. The second test
 * prints to a 300 by 200 image through a fake PrintJob, using the call order of a single
 * whole-canvas page. It then checks that nodes appear in opposite corners and that the canvas
 * state is restored.
 */
package com.ibm.jgraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.PrintJob;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JDialog;

import org.junit.Test;

public class PrintTest extends GraphTestCase {

  /**
   * Counts pixels of exactly that colour; the rectangle must lie inside the image, because getRGB
   * throws for points outside it.
   */
  private int count(BufferedImage image, Rectangle r, Color color) {
    int n = 0;
    for (int x = r.x; x < r.x + r.width; x++)
      for (int y = r.y; y < r.y + r.height; y++)
        if (image.getRGB(x, y) == color.getRGB())
          n++;
    return n;
  }

  @Test
  public void previewShowsTheGraphAndLeavesTheCanvasAsItWas() throws Exception {
    NodeObject a = node("a", 0, 0);
    NodeObject b = node("b", 400, 300);
    link(a, b);
    Rectangle bounds = a.getBounds();
    JDialog[] dialog = new JDialog[1];
    edt(() -> dialog[0] = canvas.showPrintDialog(frame, "model", "file"));
    idle();
    PreviewCanvas preview = ((PrintDialog) dialog[0]).oPreviewCanvas;
    Point p = preview.getLocationOnScreen();
    BufferedImage shot = robot.createScreenCapture(new Rectangle(p, preview.getSize()));
    assertTrue(count(shot, new Rectangle(shot.getWidth(), shot.getHeight()), Color.lightGray) > 100);

    assertFalse(canvas.isPreviewOn());
    assertFalse(canvas.isPrintOn());
    assertEquals(1.0, canvas.getZoomFactorX(), 0);
    assertEquals(bounds, a.getBounds());
  }

  @Test
  public void printsTheGraphScaledToAPage() throws Exception {
    NodeObject a = node("a", 0, 0);
    NodeObject b = node("b", 900, 600);
    link(a, b);
    Rectangle bounds = a.getBounds();
    BufferedImage page = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
    // Each getGraphics call clears the page to white, so every counted pixel comes from this print
    // run.
    PrintJob job = new PrintJob() {
      public Graphics getGraphics() {
        Graphics g = page.getGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 300, 200);
        return g;
      }
      public Dimension getPageDimension() {
        return new Dimension(300, 200);
      }
      public int getPageResolution() {
        return 72;
      }
      public boolean lastPageFirst() {
        return false;
      }
      public void end() { }
    };
    // as PrintDialog does for a single page of the whole canvas
    edt(() -> {
      canvas.setPrintState(true);
      Graphics g = job.getGraphics();
      // The zoom factor is taken from the page the job reports, 300 by 200 at 72 dots per inch.
      canvas.setPrintZoomFactor(job);
      canvas.setPrintPosition(PrintDialog.SPENTIRECANVAS, 1, 1);
      canvas.print(g);
      g.dispose();
      job.end();
      canvas.setPrintState(false);
    });
    // both nodes are on the page, a at the upper left and b at the lower right
    assertTrue(count(page, new Rectangle(0, 0, 30, 30), Color.lightGray) > 20);
    assertTrue(count(page, new Rectangle(270, 170, 30, 30), Color.lightGray) > 20);
    assertEquals(1.0, canvas.getZoomFactorX(), 0);
    assertTrue(canvas.isMainPaint);
    assertEquals(bounds, a.getBounds());
  }
}
