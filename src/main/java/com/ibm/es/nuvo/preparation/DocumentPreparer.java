/*
 * Prepares crawled documents for indexing by turning each raw stream into one or more Lucene-ready
 * IndexableDocument objects and placing a PreparedDocument per original URI on the prepared queue.
 * processDocuments walks a batch and either hands a document straight to processUpsert or, for
 * small plain-text documents sharing locale, language and charset, appends its text and metadata
 * into a UTF16InputStream under one cloned carrier document plus a position map. processUpsert
 * builds a DocumentWriter, runs parseRecursive, tokenizes, finalizes, and then fans the single
 * outcome out to every URI in the batch. parseRecursiveWithTimout chooses a parser, recurses into
 * archive entries under one shared time budget, retries with a fallback parser, and maps parser
 * exceptions to status codes and messages. The currDoc field is set and cleared per processUpsert
 * call, and a static set of language keys is shared by every instance.
 */
package com.ibm.es.nuvo.preparation;

import com.github.junrar.exception.RarException;
import com.ibm.ecmts.common.ContentTypes;
import com.ibm.ecmts.common.ContentTypes.ContentType;
import com.ibm.ecmts.common.IMessage.MessageType;
import com.ibm.ecmts.common.config.api.AllCollectionProperties;
import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.ecmts.common.config.api.CollectionOnly;
import com.ibm.ecmts.common.config.validation.ConcurrentModificationException;
import com.ibm.es.nuvo.GlobalSystem;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.common.Metadata;
import com.ibm.es.nuvo.common.MetadataPart;
import com.ibm.es.nuvo.common.ProcessedContentMetaData;
import com.ibm.es.nuvo.configuration.FieldDefinition;
import com.ibm.es.nuvo.configuration.FieldDefinitions;
import com.ibm.es.nuvo.documentqueue.DocumentQueue;
import com.ibm.es.nuvo.documentqueue.DocumentQueueInsertException;
import com.ibm.es.nuvo.documentqueue.ErrorWarningOutputDocMessage;
import com.ibm.es.nuvo.documentqueue.IOutputDocMessage;
import com.ibm.es.nuvo.documentqueue.PreparedDocument;
import com.ibm.es.nuvo.documentqueue.StreamedDocument;
import com.ibm.es.nuvo.documentqueue.TeeStreamDocument;
import com.ibm.es.nuvo.indexer.SpecialSimilarity;
import com.ibm.es.nuvo.inyo.util.InyoConstants;
import com.ibm.es.nuvo.inyo.util.InyoUtil;
import com.ibm.es.nuvo.inyo.util.OOMEShutDown;
import com.ibm.es.nuvo.inyo.util.OutOfTempDiskSpaceException;
import com.ibm.es.nuvo.inyo.util.ResetFileInputStream;
import com.ibm.es.nuvo.logging.DocumentLevelLogger;
import com.ibm.es.nuvo.manager.MemoryGateKeeper;
import com.ibm.es.nuvo.manager.PreparationThread.ProcessingStage;
import com.ibm.es.nuvo.parser.CorruptedDocumentException;
import com.ibm.es.nuvo.parser.ExtractedDocument;
import com.ibm.es.nuvo.parser.ExtractedInputStream;
import com.ibm.es.nuvo.parser.FileCursor;
import com.ibm.es.nuvo.parser.MalformedEncodingException;
import com.ibm.es.nuvo.parser.MalformedFormatException;
import com.ibm.es.nuvo.parser.Parser;
import com.ibm.es.nuvo.parser.ParserException;
import com.ibm.es.nuvo.parser.ParserHandler;
import com.ibm.es.nuvo.parser.ParserIOException;
import com.ibm.es.nuvo.parser.ParserRegistry;
import com.ibm.es.nuvo.parser.ProtectedOrEncryptedException;
import com.ibm.es.nuvo.parser.Segment;
import com.ibm.es.nuvo.parser.TextExceedsLimitException;
import com.ibm.es.nuvo.parser.TextTruncatedException;
import com.ibm.es.nuvo.parser.UnsupportedFormatException;
import com.ibm.es.nuvo.parser.oits.OutsideInTSParser;
import com.ibm.es.nuvo.parser.pdf.PDFParser;
import com.ibm.es.nuvo.parser.xml.XMLParser;
import com.ibm.es.nuvo.parser.zip.ZIPParser;
import com.ibm.es.nuvo.tokenizer.DocumentWriter;
import com.ibm.es.nuvo.tokenizer.IndexableDocument;
import com.ibm.es.nuvo.tokenizer.PerfTokenStream;
import com.ibm.es.nuvo.tokenizer.PostTokenizeAnalyzer;
import com.ibm.es.nuvo.tokenizer.TokenVector;
import com.ibm.es.nuvo.tokenizer.TokenizerException;
import com.ibm.es.nuvo.tokenizer.TokenizerPool;
import com.ibm.es.nuvo.tokenizer.UnsupportedLanguageException;
import com.ibm.es.nuvo.util.remoteprocess.worker.WorkerTimeoutException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class DocumentPreparer {
	private static String s_className = DocumentPreparer.class.getName();
	/**
	 * Ordinary class logger; document failures whose message key is registered with
	 * DocumentLevelLogger go to s_documentLevelLogger instead.
	 */
	private static final Logger s_logger = Logger.getLogger(s_className);
	private static final Logger s_documentLevelLogger = DocumentLevelLogger.getLogger();

	/**
	 * Set by shutdown(); no other method shown here reads it.
	 */
	private volatile boolean shutdown_pending = false;
	private ParserRegistry parserRegistry;
	
	private AllCollectionProperties collectionConfiguration;
	private CollectionOnly flatCollectionConfig;
	private SpecialSimilarity similarity;
	private DocumentQueue preparedDocumentQueue;
	/**
	 * Obtained once in the constructor; processDocuments checks it for null and brackets each
	 * constructed document with start/done calls on it.
	 */
	private MemoryGateKeeper memoryGateKeeper = null;
	private String collId = null;
	/**
	 * Describes the batch being prepared right now; assigned at the start of processUpsert and
	 * cleared in its last finally block, and read by getPreperationStatus from other threads.
	 */
	private CurrentDocument currDoc;
	
	/**
	 * Converts the configured container timeout from minutes to milliseconds in int arithmetic,
	 * e.g. 5 minutes gives 5 * 60 * 1000 = 300000 ms; every nested parse of one top-level document
	 * is measured against this one budget.
	 */
	static final int ContainerFileTimeoutMillis = CFG.System().getContainerFileTimeoutMin().intValue() * 60 * 1000;
	/**
	 * When true, parseRecursiveWithTimout adds an empty-content warning for a stream with no bytes
	 * and no indexing metadata.
	 */
	static final boolean WarnNoIndexableContent = CFG.System().getWarnNoIndexableContent();
	
	/**
	 * Keys of the form lowercased-language + "_" + batch id, shared by all instances so each
	 * unsupported language is warned about at most once per batch; this class only adds to it.
	 */
	private static Set<String> unknownLanguages = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * When true, processUpsert skips tokenizing and finalizing, so indexableDocuments stays null
	 * and every per-URI result goes out without an indexable document.
	 */
	private static boolean debugDisableTokenization = false;
	
	public static void setDisableTokenization(boolean val) {
		debugDisableTokenization = val;
	}
	
	/**
	 * createSpecialSimilarity
	 * @return ... an instance of SpecialSimilarity initiated with a set of parameters
	 * Return an instance of SpecialSimilarity initiated with a set of parameters retrieved from the collectionConfiguration.
	 */
	private SpecialSimilarity createSpecialSimilarity() {
		// Reads the sweet-spot settings from collectionConfiguration, so the field must already be
		// set when this runs.
		int sweetSpotLength = this.collectionConfiguration.getSweetSpotLength();
		float sweetSpotMinValue = this.collectionConfiguration.getSweetSpotMinValue();
		float sweetSpotMaxValue = this.collectionConfiguration.getSweetSpotMaxValue();
		
		return new SpecialSimilarity(sweetSpotLength, sweetSpotMinValue, sweetSpotMaxValue);
	}

	public DocumentPreparer(AllCollectionProperties collectionConfig,
							CollectionOnly flatCollectionConfig,
							DocumentQueue preparedDocumentQueue,
							ParserRegistry parserRegistry) throws PreparationException {
		this.flatCollectionConfig = flatCollectionConfig;
		this.collectionConfiguration = collectionConfig;
		this.preparedDocumentQueue = preparedDocumentQueue;
		// Must follow the assignment of collectionConfiguration, because createSpecialSimilarity
		// reads that field.
		this.similarity = createSpecialSimilarity();
		this.parserRegistry = parserRegistry;
		this.collId = this.flatCollectionConfig.getId();
		
		// The gate keeper is a shared singleton sized from the input queue memory setting, so all
		// preparers draw on the same memory allowance.
		memoryGateKeeper = MemoryGateKeeper.getSingleInstance(CFG.Preloaded.System.inputQueueMemorySize.intValue());
	}

	/**
	 * Flags the Document Preparer as shutting down.
	 * @throws IOException
	 */
	public void shutdown() throws IOException {
		// Only raises the flag; it does not stop a document already in processUpsert.
		shutdown_pending = true;
	}

	/**
	 * Builds one FINER log entry listing every field of the prepared Lucene document, printing
	 * string values and token-stream values separately; a null IndexableDocument or Lucene
	 * Document logs a marker and returns.
	 */
	static void printoutDocument(PreparedDocument preparedDocument) {
		IndexableDocument indexableDocument = preparedDocument.getIndexableDocumet();
		
		if (indexableDocument == null) {
		 s_logger.finer("IndexableDocument = NULL");
		 return;
		}
		Document doc = indexableDocument.getDocument();
		
		if (doc == null) {
		 s_logger.finer("Lucene Document = NULL");
		 return;
		}
		List fields = doc.getFields();
		ListIterator fieldsIter = fields.listIterator();
		
		StringBuilder str = new StringBuilder("Lucene fields:\n");
		while (fieldsIter.hasNext()) {
		 Field field = (Field)fieldsIter.next();
		 String val = field.stringValue();
		 // Read per field; for example with a limit of 10, a 25-character value prints as its
		 // first 10 characters followed by "...[TRUNCATED]".
		 int sizeLimitForPrinting = CFG.System().getDebugMaxDocSnippetLength();
		 
		 if (val != null) {
		   if (val.length() > sizeLimitForPrinting)
		   {
			   //truncating does not use encoding...
			   val = val.substring(0,sizeLimitForPrinting) + "...[TRUNCATED]";

		   }
		   str.append(field.name()).append(" (string) = ").append(val).append("\n");
		 }
		 
		 // A field may carry both a string and a token stream, in which case both lines are
		 // printed; PerfTokenStream and TokenVector truncate themselves, others are cut after
		 // toString.
		 TokenStream tsVal = field.tokenStreamValue();
		 if (tsVal != null) {
			 if (tsVal instanceof PerfTokenStream) {
				 val = ((PerfTokenStream)tsVal).toTruncatedString(sizeLimitForPrinting);
			 } else if (tsVal instanceof TokenVector) {
				 val =  ((TokenVector)tsVal).toTruncatedString(sizeLimitForPrinting);
			 } else {
				 val = tsVal.toString();
				 if (val.length() > sizeLimitForPrinting) {
					 val = val.substring(0,sizeLimitForPrinting) + "...[TRUNCATED]"; 
			     }
			 }			 
			 str.append(field.name()).append(" (token stream) = ").append(val).append("\n");
		 }
		}
		s_logger.finer(str.toString());
	}

	/**
	 * Method used to process upserts.
	 * @param sDoc - An instance of StreamedDocument holding the document to be processed.
	 */
	public void processUpsert (StreamedDocument sDoc){
	  // Wraps a lone document in one-element lists with no concatenation map, so the fan-out in
	  // the full processUpsert produces exactly one PreparedDocument for this URI.
	  ArrayList<String> docID = new ArrayList<String>();
	  docID.add(sDoc.getUri());
	  ArrayList<Metadata> md = new ArrayList<Metadata>();
	  md.add(sDoc.getMetadata()); 
	  ArrayList<StreamedDocument> allDocs = new ArrayList<StreamedDocument>();
	  allDocs.add(sDoc);
	  processUpsert(sDoc, docID, md, null, allDocs);
	}

	public String getPreperationStatus() {
		// Returns null when no document is being prepared, otherwise the batch name and seconds
		// spent so far.
		return (currDoc != null) ? currDoc.toString() : null;
	}
	
	private void updateDocumentsProcessingStage(ArrayList<StreamedDocument> allDocs, ProcessingStage ps) {
		// Every element is cast to TeeStreamDocument, so callers must pass only that type.
		for (int i=0;i<allDocs.size();i++) {
			((TeeStreamDocument)allDocs.get(i)).updateProcessingStage(ps);
		}
	}
	
	/**
	 * Runs one preparation pass for sdoc, which is either a single document or the concatenated
	 * carrier, and reports the result for every URI in docURIs; docURIs, originalDocMetadata and
	 * allDocs are parallel lists indexed together, and concatenatedDocsMap is null for a single
	 * document.
	 */
	public void processUpsert (StreamedDocument sdoc,ArrayList<String> docURIs, ArrayList<Metadata> originalDocMetadata , ArrayList<ConcatenatedDocumentMapEntry> concatenatedDocsMap, ArrayList<StreamedDocument> allDocs) {
		String uri = sdoc.getUri();
		Metadata metadata = sdoc.getMetadata();
		// Aggregate result that collects status, exceptions and messages for the whole pass; its
		// status starts at 200 and is copied into each per-URI PreparedDocument at the end.
		PreparedDocument preparedDocument = new PreparedDocument(uri);
		preparedDocument.setTaskId(sdoc.getTaskId());
		preparedDocument.setBatchId(sdoc.getBatchId());
		preparedDocument.setStatus(200);
		preparedDocument.addMessages(((TeeStreamDocument)sdoc).getMessages());	
		List<IndexableDocument> indexableDocuments = null;
		
		DocumentWriter documentWriter = null; 

		boolean isError = false;
		
		currDoc = new CurrentDocument (allDocs);
		
			try{
			  // Wraps the source stream so parsers can reset it and learn whether the stellent
			  // parser is needed.
			  ExtractedInputStream is = new ExtractedInputStream(sdoc.getInputStream());
			  
			  //preparation step 1
			  updateDocumentsProcessingStage(allDocs, ProcessingStage.inPreprocessing_GettingParser);
			  TokenizerPool pool = GlobalSystem.getSingleInstance().getTokenizerPool();
			  PostTokenizeAnalyzer postAnalyzer = new PostTokenizeAnalyzer();
			  	
		      // The writer receives the concatenation map so it can split finalized text back into
		      // per-URI documents, and a size hint from getIndexableInputSize that is 0 for binary
		      // or unknown content.
		      documentWriter = new DocumentWriter(collectionConfiguration,collId,pool,postAnalyzer,similarity,concatenatedDocsMap,getIndexableInputSize(sdoc, metadata));
		      documentWriter.resetDocument();
		      ParserHandler pHandler = null;
		      // Parsers emit text into the writer through this handler; the same handler is used
		      // for every nested archive entry.
		      pHandler = parserRegistry.wrap(documentWriter);		 
	   		    
		  // Filled with one entry per archive member so per-member messages can be merged into the
		  // aggregate result afterwards.
		  List<ProcessedContentMetaData> processedDocsList = new LinkedList<ProcessedContentMetaData>();
	  	  
	      
	      //preparation step 2
	      updateDocumentsProcessingStage(allDocs, ProcessingStage.inPreprocessing_Parsing);
	      // Top-level call: isDocParent is true and the message list is null, so addMessage writes
	      // straight into preparedDocument.
	      parseRecursive(uri, metadata, is, sdoc.getDocumentSize(), preparedDocument, documentWriter, pHandler, true,processedDocsList,null);
	  	  // Archive members collect their messages in their own lists; they reach the document
	  	  // only through this merge.
	  	  for (ProcessedContentMetaData processedContentMetaData: processedDocsList)
	  	  {
	  		  preparedDocument.addMessages(processedContentMetaData.getMessages());
	  	  }
	  	  
	  	  // Parse errors do not stop tokenization here; only the status and messages on
	  	  // preparedDocument reflect them.
	  	  if (!debugDisableTokenization) {
	  		//preparation step 3
	  		  try {
	  			updateDocumentsProcessingStage(allDocs, ProcessingStage.inPreprocessing_Tokenizing);
	  			documentWriter.tokenizeDocument();
	  			
	  		  } catch (TokenizerException e){
                 preparedDocument.setStatus(404);
                 preparedDocument.addException(e);
                 isError = true;
              }catch (OutOfMemoryError e) {
                     OOMEShutDown.shutDown(e);
              }catch (Throwable e){
             	 preparedDocument.setStatus(404);
                  // Any other failure is wrapped into a TokenizerException carrying a generic
                  // external-error message and 404.
                  preparedDocument.addException(new TokenizerException(new Message("G0020E.EXTERNAL_ERROR_MESSAGE", e), e));
                  isError = true;
              }finally {
                  // On a tokenization failure every URI gets a 404 PreparedDocument with the
                  // aggregate messages and the method returns before finalizing; the outer finally
                  // still resets and disposes the writer.
                  if (isError) {
                	  
						updateDocumentsProcessingStage(allDocs, ProcessingStage.postPreprocessing);
						// Add document level message to all concatenated docs
						ArrayList<String> failedUris = new ArrayList<String>();
						ArrayList<Long> failedTaskIDS = new ArrayList<Long>();
						// Relies on docURIs and allDocs having the same length and order, since
						// the task and batch ids for URI i come from allDocs[i].
						for (int i = 0; i < docURIs.size(); i++) {
							PreparedDocument p = new PreparedDocument(docURIs.get(i));
							p.setTaskId(allDocs.get(i).getTaskId());
							p.setBatchId(allDocs.get(i).getBatchId());
							p.setStatus(404);
							p.addMessages(preparedDocument.getMessages());
							
							//add the doc to the next queue and remove form the document queue:
							try {
								// The URI is marked done in the document queue before it is
								// offered to the prepared queue.
								GlobalSystem.getSingleInstance().getDocumentQueue().documentProcessDone(collId, p.getUri());
								((TeeStreamDocument)allDocs.get(i)).updateProcessingStage(ProcessingStage.waitingForQueueError);
								boolean addedSucessfully = this.preparedDocumentQueue.addDocument(collId, p);
								((TeeStreamDocument)allDocs.get(i)).updateProcessingStage(ProcessingStage.doneError);
								// Rejected or failed inserts are gathered so they can be removed
								// from the checked-out set in one call after the loop.
								if (!addedSucessfully) {
									failedUris.add(p.getUri());
									failedTaskIDS.add(p.getTaskId());
								}
							} catch (DocumentQueueInsertException e) {
								failedUris.add(p.getUri());
								failedTaskIDS.add(p.getTaskId());
							}
							
							//if there was a problem print a log
							Message msg = new Message("P0009W.CANNOT_PARSE_DOCUMENT");
							msg.addArgument(InyoUtil.base64ToString(p.getUri(), "UTF-8"));
							ArrayList<Message> detailed_messages = preparedDocument.getErrorMessages();
							if ( detailed_messages != null) {
							  for (Message message : detailed_messages) {
								// Check if message is registered for the document level logger
							  	if (DocumentLevelLogger.isLoggable(message.getKey())) {
							  		s_documentLevelLogger.log(Level.SEVERE, msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE) + " Document Status:" + p.getStatus() + " Error details:" + message.getFormattedText(InyoConstants.LOG_LOCALE));
							  	}
							  	else { 
							  		s_logger.log(Level.SEVERE, msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE) + " Document Status:" + p.getStatus() + " Error details:" + message.getFormattedText(InyoConstants.LOG_LOCALE));
							  	}
							  }
							}
						}
					    //remove all failed files from checkedOutDocs
						if (failedUris.size() > 0) {
							GlobalSystem.getSingleInstance().getDocumentQueue().removeCheckedOutDocs(collId, failedUris, failedTaskIDS);
						}
					    return;
                  }
              }
          updateDocumentsProcessingStage(allDocs, ProcessingStage.postPreprocessing);	  	  
		  try {
          // The URI list and original metadata must be set before finalizeDocument so it can build
          // one indexable document per original URI.
          documentWriter.setUriList(docURIs);
          documentWriter.setOriginalDocumentsMetadata(originalDocMetadata);
		  // The returned list is matched to docURIs by position in the fan-out loop below.
		  indexableDocuments = documentWriter.finalizeDocument();
		  
		  /*  Update collection properties with document knowLanguage if it doesn't exist yet.
			 Only up to 100 languages are added to a collection.
		  */
		  String knowLanguage = documentWriter.getDocumentKnowLanguage();
		  // Records a newly seen known language in the collection configuration while fewer than
		  // 100 are stored; for example, with 100 already stored the language is not added and a
		  // P0035W warning goes on the document.
		  if (knowLanguage != null && !knowLanguage.equals("") && !flatCollectionConfig.languageExists(knowLanguage)) {
			  List<String> existingLanguages = flatCollectionConfig.getExistingLanguages();
			  if (existingLanguages.size() < 100) {
				flatCollectionConfig.addExistingLanguage(knowLanguage);
				try {
				   flatCollectionConfig.serialize();
				} catch (ConcurrentModificationException e) {
				}
			  }
			  else {
				  //Warning: the collection already has 100 or more languages
				  Message msg = new Message("P0035W.EXCEEDED_NUMBER_OF_COLLECTION_SUPPORTED_LANGUAGES", this.collId);
				  addMessage(preparedDocument, null, new ErrorWarningOutputDocMessage(MessageType.WARNING, new ExtendedException(msg)));
			  }
		  }
          }catch(OutOfMemoryError e){
              OOMEShutDown.shutDown(e);
		  } catch (Throwable e) {
	          preparedDocument.setStatus(404);
	          preparedDocument.addException(e);
          }
	  	  }
		} catch (Exception e){
             preparedDocument.setStatus(404);
             preparedDocument.addException(new PreparationException(new Message("P0009W.CANNOT_PARSE_DOCUMENT", e), e));
        }finally {
            // Runs on every path, including the early return after a tokenization failure, so the
            // writer's buffers are always released here.
            if(documentWriter != null){
                 documentWriter.resetDocument();
                 documentWriter.dispose();
            }
        }		
		
		preparedDocument.setIndexableDocuments(indexableDocuments);
		
		ArrayList<String> failedUris = new ArrayList<String>();
		ArrayList<Long> failedTaskIDS = new ArrayList<Long>();
		try {
			// indexableDocuments is null when finalizing failed, threw, or was skipped because
			// tokenization is disabled.
			boolean finalizeDocumentSucceeded = (indexableDocuments != null);
			if (!finalizeDocumentSucceeded) {
				if (s_logger.isLoggable(Level.FINER))
				{
					s_logger.finer("DocumentPreparer - finalizeDocumentFailed is true.");
				}
			}
			else {
			   if (s_logger.isLoggable(Level.FINER))
			    {
			    	   s_logger.finer("DocumentPreparer - indexableDocuments size:" + indexableDocuments.size() + " ; docURIs size: " + docURIs.size());
			    }
			}
	        // Fans the single result out: each URI gets its own PreparedDocument carrying the
	        // aggregate status, re-index flag and messages, plus its own indexable document when
	        // the list has an element at its position.
	        for (int i=0;i<docURIs.size();i++) {
				PreparedDocument p = new PreparedDocument(docURIs.get(i));
			    p.setTaskId(allDocs.get(i).getTaskId());
				p.setBatchId(allDocs.get(i).getBatchId());
			    p.setStatus(preparedDocument.getStatus());
			    p.setIsReIndexNeeded(preparedDocument.getIsReIndexNeeded());
			    p.addMessages(preparedDocument.getMessages());
			    if (finalizeDocumentSucceeded && indexableDocuments.size() > i)
			    {
                   p.setIndexableDocumet(indexableDocuments.get(i));
			    }
                else if (p.getIsReIndexNeeded())
                {
                	// Add an error message to every document
        			p.setStatus(404);
                    Message msg = new Message("P0050E.PREPROCESSING_ERROR", InyoUtil.base64ToString(docURIs.get(i), "UTF-8"));
        			addMessage(p, null , new ErrorWarningOutputDocMessage(MessageType.WARNING, new ExtendedException(msg)));
                }
			    if (s_logger.isLoggable(Level.FINER)) {
                    printoutDocument(p);
                }
			    //add the doc to the next queue and remove form the document queue:
	        	GlobalSystem.getSingleInstance().getDocumentQueue().documentProcessDone(collId, p.getUri());
               	((TeeStreamDocument)allDocs.get(i)).updateProcessingStage(ProcessingStage.waitingForQueueOK);
				boolean addedSucessfully = this.preparedDocumentQueue.addDocument(collId, p);
				((TeeStreamDocument)allDocs.get(i)).updateProcessingStage(ProcessingStage.doneOK);
                if (!addedSucessfully) {
				   failedUris.add(p.getUri());
				   failedTaskIDS.add(p.getTaskId());
                }
			}
		} catch (DocumentQueueInsertException e) {
			return;
		}
		finally{
			//remove all failed files from checkedOutDocs
			if (failedUris.size() > 0){
				GlobalSystem.getSingleInstance().getDocumentQueue().removeCheckedOutDocs(collId, failedUris, failedTaskIDS);
			}
			currDoc = null;
		}
		return;
	}

	public void close() {
	}

	/**
	 * Main method taking care of processing a list of StreamedDocument instances.
	 * Each other the documents in the list is examined and marked as "processed". 
	 * If a document is deemed ready for indexing, it is added to a preparedQueue
	 * used to transfer documents from the "preparation" stage to the "indexer" stage
	 * of the system.
	 * Before indexing each document, a set of rules are applied to decide whether 
	 * the document should be concatenated with the next one before being
	 * indexed in order to avoid the overhead of sending very small documents
	 * as single indexing chunks.
	 * @param list the list containing the documents to be processed.
	 */
	public void processDocuments(LinkedList<StreamedDocument> list) {
		// Counts documents in the current concatenation batch; reset whenever a new batch begins.
		int numDocs = 0;
		// Concatenate docs only if they are all plain text, of a known locale, language and encoding and small enough to fit in a single indexing chunk
		//total number of bytes in the concatenated document. Needed to implement the rule to check when the concatenated doc gets too big for one chunk.
		int mapFieldNumber = 0, fieldStartPosition = 0, fieldEndPosition = 0, bytesConcatenated = 0;

        // True whenever the next eligible document must open a new batch; set after each flush and
        // at start.
        boolean startNewDoc = true;
        // List to contain the uris of concatenated documents
        ArrayList<String> docURIs = new ArrayList<String>();
        // List of concatenated documents map which contain the related data of each of the concatenated documents.
		ArrayList<ConcatenatedDocumentMapEntry> concatenatedDocsMap = new ArrayList<ConcatenatedDocumentMapEntry>();
		// Original uri's metadata info
		ArrayList<Metadata> originalDocMetadata = new ArrayList<Metadata>();

		ArrayList<StreamedDocument> alldocs = new ArrayList<StreamedDocument>();
		
		TeeStreamDocument currentDocument = null; 
		// Clone of the first document of the current batch; it carries the concatenated content to
		// processUpsert, and is null when no batch is open.
		TeeStreamDocument concatenatedDoc = null;
		UTF16InputStream utf16stream = null;
		
		// The batch encoding starts as "unknown", so it only matches after a batch has taken the
		// first document's charset.
		String currentDocEncoding = "",
		       concatenatedDocEncoding = "unknown";
		
		// Members of the current batch whose stage is moved to postPreprocessing after the final
		// flush.
		ArrayList<TeeStreamDocument> docToBeUpdated = null;
		
		//processing each individual document:
		ListIterator<StreamedDocument> iterator = list.listIterator();
		int docSize = 0;
		while (iterator.hasNext()) {
		        currentDocument = (TeeStreamDocument)iterator.next();

		        currentDocument.updateProcessingStage(ProcessingStage.startPreprocessing);

				//constructed documents are processed right away
				boolean isConstructed = currentDocument.isConstructedData();

				// Constructed documents are prepared on their own immediately, waiting on the
				// memory gate for their size first.
				if (isConstructed) {									
					try {
						// Wait for memory to become available if memory gate is enabled
						if (memoryGateKeeper != null) {
							docSize = currentDocument.getDocumentSize();
							memoryGateKeeper.startPreprocessingDocument(docSize);
						}
						GlobalSystem.getSingleInstance().getDocumentQueue().documentProcessStartTimeCount(collId, currentDocument);
					    processUpsert(currentDocument);
					} catch (InterruptedException e) {
					} finally {
						if (memoryGateKeeper != null) {
							memoryGateKeeper.donePreprocessingDocument(docSize);
						}
					}
					currentDocument.updateProcessingStage(ProcessingStage.postPreprocessing);
					continue;
				}

			    // If we don't want to concatenate small files then process the document and move to the next one.
				if (!CFG.Preloaded.System.concatenateSmallFiles)
				{
					GlobalSystem.getSingleInstance().getDocumentQueue().documentProcessStartTimeCount(collId, currentDocument);
					processUpsert(currentDocument);
			        currentDocument.updateProcessingStage(ProcessingStage.postPreprocessing);
					continue;
				}

				try {
					// A stream with no available bytes is prepared on its own; an IOException here
					// is only logged and the document goes on to the concatenation checks.
					if (currentDocument.getInputStream().available() == 0) {
						GlobalSystem.getSingleInstance().getDocumentQueue().documentProcessStartTimeCount(collId, currentDocument);
						processUpsert(currentDocument);
						currentDocument.updateProcessingStage(ProcessingStage.postPreprocessing);
						continue;
					}
				} catch (IOException e) {
					s_logger.log(Level.WARNING,"IOException processUpsert, error: " + e.getMessage());
				}

				// A missing KnownCharset becomes "unknown", which the eligibility test below
				// treats as not concatenable.
				currentDocEncoding = currentDocument.getMetadata().getMetadataPart(Metadata.Type.CrawlerFields).get("KnownCharset");
				
				if (currentDocEncoding == null){
					currentDocEncoding = "unknown";
				}
				
				// Documents without a locale are not concatenated
				if (currentDocument.getLocale() == null){
					GlobalSystem.getSingleInstance().getDocumentQueue().documentProcessStartTimeCount(collId, currentDocument);
					processUpsert(currentDocument);
			        currentDocument.updateProcessingStage(ProcessingStage.postPreprocessing);
					continue;
				}
				
				// Don't concatenate to a doc if its metadata contains any of the reserved field names
				String metaDataReservedFieldNames = getReservedMetaDataFieldNames(currentDocument.getMetadata());
				
				//if doc is not plain text or too big to concatenate to
				if (!isTextPlainDoc(currentDocument) || (currentDocument.getDocumentSize() > CFG.Preloaded.System.indexingChunkSize) || isMultiLanguageDocument(currentDocument) || documentKnownLanguage(currentDocument).equalsIgnoreCase("") || currentDocEncoding.equalsIgnoreCase("unknown") || !metaDataReservedFieldNames.equalsIgnoreCase("")){
					if (s_logger.isLoggable(Level.FINER))
					{
						String msg = "Document is not plain text, unknown language or encoding, or it's bigger than the configured indexing chunk size or its metadata contains a reserved fieldname... Indexing it without concatenating.\nDocument Content Type= "+currentDocument.getContentType()+"\nDocument encoding= "+currentDocEncoding+"\nDocument language= "+documentKnownLanguage(currentDocument)+"\nCurrent doc size= "+currentDocument.getDocumentSize()+"\nReserved field names in metadata= "+metaDataReservedFieldNames;
						s_logger.finer(msg);
					}
					GlobalSystem.getSingleInstance().getDocumentQueue().documentProcessStartTimeCount(collId, currentDocument);
					processUpsert(currentDocument);
					currentDocument.updateProcessingStage(ProcessingStage.postPreprocessing);
					
					continue;
				}
				
				// If we get here, then the current doc is suitable for concatenation. Don't index it for now, just build the concatenated document

				//if it's not the same language/locale/encoding as the currently accumulating set of docs
				//or we've reached the max chunk size for a concatenated doc,
				//then index the concatenated doc we currently have and start concatenating the next one
				if (!startNewDoc && concatenatedDoc != null) {
					// Compares the buffer's character count with the document's size; e.g. with a
					// chunk size of 1000, 900 buffered characters plus a 200-byte document gives
					// 1100 and flushes the batch.
					if (utf16stream.getCharacterLength() + currentDocument.getDocumentSize() > CFG.Preloaded.System.indexingChunkSize) {
						if (s_logger.isLoggable(Level.FINER))
						{
							String msg = "Reached max concatenation size... Sending current concatenated doc.\nConcatenated doc size= "+concatenatedDoc.getDocumentSize()+"\nCurrent doc size= "+currentDocument.getDocumentSize();
							s_logger.finer(msg);
						}
						// Freezes the buffer into its read side before the carrier is handed over;
						// after this the stream no longer accepts addInputStream.
						utf16stream.flushInputStream();
						concatenatedDoc.setMarkableDocumentContent(utf16stream);
						processUpsert(concatenatedDoc,docURIs, originalDocMetadata ,concatenatedDocsMap,alldocs);

						// Only the local references are dropped; the lists passed to processUpsert
						// stay with that call, and the startNewDoc branch below builds fresh ones.
						utf16stream = null;
						concatenatedDoc = null;
						concatenatedDocsMap = null;
						docURIs = null;
						alldocs = null;
						originalDocMetadata = null;

						concatenatedDocEncoding = "unknown";
						startNewDoc = true;
					}else if ((!areDocsSameLocale(concatenatedDoc,currentDocument)) || (!areDocsSameKnownLangauge(concatenatedDoc,currentDocument)) || !currentDocEncoding.equalsIgnoreCase(concatenatedDocEncoding)) {
						utf16stream.flushInputStream();
						concatenatedDoc.setMarkableDocumentContent(utf16stream);
						processUpsert(concatenatedDoc,docURIs, originalDocMetadata ,concatenatedDocsMap,alldocs);

						utf16stream = null;
						concatenatedDoc = null;
						concatenatedDocsMap = null;
						docURIs = null;
						alldocs = null;
						originalDocMetadata = null;
						
						concatenatedDocEncoding = "unknown";
						startNewDoc = true;
					}
				}
				
				// The first eligible document opens a batch: it is cloned into the carrier, whose
				// URI is the first entry of docURIs.
				if (startNewDoc) {
					//if this is the first doc i'm trying to concatenate, then it's the base doc that will contain all subsequent docs' fields appended to its own
					docURIs = new ArrayList<String>();
					alldocs = new ArrayList<StreamedDocument>();
					originalDocMetadata = new ArrayList<Metadata>();
					concatenatedDocsMap = new ArrayList<ConcatenatedDocumentMapEntry>();
					docToBeUpdated = new ArrayList<TeeStreamDocument>();
					docToBeUpdated.add(currentDocument);
					numDocs = 0;
					mapFieldNumber = 0;
					bytesConcatenated = 0;
					startNewDoc = false;
					// Initial capacity only; the byte buffer grows as needed.
					utf16stream =  new UTF16InputStream(CFG.Preloaded.System.indexingChunkSize);	
					concatenatedDocEncoding = currentDocEncoding;
					concatenatedDoc = currentDocument.clone();
					// The carrier is relabelled UTF-16 because its content is the converted
					// buffer; the first document's charset is kept under OriginalKnownCharset.
					concatenatedDoc.setEncoding("UTF-16");
					concatenatedDoc.getMetadata().getMetadataPart(Metadata.Type.CrawlerFields).set("KnownCharset", "UTF-16");
					concatenatedDoc.getMetadata().getMetadataPart(Metadata.Type.CrawlerFields).set("OriginalKnownCharset", currentDocEncoding);
					try {
						utf16stream.addInputStream(currentDocument.getInputStream(), currentDocEncoding);
						// Two newlines follow the body when indexing metadata will be appended,
						// keeping metadata text apart from body text.
						if (currentDocument.getMetadata().getMetadataPart(Metadata.Type.IndexingMetadata).size() > 0) {
							utf16stream.addString("\n\n");
						}
						fieldEndPosition = utf16stream.getCharacterLength();
					} catch (IOException e) {
						e.printStackTrace();
					}
					fieldStartPosition = 0;
					// For example, a 10-character first document with metadata ends at 12 after
					// the separator, giving the entry (uri, "_plain", 0, 12).
					concatenatedDocsMap.add(new ConcatenatedDocumentMapEntry(currentDocument.getUri(), "_plain" , fieldStartPosition, fieldEndPosition));
					bytesConcatenated = fieldEndPosition;
					mapFieldNumber++; 
					numDocs++;
					docURIs.add(concatenatedDoc.getUri());
					alldocs.add(currentDocument);
					originalDocMetadata.add(currentDocument.getMetadata());
				}else {
					docURIs.add(currentDocument.getUri());
					alldocs.add(currentDocument);
					originalDocMetadata.add(currentDocument.getMetadata());
					
					docToBeUpdated.add(currentDocument);
					// Later documents start one past the previous end and are preceded by two
					// newlines; e.g. after an end of 12, the start is 13, and "\n\n" plus a
					// 5-character body gives an end of 19.
					fieldStartPosition = bytesConcatenated + 1;
					try {
						utf16stream.addString("\n\n");
						utf16stream.addInputStream(currentDocument.getInputStream(), currentDocEncoding);
						if (currentDocument.getMetadata().getMetadataPart(Metadata.Type.IndexingMetadata).size() > 0) {
							utf16stream.addString("\n\n");
						}
						fieldEndPosition = utf16stream.getCharacterLength();
					} catch (IOException e) {
						e.printStackTrace();
					}
					concatenatedDocsMap.add(new ConcatenatedDocumentMapEntry(currentDocument.getUri(), "_plain" , fieldStartPosition, fieldEndPosition));
					GlobalSystem.getSingleInstance().getDocumentQueue().documentProcessStartTimeCount(collId, currentDocument);
					bytesConcatenated = fieldEndPosition;
					mapFieldNumber++; 
					numDocs++;
				}
				
				//Now the current Document has been added to the concatenated doc. Next I also add all its indexing metadata fields
				Metadata metadata = currentDocument.getMetadata();
				
				// Each indexing metadata value is appended as its own mapped field named by its
				// key, so its text can be assigned back to that field of that URI.
				MetadataPart metadataPart = metadata.getMetadataPart(Metadata.Type.IndexingMetadata);
				List entries = metadataPart.entries();

				if (entries != null && entries.size() > 0) {
					for (Iterator<Map.Entry<String, String>> it = entries.iterator(); it.hasNext();) {
						Map.Entry<String, String> entry = it.next();
						try {
							// The value is encoded to UTF-16 here and decoded again by
							// addInputStream with the same charset, which also strips the byte
							// order mark.
							InputStream fieldAsStream = new ByteArrayInputStream(entry.getValue().getBytes("UTF-16"));
							// Each value is preceded by a space; e.g. after an end of 19, value
							// "abc" starts at 20 and " abc" ends at 23.
							fieldStartPosition = bytesConcatenated + 1;
							try {
								utf16stream.addString(" ");                                 
								utf16stream.addInputStream(fieldAsStream ,"UTF-16");  
								fieldEndPosition = utf16stream.getCharacterLength();
							} catch (IOException e) {
								e.printStackTrace();
							}
							concatenatedDocsMap.add(new ConcatenatedDocumentMapEntry(currentDocument.getUri(), entry.getKey(), fieldStartPosition, fieldEndPosition));
							GlobalSystem.getSingleInstance().getDocumentQueue().documentProcessStartTimeCount(collId, currentDocument);
							bytesConcatenated = fieldEndPosition;
							mapFieldNumber++;
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}
		} //processing each individual document:

		//finally, process remaining concatenated doc, if any
		if (s_logger.isLoggable(Level.FINER))
		{
		   printConcatenatedDocsMap(concatenatedDocsMap);
    	   s_logger.finer("DocumentPreparer.ProcessDocuments() - number documents concatenated: "+numDocs);
		}
		// Sends the last open batch, if any, after the loop ends.
		if (concatenatedDoc != null) {
			utf16stream.flushInputStream();
			concatenatedDoc.setMarkableDocumentContent(utf16stream);
			processUpsert(concatenatedDoc,docURIs, originalDocMetadata ,concatenatedDocsMap,alldocs);
			// Only the members of this last batch are stepped to postPreprocessing here.
			if(docToBeUpdated != null){
				for(int i=0;i<docToBeUpdated.size();i++){
					docToBeUpdated.get(i).updateProcessingStage(ProcessingStage.postPreprocessing);
				}
			}
		}
	}
	
	/**
	 * Logs one line per map entry with its URI, field name and start and end positions, only at
	 * FINER and only when the map has entries.
	 */
	private void printConcatenatedDocsMap(ArrayList<ConcatenatedDocumentMapEntry> concatenatedDocsMap)
	{
       if (s_logger.isLoggable(Level.FINER))
	    {
    	   if (concatenatedDocsMap.size() > 0) {

			ConcatenatedDocumentMapEntry map_entry;
    	    String s = "Done concatenating document - concatenatedDocsMap contains the following entries:";
    	    s+="\n";
			for (int i = 0; i < concatenatedDocsMap.size(); i++) {
				map_entry = concatenatedDocsMap.get(i);
				s+= "ID: " + i + " uri: " + map_entry.getUri() + 
					" FieldName: " + map_entry.getFieldName() + 
				    " Start: " + map_entry.getStartPosition() + " End: " + map_entry.getEndPosition()+"\n";
	      }
			s_logger.finer(s);	
		}
    	
	    }
	}

    /**
     * Reads the stream as UTF-8 lines joined without separators, then resets the stream; any
     * exception is swallowed and the text read so far is returned.
     */
    private String inputStreamToString(InputStream is)
    {
       	String ret = "";
    	BufferedReader br = null;

    	try{
    		br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
    	}catch(UnsupportedEncodingException e){
    		;
    	}

    	try{
    		String line;
    		while ((line = br.readLine()) != null) 
    			ret+=line;
    		
    		br.close();
    		is.reset();
    	}catch(Exception e){
    		;
    	}
    	
    	return ret;
    }

    /**
     * Returns the defined field names present in the metadata joined with "; " in map iteration
     * order, e.g. two matching names a and b give "a; b"; an empty string means none matched.
     */
    private String getReservedMetaDataFieldNames(Metadata md)
    {
    	String ret = "";
    	
    	Iterator<Map.Entry<String, FieldDefinition>> entries = FieldDefinitions.getFieldDefinitions().entrySet().iterator() ;
    	while ( entries.hasNext())
    	{
    		Map.Entry<String, FieldDefinition> e = entries.next();
    		if (md.contains(e.getKey()))
    		{
    			if (!ret.equalsIgnoreCase("")) ret+= "; ";
    			ret+=e.getKey();
    		}
    	}
    	
    	return ret;
    }
    
    private boolean isTextPlainDoc(TeeStreamDocument doc)
    {
       return (doc.getContentType() == ContentType.PlainText);
    }
    
    /**
     * Matches ignoring case, but two documents that both lack a known language do not match.
     */
    private boolean areDocsSameKnownLangauge(TeeStreamDocument doc1, TeeStreamDocument doc2)
    {
    	String lang1 = documentKnownLanguage(doc1);
    	String lang2 = documentKnownLanguage(doc2);
    	
    	if (lang1.equalsIgnoreCase(lang2) && !lang1.equals("")) return true;

    	return false;
    }

    private boolean areDocsSameLocale(TeeStreamDocument doc1, TeeStreamDocument doc2)
    {
    	Locale l1 = doc1.getLocale();
    	Locale l2 = doc2.getLocale();
    	
    	// A missing locale on either side counts as different.
    	if ((l1 == null) || (l2 == null)) return false;
    	
    	return (l1.equals(l2));
    }

    private String documentKnownLanguage(TeeStreamDocument doc)
    {
    	Metadata md = doc.getMetadata();
    	
    	String ret = "";
    	
    	if (md != null)
    	{
    		// Missing metadata or a missing KnownLanguage value yields an empty string.
    		ret = md.getMetadataPart(Metadata.Type.CrawlerFields).get("KnownLanguage");
    		
    		if (ret == null) ret = "";
    	}
    	
    	return ret;
    }
    
    private boolean isMultiLanguageDocument(TeeStreamDocument doc)
    {
    	Metadata md = doc.getMetadata();

    	// A document with no metadata counts as multi-language and so is never concatenated.
    	boolean ret = true;
    	
    	if (md != null)
    	{
    		String s = md.getMetadataPart(Metadata.Type.CrawlerFields).get("KnownLanguage");
    		
    		if (s == null) ret = false;
    		else
    		{
    			// Languages are separated by semicolons, e.g. "en;fr" splits into 2 and returns
    			// true, while "en" returns false.
    			String[] langs = s.split(";");
    			
    			ret = (langs.length > 1);
    		}
    	}
    	
    	return ret;
    }

	public boolean parseRecursive(String uri, Metadata metadata,
			ExtractedInputStream is, long documentSize,
			PreparedDocument preparedDocument,
			DocumentWriter documentWriter, ParserHandler pHandler, boolean isDocParent,
			List<ProcessedContentMetaData> compressedDocsList, List<IOutputDocMessage> subDocumentMessages) 
	{
		// Starts the container time budget now; nested calls pass this same start time, so a whole
		// archive tree shares one timeout.
		return parseRecursiveWithTimout(uri,
				metadata,
				is,
				documentSize,
				preparedDocument,
				documentWriter,
				pHandler,
				isDocParent,
				compressedDocsList, subDocumentMessages, System.currentTimeMillis());
	}
	
	/**
	 * Parses one document or archive member into documentWriter and returns true only if neither
	 * the chosen parser nor the fallback ended in error; errors and warnings go to
	 * preparedDocument when isDocParent is true, and to subDocumentMessages for nested members.
	 */
	public boolean parseRecursiveWithTimout(String uri, Metadata metadata,
			ExtractedInputStream is, long documentSize,
			PreparedDocument preparedDocument,
			DocumentWriter documentWriter, ParserHandler pHandler, boolean isDocParent,
			List<ProcessedContentMetaData> compressedDocsList, List<IOutputDocMessage> subDocumentMessages, long startTime) 
	{
		// Checked at the start of every nested call; e.g. with a 300000 ms budget, a member
		// reached 301000 ms after the start gets a P0129E warning and returns false without being
		// parsed.
		if (System.currentTimeMillis() - startTime > ContainerFileTimeoutMillis)
		{
			Message msg = new Message ("P0129E.CONTAINER_TIMEOUT",
					InyoUtil.base64ToString(uri, "UTF-8"));
			msg.addArgument(preparedDocument.getUri());
			addMessage(preparedDocument, subDocumentMessages, 
					new ErrorWarningOutputDocMessage(MessageType.WARNING, new ExtendedException(msg)));
			return false;
		}
		// Set on the stream when a previous cursor asked for the stellent parser; it forces that
		// parser instead of normal detection.
		boolean stellentParserNeeded = is.isStellentParserNeeded();
		FileCursor documents = null;
		Parser parser = null;
		String fallBackParserName = null;
		boolean isError = false;
		boolean isTimeoutError = false;
		boolean isFallBackIsError = false;
		Throwable parserException = null;
		boolean isAllSubFilesFailed = true;
		boolean isParserZipParser = false;
		try {
			// check if an error needs to be returned when the construction
			// from multiple temp files fail, int this case recovery is not
			// applicable
			if (is.getInputStream() instanceof ResetFileInputStream) {
				ResetFileInputStream reset = (ResetFileInputStream) is
						.getInputStream();
				if (reset.getException() != null) {
					preparedDocument.setIsReIndexNeeded(false);
					throw reset.getException();
				}
			}

			if(stellentParserNeeded)
			{
				parser = parserRegistry.acquireParser("stellent");
			}
			else{
				parser = parserRegistry.acquire(uri, metadata, is);
			}
			isParserZipParser = parser instanceof ZIPParser;
			try {
				// The empty-content warning needs no bytes, no indexing metadata and the
				// configuration flag; an IOException while checking also produces the warning.
				if (is.available() == 0 && metadata.getMetadataPart(Metadata.Type.IndexingMetadata).isEmpty() && WarnNoIndexableContent) {
					Message msg = new Message("P0027W.EMPTY_CONTENT",InyoUtil.base64ToString(uri, "UTF-8"));
					addMessage(preparedDocument, subDocumentMessages, 
							new ErrorWarningOutputDocMessage(MessageType.WARNING, new ExtendedException(msg)));
				}
			} catch (IOException e) {
				Message msg = new Message("P0027W.EMPTY_CONTENT",InyoUtil.base64ToString(uri, "UTF-8"));
				addMessage(preparedDocument, subDocumentMessages, 
						new ErrorWarningOutputDocMessage(MessageType.WARNING, new ExtendedException(msg)));
			}
			if (parser instanceof XMLParser) {
				((XMLParser) parser).setEnableXMLDateSearch(this.collectionConfiguration.getEnableXMLDateSearch());
				// Size-limit exceptions thrown here reach the outer catch, not the per-type
				// handlers, and since fallBackParserName is not yet set, no fallback is tried.
				if (documentSize > parserRegistry.getMaxXMLTextSize()) {					
					preparedDocument.setIsReIndexNeeded(false);
					throw new TextExceedsLimitException(InyoUtil.base64ToString(uri, "UTF-8"));
				}
			}
			if (parser instanceof OutsideInTSParser || parser instanceof PDFParser) {
				if (documentSize > parserRegistry.getMaxBinaryTextSize()) {					
					preparedDocument.setIsReIndexNeeded(false);
					throw new TextExceedsLimitException(InyoUtil.base64ToString(uri, "UTF-8"));
				}
			}
			
			// record the id of the parser registered for the document's mime type
			String pid = parserRegistry.getParserFromMime(metadata.get("mime.type"));
			metadata.set("knownParser", pid);
			
				// A missing parser becomes a PreparationException, handled by the outer catch as a
				// 404 with no fallback.
				if (parser == null) {
					Message msg = new Message("I0002E.NO_PARSER_FOUND");
					msg.addArgument(InyoUtil.base64ToString(uri, "UTF-8"));
					throw new PreparationException(msg);
				}
				fallBackParserName = parser.getFallBackParserName();
				try {
					// a parent zip document is started explicitly
					if (isDocParent &&  isParserZipParser)
					{
						pHandler.startDocument(uri,metadata);
					}
					// For containers the returned cursor lists the members to recurse into; a
					// cursor may also report that the stellent parser is needed.
					documents = parser.parse(uri, metadata, is, pHandler,isDocParent);
				} catch (TextTruncatedException e) {
					// This is used to overcome parser limitations while
					// limiting output to a certain amount of text - when a
					// limit is exceeded, we don't want to fail the document
					// but instead we want to mark it as partially indexed.
					TextTruncatedException ett = new TextTruncatedException (InyoUtil.base64ToString(preparedDocument.getUri(), "UTF-8") + "(" +InyoUtil.base64ToString(uri, "UTF-8") + ")", parserRegistry.getMaxTextualSize());
					// Truncation is not a failure: the document is marked 206 and parsing goes on,
					// but the cursor stays null, so no members are processed.
					preparedDocument.setStatus(206);
					addMessage(preparedDocument, subDocumentMessages, 
							new ErrorWarningOutputDocMessage(MessageType.WARNING, ett));
				}
				catch (UnsupportedFormatException e) {
					// Status codes by failure: 415 unsupported format, 421 bad encoding, 422 bad
					// format, and 404 for the rest.
					preparedDocument.setStatus(415);
					parserException = e;
					preparedDocument.setIsReIndexNeeded(false);
					isError = true;
					// An unsupported-format message naming iWorks-2013 also suppresses the
					// fallback parser.
					if (e.getFormattedText().contains("iWorks-2013")) fallBackParserName = null; 
				}
				catch (MalformedEncodingException e) {
					preparedDocument.setStatus(421);
					parserException = e;
					preparedDocument.setIsReIndexNeeded(false);
					isError = true;
				}
				catch (MalformedFormatException e) {
					preparedDocument.setStatus(422);
					parserException = e;
					preparedDocument.setIsReIndexNeeded(false);
					isError = true;
				}
				catch (ProtectedOrEncryptedException e) {
					preparedDocument.setStatus(404);
					parserException = e;
					//If a protected object is found then no reindex needed and its a failed doc
					preparedDocument.setIsReIndexNeeded(false);
					isError = true;
				    //disable the fallback parser
					fallBackParserName = null;
				}
				catch(TextExceedsLimitException e){
					preparedDocument.setStatus(404);
					parserException = e;
					//If a text limit is found then no reindex needed and its a failed doc
					preparedDocument.setIsReIndexNeeded(false);	
					isError = true;
					//disable the fallback parser
					fallBackParserName = null;
				}
				catch (CorruptedDocumentException e) {
					preparedDocument.setStatus(404);
					parserException = e;
					preparedDocument.setIsReIndexNeeded(false);
					isError = true;
				}
				catch (IOException e) {
					// Plain IO errors disable the fallback and keep re-indexing allowed, unlike
					// the format failures above.
					preparedDocument.setStatus(404);
					parserException = e;
					isError = true;
					//disable the fallback parser
					fallBackParserName = null;
				}
				catch (ParserIOException e) {
					preparedDocument.setStatus(404);
					parserException = e;
					isError = true;
					//out of temp disk space: report it as a task error
					if (e.getCause() != null && e.getCause() instanceof OutOfTempDiskSpaceException) {
						OutOfTempDiskSpaceException outOfTempDiskSpaceException =(OutOfTempDiskSpaceException) e.getCause();
						GlobalSystem.getSingleInstance().setTaskError(this.collId, outOfTempDiskSpaceException.getExtendedMessage(), outOfTempDiskSpaceException);
					}
				}
				catch(ParserException e){
					preparedDocument.setStatus(404);
					parserException = e;
					isError = true;
					//If transformer service client is incompatible with the transformer service server
					if (e.getExtendedMessage().getKey().equals("P9021E.TRANSFORMATION_SERVICE_NEWER_VERSION_ERROR")) {
						GlobalSystem.getSingleInstance().setTaskError(this.collId, Integer.valueOf(preparedDocument.getBatchId()), e.getExtendedMessage(), e);
					}
					
					Throwable cause = null;
					try {
						// A missing cause throws inside this try and leaves cause null.
						cause = e.getCause().getCause();
					} catch (Exception ex) { 
						//if fails, then cause remains null
					}
					// A worker timeout two causes down sets isTimeoutError, which later blocks the
					// fallback retry.
					if (cause != null && cause instanceof WorkerTimeoutException) {
						isTimeoutError = true;
					}
				}
				catch (OutOfMemoryError e) {
					OOMEShutDown.shutDown(e);
				}catch (Throwable e) {
					preparedDocument.setStatus(404);
					parserException = e;
					isError = true;
				} finally {
					// The parser is released as soon as parsing ends and set to null, so the later
					// cleanup in the outer finally skips it.
					if (parser != null) {
						parser.clean();
						parserRegistry.release(parser);
						parser = null;
					}
				}
				if (isDocParent && isParserZipParser)
				{
					// An empty archive gets a warning instead of failing
					if (!isError && (documents == null || documents.isEmptyArchive()))
			    	{
			    		isAllSubFilesFailed = false;
			    		if (!(parserException instanceof UnsupportedFormatException))
			    		{	
			    			Message msg = new Message("P0027W.EMPTY_CONTENT",InyoUtil.base64ToString(uri, "UTF-8"));
					  addMessage(preparedDocument, subDocumentMessages, 
								new ErrorWarningOutputDocMessage(MessageType.WARNING, new ExtendedException(msg)));
						}
			    	}
				}
				
				boolean isFirstTime = true;
				// When the cursor asks for the stellent parser, the same stream is reset and
				// parsed again as a non-parent with that parser forced.
				if (documents != null && documents.isStellentParserNeeded()) {
					is.reset();
					is.setStellentParserNeeded(true);
					if (parseRecursiveWithTimout(uri,
							metadata,
							is,
							documentSize,
							preparedDocument,
							documentWriter,
							pHandler,
							false,
							compressedDocsList, subDocumentMessages, startTime))
					{
						isAllSubFilesFailed = false;
					}
				} else if (documents != null) {
					while (documents.hasMoreElements()) {
						ExtractedDocument doc = documents
								.next();
						// Text length before this member; the ProcessedContentMetaData entry
						// records the offset and length of the text the member added.
						int entryOffset = documentWriter
								.getDocumentTextBuffer().length();
						LinkedList<IOutputDocMessage> subDocMessages = new LinkedList<IOutputDocMessage>();
						// A member that would push the text past the maximum is skipped with a
						// P0014E warning and a zero-length entry.
						if (!doc.isDirectory() && isZipMaxTextSize(entryOffset, doc)) {
							Message msg = new Message("P0014E.TEXT_ARCHIVE_TOO_LARGE");
							msg.addArgument(doc.getParentName());
							msg.addArgument(doc.getLogicalFullDocumentName());
							addMessage(preparedDocument, subDocumentMessages, 
									new ErrorWarningOutputDocMessage(MessageType.WARNING, new ParserException(msg)));
							if ( compressedDocsList != null )
							{
								ProcessedContentMetaData newContentMetaData = new ProcessedContentMetaData();
								newContentMetaData.setName(doc.getFullDocumentName());
								newContentMetaData.setLength(0);
								newContentMetaData.setOffSet(0);
								newContentMetaData.setMessages(subDocMessages);
								compressedDocsList.add(newContentMetaData);
							}						
							continue;
						}
						// Members start with unknown content types so the registry must detect
						// their format afresh.
						Metadata meta = new Metadata();
						meta.set("KnownContentType", "unknown");
						meta.set("ContentType", "unknown");
						meta.set("mime.type", "unknown");

						// Set extension only
						String docName = doc.getDocumentName();
						// The extension keeps its dot, e.g. "report.txt" gives ".txt"; a name
						// whose only dot is the first character, such as ".profile", gets none.
						int extBegin = docName.lastIndexOf(".");
						String extension = null;
						if (extBegin > 0) {
							extension = docName.substring(extBegin);
							meta.set("extension", extension);
						}

						// Directories are skipped unless the cursor marked them for the stellent
						// parser.
						if (doc.isDirectory() && !doc.isStellentParserNeeded()) {
							if (s_logger.isLoggable(Level.FINER))
							{
							   s_logger.finer("Extracting directory: "+doc.getDocumentName());
							}
							continue;
						} else {
							// Every member after the first is preceded by a two-newline segment so
							// member texts do not run together.
							if (isFirstTime) {
								isFirstTime = false;
							}else{
								String spaces = "\n\n";
								pHandler.addSegment(Segment.newSegment(null,spaces.toCharArray(), 0, spaces.length(), 0));
							}
							if (s_logger.isLoggable(Level.FINER))
							{
							    s_logger.finer("Extracting file: " + doc.getLogicalFullDocumentName());
							}
							ExtractedInputStream eIs = null;
							try {
								eIs = new ExtractedInputStream(doc);
							}
							catch (CorruptedDocumentException e) {
								parserException = e;
								isError = true;
								//disable the fallback parser
								fallBackParserName = null;
								break;
							}
							catch (ParserException e) {
								//If the exception was a RarException, we want to fail the recursion since the file is not identifiable
								//All other exceptions, continue recursion, hoping for an identifiable file
								if (e.getCause() instanceof RarException) {
									parserException = e;
									isError = true;
									//disable the fallback parser
									fallBackParserName = null;
									break;
								}
								else { 
									addMessage(preparedDocument, subDocumentMessages, 
											new ErrorWarningOutputDocMessage(MessageType.WARNING, e));
									if ( compressedDocsList != null )
									{
										ProcessedContentMetaData newContentMetaData = new ProcessedContentMetaData();
										newContentMetaData.setName(doc.getFullDocumentName());
										newContentMetaData.setLength(documentWriter.getDocumentTextBuffer().length() - entryOffset);
										newContentMetaData.setOffSet(entryOffset);
										newContentMetaData.setMessages(subDocMessages);
										compressedDocsList.add(newContentMetaData);
									}	
									continue;
								}
							}
							try {
								// Brackets the member's text so a failing member can be rolled
								// back without losing earlier members.
								documentWriter.startSubDocument();
								// Member messages go into subDocMessages and then into the
								// compressedDocsList entry; one successful member is enough to
								// clear isAllSubFilesFailed.
								if (parseRecursiveWithTimout(doc.getLogicalFullDocumentName(),
										meta,
										eIs,
										doc.getDocumentSize(),
										preparedDocument,
										documentWriter, pHandler, false,compressedDocsList, 
										subDocMessages, startTime)) {
									isAllSubFilesFailed = false;
								}
								documentWriter.endSubDocument();

								if ( compressedDocsList != null )
								{
									ProcessedContentMetaData newContentMetaData = new ProcessedContentMetaData();
									newContentMetaData.setName(doc.getFullDocumentName());
									newContentMetaData.setLength(documentWriter.getDocumentTextBuffer().length() - entryOffset);
									newContentMetaData.setOffSet(entryOffset);
									newContentMetaData.setMessages(subDocMessages);
									compressedDocsList.add(newContentMetaData);
								}
							} 
							finally
							{
								// The member stream is closed here; stellent members backed by a
								// ResetFileInputStream also have that stream disposed.
								eIs.close();
								if (doc.isStellentParserNeeded()) {
									if (eIs.getInputStream() instanceof ResetFileInputStream) {
										((ResetFileInputStream) eIs
												.getInputStream()).dispose();
									}
								}
							}
						}
					}
					if (isDocParent && isParserZipParser) {
						pHandler.endDocument();
					}
				}
			} catch (OutOfMemoryError e) {
				OOMEShutDown.shutDown(e);
			}catch (Throwable e) {
				preparedDocument.setStatus(404);
				parserException = e;
				isError = true;
			}finally {
				// After the members are processed, a top-level archive is checked as a whole to
				// decide whether it failed.
				if ( isDocParent && isParserZipParser && documents != null )
				{
					Message msg= null;
					//Invalid archives inside a RAR file cause the following exception, so we treat it as a special case
			   if (isAllSubFilesFailed && parserException != null && parserException.getCause() != null 
		    		   && parserException.getCause() instanceof RarException 
		    		   && parserException.getCause().getCause() != null
		    		   && parserException.getCause().getCause() instanceof ArrayIndexOutOfBoundsException)
			   {
				   Message tmpMsg = new Message("P0049E.PARSED_ALL_FILES_IN_ARCHIVE_FILE_FAILED_FORMAT");
				   tmpMsg.addArgument(InyoUtil.base64ToString(uri, "UTF-8"));
				   parserException = new ParserException(tmpMsg,parserException);
				   isError = true;
					//disable the fallback parser
				   fallBackParserName = null;
			   }	
			   else if (isAllSubFilesFailed && !isError)
					{
						// Look for a container timeout among the sub document messages
						search:
						for (int k = 0; k < compressedDocsList.size(); k++)
						{
							for (int i = 0; i < compressedDocsList.get(k).getMessages().size(); i++)
							{
								IOutputDocMessage sub = compressedDocsList.get(k).getMessages().get(i);
								ArrayList<Message> msgs = sub.getChainedMessages();
								for (int j = 0; j < msgs.size(); j++)
								{
									if (msgs.get(j).getDisplayKey().equals("IQQP0129E"))
									{
										msg = new Message("P0130E.PARSED_ALL_FILES_IN_ARCHIVE_FILE_FAILED_TIMEOUT");
										msg.addArgument(InyoUtil.base64ToString(uri, "UTF-8"));
										msg.addArgument(msgs.get(j).getFormattedText());
										isError = true;
										//disable the fallback parser
										fallBackParserName = null;
										break search;
									}
								}
							}
						}
						// Every member failed but no container timeout was found among their
						// messages, so the general P0031E message is used.
						if (!isError)
						{
							msg = new Message("P0031E.PARSED_ALL_FILES_IN_ARCHIVE_FILE_FAILED");
							msg.addArgument(InyoUtil.base64ToString(uri, "UTF-8"));
							isError = true;
							//disable the fallback parser
							fallBackParserName = null;
						}
					}
					// An existing parser exception takes priority over the archive summary
					// message, which is then only logged as a warning.
					if (isError)
					{
				  	  preparedDocument.setStatus(404);

						//Original parser exception retained, error message of ZIP parser ignored and warning added.
						if (msg != null)
						{
							if (parserException == null) parserException = new ParserException(msg);
							else 
					   s_logger.warning("Two ParserExceptions in parseRecursive, original ParserException="+ExtendedException.getFormattedText(parserException)+", ZIP parsing error message="+msg.getFormattedTextWithDisplayKey()+", keeping original ParserException");
						}
						else
						{
							if (parserException == null)
							{
					   s_logger.warning("In parseRecursive, isError=true but ParserException=null and msg=null, creating a null ParserException");
								parserException = new ParserException(msg); //This sets the msg to null;
							}
						}
					}
				}
				if (documents != null)
				{
					try {
						documents.close();
					} catch (OutOfMemoryError e) {
						OOMEShutDown.shutDown(e);
					}catch (Throwable e) {
						if (s_logger.isLoggable(Level.FINE)) {
							s_logger.log(Level.FINE, "Failed to close document: " + ExtendedException.getFormattedText(e));
						}
					}	
				}			
				// Only the top-level call closes its stream; member streams are closed by the
				// caller's finally block.
				if (is != null && isDocParent) {
					try {
						is.close();
					} catch (OutOfMemoryError e) {
						OOMEShutDown.shutDown(e);
					}catch (Throwable e) {
						if (s_logger.isLoggable(Level.FINE)) {
							s_logger.log(Level.FINE, "Failed to close the stream: " + ExtendedException.getFormattedText(e));
						}
					}
				}
				if (parser != null) {
					try {
						parser.clean();
					} catch (ParserException e) {
						s_logger.log(Level.WARNING, "Failed to clean parser: " + parser.getName() + ExtendedException.getFormattedText(e));
					}
					parserRegistry.release(parser);
					parser = null;
				}
				if (isError) {
					// The fallback is tried only when the error left a fallback name in place and
					// was not a worker timeout.
					if (fallBackParserName != null && !isTimeoutError) {
						if (s_logger.isLoggable(Level.FINE)) {
							Message msg = new Message("G0002I.TRACE_MESSAGE");
							msg
									.addArgument("uri="
											+ InyoUtil.base64ToString(uri, "UTF-8") + " " + metadata.toString()
											+ " suggested parser failed try fallback parser ["
											+ fallBackParserName + "]");
							s_logger.log(Level.FINE, msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
						}
						// Reset input stream to original position and retry
						// with the fallback parser
						try {
							is.reset();
						} catch (OutOfMemoryError e) {
							OOMEShutDown.shutDown(e);
						} catch (Throwable e) {
							if (s_logger.isLoggable(Level.FINE)) {
								s_logger.log(Level.FINE, "Failed to reset the stream: " + ExtendedException.getFormattedText(e));
							}
						}
						// A top-level retry discards all text written so far; a member retry rolls
						// back only that member's text and opens it again.
						if (isDocParent) {
							documentWriter.resetDocument();
						} else {
							documentWriter.rollBackSubDocument();
							documentWriter.startSubDocument();
						}
						Throwable fallbackParserParserException = null;
						try {
							Parser fallbackParser = parserRegistry.acquireFallBackParser(uri, metadata, is, fallBackParserName);
							if (fallbackParser == null) {
								Message msg = new Message("I0002E.NO_PARSER_FOUND");
								msg.addArgument(InyoUtil.base64ToString(uri, "UTF-8"));
								throw new PreparationException(msg);
							}
							try {
								fallbackParser.parse(uri, metadata, is, pHandler, isDocParent);
							} finally {
								fallbackParser.clean();
								parserRegistry.release(fallbackParser);
							}
							if (s_logger.isLoggable(Level.FINE)) {
								Message msg = new Message("G0002I.TRACE_MESSAGE");
								msg.addArgument("uri=" + InyoUtil.base64ToString(uri, "UTF-8") + " " + metadata.toString()
												+ " fallback parser [" + fallBackParserName
												+ "] succeeded");
								s_logger.log(Level.FINE, msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
							}
							// After a fallback success the original failure stays as a warning
							// next to P0033W, and the status returns to 200.
							isError = false;
							// Add a warning since fallback parser was
							// used and did not throw any exception
							addMessage(preparedDocument, subDocumentMessages, 
									new ErrorWarningOutputDocMessage(MessageType.WARNING, parserException));
							Message fallbackWarning = new Message("P0033W.FALLBACK_PARSER_INVOKED");
							fallbackWarning.addArgument(fallBackParserName);
							fallbackWarning.addArgument(InyoUtil.base64ToString(uri, "UTF-8"));
							addMessage(preparedDocument, subDocumentMessages, 
									new ErrorWarningOutputDocMessage(MessageType.WARNING, new ExtendedException(fallbackWarning)));
							preparedDocument.setStatus(200);
						} catch (TextTruncatedException e) {
							// This is used to overcome parser limitations while
							// limiting output to a certain amount of text - when a
							// limit is exceeded, we don't want to fail the document
							// but instead we want to mark it as partially indexed.
							TextTruncatedException ett = new TextTruncatedException (InyoUtil.base64ToString(uri, "UTF-8"), parserRegistry.getMaxTextualSize());
							// Truncation under the fallback sets 206 but leaves isError true, so
							// the call still returns false and only the truncation warning is
							// added.
							preparedDocument.setStatus(206);
							addMessage(preparedDocument, subDocumentMessages, 
									new ErrorWarningOutputDocMessage(MessageType.WARNING, ett));
							preparedDocument.setIsReIndexNeeded(false);
						}
						catch (UnsupportedFormatException e) {
							preparedDocument.setStatus(415);
							fallbackParserParserException = e;
							preparedDocument.setIsReIndexNeeded(false);
							isFallBackIsError = true;
						}
						catch (MalformedEncodingException e) {
							preparedDocument.setStatus(421);
							fallbackParserParserException = e;
							preparedDocument.setIsReIndexNeeded(false);
							isFallBackIsError = true;
						}
						catch (MalformedFormatException e) {
							preparedDocument.setStatus(422);
							fallbackParserParserException = e;
							preparedDocument.setIsReIndexNeeded(false);
							isFallBackIsError = true;
						}
						catch (CorruptedDocumentException e) {
							preparedDocument.setStatus(404);
							fallbackParserParserException = e;
							isFallBackIsError = true;
							preparedDocument.setIsReIndexNeeded(false);
						}
						catch (ParserIOException e)
						{
							preparedDocument.setStatus(404);
							fallbackParserParserException = e;
							isFallBackIsError = true;
						}
						catch (ParserException e) {
							preparedDocument.setStatus(404);
							fallbackParserParserException = e;
							isFallBackIsError = true;
						}catch (OutOfMemoryError e) {
							OOMEShutDown.shutDown(e);
						} catch (Throwable e) {
							preparedDocument.setStatus(404);
							fallbackParserParserException = e;
							isFallBackIsError = true;
						}
						if (isFallBackIsError) {
							Message msg = new Message("G0002I.TRACE_MESSAGE");
							msg
									.addArgument("uri="
											+ InyoUtil.base64ToString(uri, "UTF-8")
											+ " "
											+ metadata.toString()
											+ " fallback parser ["
											+ fallBackParserName
											+ "] failed");
							s_logger.log(Level.INFO, msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
							// Report the document failure
							if (isDocParent) {
								addMessage(preparedDocument, subDocumentMessages, 
										new ErrorWarningOutputDocMessage(MessageType.ERROR, parserException));
							} else {
								addMessage(preparedDocument, subDocumentMessages, 
										new ErrorWarningOutputDocMessage(MessageType.WARNING, parserException));
								addMessage(preparedDocument, subDocumentMessages, 
										new ErrorWarningOutputDocMessage(MessageType.WARNING, fallbackParserParserException));
								
								documentWriter.rollBackSubDocument();
								documentWriter.startSubDocument();
							}
						}
					} else {
						// Without a fallback, the original exception is reported as an error for
						// the top level and as a warning for a member; nothing is added if no
						// exception was recorded.
						if (parserException != null) {
							if (isDocParent) {
								addMessage(preparedDocument, subDocumentMessages, 
										new ErrorWarningOutputDocMessage(MessageType.ERROR, parserException));
							} else {
								addMessage(preparedDocument, subDocumentMessages, 
										new ErrorWarningOutputDocMessage(MessageType.WARNING, parserException));
							}
						}
					}
				}
			}
			
		// Language checks run after parsing whatever its outcome; a code counts as supported when
		// the configured string contains the code followed by "=".
		List<String> knownLanguages = metadata.getLanguagesList();
		String supportedLanguages = CFG.Preloaded.System.supportedLanguages;

		if ((knownLanguages != null) && (knownLanguages.size() > 0)) {
			for (String knownLanguage : knownLanguages) {
				if ((knownLanguage != null) && !supportedLanguages.contains(knownLanguage + "=") && !unknownLanguages.contains(knownLanguage.toLowerCase() + "_" + preparedDocument.getBatchId())) {
					// The check is repeated inside the lock so two threads cannot both add the
					// same key and warn twice.
					synchronized (unknownLanguages) {
						if (!unknownLanguages.contains(knownLanguage.toLowerCase() + "_" + preparedDocument.getBatchId())) {
							unknownLanguages.add(knownLanguage.toLowerCase() + "_" + preparedDocument.getBatchId());
							boolean reportError = true;
							// A regional code such as pt_BR is not reported when "pt=" is
							// supported, but its key is still recorded.
							if (knownLanguage.length() > 2 && knownLanguage.charAt(2) == '_' && supportedLanguages.contains(knownLanguage.substring(0,2) + "=")) {
								reportError = false;
							}
							
							if (reportError) {
								UnsupportedLanguageException ex = new UnsupportedLanguageException(knownLanguage, "knownLanguage");
								addMessage(preparedDocument, subDocumentMessages, new ErrorWarningOutputDocMessage(MessageType.WARNING, ex));
							}
						}
					}
				}
			}
		}
		
		// The Language metadata value is checked the same way and shares the same once-per-batch
		// keys.
		String defaultLanguage = metadata.get("Language");
		if ((defaultLanguage != null) && !supportedLanguages.contains(defaultLanguage + "=") && !unknownLanguages.contains(defaultLanguage.toLowerCase() + "_" + preparedDocument.getBatchId())) {
			synchronized (unknownLanguages) {
				if (!unknownLanguages.contains(defaultLanguage.toLowerCase() + "_" + preparedDocument.getBatchId())) {
					unknownLanguages.add(defaultLanguage.toLowerCase() + "_" + preparedDocument.getBatchId());
					boolean reportError = true;
					if (defaultLanguage.length() > 2 && defaultLanguage.charAt(2) == '_' && supportedLanguages.contains(defaultLanguage.substring(0,2) + "=")) {
						reportError = false;
					}
					
					if (reportError) {
						UnsupportedLanguageException ex = new UnsupportedLanguageException(defaultLanguage, "defaultLanguage");
						addMessage(preparedDocument, subDocumentMessages, new ErrorWarningOutputDocMessage(MessageType.WARNING, ex));
					}
				}
			}
		}
			
		// Success means neither the chosen parser nor the fallback ended in error.
		if (!isFallBackIsError && !isError)
		{
			return true;
		}
	    return false;
	}

	private void addMessage(PreparedDocument preparedDocument, List<IOutputDocMessage> subDocumentMessages, IOutputDocMessage message) {
		// A null list means the caller is the top-level document, so the message goes straight
		// onto it.
		if (null == subDocumentMessages) {
			preparedDocument.addMessage(message);
		} else {
			subDocumentMessages.add(message);
		}
	}

	private boolean isZipMaxTextSize(long entryOffset, ExtractedDocument doc) {
		long docSize;
		// Caps the member size at the maximum before adding; e.g. with a maximum of 1000, an
		// offset of 800 and a 300-byte member give 1100 and the member is skipped.
		if (doc.getDocumentSize() > parserRegistry.getMaxTextualSize()) {
			docSize = parserRegistry.getMaxTextualSize();
		} else {
			docSize = doc.getDocumentSize();
		}
		return entryOffset + docSize > parserRegistry.getMaxTextualSize();
	}
	
	/**
	 * Returns the available byte count of a TeeStreamDocument whose content type is known and
	 * neither binary nor unknown, and 0 otherwise.
	 */
	private int getIndexableInputSize(StreamedDocument sdoc, Metadata metadata) {
		int size = 0;
		String usedContentType = null;
		String contentType = metadata.get("ContentType");
		String knownContentType = metadata.get("KnownContentType");
		
		// A non-blank KnownContentType wins; otherwise ContentType is used, and may be null.
		if(knownContentType!=null && !knownContentType.trim().equals("")){
			usedContentType = knownContentType;
		}
		if(usedContentType == null || ( usedContentType.equals("")&& contentType!= null )){
			usedContentType = contentType;
		}
		if( usedContentType!=null && 
			!usedContentType.equals(ContentTypes.getContentTypeasString(ContentType.BINARY)) &&
			!usedContentType.equals(ContentTypes.getContentTypeasString(ContentType.UNKNOWN)) &&
			sdoc instanceof TeeStreamDocument )
		{
			size = ((TeeStreamDocument)sdoc).available();
		}	
		return size;
	}

	/**
	 * Builds UTF-16 big-endian bytes from pieces in a write phase; the first read-side call takes
	 * a snapshot of all bytes written so far, and the stream serves reads from that snapshot.
	 */
	class UTF16InputStream extends InputStream {

		ByteArrayOutputStream out;
		ByteArrayInputStream in;

		UTF16InputStream(int size) {
			out = new ByteArrayOutputStream(size);
			in = null;
		}

		//returns the length of the utf16 stream
		protected int addInputStream(InputStream is, String encoding) throws IOException {
			// Once the snapshot exists, appending a stream is rejected.
			if (in != null)
				throw new IOException("Do not call addInputStream after invoking any of the InputStream methods like read, available, etc.");

			// An empty source adds nothing and returns the current byte count.
			if (is.available() == 0) {
				return out.size();
			}

			// Read "is"
			byte[] buf = new byte[is.available()];
			int off = 0;
			int available;
			// Reads until the source reports nothing available, growing the buffer when more is
			// reported than it holds.
			while ((available = is.available()) > 0) {
				if (buf.length < available) {
					byte[] tmpBuf = new byte[available];
					System.arraycopy(buf, 0, tmpBuf, 0, off);
					buf = tmpBuf;
				}
				int len = is.read(buf, off, available);
				off += len;
			}

			// Convert to UTF-16
			String str = new String(buf, 0, off, encoding);

			// Byte array from input string
			byte[] buf16 = str.getBytes("UTF-16");

			// Skip leading byte order marks
			int offset;
			// Java's UTF-16 encoder writes big-endian with a leading FE FF mark, which is skipped
			// so no mark lands inside the buffer; e.g. "ab" encodes to FE FF 00 61 00 62 and 4
			// bytes are written.
			for (offset = 0; buf16[offset] == (byte) 0xfe
					&& buf16[offset + 1] == (byte) 0xff; offset += 2);

			// Append the converted bytes
			out.write(buf16, offset, buf16.length - offset);

			return out.size();
		}

		protected int addString(String str) throws IOException {
			// Byte array from input string
			byte[] buf16 = str.getBytes("UTF-16");

			// Skip leading byte order marks
			int offset;
			// Same mark skipping as addInputStream, so separators and content share one byte
			// order.
			for (offset = 0; buf16[offset] == (byte) 0xfe
					&& buf16[offset + 1] == (byte) 0xff; offset += 2);

			// Append the converted bytes
			out.write(buf16, offset, buf16.length - offset);

			return out.size();
		}

		/**
		 * Returns the length, in characters, of the total stream
		 * @return
		 */
		protected int getCharacterLength() {
			// Two bytes per UTF-16 unit, so a surrogate pair counts as two characters; e.g. 24
			// bytes give 12.
			return out.size() / 2;
		}

		private void flushInputStream() {
			// Takes the snapshot once; later calls keep the first snapshot.
			if (in == null) {
				in = new ByteArrayInputStream(out.toByteArray());
			}
		}
		
		/* (non-Javadoc)
		 * @see java.io.InputStream#read(byte[], int, int)
		 */
		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			flushInputStream();
			return in.read(b, off, len);
		}

		/* (non-Javadoc)
		 * @see java.io.InputStream#read()
		 */
		@Override
		public int read() throws IOException {
			byte[] buff = new byte[1];
			int ret = read(buff, 0, 1);
			if (ret == 1)
				return buff[0] & 0xff;
			// End of data is reported with an IOException rather than -1.
			throw new IOException("No bytes read from input stream");
		}

		/* (non-Javadoc)
		 * @see java.io.InputStream#available()
		 */
		@Override
		public int available() throws IOException {
			flushInputStream();
			return in.available();
		}

		/* (non-Javadoc)
		 * @see java.io.InputStream#mark(int)
		 */
		@Override
		public synchronized void mark(int readlimit) {
			flushInputStream();
			in.mark(readlimit);
		}

		/* (non-Javadoc)
		 * @see java.io.InputStream#markSupported()
		 */
		@Override
		public boolean markSupported() {
			flushInputStream();
			return in.markSupported();
		}

	}
	
	/**
	 * Names the batch being prepared and when it started, for getPreperationStatus.
	 */
	class CurrentDocument
	{
		private String documentName;
		private volatile long startTime;
		public CurrentDocument (ArrayList<StreamedDocument> allDocs)
		{
			// A batch of several URIs is listed by name with commas; a single URI is used on its
			// own, and an empty list fails on get(0).
			if (allDocs.size() > 1) {
				int numOfDocs = allDocs.size();
				StringBuilder sb = new StringBuilder("Concatenated document (Concatenating " + numOfDocs + " documents: ");
				for (int i=0; i<numOfDocs; i++)
				{
					sb.append(InyoUtil.base64ToString(allDocs.get(i).getUri()));
					if (i < numOfDocs-1) sb.append(",");
				}
				sb.append(")");
				documentName = sb.toString();
			}  
			else {
				documentName = InyoUtil.base64ToString(allDocs.get(0).getUri());
			}
			startTime = System.currentTimeMillis();
		}
		
		public String getName()
		{
			return documentName;
		}
		
		public long getAgeSec()
		{
			// Whole seconds by integer division, e.g. 2999 ms gives 2.
			return (System.currentTimeMillis() - startTime) / 1000;
		}
		
		@Override
		public String toString()
		{
			return "DocumentPreparer: document="+documentName+", time in preparation="+getAgeSec()+" seconds.";
		}
	}
}
