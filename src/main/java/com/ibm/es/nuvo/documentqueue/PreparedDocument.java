package com.ibm.es.nuvo.documentqueue;

import com.ibm.ecmts.common.IMessage;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.inyo.util.InyoUtil;
import com.ibm.es.nuvo.tokenizer.IndexableDocument;
import com.ibm.es.nuvo.util.XMLTagger;
import com.ibm.es.nuvo.util.parser.ParseTree;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Represents an document that has already a content prepared for consumer 
 * It wraps the content (may be list of documents) plus processing messages 
 **/

public class PreparedDocument implements SerializableDocument {

	private static final long serialVersionUID = 1L;

	private static final String copyright = "Example Vendor Confidential " + //$NON-NLS-1$
			"OCO Source Materials " + //$NON-NLS-1$
			"© Copyright Example Vendor 2006, 2012.   " + //$NON-NLS-1$
			"US Government Users Restricted Rights - " + //$NON-NLS-1$
			"Use, duplication or disclosure restricted " + //$NON-NLS-1$
			"by GSA ADP Schedule Contract with Example Vendor."; //$NON-NLS-1$

	public static final String PreparedDocumentElement = "preparedDoc";

	// uri for the document - here is the engine File ID but in other applications maybe something differen 
	private String uri = null; 
	// size of the message, this is an estimation for calculating size of messages that are queued 
	private int documentSize = 4000;
	// list of all messages associated with the file processing, this is the list for adding during processing, consuming APIs may use it as well  
	private LinkedList<IOutputDocMessage> messages = null;
	// the status of the document 
	private int status;
	// task id assigned to the document 
	private Long taskId = null;
	// batch id assigned to the document 
	private int batchId = -1;
	// the single prepared IndexableDocument 
	private IndexableDocument indexableDocumet;
	
	// documents when the single document is not enough
	private List<IndexableDocument> indexableDocuments; 

	/**
	 * Re-indexing is requested by default until a caller clears it.
	 */
	private Boolean isReIndexNeeded = true;
	
	public Boolean success = null;

	/** the class logger */
    private static final Logger s_logger = Logger.getLogger(PreparedDocument.class.getName());

	public IndexableDocument getIndexableDocumet() {
		return indexableDocumet;
	}

	// documents when the single document is not enough; their sizes are added to the document size
	public void setIndexableDocuments(List<IndexableDocument> indexableDocuments) {
		this.indexableDocuments = indexableDocuments;
		if (null != indexableDocuments) {
			for (int i = 0; i < indexableDocuments.size(); ++i) {
				// Sizes accumulate onto the current size and are never subtracted. Calling this
				// twice counts both lists. For example, starting at 4000, with items of sizes 100
				// and 250, the size becomes 4350.
				this.documentSize += indexableDocuments.get(i).getSize();
			}
		}
	}

	
	public void setIndexableDocumet(IndexableDocument indexableDocumet) {
		this.indexableDocumet = indexableDocumet;
		if (null != indexableDocumet) {
				// The size is also added here without removing any earlier document's size.
				// Replacing the single document therefore overcounts, and passing null leaves the
				// size unchanged.
				this.documentSize += indexableDocumet.getSize();
		}
	}

	/**
	 * Constructor 
	 * @param pUri - URI of the document 
	 */
	public PreparedDocument(String pUri) {
		uri = pUri;
		indexableDocumet = null;
		// Messages start as an empty list and are never null afterwards, so the add and filter
		// methods do not need null checks.
		messages = new LinkedList<IOutputDocMessage>();
	}

	/**
	 *  Adds by one input document message
	 *  
	 * @param msg - single input document message   
	 */
	public void addMessage(IOutputDocMessage msg) {
		messages.add(msg);
	}

	/**
	 * Adds the list of documents messages   
	 *  
	 * @param p_messages - list of input document messages   
	 */
	public void addMessages(List<IOutputDocMessage> p_messages) {
		// A null list throws NullPointerException here. Messages are appended in order, and
		// duplicates are kept.
		for(IOutputDocMessage documentMessage : p_messages) {
			messages.add(documentMessage);
		}
	}

	/**
	 * Returns the list of output document messages
	 *  
	 * @return list of output document messages  
	 */
	public LinkedList<IOutputDocMessage> getMessages() {
		// This returns the live internal list, and changes made by callers alter this document's
		// messages.
		return messages;
	}

	/**
	 * Returns list of messages with pointed type 
	 * @param type - type of messages for filtering 
	 * @return messages of the given type
	 */
	public LinkedList<IOutputDocMessage> getMessagesByType(IMessage.MessageType type) {
		// A new list is returned each time, so changes to it do not affect the stored messages.
		LinkedList<IOutputDocMessage> list = new LinkedList<IOutputDocMessage> (); 
		
		for(IOutputDocMessage message : messages) {
			// Reference comparison is sufficient because message types are enum constants.
			if (message.getType() == type) list.add(message);
		}
		return list;
	}
	
