/*
 * Runs constructors over a batch of streamed documents and sends the documents that fail to the
 * prepared-document queue as errors. processDocuments groups documents by constructor name, using
 * the collection's default name when a document has none. It registers each constructor if it is
 * not ready and passes each group to invokePopulateDocuments in chunks no larger than the
 * constructor's batch size. invokePopulateDocuments runs the constructor with one shared filter
 * service, corrects the input queue's memory counter for size changes and logs statistics.
 * Messages the constructors attach are then turned into document messages, and documents with
 * error messages are queued with status 405 and removed from the caller's list.
 */
package com.ibm.es.nuvo.indexer;

import com.ibm.ecmts.common.IMessage;
import com.ibm.ecmts.common.config.api.AllCollectionProperties;
import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.ecmts.common.config.api.CollectionOnly;
import com.ibm.ecmts.common.config.validation.ValidationException;
import com.ibm.ecmts.constructor.ConstructorMessage;
import com.ibm.ecmts.constructor.ConstructorsList;
import com.ibm.ecmts.constructor.ConstructorsRepository;
import com.ibm.ecmts.constructor.IConstructedDocument;
import com.ibm.ecmts.constructor.IConstructor;
import com.ibm.ecmts.constructor.exceptions.ConstructorExtendedException;
import com.ibm.ecmts.constructor.exceptions.FilterServiceException;
import com.ibm.ecmts.constructor.exceptions.PopulateDocumentsException;
import com.ibm.ecmts.constructor.service.ConstructorFilterService;
import com.ibm.es.nuvo.GlobalSystem;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.common.Metadata;
import com.ibm.es.nuvo.configuration.ConfigurationManagerException;
import com.ibm.es.nuvo.documentqueue.DocumentQueue;
import com.ibm.es.nuvo.documentqueue.DocumentQueueInsertException;
import com.ibm.es.nuvo.documentqueue.ErrorWarningOutputDocMessage;
import com.ibm.es.nuvo.documentqueue.PreparedDocument;
import com.ibm.es.nuvo.documentqueue.StreamedDocument;
import com.ibm.es.nuvo.documentqueue.TeeStreamDocument;
import com.ibm.es.nuvo.inyo.ingest.DocIngestHandler;
import com.ibm.es.nuvo.inyo.util.IndexingPrinterDebug;
import com.ibm.es.nuvo.inyo.util.InyoUtil;
import com.ibm.es.nuvo.inyo.util.ResetFileInputStream;
import com.ibm.es.nuvo.manager.PreparationThread;
import com.ibm.es.nuvo.parser.ParserRegistry;
import com.ibm.es.nuvo.preparation.DocumentPreparer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DocumentConstructor {

	private static String s_className = DocumentConstructor.class.getName();
	private static final Logger s_logger = Logger.getLogger(s_className);

	private AllCollectionProperties configuration = null;
	private CollectionOnly flatCollectionConfig = null;
	/**
	 * One filter service serves every constructor call for this collection; its statistics are
	 * cleared before each call so the logged figures cover a single chunk.
	 */
	private ConstructorFilterService filterService = null;

	public DocumentConstructor(AllCollectionProperties collectionConfig, CollectionOnly flatCollectionConfig,
			ParserRegistry parerRegistry, DocumentPreparer prepDocument) {

		this.flatCollectionConfig = flatCollectionConfig;
		this.configuration = collectionConfig;

		// The flat config's id is the collection id used for the filter service and for every
		// later queue insertion.
		this.filterService = new ConstructorFilterService(flatCollectionConfig.getId(), parerRegistry, prepDocument);
	}

	/**
	 * This method will invoke a constructor's populate documents method on a list of IConstructedDocument objects,
	 * perform the needed logging, and return every document of the chunk to the prepared document queue with an
	 * error if the constructor fails.
	 * 
	 * @param ctor
	 *            The constructor to invoke
	 * @param documentChunk
	 *            The list of IConstructedDocument documents to send to populateDocuments call
	 * @param costructorName
	 *            The name of the constructor
	 * @param collectionId
	 *            The collection ID of the documents
	 * @param inputDocumentQueue
	 * @param preparedDocumentQueue
	 * @param documentsWithError
	 *            A list of documents with error status.
	 */
	public void invokePopulateDocuments(IConstructor ctor, LinkedList<IConstructedDocument> documentChunk,
			String costructorName, String collectionId, DocumentQueue inputDocumentQueue,
			DocumentQueue preparedDocumentQueue, LinkedList<StreamedDocument> documentsWithError) {
		try {
			if (s_logger.isLoggable(Level.FINE)) {
				s_logger.fine("Invoking constructor " + costructorName + " on collection " + collectionId + " on "
						+ documentChunk.size() + " documents");
			}

			// Clear statistics
			filterService.clearStatistics();

			// Only the populateDocuments call is timed; the size accounting below is not counted
			// in the logged constructor time.
			long start = System.currentTimeMillis();
			ctor.populateDocuments(documentChunk, filterService);
			long end = System.currentTimeMillis();
			long time = end - start;

			// ==========================================================
			// Constructor Statistical Logging
			// ==========================================================
			ConstructorFilterService.FilterServiceStatistics filterServiceStatistics = filterService.getStatistics();
			// The delta is signed, so a chunk whose documents shrink lowers the queue's memory
			// counter.
			long deltaTotalDocumentSizes = 0;
			long totalDocumentSizes = 0;
			for (IConstructedDocument doc : documentChunk) {
				// Every constructed document must be a TeeStreamDocument; a ClassCastException
				// here is caught by the Throwable branch, and the whole chunk is then returned as
				// failed.
				TeeStreamDocument teeDoc = (TeeStreamDocument) doc;

				int previousSize = teeDoc.getDocumentSize();
				// previousSize is the size stored before construction and newSize is recomputed
				// after it; for example 1000 then 1500 bytes adds 500 to the delta and 1500 to the
				// total.
				int newSize = teeDoc.computeDocumentSize();

				deltaTotalDocumentSizes += newSize - previousSize;
				totalDocumentSizes += newSize;

				// Update the document size for the batch status
				DocIngestHandler.updateBatchSize(teeDoc.getBatchId(), teeDoc.getOriginalDocumentSize());
			}
			// The input queue's memory accounting is corrected by the net change made by the
			// constructor across the whole chunk.
			inputDocumentQueue.updateMemoryCounter(deltaTotalDocumentSizes);
			
			if (s_logger.isLoggable(Level.FINE)) {
				// The report is built only when FINE logging is on, so the string work is skipped
				// otherwise.
				StringBuffer msg = new StringBuffer();
				msg.append("\n########################## Constructor Logging #########################\n");
				msg.append("Collection ID: " + collectionId + "\n");
				msg.append("Constructor name: " + costructorName + "\n");
				msg.append("Number of constructed documents: " + documentChunk.size() + "\n");
				msg.append("Total constructor time: " + time + " ms\n");
				msg.append("Total size of documents after construction: " + totalDocumentSizes + " bytes\n");
				msg.append("Filter Service Statistics:\n");
				msg.append("\tNumber of calls: " + filterServiceStatistics.getCallsCounter() + "\n");
				msg.append("\tNumber of errors: " + filterServiceStatistics.getNumberOfErrors() + "\n");
				msg.append("\tNumber of warnings: " + filterServiceStatistics.getNumberOfWarnings() + "\n");
				msg.append("\tTotal size of documents received: " + filterServiceStatistics.getInputFilesSize()
						+ " bytes\n");
				msg.append("\tTotal size of extracted text: " + filterServiceStatistics.getExtractedOutputTextSize()
						+ " characters\n");
				msg.append("\tTotal extraction time: " + filterServiceStatistics.getTime() + " ms\n");
				msg.append("########################################################################\n");

				s_logger.fine(msg.toString());
			}

		} catch (PopulateDocumentsException e) {
			// The constructor's own formatted text is passed as the third argument of the generic
			// populate error.
			Message msg = new Message("G0194E.CONSTRUCTOR_POPULATE_DOCUMENTS_ERROR");
			msg.addArgument(costructorName);
			msg.addArgument(collectionId);
			msg.addArgument(e.getFormattedMessage().getFormattedText());
			IMessage.MessageType mt = e.getFormattedMessage().getType();
			// ERROR and TASK_ERROR keep their type and mark the task of every document in the
			// chunk as failed; INFO, WARNING and EXCEPTION are raised to ERROR with no task error;
			// any other type keeps the message's initial type.
			if (mt == IMessage.MessageType.TASK_ERROR || mt == IMessage.MessageType.ERROR) {
				msg.setType(mt);
				for (IConstructedDocument doc : documentChunk) {
					// mark all tasks with error
					GlobalSystem.getSingleInstance().setTaskError(doc.getCollectionId(),
							Integer.valueOf(doc.getDocumentTaskId()), msg, e);
				}
			} else if (mt == IMessage.MessageType.INFO || mt == IMessage.MessageType.WARNING
					|| mt == IMessage.MessageType.EXCEPTION) {
				msg.setType(IMessage.MessageType.ERROR);
			}

			// handle streamed document with exception
			for (IConstructedDocument doc : documentChunk) {
				returnDocumentWithExceptionToDocQueue((StreamedDocument) doc, preparedDocumentQueue, documentsWithError,
						msg);
			}
		} catch (FilterServiceException e) {
			// A filter failure sets no task error and leaves the message type as created.
			Message msg = new Message("G0195E.CONSTRUCTOR_TEXT_DOCUMENTS_FILTER_ERROR");
			msg.addArgument(costructorName);
			msg.addArgument(collectionId);
			msg.addArgument(e.getFormattedMessage());

			// handle streamed document with exception
			for (IConstructedDocument doc : documentChunk) {
				returnDocumentWithExceptionToDocQueue((StreamedDocument) doc, preparedDocumentQueue, documentsWithError,
						msg);
			}
		} catch (Throwable e) {
			// Any other failure is logged at SEVERE with its full text before the documents are
			// returned.
			s_logger.log(Level.SEVERE, new ExtendedException(e).getFormattedText(true));
			Message msg = new Message("G0194E.CONSTRUCTOR_POPULATE_DOCUMENTS_ERROR");
			msg.addArgument(costructorName);
			msg.addArgument(collectionId);
			// When the throwable has no message, its class name is used instead, so a bare
			// NullPointerException reports java.lang.NullPointerException.
			msg.addArgument((e.getMessage() == null) ? e.getClass().getName() : e.getMessage());

			// handle streamed document with exception
			for (IConstructedDocument doc : documentChunk) {
				returnDocumentWithExceptionToDocQueue((StreamedDocument) doc, preparedDocumentQueue, documentsWithError,
						msg);
			}
		}
	}


	/**
	 * Gets the extraction status from the filter service
	 * 
	 * @return The extraction status
	 */
	public String getExtractionStatus() {
		// Delegates to the shared filter service, so the status reflects whichever chunk used that
		// service last.
		return filterService.getExtractionStatus();
	}

	/**
	 * This method will separate all the documents in the given list into groups according to the constructor name and
	 * call populateDocuments with each constructor on its group, in chunks of the constructor's batch size.
	 * 
	 * @param list
	 *            The list of documents to process
	 * @param inputDocumentQueue
	 * @param preparedDocumentQueue
	 * @throws ConfigurationManagerException
	 * @throws DocumentsPopulateException
	 */
	@SuppressWarnings("unchecked")
	public void processDocuments(LinkedList<StreamedDocument> list, DocumentQueue inputDocumentQueue,
			DocumentQueue preparedDocumentQueue) throws ConfigurationManagerException, DocumentsPopulateException {

		// separate all the documents in the given list into groups according to the constructor name
		Hashtable<String, LinkedList<IConstructedDocument>> documentAggrigator = new Hashtable<String, LinkedList<IConstructedDocument>>();

		// get default constructor name in case document ctor is null
		String defaultConstructorName = "";
		// When no default is configured the name stays empty, and documents without their own name
		// are then skipped at the blank-name check and left in the list unconstructed.
		try {
			defaultConstructorName = configuration.getDefaultConstructorName();
		} catch (ValidationException ce) {
			// OK -> no default constructor defined
		}

		String collectionId = this.flatCollectionConfig.getId();

		for (int i = 0; i < list.size(); i++) {
			TeeStreamDocument teeDoc = (TeeStreamDocument) list.get(i);

			// update processing stage
			teeDoc.updateProcessingStage(PreparationThread.ProcessingStage.inConstructor);

			// Get the constructor name from the document. If it is null take the default from collection config
			String ctorName = teeDoc.getConstructorName();
			// For example, a document with no name and a collection default of "x" joins the "x"
			// group.
			ctorName = (ctorName == null) ? defaultConstructorName : ctorName;

			// Names that are blank after trimming are skipped, so only grouped documents get the
			// constructed-data flag.
			if (ctorName != null && !ctorName.trim().equals("")) {
				// set constructed data flag

				LinkedList<IConstructedDocument> aggrigatorEntry = documentAggrigator
						.get(ctorName);
				// The first document for a name creates its group; later documents append to the
				// same list.
				if (aggrigatorEntry == null) {
					documentAggrigator.put(ctorName, new LinkedList<IConstructedDocument>());
					aggrigatorEntry = documentAggrigator.get(ctorName);
				}
				teeDoc.setConstructedData(true);
				aggrigatorEntry.add(teeDoc);
			}
		}

		// call populateDocuments with each constructor and each corresponding group
		LinkedList<StreamedDocument> documentsWithError = new LinkedList<StreamedDocument>();
		// Hashtable key order is not insertion order, so groups are processed in no defined
		// sequence.
		Set<String> keys = documentAggrigator.keySet();
		for (String constructorName : keys) {
			// get constructor
			ConstructorsRepository.lock();
			try {
				if (ConstructorsRepository.getConstructorStatus(constructorName) != ConstructorsRepository.ConstructorStatus.IS_READY) {
					ConstructorsRepository.lookAndRegisterConstructor(constructorName);
				}
			} finally {
				ConstructorsRepository.release();
			}

			// handle all aggregated (successfully prepared) documents per constructor
			if (ConstructorsRepository.getConstructorStatus(constructorName) == ConstructorsRepository.ConstructorStatus.IS_READY) {

				
				// The status is read again after the lock is released; a constructor that is still
				// not ready sends its group to the error branch below.
				IConstructor ctor = ConstructorsRepository.getConstructor(constructorName);
				ConstructorsList.ConstructorConfig ctorConfiguratopn = ConstructorsRepository.getConstructorConfiguration(constructorName);

				// invoke constructor
				LinkedList<IConstructedDocument> aggrigatorEntry = documentAggrigator
						.get(constructorName);
				if (aggrigatorEntry.size() > 0) {
					// With a batch size of 3 and 7 documents, the constructor gets chunks of 3, 3
					// and then 1. A batch size of zero or less never equals a chunk size above
					// zero, so the whole group goes in the single trailing call.
					int chuckSize = ctorConfiguratopn.getBatchSize();
					if (chuckSize >= aggrigatorEntry.size()) {
						invokePopulateDocuments(ctor, aggrigatorEntry, constructorName, collectionId, inputDocumentQueue,
								preparedDocumentQueue, documentsWithError);
					} else {
						// A single chunk list is reused and cleared after each call, so the
						// constructor must finish with the list before returning.
						LinkedList<IConstructedDocument> aggrigatorEntryChuck = new LinkedList<IConstructedDocument>();
						for (IConstructedDocument constructedDocument : aggrigatorEntry) {
							aggrigatorEntryChuck.add(constructedDocument);
							if (aggrigatorEntryChuck.size() == chuckSize) {
								invokePopulateDocuments(ctor, aggrigatorEntryChuck, constructorName, collectionId,
										inputDocumentQueue, preparedDocumentQueue, documentsWithError);
								aggrigatorEntryChuck.clear();
							}
						}
						if (aggrigatorEntryChuck.size() > 0) {
							invokePopulateDocuments(ctor, aggrigatorEntryChuck, constructorName, collectionId,
									inputDocumentQueue, preparedDocumentQueue, documentsWithError);
						}
					}
					
					
					// The walk covers the whole input list, not only this group, so with several
					// ready constructors each document is visited once per ready group.
					Iterator<StreamedDocument> iter = list.iterator();
					while(iter.hasNext()){
						StreamedDocument doc = iter.next();
						TeeStreamDocument teeDoc = (TeeStreamDocument) doc;
						// record the file backing the document stream
						InputStream inputStream;
						try {
							// A stream backed by a ResetFileInputStream has its file recorded on
							// the document as the file id.
							inputStream = teeDoc.getInputStream();
							if (inputStream instanceof ResetFileInputStream) {
								teeDoc.setFileID(((ResetFileInputStream) inputStream).getFile());
							}
							// The trace runs only when the preloaded system flag is true; null
							// counts as off.
							Boolean indexingTrace = CFG.Preloaded.System.indexingTrace;
							if (indexingTrace != null && indexingTrace) {
								StringBuilder indexingTraceBuffer = new StringBuilder();
								indexingTraceBuffer.append("################ Populated Document ################\n");
								indexingTraceBuffer.append("documentProperties: "
										+ teeDoc.getMetadata().toString() + "\n");
								indexingTraceBuffer
										.append("indexableMetadata: "
												+ teeDoc
														.getMetadata()
														.getMetadataPart(Metadata.Type.IndexingMetadata)
														.toString() + "\n");
								indexingTraceBuffer.append("constructorName: " + teeDoc.getConstructorName() + "\n");
								if (teeDoc.getConstructedDocumentData() != null) {
									indexingTraceBuffer.append("constructedDocumentData: "
											+ InyoUtil.binaryToHex(teeDoc.getConstructedDocumentData()) + "\n");
									// Every Java platform supports UTF-8, so this catch is not
									// expected to run.
									try {
										indexingTraceBuffer.append("constructedDocumentData (utf-8): "
												+ new String(teeDoc.getConstructedDocumentData(), "UTF-8") + "\n");
									} catch (UnsupportedEncodingException e) {
										// Do not record string in trace if string conversion generates an exception
									}
								}

								indexingTraceBuffer.append("contentType: "
										+ teeDoc.getContentType().name() + "\n");
								indexingTraceBuffer.append("mimeType: " + teeDoc.getMimeType() + "\n");
								indexingTraceBuffer.append("extension: " + teeDoc.getExtension() + "\n");
								indexingTraceBuffer.append("encoding: " + teeDoc.getEncoding() + "\n");
								if (inputStream == null) {
									indexingTraceBuffer.append("docData: null\n");
								} else {
									// available() reports the bytes readable without blocking,
									// which a stream does not promise to equal the full length.
									indexingTraceBuffer.append("docDataLength: " + inputStream.available() + "\n");
									String savedFileName = IndexingPrinterDebug.getSingleInstance().printFileContent(inputStream);
									if (savedFileName != null) {
										indexingTraceBuffer.append("documentSavedOnDisk: " + savedFileName + "\n");
									} else {
										indexingTraceBuffer.append("documentSavedOnDisk: ERROR\n");
									}
								}
								indexingTraceBuffer.append("documentURI: " + teeDoc.getUri() + "\n");

								IndexingPrinterDebug.getSingleInstance().printFileInfo(indexingTraceBuffer.toString());
							}
						} catch (IOException e) {
							// A stream that fails here returns its document as an error. The
							// document URI goes through InyoUtil.base64ToString before it is
							// placed in the message.
							Message msg = new Message("G0345E.CONSTRUCTOR_POPULATED_STREAM_WRAPPING_FAILED");
							msg.addArgument(constructorName);
							msg.addArgument(InyoUtil.base64ToString(doc.getUri(), "UTF-8"));
							msg.addArgument(collectionId);
							returnDocumentWithExceptionToDocQueue(doc, preparedDocumentQueue, documentsWithError, msg);
						}
					}
				}

			} else {
				// In the not-ready branch, every document of the group gets a task error and is
				// returned unprocessed.
				if (documentAggrigator.get(constructorName).size() > 0) {
					LinkedList<IConstructedDocument> aggrigatorEntry = documentAggrigator
							.get(constructorName);
					// Constructor is not ready. In this case the expectation is that no documents will pass to
					// Inyo. Each document will be returned back to the queue with an error attached to the UFV.
					ConstructorsList.ConstructorConfig errorCtorConfig = ConstructorsRepository
							.getConstructorConfiguration(constructorName);
					// The libraries argument is empty when the repository has no configuration for
					// this name.
					Message msg = new Message("G0188E.COULD_NOT_POPULATE_DOC_CONSTRUCTOR_IS_NOR_READY",
							constructorName, (errorCtorConfig == null) ? "" : errorCtorConfig.getLibraries());
					msg.setType(IMessage.MessageType.TASK_ERROR);
					for (IConstructedDocument doc : aggrigatorEntry) {
						GlobalSystem.getSingleInstance().setTaskError(doc.getCollectionId(),
								Integer.valueOf(doc.getDocumentTaskId()), msg, null);
						// return doc to document queue because it was NOT processed by the constructor
						returnDocumentWithExceptionToDocQueue((StreamedDocument) doc, preparedDocumentQueue,
								documentsWithError, msg);
					}
				}
			}
		}

		// The two lists are parallel; each index pairs a URI with its task id for the batched
		// removal after the loop.
		ArrayList<String> failedUris = new ArrayList<String>();
		ArrayList<Long> failedTaskIDS = new ArrayList<Long>();

		// report errors
		boolean taskErrorToAllDocsInList = false;
		// Second pass over every document: the messages constructors attached are turned into
		// document messages, and any error message makes the document fail.
		for (StreamedDocument doc : list) {
			TeeStreamDocument teDoc = (TeeStreamDocument) doc;

			// Documents with no constructor messages keep their current processing stage.
			if (teDoc.getConstructorMessages() != null && teDoc.getConstructorMessages().size() > 0) {
				LinkedList<IMessage> errors = teDoc.getConstructorMessages();
				boolean isErrorMessageReturned = false;
				PreparedDocument preparedDocument = null;

				for (IMessage message : errors) {
					// handle ERROR | TASK_ERROR | EXCEPTION
					if (message.getType() == IMessage.MessageType.ERROR
							|| message.getType() == IMessage.MessageType.TASK_ERROR
							|| message.getType() == IMessage.MessageType.EXCEPTION) {
						// The first TASK_ERROR seen in any document marks a task error for every
						// document in the list, keyed by batch id, and the flag stops this from
						// repeating for later messages.
						if (message.getType() == IMessage.MessageType.TASK_ERROR) {
							if (taskErrorToAllDocsInList == false) {
								for (StreamedDocument d : list) {
									Message msg = new Message("G0194E.CONSTRUCTOR_POPULATE_DOCUMENTS_ERROR");
									msg.addArgument(teDoc.getConstructorName());
									msg.addArgument(collectionId);
									msg.addArgument(message.getFormattedText());
									GlobalSystem.getSingleInstance().setTaskError(collectionId,
											Integer.valueOf(d.getBatchId()), msg, null);
								}
								taskErrorToAllDocsInList = true;
							}
						}

						// A new prepared document is built for each error message, so only the
						// last one built is queued; it receives all of the document's messages at
						// the queue step.
						preparedDocument = new PreparedDocument(teDoc.getUri());
						preparedDocument.setTaskId(teDoc.getTaskId());
						preparedDocument.setBatchId(teDoc.getBatchId());
						preparedDocument.setStatus(405);
						ConstructorExtendedException ctorexp = new ConstructorExtendedException(new ConstructorMessage(
								message));
						ErrorWarningOutputDocMessage error = new ErrorWarningOutputDocMessage(message.getType(), ctorexp);
						teDoc.addMessage(error);
						isErrorMessageReturned = true;
					}
					// handle WARNING
					if (message.getType() == IMessage.MessageType.WARNING) {
						teDoc.addMessage(new ErrorWarningOutputDocMessage(message.getType(), new ConstructorExtendedException(
								new ConstructorMessage(message))));
					}

					// handle INFO | DEBUG | END_TASK | END_DOCUMENT
					if (message.getType() == IMessage.MessageType.INFO || message.getType() == IMessage.MessageType.DEBUG
							|| message.getType() == IMessage.MessageType.END_DOCUMENT
							|| message.getType() == IMessage.MessageType.END_TASK) {
						teDoc.addMessage(new ErrorWarningOutputDocMessage(message.getType(), new ConstructorExtendedException(
								new ConstructorMessage(message))));
					}
				}
				// Failing documents go to the prepared queue; the rest move on to the
				// waiting-for-preprocessing stage.
				if (isErrorMessageReturned) {
					try {
						preparedDocument.addMessages(teDoc.getMessages());
						// update processing stage
						teDoc.updateProcessingStage(PreparationThread.ProcessingStage.waitingForQueueError);
						// The stage is set to waiting before the insert and to done afterwards,
						// and the document queue is told the document is finished even if the
						// insert returns false.
						boolean docAddedSucessfully = preparedDocumentQueue.addDocument(this.flatCollectionConfig.getId(),
								preparedDocument);
						// update processing stage
						teDoc.updateProcessingStage(PreparationThread.ProcessingStage.doneError);
						GlobalSystem.getSingleInstance().getDocumentQueue()
								.documentProcessDone(this.flatCollectionConfig.getId(), preparedDocument.getUri());

						documentsWithError.add(doc);
						// Remember failed insertions so they can be removed from the checked-out documents
						if (!docAddedSucessfully) {
							failedUris.add(preparedDocument.getUri());
							failedTaskIDS.add(preparedDocument.getTaskId());
						}
					} catch (DocumentQueueInsertException x) {
						s_logger.severe ( x.getFormattedText(true) );
					}
				} else {
					// update processing stage
					teDoc.updateProcessingStage(PreparationThread.ProcessingStage.waitingForPreprocessing);
				}
			}
		}

		// Remove failed insertions from the checked-out documents
		if (failedUris.size() > 0) {
			// Failed insertions are removed from the checked-out documents in one call after the
			// loop.
			GlobalSystem.getSingleInstance().getDocumentQueue()
					.removeCheckedOutDocs(collectionId, failedUris, failedTaskIDS);
		}

		// remove the documents with error from the list
		for (StreamedDocument streamedDocument : documentsWithError) {
			// Removing the error documents leaves the caller's list holding only documents that
			// may go on to further processing.
			list.remove(streamedDocument);
		}
	}

	/**
	 * Queues the document as a failed prepared document with status 405 and the message as its
	 * exception, marks it done, and adds it to the error list. A failed insert is removed from the
	 * checked-out set at once; an insert exception is only logged and leaves the document off the
	 * error list.
	 */
	public void returnDocumentWithExceptionToDocQueue(StreamedDocument doc, DocumentQueue preparedDocumentQueue,
			LinkedList<StreamedDocument> documentWithError, Message msg) {
		PreparedDocument preparedDocument;
		try {
			String collectionID = this.flatCollectionConfig.getId();
			TeeStreamDocument teDoc = (TeeStreamDocument) doc;
			preparedDocument = new PreparedDocument(teDoc.getUri());
			preparedDocument.setTaskId(teDoc.getTaskId());
			preparedDocument.setBatchId(teDoc.getBatchId());
			preparedDocument.setStatus(405);
			preparedDocument.addException(new ExtendedException(msg));

			// update processing stage
			teDoc.updateProcessingStage(PreparationThread.ProcessingStage.waitingForQueueError);
			boolean docAddedSucessfully = preparedDocumentQueue.addDocument(collectionID, preparedDocument);
			// update processing stage
			teDoc.updateProcessingStage(PreparationThread.ProcessingStage.doneError);
			GlobalSystem.getSingleInstance().getDocumentQueue()
					.documentProcessDone(collectionID, preparedDocument.getUri());

			// return doc to document queue because it was NOT processed by the constructor
			documentWithError.add(teDoc);
			// The URI and task id are wrapped in one-element lists to match the batched removal
			// call.
			if (!docAddedSucessfully) {
				// Remove the failed insertion from the checked-out documents
				GlobalSystem.getSingleInstance().getDocumentQueue()
						.removeCheckedOutDocs(
								collectionID,
								new ArrayList<String>(Arrays.asList(preparedDocument.getUri())),
								new ArrayList<Long>(Arrays.asList(preparedDocument.getTaskId())));
			}
		} catch (DocumentQueueInsertException x) {
			s_logger.log(Level.SEVERE, x.getFormattedText(true));
		}
	}

	/**
	 * release documents
	 * 
	 * @param list
	 */
	public void cleanup(LinkedList<StreamedDocument> list) {
		// Each document must be a TeeStreamDocument; its original data is disposed whether or not
		// construction succeeded.
		for (int i = 0; i < list.size(); i++) {
			TeeStreamDocument teeDoc = (TeeStreamDocument) list.get(i);
			teeDoc.disposeOriginal();
		}
	}
}
