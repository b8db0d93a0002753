/*
 * Draws a text label wrapped over several lines, limited by a width and a line count. Setting the
 * label splits it into lines at the current wrap width, which updateCache sets from the model
 * width and the canvas zoom. The size queries and drawMe then read that cached list. Text that
 * does not fit in the allowed lines is cut short and ends in an ellipsis, and splitting returns
 * null when there is no graph canvas.
 */
package com.ibm.jgraph;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.text.BreakIterator;
import java.util.Vector;

/*Class MultiLineStringObject is a StringObject specialization which knows how to
 wrap itself over many lines */

public class MultiLineStringObject extends StringObject {
  private static final String singleDot=".";
  Vector strings;
  private int fontKey=-1;
  private java.awt.Color labelColor=java.awt.Color.black;
  private int modelWidth=80;
  /**
   * Wrap width in screen pixels; it starts at 80 and is recomputed only in updateCache.
   */
  private int width=modelWidth;
  private double zoomFactorX=1.0;
  private int height;
  private int maxLines=3;
  /**
   * wordEnd holds a word end postponed by a split at a dot, or -1 when there is none; lastWord is
   * the last break returned.
   */
  private int wordEnd=-1;
  private int lastWord=-1;
  
  public MultiLineStringObject(String s) {
    this(s, null, null, null);
  }
 
  public MultiLineStringObject(String s, Point p, Color lc, Font lf) {
    super(s, p, lc, lf);
  }
    
  public void setModelWidth(int width) {
    this.modelWidth=width;
  }

  public void setMaxLines(int lines) {
    this.maxLines=lines;
  }
  
  /**
   * Adds characters while the text plus the width of "..." still fits in maxwidth, then appends
   * "...". If even "..." does not fit, the result is just "...".
   */
  private String truncate(String s, int maxwidth) {
    int width=getStringWidth("...");
    BreakIterator wi=BreakIterator.getCharacterInstance();
    wi.setText(s);
    int pos=wi.first();
    int pos1=wi.next();
    StringBuffer sb=new StringBuffer();
    while (pos1!=-1) {
      String str=s.substring(pos,pos1);
      int wid=getStringWidth(str);
      if ((width+wid)>maxwidth) break;
      sb.append(str);
      width+=wid;
      pos=pos1;
      pos1=wi.next(); 
    }
    sb.append("...");
    return sb.toString(); 
  }
  
  /**
   * Wraps greedily: fragments join the line until the next one would exceed width, and then a new
   * line starts. On the last allowed line (lineCount+1 >= maxLines, for example the third line
   * when maxLines is 3), an overflowing fragment is truncated into the remaining space and
   * wrapping stops. A fragment wider than width on its own also ends wrapping and is truncated
   * onto its own line.
   */
  private Vector breakup(String x) {
    if(getGraphCanvas()==null)
      return null;
    Vector vec=new Vector();
    BreakIterator wi=BreakIterator.getWordInstance();
    wi.setText(x);
    int pos=wi.first();
    wordEnd = -1; lastWord=pos;
    int pos1=getNextWordBreak(wi, x);
    StringBuffer sb=new StringBuffer();
    int lineWidth=0;
    int lineCount=0;
    int lstr;
    getStringWidth("...");
    while (pos1!=-1) {
      String wrd = x.substring(pos,pos1);
      int wid=getStringWidth(wrd);
      if (wid<=width) {
        lstr = lineCount+1;
        if(lstr>=maxLines) {
          if (lineWidth+wid>width) {
            vec.addElement(sb.toString()+truncate(wrd, width-lineWidth));
            lineWidth=0;
            break;
          } else {
            lineWidth+=wid;
            sb.append(wrd); } 
        } else {
          if(lineWidth+wid>width) {
            vec.addElement(sb.toString());
            lineCount++;
            sb.setLength(0);
            sb.append(wrd);
            lineWidth=wid;
          } else {
            lineWidth+=wid;
            sb.append(wrd);
          }
        }
        pos=pos1;
        pos1=getNextWordBreak(wi, x);
      } else {
        // On the last line the pending text gets "..." appended, and the oversized fragment is
        // dropped.
        if (lineWidth>0) {
          lstr = lineCount+1;
          if (lstr>=maxLines) {
            vec.addElement(sb.toString()+"...");
            lineWidth=0;
            break;
          } else {
	    vec.addElement(sb.toString()); lineCount++;
            sb.setLength(0); lineWidth=0;
          }
        }
        vec.addElement(truncate(wrd, width));
        lineCount++;
        break;
      }
    } 
    if (lineWidth>0) 
      vec.addElement(sb.toString());     
    return vec;   
  }
  
