/*
 * Turns a raw document stream into extracted text for one collection by running it through the
 * injected DocumentPreparer. The preparer parses the document recursively and writes the text into
 * a new DocumentWriter built from the collection's configuration. extractText returns the whole
 * text as one UTF-8 stream and throws on failure. extractExtendedText returns a
 * FilterServiceResult with one ExtractedContent per processed item, plus the converted error and
 * warning messages, and records failures in that result. Both methods update per-thread counters,
 * so clearStatistics must run on the calling thread first: the ThreadLocal has no initial value,
 * and get() returns null until it is set. identifyLanguage borrows a tokenizer from the global
 * language recognizer pool and returns it in a finally block.
 */
package com.ibm.ecmts.constructor.service;

import com.ibm.ecmts.common.ContentTypes;
import com.ibm.ecmts.common.FormattedMessage;
import com.ibm.ecmts.common.IMessage;
import com.ibm.ecmts.common.config.api.AllCollectionProperties;
import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.ecmts.constructor.exceptions.FilterServiceException;
import com.ibm.es.nuvo.GlobalSystem;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.common.Metadata;
import com.ibm.es.nuvo.common.ProcessedContentMetaData;
import com.ibm.es.nuvo.configuration.ConfigurationManager;
import com.ibm.es.nuvo.configuration.ConfigurationManagerException;
import com.ibm.es.nuvo.documentqueue.IOutputDocMessage;
import com.ibm.es.nuvo.documentqueue.PreparedDocument;
import com.ibm.es.nuvo.inyo.util.IndexingPrinterDebug;
import com.ibm.es.nuvo.inyo.util.InyoConstants;
import com.ibm.es.nuvo.inyo.util.InyoStreamUtil;
import com.ibm.es.nuvo.inyo.util.InyoUtil;
import com.ibm.es.nuvo.inyo.util.ResetFileInputStream;
import com.ibm.es.nuvo.logging.DocumentLevelLogger;
import com.ibm.es.nuvo.parser.ExtractedInputStream;
import com.ibm.es.nuvo.parser.ParserException;
import com.ibm.es.nuvo.parser.ParserRegistry;
import com.ibm.es.nuvo.preparation.DocumentPreparer;
import com.ibm.es.nuvo.tokenizer.DocumentWriter;
import com.ibm.es.nuvo.tokenizer.PostTokenizeAnalyzer;
import com.ibm.es.nuvo.tokenizer.Tokenizer;
import com.ibm.es.nuvo.tokenizer.TokenizerException;
import com.ibm.es.nuvo.tokenizer.TokenizerPool;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Filter service implementation to provide text extraction services for Constructor collections.
 *
 */
public class ConstructorFilterService implements IFilterService {

    private static final String s_className = ConstructorFilterService.class.getName();
    private static final Logger s_logger = Logger.getLogger(s_className);
    /**
     * Receives error lines whose message key DocumentLevelLogger.isLoggable accepts; all other log
     * lines go to s_logger.
     */
    private static final Logger s_documentLevelLogger = DocumentLevelLogger.getLogger();
//
// properties ------------------------------------------------------------------------------------
//
    private String collectionId;
    /**
     * The preparer and the registry come from the caller and are reused for every call. The
     * registry also supplies the size limits and wraps each DocumentWriter before parsing.
     */
    private DocumentPreparer dPreparer;
	private ParserRegistry parserRegistry;
	/**
	 * Set at the start of each extraction and reset to null only when a call reaches its end, so
	 * after extractText throws it still names the failed document.
	 */
	private CurrentDocument currDoc;
    private static final int INITIAL_BUFFER_SIZE = 4096;
//
// construction/cleanup --------------------------------------------------------------------------
//
    /**
     * Constructor.
     * @param collectionId The collection id for the collection configuration to use with the
     * service.
     */
    public ConstructorFilterService(String collectionId,
    		ParserRegistry parserRegistry, DocumentPreparer dPreparer){
        super();
        this.collectionId = collectionId;
        this.parserRegistry = parserRegistry;
        this.dPreparer = dPreparer;
    }

