/*
 * Represents an index-update command that travels through the document queue as a BaseDocument
 * with no content. It has a fixed command URI, writes an empty updateIndexDoc element when
 * persisted, and carries batch, task and success bookkeeping.
 */
package com.ibm.es.nuvo.documentqueue;

import com.ibm.es.nuvo.util.XMLTagger;
import com.ibm.es.nuvo.util.parser.ParseTree;

import java.util.logging.Logger;

public class UpdateIndexDocument implements BaseDocument {

	private static final String copyright = IBMCopyright.COPYRIGHT;

	public final static String UpdateIndexDocumentElement = "updateIndexDoc";
	
	private Long taskId = null;	
	private int batchId = -1;
	
	public Boolean success = null;     //status of processing

	private static final Logger s_logger = Logger.getLogger(UpdateIndexDocument.class.getName());


	public UpdateIndexDocument() {
		
	}
	
	@Override
	public String getUri() {
		return "command://updateIndex";
	}

	@Override
	public void writeTo(XMLTagger tagger) {

		tagger.startElement(UpdateIndexDocumentElement);
		tagger.endElement(UpdateIndexDocumentElement);		
	}

	public static void prepareParseTree(String parentPath, ParseTree tree) {

	}

	@Override
	public void dispose() {


	}

	/**
	 * A fixed 4000, the same per-document overhead TeeStreamDocument adds to its content size, so
	 * the command still counts toward queue memory.
	 */
	@Override
	public int getDocumentSize()
	{
		return 4000;
	}

	@Override
	public Long getTaskId() {
		return taskId;
	}
	@Override
	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}
	
	@Override
	public int getBatchId() {
		return batchId;
	}

	@Override
	public void setBatchId(int batchId) {
		this.batchId = batchId;
	}
	
	/**
	 * Follows the same sticky-failure rule as TeeStreamDocument: the first value is kept unless a
	 * later call turns true into false.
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
		// An unset status reads as success, after logging a warning.
		if(success == null){
			s_logger.warning("Document success value was requested but never initialized.");
			return true;
		}else{
			return success;
		}
	}
	
	@Override
	public int getOriginalDocumentSize()
	{
		return 0;
	}
	
	public String toString() {
		return "UpdateIndexDocument: batchID="+batchId+","+
		"state="+(this.success == null ? "inProgress" : this.success ? "doneSuccessfuly" : "failed");
	}
}
