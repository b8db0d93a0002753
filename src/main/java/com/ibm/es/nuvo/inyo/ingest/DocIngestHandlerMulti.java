/*
 * Serves ingestion requests for one collection, choosing the work from the "action" header of each
 * request. A client subscribes for messages, obtains a batch id, streams documents or deletions
 * into that batch, and closes it with a null document or a deleteTerminator/closeCollection
 * action. Closing hands the batch to a background ChangesCommiter thread, which waits until the
 * document queue has no documents in process for it, submits one UpdateIndexDocument to the
 * indexer and reports termination or commit failure to listeners. The static processMessage and
 * processBatchTerminated queue client messages in outMessageListTable, and startOutputingMessages
 * drains that queue on the subscribing connection. These paths share the maps batchesProcessing,
 * tasksPerClientMap, batchesPerCollection and outMessageListTable, plus a per-thread open batch
 * id.
 */
package com.ibm.es.nuvo.inyo.ingest;

import com.ibm.ecmts.common.IMessage;
import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.es.nuvo.GlobalSystem;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.configuration.ConfigurationManager;
import com.ibm.es.nuvo.configuration.ConfigurationManagerException;
import com.ibm.es.nuvo.documentqueue.DeleteDocument;
import com.ibm.es.nuvo.documentqueue.DocumentImpl;
import com.ibm.es.nuvo.documentqueue.DocumentQueueInsertException;
import com.ibm.es.nuvo.documentqueue.StreamedDocument;
import com.ibm.es.nuvo.documentqueue.UpdateIndexDocument;
import com.ibm.es.nuvo.indexer.Indexer;
import com.ibm.es.nuvo.indexer.IndexerException;
import com.ibm.es.nuvo.indexer.IndexerLockedException;
import com.ibm.es.nuvo.indexer.IndexerStateFSM;
import com.ibm.es.nuvo.inyo.util.DocParseResult;
import com.ibm.es.nuvo.inyo.util.InyoConstants;
import com.ibm.es.nuvo.inyo.util.InyoDocument;
import com.ibm.es.nuvo.inyo.util.InyoException;
import com.ibm.es.nuvo.inyo.util.InyoLogger;
import com.ibm.es.nuvo.inyo.util.InyoSocketUtil;
import com.ibm.es.nuvo.inyo.util.InyoStreamUtil;
import com.ibm.es.nuvo.inyo.util.InyoTracer;
import com.ibm.es.nuvo.inyo.util.InyoUtil;
import com.ibm.es.nuvo.inyo.util.OOMEShutDown;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Multi-batch ingest handler. Each instance owns one ChangesCommiter thread and tracks subscribers
 * and callers through two counters that isCompleted checks.
 */
public class DocIngestHandlerMulti extends DocIngestHandler {

    private static String s_className = DocIngestHandlerMulti.class.getName();
    private static final Logger s_logger = Logger.getLogger(s_className);    
    private static final String copyright = "IBM Confidential OCO Source Materials © Copyright IBM Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
    /**
     * Field initializers run after the superclass constructor, so this thread is created and
     * started while the handler is still being constructed. It keeps polling until
     * setToShutdownCommiter(true) is called.
     */
    private ChangesCommiter changesCommiter = new ChangesCommiter();
    /**
     * Volatile so the commiter thread sees a shutdown request made from another thread without
     * taking a lock.
     */
    private volatile boolean toShutdownCommiter = false;
    /**
     * Number of live message subscriptions. It rises when startOutputingMessages registers a
     * client and falls when that client leaves tasksPerClientMap. The field is volatile, but ++
     * and -- are not atomic, so changes go through the synchronized accessors.
     */
    private volatile int messagesTrackerCounter = 0;
    /**
     * Number of callers currently inside execute. execute only decrements it, so each caller must
     * call incHandlerUserCounter first, and isCompleted waits for it to reach 0.
     */
    private volatile int handlerUserCounter = 0;
    

    
    private long parseTime;
    /**
     * Batch id last opened by getBatchId on this thread. 0 means none; values above 0 count as
     * open until the end-of-batch document resets the id or cleanupCurrentThreadOpenBatch runs.
     */
    private static final ThreadLocal<Integer> m_currentThreadOpenBatchId = new ThreadLocal<Integer>() {
    	protected Integer initialValue() {
        return new Integer(0);
    	}
    };
    
    public DocIngestHandlerMulti(String id) {
    	super(id);
	}    