    @Override
    public long getMaxExtractedDocumentSize(ContentTypes.ContentType type) {
    	// BINARY and UNKNOWN share the binary limit and XML has its own limit. PlainText and every
    	// other type use the textual limit.
    	switch(type){
    		case BINARY:
    		case UNKNOWN:
    			return parserRegistry.getMaxBinaryTextSize();
    		case XML:
    			return parserRegistry.getMaxXMLTextSize();
    		case PlainText:
    			return parserRegistry.getMaxTextualSize();
    		default:
    			return parserRegistry.getMaxTextualSize();
    	}
    }
//
// IFilterService --------------------------------------------------------------------------------
//
    @Override
    public InputStream extractText(InputStream in, FilterServiceMetaData filterMetadata)
        throws FilterServiceException {
    	// Counted before any work, so a call that later fails still counts as one call.
    	statistics.get().callsCounter++;
		//CFG.Preloaded.System - print the document debug information file name and document type to the indexing trace file
		Boolean indexingTrace = CFG.Preloaded.System.indexingTrace;
		// The trace flag is read from the preloaded system configuration on every call, and a null
		// value means tracing is off.
		boolean printContent = indexingTrace != null?indexingTrace:false;
		long startTime = System.currentTimeMillis();
        String uri = null;
        InputStream filterText = null;
        String contentType = null;
        String encoding = null;
        String mimeType = null;
        String extension = null;
        String fileName = null;
        Locale locale = null;
        if(filterMetadata != null){
            uri = filterMetadata.getProperty(IFilterService.FilterProperty.NAME);
            contentType = filterMetadata.getProperty(IFilterService.FilterProperty.CONTENT_TYPE);
            encoding = filterMetadata.getProperty(IFilterService.FilterProperty.ENCODING);
            mimeType = filterMetadata.getProperty(IFilterService.FilterProperty.MIME_TYPE);
            extension = filterMetadata.getProperty(IFilterService.FilterProperty.EXTENSION);
            fileName = filterMetadata.getProperty(IFilterService.FilterProperty.NAME);
            String localeStr = filterMetadata.getProperty(IFilterService.FilterProperty.LOCALE);
            // The LOCALE property is passed as the single argument of new Locale, and a missing
            // value selects the JVM default. When filterMetadata is null, locale stays null, and
            // that null is what the error path formats with.
            locale = (localeStr == null) ? Locale.getDefault(): new Locale(localeStr);
        }
        // uri and fileName both come from the NAME property, so this step only turns a missing
        // name into the empty string.
        uri = (uri == null)? ((fileName == null)?  "" : fileName) : uri;
		// Records the name and start time that getExtractionStatus reports while parsing runs.
		currDoc = new CurrentDocument(uri);
        DocumentWriter documentWriter = null;
		try {
			TokenizerPool pool = GlobalSystem.getSingleInstance().getTokenizerPool();
			PostTokenizeAnalyzer postAnalyzer = new PostTokenizeAnalyzer();

			// A new writer is built for every call. getCollection throws
			// ConfigurationManagerException for an unknown collection id, and the catch below
			// turns that into a FilterServiceException.
			documentWriter = new DocumentWriter(getCollection(collectionId),
				    collectionId, pool, postAnalyzer, null, 0);
			documentWriter.resetDocument();
			Metadata parserMetadata = new Metadata();

			// set document info
			if(contentType != null && !contentType.equals("")){
				parserMetadata.set("KnownContentType", contentType);
			} else {
				parserMetadata.set("ContentType", ContentTypes.getContentTypeasString(ContentTypes.ContentType.UNKNOWN));
			}
            if(mimeType != null){
            	parserMetadata.set("mime.type", mimeType);
            }
            if(extension != null){
            	parserMetadata.set("extension", extension);
            }
            // A missing encoding is written as the literal "unknown" rather than left out.
            if(encoding != null){
            	parserMetadata.set("KnownCharset", encoding);
            } else {
            	parserMetadata.set("KnownCharset", "unknown");
            }

			// make the input stream markable
			in = InyoStreamUtil.markableInputStreamWrapper(in);

			//CFG.Preloaded.System - print the document debug information file name and document type to the indexing trace file
			if (printContent){
				// The trace is written before parsing, from the same stream that is then handed to
				// the preparer.
				printContent(uri, fileName, contentType, encoding, mimeType, extension, locale, parserMetadata.toString(), in);
			}

			ExtractedInputStream eIs = new ExtractedInputStream(in);
			
			List<ProcessedContentMetaData> processedDocsList = new LinkedList<>();
			
		    // call parse recursive to process the document
			statistics.get().inputFilesSize += (long)in.available();
		    // Text from the document and from any nested items collects in documentWriter. The
		    // processed-item list is passed but not read afterwards in this method.
		    dPreparer.parseRecursive(uri, 
		    						 parserMetadata,
		    						 eIs,
		    						 eIs.available(),
		    						 new PreparedDocument(uri),
		    						 documentWriter, 
		    						 parserRegistry.wrap(documentWriter),
		    						 true,
		    						 processedDocsList,
		    						 null);


			// retrieve generated text
			documentWriter.forceDocumentTextFlush();
			// The flushed text is encoded as UTF-8 into a byte array, so the whole extraction is
			// held in memory until the caller reads the stream.
			filterText = new ByteArrayInputStream(
				documentWriter.getDocumentText().toString().
					getBytes("UTF-8"));
			// Counts characters, not the UTF-8 bytes just produced; for example "é" adds 1 here
			// but encodes to 2 bytes.
			statistics.get().extractedOutputTextSize += (long)documentWriter.getDocumentText().length();
			// reset document and free resources
			documentWriter.resetDocument();
		} catch (Throwable e){
			// Any Throwable, including Errors, is counted, logged and rethrown as a
			// FilterServiceException.
			statistics.get().numberOfErrors++;
			Message msg = new Message("G0327E.CONSTRUCTOR_TEXT_DOCUMENT_FILTER_ERROR");
			msg.addArgument(uri);
			msg.addArgument(e.getMessage());
			FormattedMessage logMessage = new FormattedMessage(msg.getFormattedText(InyoConstants.LOG_LOCALE),
						IMessage.MessageType.ERROR, "UNDEFINED_MESSAGE_CODE", e);
			FormattedMessage message = new FormattedMessage(msg.getFormattedText(locale),
					IMessage.MessageType.ERROR, "UNDEFINED_MESSAGE_CODE", e);
			// The logged copy is formatted in LOG_LOCALE, while the thrown copy uses the caller's
			// locale.
			s_logger.log(Level.SEVERE, logMessage.getFormattedText());
			throw new FilterServiceException(message, e);
		}
		finally{
			// If writer construction failed, in has not been wrapped yet, so the file disposal
			// check runs only once a writer exists.
			if (documentWriter != null){
				documentWriter.resetDocument();
				
				if (in != null) {
					if (in != null) {
						// release ResetFileInputStream resources
						if ((in instanceof ResetFileInputStream) ) {
							// Disposal takes the file that backs the wrapper stream.
							ResetFileInputStream.dispose(((ResetFileInputStream) in).getFile());
						}
					}
				}
			}
		}
		// Reached only on normal return: a thrown call adds no elapsed time and leaves currDoc
		// set.
		long endTime = System.currentTimeMillis();
		long time = endTime - startTime;
		statistics.get().time += time;
		currDoc = null;
        return filterText;
    }

