/*
 * Runs a child Process as a Worker and talks to it over its standard input and output with a
 * framed protocol: each integer travels as exactly eight zero-padded hex characters, and a string
 * travels as a size frame followed by its UTF-8 bytes. Subclasses build process() on the protected
 * send and read methods. A single-thread executor runs heartbeat exchanges so that isAvailable
 * waits at most five seconds, and the heartbeat uses the same dis and dos streams as requests.
 * destroy first asks the child to stop with command 2 and uses Process.destroy only if it has not
 * exited; kill destroys at once and, when the pid is known, escalates to ps and kill -9.
 */
package com.ibm.es.nuvo.util.remoteprocess.worker.fenced;

import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.inyo.NamedDefaultThreadFactory;
import com.ibm.es.nuvo.inyo.util.InyoTracer;
import com.ibm.es.nuvo.util.remoteprocess.RemoteProcessException;
import com.ibm.es.nuvo.util.remoteprocess.worker.Worker;
import com.ibm.es.nuvo.util.remoteprocess.worker.WorkerTimeoutException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An AbstractFencedWorker is a Worker that is implemented as a child process via the
 * use of Process.  The child process is fenced, i.e. it is executed separately from
 * the parent process. 
 * 
 */
public abstract class AbstractFencedWorker implements Worker {
	
	private static final String COPYRIGHT = "Example Confidential OCO Source Materials " + //$NON-NLS-1$
												"\u00a9 Copyright Example Corp. 2006, 2012.  " + //$NON-NLS-1$
												" US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp."; //$NON-NLS-1$
	
	private static final Logger s_logger = Logger.getLogger(AbstractFencedWorker.class.getName());
    
    /*
     * Buffer size used in sending data message
     */
    protected static final int BUFFER_SIZE = 16384; // 1024 * 16 = 16k
    public static final String BUFFER_SIZE_PROP = "BufferSize";
    
    /*
     * Initial size of cached stream used in reading data message
     */
    protected static final int CACHE_INITSIZE = 1048576; //1024 * 1024 = 1m
    public static final String CACHE_INITSIZE_PROP = "CacheInitSize";
    
    /*
     * Threshold for increasing the size of cached stream used in reading data message
     */
    protected static final int CACHE_THRESHOLD = 8388608; //1024 * 1024 * 8 = 8m
    public static final String CACHE_THRESHOLD_PROP = "ChacheThreshold";
 

    /**
     * Length of every integer frame. to8HexString pads to it and readMessage reads exactly this
     * many bytes, so both sides of the pipe must agree on it.
     */
    private static final int MESSAGE_SIZE = 8; /* Max 8-byte hex string: "ffffffff" */
	
    /**
     * Longest wait for a heartbeat reply before isAvailable reports the worker as unavailable.
     */
    private static final int HEARTBEAT_TIMEOUT = 5000; // 5 seconds
    /**
     * destroy and kill poll exitValue up to DESTROY_RETRY times with this pause between polls, so
     * each waits about five seconds before escalating. kill also uses the same count and pause for
     * its kill -9 rounds.
     */
    private static final int DESTROY_WAIT_TIME = 1000; // 1 second
    private static final int DESTROY_RETRY = 5;

    /**
     * Single thread on which checkHeartBeat runs heartbeat exchanges; destroy and kill shut it
     * down.
     */
    protected final ExecutorService executorService;
    
    protected final Process process;    
    /**
     * Stays 0 unless the constructor can read the pid by reflection; kill skips its ps and kill -9
     * steps while it is 0.
     */
    protected int			 processId = 0;
    protected long processStartTime ;
    public int getProcessId() {
		return processId;
	}

	/**
	 * Shared by heartbeat checks on the executor thread and by subclass requests, which both read
	 * and write through these same buffered streams.
	 */
	protected final BufferedInputStream dis;
    protected final BufferedOutputStream dos;
    /**
     * One task instance, reused for every heartbeat submission.
     */
    private final HeartBeatTask heatBeatTask;

	// Buffer size for both reading from and writing to inputstream
    protected int bufferSize = AbstractFencedWorker.BUFFER_SIZE;
    protected int initCacheSize = AbstractFencedWorker.CACHE_INITSIZE;
    protected int thresholdCasheSize = AbstractFencedWorker.CACHE_THRESHOLD;