	/**
	 * Routes one request by its action. Actions that write their own reply set "ResponseSent" to
	 * "true". deleteDocument and deleteTerminator/closeCollection write nothing back, and an
	 * unknown action does nothing. The finally block decrements the user counter on every exit,
	 * including exceptions. The exiting trace runs only on normal return.
	 */
	@SuppressWarnings("unchecked")
	public void execute(Hashtable headers, DataInputStream in, DataOutputStream out) throws InyoException {
		InyoTracer.entering();
		try {

		String action = (String)headers.get("action");

		// The locale is taken from the first request that carries one. Later requests keep it,
		// apart from getBatchId and startOutputingMessages, which overwrite it.
		if (locale == null)
			locale = (String)headers.get("locale");
		if(debug){InyoLogger.println("DEBUG : in AsyncAddDoc and Action " + action + " on thread " + Thread.currentThread().getId());}

		if(action.equals("startOutputingMessages")) {
			headers.put("ResponseSent","true");
			startOutputingMessages(headers, out);
		} else if(action.equals("stopOutputingMessages")) {
			headers.put("ResponseSent","true");
			Integer clientId = Integer.valueOf((String)headers.get("clientId"));
			stopOutputingMessages(clientId, out);
		} else if(action.equals("asyncAddDocument")) {
			headers.put("ResponseSent","true");
			addDocument(headers, in, out);
		} else if(action.equals("deleteTerminator") || action.equals("closeCollection")) {	
			// Closes a batch without sending a document. A missing or unknown batch id is ignored
			// silently. A known batch is queued for the commiter and its last-document flag is set
			// under the batch's own lock.
			String batchIdStr = (String) headers.get("batchId");
			if (batchIdStr != null) {
				Integer batchId = Integer.valueOf(batchIdStr);
				MultiHandlerBatchInfo batchInfo = (MultiHandlerBatchInfo)batchesProcessing.get(batchId);
				if (batchInfo != null){
					changesCommiter.addBatch(batchId);
					synchronized (batchInfo) {
						batchInfo.updateLastDucumentRecieved();
					}
					s_logger.info("Last document notification (delete) received for collection " + colID + " for batch " + batchIdStr);
				}	
			}	
		} else if(action.equals("deleteDocument")) {
			// No reply is written for deletions, so the client sends the next request without
			// waiting.
			deleteDocument(headers);
		} else if(action.equals("deleteByQuery")) {
			headers.put("ResponseSent","true");
			deleteDocumentsByQuery(headers, out);
		} else if(action.equals("setConstructorConfiguration")) {
			String batchId = (String)headers.get("batchId");
			headers.put("ResponseSent","true");
			setConstructorConfiguration(headers, in, out);
		} else if(action.equals("getBatchIdWithStatus")) {
			headers.put("ResponseSent","true");
			getBatchId(headers, out, true);
		} else if(action.equals("getBatchId")) {
			headers.put("ResponseSent","true");
			getBatchId(headers, out, false);
		} else if(action.equals("areDocumentsPendings")) {
			headers.put("ResponseSent","true");
			isIndexingPending(headers, out);
		} else if(action.equals("isCollectionOpenForWriting")) {
			headers.put("ResponseSent","true");
			isCollectionOpenForWriting(headers, out);
		} else if (action.equals("loadIndexer")) {
			headers.put("ResponseSent","true");
			loadIndexer(headers, out);
		} 
		} finally {
			decHandlerUserCounter();
		}
		InyoTracer.exiting();
	}

	/**
	 * Creates a batch for a collection and replies with its id, preceded by STATUS_OK when
	 * doSendStatus is set. The clientId header must hold a decimal integer, or Integer.valueOf
	 * throws NumberFormatException. The method fails if the collection's text data directory is
	 * absent or the collection is marked for deletion. On success it registers the batch in three
	 * maps: batchesProcessing for progress, the client's task map for message filtering, and
	 * batchesPerCollection for commit-failure notices. It also records the id as this thread's
	 * open batch.
	 */
	@SuppressWarnings("unchecked")
	private void getBatchId(Hashtable headers, DataOutputStream out, boolean doSendStatus) throws InyoException {
		InyoTracer.entering();

		headers.put("conPersist", "true");		
		Integer clientId = Integer.valueOf((String)headers.get("clientId"));

		// Make sure the collection's index directory exists
		String collectionID = InyoUtil.getCollectionIdFromRequest(headers);
		String indexDirPath = null;
		try {
			indexDirPath = ConfigurationManager.getConfigurationManager().getCollectionOnly(collectionID).getTextDataPath();
		} catch (ConfigurationManagerException cme) {
		    throw new InyoException(cme);
		}
		File dirPathFile = new File(indexDirPath);
		if(!dirPathFile.exists()) {
			Message msg = new Message("G0354E.DIRECTORY_NOT_EXIST");
			msg.addArgument(indexDirPath);
			InyoException e = new InyoException(msg);
			throw e;
		}	

		// Check if the collection is marked for deletion, if so, abort
		if (ConfigurationManager.isMarkedForDeletion(collectionID)) {
			Message msg = new Message("D0010E.ACTION_FAILED_COLLECTION_BEING_DELETED", "getBatchId", collectionID);
			InyoException ae = new InyoException(msg, locale);
			s_logger.log( Level.SEVERE, ae.getFormattedText(true) );
			throw ae;
		}

		// The capacity check applies only to the status variant and only to a collection that is
		// not yet active. The comparison is strictly greater than. Example: with a maximum of 4, a
		// new collection is refused when 5 are active but accepted when exactly 4 are.
		Set<String> activeCollections = docIndexer.getActiveCollections();
		if ( !activeCollections.contains( collectionID ) && 
				(activeCollections.size() > CFG.System().getMaxConcurrentIndexingCollections()) && doSendStatus ) 
		{
			throw new InyoException ( new Message( "I0066E.TASK_ERROR_MAX_COLLECTION_IN_USE" ));
		}
		
		// Defaults to END_TASK. A header value that names no MessageType constant makes valueOf
		// throw IllegalArgumentException.
		IMessage.MessageType out_message_level = IMessage.MessageType.END_TASK;
		if(headers.get("out_message_level") != null) {
			out_message_level = IMessage.MessageType.valueOf((String)headers.get("out_message_level"));
		}
		
		String batchAction = "";
		// 0 = unspecified, 1 = adding documents, 2 = deleting documents
		int batchType = 0;
		// Any other batchAction value leaves the type at 0.
		if(headers.get("batchAction") != null) {
			batchAction = (String)headers.get("batchAction");
			if(batchAction.equals("asyncAddDocument"))
				batchType = 1;
			else if(batchAction.equals("deleteDocument"))
				batchType = 2;
		}

		// Unlike execute, this assignment is unconditional, so a request without a locale header
		// sets the shared locale to null.
		locale = (String)headers.get("locale");
				
		// Create the next task id
		Integer batchId = InyoUtil.getNextBatchTaskId();
		// Must precede the reply: a client that gets the id and streams at once needs the entry
		// here, or its documents are dropped.
		batchesProcessing.put(batchId, new MultiHandlerBatchInfo(collectionID, batchId, batchType, clientId, locale));

		// Associate the task id with the current client connection
		BatchMetaData taskMetaData = new BatchMetaData(batchId.intValue(), out_message_level);			
		// The metadata with the output level goes under the client, where processMessage filters
		// by it.
		ConcurrentHashMap<Integer, BatchMetaData> tasks = tasksPerClientMap.get(clientId);
		// The client never subscribed, so an empty task map is created. processMessage can then
		// queue messages for it. Because the entry now exists, a later startOutputingMessages for
		// the same client id is answered with COLLECTION_IS_ALREADY_OPEN.
		if (tasks == null) {
			s_logger.warning("Get batch id without subscribing to client id (collection="+collectionID+", client="+clientId+")");
			// putIfAbsent followed by get keeps the map another thread may have inserted in the
			// meantime.
			tasksPerClientMap.putIfAbsent(clientId, new ConcurrentHashMap<Integer, BatchMetaData>());
			tasks = tasksPerClientMap.get(clientId);
		} 
		tasks.putIfAbsent(batchId, taskMetaData);	
		// A second record per batch, carrying client id and locale, goes into the collection-wide
		// map. After a failed commit the commiter walks this map to tell every client.
		BatchMetaData taskMD = new BatchMetaData(batchId.intValue());
		taskMD.setClientID(clientId);
		taskMD.setLocale(locale);
		ConcurrentHashMap<Integer, BatchMetaData> batchesPerCol = batchesPerCollection.get(collectionID);
		if (batchesPerCol == null) {
			batchesPerCollection.putIfAbsent(collectionID, new ConcurrentHashMap<Integer, BatchMetaData>());
			batchesPerCol = batchesPerCollection.get(collectionID);
		}
		batchesPerCol.putIfAbsent(batchId, taskMD);

		// Store the batch id for the current thread
		Integer currentThreadBatchId = m_currentThreadOpenBatchId.get();
		// A previous batch on this thread was never closed with a null document; the new id
		// replaces it.
		if (currentThreadBatchId.intValue() > 0) {
			s_logger.info("Current thread batch id = "+currentThreadBatchId +", resetting...");
		}
		m_currentThreadOpenBatchId.set(batchId);
		
		// Send the task id for the current client connection
		if(out != null) {
			// Write failures are only logged. The batch stays registered even though the client
			// never learned its id.
			try {
				if(doSendStatus) 
					out.writeShort(InyoConstants.STATUS_OK);
				InyoSocketUtil.sendResponse(batchId.intValue(), out);
				s_logger.info("Created batch id for collection " + colID + " client " + clientId + " (action " + batchAction + "): batch " + batchId);
			}
			catch(InyoException e) {
				s_logger.severe(e.getFormattedText(true));	
			}
			catch(IOException e) {
				s_logger.severe(ExtendedException.getFormattedText(e));	
			}
		}

		InyoTracer.exiting();		
	}

