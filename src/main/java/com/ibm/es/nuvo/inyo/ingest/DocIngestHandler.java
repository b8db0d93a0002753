/*
 * Handles ingest-side requests for one collection: storing constructor configuration, reporting
 * status, and deleting documents that match a query through an available text indexer. Static maps
 * shared by every handler instance and thread track open batches by batch ID, per-client lists of
 * outgoing parse results, per-client batch metadata and per-collection batch metadata. Task errors
 * go from setTaskErrorBatch to processBatchError, which maps the message key to a task error type
 * using a table built once from configuration at class load, and queues a task error result only
 * while the batch's metadata shows none has been queued. cleanupOldOpenBatchIds sweeps open
 * batches, raises an incomplete or timeout task error for idle ones, terminates or closes their
 * handler and removes them from the batch maps.
 */
package com.ibm.es.nuvo.inyo.ingest;

import com.ibm.ecmts.common.IMessage.MessageType;
import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.ecmts.constructor.ConstructorConfiguration;
import com.ibm.ecmts.constructor.ConstructorsRepository;
import com.ibm.es.nuvo.GlobalSystem;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.configuration.ConfigurationManager;
import com.ibm.es.nuvo.documentqueue.DocumentQueue;
import com.ibm.es.nuvo.documentqueue.ErrorWarningOutputDocMessage;
import com.ibm.es.nuvo.documentqueue.IOutputDocMessage;
import com.ibm.es.nuvo.indexer.DocumentIndexer;
import com.ibm.es.nuvo.indexer.Indexer;
import com.ibm.es.nuvo.indexer.IndexerStateFSM;
import com.ibm.es.nuvo.inyo.search.SelectionHandler;
import com.ibm.es.nuvo.inyo.util.DocParseResult;
import com.ibm.es.nuvo.inyo.util.InyoConstants;
import com.ibm.es.nuvo.inyo.util.InyoException;
import com.ibm.es.nuvo.inyo.util.InyoHandler;
import com.ibm.es.nuvo.inyo.util.InyoLogger;
import com.ibm.es.nuvo.inyo.util.InyoSocketUtil;
import com.ibm.es.nuvo.inyo.util.InyoStreamUtil;
import com.ibm.es.nuvo.inyo.util.InyoTracer;
import com.ibm.es.nuvo.inyo.util.InyoUtil;
import com.ibm.es.nuvo.inyo.util.StatusStructure;
import com.ibm.es.nuvo.search.QueryImpl;
import com.ibm.es.nuvo.search.SearchBean;
import com.ibm.es.nuvo.search.SearchableFactory;
import com.ibm.es.nuvo.search.SearchableImpl;
import com.ibm.es.nuvo.search.query.ParsedQuery;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Fields such as the collection ID, open flag, indexer and queue belong to one handler instance,
 * while batch tracking lives in the static maps below and is shared by all instances.
 */
public abstract class DocIngestHandler implements InyoHandler {
	
	private static String s_className = DocIngestHandler.class.getName();
	private static final Logger s_logger = Logger.getLogger(s_className);
	private static final String copyright =
		"Contoso Confidential " +
		"OCO Source Materials " +
		"© Copyright Contoso Industries 2006, 2012. " +
		"  US Government Users Restricted Rights - " +
        "Use, duplication or disclosure restricted by GSA ADP Schedule " +
		"Contract with Contoso Industries.";
	
	

	/**
	 * Mapping Batch ID to its batch information.
	 * We need this mapping in order when a Handle is closed we know what Batches (and clients)
	 * need to get informed.
	 * Map required operations:
	 * --------------------------
	 * 1. Insert / remove entry. Can happen by different threads of the same DocIngestHandler.
	 * 2. Retrieve batch info. Can be done by all other threads in order to retrieve information.
	 */
	protected final static ConcurrentHashMap<Integer, BatchInfo> batchesProcessing = new ConcurrentHashMap<Integer, BatchInfo>();
	
    // table of lists of parse result objects. One list per ingest client. 
	protected final static ConcurrentHashMap<Integer, LinkedList<DocParseResult>> outMessageListTable = new ConcurrentHashMap<Integer, LinkedList<DocParseResult>> ();
	
	
	// outMessage Level / Channel etc properties at task level
	protected  final static ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, BatchMetaData>> tasksPerClientMap = new ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, BatchMetaData>>();

