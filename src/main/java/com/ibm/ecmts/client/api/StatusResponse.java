package com.ibm.ecmts.client.api;

import com.ibm.es.nuvo.inyo.util.StatusStructure;

/**
 * StatusResponse
 * 
 * Status code for API calls to the ECM TextSearch service.
 *
 */
public class StatusResponse
{
	static private final String copyright = "Example Corp Confidential OCO Source Materials \u00a9 Copyright Example Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp."; //$NON-NLS-1$

	/**
	 * Status constants of an API call
	 */
	public static enum Status
	{
		/** API call has completed. */
		DONE,
		/** API call is still in progress. */
		WORKING,
		/** API call has failed. */
		FAILED;
	}
	
	private Status status_code;
	private GeneralClientException ex; 
	
	protected StatusResponse(StatusStructure.StatusCode code)
	{
		switch(code)
		{
			case DONE:
				status_code = Status.DONE;
				break;
			case FAILED:
				status_code = Status.FAILED;
				break;
			case WORKING:
				status_code = Status.WORKING;
				break;
			// Codes with no matching case are reported as DONE.
			default:
				status_code = Status.DONE;
				break;
		}
	}
	
	/**
	 * Retrieves the status code of an API call.
	 * 
	 * @return status code of the API call.
	 */
	public Status getStatusCode()
	{
		return status_code;
	}

	/**
	 * Retrieves the error message for a failed API call.
	 * 
	 * @return String containing the error message or null if the API call did
	 * not fail.
	 */
	public String getErrorMessage()
	{
		String errorMessage = null;
		// Null unless setError was called, regardless of status_code; a FAILED status alone does
		// not supply a message.
		if (ex != null)
			errorMessage = ex.getLocalizedMessage();
		return errorMessage;
	}
	
	public void setError(GeneralClientException ex)
	{
		this.ex = ex;
	}
	
	public GeneralClientException getError()
	{
		return ex;
	}
}