  /**
   * Splits a word-iterator span at a dot that comes after the previous break, so a line can wrap
   * before the dot. If "a.b" arrives as one span 0..3, the dot at 1 is returned first and 3 is
   * kept in wordEnd for the next call, giving "a" and ".b".
   */
  private int getNextWordBreak(BreakIterator bi, String s) {
    int v=-1;
    if(wordEnd==-1)
      v=bi.next();
    else
      v=wordEnd;
    if(v!=-1) {
      int dotAt=s.indexOf(singleDot,lastWord+1);
      if(dotAt>0&&dotAt<v) {
	wordEnd=v;
	v=dotAt;
      } else
	wordEnd=-1;
    }
    lastWord=v;
    return v;
  }
  
  /**
   * In full mode this is the widest wrapped line in model font metrics, falling back to the canvas
   * metrics, or -1 when neither exists.
   */
  public double getModelMinimumWidth() {
    if(isFullMode()) {
      FontMetrics fm=FontManager.get().getModelFontMetrics(fontKey);
      if(fm==null) {
        GraphCanvas gc=getGraphCanvas();
        if(gc==null)
          return -1;
        fm=gc.getModelFontMetrics();
      }
      double wid=0;
      if(strings==null)
        strings=breakup(getLabel());
      for(int i=0; i < strings.size(); i++)  {
        double lwid=fm.stringWidth((String)strings.elementAt(i));
        if(lwid>wid) wid=lwid;
      }
      return wid;
    } 
    return super.getModelMinimumWidth();
  } 
  
  public double getModelMinimumHeight() {
    String x=getLabel();
    FontMetrics fm=FontManager.get().getModelFontMetrics(fontKey);
    if(fm==null) {
      GraphCanvas gc=getGraphCanvas();
      if(gc==null)
        return -1;
      fm=gc.getModelFontMetrics();
    }
    int lh=fm.getAscent()+fm.getDescent();
    if(strings==null)
      strings=breakup(x);
    // Line height times line count, for example 3 lines of 12 give 36, but never less than the
    // inherited minimum.
    int height=lh * strings.size();
    double modelMinimumHeight = super.getModelMinimumHeight();
    if(modelMinimumHeight>height)
      return modelMinimumHeight;
    return height;
  }
  
  public void setLabel(String l) {
    strings=breakup(l);
    super.setLabel(l);
  }
  
  public void drawMe(Graphics g) {
    if (strings.size() == 0) return;
    Font font=null;  FontManager fm=null;
    GraphCanvas canvas=getGraphCanvas();
    if(canvas==null)
      return;
    if(fontKey == -1) {
      font=canvas.getFont();
    } else {
      fm=FontManager.get();
      font=fm.getFont(canvas, fontKey);
    }
    g.setColor(labelColor);
    g.setFont(font);
    int asc=getAscent();
    Rectangle rect=getBounds();
    rect.y=0; rect.x=0;
    double sx=1.0,sy=1.0;
    if(canvas.isPrintOn() || canvas.isPreviewOn()) {
      sx=canvas.getPrintZoomFactorX(); 
      sy=canvas.getPrintZoomFactorY(); 
    }
    else {
      sx=canvas.getZoomFactorX(); 
      sy=canvas.getZoomFactorY(); 
    }
    Insets ins=getInsets();
    rect.width-=(ins.left+ins.right);
    rect.height-=(ins.top+ins.bottom);
    int stringHeight=getStringHeight((String)strings.elementAt(0));
    // Centres the block vertically using integer arithmetic: with height 40, line height 12 and 3
    // lines, the gap is 2 and the first baseline sits at ascent plus 2.
    double spacey=(rect.height-(stringHeight*strings.size()))/2;
    int startAt=(int)(asc+spacey);
    for(int i=0; i < strings.size(); i++) {     
      String label=(String)strings.elementAt(i);
      int stringwid=getStringWidth(label);
      int xpos=0;
      // LEFT_JUSTIFIED: left, CENTERED: centered, otherwise right
      if(getJustification() != LEFT_JUSTIFIED) {
        if(getJustification() == CENTERED) {
          int wid = ((rect.width - stringwid)/2);
          if(wid > 0)
            xpos+=wid;
        } else {
          int wid = rect.width - stringwid;
          if(wid > 0)
            xpos+=wid;
        }
      }
      g.translate(ins.left, ins.top);
      g.drawString(label, xpos, startAt);
      g.translate(-ins.left, -ins.top);
      startAt+=stringHeight;
    } 
  }
  
  public void updateCache() {
    // Converts the model width to pixels, so 80 at zoom 1.5 gives 120; a label split before this
    // call keeps the old width.
    width=(int)(modelWidth*getGraphCanvas().getZoomFactorX());
    super.updateCache();
  }
  
}
