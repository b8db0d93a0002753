package com.ibm.ecmts.client.api;

/**
 * This interface defines the method to get the status of the indexing process.
 * Users who want to get the status should implement this method.
 *
 */
public interface IndexProgressListener {

	/**
	 * Constant for the listen field name in a callback object
	 */
	public static final String LISTEN = "listen";

	/**
	* This method is called with a message about the outcome of an indexing operation.
	*
	* This method should be implemented by the users and will consume the object with the information.
	*
	* @param outputMessage the message describing the result of the operation
	*
	*/
	public void listen(com.ibm.ecmts.client.api.IndexingOutputMessage outputMessage);

}
