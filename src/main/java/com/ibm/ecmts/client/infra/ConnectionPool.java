package com.ibm.ecmts.client.infra;

import com.ibm.ecmts.client.api.TextSearchServer;
import com.ibm.es.nuvo.common.ExtendedException;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Stack;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;

public class ConnectionPool {

    private static final String s_className = ConnectionPool.class.getName();
	private static final ECMTSClientLogger s_logger = new ECMTSClientLogger(s_className);

	

	// Connections idle for more than CONNECTION_IDLE_TIMEOUT milliseconds are removed from the pool
	// by a cleanup thread. The thread sleeps until the oldest idle connection expires, plus
	// CONNECTION_IDLE_TIMEOUT_GRACE milliseconds.
	private static final int CONNECTION_IDLE_TIMEOUT = 240 * 1000; // 4 minutes in milliseconds
	private static final int CONNECTION_IDLE_TIMEOUT_GRACE = 30 * 1000; // in milliseconds
	private static final String copyright = "Northwind Systems Confidential OCO Source Materials © Copyright Northwind Systems 2006, 2012. " +
			"  US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP " +
			"Schedule Contract with Northwind Systems";
	private static ConnectionPool s_pool = new ConnectionPool();

	private Hashtable<String,HostStack> m_connectionsMap = new Hashtable<String,HostStack>();
	
	private int m_maxConnectionPerServer = 150;
	private int m_maxMiddleTermConnectionPerServer = 100;
	private int m_maxLongTermConnectionPerServer = 50;
	
	private ConnectionPool()
	{
		ConnectionPoolCleaner cleaner = new ConnectionPoolCleaner();
		cleaner.start();
	}
	
	enum ConnectionScope
	{
		SHORT, MIDDLE, LONG		
	};
	
	class HostStack
	{
		private volatile int m_activeConnections = 0;
		private volatile int m_activeMiddleTermConnections = 0;
		private volatile int m_activeLongTermConnections = 0;
		private Stack<InyoClient> m_stack = new Stack<InyoClient>(); // Idle connections
		private Semaphore m_mutex = new Semaphore(1);
		private String m_event = "event"; // Monitor used to wait for released connections
		private String m_connectionStr;
		private static final int SECONDS_BETWEEN_POOL_IS_EXHAUSTED_MSG = 30; 
		private volatile long timeOfLastPoolIsExhaustedMsg = 0;
		
		/**
		 * Not thread safe, call it while holding m_mutex.
		 * A connection of a given scope is limited by the maximum of its own scope
		 * and by the maxima of all shorter scopes.
		 */
		private boolean areLimitsFull(ConnectionScope expectedConnectionScope)
		{
			// Scopes nest: a LONG connection also counts as MIDDLE and SHORT, so it is checked
			// against all three limits. With the defaults 150/100/50, a LONG request waits once 50
			// LONG, 100 MIDDLE-or-LONG, or 150 total are active.
			if (expectedConnectionScope == ConnectionScope.SHORT)
			{
				// Only the total limit applies
				return (m_activeConnections  >= m_maxConnectionPerServer);
			}
			else  if (expectedConnectionScope == ConnectionScope.MIDDLE)
			{
				return ( (m_activeConnections  >= m_maxConnectionPerServer) 
						|| (m_activeMiddleTermConnections  >= m_maxMiddleTermConnectionPerServer));
			}
			else
			{
				return ( (m_activeConnections  >= m_maxConnectionPerServer)
						|| (m_activeMiddleTermConnections  >= m_maxMiddleTermConnectionPerServer) 
						|| (m_activeLongTermConnections  >= m_maxLongTermConnectionPerServer));
			}			
		}
		
		private String getConnectionStatuses()
		{
			return	"\t" + ConnectionScope.SHORT.toString() + ":\t" + m_activeConnections  + "/" +   m_maxConnectionPerServer + " connections used" + System.getProperty("line.separator") + 					 
					"\t" + ConnectionScope.MIDDLE.toString() + ":\t" + m_activeMiddleTermConnections  + "/" +   m_maxMiddleTermConnectionPerServer + " connections used" + System.getProperty("line.separator") + 					
					"\t" + ConnectionScope.LONG.toString() + ":\t" + m_activeLongTermConnections + "/" + m_maxLongTermConnectionPerServer + " connections used";
		}
		
