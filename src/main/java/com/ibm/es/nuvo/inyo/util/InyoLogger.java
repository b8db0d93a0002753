/*
 * Prints lines to a shared UTF-8 stream opened on first use: the file named by the debugFile
 * system property, or standard output when that property is unset or the file cannot be opened.
 * Both methods are synchronized on the class, so lines from concurrent callers do not interleave
 * and the stream is opened only once. Each line is flushed as soon as it is written.
 */
package com.ibm.es.nuvo.inyo.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

public class InyoLogger
{
  private static final String copyright = "Acme Confidential OCO Source Materials \u00A9 Copyright Acme Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Corp.";
  private final static String sourceClass = InyoLogger.class.getName();
  
  private static synchronized void initializeStream() 
  { InyoTracer.entering(sourceClass, "initializeStream");
    if ( System.getProperty("debugFile") != null )
    { try
      { fileStream = new PrintStream(new File(System.getProperty("debugFile")), "UTF-8") ;
      } catch ( FileNotFoundException e ) { fileStream = null; }
      catch (UnsupportedEncodingException e) { } // Should never happen or something is really wrong
    }

    if ( fileStream == null )
    { try
      { fileStream = new PrintStream(System.out, false, "UTF-8") ;
      } catch (UnsupportedEncodingException e) { } // Should never happen
    }
    InyoTracer.exiting(sourceClass, "initializeStream");
  }

  public static synchronized void println(String in)
  { InyoTracer.entering(sourceClass, "println");
    if (fileStream == null) initializeStream();
    fileStream.println(in);
    fileStream.flush();
    InyoTracer.exiting(sourceClass, "println");
  }

  private static PrintStream fileStream = null;

  public static void main(String[] args)
  { println("Hello World"); 
  }

  public static boolean debug = false;

}