	/**
	 * Queues a deletion for the batch in the docId header. Nothing is queued when batchId is
	 * missing or unknown. The batch counter rises only when the queue accepts the entry. A queue
	 * insert failure is reported to listeners as a document failure and not rethrown; any other
	 * exception is wrapped and thrown.
	 */
	@SuppressWarnings("unchecked")
	private void deleteDocument(Hashtable headers) throws InyoException {
		InyoTracer.entering();
		
		if(debug){InyoLogger.println("Begin Delete Document");}
		headers.put("conPersist", "true");
		String uri = (String)headers.get("docId");
		String batchIdStr = (String) headers.get("batchId");
		Integer batchId = null;
		if (batchIdStr != null) {
			batchId = Integer.parseInt(batchIdStr);
		}	
		InyoDocument doc = new InyoDocument(uri,true);
		try {
			if (batchId != null) {
				DeleteDocument delDoc = new DeleteDocument(doc.getURI());
				delDoc.setBatchId(batchId);
				MultiHandlerBatchInfo batchInfo = (MultiHandlerBatchInfo)batchesProcessing.get(batchId);
				if (batchInfo != null) {
					boolean docAddedSucessfully = documentQueue.addDocument(colID, delDoc);
					// Passing false to the counter marks the document as a deletion;
					// asyncAddDocument passes true.
					if (docAddedSucessfully) {
						synchronized (batchInfo) {
							batchInfo.incNumDocumentsSoFar(false);
						}	
					}	
				}	
			}	
		} catch ( DocumentQueueInsertException ex ) {
			s_logger.severe(ex.getFormattedText(true));								
			docIndexer.notifyListenerDocumentFailed( colID, doc.getDocument(), ex );
		} catch (Exception ex) {
			InyoException en = new InyoException(ex);
			s_logger.severe(en.getFormattedText(true));    		
			throw en;
		}		

		InyoTracer.exiting();
	}

