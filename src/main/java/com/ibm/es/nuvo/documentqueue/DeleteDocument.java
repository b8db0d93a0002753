package com.ibm.es.nuvo.documentqueue;

import com.ibm.es.nuvo.inyo.util.InyoUtil;
import com.ibm.es.nuvo.util.XMLTagger;
import com.ibm.es.nuvo.util.parser.ParseTree;

import java.util.logging.Logger;

/**
 * Queue entry that asks for the document with the given URI to be deleted. It carries no content,
 * so its size is the fixed minimum.
 */
public class DeleteDocument implements BaseDocument {

    static private final String copyright = Messages.copyright;

	/**
	 * Unique identifier of this document.
	 */
	String uri = null;
	
	
	/**
	 * Identifies this document's task ID as provided by JobManager.
	 */
	private Long taskId = null;
	
	
	/**
	 * Identifies this document's batch ID
	 */
	private int batchId = -1;
	
	
	/**
	 * Defines this document's success value as reported by the JobManager.
	 * value true indicates success,
	 * null value indicates no success/failure report from JobManager (yet)
	 * value false indicates failure.
	 */
	public Boolean success = null;
	
	//Elements and attributes tags
	public static final String DeleteDocumentElement = "deleteDoc";
	private static final String UriElement = "uri";

	//Logger
	private static final Logger s_logger = Logger
	.getLogger(DeleteDocument.class.getName());
	
	
	public DeleteDocument (String uri)
	{
		this.uri = uri;
	}
		
	public String getUri() {
		return uri;
	}

	public void writeTo(XMLTagger xmlTagger) {
		
		// <delete doc>
		xmlTagger.startElement(DeleteDocumentElement);
		
		// uri
		xmlTagger.startElement(UriElement);
		xmlTagger.writeText(uri);
		xmlTagger.endElement(UriElement);	
		
		// </delete doc>
		xmlTagger.endElement(DeleteDocumentElement);
	
	}

	/**
	 * Registers the parse rule that calls setUri for the uri element under deleteDoc, so a parsed
	 * deleteDoc rebuilds this object.
	 */
	public static void prepareParseTree(String parentPath, ParseTree pt)
	{
		// The slash is added only when missing, so "a" and "a/" both give "a/deleteDoc/uri".
		if (!parentPath.endsWith("/"))
			parentPath+="/";
		
		parentPath += DeleteDocumentElement + "/";
		
		//add uri
		pt.addCallMethod(parentPath+UriElement, "setUri");
	}
	
	public void setUri (String _uri)
	{
		uri = _uri;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.es.nuvo.documentqueue.BaseDocument#dispose()
	 */
	public void dispose() {
	}

	/* (non-Javadoc)
	 * @see com.ibm.es.nuvo.documentqueue.BaseDocument#getDocumentSize()
	 */
	public int getDocumentSize() {
		return MINIMUM_BASEDOCUMENT_SIZE;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.es.nuvo.documentqueue.BaseDocument#getTaskId()
	 */
	public Long getTaskId() {
		return taskId;
	}

	/* (non-Javadoc)
	 * @see com.ibm.es.nuvo.documentqueue.BaseDocument#setTaskId()
	 */
	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.es.nuvo.documentqueue.BaseDocument#getBatchId()
	 */
	public int getBatchId() {
		return batchId;
	}

	/* (non-Javadoc)
	 * @see com.ibm.es.nuvo.documentqueue.BaseDocument#setBatchId()
	 */
	public void setBatchId(int batchId) {
		this.batchId = batchId;
	}
	
	/**
	 * @see com.ibm.es.nuvo.documentqueue.BaseDocument#setSuccess(boolean)
	 */
	public void setSuccess(boolean success) {
		// A null flag takes the first value given. Afterwards only true to false is allowed, so
		// one failure sticks and a later success cannot hide it.
		if (this.success == null) // update the first time a value is set
		    this.success = new Boolean(success);
		else if (this.success && !success) // make sure success to failed state can be updated (not vice versa).
		    this.success = success; // failed has "precedence" over success.
	}
	
	/**
	 * @see com.ibm.es.nuvo.documentqueue.BaseDocument#getSuccess()
	 */
	public boolean getSuccess() {
		// With no report yet this logs a warning and counts the document as successful.
		if (success == null) {
		    s_logger.warning("Document success value was requested but never initialized.");
		    return true;
		}
		else
		    return success.booleanValue();
	}

	public int getOriginalDocumentSize() {
		return 0;
	}	

	public String toString() {
		// The URI is shown both base64-decoded and as given.
		String docRep = "DeleteDocument: FileID=" + InyoUtil.base64ToString(uri) +
		" (URI=" + uri + ") ,batchID=" + batchId + 
		",state="+((success==null)?"inProgress" : (success.booleanValue() ? "doneSuccessfuly" : "failed"));
		return docRep;		
	}
}