		private InyoClient acquire(TextSearchServer serverObject, ConnectionScope expectedConnectionScope)
		{
			InyoClient client = null;
	
			boolean bMutexAcquired = false;

			try
			{
				m_mutex.acquireUninterruptibly();

				bMutexAcquired = true;

				// If we have a pool that is already at its limits - we should not proceed
				while (areLimitsFull(expectedConnectionScope))
				{
					// Compares milliseconds, so the 30-second interval is scaled by 1000. The
					// first check always logs because the last-message time starts at 0.
					if (timeOfLastPoolIsExhaustedMsg + SECONDS_BETWEEN_POOL_IS_EXHAUSTED_MSG * 1000 < System.currentTimeMillis())
					{
						// Warn at most once every SECONDS_BETWEEN_POOL_IS_EXHAUSTED_MSG seconds
						s_logger.warning("You have reached the maximum number of permitted connections... waiting for one to become available. Consider limiting the number of concurrent search and indexing requests to the server." + System.getProperty("line.separator") + getConnectionStatuses());			
						timeOfLastPoolIsExhaustedMsg = System.currentTimeMillis();
					}
					// The mutex is released only inside the monitor, so a release() that runs
					// notifyAll after this point cannot fire before wait() starts and be missed.
					synchronized (m_event) 
					{
						m_mutex.release();
						bMutexAcquired = false;
		
						try
						{
							// A wakeup does not promise a free slot; the loop checks the limits
							// again under the mutex before going on.
							m_event.wait();
						}
						catch (InterruptedException e)
						{
							// An interrupt is only printed and the wait is retried, so a waiting
							// caller cannot be cancelled by interrupting it.
							e.printStackTrace();
						}						
					}
										
					m_mutex.acquireUninterruptibly();
					bMutexAcquired = true;					
				}
					
				// Reuses the newest idle connection when there is one; only the locale is
				// refreshed from the server object, while a new client takes the server's full
				// connection parameters.
				if (m_stack.size() == 0)
				{
					client = new InyoClient(serverObject.getConnectionParameters());
				}
				else
				{
					client = m_stack.pop();
					client.setLocale(serverObject.getLocale());
				}

					
				// The scope is stored on the client so that release() decrements the same counters
				// this call increments.
				client.setConnectionScope(expectedConnectionScope);
				
				if (expectedConnectionScope == ConnectionScope.SHORT)
				{
					m_activeConnections++;
				}
				else if (expectedConnectionScope == ConnectionScope.MIDDLE)
				{
					m_activeConnections++;
					m_activeMiddleTermConnections++;
				}
				else if (expectedConnectionScope == ConnectionScope.LONG)
				{
					m_activeConnections++;
					m_activeMiddleTermConnections++;
					m_activeLongTermConnections++;
				}			
				if (s_logger.isLoggable(Level.FINER)) {			
					s_logger.finer("Created a " + expectedConnectionScope.toString() + " type connection. " + System.getProperty("line.separator") + getConnectionStatuses());					
				}
			}
			finally
			{
				// The flag tracks ownership because the wait loop drops the mutex; releasing a
				// semaphore that is not held would raise its permit count above 1.
				if (bMutexAcquired) m_mutex.release(); 
			}							
			return client;
		}

		/**
		 * 
		 * @param client
		 * @param isLost true if the connection is lost and must not be returned to the idle connections
		 */
		private void release(InyoClient client, boolean isLost)
		{
			// The release time is set before the push, so idle order matches stack order: index 0
			// is oldest and the top is newest.
			client.setLastReleasedTime(System.currentTimeMillis());
			boolean bMutexAcquired = false;

			try
			{
				m_mutex.acquireUninterruptibly();

				bMutexAcquired = true;
				
				// A lost connection is not pushed back, but its counters are still decremented so
				// that its slot frees up.
				if (!isLost)
				{
					m_stack.push(client);
				}

				ConnectionScope connectionScope = client.getConnectionScope();
				
				if (connectionScope == ConnectionScope.SHORT)
				{
					m_activeConnections--;
				}
				else if (connectionScope == ConnectionScope.MIDDLE)
				{
					m_activeConnections--;
					m_activeMiddleTermConnections--;
				}
				else if (connectionScope == ConnectionScope.LONG)
				{
					m_activeConnections--;
					m_activeMiddleTermConnections--;
					m_activeLongTermConnections--;
				}
				
				if (s_logger.isLoggable(Level.FINER)) {	
					s_logger.finer("Released a " + connectionScope.toString() + " type connection. "  + System.getProperty("line.separator") + getConnectionStatuses() );										
				}

			}
			finally
			{
				if (bMutexAcquired) m_mutex.release();

				// Notify all listeners that we have resources available				
				synchronized (m_event) 
				{
					// Waiters are notified even for a lost connection, because a slot is freed
					// either way.
					m_event.notifyAll();
				}
			}			
		}

