/*
 * Keeps one table of source images by key and, for each GraphCanvas, a table of copies scaled to
 * that canvas's zoom. Scaled copies are made on first request and rebuilt by changeImages. All
 * access goes through the single instance from instance(), which also serves as the image observer
 * and the MediaTracker component. Replacing a source image drops its scaled copies from every
 * canvas, and removing the last canvas table clears the source images too.
 */
package com.ibm.jgraph;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JComponent;

public class ImageManager extends JComponent {
  private Hashtable imageTable = new Hashtable(10, .5f);
  private Hashtable viewImageTable = new Hashtable(10, .5f);

  public static ImageManager instance() {
	if (imageManager == null) {
	  imageManager = new ImageManager();
	}
	return imageManager;
  }

  /**
   * Blocks until the image has loaded; any exception is printed and not rethrown.
   */
  public static void waitForImage(Component component, Image image) {
	MediaTracker mediaTracker = new MediaTracker(component);
	try {
	  mediaTracker.addImage(image, 0);
	  mediaTracker.waitForID(0);
	}
	catch (Exception exception) {
	  exception.printStackTrace();
	}
  }

  /**
   * Stores the image for key, replacing any image already stored for it.
   *
   * @param key java.lang.Object
   * @param image java.awt.Image
   */
  public void replaceModelImage(Object key, Image image) {
	// Replaces any existing entry; scaled copies of the old image are dropped from each canvas.
	imageTable.put(key, image);
	Enumeration viewTables = viewImageTable.elements();
	while (viewTables.hasMoreElements()) {
	  ((Hashtable) viewTables.nextElement()).remove(key);
	}
  }

  public boolean containsModelImage(Object key) {
	return imageTable.containsKey(key);
  }

  /**
   * The first image stored under a key wins, and later adds for that key are ignored.
   */
  public void addModelImage(Object key, Image image) {
	if (!imageTable.containsKey(key)) {
	  imageTable.put(key, image);
	}
  }

  public Image getModelImage(Object key) {
	if (imageTable.containsKey(key)) {
	  return (Image) imageTable.get(key);
	}
	else {
	  return null;
	}
  }

  /**
   * Once no canvas has a table left, the source images are cleared too, so keys must be added
   * again before use.
   */
  public void removeViewImage(Object key) {
	viewImageTable.remove(key);
	if (viewImageTable.isEmpty()) {
	  imageTable.clear();
	}
  }

  public Image getImage(GraphCanvas view, Object key) {
	// Returns null when the view is null or its localCount is zero.
	if ((view == null) || (view.localCount == 0)) {
	  return null;
	}

	Hashtable table = (Hashtable) viewImageTable.get(view);
	if (table == null) {
	  table = new Hashtable(10, .5f);
	  viewImageTable.put(view, table);
	}

	Image image = (Image) table.get(key);
	// A missing scaled copy is made on demand and cached for this view.
	if (image == null) {
	  image = updateViewTable(view, table, key);
	}

	return image;
  }

  /**
   * Empties the view's table and rescales every source image at the view's current zoom.
   */
  void changeImages(GraphCanvas view) {
	if (view == null) {
	  return;
	}

	Hashtable table = (Hashtable) viewImageTable.get(view);
	if (table == null) {
	  table = new Hashtable(10, .5f);
	  viewImageTable.put(view, table);
	}
	else {
	  // clear the view's image table
	  Enumeration keys = table.keys();
	  while (keys.hasMoreElements()) {
		table.remove(keys.nextElement());
	  }
	}

	Enumeration modelKeys = imageTable.keys();
	while (modelKeys.hasMoreElements()) {
	  updateViewTable(view, table, modelKeys.nextElement());
	}
  }

  private ImageManager() {
	// Singleton, use instance()
  }

  private Image updateViewTable(GraphCanvas view, Hashtable table, Object key) {
	Image image = getModelImage(key);
	if (image != null) {
	  int width = image.getWidth(this);
	  int height = image.getHeight(this);
	  double zoomFactorX = view.getZoomFactorX();
	  double zoomFactorY = view.getZoomFactorY();
	  // Rounds size times zoom and keeps at least 1 pixel: 100x40 at zoom 0.25 gives 25x10, and at
	  // zoom 0.004 both sides round to 0 and become 1.
	  int scaledWidth = (int) Math.round((double) width * zoomFactorX);
	  int scaledHeight = (int) Math.round((double) height * zoomFactorY);
	  if (scaledWidth <= 0) {
		scaledWidth = 1;
	  }
	  if (scaledHeight <= 0) {
		scaledHeight = 1;
	  }
	  Image scaledImage = image.getScaledInstance(scaledWidth, scaledHeight,
		  java.awt.Image.SCALE_DEFAULT);
	  // Waits for the scaled image so it has loaded before it is cached and drawn.
	  waitForImage(this, scaledImage);
	  table.put(key, scaledImage);

	  return scaledImage;
	}
	else {
	  return null;
	}
  }

  private static ImageManager imageManager;
}
