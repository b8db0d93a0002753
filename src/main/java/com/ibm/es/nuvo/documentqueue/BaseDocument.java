package com.ibm.es.nuvo.documentqueue;

import com.ibm.es.nuvo.util.XMLTagger;

import java.io.IOException;

/**
 * A queued unit of work with a URI, an XML form, a size estimate, task and batch ids, and a
 * success flag.
 */
public interface BaseDocument {

	
	/**
	 * Returns the URI of this document
	 * @return document uri
	 */
	public String getUri();
	
	/**
	 * Writes the document's string representation to the given tagger
	 * @param xmlTagger XML tagger to write to
	 */
	public void writeTo(XMLTagger xmlTagger) throws IOException;

	
	/**
	 * Disposes all the resources that are unresolved by the garbage collector.
	 *
	 */
	public void dispose();
	
	/**
	 * Returns the documents size. 
	 * For non streamed document returns length of the document's string. 
	 * For streamed documents a static decision is made on how many bytes
	 * are best estimation.
	 */
	public int getDocumentSize();
	
	
	/**
	 * if the document is a constructed of a single streamed document
	 * then returns the size of the streamed document. Otherwise
	 * returns 0.
	 */
	public int getOriginalDocumentSize();
	
	/**
	 * Returns the task id for the document. 
	 * It's used when the document is created by the task executor, 
	 * in order to help the task executor to identify the tasks 
	 * that notification of success was produced for.
	 */
	public Long getTaskId();
	
	/**
	 * Set the task id for the document
	 */
	public void setTaskId (Long id);

	
	/**
	 * Returns the document's batch ID
	 */
	public int getBatchId();
	
	/**
	 * Set the batch id for this document.
	 */
	public void setBatchId(int batchId);
	
	/**
	 * Sets the success value of the document
	 */
	public void setSuccess(boolean success);
	
	/**
	 * Returns the success value of the document.
	 * If the success value is uninitialized returns true.
	 * Otherwise returns the success value.
	 */
	public boolean getSuccess();
	
	/**
	 * Prefix that marks a URI as a command.
	 */
	static public final String CommandPrefix = "command://";
	
	/**
	 * Size reported for documents without content of their own: 4 * 1000 = 4000 units.
	 */
	static public final int MINIMUM_BASEDOCUMENT_SIZE = 4 * 1000;
	
	/**
	 * Estimated size of a constructed document: 70 * 1024 = 71680 units.
	 */
	static public final int CONSTRUCTED_DOCUMT_SIZE = 70 * 1024;
}