    /**
     * Builds a multi-line trace block of the call's inputs and the stream size. If available()
     * throws, the error is logged and the size line is skipped. IndexingPrinterDebug then saves
     * the stream content, and the saved file name is recorded, or ERROR when it returns null. The
     * finished block goes to the trace through printFileInfo.
     */
    private void printContent(String uri, String fileName, String contentType, String encoding, String mimeType, String extension, Locale locale, String parserMetadata, InputStream in){
		StringBuilder indexingTraceBuffer = new StringBuilder();
		indexingTraceBuffer.append("################ ConstructorFilterService Document ################\n");
		indexingTraceBuffer.append("URI: " +  uri + "\n");
		indexingTraceBuffer.append("fileName: " +  fileName + "\n");
		indexingTraceBuffer.append("contentType: " +  contentType + "\n");
		indexingTraceBuffer.append("encoding: " +  encoding + "\n");
		indexingTraceBuffer.append("mimeType: " +  mimeType + "\n");
		indexingTraceBuffer.append("extension: " +  extension + "\n");
		indexingTraceBuffer.append("locale: " +  locale + "\n");
		indexingTraceBuffer.append("Metadata: " +  parserMetadata + "\n");
		if (in == null) {
			indexingTraceBuffer.append("inputStream: null\n");
		} else {
			try {
				indexingTraceBuffer.append("documentInputStream.length: " + in.available() + "\n");
			} catch (IOException e) {
				s_logger.warning("Error getting input stream size for document: " + uri + ". " + ExtendedException.getFormattedText(e));
			}
			String savedFileName = IndexingPrinterDebug.getSingleInstance().printFileContent(in);
			if (savedFileName != null) {
				indexingTraceBuffer.append("documentSavedOnDisk: " +  savedFileName + "\n");
			}
			else {
				indexingTraceBuffer.append("documentSavedOnDisk: ERROR\n");
			}
		}
		IndexingPrinterDebug.getSingleInstance().printFileInfo(indexingTraceBuffer.toString());
    }
	/**
	 * Prepares and parses the document as extractText does, but keeps the PreparedDocument so its
	 * messages can be read afterwards. The text is returned per processed item in a
	 * FilterServiceResult. Failures inside the try block become messages in the result instead of
	 * exceptions, and contents or messages added before a failure stay in it.
	 */
	@Override
	public FilterServiceResult extractExtendedText(
			InputStream in, FilterServiceMetaData filterMetadata)
			throws FilterServiceException {
		Boolean indexingTrace = CFG.Preloaded.System.indexingTrace;
		boolean printContent = indexingTrace != null?indexingTrace.booleanValue():false;
		statistics.get().callsCounter++;
		long startTime = System.currentTimeMillis();
		FilterServiceResult serviceResult = new FilterServiceResult();
	    String uri = null;
	    String contentType = null;
	    String encoding = null;
	    String mimeType = null;
	    String extension = null;
	    String fileName = null;
	    Locale locale = null;
	    if(filterMetadata != null){
	        uri = filterMetadata.getProperty(IFilterService.FilterProperty.NAME);
	        contentType = filterMetadata.getProperty(IFilterService.FilterProperty.CONTENT_TYPE);
	        encoding = filterMetadata.getProperty(IFilterService.FilterProperty.ENCODING);
	        mimeType = filterMetadata.getProperty(IFilterService.FilterProperty.MIME_TYPE);
	        extension = filterMetadata.getProperty(IFilterService.FilterProperty.EXTENSION);
	        fileName = filterMetadata.getProperty(IFilterService.FilterProperty.NAME);
	        String localeStr = filterMetadata.getProperty(IFilterService.FilterProperty.LOCALE);
	        locale = (localeStr == null) ? Locale.getDefault(): new Locale(localeStr);
	    }
	    uri = (uri == null)? ((fileName == null)?  "" : fileName) : uri;
		currDoc = new CurrentDocument(uri);
	    DocumentWriter documentWriter = null;
		try {
			TokenizerPool pool = GlobalSystem.getSingleInstance().getTokenizerPool();
			PostTokenizeAnalyzer postAnalyzer = new PostTokenizeAnalyzer();

			documentWriter = new DocumentWriter(getCollection(collectionId),
				    collectionId, pool, postAnalyzer, null, 0);
			documentWriter.resetDocument();
			Metadata parserMetadata = new Metadata();

			// set document info
			if(contentType != null && !contentType.equals("")){
				parserMetadata.set("KnownContentType", contentType);
			} else {
				parserMetadata.set("ContentType", ContentTypes.getContentTypeasString(ContentTypes.ContentType.UNKNOWN));
			}
	        if(mimeType != null){
	        	parserMetadata.set("mime.type", mimeType);
	        }
	        if(extension != null){
	        	parserMetadata.set("extension", extension);
	        }
	        if(encoding != null){
	        	parserMetadata.set("KnownCharset", encoding);
	        } else {
	        	parserMetadata.set("KnownCharset", "unknown");
	        }

			// make the input stream markable
			in = InyoStreamUtil.markableInputStreamWrapper(in);

			//CFG.Preloaded.System - print the document debug information file name and document type to the indexing trace file
			if (printContent){
				printContent(uri, fileName, contentType, encoding, mimeType, extension, locale, parserMetadata.toString(), in);
			}
			
			ExtractedInputStream eIs = new ExtractedInputStream(in);
			// Held in a variable because its error and warning messages are read once parsing
			// finishes.
			PreparedDocument preparedDoc = new PreparedDocument(uri);			

			List<ProcessedContentMetaData> processedDocsList = new LinkedList<>();
			
		    // call parse recursive to process the document
			statistics.get().inputFilesSize += (long)in.available();
		    dPreparer.parseRecursive(uri, 
		    						 parserMetadata,
		    						 eIs,
		    						 eIs.available(),
		    						 preparedDoc,
		    						 documentWriter, 
		    						 parserRegistry.wrap(documentWriter), 
		    						 true,
		    						 processedDocsList,
		    						 null);
		    
		    // Read after parseRecursive returns, so problems the preparer recorded without
		    // throwing still reach the result.
		    List<IOutputDocMessage> errorMessage = preparedDoc.getMessagesByType(IMessage.MessageType.ERROR);
		    List<IOutputDocMessage> warningMessage = preparedDoc.getMessagesByType(IMessage.MessageType.WARNING);
		    for(IOutputDocMessage iOutputDocMessage : errorMessage){
		    	statistics.get().numberOfErrors++;
		    	Throwable error = iOutputDocMessage.getMessage();
		    	// An ExtendedException is formatted in the caller's locale with its own display
		    	// key. Any other Throwable is wrapped in the generic filter error message,
		    	// formatted in LOG_LOCALE.
		    	if (error instanceof ExtendedException) {
		    		ExtendedException exError = (ExtendedException) error;
		    		FormattedMessage message = new FormattedMessage(exError.getFormattedText(locale), IMessage.MessageType.ERROR, exError.getExtendedMessage().getDisplayKey(), error);
		    		serviceResult.addMessage(message);
		    		// The log line goes to the document-level logger when that logger accepts the
		    		// message key, otherwise to the class logger.
		    		if (DocumentLevelLogger.isLoggable(iOutputDocMessage.getKey())){
		    			s_documentLevelLogger.log(Level.SEVERE, exError.getFormattedText(true));
		    		}
		    		else {
		    			s_logger.log(Level.SEVERE, exError.getFormattedText(true));
		    		}
		    	}
		    	else {
		    		Message msg = new Message("G0327E.CONSTRUCTOR_TEXT_DOCUMENT_FILTER_ERROR");
		    		msg.addArgument(uri);
		    		msg.addArgument(error.getMessage());
		    		FormattedMessage message = new FormattedMessage(msg.getFormattedText(InyoConstants.LOG_LOCALE), IMessage.MessageType.ERROR, msg.getDisplayKey(), error);
		    		serviceResult.addMessage(message);
		    		if (DocumentLevelLogger.isLoggable(iOutputDocMessage.getKey())){
		    			s_documentLevelLogger.log(Level.SEVERE, message.getFormattedText());
		    		}
		    		else {
		    			s_logger.log(Level.SEVERE, message.getFormattedText());
		    		}
		    	}
		    }
		    // Every warning is counted, but only ExtendedException warnings are added to the
		    // result. Other warnings are logged and then dropped.
		    for(IOutputDocMessage iOutputDocMessage : warningMessage) {
		    	statistics.get().numberOfWarnings++;
		    	Throwable warning = iOutputDocMessage.getMessage();
		    	if (warning instanceof ExtendedException){
		    		ExtendedException exWarning = (ExtendedException) warning;
		    		FormattedMessage message = new FormattedMessage(exWarning.getFormattedText(InyoConstants.LOG_LOCALE), IMessage.MessageType.WARNING, exWarning.getExtendedMessage().getDisplayKey(), exWarning);
		    		serviceResult.addMessage(message);
		    		s_logger.log(Level.WARNING, message.getFormattedText());
		    	}
		    	else {
		    		// Wrapped only to format the log line.
		    		ExtendedException e = new ExtendedException(warning);
		    		s_logger.log(Level.WARNING, e.getFormattedText(true));
		    	}
		    }
			// retrieve generated text
		    StringBuilder text = null;
		    // When the preparer listed processed items, their offsets apply to
		    // getDocumentTextBuffer, which is read without a forced flush. Otherwise the text is
		    // flushed and returned whole.
		    if (processedDocsList.size() > 0){
		    	text = documentWriter.getDocumentTextBuffer();
		    }
		    else {
				documentWriter.forceDocumentTextFlush();
		    	text = documentWriter.getDocumentText();
		    }
		    if (text != null){
		    	if (processedDocsList.size() > 0){
		    		// Each item becomes an ExtractedContent over the same builder, windowed by its
		    		// offset and length narrowed to int. For example, items (0,120) and (120,80)
		    		// give two contents on one builder and add 200 to extractedOutputTextSize. A
		    		// null item name becomes "".
		    		for (ProcessedContentMetaData processedContentMetaData : processedDocsList){
		    			long start = processedContentMetaData.getOffSet();
		    			long length = processedContentMetaData.getLength();
		    			String name = (processedContentMetaData.getName() == null) ? "" : processedContentMetaData.getName();
		    			ExtractedContent exContent = new ExtractedContent(name, text, (int)start, (int)length);
		    			// The item's own messages are localized to the caller's locale and
		    			// attached to its content.
		    			exContent.setMessages(processedContentMetaData.getMessages(locale));
		    			serviceResult.addContent(exContent);
		    			statistics.get().extractedOutputTextSize += length;
		    		}
		    	}
		    	else {
		//			 process text StringBuilder without buffer copy ...
		    		int textLength = text.length();
		    		// The content wraps the writer's builder directly, with no copy, over its full
		    		// length.
		    		ExtractedContent exContent = new ExtractedContent(uri, text, 0, text.length());
		    		serviceResult.addContent(exContent);
					statistics.get().extractedOutputTextSize += (long)textLength;
		    	}
		    }
		} catch (ParserException e){
			statistics.get().numberOfErrors++;
			Message msg = new Message("G0327E.CONSTRUCTOR_TEXT_DOCUMENT_FILTER_ERROR");
			msg.addArgument(uri);
			msg.addArgument(e.getFormattedText());
			msg.setType(IMessage.MessageType.ERROR);

			serviceResult.addMessage(msg);
			s_logger.log(Level.SEVERE, msg.getFormattedText(InyoConstants.LOG_LOCALE));
		} catch (Throwable e){
			statistics.get().numberOfErrors++;
			Message msg = new Message("G0327E.CONSTRUCTOR_TEXT_DOCUMENT_FILTER_ERROR");
			msg.addArgument(uri);
			msg.addArgument(e.getMessage());
			FormattedMessage message = new FormattedMessage(msg.getFormattedText(InyoConstants.LOG_LOCALE),
					IMessage.MessageType.ERROR, "UNDEFINED_MESSAGE_CODE", e);
			serviceResult.addMessage(message);
			s_logger.log(Level.SEVERE, message.getFormattedText());
		}
		finally{
			// Unlike extractText, the ResetFileInputStream check runs even when no writer was
			// created.
			if (documentWriter != null) {
				documentWriter.resetDocument();
			}
			if (in != null) {
				if ((in instanceof ResetFileInputStream) ) {
					ResetFileInputStream.dispose(((ResetFileInputStream)in).getFile());
				}
			}
		}
		// Nothing thrown inside the try leaves this method, so failed documents also add elapsed
		// time and clear currDoc.
		long endTime = System.currentTimeMillis();
		long time = endTime - startTime;
		statistics.get().time += time;
		currDoc = null;
		return serviceResult;
	}

