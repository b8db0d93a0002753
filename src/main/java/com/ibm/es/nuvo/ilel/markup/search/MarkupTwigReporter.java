/*
 * Carries the outcome of one check as one of six int status codes. In the POSSIBLY status it also
 * carries a document frequency and a leaf node, whose getters throw ReporterException in any other
 * status.
 */
package com.ibm.es.nuvo.ilel.markup.search;

class MarkupTwigReporter {

	/**
	 * Codes are plain ints compared with ==, and only the setters below assign them.
	 */
	final static int NO=0,
					 POSSIBLY=1,
					 YES=2,
					 PENDING_SPAN=3,
					 IRRELEVANT=4,
					 NEVER_IN_THIS_DOC=5;
	
	private final static String YES_STRING="YES",
					   			NO_STRING ="NO",
					   			POSSIBLY_STRING="POSSIBLY",
					   			PENDING_SPAN_STRING="PENDING_SPAN",
					   			IRRELEVANT_STRING="IRRELEVANT",
					   			NEVER_IN_THIS_DOC_STRING="NEVER_IN_THIS_DOC";
	/**
	 * Starts at 0, which is NO, until a setter runs.
	 */
	private int status;
	private MarkupLeafNode leafToMove;
	private int df;
	
	private static final String COPYRIGHT = "Example Corp Confidential OCO Source Materials \u00a9 Copyright Example Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	
	void setYesStatus() { status=YES; }
	void setNoStatus() { status=NO; }
	void setNeverStatus() { status=NEVER_IN_THIS_DOC; }
	boolean isYesStatus() { return status==YES; }
	boolean isNoStatus() { return status==NO; }
	boolean isNeverStatus() { return status==NEVER_IN_THIS_DOC; }
	boolean isPossiblyStatus() { return status==POSSIBLY; }
	boolean isPendingSpanStatus() { return status==PENDING_SPAN; }
	boolean isIrrelevantStatus() { return status==IRRELEVANT; }
	/**
	 * df and leafToMove stay stored until the next call here, but the getters refuse them once the
	 * status has changed.
	 */
	void setPossiblyStatus(int df_, MarkupLeafNode leafToMove_) {
		status=POSSIBLY;
		df=df_;
		leafToMove=leafToMove_;
	}
	void setPendingSpanStatus() { status=PENDING_SPAN; }
	void setIrrelevantStatus() { status=IRRELEVANT; }
	int getDf() throws ReporterException {
		if (status!=POSSIBLY)
			throw new ReporterException("We have not Df in status = "+getStatusString());
		return df;
	}
	MarkupLeafNode getLeafToMove() throws ReporterException {
		if (status!=POSSIBLY)
			throw new ReporterException("We have not leafToMove in status = "+getStatusString());
		return leafToMove;
	}
	
	/**
	 * Any code not matched earlier, POSSIBLY included, falls through to the POSSIBLY string. It is
	 * used only to build exception messages.
	 */
	private String getStatusString() {
		if (status==YES) return YES_STRING;
		else if (status==NO) return NO_STRING;
		else if (status==PENDING_SPAN) return PENDING_SPAN_STRING;
		else if (status==IRRELEVANT) return IRRELEVANT_STRING;
		else if (status==NEVER_IN_THIS_DOC) return NEVER_IN_THIS_DOC_STRING;
		else return POSSIBLY_STRING;
	}

}