	/** 
	 * Adds the exception as an error message.
	 * if exception is ExtendedException and its message has a type, it is reported with that type
	 * @param excp - single exception to add  
	*/
	public void addException(Throwable excp) {
		// The message type is taken from the exception only when both the extended message and its
		// type are present. Any other throwable, including a null one, is recorded as ERROR.
		if (excp instanceof ExtendedException
				&& (((ExtendedException) excp).getExtendedMessage() != null) 
				&& (((ExtendedException) excp).getExtendedMessage().getType() != null)) {
			
			messages.add(new ErrorWarningOutputDocMessage(((ExtendedException) excp).getExtendedMessage().getType(), 
					excp));
		} else {
			messages.add(new ErrorWarningOutputDocMessage(IMessage.MessageType.ERROR, excp));	
		}
		
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	//------------------------------------------------------------------------------------------------

	@Override
    public void writeTo(XMLTagger tagger) {
    }

	//------------------------------------------------------------------------------------------------

	/** Initializes the input parse tree so that it may be used to read an instance of this class.
	 * @param parentPath the value for path that is to be returned by ParseTree query methods
	 * @param tree the parse tree to be prepared.
	 */
	public static void prepareParseTree(String parentPath, ParseTree tree) {
		//...do nothing
	}

	//------------------------------------------------------------------------------------------------

	@Override
	public void dispose() {
	}

	//------------------------------------------------------------------------------------------------
	/* (non-Javadoc)
	 * @see com.ibm.es.nuvo.documentqueue.BaseDocument#getDocumentSize()
	 */
	@Override
	public int getDocumentSize() {
		return documentSize;
	}

	/* (non-Javadoc)
	 * @see com.ibm.es.nuvo.documentqueue.BaseDocument#getTaskId()
	 */
	@Override
	public Long getTaskId() {
		return taskId;
	}

	/* (non-Javadoc)
	 * @see com.ibm.es.nuvo.documentqueue.BaseDocument#setTaskId(java.lang.Long)
	 */
	@Override
	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	/* (non-Javadoc)
	 * @see com.ibm.es.nuvo.documentqueue.BaseDocument#getBatchId()
	 */
	@Override
	public int getBatchId() {
		return batchId;
	}

	/* (non-Javadoc)
	 * @see com.ibm.es.nuvo.documentqueue.BaseDocument#setBatchId(int)
	 */
	@Override
	public void setBatchId(int batchId) {
		this.batchId = batchId;
	}
	
	/**
	 * Returns the chained messages of the last error message of the document
	 * @return list of errors, or null if there is no error message   
	 */
	public ArrayList<Message> getErrorMessages() {
		LinkedList<IOutputDocMessage> errors = this.getMessagesByType(IMessage.MessageType.ERROR);
		if ((null != errors) && (errors.size() > 0)) {
			// Only the most recently added error message is used, and only its chained messages.
			// Earlier errors are ignored. This returns null, not an empty list, when there are no
			// errors.
			return errors.getLast().getChainedMessages();
		} else {
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.es.nuvo.documentqueue.BaseDocument#setSuccess(boolean)
	 */
	@Override
	public void setSuccess(boolean value) {
		// Success is sticky-false: once any call reports false, later true calls do not reset it.
		// The first call fixes the initial value.
		if (this.success == null)
			this.success =new Boolean(value);
		else if (this.success && !value)
			this.success = value;
	}

	@Override
	public boolean getSuccess() {
		// Unset success is treated as success, with a warning only, so missing outcome reports do
		// not mark the document as failed.
		if (this.success == null) {
			s_logger.warning("Document success value was requested but never initialized.");
			return true;
		}

		return this.success;
	}

	//---------------------------------------------------------------------------------------------------
	/* (non-Javadoc)
	 * @see com.ibm.es.nuvo.documentqueue.BaseDocument#getOriginalDocumentSize()
	 */
	@Override
	public int getOriginalDocumentSize() {
		//the size is only estimated
		return this.getDocumentSize();
	}

	//---------------------------------------------------------------------------------------------------
	@Override
	public String toString() {
			String processDescription;
			if (this.success == null)
				processDescription = "inProgress";
			else if (Boolean.TRUE.equals(this.success))
				processDescription = "doneSuccessfuly";
			else
				processDescription = "failed";
			// The uri is shown both decoded and raw, because for this application it holds the
			// engine file ID. Decoding depends on the uri being valid for base64ToString.
			return "PreparedDocument: FileID=" + InyoUtil.base64ToString(uri) + "(URI=" + uri + "),batchID="
					+ this.batchId + ",state=" + processDescription + ",currentDocumentSize=" + this.documentSize;

	}
	
	/**
	 * is the document needs to be re-index
	 * @param reindex
	 */

	public void setIsReIndexNeeded(boolean reindex) {
		this.isReIndexNeeded = reindex;		
	}

	/**
	 * is the document needs to be re-index
	 */
	public boolean getIsReIndexNeeded() {
		return this.isReIndexNeeded;
	}	

}
