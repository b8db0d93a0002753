package com.ibm.es.nuvo.inyo.search;

import com.ibm.es.nuvo.GlobalSystem;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.inyo.util.InyoException;
import com.ibm.es.nuvo.inyo.util.InyoFactory;
import com.ibm.es.nuvo.inyo.util.InyoHandler;
import com.ibm.es.nuvo.inyo.util.InyoTracer;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * InyoSearchFactory extends com.ibm.es.nuvo.inyo.util.InyoFactory.  
 * It is used to instantiate either a 
 * StreamingHandler or SelectivityHandler object 
 * that implements com.ibm.es.nuvo.inyo.util.InyoHandler 
 * to process a search action.
 */
public class InyoSearchFactory extends InyoFactory {
  private static final String copyright = "Confidential Source Materials (c) Example Vendor.";

  private static String s_className = InyoSearchFactory.class.getName();
  
  private static final Logger s_logger = Logger.getLogger(s_className);
  
  /* 
   * (non-Javadoc)
   * @see com.ibm.es.nuvo.inyo.util.InyoFactory#getHandler(java.util.Hashtable)
   */
  
  @Override
  public InyoHandler getHandler(Hashtable params) throws InyoException {
    InyoTracer.entering(s_className, "getHandler");

    QueryParameters queryParameters = QueryParameters.getQueryParameters(params);
    String mode = queryParameters.getMode();
    InyoHandler handle = null;
    String locale = queryParameters.getLocale();

    
    // Selectivity is checked first, so a parameter set that reports both selectivity and streaming
    // gets a SelectivityHandler.
    if (queryParameters.isSelectivitySearchMode()) {
      handle = new SelectivityHandler(GlobalSystem.getSingleInstance().getQueryManager(),queryParameters);
    } else if (queryParameters.isStreamingSearchMode() || queryParameters.isScalarSearchMode() || mode.equals("scalar")) {
      // All streaming and scalar modes go to the Streaming Handler
        handle = new StreamingHandler(GlobalSystem.getSingleInstance().getQueryManager(),queryParameters);
     
    } else {
        // Any mode outside selectivity, streaming and scalar ends here, and the handler is never
        // built.
        s_logger.log(Level.SEVERE,"mode: " + mode.toString());
      // The exception is built with the caller's locale so the message can be localized.
      throw new InyoException(new Message("D0027E.UNSUPORTED_ACTION",mode), locale);
    }

    // Pass the factory's debug and profile settings to the handler
    if (debug) {
      handle.setDebugState(true);
    }
    if (profile) {
      handle.setProfileState(true);
    }
    
    InyoTracer.exiting(s_className, "getHandler");

    return handle;
  }
  
  /* 
   * (non-Javadoc)
   * @see com.ibm.es.nuvo.inyo.util.InyoFactory#removeHandler(java.util.Hashtable)
   */
  
  @Override
  public void removeHandler(Hashtable params) throws InyoException {
    // Handlers are transient.  Don't track them

  }
  
  /* 
   * (non-Javadoc)
   * @see com.ibm.es.nuvo.inyo.util.InyoFactory#shutdown()
   */
  
  @Override
  public void shutdown() throws InyoException {
    // No state is kept.

  }

}
