/*
 * Holds one document moving through the processing queues: its content as an input stream, plus
 * metadata, constructor output, language and type settings, batch and task ids, messages and a
 * success flag. Content comes from the constructor or setDocumentContent. It is sized for queue
 * memory accounting by computeDocumentSize and getDocumentSize, and released with dispose and
 * disposeOriginal. Serialization writes the default fields followed by the raw stream bytes and
 * reads them back into an in-memory stream. Language and content-type setters store their values
 * as metadata entries, creating the Metadata object on first use.
 */
package com.ibm.es.nuvo.documentqueue;

import com.ibm.ecmts.common.ContentTypes;
import com.ibm.ecmts.common.IMessage;
import com.ibm.ecmts.constructor.IConstructedDocument;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Metadata;
import com.ibm.es.nuvo.inyo.util.InyoException;
import com.ibm.es.nuvo.inyo.util.InyoStreamUtil;
import com.ibm.es.nuvo.inyo.util.InyoUtil;
import com.ibm.es.nuvo.inyo.util.ResetFileInputStream;
import com.ibm.es.nuvo.manager.PreparationThread;
import com.ibm.es.nuvo.parser.ParserException;
import com.ibm.es.nuvo.util.XMLTagger;
import com.ibm.es.nuvo.util.parser.ParseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TeeStreamDocument implements StreamedDocument, Serializable, IConstructedDocument, Cloneable {

		private static final long serialVersionUID = -5303889877022688130L;

		private static final Logger logger = Logger.getLogger(TeeStreamDocument.class.getName());

		private static final String copyright = IBMCopyright.COPYRIGHT;
		private byte[] docId = null;							// byte[] docId
		private String uri;	    							//  uri
		private Locale locale = null;
		
		// Input stream
		private transient InputStream inputStream;		
		
		// Original stream passed to setDocumentContent, closed by disposeOriginal
		private transient InputStream originalInputStream = null;
		
		
		private Metadata metadata;													// metadata
		private byte[] constructedDocumentData = null;
		private String constructorName = null;
		private String collectionId= null;	
		private String encoding= "";										// encoding
		private String mimeType= "";										// mimeType
		private String extension= "";		 
		private ContentTypes.ContentType contentType = null;
		private LinkedList<IMessage> constructorMessages = new LinkedList<IMessage>();  
		private LinkedList<IOutputDocMessage> messages = new LinkedList<IOutputDocMessage>(); 
		
		
		/**
		 * Cached by computeDocumentSize; a value of 0 or less means not yet computed, so
		 * getDocumentSize computes it on demand.
		 */
		private volatile int documentSize = 0; //attribute used for calculating documents size for queue management

		private Long taskId = null;	
		private int batchId = -1;
		private String fileID;
		
		/**
		 * Set true by setConstructorName for a non-empty trimmed name. While such content is not
		 * yet wrapped by setDocumentContent, the size methods use a flat estimate or zero.
		 */
		private boolean isConstructedData = false;
		/**
		 * Becomes true only when setDocumentContent wraps the stream successfully; a fallback to
		 * the raw stream leaves it false.
		 */
		private boolean isInitializedConstructedDocumentInputStream = false;
		
		public Boolean success = null;     //status of processing

		//Mark the stages of processing through the various worker threads
		private ProcessingStatus processState;
		
		public TeeStreamDocument(String uri, InputStream inputStream) {
			this.uri = uri;
			this.inputStream = inputStream;
		}
		
		public InputStream getInputStream() 
		{
			return inputStream;
		}
		
		
		public void addMessage(ErrorWarningOutputDocMessage msg){
			messages.add(msg);
		}
		
		public LinkedList<IOutputDocMessage> getMessages(){
			return messages;
		}
		
		public String getUri() {
			return uri;
		}

		/**
		 * Closes the current stream, then for a ResetFileInputStream releases its backing file, by
		 * ID when one is set. A failure in the ID path is logged as a warning and does not stop
		 * the remaining steps; any other exception is logged at SEVERE instead of being thrown.
		 */
		public void dispose() {
			try {
				this.inputStream.close();
				if (inputStream instanceof ResetFileInputStream) {
					// dispose the backing file by its ID when known,
					// otherwise through the stream itself
					if (fileID != null) {
						try {
							boolean success = ResetFileInputStream
									.dispose(getFileID());
							if (logger.isLoggable(Level.FINEST))
								logger.log(Level.FINEST, "Disposing "
										+ getFileID() + " " + success);
						} catch (final Exception e) {
							logger.log(
									Level.WARNING,
									"Dispose file failed: "
											+ ExtendedException
													.getFormattedText(e));
						}
					} else
						((ResetFileInputStream) inputStream).dispose();
				}
				// Runs after every successful close, whatever the stream type.
				ResetFileInputStream.dispose(null); 
			} catch (Exception e) {
				logger.log(Level.SEVERE,"Dispose failed: "+ ExtendedException.getFormattedText(e));
			}
		}

		/**
		 * Closes the stream that was passed to setDocumentContent, which can differ from the
		 * wrapped stream that dispose closes; an IOException is ignored.
		 */
		public void disposeOriginal() {
			try {
				if (originalInputStream != null)
					originalInputStream.close();
			} catch (IOException e) {

			}
		}
		
		
		/*
		 * (non-Javadoc)
		 * 
		 * @see com.ibm.es.nuvo.documentqueue.BaseDocument#getMetadata()
		 */
		public Metadata getMetadata() {
			
			if (metadata == null)
				metadata = new Metadata();

			return metadata;
		}

		public void setMetadata(Metadata metadata) {
			this.metadata = metadata;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.ibm.es.nuvo.documentqueue.BaseDocument#writeTo(com.ibm.es.nuvo.util.XMLTagger)
		 */
		public void writeTo(XMLTagger tagger) {

			System.out.println("Warning, persistance in writeTo() for "
					+ getClass() + " not done");
		}
		
		/**
		 * The stream field is transient, so its bytes are written after the default fields;
		 * readObject relies on this order.
		 */
		private void writeObject(ObjectOutputStream s) throws IOException {
			s.defaultWriteObject();		
			InyoStreamUtil.copy(inputStream, s);
			
		}

		/**
		 * Reads the default fields, then treats everything left in the object stream as content
		 * and buffers it in memory. A deserialized document therefore always holds a
		 * ByteArrayInputStream, whatever stream it had when written.
		 */
		private void readObject(ObjectInputStream in) throws IOException,ClassNotFoundException, ParseException {
			in.defaultReadObject();
			ByteArrayOutputStream temporaryBuffer = new ByteArrayOutputStream();
			InyoStreamUtil.copy(in, temporaryBuffer);
			
			inputStream = new ByteArrayInputStream(temporaryBuffer.toByteArray());
			
		}
		
		@Override
		public  Locale getLocaleForMessages()
		{
			return getLocale();
		}
		
		public Locale getLocale() {
			return locale;
		}

		public void setLocale(Locale locale) {
			this.locale = locale;
		}
		public byte[] getConstructedDocumentData() {
			return constructedDocumentData;
		}
		public void setConstructedDocumentData(byte[] constructedDocumentData) {
			this.constructedDocumentData = constructedDocumentData;
		}
		public String getConstructorName() {
			return constructorName;
		}
		/**
		 * Trims the name. A non-empty result marks the document as constructed data, but a null or
		 * blank name never clears that flag. Example: "  xml  " is stored as "xml" and sets the
		 * flag, while "   " is stored as "" and leaves the flag unchanged.
		 */
		public void setConstructorName(String constructorName) {
			this.constructorName = constructorName;
			if (this.constructorName != null) // trim name if necessary
			{
				this.constructorName = this.constructorName.trim();
				if (this.constructorName.length() > 0)
					setConstructedData(true);
			}

		}
		public String getCollectionId() {
			return collectionId;
		}
		public void setCollectionId(String collectionId) {
			this.collectionId = collectionId;
		}

		
		public LinkedList<IMessage> getConstructorMessages() {
			return constructorMessages;
		}
		
		public void addConstructorMessage(IMessage messsage)
		{
			constructorMessages.add(messsage);
		}

		public byte[] getDocId() {
			return docId;
		}
		/**
		 * Remembers the raw stream for disposeOriginal, then tries to wrap it in a markable
		 * stream. On any of the three failures the raw stream is used as is and the initialized
		 * flag stays false; InyoException and ParserException are also recorded as an error
		 * message on the document and logged.
		 */
		public void setDocumentContent(InputStream inputStream)
		{
			originalInputStream = inputStream; 
			
			try {
				this.inputStream = InyoStreamUtil.markableInputStreamWrapper(inputStream);
				isInitializedConstructedDocumentInputStream = true;
			} catch (IOException e) {
				// fall back to the unwrapped stream
				this.inputStream = inputStream;
				
			} catch (InyoException e) {
				// fall back to the unwrapped stream and record the error
				this.inputStream = inputStream;
				ErrorWarningOutputDocMessage msg = new ErrorWarningOutputDocMessage(e);
				addMessage(msg);
				logger.log(Level.SEVERE,ExtendedException.getFormattedText(e));
			} catch (ParserException e) {
				this.inputStream = inputStream;
				ErrorWarningOutputDocMessage msg = new ErrorWarningOutputDocMessage(e);
				addMessage(msg);
				logger.log(Level.SEVERE,ExtendedException.getFormattedText(e));
			}
		}
		
		public void setMarkableDocumentContent(InputStream inputStream)
		{
			this.inputStream = inputStream;
		}
		
		/**
		 * Estimates queue memory as 4000 bytes of overhead plus the bytes available now plus the
		 * metadata memory size; for example, 10000 available bytes and 500 of metadata give 14500.
		 * Constructed data whose content is not yet initialized gets a flat 71680. An IOException
		 * returns 0 and leaves any earlier cached size in place.
		 */
		public int computeDocumentSize(){
			try {
				if(isConstructedData() == false || isInitializedConstructedDocumentInputStream){
					if (metadata != null)
						documentSize = 4000 + inputStream.available() + metadata.getMemorySize();
					else
						documentSize = 4000 + inputStream.available();
				}else{
					documentSize = 1024*70;
				}
					
			} catch (IOException e) {
				return 0;		
			}
				
			return documentSize;
		}
	
		@Override
		public int getDocumentSize()
		{
			// Computed once and then cached, so later content or metadata changes are not
			// reflected unless computeDocumentSize is called again.
			if (documentSize <= 0)
				computeDocumentSize();
			
			return documentSize;	
		}
		
		@Override
		public int getOriginalDocumentSize()
		{
			int size = 0;
			// Unlike computeDocumentSize, this adds no 4000 overhead and gives 0 instead of a flat
			// estimate for uninitialized constructed data; an IOException from available yields 0.
			if (isConstructedData() && !isInitializedConstructedDocumentInputStream){  //leave size at 0, content is not intialized
				return size;
			}
			
			try {
				size = inputStream.available();
				size += ((metadata != null)?metadata.getMemorySize():0);
			} catch (IOException e) {}
			return size;
		}
		
		public int available() {
			try {
				return inputStream.available();
			} catch (Throwable e) {
				return 0;
			}
		}
		

		@Override
		public void addMetaData(com.ibm.ecmts.common.Metadata p_metadata)
		{
			// Creates metadata if it does not exist yet, like setContentType.
			getMetadata().add(Metadata.Type.IndexingMetadata, p_metadata.getKey(), p_metadata.getValue());
		}

		@Override
		public ContentTypes.ContentType getContentType() {
			return contentType;
		}

		@Override
		public void setContentType(ContentTypes.ContentType type) {
			// Keeps the enum in the field and its string form under the KnownContentType metadata
			// key.
			if(metadata == null)
				metadata = new Metadata();
			metadata.set("KnownContentType", ContentTypes.getContentTypeasString(type));
			contentType = type;
		}

		
		@Override
		public void setDefaultLanguage(String language) {
			// Writes the same Language key as setFallbackLanguage, so whichever runs last wins,
			// and getFallbackLanguage returns that value.
			getMetadata().set("Language", language);
		}
		

		@Override
		public void setKnownLanguage(String language) {
			getMetadata().set("KnownLanguage", language);
		}

		
		public String getExtension() {
			return extension;
		}

		public void setExtension(String extension) {
			this.extension = extension;
		}

		public String getEncoding() {
			return encoding;
		}

		public void setEncoding(String encoding) {
			this.encoding = encoding;
		}

		public String getMimeType() {
			return mimeType;
		}

		public void setMimeType(String mimeType) {
			this.mimeType = mimeType;
		}
		public Long getTaskId() {
			return taskId;
		}
		public void setTaskId(Long taskId) {
			this.taskId = taskId;
		}

		/**
		 * Reports the batch id, not the task id.
		 */
		@Override
		public int getDocumentTaskId()
		{
			return getBatchId();
		}
		
		public int getBatchId() {
			return batchId;
		}

		public void setBatchId(int batchId) {
			this.batchId = batchId;
		}
		public String getFileID() {
			return fileID;
		}

		public void setFileID(String fileID) {
			this.fileID = fileID;
		}

		public boolean isConstructedData() {
			return isConstructedData;
		}

		public void setConstructedData(boolean isConstructedData) {
			this.isConstructedData = isConstructedData;
		}

		@Override
		public InputStream getDocumentContent() {
			return getInputStream();
		}


		/**
		 * Builds a new instance through setters; the object from super.clone is not used. The copy
		 * shares this document's input stream and Metadata object, so reading or disposing one
		 * affects the other. Because setContentType runs before setMetadata, the Metadata it
		 * creates is replaced by the shared one. Messages, success, cached size and processing
		 * stage are not copied, and the constructed-data flag carries over only through
		 * setConstructorName.
		 */
		@Override
		public TeeStreamDocument clone()
		{
			try
			{
				super.clone();
			}catch (CloneNotSupportedException e) {
				logger.log(Level.WARNING, "super.clone() not supported: " + ExtendedException.getFormattedText(e));
			}
			
			TeeStreamDocument ret = new TeeStreamDocument(uri, getInputStream());
			ret.setBatchId(getBatchId());
			ret.setCollectionId(getCollectionId());
			ret.setConstructedDocumentData( getConstructedDocumentData());
			ret.setConstructorName(getConstructorName());
			ret.setContentType(getContentType());
			ret.setEncoding(getEncoding());
			ret.setExtension(getExtension());
			ret.setFileID(getFileID());
			ret.setLocale(getLocale());
			ret.setMetadata(getMetadata());
			ret.setMimeType(getMimeType());
			ret.setTaskId(getTaskId());
			return ret;
		}

		@Override
		public void setFallbackLanguage(String fallbackLanguage) {
			// A null fallback leaves the current Language entry untouched.
			if (fallbackLanguage== null)
				return;
			getMetadata().set("Language", fallbackLanguage);
		}

		@Override
		public void setPossibleLanguages(String[] languages) {
			// Each language is followed by a semicolon, so {"en","de"} is stored as "en;de;" and
			// an empty array stores an empty string; null changes nothing.
			String joinedLanguageStr = "";
			if (languages == null)
				return;
			for (String string: languages)
			{
				joinedLanguageStr += string + ";";
			}
			getMetadata().set("KnownLanguage", joinedLanguageStr);			
		}

		@Override
		public String getFallbackLanguage() {
			return getMetadata().get("Language");
		}

		@Override
		public String[] getPossibleLanguages() {
			List<String> possibleLanguages = getMetadata().getLanguagesList();
			if (possibleLanguages == null)
				return new String[]{};
			return possibleLanguages.toArray(new String[]{});
		}

		/**
		 * Failure sticks. The first call sets the value, and later calls can only change true to
		 * false, so true, false, true ends as false.
		 */
		@Override
		public void setSuccess(boolean success) {
			if(this.success == null){
				this.success = new Boolean(success);
			}else if(this.success == true && success == false){
				this.success = success;
			}
			
		}

		@Override
		public boolean getSuccess() {
			// An unset status counts as success, after logging a warning.
			if(success == null){
				logger.warning("Document success value was requested but never initialized.");
				return true;
			}else{
				return success;
			}
		}
		
		/**
		 * Synchronized so that concurrent worker threads create at most one ProcessingStatus;
		 * later calls only move the stage and restart its timer.
		 */
		public synchronized void updateProcessingStage(PreparationThread.ProcessingStage newStage) {
			if (processState == null) {
				processState = new ProcessingStatus(newStage);
			}
			else {
				processState.updateStage(newStage);
			}
			
		}
		
		//debug
		public String toString() {
			return "FileID="+InyoUtil.base64ToString(this.uri)+" (URI="+this.uri+"),"+
			(processState != null ? processState.toString() : "")+","+
			"batchID="+this.batchId+","+
			"locale="+this.locale+","+
			"encoding="+this.encoding+","+
			"mimeType="+this.mimeType+","+
			"extension="+this.extension+","+
			"contentType="+(this.contentType != null ? this.contentType.name() : "")+
			(isConstructedData ? ",ConstructorName="+this.constructorName : "")+","+
			"currentDocumentSize="+this.documentSize+","+
			"state="+(this.success == null ? "inProgress" : this.success ? "doneSuccessfuly" : "failed");
		}
		
		/**
		 * Tracks the current processing stage and when it began, guarded by its own lock so
		 * updates and toString see a matching pair.
		 */
		class ProcessingStatus {
			
			private PreparationThread.ProcessingStage currStage;//current processing stage
			private volatile long currStageStartTime;
			private Object lock = new Object();
			
			public ProcessingStatus(PreparationThread.ProcessingStage newStage)
			{
				currStage = newStage;
				currStageStartTime = System.currentTimeMillis();
			}

			public void updateStage(PreparationThread.ProcessingStage newStage)
			{
				synchronized(lock) {
					currStage = newStage;
					currStageStartTime = System.currentTimeMillis();
				}
			}
			
			public String toString() {
				String s;
				synchronized(lock) {
					// Elapsed time is truncated to whole seconds, so 2999 ms shows as 2.
					s = "ProcessingStage="+currStage.name()+","+
						"SecondsInStage="+(System.currentTimeMillis()-currStageStartTime)/1000;
				}
				return s;
			}
		}
	}
