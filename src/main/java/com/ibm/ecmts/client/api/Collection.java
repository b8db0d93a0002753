package com.ibm.ecmts.client.api;

import com.ibm.ecmts.client.infra.ConnectionPool;
import com.ibm.ecmts.client.infra.ECMTSClientLogger;
import com.ibm.ecmts.client.infra.InyoClient;
import com.ibm.ecmts.client.infra.InyoClientUtil;
import com.ibm.ecmts.client.infra.Request;
import com.ibm.ecmts.client.infra.RequestParams;
import com.ibm.ecmts.client.infra.Response;
import com.ibm.ecmts.common.ContentTypes;
import com.ibm.ecmts.common.IMessage;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.inyo.util.InyoUtil;
import com.ibm.es.nuvo.inyo.util.StatusStructure;
import com.ibm.es.nuvo.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.logging.Level;

public class Collection 
{
	@SuppressWarnings("unused")
	private static final String copyright =
	    "Acme Confidential OCO Source Materials "+
	    "\u00A9 Copyright Acme Inc. 2006, 2012.  "+
	    " US Government Users Restricted Rights - "+
	    "Use, duplication or disclosure restricted "+
	    "by GSA ADP Schedule Contract with Acme Inc.";	
	private static final String className = Collection.class.getName();
	private static final ECMTSClientLogger s_logger = new ECMTSClientLogger(className);
	
	/**
	 * The collection configuration of the collection
	 */
	protected CollectionConfiguration collectionConfig;
	/** 
	 * The server on which the collection resides
	 */
	protected TextSearchServer serverObject;
	/**
	 * Client identifier, used for some requests
	 */
	private int clientId = 0;	
	/**
	 * Class for registering operations
	 */
	private RegisterMessagesRunner _messagesRunner = null;
	/**
	 * Class for getting output messages
	 */
	private OutputMessagesGetter _messagesGetter = null;
	
	/**
	 * Constructor
	 * @param  serverObject The object representing the search server
	 * @param  collectionConfig The collection configuration of the requires collection
	 * @throws GeneralClientException
	 */
	public Collection(TextSearchServer serverObject, CollectionConfiguration  collectionConfig) throws GeneralClientException
	{
		this.collectionConfig = collectionConfig;
		this.serverObject = serverObject;
		// The constructor contacts the server for a client id, so it fails with
		// GeneralClientException if the server is unreachable.
		setClientId();
		
	}
			