    /**
     * Throws a RemoteProcessException carrying the exit code if the child has already exited by
     * the time the streams are set up. Otherwise the worker is ready for heartbeats and requests.
     */
    protected AbstractFencedWorker(Process process) throws RemoteProcessException {
    	InyoTracer.entering();
    	executorService = Executors.newSingleThreadExecutor(new NamedDefaultThreadFactory("Fenced Worker Thread"));
        this.process = process;   
        processStartTime = System.currentTimeMillis();
        
       	// The pid is read from the private pid field only when the Process class is
       	// java.lang.UNIXProcess. Any failure, such as denied access, is logged and leaves
       	// processId at 0.
       	if (process.getClass().getName().equals("java.lang.UNIXProcess")) {
			try {
				Field f = process.getClass().getDeclaredField("pid");
				f.setAccessible(true);
				processId =  f.getInt(process);
			} catch(Throwable t) {
				s_logger.info("Exception when trying to get process id: " + t);
			} 
       	}
        dis = new BufferedInputStream(this.process.getInputStream());
        dos = new BufferedOutputStream(this.process.getOutputStream());
        heatBeatTask = new HeartBeatTask();
        
        // Nothing drains the error stream of the process, so close it to keep the
        // process from blocking on writing to it once its buffer is full.
        try {
        	this.process.getErrorStream().close();
        } catch (IOException e) { 
        }
        
        // check if the process has exited...
        try {
        	// exitValue returns only for a process that has ended and throws
        	// IllegalThreadStateException while it runs, so reaching the next line means the child
        	// died during startup.
        	int exitValue = this.process.exitValue();
        	Message message = new Message("G0146E.WORKERPROCESS_HAS_BEEN_DIED"); //$NON-NLS-1$
        	message.addArgument(exitValue);
        	throw new RemoteProcessException(message);
        } catch (IllegalThreadStateException e) {
        	// caught exception means process is still active, so we are good...
        	InyoTracer.exiting();
        }
    }

	/**
	 * Note: The caller must close any InputStream that was returned from the process() method prior to
	 * destroying the worker.
	 */
	@Override
	public final void destroy() throws RemoteProcessException {
		InyoTracer.entering();
		// Ask the worker to terminate by itself; process.destroy is only used if it does not exit in time.
		try {
			// A failure to send is only logged, so the exit polling and the forced destroy below
			// still run.
			sendMessage(2); // terminate command
		} catch(Throwable t) {
			s_logger.warning("Exception occurred sending TERMINATE message to textExtractor worker (pid " + processId + "), error: " + t.getMessage());
		}
		
		// Interrupts any heartbeat in flight and stops the executor, so later heartbeat
		// submissions from isAvailable are rejected.
		this.executorService.shutdownNow();		
		boolean destroyNeeded = true;       		
		// Polls up to five times, one second apart, and the first poll that gets an exit value
		// clears destroyNeeded. An interrupt during the sleep is ignored and the wait goes on.
		for(int i = 0; i < DESTROY_RETRY; i++) {
			try {
				if (s_logger.isLoggable(Level.FINEST)) {
					s_logger.finest("Destroy textExtractor worker (pid " + processId + "), attempt " + i);
				}
				process.exitValue();
				if (s_logger.isLoggable(Level.FINEST)) {
					s_logger.finest("Destroy textExtractor worker (pid " + processId + ") attempt " +  i + " succeeded");
				}
				destroyNeeded = false;
				break;
			} catch (IllegalThreadStateException e) {
				// do nothing
			}
			try {
				Thread.sleep(DESTROY_WAIT_TIME);
			} catch (InterruptedException e) {
				// do nothing
			}
		}
		if(destroyNeeded) {
			if (s_logger.isLoggable(Level.FINE)) {
				Message msg = new Message("G0002I.TRACE_MESSAGE"); //$NON-NLS-1$
				msg.addArgument("The fenced process has not stopped yet so will be killed forcely.");
				s_logger.log(Level.FINE, msg.toString());
			}
			process.destroy();
		}
		
    	InyoTracer.exiting();
	}

