package com.ibm.jgraph;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;

/**
 *  Is a GraphicObject that has text oriented properties like:
 *  font, label color and text justification.
 */
public class StringObject extends GraphicObject implements JustifiableObject {
    //-----------------------------------------------------------------------------
    // Data members
    private Color  labelColor = Color.black;
    /**
     * -1 means no font of its own; the getters then fall back to the canvas font or model font.
     */
    private int    fontKey = -1;
    /**
     * LEFT_JUSTIFIED justifies left, CENTERED centers, any other value justifies right; drawMe reads
     * it this way.
     */
    private int    justified = LEFT_JUSTIFIED;
    private       String  text = null;
    private boolean isDynamic = false;
    private boolean isShowFullString = true;

    //-----------------------------------------------------------------------------
    /**
     *  Construct a StringObject containing the given text, with no location,
     *  color or font set.
     */
    public StringObject(String str) {
        this(str, null, null, null);
    }
    //-----------------------------------------------------------------------------
    public StringObject(String str, Point start, Color color, Font font) {
        super(str, start, null);

        this.labelColor = color;
        // The key from the font manager is kept, not the Font itself, so later lookups can return
        // a font matched to the canvas.
        this.fontKey = FontManager.get().addFont(font);
        text = str;
    }
    //---------------------------------------------------------------------------
    /**
     *  Sets whether or not this string is dynamic.
     */
    public void setDynamic(boolean isDynamic) {
    	this.isDynamic = isDynamic;
    }
    //---------------------------------------------------------------------------
    public boolean isDynamic() {
    	return isDynamic;
    }
    //---------------------------------------------------------------------------
    public void setFullMode(boolean isShowFullString) {
        this.isShowFullString = isShowFullString;
    }
    //---------------------------------------------------------------------------
    public boolean isFullMode() {
        return isShowFullString;
    }
    //---------------------------------------------------------------------------
    /**
     *  Gets the minimum width the string can be in order to
     *  fit all the text that it requires in the current font
     */
    public double getModelMinimumWidth() {
        double minWidth;
        if (isShowFullString) {
            String label = getLabel();
            // This checks the current label, so an object with no label reports zero width.
            if (label == null)
                return 0.0;
	    FontMetrics m = FontManager.get().getModelFontMetrics(this.fontKey);
            if (m == null)
            {
                GraphCanvas	c = getGraphCanvas();
                // -1 means "unknown yet" when neither a font of its own nor a canvas is available;
                // callers must not treat it as a size.
                if ( c == null)
                    return -1;
                m = c.getModelFontMetrics();
            }
            // When full mode is off, the inherited minimum is used instead, so the string may be
            // drawn narrower than its text.
            minWidth = m.stringWidth(label);
        } else {
            minWidth = super.getModelMinimumWidth();
        }
        return minWidth;
    }
    //-----------------------------------------------------------------------------
    public double getModelMinimumHeight() {
        // The result is the larger of the font height and the inherited minimum height.
    	String label = getLabel();
    	if (label == null)
    	    return 0.0;
    	FontMetrics m = FontManager.get().getModelFontMetrics(this.fontKey);
    	if ( m == null )
    	{
            GraphCanvas	c = getGraphCanvas();
            if ( c == null)
                return -1;
            m = c.getModelFontMetrics();
    	}
    	// Ascent plus descent leaves out the leading, matching getStringHeight. For example, an
    	// ascent of 11 and a descent of 3 give 14.
    	int minimum = (m.getAscent()+m.getDescent());
    	double minHeight = super.getModelMinimumHeight();
    	if ( minHeight > minimum )
    	    return minHeight;
        return minimum;
    }
    //-----------------------------------------------------------------------------
    /**
     *  Implements JustificationObject.setJustification(int).  This defines
     *  how the string object is to be justified if the bounds size of this
     *  component ever exceeds the actual size of the string being drawn.
     *  0 justifies left, 2 centers and any other value justifies right.
     */
    public void setJustification(int just) {
        this.justified = just;

        // Parent caches are marked invalid first, so that the top-level updateCache below
        // recomputes positions with the new justification.
        setParentCachesValid(false);
        GraphicObject top = getTopLevelObject();
        if (top != null)
            top.updateCache();
    }
    //-----------------------------------------------------------------------------
    /**
     *  Implements JustificationObject.getJustification(int).
     */
    public int getJustification() {
        return justified;
    }
    //---------------------------------------------------------------------------
    /**
     *  Sets this object's Label.  This overloads the GraphicObject method
     *  to force recaching of the top level objects positions and sizes.
     *
     *  @param The new label to be set.
     */
    public void setLabel(String label) {
        super.setLabel(label);

        GraphicObject top = getTopLevelObject();
        if (top != null) {
            // Child caches are dropped before the layout runs again, so sizes that depend on the
            // old label are recomputed.
            top.setChildCachesValid(false);
            Dimension d = top.getSize();
            top.setSize(d);
            LayoutManager lm = top.getLayout();
            if (lm != null)
                lm.layoutContainer(top);
            else
                top.updateCache();
            
            // Lay out once more with a changed width so the layout is fully redone.
            top.setSize(new Dimension(5, d.height));
            if (lm != null)
                lm.layoutContainer(top);
            else
                top.updateCache();
        }

    }
    //-----------------------------------------------------------------------------
    /**
     *  This defines the color in which the string is to be drawn. <br>
     *  @param Color  the color with which to draw the string.
     */
    public void setColor(Color color) {
        this.labelColor = color;
    }
    //-----------------------------------------------------------------------------
    /**
     *   Gets the current color of this string.
     *
     *   @return Color  the color with which to draw the string.
     */
    public Color getColor() {
        return labelColor;
    }
    //-----------------------------------------------------------------------------
    /**
     *  This defines the font in which the string
     *  is to be drawn. <p>
     *
     *  @param newFont the Font of this string.
     */
    public void setFont(Font newFont) {
        // Unlike setFontOnly, this also invalidates and recaches the enclosing objects, because
        // the size of the text may change.
        this.fontKey = FontManager.get().addFont(newFont);
        setParentCachesValid(false);
        GraphicObject top = getTopLevelObject();
        if (top != null)
            top.updateCache();
    }
    /**
     * The result is in model coordinates. It returns null if there is no font of its own and no
     * canvas.
     */
    public Font	getModelFont()
    {
    	Font	font = FontManager.get().getModelFont(this.fontKey);
    	if ( font == null )
    	{
            GraphCanvas	c = getGraphCanvas();
            if ( c == null)
                return null;
            font = c.getModelFont();            
    	}
    	return font;
    }
    //-----------------------------------------------------------------------------
    /**
     *  Gets the current font of this string.
     *  @returns Font  font with which to draw this string.
     */
    public Font getFont() {
    	GraphCanvas	c = getGraphCanvas();
    	if ( c == null )
    	    return null;
        // The font manager works out the font for this canvas, which may be zoomed. If no font is
        // set, the canvas font is used.
        Font font = FontManager.get().getFont(c, this.fontKey) ;
        if ( font == null )
            font = c.getFont();
        return font;
    }
    //-----------------------------------------------------------------------------
    /**
     *  This is an overload of the the primitive declared in the
     *  parent class GraphicObject and is used to actually draw the
     *  string.
     *  @param g  the Graphics to draw the string into.
     */
    public void drawMe(Graphics g) {
        GraphCanvas	c = getGraphCanvas();
        if ( c == null )
            return;
        Font font;

        // -1 skips the font manager lookup and draws with the canvas font.
        if (this.fontKey == -1)
            font = c.getFont();
        else
            font = FontManager.get().getFont(c, this.fontKey) ;

        g.setColor(labelColor);
        g.setFont(font);

        int ascent = getAscent();
        Rectangle cir = getBounds() ; //circumscribe region
        // The position is set to 0,0 because drawing is done in this object's own coordinate
        // space; only the size matters here.
        cir.y=cir.x = 0 ;
        
        boolean	printMode = c.isPrintOn() || c.isPreviewOn() ;
        double	scalex = printMode? c.getPrintZoomFactorX() : c.getZoomFactorX() ;
        double	scaley = printMode? c.getPrintZoomFactorY() : c.getZoomFactorY() ;
        
        Insets in = getInsets();
        cir.width -= in.left + in.right;
        cir.height -= in.top + in.bottom;

        String toPaint = getStringToPaint();
        int stringWidth = getStringWidth(toPaint);
        int stringHeight = getStringHeight(toPaint);
        int x = 0;
        // This centers the text vertically in the inner region, then moves down by the ascent
        // because drawString takes a baseline y.
        int y = ascent + (cir.height-stringHeight)/2;
        if (getJustification() != LEFT_JUSTIFIED) {
            if (getJustification() == CENTERED) {
                int leftOver = cir.width - stringWidth;
                int centerX = leftOver / 2;
                // If the text is wider than the region, leftOver is negative and x stays at 0, so
                // overflowing text is left-aligned. For example, a region of 100 and text of 60
                // give x = 20.
                if (centerX > 0)
                    x += centerX;
            } else {
                int rightX = cir.width - stringWidth;
                // Right justification is clamped the same way: for example, a region of 100 and
                // text of 60 give x = 40, and text of 120 gives x = 0.
                if (rightX > 0)
                    x += (cir.width - stringWidth);
            }
        }
        // The translation is undone straight after drawing, so that later painting with the same
        // Graphics is not offset.
        g.translate(in.left, in.top);
        g.drawString(toPaint, x, y);
        g.translate(-in.left, -in.top);
    }
    //---------------------------------------------------------------------------------
    public int	getWidth()
    {
    	GraphCanvas c = getGraphCanvas();
    	// When printing or previewing, the reported width grows to fit the text at print zoom, so
    	// the label is not cut off.
    	boolean	printMode = (c!=null && (c.isPrintOn() || c.isPreviewOn())) ;
    	if ( !printMode )
    	    return super.getWidth() ;
    	int w = getStringWidth(getLabel()) ;
    	if ( w > super.getWidth() )
    	    return w ;
    	else
    	    return super.getWidth() ;
    }
    public int	getHeight()
    {
    	GraphCanvas c = getGraphCanvas();
    	boolean	printMode = (c!=null && (c.isPrintOn() || c.isPreviewOn())) ;
    	if ( !printMode )
    	    return super.getHeight() ;
    	int h = getStringHeight(getLabel()) ;
    	if ( h > super.getHeight() )
    	    return h ;
    	else
    	    return super.getHeight() ;
    }