	/**
	 * send a sequence of several documents for indexing. 
	 * 
	 * @param  documents an array of {@link IndexableDocument} to be indexed
	 * @return an identifier of the batch sent. 
	 * @throws GeneralClientException	
	 * @throws IOException  
	 */
	public int addOrReplaceDocuments( IndexableDocument[] documents )throws GeneralClientException, IOException
	{
		s_logger.entering();

		InyoClient client = null;
		int oldRetryCount = 0;
		int i = -1;
		try 
		{	
			// acquire middleObject wrapper
			client = ConnectionPool.getInstance().acquireMiddleTerm( this.serverObject );

			int batchId = -1;
			
			if ( documents == null )
			{
				GeneralClientException exToThrow = new GeneralClientException(new Message("G0213W.NO_DATA_TO_BE_INDEXED"), serverObject.getLocale());
				s_logger.warning(exToThrow.getFormattedText(true));
				throw exToThrow;
	   		}
			
			// check that the user has initiated monitoring output
			if ( _messagesRunner == null || _messagesGetter == null  )
			{
				GeneralClientException exToThrow = new GeneralClientException("G0210E.SUBSCRIBE_IS_MANDATORY", serverObject.getLocale().toString() );
				s_logger.warning( exToThrow.getFormattedText( true ) );
                throw exToThrow;
			}
						
			batchId = getBatchId( client, "asyncAddDocument" );
			if( s_logger.isLoggable( Level.FINE ) )
				s_logger.fine("Going to send "+documents.length+" documents to collection \""+this.collectionConfig.getCollectionName()+"\" in batch "+batchId);
			long startTime = System.currentTimeMillis();
			
			// Retries are turned off while documents are streamed over this one connection. They
			// are restored in finally before the client goes back to the pool, so the pooled
			// client keeps its old retry count.
			oldRetryCount = client.getRetries();
			client.setRetries(0);
			// addCollectionBatch is paired with removeCollectionBatch in finally. The removal runs
			// on every exit, including the null-array and no-subscription exceptions thrown before
			// this add.
			InyoClientUtil.addCollectionBatch( collectionConfig.getId() );
			
			RequestParams parameters;
			Request req;
			// 10*60*1000 = 600000 ms, a ten-minute connect timeout for the batch upload.
			client.setConnectTimeOut(10*60*1000);
			parameters = new RequestParams( "asyncAddDocument", "update" , this.collectionConfig.getId() ,this.serverObject.getAuthToken(), this.serverObject.getLocale(), this.serverObject.getHost());
			ArrayList<String> specificParams = new ArrayList<String>(1);
			specificParams.add("batchId:"+batchId);
			parameters.setSpecialParms(specificParams);
			req = new Request( client, parameters);		
			byte [] requestHeader = req.getMessage();
			byte [] requestData = null;
			boolean dataWasSent = false;
			// A null entry is skipped here only when FINER logging is on, because the null check
			// sits inside the logging block; at other levels the entry goes on to
			// buildDataRequest.
			for( i=0; i<documents.length; i++ )
			{
				if( s_logger.isLoggable( Level.FINER ) )  
				{
					if( documents[i] == null ) 
					{
						s_logger.finer("Not sending document "+i+" since it is null");
						continue;
					}
					s_logger.finer("Sending document ["+InyoUtil.idToString(documents[i].getDocId())+"]");
				}
				// If the collection is being deleted, sending stops early. Documents already sent
				// are still closed by the end-of-batch marker below, as long as at least one
				// produced data.
				if( InyoClientUtil.collectionIsBeingDeleted(this.collectionConfig.getId()))
					break;
				requestData = InyoClientUtil.buildDataRequest( documents[i] );
				if( requestData != null )
				{
					// Per document, the order is: the request header, then the first data block,
					// then any further chunks. Header and data are both switched through the same
					// Request via setMessage, so the header must be sent before the message is
					// replaced.
					req.sendNoFlush();
					req.setMessage(requestData);
					req.sendContentNoFlush();
					dataWasSent = true;
					while ( documents[i].hasNextData() ) {
						req.setMessage( InyoClientUtil.getNextDataChunk(documents[i]) );
						req.sendContentNoFlush();
					}
				}//was anything sent ?
	
				// The header is put back after each document so the next iteration's sendNoFlush
				// sends the header again, not the last data chunk. The same header is also what
				// sendlastDocumentNotification sends.
				req.setMessage(requestHeader);
				if ( documents[i]!= null && documents[i] instanceof IndexableDocumentStream ) {
					IndexableDocumentStream iStream = (IndexableDocumentStream)documents[i];
					if ( iStream.getInput() != null )
						iStream.getInput().close();
				}
			}
		
			// The end marker is sent only if some document produced data. If every
			// buildDataRequest returned null, or the loop broke before the first send, no marker
			// is sent and NO_DATA_TO_BE_INDEXED is thrown, even for a non-empty array.
			if( dataWasSent )
			{	// need to send the final message to mark end of operations
				sendlastDocumentNotification(req);	
				this.serverObject.isServerUp(client, true, false);
				long totalTime = System.currentTimeMillis() - startTime;
				boolean timeout = false;
				// 5*60*1000 = 300000 ms. A batch that takes longer than five minutes is logged at
				// INFO even when FINE is off; otherwise the timing is logged only at FINE.
				if( ( timeout = (totalTime > (5*60*1000)) ) || s_logger.isLoggable( Level.FINE ) )
				{
					Level logLevel = Level.FINE;
					if( timeout )  logLevel= Level.INFO;
					s_logger.log( logLevel, "RETURN Last document notification sent to collection \""+this.collectionConfig.getCollectionName()+"\" for batch "+batchId+" after sending "+documents.length+" documents, took "+totalTime+" ms");
				}
				return batchId;
			} 
			else
				throw new GeneralClientException(new Message("G0213W.NO_DATA_TO_BE_INDEXED"), serverObject.getLocale());
		} catch (IOException e)
		{
			byte [] docID = null;
			
			// i starts at -1 and is the index of the document being sent when the IOException
			// happened. The bounds check keeps the logging valid if the failure came before the
			// loop, or after it ended with i == documents.length.
			if( documents != null && i>=0 && i<documents.length)
				docID = documents[i].getDocId();
			String docName = (docID!=null? InyoUtil.idToString(docID) : "" );
			s_logger.severe("Error sending document " + docName + " to collection " + this.collectionConfig.getCollectionName());
			throw e;
		} finally {
			if ( client != null ){
				client.setRetries(oldRetryCount);
				ConnectionPool.getInstance().release(client);
			}
			InyoClientUtil.removeCollectionBatch(this.collectionConfig.getId());
		}
	}

	
	/**
	 * Asks the server for a batch id tagged with this client's id, the subscriber's message level
	 * and the action name. Any status other than DONE throws; on DONE the id is read as a second
	 * integer from the same response. _messagesGetter must not be null.
	 */
	private int getBatchId( InyoClient client, String batchAction )throws GeneralClientException
	{
		s_logger.entering();
		
		RequestParams parameters = new RequestParams( "getBatchIdWithStatus", "update", this.collectionConfig.getId() ,this.serverObject.getAuthToken(), this.serverObject.getLocale(), this.serverObject.getHost());
		ArrayList<String> specificParams = new ArrayList<String>(3);
		specificParams.add("clientId:"+clientId);
		specificParams.add("out_message_level:"+_messagesGetter.getIndexingOuptupMessagesLevel());
		specificParams.add("batchAction:"+batchAction);
		parameters.setSpecialParms(specificParams);
		Request req = new Request( client, parameters);			

		if( s_logger.isLoggable( Level.FINEST ) )  s_logger.finest("Sending request to get a batch id");
		
		req.send();
		Response resp = new Response( client );
		resp.setResponseType( Response.Response_Type.Single );
	    StatusStructure.StatusCode stats = resp.getStatusCode( req );
		if (stats!= StatusStructure.StatusCode.DONE)
		{
			throw resp.getException();
		}  
	    // The response type is switched after the status has been read, so the integer that
	    // follows the status is parsed.
	    resp.setResponseType( Response.Response_Type.SingleInt );
	    int batchId = resp.getIntValue(req);
	    if( s_logger.isLoggable( Level.FINEST ) )  s_logger.finest("RETURN Got batch id "+batchId+"");
	    return batchId;
	}
	
	
	/**
	 * returns the maximal size of an extracted document in bytes of the given type for the collection
	 * 
	 * @param type type of the extractable document
	 * @return the maximal size of an extracted document
	 * @throws GeneralClientException
	 */
	public int getMaxExtractedDocumentSize(ContentTypes.ContentType type) throws GeneralClientException
	{
		s_logger.entering();
		
		RequestParams parameters = new RequestParams( "getMaxExtracedDocumentSize", "monitor", this.collectionConfig.getId() ,this.serverObject.getAuthToken(), this.serverObject.getLocale(), this.serverObject.getHost());
		ArrayList<String> specificParams = new ArrayList<String>(1);
		specificParams.add("docType:"+ContentTypes.getContentTypeasString(type));
		parameters.setSpecialParms(specificParams);
		InyoClient client = null;
		int maxSize = -1;
		try 
		{
			client = ConnectionPool.getInstance().acquire( this.serverObject );
			Request req = new Request( client, parameters);
			req.send();
			Response resp = new Response( client );
			resp.setResponseType( Response.Response_Type.SingleInt );
		    // Here the integer is read before the status is checked, so the status comes from the
		    // same read; on a non-DONE status the value is discarded by the throw.
		    maxSize = resp.getIntValue(req);
			if (resp.getStat()!= StatusStructure.StatusCode.DONE)
			{
				throw resp.getException();
			}        	
			s_logger.exiting();
		} finally {
			if ( client != null ){
				ConnectionPool.getInstance().release(client);
			}
		}
		return maxSize;
	}
	