	/**
	 * Collection ID to the metadata of its open batches keyed by batch ID; cleanupOldOpenBatchIds
	 * drops a collection's entry once its last batch is removed.
	 */
	protected final static ConcurrentHashMap<String, ConcurrentHashMap<Integer, BatchMetaData>> batchesPerCollection = new ConcurrentHashMap<String, ConcurrentHashMap<Integer, BatchMetaData>>();
	
	
	/**
	 * Volatile, yet both setCollectionOpened and isCollectionIsOpened also take syncLock around
	 * the access.
	 */
	private volatile boolean collectionIsOpened = false;
	protected Object syncLock;
	
	protected String colID;
	
	protected boolean debug;
	
	protected String locale;
	
	protected DocumentIndexer docIndexer;
	protected DocumentQueue documentQueue = null;

	private SearchBean searchBean;
	
	/**
	 * Message key to task error message key, filled once by the static initializer and only read
	 * afterwards by wrapTaskErrorMessage.
	 */
	private static Map<String, String> msgKey2taskErrorType = new HashMap<String, String>();
	private static String MSG_KEY_MAP_MAIN_DELIMITER =  "+"; 
	private static String MSG_KEY_MAP_SECONDARY_DELIMITER = "-";
	
	static {
		initMsgKeyMap();
	}
	
	/**
	 * The configured string holds pairs separated by "+", each pair being a key and a value
	 * separated by "-"; for example "A-B+C-D" yields A to B and C to D. A pair with no "-" makes
	 * the second nextToken throw NoSuchElementException, which fails class initialization, and any
	 * text after a second "-" in a pair is ignored.
	 */
	private static void initMsgKeyMap(){
		String msgKey2TaskErrorTypeFromConf = CFG.System().getMsgKey2TaskErrorTypeMap();
		
		StringTokenizer st1 = new StringTokenizer(msgKey2TaskErrorTypeFromConf, MSG_KEY_MAP_MAIN_DELIMITER);
		while(st1.hasMoreTokens()) {
			String keyValue = st1.nextToken();
			StringTokenizer st2 = new StringTokenizer(keyValue, MSG_KEY_MAP_SECONDARY_DELIMITER);
			msgKey2taskErrorType.put(st2.nextToken(), st2.nextToken());
		}
	}
	
	/**
	 * With a mapping for the original key, builds a TASK_ERROR message whose text is the mapped
	 * key with the batch ID as argument, chaining the original message text as the cause; without
	 * one, the original message is returned unchanged.
	 */
	public static IOutputDocMessage wrapTaskErrorMessage(IOutputDocMessage origMessage, int batchId) {
		if (msgKey2taskErrorType.get(origMessage.getKey()) != null){
			Message wrapMsg = new Message(msgKey2taskErrorType.get(origMessage.getKey()), Integer.valueOf(batchId));
			ExtendedException wrapException = new ExtendedException(wrapMsg, origMessage.getMessage());
			return new ErrorWarningOutputDocMessage(MessageType.TASK_ERROR, wrapException);
		}
		else
			return origMessage;
		
	}
	
	/**
	 * A new handler starts with its collection closed, debug off and no locale; the indexer and
	 * queue are taken from the global system singleton once, here.
	 */
	public DocIngestHandler(String id) {

		InyoTracer.entering(); 
		
		colID = id; 
		
		 // used for synchronization 
		syncLock = new Object(); 
		
		debug = false; 
		locale = null; 
		collectionIsOpened = false; 
		docIndexer = GlobalSystem.getSingleInstance().getDocumentIndexer(); 
		documentQueue = GlobalSystem.getSingleInstance().getDocumentQueue(); 

		InyoTracer.exiting(); 
	}
	
