package com.ibm.jgraph;

import java.awt.Font;
import java.awt.FontMetrics;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * FontManager instances maintain a dictionary of 
 * shared fonts.
 */
public class FontManager extends JComponent {

    /**
     * Shared fonts, indexed by key; a key is the position in this vector and never changes because
     * fonts are only appended.
     */
    private Vector fontContainer = new Vector();
    /**
     * Parallel to fontContainer: the metrics at index i belong to the font at index i.
     */
    private Vector fontMetricsContainer = new Vector();
    /**
     * Per-canvas lists of zoomed fonts, indexed by the same keys as fontContainer.
     */
    private static Hashtable viewFontTable = new Hashtable(10, 0.5f);
    private static Hashtable viewMetricsTable = new Hashtable(10, 0.5f);
    private static FontManager fontManager = null;

    /**
     * Lazily creates the single shared instance; there is no synchronization, so two threads
     * calling this first could each create one.
     */
    public static FontManager get() {
        if (fontManager == null) {
            fontManager = new FontManager();
        }
        return fontManager;
    }

    /** 
     * Adds a new font to the Dictionary a returns a fontDictionary ID.
     * 
     * @param  font The new font to add to Dictioanry
     *
     * @return The fontDictionary key which represents the font
     */
    public int addFont(Font font) {

        // A null font gets key -1, which every lookup rejects and answers with null.
        if (font == null) {
            return -1;
        }

        int pointSize = font.getSize();
        int style = font.getStyle();
        String name = font.getName();

        // Reuse the first font with the same size, style and name
        for (int i = 0; i < fontContainer.size(); i++) {
            Font oldFont = (Font) fontContainer.elementAt(i);
            int oldSize = oldFont.getSize();
            int oldStyle = oldFont.getStyle();
            String oldName = oldFont.getName();

            // Fonts that differ only in attributes other than size, style and name share one key.
            if (((oldSize==pointSize) && (oldStyle==style) && (oldName.equals(name))) ) {
                return i;
            }
        }
                
        // A fresh font built from name, style and size goes into the dictionary, not the caller's
        // instance.
        Font newFont = new Font(name, style, pointSize);
        fontContainer.addElement(newFont); 

        FontMetrics newFontMetrics = getFontMetrics(newFont);
        fontMetricsContainer.addElement(newFontMetrics);
        
        // Keys are dense: the n-th distinct font added gets key n-1.
        return fontContainer.size() - 1;
        
    }

    /** 
     * @return  the font represented by key
     */
    public Font getModelFont(int key) {
        if ((key < 0) || (key >= fontContainer.size())) {
            return (Font) null;
        }
        return (Font) fontContainer.elementAt(key);
    }

    /**
     * @return the font metrics represented by key
     */
    public FontMetrics getModelFontMetrics(int key) {
        if ((key < 0) || (key >= fontMetricsContainer.size())) {
            return (FontMetrics) null;
        }
        return (FontMetrics) fontMetricsContainer.elementAt(key);
    }

    /**
     * Method accepts a Key into the font Dictionary and a GraphCanvas
     * for which the user wants to use the font (usually a GraphCanvas
     * which is scaled to a non 1.0 factor.
     * 
     * @param  canvas  The Canvas in which the user wants to Render
     * @param  key     The key of the font which represents the necessary font
     * @return the font represented by key
     */
    public Font getFont(GraphCanvas canvas, int key) {

        // A canvas whose localCount is 0 gets no font at all.
        if (canvas == null || canvas.localCount == 0) {
            return (Font) null;
        }

        if (key < 0 || key >= fontContainer.size()) {
            return (Font) null;
        }

        Vector relativeFontsVec =
            (Vector) viewFontTable.get(canvas);
        if (relativeFontsVec == null) {
            relativeFontsVec = new Vector();
            updateRelativeFonts(canvas, relativeFontsVec);
            viewFontTable.put(
				  canvas,
				  relativeFontsVec);
        } else if (key >= relativeFontsVec.size()) {
            updateRelativeFonts(canvas, relativeFontsVec);
        }
        return (Font) relativeFontsVec.elementAt(key);

    }

