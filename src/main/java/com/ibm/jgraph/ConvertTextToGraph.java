/*
 * Lays plain text out as a column of string objects on a graph canvas, wrapping each line at the
 * page width, and shows the canvas in a scroll pane. Text flows from setUpGraph into
 * createStringObject, which expands tabs and then either wraps the whole text or, when the text
 * holds newlines, hands it to normalPrint. When an existing graph is passed in, getPrintSetupInfo
 * reads its font and scale settings, and may search font sizes by rebuilding the graph once per
 * candidate size. The graph, the saved font and the saved string are shared by every rebuild.
 */
package com.ibm.jgraph;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;

import javax.swing.JFrame;

public class ConvertTextToGraph extends JFrame {

   GraphCanvas graph;
   int pageWidth = 545;
   Font savedFont = new Font("Serif", Font.BOLD, 16);
   String savedString = "";
   String fontName = "TimesRoman";
   String fontSize = "12";
   boolean scale = true;
   int EXTRA_SPACE = 13;
   String space = "              " ;
   String tab = "       " ;

   boolean gotSetupInfo = false;

   public ConvertTextToGraph( String inputText ) {
      super("");
      setBounds(100,100,600,600);
      savedString = inputText;
      setUpGraph( inputText );
   }

   public ConvertTextToGraph( String inputText, int width, GraphCanvas oldGraph ) {
      super("");
      setBounds(100,100,600,600);
      savedString = inputText;
      graph = oldGraph;
      setPageWidth( width );
      setUpGraph( inputText );
   }

   public void setPageWidth ( int width ) {
      pageWidth = width;
   }

   /**
    * Advances i until the prefix reaches width w or the string ends, then backs up to the last
    * space so no word is split. If no space is found, the cut falls at the width limit. Example:
    * "ab cd", where "ab c" first reaches w, stops at i=4, backs up to the space at 2, and returns
    * "ab" plus padding and "cd". If the whole string fits, the second part is "".
    */
   private String [] getProperSizedString( FontMetrics f, String a, int w )
   {
      int i = 0;
      int j = 0;
      String [] strings = new String[2];

      while ( ( f.stringWidth( a.substring(0,i) ) < w ) && ( i < a.length() )) {
         i++;
      }

      j = i;  //save i
      // back up to the last space so words are not split
      while ( i < a.length() && i >= 0 ) {
         if ( a.charAt(i) != ' ' ) {
            i--;
         } else {
            break;
         }
      }
      // The backward scan reached -1, meaning there is no space before the limit, so cut at the
      // width limit instead.
      if ( i == -1 ) i = j;

      strings[0] = a.substring( 0, i ) + space;
      if ( i < a.length()) {
         // skip the separating space, but keep the character when a word had to be cut
         strings[1] = ( i > 0 && a.charAt(i) != ' ' ) ? a.substring( i ) : a.substring( i+1 );
      } else {
         strings[1] = "";
      }
      return strings;
   }

   /**
    * Replaces each tab with the run of spaces in tab. The search resumes at k+1, which falls
    * inside the inserted spaces, so those spaces are never rescanned as tabs.
    */
   private String inserttabs ( String a ) {

      int i = 0;

      String temp;
      while ( i < a.length() ) {
         int k = a.indexOf( "\t", i) ;
         if ( k == -1 ) break;
         temp = a.substring(0, k) + tab +
            a.substring(k+1) ;
         i = k+1;
         a = temp;
      }
      return a;
   }

   private void createStringObject(String inputText, Font font ) {
      String [] twostrings = new String[2];
      getInsets();
      int x = EXTRA_SPACE;
      int y = EXTRA_SPACE;
      String inText;
      // Creates the native peer so that getGraphics below returns a Graphics to measure the font
      // with, rather than null.
      addNotify();

      FontMetrics f =  getGraphics().getFontMetrics(font);

      f.stringWidth(inputText);
      StringObject obj = new StringObject(" ", new Point(x,y),
               new Color( 255, 0, 0), font);  //default color is red
      graph.add(obj);
      inText = inserttabs(inputText);
      //if there are newlines in the text, use the normalPrint function

      if ( inText.indexOf("\n") != -1 ) {
         normalPrint( f, inText, pageWidth, font  );
      } else { // no "\n"
         while ( inText.length() != 0 ) {
            twostrings = getProperSizedString( f, inText, pageWidth ) ;
            String leftString = twostrings[0] ;
            inText = twostrings[1];
            obj = new StringObject(leftString, new Point(x,y),
            new Color( 0, 0, 0), font);  //default color is black
            graph.add(obj);
            // Moves each line down by the height of the line before it, so the lines stack without
            // overlapping.
            y = y + (int)obj.getModelHeight() ;
         }
      }
   }

