package com.ibm.es.nuvo.indexer;

import com.ibm.ecmts.common.IMessage;
import com.ibm.es.nuvo.common.Message;

/**
 * An exception that will be thrown if the lock file cannot be validated.
 */

public class IndexerValidationException extends IndexerException
{
  
	private static final long serialVersionUID = 7611130348074863107L;
	
	private static final String copyright = "ExampleCo Confidential " + //$NON-NLS-1$
													"OCO Source Materials " + //$NON-NLS-1$
													"\u00A9 Copyright ExampleCo Corp. 2006, 2012. " + //$NON-NLS-1$
													"  US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with ExampleCo Corp.";
		

	/**
	 * Creates the exception for the given collection
	 */
	public IndexerValidationException(String collectionID){
		
		// The collection id is added as the message argument after super so the message text names
		// the collection.
		super(new Message("I0010E.LOCK_FILE_CANNOT_BE_VALIDATED"));
		
		message.addArgument(collectionID);
		message.setType(IMessage.MessageType.TASK_ERROR);
		
	}
	
		
	
}
