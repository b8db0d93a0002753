package com.ibm.es.nuvo.util.remoteprocess.worker;

import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.util.remoteprocess.RemoteProcessException;

/**
 * Thrown when a worker does not answer within the allowed time. Because it extends
 * RemoteProcessException, callers that catch the parent type also catch timeouts, so a catch for
 * this type must come before one for the parent.
 */
public class WorkerTimeoutException extends RemoteProcessException {

	private static final String copyright = "Example Confidential OCO Source Materials " + //$NON-NLS-1$
    	"\u00a9 Copyright Example Corp. 2006, 2012.  " + //$NON-NLS-1$
    	" US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp."; //$NON-NLS-1$
	private static final long serialVersionUID = 1L;
	
    /**
     * Creates a WorkerTimeoutException with a Message object indicating the exception cause.
     * 
     * @param message An object describing the error condition that caused the exception.
     */
    public WorkerTimeoutException(Message message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates a WorkerTimeoutException with a Message object indicating the exception cause.
     * 
     * @param message An object describing the error condition that caused the exception.
     */
    public WorkerTimeoutException(Message message) {
        super(message);
    }

    /**
     * Creates a WorkerTimeoutException which wraps the cause of this exception.
     * 
     * @param cause The exception responsible for this exception.
     */
    public WorkerTimeoutException(Throwable cause) {
        super(cause);
    }	

}