    /**
     * This currently returns the whole label unchanged; the width values it computes do not affect
     * the result.
     */
    private String getStringToPaint() {
        String str = getLabel();
        int stringWidth = getStringWidth(str);
        int width = getWidth();
        Insets i = getInsets();
        int stringRegionWidth = width - i.left - i.right;
        return str;
    }
    //-----------------------------------------------------------------------------
    void setFontOnly(Font font) {
        // This only sets the font key; it does not invalidate caches or trigger relayout.
        this.fontKey = FontManager.get().addFont(font);
    }
    //-----------------------------------------------------------------------------
    protected int getStringWidth(String s) {
        GraphCanvas	c = getGraphCanvas();
        if ( c == null )
            return -1;
        FontMetrics fm = FontManager.get().getFontMetrics(c,this.fontKey);
        if ( fm == null )
            fm = c.getFontMetrics();
        // This should never be null once the GraphCanvas is set
        return fm.stringWidth(s);
    }
    //-----------------------------------------------------------------------------
    protected int getStringHeight(String s) {
        if ( s == null )
            return 0;
        GraphCanvas	c = getGraphCanvas();
        if ( c == null )
            return -1;
        FontMetrics fm = FontManager.get().getFontMetrics(c,this.fontKey);
        if ( fm == null )
            fm = c.getFontMetrics();
        // This should never be null once the GraphCanvas is set
        // ascent+descent is used rather than the height, which also
        // includes the leading between lines
        return (fm.getAscent()+fm.getDescent());
    }    
    //-----------------------------------------------------------------------------
    private int getModelAscent() {
        FontMetrics fm = FontManager.get().getModelFontMetrics(fontKey);
        if ( fm == null )
        {
            GraphCanvas	c = getGraphCanvas();
            if ( c == null)
                return -1;
            
            fm = c.getModelFontMetrics();
        }
        return fm.getAscent();
    }
    //-----------------------------------------------------------------------------    
    protected int getAscent() {
        GraphCanvas	c = getGraphCanvas();
        if ( c == null)
            return -1;
        FontMetrics fm;
        // If font key is -1 take the font from the c.
        // If not, go and fetch the font from the cache.
        if (fontKey == -1)
            fm = c.getFontMetrics();
        else fm = FontManager.get().getFontMetrics(c,this.fontKey);
        // If the font key is set but the manager returns no metrics, this will throw.
        return fm.getAscent();
    }
}
//-----------------------------------------------------------------------------