   private void normalPrint( FontMetrics f, String inText, int pageWidth, Font font ) {

      getInsets();
      int x = EXTRA_SPACE;
      int y = EXTRA_SPACE;

      String [] twostrings = new String[2];
      twostrings[0] = new String();
      StringObject obj = new StringObject(" ", new Point(x,y),
               new Color( 255, 0, 0), font);  //default color is red
      graph.add(obj);

      String leftString = "" ;
      // Each pass emits one line. With no newline left, it wraps the rest. If the text before the
      // next newline is at least pageWidth wide, it wraps only that part and leaves the newline
      // for a later pass. Otherwise it takes the text up to the newline and drops the newline.
      while ( inText.length() != 0 ) {
         int k =  inText.indexOf("\n", 0);
         if ( k == -1 ) {
            twostrings = getProperSizedString( f, inText, pageWidth ) ;
            leftString = twostrings[0] ;
            inText = twostrings[1];
         } else if ( f.stringWidth( inText.substring( 0, k ) ) >= pageWidth ) {
            twostrings = getProperSizedString( f, inText, pageWidth ) ;
            leftString = twostrings[0] ;
            inText = twostrings[1];
         } else {
            leftString = inText.substring( 0, k ) + space;
            if ( k < inText.length()) {
               inText = inText.substring( k+1 );
            } else {
               inText = "";
            }
         }
         obj = new StringObject(leftString, new Point(x,y),
         new Color( 0, 0, 0), font);// default color is black
         graph.add(obj);
         y = y + (int)obj.getModelHeight() ;
      }
   }

   private void setUpGraph( String inputText  ) {

      // Setup info is read only once. The flag set in getPrintSetupInfo stops the rebuilds done by
      // the font search from starting the search again.
      if (( graph != null ) && (! gotSetupInfo )) {
         getPrintSetupInfo();
      }

      // A new canvas is built on every call, so all objects come from the current savedFont.
      graph = new GraphCanvas();
      graph.setTextPrint( true );
      graph.saveText( inputText );
      if (( fontName.length() != 0 ) && ( fontSize.length() != 0 )) {
         graph.setSelectedFontName ( fontName );
         graph.setSelectedFontSize ( fontSize );
      }
      graph.setScaleToFit( scale );
      createStringObject( inputText, savedFont );

	  JScrollGraph scroller = new JScrollGraph( graph );

      getContentPane().add( scroller );

   }

   public  GraphCanvas getTextGraphCanvas() {
      return (graph);
   }

   public void getPrintSetupInfo( ) {
      gotSetupInfo = true;
      if (( graph.getSelectedFontName() != null ) &&
         ( graph.getSelectedFontSize() != null )) {
         fontName = graph.getSelectedFontName();
         fontSize = graph.getSelectedFontSize();
      }
      scale = graph.getScaleToFit();
      if ( scale && graph.isBiggerThanAPageForText() ) {
         // The search leaves savedFont at the largest size that fit. When this call returns,
         // setUpGraph goes on to build the final graph with that size.
         int answer = binarysearch( 0, 16 );
         savedFont = new Font(fontName, Font.PLAIN, answer );
      } else {
         savedFont = new Font(fontName, Font.PLAIN, new Integer(fontSize).intValue() );
      }
   }
   private boolean tryThisScaledGraph( int fontsize ) {
      savedFont = new Font( fontName, Font.PLAIN, fontsize );
      setUpGraph( savedString );
      if ( graph.isBiggerThanAPageForText() ) {
         return false;
      } else {
         return true;
      }
   }

   // finds the largest font size whose text still fits on a page
   private int binarysearch( int bottom, int top     ) {
      int mid = 0;
      int answer = 1;
      boolean worked = false;
      while ( bottom <= top ) {
         mid = Math.round((bottom + top)/2);
         worked = tryThisScaledGraph( mid );
         if ( worked ) {
            bottom = mid+1;
            answer = mid;
         } else {
            top = mid - 1;
         }
      }
      return answer;
   }

	/**
	 * Shuts down the graph and releases the references held by this frame.
	 */
	public void dispose() {
	  if (graph != null) {
	    graph.shutdown();
	    graph = null;
	  }
	  savedFont = null;
	  // Clears the frame's components before the window resources are released.
	  Container cp = getContentPane();
	  if (cp != null) {
	    cp.removeAll();
	  }
	  super.dispose();
	}
}
