package com.ibm.es.nuvo.inyo.util;

import com.ibm.es.nuvo.common.Message;

import java.util.ArrayList;
import java.util.Locale;

/**
 ******************************************************************************
 * Holds the parse result of a document.
 * 
 *
 */
public class DocParseResult {
	//=======================================================================
	// Information
	//=======================================================================
	private final static String			   copyright = "Northwind Confidential OCO Source Materials \u00a9 Copyright Northwind Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Northwind Corp.";
	private static final String sourceClass = DocParseResult.class.getName();
	//=======================================================================
	// Data Fields
	//=======================================================================
	private String docID;
	/**
	 * Status code as passed by the caller; this class never reads or checks its value.
	 */
	private short statusCode;
	private Message message = null;
	/**
	 * When set, this list takes precedence over the single message in getMessageText, while
	 * getMessageID checks the single message first.
	 */
	private ArrayList<Message> errMesgs = null;
	private String locale;
	/**
	 * Stays -1 unless the batch-aware constructor is used.
	 */
	private int batchId = -1;
	//=======================================================================
	// Construction
	//=======================================================================
	/**
     * Main constructor
     *
	 */
	public DocParseResult(String docID, short retCode)
	{
		InyoTracer.entering(sourceClass, "DocParseResult");

		this.docID = docID;		
		this.statusCode = retCode;	
		// Every constructor starts with "en"; setLocale can change it and getMessageText falls
		// back to it when given a null locale.
		this.locale = "en";
		this.message = null;
		
		InyoTracer.exiting(sourceClass, "DocParseResult");
	}
	
	public DocParseResult(String docID, short retCode, ArrayList<Message> inMsgs) {
		InyoTracer.entering(sourceClass, "DocParseResult");

		this.docID = docID;
		this.statusCode = retCode;
		this.locale = "en";
		this.errMesgs = inMsgs;
		
		InyoTracer.exiting(sourceClass, "DocParseResult");
	}
	
	public DocParseResult(String docID, int batchId, short retCode, ArrayList<Message> inMsgs) {
		InyoTracer.entering(sourceClass, "DocParseResult");

		this.docID = docID;
		this.statusCode = retCode;
		this.locale = "en";
		this.errMesgs = inMsgs;
		this.batchId = batchId;
		
		InyoTracer.exiting(sourceClass, "DocParseResult");
	}
	//=======================================================================
	// Methods
	//=======================================================================
    /**
     *  Gets the message ID for the parse result.
     *
     *  @return The message ID associated with the result.
     */
	public String getMessageID()
	{
		InyoTracer.entering(sourceClass, "getMessageID");
		
		// Stays null when there is no message, or when the list is empty or its first entry is
		// null.
		String msgID = null;
		
		if (this.message != null) {
			msgID = this.message.getDisplayKey();
		} else if (this.errMesgs != null && this.errMesgs.size() > 0 && this.errMesgs.get(0) != null) {
			msgID = this.errMesgs.get(0).getDisplayKey();
		}
		
		return msgID;
	}
	
    /**
     *  Gets the message text to accompany the parse result. Multiple messages
     *  are separated by line separators.
     *
     *  @param locale The locale to format with; if null, the result's own locale is used.
     *  @return The formatted message text, or null if there is no message.
     */
    public String getMessageText( Locale locale )
    {
    	// A null argument falls back to this result's own locale string, converted through
    	// InyoUtil.
    	if (locale == null) {
    		locale = InyoUtil.getLocale(this.locale);
    	}
    	
        InyoTracer.entering( sourceClass, "getMessageText" );

	        // An empty, non-null list yields an empty string rather than null, so callers that
	        // test for null will miss it; hasMessage reports false in that case.
	        if( this.errMesgs != null ){
	        	StringBuffer sb = new StringBuffer();
	        	for(int i=0; i<this.errMesgs.size(); i++){
	        		sb.append(this.errMesgs.get(i).getFormattedTextWithDisplayKey(locale));
	        		// The separator goes only between entries, so three messages produce two
	        		// separators and no trailing one.
	        		if(i<(this.errMesgs.size()-1))
	        			sb.append( System.getProperty( "line.separator", "\r\n" ) );
	        	}
	        	return sb.toString();
	        }else if( this.message != null ){
	        	// This branch always formats with the result's own locale, not the locale
	        	// argument.
	        	return this.message.getFormattedTextWithDisplayKey(InyoUtil.getLocale(this.locale));
	        }else{
	        	return null;
	        }
    
    }

    public String getDocID()
    {
    	InyoTracer.entering(sourceClass, "getDocID");
    	return this.docID;
    }
    
    public Message getMessage()
    {
    	InyoTracer.entering(sourceClass, "getMessage");
    	return this.message;
    }
    
    /**
     * Check if message exists
     * @return true if there is a message or a non-empty list of messages
     */
    public boolean hasMessage(){
    	InyoTracer.entering(sourceClass, "hasErrorMesg");
    	
    	return this.message != null || (this.errMesgs != null && !this.errMesgs.isEmpty());
    }
    
    /**
     * Return status codes - same as return codes from  extractor
	 * @return status code returned by Extractor
	 */
    public short getStatusCode()
    {
    	InyoTracer.entering(sourceClass, "getStatusCode");
    	return this.statusCode;
    }
    /**
     * Set the locale
     * @param inLocale
     */
    public void setLocale(String inLocale){
    	InyoTracer.entering(sourceClass, "setLocale");
    	this.locale = inLocale;
    	InyoTracer.exiting(sourceClass, "setLocale");
    }

    /**
     * @return the batchId
     */
    public int getBatchId() {
        return this.batchId;
    }
}
