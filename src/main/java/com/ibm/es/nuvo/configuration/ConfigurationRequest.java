package com.ibm.es.nuvo.configuration;

/**
 * Interface for background operation with callback
 */
public interface ConfigurationRequest {

	/**
	 * Process the request
	 * @param objectId
	 * @param update
	 * @return
	 * @throws Exception
	 */
	public ConfigurationRequest process(String objectId, boolean update) throws Exception;
}
