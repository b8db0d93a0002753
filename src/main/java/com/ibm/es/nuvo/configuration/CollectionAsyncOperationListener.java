package com.ibm.es.nuvo.configuration;

/**
 * Handler interface for callback to indicate the success or failure of an
 * asynchronous operation related to the Collection Configuration
 */
public interface CollectionAsyncOperationListener {
	/**
	 * Notify that the create/update/immediateState has completed successfully.
	 * 
	 * @param collectionId -
	 *            collection that has been updated
	 */
	public void collectionOperationSuccessful(String collectionId);

	/**
	 * Notify that the create/update/checkpointState operation has failed.
	 * 
	 * @param collectionId -
	 *            collection that was to be updated
	 * @param e -
	 *            exception associated with failure
	 */
	public void collectionOperationFailed(String collectionId, Exception e);

}