	/**
	 * set the constructor configuration.
	 * 
	 * @param constructorName the name of the constructor 
	 * @param cnstrConfig the constructor configuration
	 * @throws GeneralClientException
	 */
	public void setConstructorConfiguration( String constructorName, byte[] cnstrConfig ) throws GeneralClientException
	{
		s_logger.entering();
		
		RequestParams parameters = new RequestParams( "setConstructorConfiguration", "update", this.collectionConfig.getId() ,this.serverObject.getAuthToken(), this.serverObject.getLocale(), this.serverObject.getHost());
		ArrayList<String> specificParams = new ArrayList<String>(2);

		specificParams.add("conPersist:"+String.valueOf(true));
		specificParams.add("clientType:"+"javaClient");
		parameters.setSpecialParms(specificParams);
		InyoClient client = null;
		try 
		{
			client = ConnectionPool.getInstance().acquire( this.serverObject );
			Request req = new Request( client, parameters);
			req.send();

			req.setMessage( InyoClientUtil.buildConstructorConfigurationDataReguest( constructorName, cnstrConfig )  );
			req.sendContent();
			Response resp = new Response( client );
			resp.setResponseType( Response.Response_Type.Single );
		    StatusStructure.StatusCode stats = resp.getStatusCode( req );
			// Only FAILED throws; any other status is treated as success.
			if (stats== StatusStructure.StatusCode.FAILED)
			{
				throw resp.getException();
			}	        	
			s_logger.exiting();
		} finally {
			if ( client != null ){
				ConnectionPool.getInstance().release(client);
			}
		}	
	}
	
	
	/**
	 * send terminator signal for the batch.
	 * 
	 * @param client client object
	 * @param batchId the id of the delete batch
	 * @throws GeneralClientException
	 */	
	private void deleteTerminatorSend( InyoClient client, int batchId )throws GeneralClientException
	{
		s_logger.entering();
		RequestParams parameters = new RequestParams( "deleteTerminator", "update", this.collectionConfig.getId() ,this.serverObject.getAuthToken(), this.serverObject.getLocale(), this.serverObject.getHost());
		ArrayList<String> specificParams = new ArrayList<String>();
		specificParams.add("batchId:"+batchId);
		specificParams.add("conPersist:"+String.valueOf(true));
		parameters.setSpecialParms(specificParams);
		Request req = new Request( client, parameters);
		req.send();
		Response resp = new Response( client );
		resp.setResponseType( Response.Response_Type.Single );

	    StatusStructure.StatusCode stats = resp.getStatusCode( req );
		if (stats== StatusStructure.StatusCode.FAILED)
		{
			throw resp.getException();
		}	        		   
		
		s_logger.exiting();
	}

	
	/**
	 * send notification that the last document of the batch has been sent
	 * @param req - request object
	 * @throws GeneralClientException
	 */
	private void sendlastDocumentNotification(Request req )throws GeneralClientException
	{
		s_logger.entering();
		req.send();
		// The end of a batch is the header followed by a content block of eight zero bytes. The
		// receiving side must read the same eight-byte block as the batch terminator.
		req.setMessage(new byte[]{0, 0, 0, 0, 0, 0, 0, 0});
		req.sendContent();		
		s_logger.exiting();
	}
	