	/**
	 * Reads one document from the stream into the batch named by batchId, which must be present. A
	 * null document marks the end of the batch. The "index" header is used only for parsing and
	 * logging; the document is queued for colID. Every exception, including the InyoException
	 * raised for a parse failure, leaves wrapped as DOCUMENT_INSERT_ERROR. Before the end of the
	 * stream or after a parse failure the URI in that message is "UNKNOWN".
	 */
	@SuppressWarnings("unchecked")
	private void addDocument(Hashtable headers, DataInputStream in, DataOutputStream out) throws InyoException {
		InyoTracer.entering();

		String batchIdStr = (String) headers.get("batchId");
		String collectionId = (String)headers.get("index");
		Integer batchId = null;
		if (batchIdStr != null) {
			batchId = Integer.parseInt(batchIdStr);
		}	
		if(batchId == null) {
			throw new InyoException(new Message("R0004E.DOCUMENT_INSERT_ERROR", "", colID), new InyoException(new Message("G0008E.MISSING_ARGUMENT", "batchId")));
		}

		if (locale == null)
			locale = (String)headers.get("locale");
		String documentURI = "UNKNOWN";

		headers.put("conPersist", "true");
		try {
			if(debug) {InyoLogger.println("DEBUG: InyoAsyncDocHandler.executeRequest()");}
			long t0 = 0;

			InyoDocument document = null;
			// A parse failure ends the whole batch, not just this document. The batch gets a task
			// error, listeners are told, and after the pause the batch is closed and handed to the
			// commiter. Documents already queued are then still committed.
			try {
				document = InyoStreamUtil.getDocument(in, InyoUtil.getLocale(locale), collectionId);
					
			} catch (Exception ex) {
				s_logger.log( Level.SEVERE, ExtendedException.getFormattedText( ex ) );

				// Report the error as a task error for the batch
				InyoException ie = null;
				if (ex instanceof InyoException) {	
					ie = (InyoException)ex;
				} else {
					ie = new InyoException(ex);
				}

				Message msg = ie.getExtendedMessage();
				msg.setType(IMessage.MessageType.TASK_ERROR);
				// Recording the error as TASK_ERROR lets processMessage deliver it once per batch,
				// since later task errors for the same batch are dropped.
				GlobalSystem.getSingleInstance().setTaskError(colID, batchId, msg, ie);
				docIndexer.notifyListenerTaskFailed( colID, batchId, ie );
				
				// Sleep for 2 seconds
				Thread.sleep(2000);
				MultiHandlerBatchInfo batchInfo = (MultiHandlerBatchInfo)batchesProcessing.get(batchId);
				if (batchInfo != null) {
					synchronized (batchInfo) {
						batchInfo.updateLastDucumentRecieved();
					}
					// Unlike the end-of-stream path, the thread's open batch id is not reset here.
					changesCommiter.addBatch(batchId);
				}
				throw ie;
			}
			if (document != null)
				document.setBatchId(batchId);
			if(debug) {InyoLogger.println("DEBUG: After deserialize(), document null?" + (null == document ? "yes" : "no"));}
			// The end marker sets the last-document flag before queuing the batch. The
			// thread-local id is cleared only when the batch is still known.
			if(document == null) {
				// No more docs
				if(debug) {InyoLogger.println("DEBUG: LastDoc Recd set");}
				MultiHandlerBatchInfo batchInfo = (MultiHandlerBatchInfo)batchesProcessing.get(batchId);
				if (batchInfo != null) {
					synchronized (batchInfo) {
						batchInfo.updateLastDucumentRecieved();
					}
					changesCommiter.addBatch(batchId);	
					// Reset the current thread batch id
					m_currentThreadOpenBatchId.set(0);
					s_logger.info("Last document notification received for collection " + collectionId + " for batch " + batchIdStr);
				}
				return;
			}
			documentURI = document.getURI();
			if(debug) { InyoLogger.println("DEBUG: colid=" + colID + " uri " + documentURI); }

			// A document for an unknown batch, for example one the commiter already removed, is
			// read from the stream and then discarded.
			MultiHandlerBatchInfo batchInfo = (MultiHandlerBatchInfo)batchesProcessing.get(batchId);
			if (batchInfo != null) {
				boolean docAddedSucessfully = index(document);
				if (docAddedSucessfully) {
					synchronized (batchInfo) {
						batchInfo.incNumDocumentsSoFar(true);
						// Size and count change together under the batch lock, so readers holding
						// that lock see a matching pair.
						batchInfo.addToBatchSize(document.getDocument().getOriginalDocumentSize());
					}
				}
			}					
		} catch(Exception e) {
			InyoException ae = new InyoException(new Message("R0004E.DOCUMENT_INSERT_ERROR", documentURI, colID), e);
			throw ae;
		}
		InyoTracer.exiting();
	}
	