		/**
		 * Make sure that there are no connection that remained unused for more than CONNECTION_IDLE_TIMEOUT  (4 minutes).
		 * If a connection is too old, it is closed and removed from the list of available connections. 
		 * @return Returns the age of the oldest connection currently in the client pool. If the pool is now empty, 0 is return
		 */
		private long cleanConnections() {
			boolean bMutexAcquired = false;
			long ageOfOldestConnection = 0;
			
			try
			{
				m_mutex.acquireUninterruptibly();

				bMutexAcquired = true;
				
				// Unused; the loop reads the live size because entries are removed as it goes.
				int size = m_stack.size();
				
				InyoClient inyoClient = null;
				// traverse the stack from oldest to newest and remove connections which are too old 				
				while (m_stack.size() > 0) {					
					// Index 0 is the oldest idle connection, so the scan can stop at the first one
					// that has not expired.
					inyoClient = m_stack.get(0);					
					
					if (System.currentTimeMillis() - inyoClient.getLastReleasedTime() >=  CONNECTION_IDLE_TIMEOUT) {						
						inyoClient = m_stack.remove(0);						
						inyoClient.close();	
					}
					else
					{
						// Returns the age of the first connection still alive. If every idle
						// connection expired, or there were none, the method returns 0.
						ageOfOldestConnection = System.currentTimeMillis() - inyoClient.getLastReleasedTime();
						return ageOfOldestConnection;
					}						
				}
			}
			finally
			{
				if (bMutexAcquired) m_mutex.release();
			}	
			return ageOfOldestConnection;
		}

		public String toString() {
			try
			{
				m_mutex.acquireUninterruptibly();
				return  "HostStack (" + m_connectionStr + "): " +
						"Active=" + m_activeConnections +
						", ActiveMiddleTerm=" + m_activeMiddleTermConnections +
						", ActiveLongTerm=" + m_activeLongTermConnections +
						", Idle=" + m_stack.size();
			}
			finally
			{
				m_mutex.release();
			}
			

		}
		
	}

	/**
	 * Acquire a connection of the given scope from the pool.
	 * @param serverObject
	 * @param expectedConnectionScope
	 */
	private InyoClient acquire(TextSearchServer serverObject, ConnectionScope expectedConnectionScope)
	{		
		HostStack stack;

		synchronized (m_connectionsMap)
		{
			// The pool is keyed by connection string, so server objects with equal strings share
			// one HostStack and its limits.
			stack = m_connectionsMap.get(serverObject.getConnectionStr());
			
			if (stack == null)
			{
				stack = new HostStack();
				stack.m_connectionStr = serverObject.getConnectionStr();
				m_connectionsMap.put(serverObject.getConnectionStr(),stack);
			}
		}
		
		return stack.acquire(serverObject,expectedConnectionScope);
	}

	/**
	 * Acquire a short termed connection from the pool.
	 * @param serverObject
	 */
	public InyoClient acquire(TextSearchServer serverObject)
	{
		return acquire(serverObject, ConnectionScope.SHORT);
	}
	
	/**
	 * Acquire a middle termed connection from the pool.  
	 * @param serverObject
	 */
	public InyoClient acquireMiddleTerm(TextSearchServer serverObject)
	{
		return acquire(serverObject, ConnectionScope.MIDDLE);
	}
	
	/**
	 * Acquire a long termed connection from the pool.
	 * @param serverObject
	 */
	public InyoClient acquireLongTerm(TextSearchServer serverObject)
	{
		return acquire(serverObject, ConnectionScope.LONG);
	}
	
