/*
 * A node that pairs a label with an IconObject and lays both out whenever the cache is invalid or
 * the zoom changes. updateCache reads the icon and label pixel sizes, starts from the current
 * model size minus insets and expand-box heights, and grows that area to fit the pair. It then
 * places each part by iconLocation and alignment, adds the insets and expand boxes back, and
 * stores the result as the model size. The icon accessors cast the inherited icon object to
 * IconObject, which the constructor supplies.
 */
package com.ibm.jgraph;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;

import javax.swing.Icon;

public class IconNodeObject extends AlignableNodeObject {
    public IconNodeObject(String _label, Icon _icon) {
	super(_label, new IconObject(_icon));
    }

    /**
     * Forwards to the IconObject, which hides the icon below this zoom.
     */
    public void setMinZoom(double _zoom) {
	    ((IconObject)getIconObject()).setMinZoom(_zoom);
    }

    public double getMinZoom() {
	    return ((IconObject)getIconObject()).getMinZoom();
    }

    public void setIcon(Icon _icon) {
	((IconObject)getIconObject()).setIcon(_icon);
    }

    public Icon getIcon() {
	return ((IconObject)getIconObject()).getIcon();
    }

  protected void updateCache() {
      // isReturn is set while this method writes the model size, so a call reached from those
      // writes returns at once instead of laying out again.
      if (isReturn) { return; }

      GraphCanvas canvas = getGraphCanvas();
      if (canvas == null) { return; }

      // A zoom change of less than 0.001 on both axes keeps the cached layout when the cache is
      // valid.
      double currentZoomX = canvas.getZoomFactorX();
      double currentZoomY = canvas.getZoomFactorY();

      // Check whether it is invalid
      if ((!isCacheValid()) ||
	  ((Math.abs(currentZoomX - lastZoomX) >= 0.001) ||
	  (Math.abs(currentZoomY - lastZoomY) >= 0.001))) {
	  // Do nothing

      }
      else {  // Just keep the current info and return
	      return;
      }

      setCacheValid(true);
      lastZoomX = currentZoomX;
      lastZoomY = currentZoomY;

      int iconWidth = iconObj.getWidth();
      int iconHeight = iconObj.getHeight();
      int labelWidth = labelObj.getWidth();
      int labelHeight = labelObj.getHeight();
      // The sizes below are view pixels, the model size times zoom: model 50x20 at zoom 2.0 gives
      // 100x40.
      int minWidth = (int)(getModelWidth() * currentZoomX);
      int minHeight = (int)(getModelHeight() * currentZoomY);

      // First check the size and see if it should be expnaded
      if (isExpandBox) { // need to add expand bars
	  // The expand boxes sit above and below the content, so their heights come out of the content
	  // area.
	  minHeight -= (parentBox.getHeight() + childBox.getHeight());
      }

      // Adjust the size here
      Insets paddings = getContainerInsets();
      int left = paddings.left;
      int right = paddings.right;
      int top = paddings.top;
      int bottom = paddings.bottom;
      // Removing the insets leaves minWidth and minHeight describing only the content area.
      minWidth -= (left + right);
      minHeight -= (top + bottom);

      // Set icon and labels
      if (iconLocation == IconLabel.ICON_TOP || iconLocation == IconLabel.ICON_BOTTOM) {
	      minWidth = Math.max(minWidth, labelWidth);  // Set the width from label
      	      minWidth = Math.max(minWidth, iconWidth);  // set the width from the icon
	      minHeight = Math.max(minHeight, labelHeight + iconHeight);

      }
      else if (iconLocation == IconLabel.ICON_LEFT || iconLocation == IconLabel.ICON_RIGHT) {
	      minWidth = Math.max(minWidth, labelWidth + iconWidth);
      	      minHeight = Math.max(minHeight, labelHeight);
	      minHeight = Math.max(minHeight, iconHeight);
      }
      else {                   // any other icon location
              minWidth = Math.max(minWidth, labelWidth + iconWidth);
      	      minHeight = Math.max(minHeight, labelHeight + iconHeight);
      }

      int iX = 0;
      int iY = 0;
      int lX = 0;
      int lY = 0;
      // label is inherited; when it is null, only the icon is placed, against the edge named by
      // iconLocation and centered on the other axis.
      if (label == null) {
	if (iconLocation == IconLabel.ICON_TOP) {
	    iX = (minWidth - iconWidth) / 2;
	    iY = 0;
	}
	else if (iconLocation == IconLabel.ICON_BOTTOM) {
	    iX = (minWidth - iconWidth) / 2;
	    iY = minHeight - iconHeight;
	}
	else if (iconLocation == IconLabel.ICON_RIGHT) {
	    iX = minWidth - iconWidth;
	    iY = (minHeight - iconHeight) / 2;
	}
	else if (iconLocation == IconLabel.ICON_LEFT) {
	    iX = 0;
	    iY = (minHeight - iconHeight) / 2;
	}
	else {  // center it
	    iX = (minWidth - iconWidth) / 2;
	    iY = (minHeight - iconHeight) / 2;
	}

      }
      else if (((IconObject)iconObj).getIcon() == null) {
	      // Icon not set, place the label according to the alignment
	      if (alignment == TOP) {
		      // X = center, Y = up
		      lX = (minWidth - labelWidth) / 2;
		      lY = 0;
	      }
	      else if (alignment == BOTTOM) {
		      // X = center, Y = down
		      lX = (minWidth - labelWidth) / 2;
		      lY = minHeight - labelHeight;
	      }
	      else if (alignment == IconLabel.RIGHT) {
		      // Y = center, X = right
		      lX = minWidth - labelWidth;
		      lY = (minHeight - labelHeight) / 2;
	      }
	      else if (alignment == IconLabel.LEFT) {
		      // Y = center, X = left
		      lX = 0;
		      lY = (minHeight - labelHeight) / 2;
	      }
	      else {  // center it
		      lX = (minWidth - labelWidth) / 2;
		      lY = (minHeight - labelHeight) / 2;
	      }
      }
      else {  // both are set
	  // With both parts present, the vertical offsets come first: stacked layouts center the pair
	  // as one block, and otherwise each part is centered and the shorter one shifts unless
	  // alignment is CENTER. A 16-high icon and a 12-high label in a 16-high area give iY 0 and lY
	  // 2; TOP moves lY to 0 and bottom alignment moves it to 4.
	  if (iconLocation == IconLabel.ICON_TOP) {
	      iY = (minHeight - (labelHeight + iconHeight)) / 2;
	      lY = iY + iconHeight;
	  }
	  else if (iconLocation == IconLabel.ICON_BOTTOM) {
	      lY = (minHeight - (labelHeight + iconHeight)) / 2;
	      iY = lY + labelHeight;
	  }
	  else {              // left, right or center
	      iY = (minHeight - iconHeight) / 2;
	      lY = (minHeight - labelHeight) / 2;
	      if (alignment != IconLabel.CENTER) {
		      // TOP lines up the tops; any other non-centered value lines up the bottoms,
		      // shifting the shorter item.
		      if (alignment == TOP) {
			      // align the tops
			      if (iconHeight > labelHeight) {
				      lY = iY;
			      }
			      else {
				      iY = lY;
			      }
		      }
		      else {
			      // align the bottoms
			      if (iconHeight > labelHeight) {
				      lY = iY + iconHeight - labelHeight;
			      }
			      else {
				      iY = lY + labelHeight - iconHeight;
			      }
		      }
	      }
	  }
	  // Side-by-side layouts center the pair as one block, so a 56-wide area with a 16-wide icon
	  // gives iX 0 and lX 16; otherwise each part is centered, and a non-centered alignment lines
	  // up right edges for RIGHT and left edges for any other value.
	  if (iconLocation == IconLabel.ICON_LEFT) {
	      iX = (minWidth - (labelWidth + iconWidth)) / 2;
	      lX = iX + iconWidth;
	  }
	  else if (iconLocation == IconLabel.ICON_RIGHT) {
	      lX = (minWidth - (labelWidth + iconWidth)) / 2;
	      iX = lX + labelWidth;
	  }
	  else {  // top, bottom or center
		  iX = (minWidth - iconWidth) / 2;
		  lX = (minWidth - labelWidth) / 2;
		  if (alignment != IconLabel.CENTER) {
			  if (alignment == IconLabel.RIGHT) {
				  if (iconWidth > labelWidth) {
					  lX = iX + iconWidth - labelWidth;
				  }
				  else {
					  iX = lX + labelWidth - iconWidth;
				  }
			  }
			  else {
				  if (iconWidth > labelWidth) {
					  lX = iX;   // Left align
				  }
				  else {
					  iX = lX;
				  }
			  }
		  }
	  }
      }
      // Check the locations of the label and icon
      int width = minWidth + left + right;
      int height = minHeight + top + bottom;
      // With expand boxes, the content rectangle rObj starts below parentBox, parentBox is
      // centered at the top, childBox is centered under rObj, and the icon and label shift down by
      // the parent box height.
      if (isExpandBox) {  // Need to add expand pad
	  Point pad = new Point(0, 0);
	  pad.y += parentBox.getHeight();
	  Dimension newSize = new Dimension(width, height);
	  rObj.setLocation(pad);
	  rObj.setSize(newSize);
	  height += (parentBox.getHeight() + childBox.getHeight());
	  parentBox.setLocation(new Point(0 + (width - parentBox.getWidth()) / 2, 0));
	  iconObj.setLocation(new Point(pad.x + iX + left, pad.y + iY + top));
	  labelObj.setLocation(new Point(pad.x + lX + left, pad.y + lY + top));
	  childBox.setLocation(new Point(0 + (width - childBox.getWidth()) / 2, pad.y + newSize.height));
      }
      else {
	  iconObj.setLocation(new Point(iX + left, iY + top));
	  labelObj.setLocation(new Point(lX + left, lY + top));
      }

      // Dividing by zoom converts back to model units and the int cast truncates: 61 pixels at
      // zoom 2.0 gives 30.
      modelWidth = (int)(width / currentZoomX);
      modelHeight = (int)(height / currentZoomY);

      isReturn = true;
      setModelWidth(modelWidth, false);
      setModelHeight(modelHeight, false);
      isReturn = false;
      setCacheValid(true);
 }
}