	/**
	 * Turns the calling connection into a long-lived message channel for one client and blocks
	 * this thread until the subscription ends. It refuses the client when the collection is marked
	 * for deletion or the client id is already registered. It then registers a listener, replies
	 * OK and keeps sending queued messages or keep-alive pings. The subscription ends when
	 * stopOutputingMessages or an error removes the client from tasksPerClientMap.
	 */
	@SuppressWarnings("unchecked")
	private void startOutputingMessages(Hashtable headers, DataOutputStream out) throws InyoException {
		InyoTracer.entering();
		headers.put("conPersist", "true");

		// Set the locale for the messages if available
		String lLocale = (String)headers.get("locale");
		if(lLocale != null)
			locale = lLocale;

		// Check if the collection is marked for deletion, if so, abort
		if (ConfigurationManager.isMarkedForDeletion(colID)) {
			// With an output stream the refusal goes to the client as a response; without one it
			// is thrown.
			Message msg = new Message("D0010E.ACTION_FAILED_COLLECTION_BEING_DELETED", "startOutputingMessages", colID);
			InyoException ae = new InyoException(msg, locale);
			s_logger.log( Level.SEVERE, ae.getFormattedText(true) );
			if (out != null) {
				InyoSocketUtil.sendResponse(out, ae);
				return;
			} else {
				throw ae;
			}
		}
		
		Integer clientId = Integer.valueOf((String)headers.get("clientId"));
		// Any existing entry blocks the subscription, including the empty map getBatchId makes for
		// an unsubscribed client.
		if(tasksPerClientMap.get(clientId) != null) {
			InyoException ae = new InyoException(new Message("D0003W.COLLECTION_IS_ALREADY_OPEN"), locale);	
			if (out != null) {
				InyoSocketUtil.sendResponse(out, ae);
				return;
			} else {
				throw ae;
			}
		}

		// Registering the client map is what lets processMessage accept messages for this client's
		// batches.
		ConcurrentHashMap<Integer, BatchMetaData> tasks = new ConcurrentHashMap<Integer, BatchMetaData>();
		tasksPerClientMap.putIfAbsent(clientId, tasks);
		MessagesTracker messagesTracker = new MessagesTracker(clientId, colID, locale);
		incMessagesTrackerCounter();
		// The tracker is removed after the loop ends, except on the exception paths below that
		// rethrow.
		docIndexer.addListener(messagesTracker);
		
		// Send OK that subscription for client messages just started
		InyoSocketUtil.sendResponse(out);
		s_logger.info("Starting subscription for collection " + colID + " for client " + clientId);
		LinkedList<DocParseResult> list = null;
		boolean receivedSocketException = false;
		// Loop until the subscription is removed (stopOutputingMessages() removes the client from tasksPerClientMap)
		while(tasksPerClientMap.get(clientId) != null) {
			// The queue is created lazily by processMessage, so it can be null until the first
			// message arrives.
			list = outMessageListTable.get(clientId);
			// Send the queued messages for the client one at a time
			try {
				boolean bEmptyList = true;
				if(list != null) {
					// The list lock is held while writing to the socket, so producers adding to
					// this client's queue wait for the send to finish.
					synchronized (list) {
						if(!list.isEmpty()) {
							bEmptyList = false;
							// Only one message is sent per pass, so a backlog of N messages takes
							// N passes of the loop.
							DocParseResult res = list.poll();
							InyoSocketUtil.sendResponse(out, res);
							// 8 = batch complete, 15 = task error
							if (res.getStatusCode() == InyoConstants.STATUS_TASK_TERMINATED) {
								s_logger.info("Document batch complete for collection " + colID + " batch " + res.getDocID());
							} else if (res.getStatusCode() == InyoConstants.STATUS_TASK_ERR_MESG) {
								s_logger.log(Level.SEVERE, "Sending TASK_ERROR on batch " + res.getBatchId() + ": " + res.getMessageText(InyoConstants.LOG_LOCALE));
							}	
						}
					}	
				}
				// A ping is sent and the loop sleeps only when nothing was sent, so a new message
				// can wait up to KEEP_ALIVE_WAIT before delivery.
				if(bEmptyList){
					InyoSocketUtil.sendResponse(InyoConstants.STATUS_KEEP_ALIVE, out); // empty message used to ping the client
					try {Thread.sleep(InyoConstants.KEEP_ALIVE_WAIT);} catch (InterruptedException e) {}
				}	
			} catch(java.net.SocketException ex) {
				// The client closed the connection; only drop the subscription if it is still registered
				if (tasksPerClientMap.get(clientId) != null) {
					tasksPerClientMap.remove(clientId);
					decMessagesTrackerCounter();
					s_logger.info("Socket was closed for collection " + colID + " by client " + clientId + " (in subscription): " + new InyoException(ex).getFormattedText(true));
				} else {
					s_logger.info("Socket was closed for collection " + colID + " by client " + clientId + " (NOT in subscription): " + new InyoException(ex).getFormattedText(true));
				}
				// The socket is gone, so the break also skips the final OK below.
				receivedSocketException = true;
				break;		
			} catch(InyoException ex) {
				// The decrement runs only when this thread removes the entry. A concurrent
				// stopOutputingMessages that already removed it has already decremented, so the
				// counter is not lowered twice.
				if (tasksPerClientMap.get(clientId) != null) {
					tasksPerClientMap.remove(clientId);
					decMessagesTrackerCounter();
					s_logger.info("InyoException while sending response for collection " + colID + " for client " + clientId + " (in subscription): " + ex.getFormattedText(true));
				} else {
					s_logger.info("InyoException while sending response for collection " + colID + " for client " + clientId + " (NOT in subscription): " + ex.getFormattedText(true));
				}
				throw ex;							
			} catch(OutOfMemoryError e) {
				OOMEShutDown.shutDown(e);
			} catch(Throwable ex) {
				InyoException iex = new InyoException(ex);
				if (tasksPerClientMap.get(clientId) != null) {
					tasksPerClientMap.remove(clientId);
					decMessagesTrackerCounter();
					s_logger.info("Throwable while sending response for collection " + colID + " for client " + clientId + " (in subscription): " + iex.getFormattedText(true));
				} else {
					s_logger.info("Throwable while sending response for collection " + colID + " for client " + clientId + " (NOT in subscription): " + iex.getFormattedText(true));
				}
				throw iex;				
			}
		}
		
		// Reached only by leaving the loop normally or by a socket exception.
		docIndexer.removeListener(messagesTracker);
		// The closing OK confirms the stop to the client. It is skipped after a socket exception
		// because the peer is already gone.
		if (!receivedSocketException) {
			try {
				InyoSocketUtil.sendResponse(InyoConstants.STATUS_OK,out);
				s_logger.info("Closed subscription for collection " + colID + " for client " + clientId);
			} catch (IOException e) {
				s_logger.info("IOException while sending final OK on subscription for collection " + colID + " for client " + clientId + ": " + new InyoException(e).getFormattedText(true));
			}
		}
		// Messages still queued for the client are discarded.
		outMessageListTable.remove(clientId);
				
		InyoTracer.exiting();		
	}
	
	/**
	 * Ends a subscription by removing the client, which the looping thread notices on its next
	 * pass. The reply OK is sent whether or not the client was subscribed.
	 */
	private void stopOutputingMessages(Integer clientId, DataOutputStream out) throws InyoException {
		if(tasksPerClientMap.get(clientId) != null) {
			s_logger.info("Closing subscription for collection " + colID + " for client " + clientId);
			tasksPerClientMap.remove(clientId);
			decMessagesTrackerCounter();
		} else {
			s_logger.info("Closing subscription for collection " + colID + " for client " + clientId + " (NOT in subscription...)");
		}	
		InyoSocketUtil.sendResponse(out);
		InyoTracer.exiting();		
	}
	