	/**
	 * Describes the document in progress with its elapsed whole seconds, or returns null when
	 * currDoc has been cleared.
	 */
	public String getExtractionStatus(){
		return currDoc != null ? currDoc.toString() : null;
	}

	/**
	 * Get the temp directory from the configuration manager
	 * @return String of the temp directory
	 */
	@Override
	public String getTempDirectory() {
		return ConfigurationManager.getTempDir();
	}

	/**
	 *
	 * @param collectionId to get
	 * @return AllCollectionProperties for the collectionId given
	 * @throws ConfigurationManagerException
	 */
	private AllCollectionProperties getCollection(String collectionId) throws ConfigurationManagerException{
		AllCollectionProperties conf = null;

		conf = GlobalSystem.getSingleInstance().getConfigurationManager().getCollection(collectionId);
		// A missing configuration becomes an exception carrying the message key and the collection
		// id.
		if(conf == null) {
			throw new ConfigurationManagerException(
				new Message(
					"P5001E.NO_COLLECTION_CONFIG",
					collectionId));
		}
		return conf;
	}

	/**
	 * The tokenizer is acquired for this collection id and released only if acquire succeeded. A
	 * TokenizerException becomes a FilterServiceException with a default-locale message, while
	 * other runtime exceptions pass through unchanged.
	 */
	@Override
	public String identifyLanguage(String text, String[] possibleLanguages, String fallbackLanguage) throws FilterServiceException {

		Tokenizer acquiredTokenizer = null;
		TokenizerPool langRecognizerPool = GlobalSystem.getSingleInstance().getLanguageRecognizerPool();
		try {
			acquiredTokenizer = langRecognizerPool.acquire(collectionId);
			return acquiredTokenizer.identifyLanguage(text, possibleLanguages, fallbackLanguage);
		} catch (TokenizerException e) {
			Message msg = new Message("P0051E.CONSTRUCTOR_LANGUAGE_INDENTIFICATION_ERROR");
			FormattedMessage message = new FormattedMessage(msg.getFormattedText(Locale.getDefault()),
					IMessage.MessageType.ERROR, "IQQP0051E", e);
			throw new FilterServiceException(message, e);
		}
		finally{
			if (acquiredTokenizer != null) {
				langRecognizerPool.release(acquiredTokenizer);
			}
		}
	}

//
// Statistics ------------------------------------------------------------------------------------
//
	static public class FilterServiceStatistics{
		/**
		 * The counters are package-private and incremented directly by the extraction methods;
		 * each thread has its own instance through the ThreadLocal below.
		 */
		int callsCounter = 0;
		int numberOfErrors = 0;
		int numberOfWarnings = 0;
		long inputFilesSize = 0;
		long extractedOutputTextSize = 0;
		long time = 0;
		/**
		 * Widens the int counter to long.
		 */
		public long getCallsCounter() {
			return callsCounter;
		}
		public long getInputFilesSize() {
			return inputFilesSize;
		}
		public long getExtractedOutputTextSize() {
			return extractedOutputTextSize;
		}
		public long getTime() {
			return time;
		}
		public int getNumberOfErrors() {
			return numberOfErrors;
		}
		public int getNumberOfWarnings() {
			return numberOfWarnings;
		}
	}
	/**
	 * Has no initial value, so get() returns null on a thread until clearStatistics runs there.
	 */
	private ThreadLocal<FilterServiceStatistics> statistics = new ThreadLocal<>();

	public void clearStatistics(){
		// Starts the thread on a new zeroed instance. An object returned earlier by getStatistics
		// keeps its values.
		statistics.set(new FilterServiceStatistics());
	}

	public FilterServiceStatistics getStatistics(){
		// Returns the live object that later calls on this thread keep updating, or null.
		return statistics.get();
	}

//
// CurrentDocument helper object holding current document info ------------------------------------
//
	class CurrentDocument {
		private String documentName;
		/**
		 * The start time is volatile.
		 */
		private volatile long startTime;

		public CurrentDocument(String uri) {
			// The display name is the uri passed through InyoUtil.base64ToString.
			documentName = InyoUtil.base64ToString(uri);
			startTime = System.currentTimeMillis();
		}

		public String getName(){
			return documentName;
		}

		public long getAgeSec(){
			// Truncated to whole seconds, so 2999 ms reports 2.
			return (System.currentTimeMillis() - startTime)/1000;
		}

		@Override
		public String toString(){
			return "ConstructorFilterService: document=" + documentName +  ", time in extraction=" + getAgeSec() +  " seconds.";
		}

	}
}
