/*
 * Background thread that repeatedly asks a watched queue for expired documents, grouped by
 * collection, and forwards them to an output queue. Streamed documents are replaced by a prepared
 * document carrying their URI, task and batch IDs, status 423 and an expiration exception.
 * Documents the output queue refuses or throws on are released from the global queue's checked-out
 * set. It runs until stopWatchDog is called or the thread is interrupted.
 */
package com.ibm.es.nuvo.documentqueue;

import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.ecmts.common.config.validation.ValidationException;
import com.ibm.es.nuvo.GlobalSystem;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.inyo.util.InyoUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

public class DocumentLockExpirationWatchDog extends Thread{
	
	private int waitTime;
	/**
	 * Volatile so a stopWatchDog call from another thread is seen; the loop exits at its next
	 * check, after the current sleep.
	 */
	private volatile boolean stop = false;
	private DocumentQueue watchedDocumetQueue;
	private DocumentQueue outputDocumetQueue;

	public DocumentLockExpirationWatchDog(DocumentQueue documentQueue,
			DocumentQueue outputDocumetQueue, String name)
			throws ExpirationWatchDogException {

		super(name);

		if (!documentQueue.getManageExpirationTime()) {
		}

		this.watchedDocumetQueue = documentQueue;
		this.outputDocumetQueue = outputDocumetQueue;

		
		try {
			// The timeout is scaled from seconds to a tenth of it in milliseconds, e.g. 60 gives
			// 6000.
			waitTime = CFG.System().getDocumentTimeout().intValue() * 1000 / 10;

			
		} catch (ValidationException e1) {

			 
		}

	}

	@SuppressWarnings("unchecked")
	public void run() {

		Hashtable<String, LinkedList<QueuedDocument>> docsToRemove =  new Hashtable<String, LinkedList<QueuedDocument>> ();
		
		while (stop != true) {
			
			// Fills docsToRemove with the documents to forward, keyed by collection ID.
			watchedDocumetQueue.manageExpiredDocuemnts (docsToRemove);
			
			if (!(docsToRemove.isEmpty())) {
				removeDocuemnts (docsToRemove);
			}

			try {
				// Waits a tenth of the configured timeout between passes; an interrupt ends the
				// thread without a final pass.
				Thread.sleep (CFG.System().getDocumentTimeout().intValue() * 1000 /10);
			} catch (InterruptedException e) {
				return;
			} catch (ValidationException e) {
			}
		} 
	}
	
	/**
	 * Gathers refused URIs and task IDs in two lists kept in step, so entry i of each describes
	 * the same document.
	 */
	private void removeDocuemnts (Hashtable<String, LinkedList<QueuedDocument>> docsToRemove) {
		
		Iterator<String > collsIter = docsToRemove.keySet().iterator();
		
		while (collsIter.hasNext()) {
			String collectionId = collsIter.next();
			ArrayList<String> failedUris = new ArrayList<String> ();
			ArrayList<Long> failedTaskIDS = new ArrayList<Long> ();
			
			LinkedList<QueuedDocument> docs = docsToRemove.get(collectionId);
			Iterator<QueuedDocument> docsIter = docs.iterator();
			
			while (docsIter.hasNext()) {
				QueuedDocument queuedDocument = docsIter.next(); 
				BaseDocument baseDocument = queuedDocument.getDocument();
				
				// A streamed document is not forwarded itself; the replacement's exception message
				// shows the decoded URI and the collection.
				if (baseDocument instanceof StreamedDocument) {
					StreamedDocument sdoc = (StreamedDocument) baseDocument;
					
					String docUri = sdoc.getUri();
					PreparedDocument preparedDocument = new PreparedDocument(docUri);
					preparedDocument.setTaskId(sdoc.getTaskId());
					preparedDocument.setBatchId(sdoc.getBatchId());
					preparedDocument.setStatus(423); //locked status code
					DocumentExpirationException e = new DocumentExpirationException (new Message ("G0049E.DOCUMENT_EXCEEDED_RETRY_LIMIT", InyoUtil.base64ToString(docUri,"UTF-8"), collectionId));
					preparedDocument.addException(e);
					try {
						boolean addedSucessfully = this.outputDocumetQueue.addDocument (collectionId, preparedDocument);
					
						if (addedSucessfully == false) {
							failedUris.add (preparedDocument.getUri());
							failedTaskIDS.add (preparedDocument.getTaskId());
							
						}
					} catch (DocumentQueueInsertException e1) {
						// When insertion throws, the document is released like a refused one.
						failedUris.add (preparedDocument.getUri());
						failedTaskIDS.add (preparedDocument.getTaskId());
					}
					
			 	} else {
					try {
						boolean addedSucessfully = this.outputDocumetQueue.addDocument (collectionId, baseDocument);
					
						if (addedSucessfully == false) {
							failedUris.add (baseDocument.getUri());
							failedTaskIDS.add (baseDocument.getTaskId());
						}
					} catch (DocumentQueueInsertException e1) {
						failedUris.add (baseDocument.getUri());
						failedTaskIDS.add (baseDocument.getTaskId());
					}
			 }
			}
			
			// Refused documents are released in one call per collection.
			if (failedUris.size() >0) {
				GlobalSystem.getSingleInstance().getDocumentQueue().removeCheckedOutDocs(collectionId, failedUris,failedTaskIDS);
			
			}
		}
	} //remove Documents

	public void stopWatchDog () {
		
		stop = true;
	}
}