	/**
	 * If no stack exists for the client's connection string, a new one is created, and its
	 * counters then go negative.
	 */
	private void release(InyoClient client, boolean isLost) {
		HostStack stack;

		synchronized (m_connectionsMap) {
			stack = m_connectionsMap.get(client.getConnectionStr());

			if (stack == null) {
				stack = new HostStack();
				stack.m_connectionStr = client.getConnectionStr();
				m_connectionsMap.put(client.getConnectionStr(), stack);
			}
		}

		stack.release(client, isLost);
	}

	/**
	 * Regular release of an open connection. Each client that acquired a connection MUST call this method. 
	 * @param client
	 */
	public void release(InyoClient client) {
		release(client, false);		
	}
	
	/**
	 * Release a connection that is already closed, e.g. due to an exception treated like a network error. 
	 * @param client
	 */
	public void releaseLostConnection(InyoClient client) {
		release(client, true);		
	}

	public static ConnectionPool getInstance()
	{
		return s_pool;
	}

	public int getMaxConnectionPerServer() {
		return m_maxConnectionPerServer;
	}

	/**
	 * The new limit is read by areLimitsFull on the next check; waiting threads are not woken when
	 * it changes.
	 */
	public void setMaxConnectionPerServer(int maxConnectionPerServer) {
		this.m_maxConnectionPerServer = maxConnectionPerServer;
	}

	public int getMaxLongTermConnectionPerServer() {
		return m_maxLongTermConnectionPerServer;
	}

	public void setMaxLongTermConnectionPerServer(int maxLongTermConnectionPerServer) {
		this.m_maxLongTermConnectionPerServer = maxLongTermConnectionPerServer;
	}

	public int getMaxMiddleTermConnectionPerServer() {
		return m_maxMiddleTermConnectionPerServer;
	}

	public void setMaxMiddleTermConnectionPerServer(int mMaxMiddleTermConnectionPerServer) {
		this.m_maxMiddleTermConnectionPerServer = mMaxMiddleTermConnectionPerServer;
	}

	/**
	 * Connection pool cleaner, sleeps and periodically makes sure there are no connections that remained unused for more than CONNECTION_IDLE_TIMEOUT milliseconds  (4 minutes).
	 * If a connection is too old, the cleaner closes and removes it from the list of available connections.
	 */
	class ConnectionPoolCleaner extends Thread 	
	{
		// 4 minutes by default, shortened by the run method according to the age of the oldest idle connection
		long waitForTheNextCleanInvocation = CONNECTION_IDLE_TIMEOUT; 
	
		ConnectionPoolCleaner()
		{
			setDaemon(true);
		}
		
		@Override
		public void run() {
			
			while (true) {
				
				try {
					// Sleeps until the oldest idle connection should have expired, plus the grace
					// period. For example, if the oldest is 60 s old, the next sleep is 180 s + 30
					// s.
					Thread.sleep(waitForTheNextCleanInvocation + CONNECTION_IDLE_TIMEOUT_GRACE);
					// The sleep is reset to the full timeout, then shortened below by any host
					// whose oldest idle connection is younger.
					waitForTheNextCleanInvocation = CONNECTION_IDLE_TIMEOUT;
				} catch (InterruptedException e) {
					
					// An interrupt is logged and the cleaning pass runs at once, without finishing
					// the sleep.
					ExtendedException ee = new ExtendedException(e);
					s_logger.severe(ee.getFormattedText(true));
					
				}

				// The map stays locked for the whole pass, so acquire and release calls that look
				// up a stack wait until every host is cleaned.
				synchronized (m_connectionsMap) {

					Collection<HostStack> serversPoolStack = m_connectionsMap
							.values();

					for (HostStack hostStack : serversPoolStack) {
						long ageOfOldestConnection = hostStack.cleanConnections();
						// A host with no idle connections returns 0, which yields the full timeout
						// and so never shortens the wait.
						waitForTheNextCleanInvocation = Math.min(waitForTheNextCleanInvocation, CONNECTION_IDLE_TIMEOUT - ageOfOldestConnection);
					}

				}
			}

		}	
	}	

	@Override
	public String toString() {
		String str = "";

		synchronized (m_connectionsMap) {

			Collection<HostStack> serversPoolStack = m_connectionsMap
					.values();

			for (HostStack hostStack : serversPoolStack) {
				str += hostStack.toString() + "\n";
			}

		}
		
		return str;
	}	
}