	/** 
	 * delete documents with a specified set of IDs. 
	 * 
	 * @param docIds an array of documents IDs to be removed from the collection
	 * @return an identifier of the clients batch related to this operation.
	 * @throws GeneralClientException
	 * @throws UnsupportedEncodingException
	 */
	public int removeDocuments(ArrayList<byte[]> docIds ) throws GeneralClientException, UnsupportedEncodingException
	{
		s_logger.entering();
		
		// check that the user has initiated monitoring output
		if ( _messagesRunner == null || _messagesGetter == null  )
		{	
			GeneralClientException exToThrow = new GeneralClientException("G0210E.SUBSCRIBE_IS_MANDATORY", serverObject.getLocale().toString() );
			s_logger.warning( exToThrow.getFormattedText( true ) );
            throw exToThrow;
		}

		InyoClient client = null;

		int oldRetryCount = 0;
		try {	
			client = ConnectionPool.getInstance().acquire( this.serverObject );
			
			// docIds is checked after the connection is acquired; the finally block still releases
			// the client and removes the collection batch.
			if ( docIds == null )
				throw new NullPointerException("docIds");
			
			if ( docIds.size() == 0 ){
				GeneralClientException exToThrow = new GeneralClientException(new Message("G0214W.NO_DATA_TO_BE_DELETED"), serverObject.getLocale());
				s_logger.warning(exToThrow.getFormattedText(true));
				throw exToThrow;
			}
				
			int batchId = getBatchId( client, "deleteDocument" );
			if( s_logger.isLoggable( Level.FINE ) )
				s_logger.fine("Going to delete "+docIds.size()+" documents from collection \""+this.collectionConfig.getCollectionName()+"\" in batch "+batchId+".");
			long startTime = System.currentTimeMillis();
			
			oldRetryCount = client.getRetries();
			client.setRetries(0);
			
			InyoClientUtil.addCollectionBatch( collectionConfig.getId() );
			
			// Each id is sent as its own request on the same connection, Base64-encoded in the
			// docId parameter. The first FAILED status throws, which skips the delete terminator
			// for the batch.
			for (int i = 0; i < docIds.size(); i++)
			{
				if( s_logger.isLoggable( Level.FINER ) )  s_logger.finer("Deleting document ["+InyoUtil.idToString(docIds.get(i))+"]");
				if( InyoClientUtil.collectionIsBeingDeleted(this.collectionConfig.getId()))
					break;

				RequestParams parameters = new RequestParams( "deleteDocument", "update", this.collectionConfig.getId() ,this.serverObject.getAuthToken(), this.serverObject.getLocale(), this.serverObject.getHost());
				ArrayList<String> specificParams = new ArrayList<String>(2);
				specificParams.add("docId:"+Base64.encode(docIds.get(i)));
				specificParams.add("batchId:"+batchId);
				parameters.setSpecialParms(specificParams);
				Request req = new Request( client, parameters);
				req.send();
				Response resp = new Response( client );
				resp.setResponseType( Response.Response_Type.Single );
		        StatusStructure.StatusCode stats = resp.getStatusCode( req );
				if (stats== StatusStructure.StatusCode.FAILED)
				{
					throw resp.getException();
				}
			}
			// The terminator is sent even when the loop broke early because the collection is
			// being deleted, so the server always sees the batch closed.
			deleteTerminatorSend( client, batchId );
			long totalTime = System.currentTimeMillis() - startTime;
			boolean timeout = false;
			// The same five-minute threshold as for indexing: slow deletes log at INFO, others
			// only at FINE.
			if( ( timeout = (totalTime > (5*60*1000)) ) || s_logger.isLoggable( Level.FINE ) )
			{
				Level logLevel = Level.FINE;
				if( timeout )  logLevel= Level.INFO;
				s_logger.log( logLevel, "RETURN Delete terminator has been sent to collection \""+this.collectionConfig.getCollectionName()+"\" for batch "+batchId+" after sending "+docIds.size()+" documents, took "+totalTime+" ms");
			}
			return batchId;
		} finally {
			if ( client != null ){
				client.setRetries(oldRetryCount);
				ConnectionPool.getInstance().release(client);
			}
			InyoClientUtil.removeCollectionBatch(collectionConfig.getId());
		}
	}
	
	
	/**
	 * delete documents do a certain query. 
	 * 
	 * @param query a query given by the user to select all the documents that need to be removed
	 * @throws GeneralClientException
	 */
	public void deleteDocumentsByQuery(Query query)throws GeneralClientException
	{
		// Delegates to the query, which performs the delete on its own.
		query.delete();
	}
	
	/**
	 * subscribe for collection messages. Each message is called with <CODE>listen</CODE> method of listener.  
	 * 
	 * @param listener object which implements the interface <code>IndexProgressListener</code>, and whose method <code>listen(IndexingOutputMessage doc)</code> will be called with a message (already transformed to object) as always without need for explicit messages pull
	 * @param level to which level of messages the listener is willing to get from server
	 * @throws GeneralClientException
	 */
	public void subscribeToMessages(IndexProgressListener listener, IMessage.MessageType level)  throws GeneralClientException
	{
		try {
			subscribeToMessagesHelper( listener , "listen", level);
		} catch (NoSuchMethodException e) {
			//IMPOSSIBLE!!!
			s_logger.severe(e.toString());
		}
	}
	
	/**
	 * subscribe for collection messages. Each message is called with <CODE>listen</CODE> method of listener, subscribed with the message level 'WARNING'.  
	 * 
	 * @param listener object which implements the interface <code>IndexProgressListener</code>, and whose method <code>listen(IndexingOutputMessage doc)</code> will be called with a message (already transformed to object) as always without need for explicit messages pull
	 * @throws GeneralClientException
	 * @throws NoSuchMethodException
	 */
	public void subscribeToMessages(IndexProgressListener listener ) throws GeneralClientException, NoSuchMethodException
	{
		try {
			subscribeToMessagesHelper( listener , "listen", IMessage.MessageType.WARNING );
		} catch (NoSuchMethodException e) {
			//IMPOSSIBLE!!!
			s_logger.severe(e.toString());
		} 	
	}
	
	
	/**
	 * Resolves the callback with Class.getMethod, so it must be public and take exactly one
	 * IndexingOutputMessage parameter; otherwise NoSuchMethodException is thrown. Only one
	 * subscription is allowed per Collection at a time.
	 */
	private void subscribeToMessagesHelper( Object methodHolder , String asyncCallBackMethod, IMessage.MessageType level) throws GeneralClientException, NoSuchMethodException
	{
		if (methodHolder==null)
			throw new NullPointerException("methodHolder");
		if (asyncCallBackMethod==null)
			throw new NullPointerException("methodName");		
		// check that the user has not yet initiated monitoring output
		if ( _messagesGetter == null && _messagesRunner == null )
		{
			// get approriate method (its name is provided by the user)
			Class<?>[] methodParameter = new Class[1];
			Class<?> methodClass = methodHolder.getClass();
			// A Class passed as holder means a static method. The holder becomes null, which
			// Method.invoke accepts for static methods.
			if ( methodHolder instanceof Class )
			{
				//this is a class level (static) method
				methodClass = (Class<?>)methodHolder;
				methodHolder = null;
			} 
			else 
			{
				// this is an object level method
				methodClass = methodHolder.getClass();
			}
			methodParameter[0] = IndexingOutputMessage.class;
			Method method = methodClass.getMethod( asyncCallBackMethod, methodParameter);	
			// get permission to get output messages
			startRegistrationToIndexingMessages( methodHolder , method, level );
		}
		else
		{
			// A second subscription is refused while either thread from the first is still set;
			// cancelMessagingSubscription clears both.
			GeneralClientException exToThrow = new GeneralClientException("G0348E.SUBSCRIBE_IS_ALREADY_STARTED", serverObject.getLocale().toString() );
			s_logger.warning( exToThrow.getFormattedText( true ) );
			throw exToThrow;
		}
	}
	
	
	/**
	 * subscribe for collection messages. Each message is called with <CODE>asyncCallBackMethod</CODE> name of class and supplied object (which may be a Class if the method is static)
	 * The subscription uses the message level 'WARNING'.
	 * 
	 * @param methodHolder the object whose method (given by <CODE>asyncCallBackMethod</CODE>) will be called with a message (already transformed to object) as always without need for explicit messages pull
	 * @param asyncCallBackMethod this method will be called by the <CODE>methodHolder</CODE>
	 * @throws NoSuchMethodException
	 * @throws GeneralClientException
	 */
	public void subscribeToMessages(Object methodHolder, String asyncCallBackMethod) throws GeneralClientException, NoSuchMethodException 
	{
		subscribeToMessagesHelper( methodHolder , asyncCallBackMethod, IMessage.MessageType.WARNING);
	}
	