	/**
	 * Queues one parsed document for colID. It returns true only when the queue accepts it and
	 * false on any exception. The batch id is copied onto the queued document only when it is a
	 * DocumentImpl.
	 */
	private boolean index(InyoDocument doc) {
		InyoTracer.entering();
		
		try {
			StreamedDocument aDoc = doc.getDocument();
			if ( aDoc instanceof DocumentImpl )
				((DocumentImpl)aDoc).setBatchId( doc.getBatchId() );
			
			return documentQueue.addDocument(colID, aDoc);
		} catch ( DocumentQueueInsertException ex ) {
			// An insert failure is reported to listeners as a document failure. Other exceptions
			// are only logged.
			s_logger.log(Level.SEVERE, ex.getFormattedText(true) );								
			docIndexer.notifyListenerDocumentFailed( colID, doc.getDocument(), ex );    		
    	} catch (Exception ex) {
    		s_logger.log(Level.SEVERE, ExtendedException.getFormattedText(ex));
    	} 
		
		InyoTracer.exiting();
		return false;
	}
	
	/**
	 * Replies with the number of documents queued for this collection. The opened flag is set
	 * during the call, so isCompleted reports false meanwhile.
	 */
	private void isIndexingPending(Hashtable headers, DataOutputStream out) throws InyoException {
		InyoTracer.entering();
		
		headers.put("conPersist", "true");
		
		setCollectionOpened(true);
		
		try {

			int status = 0;

			status = documentQueue.getNumberOfDocsPerCollection(colID);
			
			InyoSocketUtil.sendResponse(status, out);

		} catch (Exception e) {
			throw new InyoException(new Message("D0002E.SERIALIZATION_ERROR", colID, "getParseResult"), e);
		}
		
		setCollectionOpened(false);
			
		InyoTracer.exiting();
	}
	
	/**
	 * Replies 1 when the collection is busy and 0 otherwise. Busy means the queue holds at least
	 * one document for it or its indexer is open. Example: 0 queued documents with an open indexer
	 * gives 1; 0 queued documents with a closed indexer gives 0.
	 */
	private void isCollectionOpenForWriting(Hashtable headers, DataOutputStream out) throws InyoException {
		InyoTracer.entering();
		
		headers.put("conPersist", "true");
		
		setCollectionOpened(true);
		
		boolean numberOfDocs = false;
		boolean indexerOpen = false;
		
		try {
			
			int status = 0;

			if ( 0 < documentQueue.getNumberOfDocsPerCollection(colID) ) {
				status = 1;
				numberOfDocs = true;
			}
			
			if ( docIndexer.isIndexerOpen(colID) ) {
				status = 1;
				indexerOpen = true;
			}
			
			StringBuilder sb = new StringBuilder();
			sb.append("isCollectionOpenForWriting return ");
			// The log line names which of the two conditions held.
			boolean collectionOpen = status == 1;
			sb.append(collectionOpen);
			
			if ( collectionOpen ) {
				sb.append(". Found:");
				
				if (numberOfDocs) {
					sb.append(" Number of documents larger than zero.");
				}
				if (indexerOpen) {
					sb.append(" Indexer is open.");
				}
			}
			s_logger.log(Level.INFO, sb.toString());
			
			InyoSocketUtil.sendResponse(status, out);

		} catch (Exception e) {
			throw new InyoException(new Message("D0002E.SERIALIZATION_ERROR", colID, "getParseResult"), e);
		}
		
		setCollectionOpened(false);
			
		InyoTracer.exiting();
	}
	
	/**
	 * Checks whether a Text-state indexer can be obtained for the collection within
	 * timeUntilTimeout, which must be a decimal integer. It replies OK followed by 1 when one was
	 * found and 0 otherwise. A found indexer is made available again in the finally block, so the
	 * check holds nothing after it returns.
	 */
	private void loadIndexer(Hashtable headers, DataOutputStream out) throws InyoException {
		InyoTracer.entering();
		
		// Check if the collection is marked for deletion, if so, abort
		if (ConfigurationManager.isMarkedForDeletion(colID)) {
			// Refused before the opened flag is set, so a deleted collection never appears open.
			Message msg = new Message("D0010E.ACTION_FAILED_COLLECTION_BEING_DELETED", "loadIndexer", colID);
			InyoException ae = new InyoException(msg, locale);
			s_logger.log( Level.SEVERE, ae.getFormattedText(true) );
			throw ae;
		} 
		
		int timeoutSeconds = Integer.parseInt((String)headers.get("timeUntilTimeout"));
		
		headers.put("conPersist", "true");
		
		setCollectionOpened(true);
		
		Indexer indexer = null;
		try {

			indexer = docIndexer.findAvailableIndexer(colID, IndexerStateFSM.IndexerState.Text, true, timeoutSeconds);
			
			int result;
			if (indexer==null)
				result = 0;
			else
				result = 1;

			InyoSocketUtil.sendResponse(out);
			InyoSocketUtil.sendResponse(result, out);

		} catch (Exception e) {
			throw new InyoException(new Message("I0009E.CANNOT_LOAD_INDEX", colID), e);
		} 
		finally {
			if (null != indexer) {
				docIndexer.makeAvailableIndexer(colID);
			}
		}
			
		setCollectionOpened(false);
		
		InyoTracer.exiting();
	}	
	