	@Override
	public void kill() {
		// Destroy the process, then, if the pid is known, check with ps whether it is still
		// listed and terminate it with SIGKILL.
		InyoTracer.entering();
		if (s_logger.isLoggable(Level.FINE)) {
			s_logger.fine("Calling process.destroy on child worker (pid " + processId + ")");
		}
		this.process.destroy();
		this.executorService.shutdownNow();	
		// Waits up to five seconds for the destroyed process to report an exit value; the ps step
		// below runs either way.
		for(int i = 0; i < DESTROY_RETRY; i++) {
			try {
				this.process.exitValue();
				if (s_logger.isLoggable(Level.FINE)) {
					s_logger.fine("Managed to get an exit value from child worker (pid " + processId + ")");
				}
				break;
			} catch (IllegalThreadStateException e) {
				// do nothing
			}
			try {
				Thread.sleep(DESTROY_WAIT_TIME);
			} catch (InterruptedException e) {
				// do nothing
			}
		}
		if (processId != 0) {
			boolean childProcessRunning = false;
			for(int retryNumber = 0; retryNumber < DESTROY_RETRY; retryNumber++) {
				try {
					if (s_logger.isLoggable(Level.FINE)) {
						s_logger.fine("Checking if child worker is listed in process list (pid " + processId + ")");
					}
					// ps -p prints a header line and then one line per matching process, so an
					// empty or missing second line means the pid is no longer listed.
					Process p = Runtime.getRuntime().exec("ps -p " + processId + " -o vsz");
		            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));			    
		            in.readLine();
		            String line=in.readLine();
		            if (line==null || line.length() == 0) {
		        		childProcessRunning = false;
		        		// If the pid is already gone on the first check, that is logged at fine;
		        		// if it took kill -9 rounds, it is logged at info.
		        		if (retryNumber==0) {
				            if (s_logger.isLoggable(Level.FINE)) {
			        			s_logger.fine("Child worker has exited properly (pid " + processId + ")");
			        		}		        			
		        		} else {
				            s_logger.info("Child worker has exited properly (pid " + processId + ")");
		        		}
			            break;
		            } else {
		        		// Still listed: send SIGKILL and wait a second before the next ps check.
		        		// After five listed rounds the loop ends with childProcessRunning true.
		        		childProcessRunning = true;
			            s_logger.info("Terminating child worker (pid " + processId + ") using SIGKILL (time=" + retryNumber + ")");
		            	Runtime.getRuntime().exec("kill -9 " + processId);		            					            	
		            	try {
		    				Thread.sleep(DESTROY_WAIT_TIME);
		    			} catch (InterruptedException e) {
		    				// do nothing
		    			}
		            }
				} catch(Throwable t) {
					// A failure running ps or kill is logged and the next round is tried, leaving
					// childProcessRunning as it was.
					s_logger.warning("Throwable while trying to find out if the child worker is running and terminating it: " + t);
				}
			}
			if (childProcessRunning) {
        		s_logger.severe("Failed terminating child worker (pid " + processId + ")");
			}
		}
    	InyoTracer.exiting();
	}
	
	@Override
	public boolean isAvailable() throws RemoteProcessException {
    	InyoTracer.entering();
		int exitValue=0;
    	try {    		
    		// An exit value means the child has ended, so control falls to the false return below.
    		// IllegalThreadStateException means it still runs, and a heartbeat decides.
    		exitValue = process.exitValue();
    	} catch (IllegalThreadStateException e) {
    		try {
    			// Only a timeout gives false. Other heartbeat failures, such as a non-zero status
    			// reply or a stream error, propagate as RemoteProcessException.
    			checkHeartBeat();
    		} catch (WorkerTimeoutException te) {
    			//heartbeat has timed out
    			if (s_logger.isLoggable(Level.FINE)) {
    				Message msg = new Message("G0002I.TRACE_MESSAGE"); //$NON-NLS-1$
    				msg.addArgument("Returning false (not available) due to timeout.");
    				s_logger.log(Level.FINE, msg.toString());
    			}
    	    	InyoTracer.exiting(); 
    			return false;
    		}
    		InyoTracer.exiting();
    		return true;
    	}
		if (s_logger.isLoggable(Level.FINE)) {
			Message msg = new Message("G0002I.TRACE_MESSAGE"); //$NON-NLS-1$
			msg.addArgument("Returning false (not available) due to the fenced process has exited. Exit code : " + exitValue);
			s_logger.log(Level.FINE, msg.toString());
		}
    	InyoTracer.exiting();
    	return false;
	}

	
	@Override
	public abstract InputStream process(InputStream input, Map<String, String> properties, String version, long timeoutInMs) throws WorkerTimeoutException, RemoteProcessException;
	
	private class HeartBeatTask implements Callable<Object> {
		@Override
		public Object call() throws RemoteProcessException {
			checkHeartBeatActual();
			return null;
		}
	}
	
	private final void checkHeartBeat() throws WorkerTimeoutException, RemoteProcessException {
		InyoTracer.entering();
		// Runs the exchange on the executor so the caller waits at most HEARTBEAT_TIMEOUT. On
		// timeout the task is cancelled with interrupt and WorkerTimeoutException is thrown. An
		// exception inside the task arrives wrapped in ExecutionException and is rethrown as
		// RemoteProcessException.
		Future<Object> f = executorService.submit(heatBeatTask);
		
        try {
        	f.get(HEARTBEAT_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch(InterruptedException e) {
        	throw new RemoteProcessException(e);
        } catch (ExecutionException e) {
        	throw new RemoteProcessException(e);
        } catch(TimeoutException e) {
        	f.cancel(true);
        	throw new WorkerTimeoutException(e);
        }
    	InyoTracer.exiting();
	}
	
	private final void checkHeartBeatActual() throws RemoteProcessException {
		InyoTracer.entering();
		// The status request is the frame 00000000, and the worker must answer with one frame. Any
		// value other than zero becomes an unexpected-state error that carries the received value.
		sendMessage(0); // status request
		int retMessage = readMessage();
		if(retMessage != 0) { // 0 means the worker is alive
			Message message = new Message("G0148E.WORKERPROCESS_UNEXPECTED_STATE"); //$NON-NLS-1$
			message.addArgument(retMessage);
        	throw new RemoteProcessException(message);
		}
		InyoTracer.exiting();
	}
	
	/**
	 * Writes the size frame without flushing; the caller's next flush sends it together with the
	 * data.
	 */
	protected void sendDataSize(int size) throws RemoteProcessException {
    	InyoTracer.entering();
		try {
			byte[] messageBytes = to8HexString(size).getBytes("UTF-8");
			dos.write(messageBytes);
		} catch (IOException ioe) {
			Message message = new Message("G0147E.WORKERPROCESS_COMMUNICATION_FAILED"); //$NON-NLS-1$
			throw new RemoteProcessException(message, ioe);
		}
			
        InyoTracer.exiting();
	}
	
	protected void sendString(String messageStr) throws RemoteProcessException {
    	InyoTracer.entering();
		byte[] messageBytes = null;
		try {
			messageBytes = messageStr.getBytes("UTF-8");
		} catch (UnsupportedEncodingException usee) {
			//should not reach theoretically
		}
		
		//Send length of data in bytes
		int length = messageBytes.length;
		// The length is the UTF-8 byte count, not the character count; for example, a string
		// holding only é gives size 2.
		sendDataSize(length);
		
		//Send content
		int alreadyWritten = 0;
		try {
			// Writes in chunks of at most bufferSize and flushes each one: with bufferSize 16384,
			// a 40000-byte message goes as 16384, 16384 and 7232. For an empty string the loop
			// does not run, so the size frame stays buffered until a later flush.
			while (length > alreadyWritten) {
				if (length - alreadyWritten <= bufferSize) {
					dos.write(messageBytes, alreadyWritten, length
							- alreadyWritten);
					dos.flush();
					alreadyWritten += (length - alreadyWritten);
				} else {
					dos.write(messageBytes, alreadyWritten, bufferSize);
					dos.flush();
					alreadyWritten += bufferSize;
				}
			}
		} catch (IOException ioe) {
			Message message = new Message("G0147E.WORKERPROCESS_COMMUNICATION_FAILED"); //$NON-NLS-1$
			throw new RemoteProcessException(message, ioe);
		}
			
        InyoTracer.exiting();
	}
			
	protected final void sendMessage(int sentMessage) throws RemoteProcessException {
    	InyoTracer.entering();
		try {
			// Example: sendMessage(2) writes 00000002 and flushes at once, unlike sendDataSize.
			byte[] messageBytes = to8HexString(sentMessage).getBytes("UTF-8");
			dos.write(messageBytes);
			dos.flush();
		} catch (IOException ioe) {
			Message message = new Message("G0147E.WORKERPROCESS_COMMUNICATION_FAILED"); //$NON-NLS-1$
			throw new RemoteProcessException(message, ioe);
		}
			
        InyoTracer.exiting();
	}
	
	/**
	 * Left-pads Integer.toHexString to MESSAGE_SIZE: 255 gives ff plus six zeros, 000000ff. A
	 * negative number already has eight digits, e.g. -1 gives ffffffff.
	 */
	protected final String to8HexString(int num) {
		StringBuffer retBuf = new StringBuffer();
		String tempHex = Integer.toHexString(num);
		for(int i = 0; i < MESSAGE_SIZE - tempHex.length(); i++) {
			retBuf.append("0");
		}
		retBuf.append(tempHex);
		return retBuf.toString();
	}
	
	protected final int readMessage() throws RemoteProcessException {
    	InyoTracer.entering();
		int retVal = 1;
		byte[] messageBuf = new byte[MESSAGE_SIZE];
		byte[] tempBuf = new byte[MESSAGE_SIZE];

		try {
			// A single read may return fewer than eight bytes, so the loop keeps reading into
			// tempBuf and copying at the offset until all eight arrive. End of stream at any point
			// is a communication failure.
			int len = dis.read(messageBuf, 0, MESSAGE_SIZE);
			if (len < 0) {
				throw new RemoteProcessException(new Message("G0147E.WORKERPROCESS_COMMUNICATION_FAILED"));
			}
			// read fully
			for (int offset = len; offset < MESSAGE_SIZE; offset += len) {
				len = dis.read(tempBuf, 0, MESSAGE_SIZE - offset);
				if (len < 0) {
					throw new RemoteProcessException(new Message("G0147E.WORKERPROCESS_COMMUNICATION_FAILED"));
				}
				System.arraycopy(tempBuf, 0, messageBuf, offset, len);
			}

		} catch (IOException ioe) {
			Message message = new Message("G0147E.WORKERPROCESS_COMMUNICATION_FAILED"); //$NON-NLS-1$
			throw new RemoteProcessException(message, ioe);
		}

		String messageStr = null;
		try {
			messageStr = new String(messageBuf, "UTF-8");
		} catch (UnsupportedEncodingException usee) {
			//should not reach theoretically
		}
		
		try {
			// Parses the frame as hex, so 0000001a gives 26. A frame above 7fffffff, such as
			// ffffffff, or one with non-hex characters fails parsing and is reported as a
			// communication failure.
			retVal = Integer.valueOf(messageStr, 16);
		} catch (NumberFormatException nfe) {
			Message message = new Message("G0147E.WORKERPROCESS_COMMUNICATION_FAILED"); //$NON-NLS-1$
			throw new RemoteProcessException(message, nfe);			
		}

		InyoTracer.exiting();
		return retVal;
	}

	protected final String readMessageString(boolean allowInvalidResponse) throws RemoteProcessException {
		InyoTracer.entering();
		// The first frame is the byte length of the string that follows.
		int messageSize = readMessage();
		// A size of 0 means no response; if allowed, consume the two following messages and return an empty string.
		if (messageSize == 0) {
			if (allowInvalidResponse) {
				messageSize = readMessage();
				messageSize = readMessage();
				return "";
			} else {
				throw new RemoteProcessException(new Message("G0325E.TRANSFOMATION_SERVICE_NO_RESPONSE"));			
			}
		}
		// Both buffers are sized from the received length, so a large size allocates that many
		// bytes twice before any data is read.
		byte[] messageBuf = new byte[messageSize];
		byte[] tempBuf = new byte[messageSize];

		try {
			// Same read-fully loop as readMessage, bounded by messageSize instead of eight bytes.
			int len = dis.read(messageBuf, 0, messageSize);
						
			if (len < 0) {
				throw new RemoteProcessException(new Message("G0147E.WORKERPROCESS_COMMUNICATION_FAILED"));
			}
			// read fully
			for (int offset = len; offset < messageSize; offset += len) {
				len = dis.read(tempBuf, 0, messageSize - offset);
				if (len < 0) {
					throw new RemoteProcessException(new Message("G0147E.WORKERPROCESS_COMMUNICATION_FAILED"));
				}
				System.arraycopy(tempBuf, 0, messageBuf, offset, len);
			}

		} catch (IOException ioe) {
			Message message = new Message("G0147E.WORKERPROCESS_COMMUNICATION_FAILED"); //$NON-NLS-1$
			throw new RemoteProcessException(message, ioe);
		}

		String retrunMessage = null;
		try {
			// Decodes as UTF-8, matching the encoding sendString uses.
			retrunMessage = new String(messageBuf, "UTF-8");
		} catch (UnsupportedEncodingException usee) {
			//should not reach theoretically
		}

		return retrunMessage;
	}
	
}