	/**
	 * cancel the messaging subscription. This should be called when the receiving of messages is no longer needed.
	 */ 
	public void cancelMessagingSubscription()
	{
		s_logger.entering();
		if( null != _messagesGetter )
		{
			_messagesGetter.stopGetting();
			_messagesGetter  = null;
		}
		if( null != _messagesRunner )
		{
			_messagesRunner.stopGettingPendingDocuments();
			_messagesRunner  = null;
		}
		s_logger.exiting();	
	}
	
	/**
	 * private method starts registering operation
	 * @param methodHolder
	 * @param method
	 * @param level
	 * @throws GeneralClientException 
	 */
	private void startRegistrationToIndexingMessages( Object methodHolder, Method method, IMessage.MessageType level) throws GeneralClientException
	{
		// If a getter already exists, nothing new is started.
		boolean getPendingRunning = ( _messagesGetter != null );
		RegisterMessagesRunner runner = null;
		Response responseHandler = null;
		
		if( getPendingRunning )  return;
	
		runner = new RegisterMessagesRunner();
		runner.setmembers( this.serverObject, this.collectionConfig.getId() );
		// getException blocks, polling every 500 ms, until the runner thread sets
		// gettingMessagesStarted: either after the server accepted the stream or after a failure.
		// So this call waits for the outcome of the registration.
		runner.start();
		GeneralClientException generalClientException = runner.getException();
		if( generalClientException != null )
		{
			runner = null;
			s_logger.severe("Exception during subscription: "+generalClientException.getFormattedText(true));
			throw generalClientException;
		}

		// The runner is stored only after a successful start, so a failed registration leaves no
		// subscription behind.
		_messagesRunner  = runner;
		
		// The runner sets its response before it sets gettingMessagesStarted, so after a
		// successful start this loop normally exits after its first one-second sleep.
		while( responseHandler == null )
		{
			try {  Thread.sleep( 1000 ); } catch (InterruptedException e1) {	}
			responseHandler = runner.getResponseObject();
		}

		OutputMessagesGetter getter = null;
		
		// The getter consumes messages from the runner's response, which is still being filled by
		// the runner thread on its long-term connection.
		getter = new OutputMessagesGetter(methodHolder, method, this.collectionConfig.getId(), responseHandler, level);
		getter.start();
		_messagesGetter  = getter;
	}
	
	/**
	 * class used for registering and listening to output indexing messages 
	 */
	class RegisterMessagesRunner extends Thread 
	{
		private TextSearchServer serverObject;
		private String collectionId;
		private Response response = null;
		private GeneralClientException exception = null;
		boolean gettingMessagesStarted = false;
		
		public RegisterMessagesRunner() 
		{}
			
		/**
		 * On any failure gettingMessagesStarted is set as well, so a caller blocked in
		 * getException is released. The response is marked invalid so the getter thread ends its
		 * loop.
		 */
		public void run() 
		{
			try {
				getOutputMessages();
			} catch (GeneralClientException e) {
				this.exception = e;
				gettingMessagesStarted = true;
				if ( this.response != null )
					this.response.setReponseValid(false);
			} catch (IOException e) {
				this.exception = new GeneralClientException ( e );
				gettingMessagesStarted = true;
				if ( this.response != null )
					this.response.setReponseValid(false);
			}
		}
		
		public void setmembers( TextSearchServer serverObject, String collectionId )
		{
			this.serverObject = serverObject;
			this.collectionId = collectionId;
		}

		private void getOutputMessages() throws GeneralClientException, IOException
		{
			s_logger.entering();
			InyoClient client = null;
			try 
			{
				// A long-term connection is used because getIndexingMessages keeps reading until
				// the stream stops; the client returns to the pool only then.
				client = ConnectionPool.getInstance().acquireLongTerm( this.serverObject);
				
				// clientId is used for output messages only
				RequestParams parameters = new RequestParams( "startOutputingMessages", "update", this.collectionId ,this.serverObject.getAuthToken(), this.serverObject.getLocale(), this.serverObject.getHost());
				ArrayList<String> specialParms = new ArrayList<String>(1);
				specialParms.add("clientId:"+ clientId);
				parameters.setSpecialParms(specialParms);
				Request req = new Request( client, parameters);
			    req.send();
				Response resp = new Response( client );
				// The response is published before the status is read so it can be marked invalid
				// even if reading the status fails.
				this.response = resp;//add the response
			   	resp.getIndexingMessagesStatus( req );
			   	
			   	// Set only after the status was read without an exception; from here on
			   	// getException returns null.
			   	this.gettingMessagesStarted = true;
			   	
			   	resp.getIndexingMessages();
			} finally {
				if ( client != null ){
					ConnectionPool.getInstance().release(client);
				}
			}
			s_logger.exiting();
		}