	/**
	 * Reads a constructor configuration from din and stores it for the collection named by the
	 * "index" header. Each failure is sent back as an error response on dout, or thrown when dout
	 * is null, and ends the call before the success response is sent.
	 */
	public void setConstructorConfiguration(Hashtable headers, DataInputStream din, DataOutputStream dout) throws InyoException {
		InyoTracer.entering(); 
		InyoTracer.trace(new Message("D0075I.REQUEST_RECVD", "setConstructorConfiguration", colID).getFormattedTextWithDisplayKey());
		
		if (debug)
			InyoLogger.println("DEBUG : in setConstructorConfiguration thread id " + Thread.currentThread().getId());

		ConstructorConfiguration config = InyoStreamUtil.getConstructorConfiguration(din);
		
		if (config == null) {
			InyoException ae = new InyoException(new Message(
					"G0185E.CONSTRUCTOR_CONFIG_NULL"), locale);
			if (dout == null)
				throw ae;
			InyoSocketUtil.sendResponse(dout, ae);
			return;
		}
		try {
			// The target collection comes from the request header, not from this handler's colID.
			String collectionId = (String) headers.get("index");
			ConstructorsRepository.setConstructorRTConfiguratin(collectionId, config);
		} catch (Exception e) {
			InyoException ae = new InyoException(new Message(
					"G0184E.SET_CONSTRUCTOR_CONFIG_FAILED", config.getName(), e
							.getLocalizedMessage()), locale);
			ae.initCause(e);
			if (dout == null)
				throw ae;
			InyoSocketUtil.sendResponse(dout, ae);
			return;
		}
		
		InyoSocketUtil.sendResponse(dout);
		
		if (debug)
			InyoLogger.println("DEBUG : out setConstructorConfiguration ");
		InyoTracer.exiting(); 
	}
	protected void setCollectionOpened(boolean val) {
		InyoTracer.entering(); 
		synchronized (syncLock) {
			collectionIsOpened = val;
		}
		InyoTracer.exiting(); 
	}

	protected boolean isCollectionIsOpened() {
		InyoTracer.entering(); 
	    synchronized(syncLock) { 
	    	InyoTracer.exiting(); 
	    	return collectionIsOpened;
	    }
	}
	
	@Override
	public void setDebugState(boolean val) {
		InyoTracer.entering(); 
		debug = val;
	}

	@Override
	public void setTimeOut(int timeinMillis) {
		
	}
	
	@Override
	public void shutdown(Hashtable headers, OutputStream out) throws InyoException{
	// Intentionally does nothing. Shutdown is unsupported by this plug-in
	}
	
	@Override
	public void shutdown() throws InyoException{
	// Intentionally does nothing. Shutdown is unsupported by this plug-in	
	}
	
