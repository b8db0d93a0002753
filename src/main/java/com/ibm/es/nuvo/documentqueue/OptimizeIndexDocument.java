package com.ibm.es.nuvo.documentqueue;

import com.ibm.es.nuvo.util.XMLTagger;
import com.ibm.es.nuvo.util.parser.ParseTree;

import java.util.logging.Logger;

/**
 * Command document that requests an optimization of the index.
 **/
public class OptimizeIndexDocument implements BaseDocument {
	private static final String copyright = "Example Vendor Confidential " + //$NON-NLS-1$
			"OCO Source Materials " + //$NON-NLS-1$
			"© Copyright Example Vendor 2006, 2012.   " + //$NON-NLS-1$
			"US Government Users Restricted Rights - " + //$NON-NLS-1$
			"Use, duplication or disclosure restricted " + //$NON-NLS-1$
			"by GSA ADP Schedule Contract with Example Vendor."; //$NON-NLS-1$

	public static final String OptimizeIndexDocumentElement = "optimizeIndexDoc";

	private Long taskId = null;
	/**
	 * -1 marks a document that has not been assigned to a batch.
	 */
	private int batchId = -1;

	public Boolean success = null;

	/** the class logger */
    private static final Logger s_logger = Logger.getLogger(OptimizeIndexDocument.class.getName());

	//------------------------------------------------------------------------------------------------

	@Override
    public String getUri() {
		return "command://optimizeIndex";
	}

	//------------------------------------------------------------------------------------------------

	@Override
    public void writeTo(XMLTagger tagger) {
        // The element is written empty because the command has no fields to serialize. Task id,
        // batch id and success are not written out.
        tagger.startElement(OptimizeIndexDocumentElement);
        tagger.endElement(OptimizeIndexDocumentElement);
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
        //...nothing to do
    }

	//------------------------------------------------------------------------------------------------
	/* (non-Javadoc)
	 * @see com.ibm.es.nuvo.documentqueue.BaseDocument#getDocumentSize()
	 */
	@Override
    public int getDocumentSize() {
		// Fixed size estimate for queue accounting, as this command carries no content. It is not
		// a measured byte count.
		return 4000;
	}

	/* (non-Javadoc)
	 * @see com.ibm.es.nuvo.documentqueue.BaseDocument#getTaskId()
	 */
	@Override
    public Long getTaskId() {
		return this.taskId;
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
		return this.batchId;
	}

	/* (non-Javadoc)
	 * @see com.ibm.es.nuvo.documentqueue.BaseDocument#setBatchId(int)
	 */
	@Override
    public void setBatchId(int batchId) {
		this.batchId = batchId;
	}

	/* (non-Javadoc)
	 * @see com.ibm.es.nuvo.documentqueue.BaseDocument#setSuccess(boolean)
	 */
	@Override
    public void setSuccess(boolean value) {
		// Success is sticky-false: the first call sets it, and later calls can only turn true into
		// false, never false back into true. Calls true, false, true leave it false.
		if (this.success == null)
			this.success = new Boolean(value);
		else if (this.success && !value)
			this.success = value;
	}

	@Override
    public boolean getSuccess() {
		// A document whose success was never set counts as successful, so callers that never
		// report an outcome do not fail the batch. The warning is the only trace of this.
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
		// This command has no source document, so its original size is zero while its queued size
		// stays at the fixed estimate.
		return 0;
	}

	//---------------------------------------------------------------------------------------------------
	@Override
    public String toString() {
			String processDescription;
			// Null success means no outcome was reported yet, so it is shown as in progress rather
			// than as failed.
			if (this.success == null)
				processDescription = "inProgress";
			else if (Boolean.TRUE.equals(this.success))
				processDescription = "doneSuccessfuly";
			else
				processDescription = "failed";
			return "OptimizeIndexDocument: batchID=" + this.batchId + ",state=" + processDescription;
		}

}
