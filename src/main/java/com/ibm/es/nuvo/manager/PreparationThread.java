/*
 * A worker thread that repeatedly asks the manager for a batch of streamed documents belonging to
 * one collection. For each batch it builds a DocumentPreparer and a DocumentConstructor bound to
 * that collection's configuration and cached parser registry, then runs construction, preparation
 * and cleanup in order. When nothing is queued it backs off with a doubling sleep. The run loop
 * writes state that getProcessingStatus reads from other threads to build a diagnostic report: the
 * batch list, insertion times, the current preparer and constructor, the idle flag and the start
 * time. Parser registries are cached per collection for the thread's lifetime and disposed when
 * the loop exits.
 */
package com.ibm.es.nuvo.manager;

import com.ibm.ecmts.client.api.GeneralClientException;
import com.ibm.ecmts.common.config.api.AllCollectionProperties;
import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.ecmts.common.config.api.CollectionOnly;
import com.ibm.es.nuvo.GlobalSystem;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.configuration.ConfigurationManagerException;
import com.ibm.es.nuvo.documentqueue.StreamedDocument;
import com.ibm.es.nuvo.indexer.DocumentConstructor;
import com.ibm.es.nuvo.indexer.DocumentsPopulateException;
import com.ibm.es.nuvo.indexer.IndexerException;
import com.ibm.es.nuvo.inyo.util.OOMEShutDown;
import com.ibm.es.nuvo.logging.XMLLogRecordFormatter;
import com.ibm.es.nuvo.parser.ParserRegistry;
import com.ibm.es.nuvo.preparation.DocumentPreparer;
import com.ibm.es.nuvo.preparation.PreparationException;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * Thread for processing preparation tasks
 * <p>
 * Pick documents from DocumentPreparationManager's queue {@link DocumentPreparationManager#getNextDocuments}
 * to process. Then process documents in three stages: <br>
 * 1. populate the fields using {@link DocumentConstructor#processDocuments};<br>
 * 2. parse all documents using the DocumentPreparer;<br>
 * 3. cleanup, using {@link DocumentConstructor#cleanup}.
 * @see DocumentConstructor
 * @see DocumentPreparationManager
 */
public class PreparationThread extends Thread {
	private static String s_className = PreparationThread.class.getName();
	
    private static final Logger s_logger = Logger.getLogger(s_className);

    public enum ProcessingStage  { initial, inConstructor, 
    							waitingForPreprocessing, startPreprocessing, inPreprocessing_GettingParser, inPreprocessing_Parsing, inPreprocessing_Tokenizing, postPreprocessing, 
    							waitingForQueueOK, waitingForQueueError, doneOK, doneError };
    
    /**
     * Upper bound on the idle backoff, in milliseconds. With emptyWait 150 the successive sleeps
     * are 300, 600, 1000, 1000 and so on.
     */
    private static int maxIdleWait = 1000; // in milliseconds.
    
    private DocumentPreparationManager manager;
    /**
     * Written by stopProcessing from another thread and read at the top of each loop pass, so it
     * is volatile.
     */
    private volatile boolean		   stop = false;
    /**
     * Base backoff delay, restored after every batch that completes all three stages.
     */
    private int	emptyWait;
    
    /**
     * run assigns the same reused tempList here on every pass, so this field always aliases it. It
     * empties whenever run clears tempList at the end of a pass.
     */
    private LinkedList<StreamedDocument>			list;
    
    /**
     * Hashes a document URI to the time it was inserted into the queue.
     */
    private Hashtable<String, Long>					documentQueueInsertionTime;
    
    /**
     * Keyed by collection id. run adds entries lazily, and getProcessingStatus iterates the keys
     * to report each parser pool.
     */
    private Hashtable<String, ParserRegistry> parserRegPerCollection;
    
    private String name;
    
    /**
     * Replaced for each batch. getProcessingStatus reads it through a local copy to get the
     * preparation status.
     */
    private DocumentPreparer docPreparer;
    private DocumentConstructor docConstructor;
    private String currentWorkingCollection;
    /**
     * False only between the start of a batch and its finally block. The status report uses it as
     * a cheap early exit.
     */
    private volatile boolean idle;
    /**
     * Reset both when a batch starts and when it ends. getAgeSec therefore gives either the
     * batch's running time or the idle time since the last batch.
     */
    private volatile long taskStartTime;
    /**
     * Number of times getProcessingStatus tries to build its report before it returns the fallback
     * message.
     */
    private final static int processingStatusMaxRetry = 3;
    
    /**
     * Creates an idle preparation thread.
     * 
     * @param manager
     * @param emptyWait
     * @param name
     */
    public PreparationThread(DocumentPreparationManager manager, int emptyWait, String name) {
        // Passing name to super gives the Java thread that name. The same name is also kept in a
        // field as the prefix of every status line.
        super(name);

        this.name = name;
        this.manager = manager;
        this.emptyWait = emptyWait;
        this.list = new LinkedList<StreamedDocument>();
        this.parserRegPerCollection = new Hashtable<String, ParserRegistry>();
        this.currentWorkingCollection = null;
        // Starts idle, so a status request made before the first batch takes the short idle path.
        this.idle = true; // initially idle
        this.taskStartTime = System.currentTimeMillis();
    }
    
    /**
     * Looks up the collection-only configuration. A missing entry becomes a
     * ConfigurationManagerException with P5001E rather than a null return, so run logs I0014E for
     * that batch and continues.
     */
    private CollectionOnly getCollectionOnly(String collectionId)
            throws ConfigurationManagerException {
        CollectionOnly conf = null;
        conf = GlobalSystem.getSingleInstance().getConfigurationManager()
                .getCollectionOnly(collectionId);
        if (conf == null) {
            throw new ConfigurationManagerException(new Message(
                    "P5001E.NO_COLLECTION_CONFIG", collectionId));
        }
        return conf;
    }
    
    /**
     * Same lookup-or-throw contract as getCollectionOnly, but it returns the full collection
     * properties, including the parser configuration.
     */
    private AllCollectionProperties getCollection(String collectionId)
            throws ConfigurationManagerException {
        AllCollectionProperties conf = null;
        conf = GlobalSystem.getSingleInstance().getConfigurationManager()
                .getCollection(collectionId);
        if (conf == null) {
            throw new ConfigurationManagerException(new Message(
                    "P5001E.NO_COLLECTION_CONFIG", collectionId));
        }
        return conf;
    }
    
    /**
     * Registries are created lazily, one per collection id, and kept for the life of the thread
     * until cleared or disposed when the run loop ends.
     */
    private ParserRegistry getParserRegistry(String collectionId) throws ExtendedException{
    	ParserRegistry pr = null;
    	// On a cache miss the configuration is fetched first. If it is missing, the exception is
    	// thrown before anything is cached, so a later batch for the same collection tries again.
    	if (!parserRegPerCollection.containsKey(collectionId)) {
    		AllCollectionProperties colConf = getCollection(collectionId);
    		pr = new ParserRegistry(((CollectionOnly) colConf).getId(), colConf.getParserConfig());
    		parserRegPerCollection.put(collectionId, pr);
    		return pr;
    	} else {
    		pr = parserRegPerCollection.get(collectionId);
    		return pr;
    	}
    }
    
    private void clearParserRegistry(String collectionId) {
    	ParserRegistry pr = parserRegPerCollection.get(collectionId);
    	parserRegPerCollection.remove(collectionId);
    	pr.dispose();
    }

    /**
     * Constantly get a new list of documents from the queue and process them.
     * If there is no documents are in the queue, wait for a while (or until
     * interrupted)
     * @see DocumentConstructor#processDocuments
     */
    public void run() {
    	try {
	        // duration doubles before each idle sleep and is capped by maxIdleWait. The first
	        // sleep is therefore already twice emptyWait.
	        int duration = emptyWait;
	        // Read once when the thread starts and passed to the manager as the memory budget for
	        // each batch.
	        int documentBatchMemorySize = CFG.Preloaded.System.documentBatchMemorySize;
	        // Both containers are created once and reused. The manager fills them on every call,
	        // and they are cleared at the end of each pass.
	        LinkedList<StreamedDocument> tempList = new LinkedList<StreamedDocument>();
	        Hashtable<String, Long> docQueueTime = new Hashtable<String, Long>();
	        
	        while (!stop) {
	            // Fills tempList and docQueueTime and returns the id of the collection the batch
	            // belongs to. An empty id is treated as no work.
	            currentWorkingCollection = manager.getNextDocuments(tempList, docQueueTime, documentBatchMemorySize);
	            list = tempList;
	            documentQueueInsertionTime = docQueueTime;
	            if (list.size() == 0 || currentWorkingCollection.equals("")) {
	                try {
	                    duration *= 2;
	                    if (duration > maxIdleWait) {
	                        duration = maxIdleWait;
	                    }
	                    // An interrupt ends the thread through return. The outer finally still
	                    // runs and disposes the registries.
	                    Thread.sleep(duration);
	                } catch (InterruptedException e) {
	                    return;
	                }
	            } else {
	            	try {
	            		// The thread is marked busy and the clock restarted before any
	            		// configuration lookup, so a status report covers the whole batch,
	            		// including setup.
	            		idle = false;
	            		taskStartTime = System.currentTimeMillis();		
	               		// The preparer and the constructor share the same cached registry for the
	               		// collection, and the constructor also receives the preparer.
	               		// getCollection and getCollectionOnly query the configuration manager
	               		// again on each call.
	               		docPreparer = new DocumentPreparer(
	                            getCollection(currentWorkingCollection),
	                            getCollectionOnly(currentWorkingCollection), manager.preparedDocumentQueue, getParserRegistry(currentWorkingCollection));
	            		docConstructor = new DocumentConstructor(getCollection(currentWorkingCollection),
										            			getCollectionOnly(currentWorkingCollection),
										            			getParserRegistry(currentWorkingCollection), docPreparer);
	
		                // The stages run in fixed order on the same list: field population reading
		                // from documentQueue and writing to preparedDocumentQueue, then parsing,
		                // then cleanup.
		                docConstructor.processDocuments(list, manager.documentQueue, 
		                							manager.preparedDocumentQueue);
		                docPreparer.processDocuments(list);
		            	docConstructor.cleanup(list);
		            	// This point is reached only when all three stages succeed. After a caught
		            	// exception, duration keeps its earlier backoff value.
		            	docConstructor = null;
		            	docPreparer = null;
		            	documentQueueInsertionTime.clear();
		            	duration = emptyWait;
	                } catch (ConfigurationManagerException e) {
	                    PreparationException prepException = new PreparationException(
	                            new Message("I0014E.CANNOT_PROCESSS_DOCUMENTS",
	                                    currentWorkingCollection), e);
	                    s_logger.log(Level.SEVERE,
	                            prepException.getFormattedText(true));
                    } catch (IndexerException e) {
                        PreparationException prepException = new PreparationException(
                                new Message(
                                        "I0019E.CANNOT_INDEX_DOCUMENT",
                                        currentWorkingCollection), e);
                        s_logger.log(Level.SEVERE,
                                prepException.getFormattedText(true));
	                } catch (DocumentsPopulateException e) {
	                	PreparationException prepException = new PreparationException(
	                			new Message("G0199E.CANNOT_POPULATE_DOCUMENTS", currentWorkingCollection, e.getFormattedText()), e);
	                	s_logger.log(Level.SEVERE,  prepException.getFormattedText(true));
                    } catch (PreparationException e) {
                        s_logger.log(Level.SEVERE, "PreparationException: " + e.getFormattedText(true));
                    } catch (GeneralClientException e) {
                        s_logger.log(Level.SEVERE, "GeneralClientException: " + e.getFormattedText(true));
	                } catch (OutOfMemoryError e) {
	                    OOMEShutDown.shutDown(e);
	                } catch (Throwable e) {
	                    PreparationException prepException = new PreparationException(
	                            new Message("I0019E.CANNOT_INDEX_DOCUMENT", currentWorkingCollection),
	                            e);
	                    s_logger.log(Level.SEVERE, "Throwable: "
	                            + prepException.getFormattedText(true));
	                } finally {
	                	// Runs on success and on every caught failure, so idle time is measured
	                	// from the end of the batch.
	                	idle = true;
	            		taskStartTime = System.currentTimeMillis();
	                }
	            }
                // Because list aliases tempList, this also empties the list that the status report
                // reads.
                tempList.clear();	                	
	        }
    	} catch (OutOfMemoryError e) {
            OOMEShutDown.shutDown(e);
        } finally {
            // Runs whichever way the loop exits. Disposal leaves the entries in the map.
            disposeParserRegistries();
        } 	
    }

    /**
     * Indicate the thread to stop processing; the parser registries of all
     * collections are disposed when the run loop ends.
     */
    void stopProcessing(boolean force) {
        // Only raises the flag. A thread that is sleeping or in the middle of a batch finishes
        // that step and exits at the next loop check.
        stop = true;
    }

    /**
     * Disposes the parser registries of all collections.
     */
    private void disposeParserRegistries() {
        // Iterates a live key view of the Hashtable while calling dispose on each registry. Null
        // values are skipped.
        Set<String> keySet = parserRegPerCollection.keySet();
        Iterator<String> iter = keySet.iterator();
        while (iter.hasNext()) {
        	String collectionID = iter.next();
        	ParserRegistry pr = parserRegPerCollection.get(collectionID);
        	if (pr != null) {
        		pr.dispose();
        	}
        }
    }

    /**
     * Meant to be called from other threads. It reads state written by run without locking, except
     * for the synchronisation that Hashtable methods provide.
     */
    public String getProcessingStatus() {
        Exception ex = null;
        
    	// this is to lower the cost of this operation when the thread is not working.
    	if (idle) {
    		return name + " is idle for " + getAgeSec() + " seconds.\n";
    	}

    	
        // If building the report throws, it is rebuilt from scratch. After the last failed
        // attempt, the final exception text is embedded in the fallback message.
        for (int i = 0; i < processingStatusMaxRetry; i++) {
            try {
                StringBuilder sb = new StringBuilder(name + ":\n");
                sb.append("\tCollection name: \""
                        + currentWorkingCollection + "\".\n");
                sb.append("\tTime elapsed from the beginning of task: "
                        + getAgeSec() + " seconds.\n");
                sb.append("\tCurrently in preprocessing:\n");

                String preparationStatus = null, extractionnStatus = null;
                // A single read into a local means the null check and the later call use the same
                // object, even if run replaces or nulls the field in between.
                DocumentPreparer docPre = docPreparer;
                preparationStatus = (docPre != null ? docPre
                        .getPreperationStatus() : null);
                DocumentConstructor docConst = docConstructor; // to avoid
                                                              // concurrency
                                                              // issue.
                extractionnStatus = (docConst != null ? docConst
                        .getExtractionStatus() : null);
                sb.append((preparationStatus != null ? "\t\t"
                        + preparationStatus + "\n" : "")
                        + (extractionnStatus != null ? "\t\t" + extractionnStatus
                                + "\n" : ""));

                // The same message is printed for an empty list as for a null one.
                if (list == null || list.isEmpty()) {
                    sb
                            .append("No documents found (list is null).\n");
                } else {
                    sb.append("\tDocuments in current task: " + list.size()
                            + "\n");
                    sb.append("\tDocument details:\n");
                    Iterator<StreamedDocument> iter = list.iterator();
                    // Times are looked up by document URI. A document with no recorded time is
                    // printed without the timestamp, which is formatted as ISO 8601.
                    Hashtable<String, Long> tempInsertionTime = documentQueueInsertionTime;
                    while (iter.hasNext()) {
                        StreamedDocument doc = iter.next();
                        if (doc != null) {
                            Long qInsertionTime = (tempInsertionTime != null ? tempInsertionTime
                                    .get(doc.getUri())
                                    : null);
                            sb.append("\t"
                                    + doc.toString()
                                    + (qInsertionTime != null ? ",queueInsertionTime="
                                            + XMLLogRecordFormatter
                                                    .getISO8601Date(qInsertionTime
                                                            .longValue())
                                            : "") + "\n");
                        }
                    }
                }
                // Lists every cached registry, including those of collections not being worked on
                // at the moment.
                Set<String> collections = parserRegPerCollection.keySet();
                sb.append("\t\nParserRegistry:\n");
                for (String col: collections) {
                    if (col != null) {
                        sb.append("\tParser pool for collection \""
                                + col + "\":\n");
                        ParserRegistry pr = parserRegPerCollection
                                .get(col);
                        if (pr != null) {
                            sb.append(pr.getString("\t\t"));
                        }
                    }
                }
                sb.append("\n");
                return sb.toString();
            } catch (Exception e) {
                ex = e;
            }
        }
        return name
                + " is unable to generate a summary at this time "
                + (ex != null ? "(" + ex.toString() + ")" : "")
                + ".\n";
    }
    
    /**
     * Integer division truncates, so 2999 ms since taskStartTime reports as 2 seconds.
     */
    private long getAgeSec() {
    	return (System.currentTimeMillis() - taskStartTime)/1000;
    }
}
