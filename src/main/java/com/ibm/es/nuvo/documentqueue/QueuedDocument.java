package com.ibm.es.nuvo.documentqueue;

import com.ibm.es.nuvo.logging.XMLLogRecordFormatter;

import java.util.Calendar;

/**
 * This class represents a document that is queue to be processed or has been
 * processed
 * 
 */
public class QueuedDocument
{
	private static final String copyright = "Initech Confidential " + //$NON-NLS-1$
			"OCO Source Materials " + //$NON-NLS-1$
			"\u00a9 Copyright Initech Ltd. 2006, 2012. " + //$NON-NLS-1$
			"  US Government Users Restricted Rights - " + //$NON-NLS-1$
			"Use, duplication or disclosure restricted by GSA ADP Schedule " + //$NON-NLS-1$
			"Contract with Initech Ltd."; //$NON-NLS-1$

	/**
	 * The actual document
	 */
	private BaseDocument document;

	/**
	 * Whether document retrieve is pending
	 */
	private boolean retrievePending;
	
	/**
	 * Used to keep track number of retries to process the document
	 */
	private volatile int documentTriesNumber = 0;

	/**
	 * The timestamp where the document is queued.
	 */
	private Calendar timeStamp = null;

	/**
	 * This is set once, in the constructor, in epoch milliseconds. toString prints it as the queue
	 * insertion time, which is separate from timeStamp, and timeStamp stays null until it is set.
	 */
	private volatile long creationTime;

	public QueuedDocument( BaseDocument document )
	{
		this.document = document;
		this.retrievePending = false;
		this.creationTime = System.currentTimeMillis();
	}

	/**
	 * 
	 * @return the queued document
	 */
	public BaseDocument getDocument()
	{
		return document;
	}

	/**
	 * 
	 * @return whether document retrieval is pending
	 */
	public boolean isRetrievePending()
	{
		return retrievePending;
	}

	public void setRetrievePending( boolean retrievePending )
	{
		this.retrievePending = retrievePending;
	}

	public void dispose()
	{
		// document must not be null here, although toString does allow for null.
		this.document.dispose();
	}

	public int getDocumentTriesNumber()
	{
		return documentTriesNumber;
	}

	/**
	 * The ++ on a volatile field is not atomic, so two threads incrementing at the same time can
	 * lose a count.
	 */
	public void increaseDocumentTriesNumber()
	{
		documentTriesNumber ++;
	}

	public Calendar getTimeStamp()
	{
		return timeStamp;
	}

	public void setTimeStamp( Calendar timeStamp )
	{
		this.timeStamp = timeStamp;
	}
	
	public long getCreationTime()
	{
		return creationTime;
	}
	
	
	
	@Override
	public String toString()
	{
		
		return (document!=null? document.toString():"")+" (documentTriesNumber="+documentTriesNumber+",queueInsertionTime="+ XMLLogRecordFormatter.getISO8601Date(creationTime)+")";
	}
}