		private void stopOutputMessages()throws GeneralClientException
		{
			s_logger.entering();
			InyoClient client = null;
			try 
			{
				client = ConnectionPool.getInstance().acquire( this.serverObject );

				RequestParams parameters = new RequestParams( "stopOutputingMessages", "update", this.collectionId ,this.serverObject.getAuthToken(), this.serverObject.getLocale(), this.serverObject.getHost());
				ArrayList<String> specialParms = new ArrayList<String>(2);
				specialParms.add("clientId:"+ clientId );
				specialParms.add("conPersist:"+String.valueOf(true));
				parameters.setSpecialParms(specialParms);
				Request req = new Request( client, parameters);			
			    req.send();
			    Response resp = new Response( client );
			    resp.setResponseType( Response.Response_Type.Single );
			   	StatusStructure.StatusCode stats = resp.getStatusCode( req );
				if (stats==StatusStructure.StatusCode.FAILED)
				{ 	
					throw resp.getException();
				}			
				s_logger.exiting();
			} finally {
				if ( client != null ){
					ConnectionPool.getInstance().release(client);
				}
			}
		}	
		
		/**
		 * get an object which wraps the response from the server, this allows us to close the
		 * response without interrupting the worker thread (this is important for connection pooling
		 * @return the object wrapping connection sovket
		 */
		public Response getResponseObject()
		{
			return this.response;
		}
		
		/**
		 * waits until getting messages has started or failed
		 * @return the exception which may have occured during the monitoring
		 */
		public GeneralClientException getException()
		{
			while( gettingMessagesStarted == false )
			{
				try {  Thread.sleep( 500 ); } catch (InterruptedException e1) {	}
			}
			return this.exception;
		}
		
		/**
		 * cancel the messaging subscription.
		 */
		public void stopGettingPendingDocuments()
		{
        	try
			{
				stopOutputMessages();
	        	while( response.getContinueReading() )
	        	{
	        		try {  Thread.sleep( 200 ); } catch ( InterruptedException e1 ) {	}
	        	}
			} catch (GeneralClientException e) 
			{}	
		}
	}	

	
	/**
	 * this class gets output messages
	 */
	class OutputMessagesGetter extends Thread 
	{
		private Method method;
		private Object methodHolder;
		private String collectionId = null;
		private Response responseHandler = null;
		private boolean continueRunning = true;
		private IMessage.MessageType level = IMessage.MessageType.END_TASK;
		
		OutputMessagesGetter ( Object methodHolder, Method method, String collectionId, Response responseHandler, IMessage.MessageType level )
		{
			this.method = method;
			this.methodHolder = methodHolder;
			this.collectionId = collectionId;
			this.responseHandler = responseHandler;
			this.continueRunning = true;
			this.level = level;
		}
		
		public void run() 
		{
			int counter = 0;
			boolean bInvokeDirectly = false;
			
			// An IndexProgressListener subscribed with "listen" is called directly, without
			// reflection.
			if ( (this.methodHolder instanceof IndexProgressListener) && this.method.getName().equals("listen") )
				bInvokeDirectly = true;
			
			// The loop ends when stopGetting is called or the response is marked invalid; messages
			// still queued at that point are not delivered.
			while ( this.continueRunning && this.responseHandler.isReponseValid() )
			{
				counter ++;
				IndexingOutputMessage doc = responseHandler.getNextOutputMessage();
				if ( doc != null )
				{
					doc.setCollectionId( this.collectionId );
					try{
						// continueRunning is checked again so a message fetched just before
						// stopGetting is not delivered.
						if( continueRunning )
						{
							if ( bInvokeDirectly )
								((IndexProgressListener)this.methodHolder).listen(doc);
							else
								method.invoke( this.methodHolder, doc );
						}
					} catch ( IllegalArgumentException e ) {
						Message msg = new Message( "G0211E.METHOD_INVOCATION_FAILURE" );
						msg.addArgument( method.getName() );
						ExtendedException ee = new ExtendedException( msg, e );
						s_logger.severe( ee.getFormattedText( true ) );
					} catch ( IllegalAccessException e ) {
						Message msg = new Message( "G0211E.METHOD_INVOCATION_FAILURE" );
						msg.addArgument( method.getName() );
						ExtendedException ee = new ExtendedException( msg, e );
						s_logger.severe( ee.getFormattedText( true ) );
					} catch ( InvocationTargetException e ) {
						Message msg = new Message( "G0211E.METHOD_INVOCATION_FAILURE" );
						msg.addArgument( method.getName() );
						ExtendedException ee = new ExtendedException( msg, e );
						s_logger.severe( ee.getFormattedText( true ) );
					} //catch
				}//if
				else
				{
					// With no message ready, it waits 400 ms before asking again.
					try {  Thread.sleep( 400 ); } catch ( InterruptedException e2 ) {	}
				}
			} //while
		} //run
		
		public void stopGetting()
		{
			this.continueRunning = false;
		}

		/**
		 * identify to which level of messages the listener is willing to get from server
		 */
		public IMessage.MessageType getIndexingOuptupMessagesLevel(){
			return level;
		}