	/**
	 * Reports DONE only when the collection is closed and the document queue holds no documents
	 * for colID; otherwise WORKING.
	 */
	@Override
	public StatusStructure getStatus() throws InyoException {
		
		if ((isCollectionIsOpened() == false)
				&& (documentQueue.getNumberOfDocsPerCollection(colID) <= 0)) {
			return new StatusStructure(StatusStructure.StatusCode.DONE);
		}
		
		return new StatusStructure(StatusStructure.StatusCode.WORKING);
	}
	
	
	/**
	 * The collection must be opened for search and indexing. ConfigurationManager's running
	 * counter is decremented in the outer finally only when colId was resolved, which happens
	 * right before the increment, so the two are paired.
	 */
	protected void deleteDocumentsByQuery(Hashtable headers, DataOutputStream out) throws InyoException{
	     String queryString = (String) headers.get("query");
	       
	     String colId = null;
	     try { 
	    	 
             InyoTracer.trace("deleteDocumentsByQuery: queryString " + queryString); 
             
             // The search bean is fetched on the first delete request and reused by later ones.
             if (searchBean == null)
            	 searchBean = SearchBean.getInstance();
   
             // Validation failures throw into the outer catch and come back as an I0064E error
             // response.
             SelectionHandler.validateQuery(headers);            
        
             /* Check if the collection is marked for deletion.
			 * If it is then send an error response and do nothing.
			 */
			if (ConfigurationManager.isMarkedForDeletion(colID)) {
			    // This check uses the handler's colID; returning here leaves colId null, so the
			    // outer finally does not decrement the running counter.
			    Message msg = new Message ("D0010E.ACTION_FAILED_COLLECTION_BEING_DELETED", 
			    							"deleteDocumentsByQuery", colID);
				InyoException ae = new InyoException(Level.SEVERE, msg, locale);
				s_logger.log(Level.SEVERE, ae.getFormattedText(true));
				InyoSocketUtil.sendResponse(out, ae);
				return;
			}
			
			colId = InyoUtil.getCollectionIdFromRequest(headers);
			ConfigurationManager.incrementNumberOfDeleteByQueryRunning(colId);
			
            DocumentIndexer docIndexer = GlobalSystem.getSingleInstance().getIndexManager().getDocumentIndexer();

            /*
             * Get an available text indexer for the collection.
             */
            Indexer indexer = null;

            // Takes a text-state indexer for the collection; the inner finally hands it back with
            // makeAvailableIndexer even when parsing or deletion fails.
            indexer = docIndexer.findAvailableIndexer(colId, IndexerStateFSM.IndexerState.Text);
			
            SearchableImpl si = null;
                
            try {
                //Create a searchable.
                si = SearchableFactory.getInstance().createSearchable(colId);
                // The query is built from the skeleton for the query string plus the request
                // headers, then parsed against the collection to get the indexer-level query.
                QueryImpl query = searchBean.getSkeletonQuery(queryString);
                SelectionHandler.populateQuery(query, headers);  
                ParsedQuery parsedQuery = si.getParsedQuery(query, colId);
                
                indexer.deleteDocuments(parsedQuery.getQuery());
                
                // The index is updated before STATUS_OK is sent, so the response follows the
                // deletion being applied.
                indexer.updateIndex();
                InyoSocketUtil.sendResponse(InyoConstants.STATUS_OK, out);                   
            } finally {
                docIndexer.makeAvailableIndexer(colId);
                if (si != null)
                    si.destroy();            
            }                    

	     }	
		 catch(Exception e) {
		     // ExtendedException is logged with its formatted text, any other exception with its
		     // plain message; either way the client gets one error response wrapping the cause.
		     if(e instanceof ExtendedException)
		         s_logger.logp(Level.SEVERE, s_className, "deleteDocumentsByQuery", ((ExtendedException) e).getFormattedText(true));
		     else
		         s_logger.logp(Level.SEVERE, s_className, "deleteDocumentsByQuery", e.getMessage());
		     
		     InyoException ae =
		            new InyoException(Level.SEVERE, new Message("I0064E.CANNOT_REMOVE_DOCUMENTS_BY_QUERY", queryString), locale, e) ;
			 InyoSocketUtil.sendResponse(out, ae);
			 return;  
			 
		 } finally {
			 if (colId != null)
				 ConfigurationManager.decreaseNumberOfDeleteByQueryRunning(colId);
		 }
	}
	
	
	/**
	 * An ExtendedException is reused as is; any other exception becomes the cause of a new
	 * ExtendedException built from msg, and with no exception msg alone is used. Nothing happens
	 * when the batch is not in batchesProcessing, since its client and locale come from there.
	 */
	public static void setTaskErrorBatch(String colId, Integer batchId, Message msg, Exception e) {
		ExtendedException exception;
		
		if ((e != null) && (e instanceof ExtendedException))
			exception = (ExtendedException) e;
		else {
			if (e != null)
				exception = new ExtendedException(msg, e);
			else
				exception = new ExtendedException(msg);
		}

		
		BatchInfo bInfo = DocIngestHandler.batchesProcessing.get(batchId);
		if (bInfo != null) {
			processBatchError(batchId, bInfo.getClientId(), 
					bInfo.getLocale(), 
					new ErrorWarningOutputDocMessage(exception));
		}
	}
	
	// Adds a task error result to the client's outgoing list, only once per batch
	public static void processBatchError(Integer batchId, Integer clientId, String locale, IOutputDocMessage msg)
	{	InyoTracer.entering(); 
	    //Wrap the message in its mapped task error type, if there is one.
		msg = wrapTaskErrorMessage(msg, batchId);
		
		//Check for an existing entry in the tasksPerClientList
	    ConcurrentHashMap<Integer, BatchMetaData> batchSet = tasksPerClientMap.get(clientId);
	    // With no task map for the client, or no metadata for this batch, the message is dropped.
	    BatchMetaData bmd = null;
	    
		if (batchSet != null) {
			
			bmd = batchSet.get(batchId);
			if ((bmd != null) && (bmd.isTaskErrorOccurred() == false)){
				    // create a DocParseResult for this task error batchID
					DocParseResult parseResult = new DocParseResult("", batchId.intValue(),
							InyoConstants.STATUS_TASK_ERR_MESG, msg.getChainedMessages()); // chained exceptions
					
					parseResult.setLocale(locale);
					// putIfAbsent makes concurrent callers end up with the same list, and the
					// following get returns whichever list won.
					if(outMessageListTable.get(clientId) == null )
						outMessageListTable.putIfAbsent(clientId, new LinkedList<DocParseResult>());
					
					LinkedList<DocParseResult> list = outMessageListTable.get(clientId);
					
					// LinkedList is not thread-safe, so each add is guarded by the list's own
					// monitor.
					synchronized(list) {
						list.add(parseResult);	
					}
					
					// Marking the metadata stops later errors for the same batch from being
					// queued, because the check above requires the flag to still be false.
					synchronized (bmd) {
				   		bmd.setTaskErrorOccurred(true);
					}			
			} 
		}
		InyoTracer.exiting(); 
		
	}
	