    /**
     * Queues a message for a client's batch, unless that client or batch is not registered, in
     * which case it is dropped. A message passes only when its type compares at or below the
     * batch's output level. Enum compareTo uses declaration order, so the result depends on where
     * each type is declared in MessageType. TASK_ERROR is delivered only the first time per batch,
     * and unlisted types are dropped.
     */
    public static void processMessage(ArrayList<Message> msg, IMessage.MessageType type, String uri, Integer batchId, Integer clientId, String locale) {
    	InyoTracer.entering();

    	ConcurrentHashMap<Integer, BatchMetaData> batchSet = tasksPerClientMap.get(clientId);
		BatchMetaData bmd = null;
    	if((batchSet != null) && ((bmd = batchSet.get(batchId)) != null)) {
    		IMessage.MessageType batch_out_message_level = bmd.getOutMessageLevel();
    		DocParseResult parseResult = null;
	    	switch (type) {
	    		case EXCEPTION :	    			
	    			if(type.compareTo(batch_out_message_level) <= 0) {
	    				parseResult = new DocParseResult(uri,batchId.intValue(),InyoConstants.STATUS_EXCEPTION_MESG,msg);
	    			} else {return;}
	    			break;
	    		case ERROR :
	    			if(type.compareTo(batch_out_message_level) <= 0) {
	    				parseResult = new DocParseResult(uri,batchId.intValue(),InyoConstants.STATUS_ERR_MESG,msg);
	    			} else {return;}
		    		break;		    			
	    		case TASK_ERROR :
	    			if(type.compareTo(batch_out_message_level) <= 0) {
	    				// The flag is set after the message is built, so later task errors for
	    				// this batch are suppressed.
	    				if(!bmd.isTaskErrorOccurred()) {
		    				parseResult = new DocParseResult(uri,batchId.intValue(),InyoConstants.STATUS_TASK_ERR_MESG,msg);
	    					synchronized (bmd) {bmd.setTaskErrorOccurred(true);}
	    				} else {return;}
	    			} else {return;}
		    		break;		    		
	    		case WARNING :
	    			if(type.compareTo(batch_out_message_level) <= 0) {
	    				parseResult = new DocParseResult(uri,batchId.intValue(),InyoConstants.STATUS_WARNING_MESG,msg);
	    			} else {return;}
		    		break;		    			
	    		case END_DOCUMENT :
	    			if(type.compareTo(batch_out_message_level) <= 0) {
	    				parseResult = new DocParseResult(uri,batchId.intValue(),InyoConstants.STATUS_END_DOCUMENT_MESG,msg);
	    			} else {return;}
		    		break;		    			
	    		case INFO :
	    			if(type.compareTo(batch_out_message_level) <= 0) {
	    				parseResult = new DocParseResult(uri,batchId.intValue(),InyoConstants.STATUS_INFO_MESG,msg);
	    			} else {return;}
		    		break;
	    		case DEBUG :
	    			if(type.compareTo(batch_out_message_level) <= 0) {
	    				parseResult = new DocParseResult(uri,batchId.intValue(),InyoConstants.STATUS_DEBUG_MESG,msg);
	    			} else {return;}
		    		break;
	    		default : return;
	    	}
	    	parseResult.setLocale(locale);	

		    // putIfAbsent followed by get makes concurrent producers share one queue per client.
		    if(outMessageListTable.get(clientId) == null)
		    	outMessageListTable.putIfAbsent(clientId, new LinkedList<DocParseResult>());
		    LinkedList<DocParseResult> list = outMessageListTable.get(clientId);
		    synchronized(list) {
	            list.add(parseResult);
		    }	
    	} 
    	
    	InyoTracer.exiting();
    }
    
    /**
     * Queues a termination notice for the batch and then removes the batch from the client's task
     * map. Messages arriving afterwards for that batch are dropped by processMessage. The batch id
     * travels as the notice's document id.
     */
    public static void processBatchTerminated(Integer batchId,Integer clientId, String locale) {
    	InyoTracer.entering();

    	ConcurrentHashMap<Integer, BatchMetaData> batchSet = tasksPerClientMap.get(clientId);
    	if((batchSet != null) && (batchSet.get(batchId) != null)){
    		DocParseResult parseResult = new DocParseResult(String.valueOf(batchId), InyoConstants.STATUS_TASK_TERMINATED);
    		parseResult.setLocale(locale);	
		    if(outMessageListTable.get(clientId) == null)
		    	outMessageListTable.putIfAbsent(clientId, new LinkedList<DocParseResult>());
		    LinkedList<DocParseResult> list = outMessageListTable.get(clientId);
		    synchronized(list) {
		            list.add(parseResult);
		    }	
		    batchSet.remove(batchId);
    	}	
    	InyoTracer.exiting();
    }

	/**
	 * Daemon thread that commits finished batches for colID. addBatch registers a batch. Each pass
	 * collects batches with no documents in process, commits them together with one
	 * UpdateIndexDocument, reports termination or failure, and forgets them.
	 */
	private class ChangesCommiter extends Thread {
		/**
		 * Iterating a synchronizedSet needs its lock held, which run does; add and remove lock
		 * internally.
		 */
		Set<Integer> batchesToMonitor = Collections.synchronizedSet(new HashSet<Integer>());	

		public ChangesCommiter() {
			super("ChangesCommiter_"+colID);
			setDaemon(true);
			start();
		}
	
		public void addBatch(Integer batchId) {
			batchesToMonitor.add(batchId);
		}
		