		/**
		 * modify configuration parameter to say to which level of messages the listener is willing to get from server.
		 */
		public void setIndexingOuptupMessagesLevel(IMessage.MessageType level){
			this.level = level;
		}
		
	} //class OutputMessagesGetter
	
	/**
	 * sets the client identifier obtained from the server, used for example to stop monitoring the queue only for this client
	 */
	protected void setClientId() throws GeneralClientException
	{
		this.clientId = getNextClientIdWithStatus();
	}
	
	/**
	 * private method gets next identifier from the server
	 * @throws GeneralClientException 
	 */
	private int getNextClientIdWithStatus()throws GeneralClientException
	{
		s_logger.entering();
		InyoClient client = null;
		
		try {	
			client = ConnectionPool.getInstance().acquire( this.serverObject );
			RequestParams parameters = new RequestParams( "getNextClientIdWithStatus", "admin", this.collectionConfig.getId() ,this.serverObject.getAuthToken(), this.serverObject.getLocale(), this.serverObject.getHost());
			Request req = new Request( client, parameters);
	       	req.send();
	       	Response resp = new Response( client );
	       	resp.setResponseType( Response.Response_Type.Single );
	        StatusStructure.StatusCode stats = resp.getStatusCode( req );
			if (stats!= StatusStructure.StatusCode.DONE)
			{
				throw resp.getException();
			}
	       	resp.setResponseType( Response.Response_Type.SingleInt );
	        int clientId = resp.getIntValue(req);
	       	s_logger.exiting();
	       	
	       	return clientId;
		} finally {
			if ( client != null ){
				ConnectionPool.getInstance().release(client);
			}
		}
	}
	
	/**
	 * private method gets next identifier from the server
	 */
	private int getNextClientId()throws GeneralClientException
	{
		s_logger.entering();
		InyoClient client = null;
		
		try {	
			client = ConnectionPool.getInstance().acquire( this.serverObject );
			RequestParams parameters = new RequestParams( "getNextClientId", "admin", this.collectionConfig.getId() ,this.serverObject.getAuthToken(), this.serverObject.getLocale(), this.serverObject.getHost());
			Request req = new Request( client, parameters);
			
	        req.send();
	        Response resp = new Response( client );
	        resp.setResponseType( Response.Response_Type.SingleInt );
	        int clientId = resp.getIntValue(req);
	   		if (resp.getStat()!= StatusStructure.StatusCode.DONE)
			{
				throw resp.getException();
			}	        
	       	s_logger.exiting();
	       	return clientId;
		} finally {
			if ( client != null ){
				ConnectionPool.getInstance().release(client);
			}
		}
	}
	
	/**
	 * checks whether documents Wait in Indexer Input Queue for indexing
	 * @return TRUE when documents Wait for indexing on server Side
	 * @exception GeneralClientException
	 */
	public boolean areDocumentsPending()throws GeneralClientException
	{
		s_logger.entering();
		InyoClient client = null;
		
		try {	
			client = ConnectionPool.getInstance().acquire( this.serverObject );
			RequestParams parameters = new RequestParams( "areDocumentsPendings", "update", this.collectionConfig.getId() ,this.serverObject.getAuthToken(), this.serverObject.getLocale(), this.serverObject.getHost());
			Request req = new Request( client, parameters);
	        req.send();
	        Response resp = new Response( client );
	        resp.setResponseType( Response.Response_Type.SingleInt );
	        boolean status = true;
	        int waitingDocs = resp.getIntValue(req);
	        // Any non-zero count, including a negative one, is reported as pending.
	        if( waitingDocs == 0 ) status = false;
	       	s_logger.exiting();
	       	return status;
		} finally {
			if ( client != null ){
				ConnectionPool.getInstance().release(client);
			}
		}
	}

	/**
	 * close the collection object and release resources.
	 * 
	 * @throws GeneralClientException
	 */
	public void close() throws GeneralClientException
	{
		// Closing only cancels the messaging subscription; it does not release the indexer or
		// searcher.
		cancelMessagingSubscription();
	}

	/**
	 * checks whether collection is open for writing
	 * @return TRUE when collection already opened for indexing, otherwise FALSE
	 * @exception GeneralClientException
	 */
	public boolean isCollectionOpenForWriting()throws GeneralClientException 
	{
		s_logger.entering();
		InyoClient client = null;
		try 
		{
			client = ConnectionPool.getInstance().acquire( this.serverObject );
			long startTime = System.currentTimeMillis();
			RequestParams parameters = new RequestParams( "isCollectionOpenForWriting", "update", this.collectionConfig.getId() ,this.serverObject.getAuthToken(), this.serverObject.getLocale(), this.serverObject.getHost());
			Request req = new Request( client, parameters);
	        req.send();
	        Response resp = new Response( client );
	        resp.setResponseType( Response.Response_Type.SingleInt );
	        boolean status = true;
	        int waitingDocs = resp.getIntValue(req);
	        // Zero means not open; any other value means open.
	        if( waitingDocs == 0 ) status = false;
	        long totalTime = System.currentTimeMillis() - startTime;
			// A call over 10*1000 = 10000 ms is logged at WARNING even with FINE off; faster calls
			// are logged at INFO, but only when FINE is enabled.
			if( totalTime > (10*1000) || s_logger.isLoggable( Level.FINE ) )
				s_logger.log( ((totalTime>(10*1000))?Level.WARNING:Level.INFO), "RETURN isCollectionOpenForWriting for collection \""+this.collectionConfig.getCollectionName()+"\" returning "+status+", took "+totalTime+" ms");
	        return status;
		}	finally {
			if ( client != null ){
				ConnectionPool.getInstance().release(client);
			}
		}
	}
	
