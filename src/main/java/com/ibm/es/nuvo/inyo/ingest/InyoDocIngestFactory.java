/*
 * Keeps one ingest handler per collection id for the whole process and hands it out to requests.
 * getHandler takes the collection id from the request parameters and looks it up. On a miss it
 * checks that the collection exists and has a valid version, then builds a multi handler for calls
 * judged to come from a java client and a single handler otherwise, and stores it in handlerTable.
 * A daemon cleaner thread, started by the private constructor, wakes every 20 seconds and drops
 * multi handlers that report completion and single handlers that report done, so a later request
 * gets a fresh handler. Creation and cleanup both lock handlerTable, so two requests for the same
 * missing collection cannot both create a handler.
 */
package com.ibm.es.nuvo.inyo.ingest;

import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.ecmts.common.config.validation.ValidationException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.configuration.ConfigurationManager;
import com.ibm.es.nuvo.configuration.ConfigurationRuntimeException;
import com.ibm.es.nuvo.inyo.util.InyoConstants;
import com.ibm.es.nuvo.inyo.util.InyoException;
import com.ibm.es.nuvo.inyo.util.InyoFactory;
import com.ibm.es.nuvo.inyo.util.InyoHandler;
import com.ibm.es.nuvo.inyo.util.InyoTracer;
import com.ibm.es.nuvo.inyo.util.InyoUtil;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InyoDocIngestFactory extends InyoFactory {
    private static final String copyright = "Sample Vendor Confidential OCO Source Materials \u00A9 Copyright Sample Vendor 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with"
            + " Sample Vendor.";
    private static final Logger s_logger = Logger.getLogger(InyoDocIngestFactory.class.getName());
    /**
     * Holds the cleaner thread; its constructor calls start, so assigning this field is what
     * launches the periodic cleanup.
     */
    private TerminatedHandlersCleaner cleaner = null;
    /**
     * Maps collection id to its live handler; it is also locked explicitly so the get-then-put in
     * getHandler and the scan-then-remove in the cleaner do not interleave.
     */
    private ConcurrentHashMap<String, InyoHandler> handlerTable;

    /**
     * Lazy singleton; the null check is synchronized, so only one instance and one cleaner thread
     * are ever created.
     */
    public static synchronized InyoDocIngestFactory getInstance() {
        InyoTracer.entering();
        if (ownInstance == null)
            ownInstance = new InyoDocIngestFactory();
        InyoTracer.exiting();
        return ownInstance;
    }

    /*
     * Get Active Handler
     */
    public synchronized InyoHandler getActiveHandler(Hashtable params) throws InyoException {
        InyoTracer.entering();
        String colId = InyoUtil.getCollectionIdFromRequest(params);
        InyoHandler handler;
        synchronized (handlerTable) {
            handler = handlerTable.get(colId);
        }

        return handler;
    }

    @Override
    public synchronized InyoHandler getHandler(Hashtable params) throws InyoException {
        InyoTracer.entering();
        String colId = InyoUtil.getCollectionIdFromRequest(params);
        String locale = (String) params.get("locale");
        String action = (String) params.get("action");
        InyoHandler handler;
        synchronized (handlerTable) {

            handler = handlerTable.get(colId);

            if (handler == null) {
                ConfigurationManager config = ConfigurationManager.getConfigurationManager();
                // A missing collection is rejected with D0006E unless the action is getDocuments,
                // which goes on and gets a new handler anyway.
                if (!config.collectionExists(colId) && !action.equals("getDocuments")) {
                    InyoException ae = new InyoException(Level.INFO, new Message("D0006E.NONEXISTANT_COLLECTION", colId), locale);
                    throw ae;
                }
                try {
                    // A version validation failure is rethrown as an InyoException carrying the
                    // configuration error message, and no handler is stored.
                    ConfigurationManager.validateCollectionVersion(colId);
                } catch (ConfigurationRuntimeException ex) {
                    InyoException ae = new InyoException(Level.INFO, ex.getErrorMessage());
                    throw ae;
                }
                String batchId = (String) params.get("batchId");

                // java clients get a multi handler, all others a single handler
                if (isJavaClientAction(batchId, action, params))
                    handler = new DocIngestHandlerMulti(colId);
                else {
                    handler = new DocIngestHandlerSingle(colId);
                }
                // set time out of handler to the configured max idle time
                try {
                    // The configured max idle time in milliseconds becomes the handler's timeout;
                    // if reading the setting fails, setTimeOut is not called.
                    handler.setTimeOut(CFG.System().getMaxIdleTimeMs());
                } catch (ValidationException e) {
                }
                // debug and profile are inherited from InyoFactory and are copied onto a handler
                // only when it is created, so later changes do not reach handlers already in the
                // table.
                if (debug) {
                    handler.setDebugState(true);
                }

                if (profile) {
                    handler.setProfileState(true);
                }
                handlerTable.put(colId, handler);
            }
            InyoTracer.exiting();
            // Every getHandler call that returns a multi handler, new or reused, increments its
            // user counter, so each caller counts once; single handlers have no counter.
            if (handler instanceof DocIngestHandlerMulti) {
                ((DocIngestHandlerMulti) handler).incHandlerUserCounter();
            }

            return handler;
        } // synchronized(handlerTable)
    } // getHandler

    /*
     * We determine based on few checks if the current call is from java client or not
     */
    private boolean isJavaClientAction(String batchId, String action, Hashtable params) {
        // A request counts as a java client when it carries a batchId or uses one of the six
        // listed actions. For example, action loadIndexer with no batchId returns true, while
        // setConstructorConfiguration returns true only when clientType is javaClient.
        boolean isJavaClient = false;

        if ((batchId != null) || (action.equals("startOutputingMessages")) || (action.equals("getBatchId"))
                || (action.equals("areDocumentsPendings")) || (action.equals("stopOutputingMessages"))
                || (action.equals("isCollectionOpenForWriting")) || (action.equals("loadIndexer"))) {
            isJavaClient = true;
        }

        if ((!isJavaClient) && (action.equals("setConstructorConfiguration"))) {
            String clientType = (String) params.get("clientType");
            if ((clientType != null) && (clientType.equals("javaClient"))) {
                isJavaClient = true;
            }
        }

        return isJavaClient;
    }

    @Override
    synchronized public void removeHandler(Hashtable params) {
        InyoTracer.entering();
        String colId = InyoUtil.getCollectionIdFromRequest(params);
        // Drops the entry without closing the handler, so the next getHandler for that collection
        // builds a new one.
        handlerTable.remove(colId);
        InyoTracer.exiting();
    }

    /**
     * Closes the collection of a single handler that has timed out and is not already closing,
     * logs D0076I with the collection id and timeout, and returns true only in that case. Multi
     * handlers and unknown ids return false; the entry stays in the table.
     */
    public boolean closeTimedOutSingleHandler(String collectionId) {

        DocIngestHandler handler = (DocIngestHandler) handlerTable.get(collectionId);
        if (handler != null) {
            if (handler instanceof DocIngestHandlerSingle) {
                DocIngestHandlerSingle single = (DocIngestHandlerSingle) handler;
                if (single.isTimedOut()
                        && !single.isClosePending()) {
                    Message msg = new Message("D0076I.COLLECTION_TIMED_OUT");
                    msg.addArgument(collectionId);
                    msg.addArgument(single.getTimeOutMs());
                    s_logger.log(Level.INFO, msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));

                    single.closeCollection();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void shutdown() throws InyoException {
    }

    /**
     * Private so getInstance is the only way to create the factory; the table is built before the
     * cleaner because the cleaner thread reads handlerTable.
     */
    private InyoDocIngestFactory() {
        super();
        InyoTracer.entering();

        handlerTable = new ConcurrentHashMap<String, InyoHandler>(30);

        // start thread to clean handlerTable
        cleaner = new TerminatedHandlersCleaner();

        InyoTracer.exiting();
    }

    private static InyoDocIngestFactory ownInstance = null;

    /*
     * Cleaner that periodically iterates over the handler collection table
     */
    class TerminatedHandlersCleaner extends Thread {
        /**
         * Milliseconds between sweeps, so the table is checked every 20 seconds.
         */
        private int VALIDATE_PERIOD = 20000;

        public TerminatedHandlersCleaner() {
            super("Terminated Handlers Cleaner");
            // A daemon thread, so the endless sweep loop does not keep the JVM alive.
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            // Loops for the life of the process; an interrupt only cuts a sleep short, and the
            // sweep then runs at once.
            while (true) {
                try {
                    sleep(VALIDATE_PERIOD);
                } catch (InterruptedException iexc) {
                }

                synchronized (handlerTable) {
                    Collection<String> handlerKeys = handlerTable.keySet();
                    // Keys are collected during the scan and removed only afterwards, so the key
                    // set is not changed while it is being iterated.
                    Vector<String> completedHandlers = new Vector<String>();
                    for (String collectionID : handlerKeys) {
                        DocIngestHandler handler = (DocIngestHandler) handlerTable.get(collectionID);
                        if (handler instanceof DocIngestHandlerMulti) {
                            DocIngestHandlerMulti multiHandler = (DocIngestHandlerMulti) handler;
                            if (multiHandler.isCompleted()) {
                                // A completed multi handler is told to shut down its committer
                                // before it is dropped from the table.
                                multiHandler.setToShutdownCommiter(true);
                                completedHandlers.add(collectionID);
                            }
                        } else if (handler instanceof DocIngestHandlerSingle) {
                            DocIngestHandlerSingle singleHandler = (DocIngestHandlerSingle) handler;
                            if (singleHandler.done())
                                completedHandlers.add(collectionID);
                        }
                    }
                    for (String key : completedHandlers) {
                        handlerTable.remove(key);
                    }
                }
            } // while
        } // run
    }

}