	/**
	 * Returns null for a collection with no open batches; otherwise the map itself, not a copy.
	 */
	public static ConcurrentHashMap<Integer, BatchMetaData> getBatchesPerCollection(String colId) {
		return batchesPerCollection.get(colId);
	}
	
	
	/**
	 * ConcurrentHashMap key enumerations are weakly consistent, so batches added or removed during
	 * iteration may or may not appear.
	 */
	public static Enumeration<Integer> getBatchProcessingKeys() {
		return batchesProcessing.keys();
	}
	 
	public static BatchInfo getProcessedBatchInfo(Integer key) {
		return batchesProcessing.get(key);
		
	}
	
	
	/**
	 * Increase the batch size by a specific amount.
	 */
	public static void updateBatchSize(Integer batchId, Integer batchSizeUpdate) {
		BatchInfo bi = batchesProcessing.get(batchId);
		if (bi != null)
			bi.addToBatchSize(batchSizeUpdate.intValue());
	}
	
	/**
	 * Returns true for a supported batch which supports tasks errors.
	 * Returns false for an unsupported batch or unknown batch 
	 */
	public static boolean isTaskErrorSupported(Integer batchId) {
		BatchInfo bi = batchesProcessing.get(batchId);
		if (bi != null)
			return bi.isTaskErrorSupported();
		else
			return false;
	}
	
	/**
	 * Each batch whose last action is older than idleBatchTimeoutMillis is reported, terminated
	 * and removed; batches with recent activity are left untouched.
	 */
	public static void cleanupOldOpenBatchIds() {
		Enumeration<BatchInfo> openBatches = batchesProcessing.elements();
		while (openBatches.hasMoreElements()) {
			BatchInfo currBatch = openBatches.nextElement();
			if (currBatch == null)
				continue;
			
			// For example, with a timeout of 600000 ms and a last action eleven minutes ago, the
			// age is 660000 ms, which exceeds the timeout, so the batch is treated as idle.
			long lastActionAge = System.currentTimeMillis() - currBatch.getLastActionTime();
			if (lastActionAge > CFG.Preloaded.System.idleBatchTimeoutMillis.intValue()) {
				Integer batchId = currBatch.getBatchId();
				String colId = currBatch.getCollectionId();
				Message msg = null;
				// State "I" means the last document was never marked as received, so the batch is
				// reported incomplete; otherwise a timeout message gives the limit in minutes, for
				// example 600000 / 1000 / 60 = 10.
				if (currBatch.getState().equalsIgnoreCase("I"))	{
						msg = new Message("I0067E.TASK_ERROR_INCOMPLETE", batchId);
				} else {
						msg = new Message("I0075E.TASK_ERROR_TIMEOUT", batchId,
								Long.toString(CFG.Preloaded.System.idleBatchTimeoutMillis.intValue() / 1000 / 60));
				}
				
				InyoException e = new InyoException(msg);
				s_logger.severe(e.getFormattedText(true));
				
				//sleep for 2 seconds before setting the task error.
				try {
					// The calling thread pauses two seconds for each idle batch, and an interrupt
					// during the pause is swallowed.
					Thread.sleep(2000);
				} catch (InterruptedException e1) {}
				
				// The task error is set before the handler-specific termination and before the
				// batch leaves the maps.
				GlobalSystem.getSingleInstance().setTaskError(colId, batchId, msg, null);

				// Multi-handler batches are terminated through DocIngestHandlerMulti; a
				// single-handler batch is closed through the factory, and only when that reports
				// nothing closed is the batch closed directly under its own monitor.
				if (currBatch instanceof MultiHandlerBatchInfo) {
					DocIngestHandlerMulti.processBatchTerminated(batchId, currBatch.getClientId(), currBatch.getLocale());
				} else  if (currBatch instanceof SingleHandlerBatchInfo) {
					boolean closed =  InyoDocIngestFactory.getInstance().closeTimedOutSingleHandler(colId);
					if (!closed) {
						s_logger.warning("Removing Batch " + batchId + " because it was idle for more than " + 
							CFG.Preloaded.System.idleBatchTimeoutMillis + " ms.\nBatch Info: " + currBatch.toString());
						
						synchronized (currBatch) {
							((SingleHandlerBatchInfo) currBatch).close();
						}
					}
				} 
							
				//Remove batch ID.
				batchesProcessing.remove(batchId);
				
				//Remove from general map aka batchesPerCollection
				ConcurrentHashMap<Integer, BatchMetaData> batchesPerCol = batchesPerCollection.get(colId);
				// The batch is also dropped from its collection's map, and the collection entry
				// goes once it has no batches left.
				if (batchesPerCol != null) {
					batchesPerCol.remove(batchId);
					if (batchesPerCol.size() == 0)
						batchesPerCollection.remove(colId);
				}
			}
		}
	}
	
