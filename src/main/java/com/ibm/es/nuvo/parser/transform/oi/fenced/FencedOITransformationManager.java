package com.ibm.es.nuvo.parser.transform.oi.fenced;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.inyo.util.InyoTracer;
import com.ibm.es.nuvo.inyo.util.OutOfTempDiskSpaceException;
import com.ibm.es.nuvo.parser.transform.TransformationException;
import com.ibm.es.nuvo.parser.transform.TransformationManager;
import com.ibm.es.nuvo.parser.transform.oi.OutsideInClientException;
import com.ibm.es.nuvo.parser.transform.oi.fenced.worker.FencedOITransformationWorkerFactory;
import com.ibm.es.nuvo.util.remoteprocess.RemoteProcessException;
import com.ibm.es.nuvo.util.remoteprocess.manager.WorkerManager;
import com.ibm.es.nuvo.util.remoteprocess.manager.fenced.FencedWorkerManager;
import com.ibm.es.nuvo.util.remoteprocess.worker.Worker;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FencedOITransformationManager implements TransformationManager {

	// The instance of this object is unique
	private static FencedOITransformationManager uniqueInstance = null;

	// Timeout in milli-second, for transform operation
	private static long DEFAULT_TIMEOUT = 300 * 1000; // timeout after 5 minutes

	// Retry Count
	private static int DEFAULT_RETRY_COUNT = 4;

	// Workers are pooled for efficiency.
	// Initial pool size
	private static int DEFAULT_INITPOOLSIZE = 2;

	// Maximum pool size
	private static int DEFAULT_MAXPOOLSIZE = 4;

	// Properties enum for Manager configuration
	public enum ManagerProperty {
		MAX_POOLSIZE("MaxPoolSize"), INIT_POOLSIZE("InitPoolSize"), RETRY_COUNT("RetryCount"), TIMEOUT("Timeout");

		private final String name;

		public String getPropertyName() {
			return name;
		}

		ManagerProperty(String name) {
			this.name = name;
		}
	}

	// manager that manages worker instances
	private WorkerManager manager = null;
	// timeout value
	private final long timeout;
	// retry count
	private final int retryCount;
	// maximum pool size
	private final int maxPoolSize;
	// initial pool size
	private final int initPoolSize;

	// Tracing variables
	private static final String className = FencedOITransformationManager.class.getName();

	private static String s_className = FencedOITransformationManager.class.getName();

	private static final Logger tracer = Logger.getLogger(FencedOITransformationManager.s_className);

	private static final Logger s_logger = Logger.getLogger(FencedOITransformationManager.class.getName());
	
	private static final String COPYRIGHT = "Example Confidential OCO Source Materials \u00a9 Copyright Example Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

	/**
	 * Constructs a FencedOITransformationManager instance.
	 * 
	 * @param timeout timeout value in milli-second
	 * @param retryCount retry count
	 * @param initPoolSize initial pool size
	 * @param maxPoolSize maximum pool size
	 */
	private FencedOITransformationManager(long timeout, int retryCount, int initPoolSize, int maxPoolSize) {
		InyoTracer.entering();

		this.timeout = timeout;
		this.retryCount = retryCount;
		this.maxPoolSize = maxPoolSize;
		this.initPoolSize = initPoolSize;
		
		InyoTracer.exiting();
	}

	/**
	 * Does nothing but needed to implement Transformation Manager. The initialization will be performed in start method.
	 */
	@Override
	public void initialize(Properties props) throws TransformationException {
		InyoTracer.entering();
		// do nothing
		InyoTracer.exiting();

	}

	@Override
	public InputStream transform(InputStream srcInput, String format, String uri, String extension) throws TransformationException {
		InyoTracer.entering();

		Map<String, String> props;
		props = new HashMap<String, String>();
		props.put("format", format);
		props.put("extension", extension);

		InputStream retVal = null;
		TransformationException exceptionBeforeRetry = null;

		// Each pass takes a fresh worker from the pool. With a retry count of zero or less the
		// loop never runs and null is returned.
		for (int i = 0; i < retryCount; i++) {

			Worker aWorker = null;
			try {
				aWorker = manager.getAvailableWorker();

				// reset the stream for execution after first
				if (i > 0) {
					try {
						srcInput.reset();
					} catch (IOException e) {
						if (s_logger.isLoggable(Level.FINE)) {
							final String msg = "Failed to reset the stream: " + ExtendedException.getFormattedText(e);
							s_logger.log(Level.FINE, msg);
						}
						manager.releaseWorker(aWorker);
						if (exceptionBeforeRetry != null) {
							throw exceptionBeforeRetry;
						}
						throw new TransformationException(e);
					}
				}

				// The worker goes back to the pool only on success. Every failure path below
				// destroys, kills or releases it instead.
				retVal = aWorker.process(srcInput, props, uri, timeout);
				manager.releaseWorker(aWorker);
				break;
			} catch (RemoteProcessException e) {						
				// Outside In errors are not retried: for the listed codes the worker
				// is destroyed, otherwise it is released, and the error is rethrown.
				if (e instanceof OutsideInClientException) {
					final int code = (int) ((OutsideInClientException) e).getCode();
					switch (code)
					{
					case 0x0003:
					case 0x000d:
					case 0x001e:
					case 0x002e:
					case 0x0030:
					case 0x0080:
					case 0x0081:
					case 0x0083:
					case 0x0084:
					case 0x0100:
					case 0x0101:
					case 0x0102:
					case 0x0103:
					case 0x0104:
					case 0x0105:
					case 0x03c0:
					case 0x03c1:
					
					if (aWorker != null) {
						try {
							if (s_logger.isLoggable(Level.FINE)) {
								final String msg = "OIT SCCERR code: " + ((OutsideInClientException) e).getCode() + " received, calling destroyWorker";
								s_logger.log(Level.FINE, msg);
							}
							manager.destroyWorker(aWorker);
						} catch (RemoteProcessException e1) {
							throw new TransformationException(e1);
						}
					}
						break;
					default:
						try {
							manager.releaseWorker(aWorker);
						} catch (RemoteProcessException e1) {
							throw new TransformationException(e1);
						}
					}// switch code
					throw new TransformationException(e);
				}// if e instanceof OutsideInClientException
				else {
					if (aWorker != null) {
						// On a timeout the worker is killed and the loop tries again. The saved
						// exception is what gets reported if the stream later cannot be reset.
						if (e.getCause() != null && e.getCause() instanceof TimeoutException) {
							s_logger.warning("Terminating Outside In worker process due to timeout (killWorker): " + aWorker.getStateDescription()); //$NON-NLS-1$							
							manager.killWorker(aWorker);
							exceptionBeforeRetry = new TransformationException(e);
						} else {
							TransformationException te = null;
							// Running out of temp disk space is rethrown right after the worker is
							// destroyed, without retrying, because another worker would hit the
							// same limit.
							if (e.getCause() != null && e.getCause() instanceof OutOfTempDiskSpaceException) {
								OutOfTempDiskSpaceException ootdse = (OutOfTempDiskSpaceException) e.getCause();
								te = new TransformationException(ootdse);
							}
							try {
								s_logger.info(
										"Terminating Outside In worker process due to exception (destroyWorker): " + //$NON-NLS-1$
												ExtendedException.getFormattedText(e) + " - " + //$NON-NLS-1$
												aWorker.getStateDescription());
								manager.destroyWorker(aWorker);
							} catch (RemoteProcessException e1) {
								if (te != null) {
									throw te;
								}
								throw new TransformationException(e1);
							}
							if (te != null) {
								throw te;
							}

						}
					}
					// Other remote failures are retried, each time with a new worker. Only the
					// last attempt's failure is thrown.
					if (i + 1 == retryCount) {
						throw new TransformationException(e);
					}
				}
			}
		}

		InyoTracer.exiting();
		return retVal;
	}

	/**
	 * Gets the Outside In version information.
	 * 
	 * @param longFormatVersion whether to return the long format of the version
	 * @return Version information  
	 */
	public String getVersion(boolean longFormatVersion) throws TransformationException {
		InyoTracer.entering();
		String retVal = null;
		// Same retry scheme as transform, but an Outside In error here is also retried. In that
		// case the worker has already been destroyed or released.
		for (int i = 0; i < retryCount; i++) {
			Worker aWorker = null;
			try {
				aWorker = manager.getAvailableWorker();
				if (longFormatVersion) {
					retVal = aWorker.getVersionLongFormat();
				} else {
					retVal = aWorker.getVersion();
				}
				manager.releaseWorker(aWorker);
				break;
			} catch (RemoteProcessException e) {
				
				// This list matches transform's except for 0x03c0 and 0x03c1, which are released
				// rather than destroyed here.
				if (e instanceof OutsideInClientException) {
					final int code = (int) ((OutsideInClientException) e).getCode();
					switch (code)
					{
					case 0x0003:
					case 0x000d:
					case 0x001e:
					case 0x002e:
					case 0x0030:
					case 0x0080:
					case 0x0081:
					case 0x0083:
					case 0x0084:
					case 0x0100:
					case 0x0101:
					case 0x0102:
					case 0x0103:
					case 0x0104:
					case 0x0105:
					
					if (aWorker != null) {
						try {
							if (s_logger.isLoggable(Level.FINE)) {
								final String msg = "OIT SCCERR code: " + ((OutsideInClientException) e).getCode() + " received, calling destroyWorker";
								s_logger.log(Level.FINE, msg);
							}
							manager.destroyWorker(aWorker);
						} catch (RemoteProcessException e1) {
							throw new TransformationException(e1);
						}
					}
						break;
					default:
						try {
							manager.releaseWorker(aWorker);
						} catch (RemoteProcessException e1) {
							throw new TransformationException(e1);
						}
					}// switch code								
				}// if e instanceof OutsideInClientException
				else {
					if (aWorker != null) {
						try {
							manager.destroyWorker(aWorker);
						} catch (RemoteProcessException e1) {
							throw new TransformationException(e1);
						}
					}
				}
				if (i + 1 == retryCount) {
					throw new TransformationException(e);
				}
			}
		}

		InyoTracer.exiting();
		return retVal;
	}

	@Override
	public void terminate() throws TransformationException {
		InyoTracer.entering();

		InyoTracer.exiting();
	}

	/**
	 * Starts this object.
	 */
	private void start() throws RemoteProcessException {
		InyoTracer.entering();

		// start may run only once per instance. getInstance calls it only for a newly created
		// object.
		if (manager != null) {
			throw new IllegalStateException(getClass().getName() + " has been initialized."); //$NON-NLS-1$
		}

		FencedOITransformationWorkerFactory factory = new FencedOITransformationWorkerFactory();
		manager = new FencedWorkerManager(factory);
		manager.initialize(initPoolSize, maxPoolSize);

		InyoTracer.exiting();
	}

	/**
	 * Shuts down this object.
	 */
	private void shutdown() throws RemoteProcessException {
		InyoTracer.entering();

		// Throws IllegalStateException if start never ran.
		ensureInitialized();
		manager.terminate();
		manager = null;
		// TODO wait until all workers are released?

		InyoTracer.exiting();
	}

	/**
	 * Ensures that this object is initialized.
	 * 
	 * @throws IllegalStateException Thrown if this object is not initialized yet.
	 */
	private void ensureInitialized() throws IllegalStateException {
		if (manager == null) {
			throw new IllegalStateException("The instance is not initialized yet."); //$NON-NLS-1$
		}
	}

	/**
	 * Gets a singleton instance of this class.
	 * 
	 * @return a singleton instance of this class.
	 */
	public synchronized static FencedOITransformationManager getInstance() throws RemoteProcessException {
		InyoTracer.entering();

		if (uniqueInstance == null) {
			uniqueInstance = new FencedOITransformationManager(DEFAULT_TIMEOUT, DEFAULT_RETRY_COUNT, DEFAULT_INITPOOLSIZE, DEFAULT_MAXPOOLSIZE);
			uniqueInstance.start();
		}

		InyoTracer.exiting();

		return uniqueInstance;
	}

	/**
	 * Initializes the transformation manager with given configuration properties.
	 * Define valid property keys:
	 * <ul>
	 *   <li>MaxPoolSize: maximum pool size</li>
	 *   <li>InitPoolSize: initial pool size</li>
	 *   <li>RetryCount: retry count</li>
	 *   <li>Timeout: timeout</li>
	 * </ul>   
	 *
	 * @param props configuration properties
	 */
	public static void init(Properties props) throws RemoteProcessException {
		InyoTracer.entering();
		// The given properties act as defaults behind an empty set, so reads fall through to them
		// and they are never modified.
		Properties workingProps = new Properties(props);

		String timeoutStr = workingProps.getProperty(ManagerProperty.TIMEOUT.getPropertyName());
		if (timeoutStr != null) {
			try {
				long timeout = Long.valueOf(timeoutStr);
				DEFAULT_TIMEOUT = timeout;
			} catch (NumberFormatException nbe) {
				// don't throw the exception because we will use default
			}
		}

		String retryStr = workingProps.getProperty(ManagerProperty.RETRY_COUNT.getPropertyName());
		if (retryStr != null) {
			try {
				int retryCount = Integer.valueOf(retryStr);
				DEFAULT_RETRY_COUNT = retryCount;
			} catch (NumberFormatException nbe) {
				// don't throw the exception because we will use default
			}
		}

		String initPoolStr = workingProps.getProperty(ManagerProperty.INIT_POOLSIZE.getPropertyName());
		if (initPoolStr != null) {
			try {
				int initPoolSize = Integer.valueOf(initPoolStr);
				DEFAULT_INITPOOLSIZE = initPoolSize;
			} catch (NumberFormatException nbe) {
				// don't throw the exception because we will use default
			}
		}

		String maxPoolStr = workingProps.getProperty(ManagerProperty.MAX_POOLSIZE.getPropertyName());
		if (maxPoolStr != null) {
			try {
				int maxPoolSize = Integer.valueOf(maxPoolStr);
				DEFAULT_MAXPOOLSIZE = maxPoolSize;
			} catch (NumberFormatException nbe) {
				// don't throw the exception because we will use default
			}
		}

		InyoTracer.exiting();
	}

	/**
	 * Terminates the transformation manager.
	 */
	public static void term() throws RemoteProcessException {
		InyoTracer.entering();
		try {
			if (uniqueInstance != null) {
				uniqueInstance.shutdown();
			}
		} finally {
			uniqueInstance = null;
		}
		InyoTracer.exiting();
	}

	public WorkerManager getManager() {
		return manager;
	}

}
