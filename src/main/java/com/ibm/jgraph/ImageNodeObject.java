/*
 * A node whose icon part is an ImageObject; the constructors that take a key and an image build
 * one, expandBox defaults to false, and the getters cast the inherited icon object back to
 * ImageObject.
 */
package com.ibm.jgraph;

import java.awt.Image;

public class ImageNodeObject extends AlignableNodeObject
{
  public ImageNodeObject(String label, Object imageKey, Image image)
  {
    this(label, new ImageObject(imageKey, image), false);
  }
  
  public ImageNodeObject(String label, Object imageKey, Image image, boolean expandBox)
  {
    this(label, new ImageObject(imageKey, image), expandBox);
  }
  
  public ImageNodeObject(String label, ImageObject iconObj)
  {
    this(label, iconObj, false);  
  }
  
  public ImageNodeObject(String label, ImageObject iconObj, boolean expandBox)
  {
    super(label, iconObj, expandBox);  
  }

  public Image getImage()
  {
    return ((ImageObject)getIconObject()).getImage();
  }
  
  public ImageObject getImageObject()
  {
    return (ImageObject)getIconObject();  
  }
}
