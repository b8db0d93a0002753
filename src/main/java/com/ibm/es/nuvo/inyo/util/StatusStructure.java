package com.ibm.es.nuvo.inyo.util;

/**
 * Provides interfaces to capture service and operation status codes. This
 * class is used to relay status information about a service 
 * and the status of an operation (when or how it may have failed).
 */
public class StatusStructure {
        
	private static final String copyright =
		"Acme Confidential OCO Source Materials " +
	    "\u00a9 Copyright Acme Ltd. 2006, 2012." + 
	    "   US Government Users Restricted Rights - Use, duplication or disclosure restricted by" +
	    " GSA ADP Schedule Contract with Acme Ltd.";
    
    /** Generates source string for trace messages. */
    private static final String sourceClass = StatusStructure.class.getName();


	/** status value */
	private StatusCode status = null;
	/** error */
	private InyoException ex = null;
	/** status message */
	private String message = null;
	
	/**
	 * Constructor using StatusCode.
	 * @param code the StatusCode.
	 */
	public StatusStructure(StatusCode code) {
		InyoTracer.entering(sourceClass,"StatusStructure");
		status = code;
		InyoTracer.exiting(sourceClass,"StatusStructure");
	}

	/**
	 * Constructor using both StatusCode and message.
	 * @param code the StatusCode
	 * @param message the message
	 */
	public StatusStructure(StatusCode code, String message) {
		InyoTracer.entering(sourceClass,"StatusStructure");
		status = code;
		this.message = message;
		InyoTracer.exiting(sourceClass,"StatusStructure");
	}
	
	/**
	 * Return the 32-bit integer representation of this status code.
	 * Any status without its own value is reported as failed (6).
	 * @return a 32-bit integer representation of this status code.
	 */
	public int getStatus() {
		// Each code maps to a fixed wire value that intToStatus reverses: DONE 1, TRACEON 2,
		// TRACEOFF 3, WORKING 5, FAILED 6, KEEP_ALIVE 16. Keep both methods in step when adding a
		// code.
		if (status == StatusCode.DONE) {
			return 1;
		} else if (status == StatusCode.WORKING) {
			return 5;
		} else if (status == StatusCode.TRACEON ) {
			return 2;
		} else if (status == StatusCode.TRACEOFF ) {
			return 3;
		} else if (status == StatusCode.KEEP_ALIVE) {
			return 16;
		} else {
			// FAILED, PROTOCOL_ERROR and a null status all land here, so getStatus never tells
			// them apart and PROTOCOL_ERROR read back through intToStatus becomes FAILED.
			return 6;
		}
	}
	
	/**
	 * Return the StatusCode.
	 * @return the StatusCode.
	 */
	public StatusCode getStatusCode() {
		return status;
	}
	
	/**
	 * This method translates an integer into the StatusCode represented 
	 * by the integer.<br><br>
	 * @param intValue integer to translate.
	 * @return the translated StatusCode. Returns StatusCode.PROTOCOL_ERROR if 
	 * the integer passed is not valid.
	 */
	public static StatusCode intToStatus(int intValue) {
		// Any value outside 1, 2, 3, 5, 6 and 16, including 0 and negatives, maps to
		// PROTOCOL_ERROR instead of throwing.
		switch (intValue) {
			case 1 :
				return StatusCode.DONE;
			case 16 :
				return StatusCode.KEEP_ALIVE;
			case 6 :
				return StatusCode.FAILED;
			case 5 :
				return StatusCode.WORKING;
			case 2 :
				return StatusCode.TRACEON;
			case 3 :
				return StatusCode.TRACEOFF;
			default :
				return StatusCode.PROTOCOL_ERROR;
		}
	}


	/**
	 * Return associated status message.
	 * @return status message.
	 */
	public String getStatusMessage() {
		// Only the entry is traced here and in the two error accessors below; there is no matching
		// exiting call.
		InyoTracer.entering(sourceClass,"getStatusMessage");
		return message;
	}
	
	/**
	 * Set an error message using InyoException type.
	 * @param e the exception.
	 */
	public void setError(InyoException e) {
		InyoTracer.entering(sourceClass,"setError");
		ex = e;
	}
	
	/**
	 * Return the error value.
	 * @return the error value.
	 */
	public InyoException getError() {
		InyoTracer.entering(sourceClass,"getError");
		return ex;
	}
    
	/**
	 * Enumerated values of valid statuses.
	 * <table border="1">
	 *  <tr>
	 *      <td>KEEP_ALIVE</td><td></td>
	 *  </tr>
	 *  <tr>
	 *      <td>DONE</td><td></td>
	 *  </tr>
	 *  <tr>
	 *      <td>FAILED</td><td></td>
	 *  </tr>
	 *  <tr>
	 *      <td>WORKING</td><td></td>
	 *  </tr>
	 *  <tr>
	 *      <td>TRACEON</td><td></td>
	 *  </tr>
	 *  <tr>
	 *      <td>TRACEOFF</td><td></td>
	 *  </tr>
	 *  <tr>
	 *      <td>PROTOCOL_ERROR</td><td></td>
	 *  </tr>
	 * </table>
	 */
	public enum StatusCode { 
		/**
		 * Declaration order does not drive the integer values, so reordering these constants
		 * leaves the wire mapping unchanged.
		 */
		DONE, WORKING, FAILED, TRACEON, TRACEOFF, PROTOCOL_ERROR, KEEP_ALIVE 
	}
}
