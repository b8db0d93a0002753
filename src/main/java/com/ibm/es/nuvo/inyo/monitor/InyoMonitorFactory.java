package com.ibm.es.nuvo.inyo.monitor;

import com.ibm.es.nuvo.inyo.util.InyoException;
import com.ibm.es.nuvo.inyo.util.InyoFactory;
import com.ibm.es.nuvo.inyo.util.InyoHandler;
import com.ibm.es.nuvo.inyo.util.InyoTracer;

import java.util.Hashtable;

/**
 * InyoMonitorFactory is a singleton class  that extends com.ibm.es.nuvo.inyo.util.InyoFactory.  It is used to
 * instantiate InyoMonitor objects that implement com.ibm.es.nuvo.inyo.util.InyoHandler to process a monitor action.
 */

public class InyoMonitorFactory extends InyoFactory
{

    private static final String copyright = "Confidential Source Materials (c) Example Vendor.";

    private static final String sourceClass = InyoMonitorFactory.class.getName();

    private Hashtable<String,InyoHandler> handlerTable;

   /**
    * Single instance accessor.
    * @return single instance
    */

    static public synchronized InyoFactory getInstance()
    {
        InyoTracer.entering(sourceClass, "getInstance");

        // Only create an InyoMonitorFactory if one does not already exist

        if (ownInstance == null)
        {
            ownInstance = new InyoMonitorFactory();
        }

        InyoTracer.exiting(sourceClass, "getInstance");
        return ownInstance;
    }

   /**
    * Create a new InyoMonitor for the index named in the input parameters.
    * @param  params - Hashtable containing input parameters for InyoHandler object
    * @return InyoHandler - handler for operation
    */

    @Override
    synchronized public InyoHandler getHandler(Hashtable params)
            throws InyoException
    {
        InyoTracer.entering(sourceClass, "getHandler");

        // The action parameter is read but does not affect which handler is built; every call
        // returns a monitor.
        String action = (String) params.get("action");
        String col = (String) params.get("index");

        InyoTracer.exiting(sourceClass, "getHandler");

        // A new monitor is built on each call and never put in handlerTable, which is why
        // removeHandler has nothing to undo.
        return new InyoMonitor(col);
    }

   /**
    * Handlers are not tracked, so there is nothing to remove.
    * @param params - input parameters of the handler
    */

    @Override
    synchronized public void removeHandler(Hashtable params)
            throws InyoException
    {
        return;
    }

   /**
    * "Shutdown" method.
    */
    @Override
    public void shutdown()
            throws InyoException
    {
        return;
    }

   /**
    * Constructor.
    */
    private InyoMonitorFactory()
    {
        InyoTracer.entering(sourceClass, "InyoMonitorFactory");
        // The table is created here but nothing in this class ever adds to it or reads from it.
        this.handlerTable = new Hashtable<String, InyoHandler>(30);
        InyoTracer.exiting(sourceClass, "InyoMonitorFactory");
    }

   /**
    * Singleton pattern - this is the one and only instance.
    */
   private static InyoMonitorFactory ownInstance = null;

}