		public void run() {
			Set<Integer> batchesComplete = new HashSet<Integer>();
			// Polls every 500 ms while nothing finishes. After a pass that attempted a commit it
			// waits 3000 ms.
			int nextSleep = 500;
			while(!isToShutdownCommiter()) {
				boolean notifyListeners = false;
				try {
					synchronized (batchesToMonitor) {
						for (Integer batchId : batchesToMonitor) {
							// Example: batch 7 has 0 documents in process and batch 8 has 3. Only
							// batch 7 is committed and terminated now; batch 8 is checked again
							// after the 3000 ms pause.
							if (documentQueue.getNumberOfDocsInProcessPerBatch(batchId) == 0) {
								batchesComplete.add(batchId);
							}
						}
					}

					if (batchesComplete.size() > 0) {
						UpdateIndexDocument collDoc = new UpdateIndexDocument();
						try {
							// No commit is attempted for a collection marked for deletion, and
							// notifyListeners stays false. Its finished batches are then dropped
							// without a termination notice, as they also are when
							// ConfigurationManagerException is swallowed.
							if (!ConfigurationManager.isMarkedForDeletion(colID)) {
								// Set before the commit, so batches get termination notices even
								// after a failed commit.
								notifyListeners = true;
								docIndexer.processDocument(colID, collDoc);
							}
						} catch (ConfigurationManagerException cme) {	
						} catch (IndexerException e) {
							// send message to listeners to indicate commit failed
							for (Integer batchId : batchesComplete) {
								// A locked indexer keeps its own message instead of the generic
								// commit failure.
								Message msg = new Message("I0063E.TASK_COMMIT_FAILED");
								if ( e instanceof IndexerLockedException ) {
									msg = e.getExtendedMessage();
								}
								msg.addArgument(String.valueOf(batchId));																
								msg.addArgument(String.valueOf(colID));	
								GlobalSystem.getSingleInstance().setTaskError(colID, batchId, msg, e);
								ExtendedException ie = new ExtendedException(msg, e);
								s_logger.log(Level.SEVERE, "Exception while processing batch " + batchId + " on collection: " + colID + " " + ExtendedException.getFormattedText(e, true));				
								docIndexer.notifyListenerTaskFailed( colID, batchId, ie );
								// Every client with a batch on this collection is told, each with
								// its own locale, because a single commit covers all of them.
								ConcurrentHashMap<Integer, BatchMetaData> batchesPerCol = batchesPerCollection.get(colID);
								if (batchesPerCol != null) {
									Enumeration<BatchMetaData> batches = batchesPerCol.elements();
									while (batches.hasMoreElements()) {
										BatchMetaData batchMD = batches.nextElement();
										if (batchMD != null) {
											synchronized (batchMD) {
												Message msg1 = new Message("I0063E.TASK_COMMIT_FAILED");
												msg1.addArgument(String.valueOf(batchId));
												msg1.addArgument(String.valueOf(colID));
												ExtendedException ie1 = new ExtendedException(msg1, e);
												docIndexer.notifyListenerTaskFailed( colID, batchId, batchMD.getClientID(), batchMD.getLocale(), ie1 );
											}
										}
									}	
								}	
							}	
						}
						nextSleep = 3000;
					} else {
						nextSleep = 500;
					}
						
					// Cleanup removes the batch from the monitor set and from batchesProcessing.
					// The per-collection map entry goes once it is empty.
					for (Integer batchId : batchesComplete) {
						if(notifyListeners) {
							docIndexer.notifyListenerBatchTerminated(colID,batchId);	
						}
						batchesToMonitor.remove(batchId);
						batchesProcessing.remove(batchId);
						ConcurrentHashMap<Integer, BatchMetaData> batchesPerCol = batchesPerCollection.get(colID);
						if (batchesPerCol != null) {
							batchesPerCol.remove(batchId);
							if(batchesPerCol.size() == 0)
								batchesPerCollection.remove(colID);
						}
					}
					batchesComplete.clear();						
							
					// An interrupt only shortens this pause; the loop keeps running until the
					// shutdown flag is set.
					try { Thread.sleep(nextSleep); } catch (InterruptedException e) {}
				} catch(OutOfMemoryError e) {
					OOMEShutDown.shutDown(e);					
				} catch(Throwable th) {
					// Any other failure is logged and the loop starts its next pass immediately,
					// skipping the pause.
					s_logger.warning("ChangesCommiter for collection " + colID + " threw an exception (thread will continue running): " + new InyoException(th).getFormattedText(true));									
				}	
			}	
			s_logger.info("ChangesCommiter for collection " + colID + " exiting...");	
		}
	}

	public synchronized int getMessagesTrackerCounter() {
		return messagesTrackerCounter;
	}

	public synchronized void incMessagesTrackerCounter() {
		messagesTrackerCounter++;
	}

	public synchronized void decMessagesTrackerCounter() {
		messagesTrackerCounter--;
	}

	public synchronized int getHandlerUserCounter() {
		return handlerUserCounter;
	}

	public synchronized void incHandlerUserCounter() {
		handlerUserCounter++;
	}

	public synchronized void decHandlerUserCounter() {
		handlerUserCounter--;
	}

	public boolean isToShutdownCommiter() {
		return toShutdownCommiter;
	}
	
	public void setToShutdownCommiter(boolean toShutdownCommiter) {
		this.toShutdownCommiter = toShutdownCommiter;
	}

	/**
	 * Reports the handler idle only when all four hold: the collection is not marked opened, no
	 * documents are queued for it, no caller is inside execute, and the commiter has no batch to
	 * monitor.
	 */
	public boolean isCompleted() {
		InyoTracer.entering();
		boolean done = !isCollectionIsOpened() && (documentQueue.getNumberOfDocsPerCollection(colID) == 0) &&
			(getHandlerUserCounter() == 0) && (changesCommiter.batchesToMonitor.size() == 0);
		return done;
	}
	
	@Override
	public void setProfileState(boolean val) {}

	/**
	 * Always false; completion is reported through isCompleted.
	 */
	@Override
	public boolean done() {
		return false;
	}
	
	/**
	 * Meant for a thread that is finishing. If it still holds an open batch id, a log line is
	 * written when that batch is still registered and reports a last action time other than -1.
	 * The id is then reset to 0 so the thread starts fresh.
	 */
	public void cleanupCurrentThreadOpenBatch() {
		Integer batchId = m_currentThreadOpenBatchId.get();
		if (batchId.intValue() > 0) {
			long batchIdLastActionTime = -1;
			BatchInfo info = batchesProcessing.get(batchId);
			if (info != null) {
				batchIdLastActionTime = info.getLastActionTime();
			}
			if (batchIdLastActionTime != -1) {
				s_logger.info("Thread closing while batch may not be fully received: batch " + batchId + " collection " + colID);
			}
			// Reset the current thread batch id
			m_currentThreadOpenBatchId.set(0);
		}
	}
}
