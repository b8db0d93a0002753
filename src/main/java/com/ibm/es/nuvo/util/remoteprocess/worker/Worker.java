package com.ibm.es.nuvo.util.remoteprocess.worker;

import com.ibm.es.nuvo.util.remoteprocess.RemoteProcessException;

import java.io.InputStream;
import java.util.Map;

/**
 * A Worker implementation represents a child process of some kind that receives and processes request
 * messages from the parent process.  The design of the Worker is such that the parent-worker relationship
 * is generic and applicable to different types of processes and Worker implementations
 */
public interface Worker {

	/**
	 * Sends an input message to the worker child process, waits synchronously for the worker to process
	 * the input and send back a response, and returns an InputStream from which the response can be read.
	 * If there is no response from the worker within the specified timeout period, this operation will
	 * throw a WorkerTimeoutException.
	 * 
	 * The format of the response InputStream is specific to the child worker process type, so any reader/parser
	 * on the other side of the InputStream must know how to handle it.
	 * 
	 * The process method may be called multiple times, one after another, if the caller is capable of handling
	 * exceptions such that the semantics of the timeout is consistent from one process method invocation to the
	 * next.
	 * 
	 * @param input the input stream to send to the worker process
	 * @param properties optional properties to send in with the input
	 * @param version the protocol version of how to process the input and produce the output
	 * @param timeoutMillis the number of milliseconds to wait for the worker to process the input before giving up
	 * 
	 * @return an InputStream from which the response can be read
	 */
	InputStream process(InputStream input, Map<String,String> properties, String version, long timeoutMillis) throws WorkerTimeoutException, RemoteProcessException;

	/**
	 * Determines whether the worker is still reachable by the parent process.
	 * @return whether the worker is still available for processing requests
	 * @throws RemoteProcessException 
	 */
	boolean isAvailable() throws RemoteProcessException;
	
	/**
	 * Requests that the worker child process terminate.  The worker may not honor the request
	 * in case it is busy doing some heavy processing, but this is a tradeoff the caller must
	 * consider - generally a worker will accept this request as soon as it finishes processing
	 * its current request.  Note that the caller must be sure to close any input/output streams
	 * prior to calling destroy, otherwise there may be a deadlock on worker termination.
	 * @throws RemoteProcessException 
	 */
	void destroy() throws RemoteProcessException;
	
	/**
	 * Kill the worker process. This method should be called only when the safe destroy() method has been called and is not effective for terminating the worker.
	 */
	void kill();
	
	/**
	 * Sets the unique id of this worker object, used in logging/tracing purposes.
	 */
	void setWorkerId(int id);
	
	/**
	 * Returns the version (small form) of this worker
	 * @throws RemoteProcessException 
	 */
	String getVersion() throws RemoteProcessException;
	
	/**
	 * Returns the version (long form) of this worker
	 * @throws RemoteProcessException 
	 */
	String getVersionLongFormat() throws RemoteProcessException;	
	
	/**
	 * Returns a description of the current state of the worker process
	 */
	String getStateDescription();
	
}