	/**
	 * Metadata about every batch that is open.
	 */
	public class BatchMetaData {
		
		/**
		 * Inner non-static class, so each instance is created through an enclosing
		 * DocIngestHandler.
		 */
		private int batchID = 0;
		
		/**
		 * Stays END_TASK when the single-argument constructor is used.
		 */
		private MessageType outMessageLevel =  MessageType.END_TASK;

		/**
		 * Set by processBatchError after the first task error result for the batch is queued.
		 */
		private boolean taskErrorOccurred = false;
		
		private int clientID = 0;
		
		private String locale = "";
	
		public BatchMetaData(int batchId, MessageType outMsgLvl) {
			this.batchID = batchId;
			this.outMessageLevel = outMsgLvl;
		}
		public BatchMetaData(int batchId) {
			this.batchID = batchId;
		}
		
		public int getTaskID() {
			return batchID;
		}
		public void setTaskID(int taskId) {
			this.batchID = taskId;
		}
		public MessageType getOutMessageLevel() {
			return outMessageLevel;
		}
		public void setOutMessageLevel(MessageType outMessageLevel) {
			this.outMessageLevel = outMessageLevel;
		}
		public boolean isTaskErrorOccurred() {
			return taskErrorOccurred;
		}
		public void setTaskErrorOccurred(boolean taskErrorOccured) {
			this.taskErrorOccurred = taskErrorOccured;
		}
		public int getClientID() {
			return clientID;
		}
		public void setClientID(int clientID) {
			this.clientID = clientID;
		}
		public String getLocale() {
			return locale;
		}
		public void setLocale(String locale) {
			this.locale = locale;
		}	
	}
	
	/**
	 * Builds a text report of open batches grouped by collection, each batch on a tab-indented
	 * line with its description. A batch removed between reading the key set and the lookup is
	 * skipped by the null check.
	 */
	public static String getBatchInformation() {
		Set<Integer> ids = batchesProcessing.keySet();
		
		StringBuilder sb = new StringBuilder("ECMTS CURRENT OPEN BATCHES" +
				"\n----------------------------------\n");
	
		sb.append("Number of open batches: " + ((ids != null) ? ids.size() : 0) + "\n");
		
		// This local table shadows the static batchesPerCollection map, and collections are
		// printed in Hashtable iteration order rather than in the order they were found.
		Hashtable<String, StringBuilder> batchesPerCollection = new Hashtable<String, StringBuilder>();
		for (Integer batchID : ids) {
			BatchInfo bInfo = batchesProcessing.get(batchID);
			if (bInfo != null) {
				String colId = bInfo.getCollectionId();
				
				if (batchesPerCollection.get(colId) == null)
					batchesPerCollection.put(colId, new StringBuilder("\nCollection " + colId + ":\n"));
				
				
				batchesPerCollection.get(colId).append("\t" + bInfo.getBatchDescription() + "\n");
			}
		}
			
		Set<String> collections = batchesPerCollection.keySet();
		for (String col : collections)
			sb.append("\n" + batchesPerCollection.get(col).toString());
		
		return sb.toString();
	}
}
