/*
 * Shows an image registered in the shared ImageManager under imageKey. It is sized to the source
 * image's pixels and draws the copy scaled for the current canvas.
 */
package com.ibm.jgraph;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;

public class ImageObject extends GraphicObject
{
  protected Object imageKey;
  private boolean isSet = false;

  public ImageObject(Object imageKey, Image image)
  {
    this(imageKey, image, null);
  }

  public ImageObject(Object imageKey, Image image, Point p)
  {
    super("", p, null);
    this.imageKey = imageKey;
    
    // If the key is already registered, the stored image is kept and sets the size, not the image
    // passed in.
    ImageManager.instance().addModelImage(imageKey, image);
    ImageManager.waitForImage(this, image);
    Image modelImage = ImageManager.instance().getModelImage(imageKey);
    if (modelImage != null) {
      super.setModelSize(new Dimension(modelImage.getWidth(this),
				       modelImage.getHeight(this)));
    }
    
    // From here on the size setters do nothing, so the size stays that of the image; calls made
    // during construction still apply.
    isSet = true;
  }
  
  public Image getImage()
  {
    return ImageManager.instance().getModelImage(imageKey);
  }
  
  public void setModelWidth(double _width) { if (!isSet) { super.setModelWidth(_width); } }
  
  public void setModelHeight(double _height) { if (!isSet) { super.setModelHeight(_height); } }

  public void setModelSize(Dimension _size) { if (!isSet) { super.setModelSize(_size); } }

  public void setSize(Dimension _size) { if (!isSet) { super.setSize(_size); } }
  
  public void drawMe(Graphics g)
  {
    GraphCanvas view = getGraphCanvas();
    if (view != null) {
      Image image = ImageManager.instance().getImage(view, imageKey);
      // Nothing is drawn when the manager returns no image for this view.
      if (image != null) {
        Insets paddings = getPaddings();
        g.drawImage(image, paddings.left, paddings.top, this);
      }
    }
  }
}
