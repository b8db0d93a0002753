/*
 * Handles administrative requests for one collection. execute reads the action header and sends
 * each request to a private method that creates or deletes collections, updates or optimizes
 * indexes, runs backup and restore, imports or exports synonyms and stopwords, releases indexers
 * and searchers, or hands out client IDs. The action field, read and written through synchronized
 * getAction and setAction, marks the operation in progress, and execute refuses every request
 * except getNextClientId until it is back at NONE. Backup and restore run as agents whose
 * TaskStatus is kept in brStatus under brStatusLock, so their action lasts until getStatus or a
 * later execute sees the task stopped. Optimization runs on its own thread, and its Future is kept
 * in a static map that every instance can read.
 */
package com.ibm.es.nuvo.inyo.admin;

import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.ecmts.common.config.api.CollectionOnly;
import com.ibm.ecmts.constructor.ConstructorsRepository;
import com.ibm.es.nuvo.GlobalSystem;
import com.ibm.es.nuvo.backup.BackupAgent;
import com.ibm.es.nuvo.backup.BackupConfiguration;
import com.ibm.es.nuvo.backup.BackupManager;
import com.ibm.es.nuvo.backup.TaskStatus;
import com.ibm.es.nuvo.backup.jdbc.JDBCBackupManager;
import com.ibm.es.nuvo.bufferCache.BlockCache;
import com.ibm.es.nuvo.cache.IndexerCache;
import com.ibm.es.nuvo.cache.SearchableCache;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.configuration.ConfigurationManager;
import com.ibm.es.nuvo.configuration.ConfigurationManagerException;
import com.ibm.es.nuvo.configuration.ConfigurationObjectNotExistsException;
import com.ibm.es.nuvo.configuration.tool.StopwordTool;
import com.ibm.es.nuvo.indexer.IndexFactoryImpl;
import com.ibm.es.nuvo.indexer.IndexImpl;
import com.ibm.es.nuvo.indexer.IndexServiceImpl;
import com.ibm.es.nuvo.indexer.IndexerException;
import com.ibm.es.nuvo.inyo.NamedDefaultThreadFactory;
import com.ibm.es.nuvo.inyo.ingest.InyoDocIngestFactory;
import com.ibm.es.nuvo.inyo.util.InyoConstants;
import com.ibm.es.nuvo.inyo.util.InyoException;
import com.ibm.es.nuvo.inyo.util.InyoHandler;
import com.ibm.es.nuvo.inyo.util.InyoSocketUtil;
import com.ibm.es.nuvo.inyo.util.InyoTracer;
import com.ibm.es.nuvo.inyo.util.InyoUtil;
import com.ibm.es.nuvo.inyo.util.StatusStructure;
import com.ibm.es.nuvo.inyo.util.StopwordsXmlReader;
import com.ibm.es.nuvo.search.SearcherFactory;
import com.ibm.es.nuvo.search.query.LinguisticQueryParser;
import com.ibm.es.nuvo.synonym.index.SynonymIndexSearcher;
import com.ibm.es.nuvo.synonym.request.ImportSynonymRequest;
import com.ibm.es.nuvo.synonym.request.RemoveAllSynonymRequest;
import com.ibm.es.nuvo.util.MonitorUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.index.IndexNotFoundException;
import org.apache.lucene.search.IndexSearcher;

/**
 * This class provides the implementation for managing collections. It contains
 * methods to create a collection, delete a collection, update an index, back up and
 * restore a collection, optimize an index and manage synonyms and stopwords. OptimizeRunner
 * is an inner class used for executing an index optimize in a separate thread.
 */
public class CollectionAdmin implements InyoHandler {

    private static final String copyright = "Example Corp. Confidential OCO Source Materials \u00a9 Copyright Example Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

    private static final String sourceClass = CollectionAdmin.class.getName();
    private static final Logger s_logger = Logger.getLogger(sourceClass);

    // Holds collections that are undergoing optimization.  Separate admin instances
    // may fetch state for other CollectionAdmin instances, eg if one CollectionAdmin instance starts an optimization and a second attempts to get status of the optimization
    private static Map<String,Future<Boolean>> optimizedCollections = new Hashtable<String, Future<Boolean>>();


    // to generate the message for debugging
    private StringBuffer traceMonitor;

    /**
     * Constructor for the collection admin class.
     * @param col Collection to perform admin operation on
     */
    public CollectionAdmin(String col) {
        // Binds this handler to the collection ID col. The action starts at NONE so the first
        // execute call is not refused as concurrent, and debug and profile start false until
        // setDebugState or setProfileState change them.
        InyoTracer.entering();

        this.colID = col;
        this.debug = false;
        this.profile = false;
        this.action = AdminAction.NONE;

        this.traceMonitor = new StringBuffer();
        // Seeds the trace buffer with one line naming the collection and the initial NONE action.
        this.traceMonitor.append("Init CollectionAdmin for collection " + this.colID + " Action is set to NONE" + "\n");

        InyoTracer.exiting();
    }

    /* (non-Javadoc)
     * @see com.ibm.es.nuvo.inyo.util.InyoHandler#execute(java.util.Hashtable, java.io.DataInputStream, java.io.DataOutputStream)
     */
    @Override
    public void execute(Hashtable headers, DataInputStream in,
        DataOutputStream out) throws InyoException {

        // Runs one admin request in three steps: it clears a finished backup or restore task,
        // rejects the request if another action is still marked as running, then picks the handler
        // method by an exact, case-sensitive match on the action header. Each branch does its own
        // validation and error wrapping. An action name that matches no branch ends in
        // D0027E.UNSUPORTED_ACTION.
        InyoTracer.entering();

        // Clear a finished backup/restore task so that other admin actions can run
        synchronized (this.brStatusLock) {
            // A stopped task is cleared here whether it succeeded or failed, so a FAILED result
            // from getStatus can only be read until the next request reaches this handler.
            // setAction is called while brStatusLock is held, so the lock order is brStatusLock
            // first, then this object's monitor.
            if ((this.brStatus != null) && this.brStatus.getExecutionState() == TaskStatus.ExecutionState.Stopped) {
                this.brStatus = null; // done with this backup task
                setAction(AdminAction.NONE);
            }
        }

        String locale = (String) headers.get("locale");
        String act = (String) headers.get("action");
        AdminAction currentAction = getAction();

        // getNextClientId is exempt, so a client can still get an ID while a long action such as a
        // backup keeps the action away from NONE. getNextClientIdWithStatus gets no such
        // exemption.
        if (currentAction != AdminAction.NONE && !act.equals("getNextClientId")) {

            s_logger.info("Admin action \"" + act + "\" called during admin action \"" + currentAction + "\" on collection \"" + this.colID + "\"");
            // The thread dump, the indexer cache state and the stack saved by the last setAction
            // are gathered only when FINE logging is enabled.
            if (s_logger.isLoggable(Level.FINE))
               s_logger.fine("StackTrace: " + MonitorUtils.getThreadsDump() + "\nIndexerCache: " + IndexerCache.getCacheState() +
                     "\nPrevious Admin action callstack: " + this.lastAdminActionStack);
            Message m = new Message("D0060W.CONCURRENT_ADMIN_ACTION_NOT_ALLOWED", currentAction, act, this.colID);
            throw new InyoException(m, locale);
        }

        if (act.equals("createCollection")) {
            createCollection(headers);
        }
        else if (act.equals("getNextClientId")) {
            getNextClientId(out);
            // Records in the headers that this branch writes its own reply to out.
            headers.put("ResponseSent", "true");
        }
        else if (act.equals("getNextClientIdWithStatus")) {
            getNextClientIdWithStatus(headers, out);
            headers.put("ResponseSent", "true");
        }
        else if (act.equals("getFileSeparator")) {
            getFileSeparator(out);
        }
        else if (act.equals("deleteCollection")) {
            deleteCollection(headers);
        }
        else if (act.equals("updateIndex")) {
            updateIndex(headers);
        }
        else if (act.equals("reorgIndex")) {
            reorgIndex(headers);
        }
        else if (act.equals("backup")) {
            backUpCollection(headers);
        }
        else if (act.equals("restore")) {
            restoreCollection(headers);
        }
        else if (act.equals("indexOptimize")) {
            optimizeCollection(headers, out);
        }
        else if (act.equals("isIndexOptimizeRunning")) {
            getOptimizationStatus(headers, out);
        }
        else if (act.equals("importSynonym") || act.equals("removeSynonym")) {
            // A language header selects the per-language synonym dictionary. Without it, the
            // synonyms of the requested collection are changed.
            String language = (String) headers.get("language");
            if ( language == null ) {
            	updateCollectionSynonyms(headers);
            }
            else {
            	updateLanguageSynonyms(headers);
            }
        }
        else if (act.equals("importSynonymData")) {
        	String language = (String) headers.get("language");
        	if ( language == null ) {
        		updateCollectionSynonymsData(headers);
        	}
        	else {
        		updateLanguageSynonymsData(headers);
        	}
        }
        else if (act.equals("exportSynonymData")) {
            // ResponseSent is set before the export runs, so it stays set even when the export
            // throws.
            headers.put("ResponseSent", "true");
            String language = (String) headers.get("language");
            if ( language == null) {
    	    	exportCollectionSynonymsData(headers, out);
            }
            else {
	    	    exportLanguageSynonymsData(headers, out);
            }
        }       
        else if (act.equals("importStopwordsData")) {
        	importStopwordsData(headers);
        }
        else if (act.equals("exportStopwordsData")) {
            headers.put("ResponseSent", "true");
            exportStopwordsData(headers, out);
        }        
        else if (act.equals("releaseIndexer")) {
            headers.put("ResponseSent", "true");
            releaseIndexer(headers, out);
        }
        else if (act.equals("releaseSearcher")) {
            headers.put("ResponseSent", "true");
            releaseSearcher(headers, out);
        }
        else {
            throw new InyoException(new Message("D0027E.UNSUPORTED_ACTION", act), locale);
        }
        InyoTracer.exiting();
    }

