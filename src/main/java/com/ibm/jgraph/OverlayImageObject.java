/*
 * Draws an image that is rebuilt when its content changes. Before each draw, while still valid, it
 * compares the subclass's generated key with the current imageKey. On a change it registers
 * createImage's result with the shared ImageManager under the new key, then switches to that key.
 * freeResources stops this check, so later draws reuse the last key.
 */
package com.ibm.jgraph;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

public abstract class OverlayImageObject extends ImageObject {

  protected boolean valid = true;

  public OverlayImageObject(String key, Image image) {
    super(key, image);
  }

  public abstract StringBuffer generateKey();

  public abstract Image createImage();

  public void freeResources() {
    valid = false;
  }

  protected void validateImage() {
    String newKey = generateKey().toString();
    if (!imageKey.equals(newKey)) {
      ImageManager manager = ImageManager.instance();
      // createImage is called only when the shared manager lacks the key, so objects producing
      // equal keys share one image.
      if (!manager.containsModelImage(newKey))
        manager.addModelImage(newKey, createImage());
      imageKey = newKey;
    }
  }

  public void drawMe(Graphics g) {
    if (valid)
      validateImage();
    super.drawMe(g);
  }

  protected Image buildImageOf(ImageIcon ii) {
    BufferedImage bi =
      new BufferedImage(ii.getIconWidth(), ii.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
    if (bi != null) {
      Graphics g = bi.getGraphics();
      g.setColor(Color.white);
      // The white fill goes down first, so transparent parts of the icon come out white.
      g.fillRect(0, 0, ii.getIconWidth(), ii.getIconHeight());
      g.drawImage(ii.getImage(), 0, 0, null);
    }

    return bi;
  }

}