	/**
	 * Loads an indexer for the specified collection.  
	 * 
	 * @param timeoutSeconds the timeout passed to the server
	 * @return TRUE if the server reports a non-zero result, otherwise FALSE
	 * @exception GeneralClientException
	 */
	
	public boolean loadIndexer(int timeoutSeconds) throws GeneralClientException
	{
		s_logger.entering();
		InyoClient client = null;
		try 
		{
			client = ConnectionPool.getInstance().acquire( this.serverObject );
			RequestParams parameters = new RequestParams( "loadIndexer", "update", this.collectionConfig.getId() ,this.serverObject.getAuthToken(), this.serverObject.getLocale(), this.serverObject.getHost());
			ArrayList<String> specificParams = new ArrayList<String>(1);
			specificParams.add("timeUntilTimeout:"+timeoutSeconds);
			parameters.setSpecialParms(specificParams);
			Request req = new Request( client, parameters);
	        req.send();
	        Response resp = new Response( client );
	        resp.setResponseType( Response.Response_Type.Single );
	        StatusStructure.StatusCode stats = resp.getStatusCode( req );
			// Only FAILED throws; any other status goes on to read the integer result.
			if (stats== StatusStructure.StatusCode.FAILED)
			{
				throw resp.getException();
			}
	        resp.setResponseType( Response.Response_Type.SingleInt );
	        int response = resp.getIntValue(req);
	        boolean result;
	        if( response == 0 ) result = false;
	        else result = true;
	
	       	s_logger.exiting();
	        return result;
		}	finally {
			if ( client != null ){
				ConnectionPool.getInstance().release(client);
			}
		}
	}
	/**
	 * Release an indexer for the specified collection.
	 * 
	 * @param timeoutSeconds
	 * The period of time you want to wait with no access To The collection before you close the collection for writing.
	 * @return TRUE if the server returned 1, otherwise FALSE
	 * 
	 * @exception GeneralClientException
	 */
	public boolean releaseIndexer(int timeoutSeconds) throws GeneralClientException
	{
		s_logger.entering();
		InyoClient client = null;
		try 
		{
			client = ConnectionPool.getInstance().acquire( this.serverObject );
			RequestParams parameters = new RequestParams( "releaseIndexer", "admin", this.collectionConfig.getId() ,this.serverObject.getAuthToken(), this.serverObject.getLocale(), this.serverObject.getHost());
			ArrayList<String> specificParams = new ArrayList<String>(1);
			specificParams.add("timeUntilTimeout:"+timeoutSeconds);
			parameters.setSpecialParms(specificParams);
			Request req = new Request( client, parameters);
			long time = System.currentTimeMillis();
	       	req.send();
	        Response resp = new Response( client );
	        resp.setResponseType( Response.Response_Type.Single );
	        StatusStructure.StatusCode stats = resp.getStatusCode( req );
			if (stats!= StatusStructure.StatusCode.DONE)
			{
				throw resp.getException();
			}	    
	        resp.setResponseType( Response.Response_Type.SingleInt );
	        boolean status = true;
	        int response = resp.getIntValue(req);
	        time = System.currentTimeMillis() - time;
	        // Only exactly 1 counts as success; 0, 2 or a negative value give false.
	        if( response != 1 ) status = false;
	        // Over ten seconds logs at WARNING; otherwise FINE, only when FINE is enabled.
	        if( time > 10*1000 || s_logger.isLoggable( Level.FINE ) )
	        	s_logger.log( time>10*1000?Level.WARNING:Level.FINE, "closeForWriting ["+this.collectionConfig.getCollectionName()+"] returned "+status+", took "+time+" ms.");
	       	return status;
		} finally {
			if ( client != null ){
				ConnectionPool.getInstance().release(client);
			}
			s_logger.exiting();
		}
	}
	

	
	/**
	 * Release a searcher for the specified collection.
	 * 
	 * @param timeoutSeconds
	 * The period of time you want to wait with no access To The collection before you close the collection for reading.
	 * @return TRUE if the server returned 1, otherwise FALSE
	 * 
	 * @exception GeneralClientException
	 */
	
	public boolean releaseSearcher(int timeoutSeconds) throws GeneralClientException
	{
		s_logger.entering();
		InyoClient client = null;
		try{
			client = ConnectionPool.getInstance().acquire( this.serverObject );
			RequestParams parameters = new RequestParams( "releaseSearcher", "admin", this.collectionConfig.getId() ,this.serverObject.getAuthToken(), this.serverObject.getLocale(), this.serverObject.getHost());
			ArrayList<String> specificParams = new ArrayList<String>(1);
			specificParams.add("timeUntilTimeout:"+timeoutSeconds);
			parameters.setSpecialParms(specificParams);
			Request req = new Request( client, parameters);
			long time = System.currentTimeMillis();
	        req.send();
	        Response resp = new Response( client );
	        resp.setResponseType( Response.Response_Type.Single );
	        StatusStructure.StatusCode stats = resp.getStatusCode( req );
			if (stats!= StatusStructure.StatusCode.DONE)
			{
				throw resp.getException();
			}	                
	        resp.setResponseType( Response.Response_Type.SingleInt );
	        boolean status = true;
	        int response = resp.getIntValue(req);
	        time = System.currentTimeMillis() - time;
	        // Only a result of exactly 1 gives true.
	        if( response != 1 ) status = false;
	        if( time > 10*1000 || s_logger.isLoggable( Level.FINE ) )
	        	s_logger.log( time>10*1000?Level.WARNING:Level.FINE, "closeForReading ["+this.collectionConfig.getCollectionName()+"] returned "+status+", took "+time+" ms.");

	       	return status;
		} finally {
			if ( client != null ){
				ConnectionPool.getInstance().release(client);
			}
			s_logger.exiting();
		}
	}
}
