/*
 * Base class for factories that create and release InyoHandler objects from a parameter table;
 * subclasses supply getHandler, removeHandler and shutdown. The constructor reads the debug and
 * profile flags through InyoUtil, then calls configure to load the configured maximum idle time
 * into both timeouts. An InyoException from configure is logged at SEVERE rather than thrown, so
 * the factory is still built. The setters let callers change the two flags afterwards.
 */
package com.ibm.es.nuvo.inyo.util;

import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.ecmts.common.config.validation.ValidationException;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

abstract public class InyoFactory implements InyoConstants
{
  private static final String copyright = "Acme Confidential OCO Source Materials \u00A9 Copyright Acme Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Corp.";
  
  private final static String sourceClass = InyoFactory.class.getName();
  private final static Logger s_logger = Logger.getLogger(sourceClass);

  protected boolean profile = false; // Sets the State of the profiling data collection
  protected boolean debug   = false; // Sets the state of the debugging messages
  protected int     ingestTimeout;   // Set to the configured maximum idle time
  protected int     searchTimeout;   // Set to the configured maximum idle time

  public InyoFactory() 
  { InyoTracer.entering(sourceClass,"InyoFactory");
    debug   = InyoUtil.checkDebugOn();
    profile = InyoUtil.checkProfileOn();

    // configure runs before any subclass constructor body, so subclasses can already read
    // ingestTimeout and searchTimeout there.
    try { configure(); }
    catch (InyoException ex) { s_logger.log(Level.SEVERE, ex.getFormattedText(true)); }

    InyoTracer.exiting(sourceClass,"InyoFactory");
  }

  abstract public InyoHandler getHandler(Hashtable params) throws InyoException;

  abstract public void removeHandler(Hashtable params) throws InyoException;

  public void setDebugState(boolean val)
  { InyoTracer.entering(sourceClass,"setDebugState");
    debug = val;
    InyoTracer.exiting(sourceClass,"setDebugState");
  }

  public void setProfileState(boolean val)
  { InyoTracer.entering(sourceClass,"setProfileState");
    profile = val;
    InyoTracer.exiting(sourceClass,"setProfileState");
  }

  abstract public void shutdown() throws InyoException;

  private void configure() throws InyoException
  { InyoTracer.entering(sourceClass,"InyoFactory");
    try{ ingestTimeout = CFG.System().getMaxIdleTimeMs(); }
    catch (ValidationException e) { }
    searchTimeout = ingestTimeout;
  }

  public static void main(String[] args)
  { 
  }

}