    /* (non-Javadoc)
     * @see com.ibm.es.nuvo.inyo.util.InyoHandler#getStatus()
     */
    @Override
    public StatusStructure getStatus() throws InyoException {

        // Maps the current action to a status. NONE gives DONE, and BACKUP or RESTORE are read
        // from the backup task status. For any other action value, stats stays null and null is
        // returned.
        InyoTracer.entering();

        StatusStructure stats = null;

        if (action == AdminAction.NONE) {
            stats = new StatusStructure(StatusStructure.StatusCode.DONE);
        }
        else if (action == AdminAction.BACKUP || action == AdminAction.RESTORE) {
            synchronized (this.brStatusLock) {
                // No recorded task, for example after execute has cleared it, reads as DONE.
                if (this.brStatus == null)
                    stats = new StatusStructure(StatusStructure.StatusCode.DONE);
                else if (this.brStatus.getExecutionState() != TaskStatus.ExecutionState.Stopped)
                    stats = new StatusStructure(StatusStructure.StatusCode.WORKING);
                else if (this.brStatus.getThrowable() == null && this.brStatus.isInterruptRequested() == false) {
                    // A clean stop, with no error and no interrupt request, ends the backup or
                    // restore action here and frees the handler for other requests.
                    this.brStatus = null; // done with this backup task
                    setAction(AdminAction.NONE);
                    stats = new StatusStructure(StatusStructure.StatusCode.DONE);
                }
                else {
                    // An error or an interrupt request gives FAILED. brStatus is kept, so repeated
                    // polls keep reporting the failure until execute clears it. An interrupt that
                    // carries no throwable gives FAILED with no error attached.
                    stats = new StatusStructure(StatusStructure.StatusCode.FAILED);

                    if (this.brStatus.getThrowable() != null) {
                        stats.setError(new InyoException(this.brStatus.getThrowable()));
                    }
                }
            }
        }

        return stats;
    }

    /* (non-Javadoc)
     * @see com.ibm.es.nuvo.inyo.util.InyoHandler#shutdown(java.util.Hashtable, java.io.OutputStream)
     */
    @Override
    public void shutdown(Hashtable headers, OutputStream out)
            throws InyoException {
        // There are no threads that need to be shut down here
    }