    /**
     * Method accepts a Key into the font Dictionary and a GraphCanvas
     * for which the user wants to use the font (usually a GraphCanvas
     * which is scaled to a non 1.0 factor.  This methods returns the 
     * fontmetrics for that key, scaled to work properly with the
     * given canvas.
     * 
     * @param  canvas  The Canvas in which the user wants to Render
     * @param  key     The key of the font which represents the necessary font
     * @return the fontmetric represented by key
     */
    public FontMetrics getFontMetrics(GraphCanvas canvas, int key) {
        // Unlike getFont, localCount is not checked here, so metrics can be returned when getFont
        // would give null.
        if (canvas==null) {
            return null;
        }
        if (key < 0 || key >= fontMetricsContainer.size()) {
            return (FontMetrics) null;
        }

        Vector relativeMetricsVector =
            (Vector) viewMetricsTable.get(canvas);
        if (relativeMetricsVector == null) {
            relativeMetricsVector = new Vector();
            updateRelativeMetrics(canvas, relativeMetricsVector);
            viewMetricsTable.put(
                canvas,
                relativeMetricsVector);
        } else if (key >= relativeMetricsVector.size()) {
            updateRelativeMetrics(canvas, relativeMetricsVector);
        }

        return (FontMetrics) relativeMetricsVector.elementAt(key);
    }

    /**
     * called by a GraphCanvas instance if it changes
     * state, signaling the FontManager that relative fonts and fontmetrics
     * need to be updated.
     * 
     * @param  canvas  The GraphCanvas which has changed
     */
    void changeFonts(GraphCanvas canvas) {

        if (canvas == null) {
            return;
        }

        Vector relativeFontsVector =
            (Vector) viewFontTable.get(canvas);
        if (relativeFontsVector == null) {
            relativeFontsVector = new Vector();
            updateRelativeFonts(canvas, relativeFontsVector);
            viewFontTable.put(
                canvas,
                relativeFontsVector);
        } else {
            // Clearing first forces every zoomed entry to be rebuilt at the canvas's current zoom,
            // not just the missing ones.
            relativeFontsVector.removeAllElements();
            updateRelativeFonts(canvas, relativeFontsVector);
        }

        Vector relativeMetricsVector =
            (Vector) viewMetricsTable.get(canvas);
        if (relativeMetricsVector == null) {
            relativeMetricsVector = new Vector();
            updateRelativeMetrics(canvas, relativeMetricsVector);
            viewMetricsTable.put(
				     canvas,
				     relativeMetricsVector);
        } else {
            relativeMetricsVector.removeAllElements();
            updateRelativeMetrics(canvas, relativeMetricsVector);
        }

    }

    /**
     * @param canvas  The GraphCanvas to be flushed.
     */
    public void flushCanvas(GraphCanvas canvas) {

        viewFontTable.remove(canvas);
        viewMetricsTable.remove(canvas);

    }

    private FontManager() {
        ;
    }

    private void updateRelativeFonts(
				     GraphCanvas canvas,	
				     Vector relativeFontsVector) {			
			
        // Starts at the current length, so only fonts added since the last update are scaled and
        // appended.
        for (int i = relativeFontsVector.size();
	     i < fontContainer.size();
	     i++) {

            Font font = (Font) fontContainer.elementAt(i);
            int pointSize = font.getSize();
            int style = font.getStyle();
            String name = font.getName();
            canvas.getZoomFactorX();
            // Font size follows the vertical zoom only
            pointSize = (int) (pointSize * canvas.getZoomFactorY());
            // Sizes below 1 are raised to 1 so a font can still be built at very small zoom.
            if (pointSize < 1) {
                pointSize = 1;
            }
            relativeFontsVector.addElement(new Font(name, style, pointSize));
        }
    }

    private void updateRelativeMetrics(
				       GraphCanvas canvas,	
				       Vector relativeMetricsVector) {		

        // Walks fontContainer rather than fontMetricsContainer, rebuilding metrics from the zoomed
        // font.
        for (int i = relativeMetricsVector.size();
	     i < fontContainer.size();
	     i++) {
            Font font = (Font) fontContainer.elementAt(i);
            int pointSize = font.getSize();
            int style = font.getStyle();
            String name = font.getName();
            canvas.getZoomFactorX();
            // Font size follows the vertical zoom only
            pointSize = (int) (pointSize * canvas.getZoomFactorY());
            if (pointSize < 1) {
                pointSize = 1;
            }
            Font newFont = new Font(name, style, pointSize);
            FontMetrics metrics = getFontMetrics(newFont);
            relativeMetricsVector.addElement(metrics);
        }
    }

}