    /* (non-Javadoc)
     * @see com.ibm.es.nuvo.inyo.util.InyoHandler#shutdown()
     */
    @Override
    public void shutdown() throws InyoException {
        // There are no threads to be shut down here
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.es.nuvo.inyo.util.InyoHandler#setDebugState(boolean)
     */
    @Override
    public void setDebugState(boolean val) {
        InyoTracer.entering();
        this.debug = val;
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.es.nuvo.inyo.util.InyoHandler#setProfileState(boolean)
     */
    @Override
    public void setProfileState(boolean val) {
        InyoTracer.entering();
        this.profile = val;
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.es.nuvo.inyo.util.InyoHandler#done()
     */
    @Override
    public boolean done() {
        InyoTracer.entering();
        // Done means no action is marked. After a backup or restore has started, this stays false
        // until getStatus or execute clears the finished task.
        return getAction() == AdminAction.NONE;
    }

    /**
     * Creates a collection's configuration. The configuration directory comes from colConfDir or,
     * when that is missing or empty, from the collection ID. forceMorphologicalForCJK, dataDir,
     * desc and ctor.name are optional and are applied to the new collection object before it is
     * stored. Any exception inside the try, including the constructor checks below, is rethrown
     * wrapped in R0007E.CREATE_COLLECTION_ERROR.
     */
    private void createCollection(Hashtable params) throws InyoException {

        InyoTracer.entering();

        String collectionId = (String) params.get("index");
        String dataDir = (String) params.get("dataDir");
        String configurationDir = (String) params.get("colConfDir");
        String description = (String) params.get("desc");
        String tokenization = (String) params.get("forceMorphologicalForCJK");
        String defaultConstructorName = (String) params.get("ctor.name");

        if (configurationDir == null || configurationDir.equals("")) {
            // No configuration directory given: derive it from the collection ID
            configurationDir = ConfigurationManager.getConfigurationManager().buildIdDirectoryName(collectionId);

        } else {
            // The config dir was passed in.  Get last folder name and check to see if it is the collection ID.
            int idx = Math.max(configurationDir.lastIndexOf("/"), configurationDir.lastIndexOf("\\"));
            // Index idx now points at the last slash

            while (idx >= 0 && idx == configurationDir.length() - 1) {
                // the last character is the slash, get path up to and back to idx
                configurationDir = configurationDir.substring(0, idx);
                // Trailing separators are stripped one at a time. For "/data/conf/", idx starts at
                // 10, the final slash is removed to give "/data/conf", and idx becomes 5.
                idx = Math.max(configurationDir.lastIndexOf("/"), configurationDir.lastIndexOf("\\"));
            }

            // When the last path segment is not the collection ID, the ID is appended. With ID
            // "col1", "/data/conf" becomes "/data/conf" plus separator plus "col1", while
            // "/data/col1" is left as it is. A path with no separator (idx -1) or with only a
            // leading one (idx 0) always gets the ID appended, so "col1" becomes "col1" plus
            // separator plus "col1".
            if (idx <= 0 || !configurationDir.substring(idx + 1).equals(collectionId)) {
                // The directory is something other than the collection name, so add the ID of the collection
                configurationDir += File.separator + collectionId;
            }
        }

        // Only "true" or "false", in any case, is accepted. This check runs before the action is
        // set, so a bad value is rejected without touching the action.
        if (tokenization != null && !tokenization.equalsIgnoreCase("true") && !tokenization.equalsIgnoreCase("false")) {
            InyoException ae = new InyoException(Level.INFO, new Message("G0009E.ARGUMENT_INVALID_VALUE", "forceMorphologicalForCJK", tokenization));
            ae.setLocale((String) params.get("locale"));
            throw ae;
        }

        Message msg = new Message("D0075I.REQUEST_RECVD", params.get("action"), collectionId);
        s_logger.log(Level.INFO, msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));

        // The action is set only after validation and logging. The finally block resets it whether
        // creation succeeds or fails.
        setAction(AdminAction.CREATE_COL);

        try {
            ConfigurationManager configurationManager = ConfigurationManager.getConfigurationManager();

            // Create collection and set the description, physical path and forceNgramForCJK if non-null
            CollectionOnly collection = ConfigurationManager.createCollectionObject(configurationDir);

            if (tokenization != null) {
                // The header asks for morphological CJK tokenization, so the stored flag is its
                // inverse: "true" sets forceNgramForCJK to false, and "false" sets it to true.
                boolean forceMorphologicalForCJK = new Boolean(tokenization).booleanValue();
                collection.setForceNgramForCJK(!forceMorphologicalForCJK);
            }
            // dataDir becomes the physical path only when its parent is not the configuration
            // directory. A dataDir placed directly inside the configuration directory is ignored.
            if ((dataDir != null) && dataDir.length() > 0) {
                // verify that the parent of dataDir is not the config dir
                if (!new File(dataDir).getParentFile().equals(new File(configurationDir)))
                collection.setPhysicalPath(dataDir);
            }

            if ((description != null) && description.length() > 0) {
                collection.setDescription(description);
            }

            // A blank constructor name is ignored. A named constructor must exist and be ready.
            // Otherwise the InyoException thrown here is caught below and becomes the cause of the
            // create error.
            if (defaultConstructorName != null && !defaultConstructorName.trim().equals("")) {
                if (ConstructorsRepository.getConstructor(defaultConstructorName) == null) {
                    InyoException e = new InyoException(Level.SEVERE, new Message("G0189E.CONSTRUCTOR_NOT_FOUND", defaultConstructorName));
                    e.setLocale((String) params.get("locale"));
                    throw e;
                }
                if (ConstructorsRepository.getConstructorStatus(defaultConstructorName) != ConstructorsRepository.ConstructorStatus.IS_READY) {
                    InyoException e = new InyoException(Level.SEVERE, new Message("G0188E.COULD_NOT_POPULATE_DOC_CONSTRUCTOR_IS_NOR_READY", defaultConstructorName));
                    e.setLocale((String) params.get("locale"));
                    throw e;
                }

                collection.setDefaultConstructorName(defaultConstructorName);
            }

            // The collection is stored last, after every check and optional setting above.
            configurationManager.createCollection(collection);
        }
        catch (Exception ce) {
            InyoException e = new InyoException(Level.WARNING, new Message("R0007E.CREATE_COLLECTION_ERROR", collectionId), ce);
            e.setLocale((String) params.get("locale"));
            throw e;
        }
        finally {
            setAction(AdminAction.NONE);
        }

        InyoTracer.exiting();
    }

    /**
     * Removes a collection's configuration and its buffered blocks. When colConfDir is given, it
     * replaces the index header as the value passed to buildIdDirectoryName, and the resulting
     * name is the key for both the block cache and removeCollection. Only ExtendedException is
     * caught and wrapped in R0008E. The finally block resets the action either way.
     */
    private void deleteCollection(Hashtable params) throws InyoException {
        InyoTracer.entering();

        setAction(AdminAction.DELETE_COL);

        String configurationDir;
        String collectionId;

        // If a configuration directory exists, use it - otherwise use the ID of the collection as the directory name

        configurationDir = (String) params.get("colConfDir");
        collectionId = (String) params.get("index");

        Message msg = new Message("D0067I.DELETE_COLLECTION_REQUEST",collectionId);
        s_logger.log(Level.INFO, msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));

        // Remove the collection
        try {
            ConfigurationManager configurationManager = ConfigurationManager.getConfigurationManager();

            if (configurationDir != null && configurationDir.length() > 0) {
                collectionId = configurationDir;
            }

            collectionId = ConfigurationManager.getConfigurationManager().buildIdDirectoryName(collectionId);

            //delete the buffered blocks for this collection
            if (BlockCache.getInstance() != null) {
                // Buffered blocks are dropped before the configuration is removed. When no cache
                // instance exists, this step is skipped.
                BlockCache.getInstance().deleteCollectionBuffered(collectionId);
            }

            configurationManager.removeCollection(collectionId);
        }
        catch (ExtendedException e) {
            // Once buildIdDirectoryName has run, the message carries the rebuilt name rather than
            // the original index header.
            InyoException ae = new InyoException(Level.INFO, new Message("R0008E.DELETE_COLLECTION_ERROR", collectionId), e);
            ae.setLocale((String) params.get("locale"));
            throw ae;
        }
        finally {
            setAction(AdminAction.NONE);
        }

        InyoTracer.exiting();
    }

    /**
     * This method updates the index of the collection named in the request and
     * increments the collection's backup generation.
     *
     * @param params - holds the request parameters.
     *
     * @throws InyoException If there is an error trying to update the index.
     */
    private void updateIndex(Hashtable params) throws InyoException {

        InyoTracer.entering();

        String colId = InyoUtil.getCollectionIdFromRequest(params);

        IndexServiceImpl indexService = null;
        IndexFactoryImpl indexFactory = new IndexFactoryImpl();

        indexService = indexFactory.getIndexService(null);

        // The action is set before the existence check, so the failure path below has to reset it
        // itself. lastPreviousAction records UPDATE_INDEX for this collection in the static map
        // shared by all instances.
        setAction(AdminAction.UPDATE_INDEX);
        lastPreviousAction.put(colId, AdminAction.UPDATE_INDEX);

        if (!ConfigurationManager.getConfigurationManager().collectionExists(colId)) {
            InyoException ie = new InyoException(new Message("G0065E.COLLECTION_DOES_NOT_EXIST_ERROR", colId));
            ie.setLocale((String) params.get("locale"));
            setAction(AdminAction.NONE);
            throw ie;
        }

        try {
            // The index is updated first, and the backup generation is incremented only
            // afterwards, so a failed update leaves the generation unchanged.
            IndexImpl index = indexService.getIndex(colId);

            // Now update the index
            index.updateIndex();

            // Increment the collection backup generation in the collection-only configuration
            CollectionOnly collection = ConfigurationManager.getConfigurationManager().getCollectionOnly(colId);
            if (collection == null) {
                throw new ConfigurationManagerException(new Message("P5001E.NO_COLLECTION_CONFIG", colId));
            }
            collection.incrementBackupGeneration();
        }
        catch (ExtendedException e) {
            InyoException ae = null;

            // check if it's an IOException that occurred
            ArrayList<Message> msgs = e.getChainedMessages();
            // An I/O failure is recognised by the text "IOException" in any chained message. The
            // first match gives D0066E.FATAL_IO_ERROR. With no match, the error is
            // G0063E.COLLECTION_UPDATE_ERROR with the collection ID.
            for (int i = 0; i < msgs.size(); i++) {
                if (msgs.get(i).getFormattedText().contains("IOException")) {
                    ae = new InyoException(new Message("D0066E.FATAL_IO_ERROR"), e);
                    break;
                }
            }

            if (ae == null) // was not an IOException
                ae = new InyoException(new Message("G0063E.COLLECTION_UPDATE_ERROR", colId), e);

            ae.setLocale((String) params.get("locale"));
            throw ae;
        }
        finally {
            setAction(AdminAction.NONE);
        }

        InyoTracer.exiting();
    }

    private void reorgIndex(Hashtable params) throws InyoException {
    }

    /**
     * Not implemented in the CollectionAdmin handler.
     *
     * @param timeinMillis - Amount of time to set the timeout for.
     */
    @Override
    public void setTimeOut(int timeinMillis) {

    }

    /**
     * This method is responsible for backing up a collection.
     *
     * @param params - Contains the parameters for this backup.
     *
     * @throws InyoException If there is an error trying to backup the collection.
     */
    private void backUpCollection(Hashtable<String, String> params) throws InyoException {
        // Starts an asynchronous backup. It refuses while the collection's active ingest handler
        // reports WORKING, then sets the action to BACKUP, refreshes the collection's users and
        // passes control to executeTransfer. On success the action stays BACKUP until getStatus or
        // execute finds the task stopped. Any exception here, including the WORKING refusal,
        // resets the action to NONE and is wrapped in X0044W.BNR.
        InyoTracer.entering();

        String collectionID = InyoUtil.getCollectionIdFromRequest(params);

        try {
            // refuse to back up while the active handler is still working
            InyoHandler handler = InyoDocIngestFactory.getInstance().getActiveHandler(params);
            // A handler that is absent, that returns a null status or that is not WORKING lets the
            // backup proceed.
            if (handler != null && handler.getStatus() != null && StatusStructure.intToStatus(handler.getStatus().getStatus()) == StatusStructure.StatusCode.WORKING)
                throw new InyoException(new Message("X0078E.BACK_UP_FAILED_COLLECTION_IN_ACTION", collectionID));

            setAction(AdminAction.BACKUP);
            // put returns the action recorded earlier for this collection in the static map, or
            // null if there was none.
            AdminAction lastPrevious = lastPreviousAction.put(collectionID, AdminAction.BACKUP);

            ConfigurationManager configurationManager = ConfigurationManager.getConfigurationManager();
            configurationManager.refreshCollectionUsers(collectionID, true, true);

            // executeTransfer does not throw when agent creation or start fails. It records the
            // failure in brStatus, so such failures show up later through getStatus, not here.
            this.executeTransfer(BackupManager.TransferDirection.Backup, params);
        }
        catch (Exception e) {
            setAction(AdminAction.NONE);
            throw new InyoException(new Message("X0044W.BNR", collectionID), e);
        }

        InyoTracer.exiting();
    }

    /**
     * This method is responsible for restoring up a collection.
     *
     * @param params - Contains the parameters for this restore.
     *
     * @throws InyoException If there is an error trying to restore the collection.
     */
    private void restoreCollection(Hashtable<String, String> params) throws InyoException {
        // Starts an asynchronous restore. The collection is marked quiescent before its users are
        // refreshed and the transfer begins. If anything in the try fails, quiescence is switched
        // off again, with errors from that call ignored, and the action goes back to NONE before
        // the failure is wrapped in X0044W.BNR. On success, quiescence stays set as far as this
        // method is concerned.
        InyoTracer.entering();

        String collectionID = InyoUtil.getCollectionIdFromRequest(params);

        try {

            setAction(AdminAction.RESTORE);
            BackupAgent.setCollectionQuiescence(collectionID, true);

            ConfigurationManager configurationManager = ConfigurationManager.getConfigurationManager();
            configurationManager.refreshCollectionUsers(collectionID, true, true);

            this.executeTransfer(BackupManager.TransferDirection.Restore, params);

        }
        catch (Exception e) {
            try {
                BackupAgent.setCollectionQuiescence(collectionID, false);
            }
            catch (Exception e2) {
                // nothing I can do here!
            }

            setAction(AdminAction.NONE);
            throw new InyoException(new Message("X0044W.BNR", collectionID), e);
        }

        InyoTracer.exiting();
    }

    /**
     * This method is responsible for optimizing the collection's index.
     *
     * @param params - Contains the parameters for this optimize.
     * @param out - The data output stream used for sending errors
     *
     * @throws InyoException If there is an error trying to optimize the index.
     */
    private void optimizeCollection(Hashtable<String, String> params, DataOutputStream out) throws InyoException {
        // Starts an index optimization in the background. When getOptimizationAvailability returns
        // an error code, a FAILED status is written to out and the method returns. Otherwise a new
        // single-thread executor runs an OptimizeRunner, and its Future is stored under the
        // collection ID. The action is reset right after submission, so other admin actions are
        // accepted while the optimization runs, and its progress is read through
        // isIndexOptimizeRunning.
        InyoTracer.entering();

        String colId = InyoUtil.getCollectionIdFromRequest(params);
        String locale = params.get("locale");

        IndexServiceImpl indexService = null;
        IndexFactoryImpl indexFactory = new IndexFactoryImpl();

        indexService = indexFactory.getIndexService(null);

        setAction(AdminAction.OPTIMIZE_INDEX);

        IndexImpl index = indexService.getIndex(colId);
        // A null code means optimization may run now. A non-null code becomes the message key of
        // the error sent back, with "optimizeCollection" and the collection ID as its arguments.
        String noAvailabilityErrorCode = index.getOptimizationAvailability();
        // make sure index optimization is currently possible
        if (noAvailabilityErrorCode != null) {
            // send the response to the client and exit
            params.put("ResponseSent", "true");
            StatusStructure status = new StatusStructure(StatusStructure.StatusCode.FAILED);
            InyoException ex = new InyoException(new Message(noAvailabilityErrorCode, "optimizeCollection", colId));
            ex.setLocale(locale);
            status.setError(ex);
            s_logger.log(Level.SEVERE, ex.getFormattedText(true));
            // The reply is written here, which is why ResponseSent was set above. On the
            // submission path, this method writes nothing to out.
            InyoSocketUtil.sendResponse(out, status);
            setAction(AdminAction.NONE);
            return;
        }

        OptimizeRunner optimizerTask = new OptimizeRunner(index, colId);
        ExecutorService executorService = Executors.newSingleThreadExecutor(new NamedDefaultThreadFactory("Collection Admin Optimize Runner Thread"));
        // put replaces any earlier Future for the same collection, so status requests see the most
        // recent optimization.
        optimizedCollections.put(colId, executorService.submit(optimizerTask));

        setAction(AdminAction.NONE);

        InyoTracer.exiting();
    }

    /** This method is responsible for getting the status of an collection undergoing optimization
     * Based on the future object, we find if the task is completed
     * If Exceptions occurred in the optimization process and we want to know what exactly happened,
     * we can call future.get() and an ExecutionException will be thrown which has the details of the actual exception
     *
     * @param params - Contains the parameters for this is getOptimizationStatus
     * @param out - Contains the outputstream for sending response
     *
     * @throws InyoException If there is an error sending the status.
     */
    private void getOptimizationStatus(Hashtable<String, String> params, DataOutputStream out) throws InyoException {
        // Writes exactly one status to out. It sends WORKING while the Future is still running,
        // DONE when the task finished normally, and FAILED with the task's error when the task
        // threw. It also sends FAILED with I0059W.OPTIMIZE_NO_DETAILS when no optimization was
        // submitted for the collection. The Future stays in the static map after it completes, so
        // repeated calls keep returning the same final result.
        InyoTracer.entering();

        String colId = InyoUtil.getCollectionIdFromRequest(params);
        String locale = params.get("locale");

        // The action is set only for the length of this call and is reset before the reply is
        // written.
        setAction(AdminAction.OPTIMIZE_INDEX_STATUS);
        StatusStructure status = null;
        boolean isDone = false;
        boolean hasException = false;
        if (optimizedCollections.containsKey(colId)) {
            Future<Boolean> OptimiazeStatus = optimizedCollections.get(colId);
            isDone = OptimiazeStatus.isDone();
            if (isDone) {
            	try {
            		// get on a finished Future does not block. It is called only so that a failed
            		// task rethrows its exception as ExecutionException.
            		OptimiazeStatus.get();
            	}
            	catch (ExecutionException e) {
            		hasException = true;
            		status = new StatusStructure(StatusStructure.StatusCode.FAILED);
            		InyoException ex = null;
            		Throwable th = e.getCause();
            		IndexerException ie = null;
            		// For an IndexerException, only its first chained message is reported. Any
            		// other cause is wrapped whole.
            		if ( th instanceof IndexerException ) {
            			ie = (IndexerException)th;
            			ex = new InyoException(ie.getChainedMessages().get(0));
            		}
            		else {
            			ex = new InyoException(e.getCause());
            		}
	                ex.setLocale(locale);
	                status.setError(ex);
	                s_logger.log(Level.SEVERE, "ExecutionException: " + ex.getFormattedText(true));
            	}
            	catch (InterruptedException ie) {
            		hasException = true;
            		status = new StatusStructure(StatusStructure.StatusCode.FAILED);
            		InyoException ex = null;
            		ex = new InyoException(ie.getCause());
	                ex.setLocale(locale);
	                status.setError(ex);
	                s_logger.log(Level.SEVERE, "InterruptedException: " + ex.getFormattedText(true));
            	}
            	if ( !hasException) {
                    status = new StatusStructure(StatusStructure.StatusCode.DONE);
            	}
           }
            else {
                status = new StatusStructure(StatusStructure.StatusCode.WORKING);
            }
        }
        else {
            status = new StatusStructure(StatusStructure.StatusCode.FAILED);
            InyoException ex = new InyoException(new Message("I0059W.OPTIMIZE_NO_DETAILS", colId));
            ex.setLocale(locale);
            status.setError(ex);
        }

        setAction(AdminAction.NONE);

        // send the response to the client and exit
        params.put("ResponseSent", "true");
        InyoSocketUtil.sendResponse(out, status);
        InyoTracer.exiting();
    }

    /**
     * This method will call the configured backup module to do the backup/restore
     * operation.
     * @param transferDirection - backup/restore
     * @param headers - Contains the parameter used during the backup/restore
     * operation.
     */
    private void executeTransfer(BackupManager.TransferDirection transferDirection, Hashtable<String, String> headers) {

        // Configures and starts the backup agent for one direction. Defaults are written into the
        // request headers, which then become the BackupConfiguration stored in the manager. The
        // agent's TaskStatus is published in brStatus before the agent starts, so getStatus can
        // follow it. Failures are logged and recorded in brStatus instead of being thrown.
        InyoTracer.entering();

        synchronized (this.backupManagerLock) {
            // Installs a JDBCBackupManager as the shared instance when none is set yet.
            if (BackupManager.getInstance() == null)
                BackupManager.setInstance(new JDBCBackupManager());
        }

        BackupManager bm = BackupManager.getInstance();

        // Without an indexes header, both the text index and the synonym index are transferred.
        if (headers.get("indexes") == null)
            headers.put("indexes", "text,synonym");
        String incrementalValue = headers.get("incremental");

        // The defaults differ by direction. A backup is incremental unless incremental is "false",
        // which sets force_backup true. A restore is forced unless incremental is "true", which
        // sets force_restore false. With no incremental header, a backup gets force_backup false
        // and a restore gets force_restore true.
        if (transferDirection == BackupManager.TransferDirection.Backup) {
            if (incrementalValue != null && incrementalValue.equalsIgnoreCase("false"))
                headers.put("force_backup", "true");
            else
                headers.put("force_backup", "false"); // default

        }
        else {
            if (incrementalValue != null && incrementalValue.equalsIgnoreCase("true"))
                headers.put("force_restore", "false");
            else
                headers.put("force_restore", "true"); // default
        }

        String collectionID = headers.get("index");

        BackupConfiguration bc = new BackupConfiguration(headers);

        // This should be the last call before kicking off the backup operation.
        bc.setProperty("collection", collectionID);
        bm.storeBackupConfiguration(bc);

        BackupAgent backupAgent = null;
        try {
            backupAgent = bm.createBackupAgentForCollection(collectionID, transferDirection);
            synchronized (this.brStatusLock) {
                // brStatus is set before startBackupAgent, so a status poll that arrives while the
                // agent starts already sees its task.
                this.brStatus = backupAgent.getBackupAgentStatus();
            }
            // A test-connection-only request creates the agent and exposes its status, but does
            // not start it.
            if (!bc.isTestConnectionOnly())
                backupAgent.startBackupAgent();
        }
        catch (Exception e) {
            ExtendedException wrapper = new ExtendedException(new Message("X0050E.BNR", collectionID), e);
            // record the failure so that getStatus reports it
            synchronized (this.brStatusLock) {
                // If the agent could not be created, there is no task, so a stopped one is built
                // to carry the error. getStatus then reports FAILED because a throwable is
                // present.
                if (this.brStatus == null) {
                    this.brStatus = new TaskStatus();
                    this.brStatus.setExecutionState(TaskStatus.ExecutionState.Stopped);
                }
                this.brStatus.recordFirstThrowable(wrapper);
            }
            s_logger.log(Level.SEVERE, wrapper.getFormattedText(true));
        }

        InyoTracer.exiting();
    }

    /**
     * This method imports or removes synonyms from the collection.
     *
     * @param params (locale, action, collection, file name, replace or not)
     * @throws InyoException
     *             when we have some exception such as failed to import or remove all
     *             synonyms.
     */
    private void updateCollectionSynonyms(Hashtable params) throws InyoException {
        InyoTracer.entering();

        setAction(AdminAction.UPDATE_SYNONYM);
        String act = (String) params.get("action");
        String colId = InyoUtil.getCollectionIdFromRequest(params);
        String locale = (String) params.get("locale");

        try {
            // Only importSynonym and removeSynonym reach this method from execute. Any other
            // action value falls through with no change made.
            if (act.equals("importSynonym")) {
                String fileName = (String) params.get("fileName");
                String replaceStr = (String) params.get("replace");
                // parseBoolean treats a missing replace header, or anything other than "true" in
                // any case, as false. In that case the existing synonyms are not removed before
                // the import.
                boolean replace = Boolean.parseBoolean(replaceStr);
                // The file is opened before any removal, so a missing file fails with G0215E
                // before the existing synonyms are touched.
                FileInputStream fis = new FileInputStream(new File(fileName));
                if (replace) {
                    RemoveAllSynonymRequest request = new RemoveAllSynonymRequest();
                    ConfigurationManager.getConfigurationManager().updateCollection(colId, request);
                }
                ImportSynonymRequest request = new ImportSynonymRequest(fis);
                ConfigurationManager.getConfigurationManager().updateCollection(colId, request);
            }
            else if (act.equals("removeSynonym")) {
                RemoveAllSynonymRequest request = new RemoveAllSynonymRequest();
                ConfigurationManager.getConfigurationManager().updateCollection(colId, request);
            }
        }
        catch (ConfigurationManagerException e) {
            InyoException ex = new InyoException(e);
            ex.setLocale(locale);
            throw ex;

        }
        catch (ConfigurationObjectNotExistsException e) {
            InyoException ex = new InyoException(e);
            ex.setLocale(locale);
            throw ex;
        }
        catch (FileNotFoundException e) {
            Message m = new Message("G0215E.SYNONYM_UPDATE_FILE_NOT_FOUND");
            InyoException ex = new InyoException(m, e);
            ex.setLocale(locale);
            throw ex;
        }
        finally{
            setAction(AdminAction.NONE);
        }
        InyoTracer.exiting();
    }

    /**
     * Follows the same flow as updateCollectionSynonyms, but applies the requests to the synonym
     * dictionary of the language named in the headers. After each change, it drops the query
     * parser's cached synonyms for that language.
     */
    private void updateLanguageSynonyms(Hashtable params) throws InyoException {
        InyoTracer.entering();
        setAction(AdminAction.UPDATE_SYNONYM);
        String act = (String) params.get("action");
        String locale = (String) params.get("locale");
        String language = (String) params.get("language");

        try {
            if (act.equals("importSynonym")) {
                String fileName = (String) params.get("fileName");
                String replaceStr = (String) params.get("replace");
                boolean replace = Boolean.parseBoolean(replaceStr);
                FileInputStream fis = new FileInputStream(new File(fileName));
                if (replace) {
                    RemoveAllSynonymRequest request = new RemoveAllSynonymRequest();
                    ConfigurationManager.getConfigurationManager().updateLanguageSynonyms(language, request);
                }
                ImportSynonymRequest request = new ImportSynonymRequest(fis);
                ConfigurationManager.getConfigurationManager().updateLanguageSynonyms(language, request);
                LinguisticQueryParser.removeLanguageSynonyms(language);      // ensure this new synonyms list gets used during query parsing
            }
            else if (act.equals("removeSynonym")) {
                RemoveAllSynonymRequest request = new RemoveAllSynonymRequest();
                ConfigurationManager.getConfigurationManager().updateLanguageSynonyms(language, request);
                LinguisticQueryParser.removeLanguageSynonyms(language);              // ensure that cached synonyms are removed
            }
        }
        catch (ConfigurationManagerException e) {
            InyoException ex = new InyoException(e);
            ex.setLocale(locale);
            throw ex;

        }
        catch (ConfigurationObjectNotExistsException e) {
            InyoException ex = new InyoException(e);
            ex.setLocale(locale);
            throw ex;
        }
        catch (FileNotFoundException e) {
            Message m = new Message("G0215E.SYNONYM_UPDATE_FILE_NOT_FOUND");
            InyoException ex = new InyoException(m, e);
            ex.setLocale(locale);
            throw ex;
        }
        finally{
            setAction(AdminAction.NONE);
        }
        InyoTracer.exiting();

    }

    /**
     * This method imports synonyms into the collection, optionally replacing the existing ones.
     *
     * @param params (locale, collection, synonym data, replace or not)
     * @throws InyoException
     *             when we have some exception such as failed to import or remove all
     *             synonyms.
     */
    private void updateCollectionSynonymsData(Hashtable params) throws InyoException {
        InyoTracer.entering();

        setAction(AdminAction.UPDATE_SYNONYM);
        String colId = InyoUtil.getCollectionIdFromRequest(params);
        String locale = (String) params.get("locale");

        try {
                // The synonym text arrives inline in the data header rather than from a file, so
                // there is no file-not-found case here.
                String data = (String) params.get("data");
                String replaceStr = (String) params.get("replace");
                boolean replace = Boolean.parseBoolean(replaceStr);
                if (replace) {
                    RemoveAllSynonymRequest request = new RemoveAllSynonymRequest();
                    ConfigurationManager.getConfigurationManager().updateCollection(colId, request);
                }
                ImportSynonymRequest request = new ImportSynonymRequest(data);
                ConfigurationManager.getConfigurationManager().updateCollection(colId, request);
        }
        catch (ConfigurationManagerException e) {
            InyoException ex = new InyoException(e);
            ex.setLocale(locale);
            throw ex;

        }
        catch (ConfigurationObjectNotExistsException e) {
            InyoException ex = new InyoException(e);
            ex.setLocale(locale);
            throw ex;
        }
        finally{
            setAction(AdminAction.NONE);
        }
        InyoTracer.exiting();
    }


    /**
     * Looks up the collection's synonym index directory and streams its contents through
     * doExportSynonyms. The finally block resets the action before the export runs, and
     * doExportSynonyms resets it again in its own finally block.
     */
    private void exportCollectionSynonymsData(Hashtable params, DataOutputStream out) throws InyoException {
        InyoTracer.entering();

        setAction(AdminAction.UPDATE_SYNONYM);
        String colId = InyoUtil.getCollectionIdFromRequest(params);

        String synonymsPath;

        try {
			CollectionOnly collection = ConfigurationManager.getConfigurationManager().getCollectionOnly(colId);

			if (collection == null) {
				// This should never happen
				throw new InyoException(new Message("P5001E.NO_COLLECTION_CONFIG", colId));
			}

			synonymsPath = collection.getSynonymDataPath();
        }
        catch (ConfigurationManagerException e1) {
            throw new InyoException(e1);
        }
        finally {
            setAction(AdminAction.NONE);
        }

        doExportSynonyms(synonymsPath, out);
        InyoTracer.exiting();
    }

    /**
     * Reads every synonym entry from the Lucene index at synonymsPath. It writes a STATUS_OK short
     * followed by a chunked UTF-8 payload in which each entry is followed by a semicolon, so
     * entries A and B give "A;B;". A missing index is not an error: STATUS_OK and an empty payload
     * are sent. Any other exception is wrapped in InyoException. The searcher is closed in the
     * finally block whenever it was opened.
     */
    private void doExportSynonyms(String synonymsPath, DataOutputStream out) throws InyoException {
        SynonymIndexSearcher searcher = null;


        try {

            searcher = new SynonymIndexSearcher(new IndexSearcher(SearcherFactory.createDirectory(new File(synonymsPath))));
            StringBuffer synonymsAsString = new StringBuffer();
            List<String> synonyms = searcher.getAllSynonyms();
            for (String synonym : synonyms) {
            	synonymsAsString.append(synonym);
            	synonymsAsString.append(";");
            }
            // encode into bytes
            byte[] buf = null;

            try {
                buf = synonymsAsString.toString().getBytes("UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                // UTF-8 encoding is missing
            }
            try {
                // The status short is written before the payload, in the same order on both the
                // normal and the empty path.
                out.writeShort(InyoConstants.STATUS_OK); // OK
            }
            catch (IOException e) {
                throw new InyoException(new Message(e.getMessage()), e);
            }
            // now send data back in chunks
            InyoSocketUtil.sendChunkedPayLoad(out, buf, buf.length);

            InyoTracer.exiting();
        } catch (IndexNotFoundException ex) {
            // there is no current entry
            try {
                out.writeShort(InyoConstants.STATUS_OK); // OK
            }
            catch (IOException e) {
                throw new InyoException(new Message(e.getMessage()), e);
            }
            // now send empty data back
            InyoSocketUtil.sendChunkedPayLoad(out, new byte[0], 0);
        } catch (Exception ex) {
        	throw new InyoException(ex);
        } finally {
            // Resets the action on every path, which includes a successful language export.
            // exportLanguageSynonymsData resets it only on its own error paths.
            setAction(AdminAction.NONE);
            if (searcher != null) {
                searcher.close();
            }
        }
    }

    /**
     * This method imports synonyms for a language, optionally replacing the existing ones.
     *
     * @param params (locale, language, synonym data, replace or not)
     * @throws InyoException
     *             when we have some exception such as failed to import or remove all
     *             synonyms.
     */
    private void updateLanguageSynonymsData(Hashtable params) throws InyoException {
        InyoTracer.entering();

        setAction(AdminAction.UPDATE_SYNONYM);
        String locale = (String) params.get("locale");
        String language = (String) params.get("language");

        try {
                String data = (String) params.get("data");
                String replaceStr = (String) params.get("replace");
                boolean replace = Boolean.parseBoolean(replaceStr);
                if (replace) {
                    RemoveAllSynonymRequest request = new RemoveAllSynonymRequest();
                    ConfigurationManager.getConfigurationManager().updateLanguageSynonyms(language, request);
                }
                ImportSynonymRequest request = new ImportSynonymRequest(data);
                ConfigurationManager.getConfigurationManager().updateLanguageSynonyms(language, request);
                LinguisticQueryParser.removeLanguageSynonyms(language); 
        }
        catch (ConfigurationManagerException e) {
            InyoException ex = new InyoException(e);
            ex.setLocale(locale);
            throw ex;

        }
        catch (ConfigurationObjectNotExistsException e) {
            InyoException ex = new InyoException(e);
            ex.setLocale(locale);
            throw ex;
        }
        finally{
            setAction(AdminAction.NONE);
        }
        InyoTracer.exiting();
    }

    /**
     * Exports the synonyms of one language from the synonym dictionary directory. The language
     * header is appended to the dictionary path, and the result must canonically lie inside that
     * directory; otherwise the action is reset and G0009E.ARGUMENT_INVALID_VALUE is thrown. A
     * value such as "../other" resolves outside the dictionary and is refused.
     */
    private void exportLanguageSynonymsData(Hashtable params, DataOutputStream out) throws InyoException {
        InyoTracer.entering();

        setAction(AdminAction.UPDATE_SYNONYM);
        String language = (String) params.get("language");

        String synonymsDictionaryPath = ConfigurationManager.getSynonymsDictionaryPath();
	    String synonymsPath = synonymsDictionaryPath + File.separator + language;   
        boolean insideDictionary;
        try {
            insideDictionary = isInsideDirectory(synonymsDictionaryPath, synonymsPath);
        }
        catch (IOException e) {
            setAction(AdminAction.NONE);
            throw new InyoException(new Message(e.getMessage()), e);
        }
        if (!insideDictionary) {
            setAction(AdminAction.NONE);
            InyoException ie = new InyoException(Level.INFO, new Message("G0009E.ARGUMENT_INVALID_VALUE", "language", language));
            ie.setLocale((String) params.get("locale"));
            throw ie;
        }
        doExportSynonyms(synonymsPath, out);
        InyoTracer.exiting();
    }
    
    /**
     * Upload the stopword list to appropriate location 
     * @param params
     * @throws InyoException
     */
    private void importStopwordsData(Hashtable params) throws InyoException {
        // Validates the stopword text from the stopWordData header and imports it for the given
        // language. A failed validation and a false result from the import both raise the same
        // G0357E message. The finally block resets the action in every case.
        InyoTracer.entering();
                
        String data = (String) params.get("stopWordData");
        String language = (String) params.get("language");
        
        //call import Stopwords from stopwordTool for given language
        StopwordTool stopwordTool = new StopwordTool(false);
    	
	    // The action is set after the StopwordTool is built, so a failure in its constructor
	    // leaves the action untouched.
	    setAction(AdminAction.UPDATE_STOPWORD);
	    
	    try
	    {
	    	//validate the stopword list
		    boolean status = true;
		    
		    // The list is validated before importStopwordsForLanguage is called, and a failed
		    // validation skips the import.
		    if (!stopwordTool.ValidateStopwordsList(data)){
		    	Message msg = new Message("G0357E.STOPWORD_TOOL_ENCOUNTERED_INVALID_STOPWORD_IN_LIST");
		    	throw new InyoException(msg);
		    }
		    
		    status = stopwordTool.importStopwordsForLanguage(language, data); 
		        
		    if (! status) {
		    	Message msg = new Message("G0357E.STOPWORD_TOOL_ENCOUNTERED_INVALID_STOPWORD_IN_LIST");
		    	throw new InyoException(msg);
		    }
	    }
	    finally {
		    
		    setAction(AdminAction.NONE);
	    }
	    
        InyoTracer.exiting();    
    }

    /**
     * Export the stopword list
     * @param params
     * @throws InyoException
     */
    private void exportStopwordsData(Hashtable params, DataOutputStream out) throws InyoException {
        // Streams one language's stopword list back as a STATUS_OK short and a chunked UTF-8
        // payload. The file is first looked for as the language name plus "-Stw.xml" under
        // CurrentStopwordLists in the stopword dictionary, then directly in the dictionary. Each
        // candidate path must lie inside the dictionary directory. Every exception, including the
        // invalid-language errors thrown below, is caught at the end and rewrapped in a new
        // InyoException.
        InyoTracer.entering();
        
        String locale = (String) params.get("locale");
        String language = (String) params.get("language");
        
	    setAction(AdminAction.UPDATE_STOPWORD);
	    
	    try {
        
	        String stopwordDictionaryPath = ConfigurationManager.getStopwordDictionaryPath();
	        String xmlFileFullPath = stopwordDictionaryPath + File.separator + "CurrentStopwordLists" 
	                                    + File.separator + language + "-Stw.xml";

	        if (!isInsideDirectory(stopwordDictionaryPath, xmlFileFullPath)) {
	            InyoException ie = new InyoException(Level.INFO, new Message("G0009E.ARGUMENT_INVALID_VALUE", "language", language));
	            ie.setLocale(locale);
	            throw ie;
	        }

	        // The fallback path is used when the CurrentStopwordLists file does not exist. Whether
	        // the fallback file exists is left to StopwordsXmlReader.
	        if (!new File(xmlFileFullPath).exists()) {
	            xmlFileFullPath = stopwordDictionaryPath + File.separator + language + "-Stw.xml";
	            if (!isInsideDirectory(stopwordDictionaryPath, xmlFileFullPath)) {
	                InyoException ie = new InyoException(Level.INFO, new Message("G0009E.ARGUMENT_INVALID_VALUE", "language", language));
	                ie.setLocale(locale);
	                throw ie;
	            }
	        }

	        // create a StopwordsXmlReader
	        StopwordsXmlReader reader = new StopwordsXmlReader(xmlFileFullPath);

	        // Read the XML stopword file as a String
	        String stopWords = reader.getStopwords();
            // encode into bytes
            byte[] buf = null;

            try {
                buf = stopWords.getBytes("UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                // UTF-8 encoding is missing
            }            
            try {
                out.writeShort(InyoConstants.STATUS_OK); // OK
            }
            catch (IOException e) {
                throw new InyoException(new Message(e.getMessage()), e);
            }
            // now send data back in chunks
            InyoSocketUtil.sendChunkedPayLoad(out, buf, buf.length);
            
            InyoTracer.exiting();

	    }
	    catch (Exception ex) {
	    	throw new InyoException(ex);
	    }
		finally {
		    setAction(AdminAction.NONE);
		}
	}

    /*
     * Repeatedly tries to close the collection's indexer until it succeeds or the timeout expires,
     * then sends whether it was released.
     */
    private void releaseIndexer(Hashtable headers, DataOutputStream out) throws InyoException {
        InyoTracer.entering();

        // No setAction call is made here, so the action stays NONE while the retry loop runs and
        // other requests to this instance are not refused.
        String collectionId = InyoUtil.getCollectionIdFromRequest(headers);

        boolean succeededReleasingIndexer = false;

        // Check if collection exists
        if (!ConfigurationManager.getConfigurationManager().collectionPhysicalExists(collectionId)) {
            InyoException e = new InyoException(Level.WARNING, new Message("D0006E.NONEXISTANT_COLLECTION", collectionId));
            e.setLocale((String) headers.get("locale"));
            throw e;
        }

        try {
            // timeUntilTimeout is in seconds and must be present. A missing or non-numeric value
            // throws NumberFormatException, which the catch below wraps. A negative value falls
            // back to the configured maximum idle time, converted from milliseconds to whole
            // seconds.
            int timeoutSeconds = Integer.parseInt((String) headers.get("timeUntilTimeout"));
            if (timeoutSeconds < 0)
                timeoutSeconds = CFG.System().getMaxIdleTimeMs() / 1000;

            long time = System.currentTimeMillis();
            // One attempt is always made, and with a timeout of 0 the loop does not run. With 5
            // seconds, the indexer is retried every 100 ms until about 5000 ms have passed, which
            // is roughly 50 more attempts. The loop stops at the first true result.
            succeededReleasingIndexer = GlobalSystem.getSingleInstance().getIndexManager().getDocumentIndexer().closeIndexer(collectionId, false);

            while (((System.currentTimeMillis() < (time + timeoutSeconds * 1000)) && !succeededReleasingIndexer)) {
                Thread.sleep(100);
                succeededReleasingIndexer = GlobalSystem.getSingleInstance().getIndexManager().getDocumentIndexer().closeIndexer(collectionId, false);
            }

        }
        catch (Exception e) {
            throw new InyoException(new Message(e.getMessage()), e);
        }


        // The reply is STATUS_OK followed by 1 if the indexer was released, or 0 if the timeout
        // expired first.
        int result = 0;

        if (succeededReleasingIndexer) {
            result = 1;
        }

        // When out is null nothing is written, but the release attempts have already been made.
        if (out != null) {
            try {
                InyoSocketUtil.sendResponse(InyoConstants.STATUS_OK, out);
                InyoSocketUtil.sendResponse(result, out);

            }
            catch (Exception e) {
                throw new InyoException(new Message(e.getMessage()), e);
            }
        }

        InyoTracer.exiting();
    }

    /*
     * Repeatedly tries to release the collection's searcher until it succeeds or the timeout expires,
     * then sends whether it was released.
     */
    private void releaseSearcher(Hashtable headers, DataOutputStream out) throws InyoException {
        InyoTracer.entering();

        String collectionId = InyoUtil.getCollectionIdFromRequest(headers);

        boolean succeededReleasingSearcher = false;

        // Check if collection exists
        if (!ConfigurationManager.getConfigurationManager().collectionPhysicalExists(collectionId)) {
            InyoException e = new InyoException(Level.WARNING, new Message("D0006E.NONEXISTANT_COLLECTION", collectionId));
            e.setLocale((String) headers.get("locale"));
            throw e;
        }

        try {
            int timeoutSeconds = Integer.parseInt((String) headers.get("timeUntilTimeout"));
            if (timeoutSeconds < 0)
                timeoutSeconds = CFG.System().getMaxIdleTimeMs() / 1000;

            long time = System.currentTimeMillis();
            // Uses the same timeout and 100 ms retry scheme as releaseIndexer, but each attempt
            // asks the shared SearchableCache to destroy the collection's searcher.
            SearchableCache searchableCache = SearchableCache.getInstance();
            succeededReleasingSearcher = searchableCache.destroy(collectionId, false);

            while (((System.currentTimeMillis() < (time + timeoutSeconds * 1000)) && !succeededReleasingSearcher)) {
                Thread.sleep(100);
                succeededReleasingSearcher = searchableCache.destroy(collectionId, false);
            }

        }
        catch (Exception e) {
            throw new InyoException(new Message(e.getMessage()), e);
        }

        // The reply is a short 1 followed by 1 if the searcher was released, or 0 if the timeout
        // expired first.
        int result = 0;
        if (succeededReleasingSearcher) {
            result = 1;
        }

        if (out != null) {
            try {
                InyoSocketUtil.sendResponse((short) 1, out);
                InyoSocketUtil.sendResponse(result, out);

            }
            catch (Exception e) {
                throw new InyoException(new Message(e.getMessage()), e);
            }
        }

        InyoTracer.exiting();
    }

    private String getStopwords(String xmlFileFullPath) {
        return null;
    }

    /**
     * Decides containment on canonical paths, so ".." segments and symbolic links are resolved
     * first, then walks from path up through its parents looking for base. For base "/dict" and
     * path "/dict/x/../en", the canonical path "/dict/en" has parent "/dict", so the result is
     * true. A path equal to base is also true. Canonicalisation can throw IOException.
     */
    private static boolean isInsideDirectory(String baseDir, String path) throws IOException {
        File base = new File(baseDir).getCanonicalFile();
        for (File f = new File(path).getCanonicalFile(); f != null; f = f.getParentFile()) {
            if (f.equals(base)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This method allocates a unique client id for a client thread. All
     * transactions from this connection will use this client id.
     */
    private void getNextClientId(DataOutputStream out) {

        InyoTracer.entering();
        // The ID is sent as a bare int with no leading status short, unlike
        // getNextClientIdWithStatus. A send failure is only printed, so execute still returns
        // normally.
        int clientId = InyoUtil.getNextClientId();

        // Send response to client
        if (out != null) {
            try {
                InyoSocketUtil.sendResponse(clientId, out); // Send the clientId to connection
            }
            catch (InyoException e) {
                e.printStackTrace();
            }
        }
        InyoTracer.exiting();
    }

    /**
     * This method allocates a unique client id for a client thread. All
     * transactions from this connection will use this client id. It first
     * checks that the collection exists and sends an OK status before the id.
     */
    private void getNextClientIdWithStatus(Hashtable params, DataOutputStream out)
            throws InyoException {

        InyoTracer.entering();

        String collectionId = InyoUtil.getCollectionIdFromRequest(params);
        // Check if collection exists
        boolean exists = ConfigurationManager.getConfigurationManager().collectionPhysicalExists(collectionId);

        // The collection must physically exist before an ID is handed out, and the ID is allocated
        // only after this check passes.
        if (!exists) {
            InyoException e = new InyoException(Level.WARNING, new Message("D0006E.NONEXISTANT_COLLECTION", collectionId));
            e.setLocale((String) params.get("locale"));
            throw e;
        }

        int clientId = InyoUtil.getNextClientId();

        // Send response to client
        if (out != null) {
            try {
                // STATUS_OK is written before the ID here, and send failures are rethrown as
                // InyoException.
                out.writeShort(InyoConstants.STATUS_OK);
                InyoSocketUtil.sendResponse(clientId, out); // Send the clientId to connection
            }
            catch (Exception e) {
                throw new InyoException(new Message(e.getMessage()), e);
            }
        }
        InyoTracer.exiting();
    }

    private void getFileSeparator(DataOutputStream out){

        InyoTracer.entering();
        // The separator char is sent as its int code: 47 for '/' and 92 for '\'.
        int separator = File.separatorChar;

        // Send response to client
        if (out != null) {
            try {
                InyoSocketUtil.sendResponse(separator, out);
            }
            catch (InyoException e) {
                e.printStackTrace();
            }
        }
        InyoTracer.exiting();
    }

    /**
     * Guards the lazy creation of the shared BackupManager in executeTransfer.
     */
    private Object backupManagerLock = new Object();
    HashMap<String, TaskStatus> backupTaskStatus = new HashMap<String, TaskStatus>();

    /**
     * Task status of the backup or restore started by this instance, read and replaced only under
     * brStatusLock. It is null when no transfer is being tracked.
     */
    private TaskStatus brStatus; // backup/restore status

    private Object brStatusLock = new Object();

    /**
     * Stack trace captured by the latest setAction, logged at FINE when execute refuses a
     * concurrent action.
     */
    private String lastAdminActionStack = "";

    private String colID;

    private boolean debug;

    private boolean profile;

    /**
     * Operation currently marked as running on this instance. NONE means idle and lets execute
     * accept any action.
     */
    private AdminAction action;

    /**
     * Also records where the action was set, for the diagnostic in execute. It synchronizes on
     * this object, the same monitor that getAction uses.
     */
    private synchronized void setAction(AdminAction act) {
        this.action = act;
        this.lastAdminActionStack = MonitorUtils.getStackTrace();
    }

    private synchronized AdminAction getAction() {
        return this.action;
    }

    /**
     * Values stored in action. BACKUP and RESTORE are the only ones that outlive the request that
     * set them.
     */
    enum AdminAction {
        NONE,
        CREATE_COL,
        DELETE_COL,
        UPDATE_INDEX,
        REORG_INDEX,
        BACKUP,
        RESTORE,
        UPDATE_SYNONYM,
        UPDATE_STOPWORD,
        COL_STATUS,
        OPTIMIZE_INDEX,
        OPTIMIZE_INDEX_STATUS
    }

    /**
     * Static, so shared by every instance. It maps a collection ID to the last UPDATE_INDEX or
     * BACKUP recorded for it.
     */
    private static Hashtable<String, AdminAction> lastPreviousAction = new Hashtable<String, AdminAction>();

    /**
     * Callable run on the optimize executor. It calls optimizeIndex on the index chosen by
     * optimizeCollection and returns true when that completes. An ExtendedException propagates and
     * becomes the cause of the ExecutionException seen by getOptimizationStatus.
     */
    class OptimizeRunner implements Callable<Boolean> {

        private IndexImpl index = null;

        private String collectionId = null;

        public OptimizeRunner(IndexImpl index, String collectionId) {
            this.index = index;
            this.collectionId = collectionId;
        }

        public String getCollectionId() {
            return this.collectionId;
        }

        @Override
        public Boolean call() throws ExtendedException {
            Boolean result = true;
            try {
                index.optimizeIndex();
            }
            catch (ExtendedException ex) {
                // surfaces as the cause of the ExecutionException from Future.get()
                throw ex;
            }

            return result;
        }
    }
}
