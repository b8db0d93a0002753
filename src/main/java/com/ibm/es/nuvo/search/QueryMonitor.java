/*
 * Reads monitor settings from a properties file in the working directory's config folder and, when
 * at least one report is switched on, starts a background thread that writes CSV snapshots of
 * shared counters on a fixed interval. Other code updates the public static atomic counters and
 * calls log; the thread reads them once per pass, for at most maxEntries passes. Each enabled
 * report owns a MonResource whose output file opens on its first write, and pass zero writes a
 * header row. Verbose log lines are buffered in a shared list under a lock and drained to file
 * each pass. After the last pass the thread turns verbose logging off, clears the buffer and
 * closes every file.
 */
package com.ibm.es.nuvo.search;

import com.ibm.es.nuvo.GlobalSystem;
import com.ibm.es.nuvo.cache.SearchableCache;
import com.ibm.es.nuvo.inyo.search.QueryManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class QueryMonitor extends Thread {
	/**
	 * Public entry that wraps _startMonitor so any exception, such as a non-numeric interval
	 * rejected by Long.parseLong, is printed and reported as false instead of reaching the caller.
	 */
	public static boolean startMonitor() {
		try {
			return _startMonitor();
		}
		catch (Exception e) {
			ConsoleOut("startMonitor threw exception: " + e.getLocalizedMessage());
			return false;
		}
	}

	/**
	 * Returns true only once the thread has been started; it returns false when the config file is
	 * absent or every enable flag is off.
	 */
	private static boolean _startMonitor() {
		// An empty path resolves to the process working directory, so a working directory of /srv
		// gives /srv/config/ecmts_logging.properties.
		String workingDir = new File("").getAbsolutePath();
		String filename = workingDir + File.separator + "config" + File.separator + "ecmts_logging.properties";
		ConsoleOut("startMonitor, config filename=" + filename);
		File f = new File(filename);
		if (!f.exists()) {
			ConsoleOut("configuration file doesn't exist: " + filename);
			return false;
		}

		Properties props = null;
		FileInputStream in = null;
		try {
			in = new FileInputStream(filename);
			props = new Properties();
			props.load(in);
		}
		catch (FileNotFoundException e) {
			ConsoleOut("Failed to open the parameters file: " + filename);
		}
		catch (IOException e) {
			ConsoleOut("Failed to read the parameters file: " + filename);
		}
		finally {
			// The stream is closed on every path, and a failure while closing is ignored.
			if (in != null) try { in.close(); } catch (Exception e) {}
		}

		// A missing key gives null, so the defaults apply: a log folder under the working
		// directory, tag CSS, a 60 second interval and 3600 passes, which is about one hour at
		// that interval.
		String path = getString(props, "fn.querymonitor.output.file.path");
		if (path == null) {
			path = workingDir + File.separator + "log";
		}

		String tag = getString(props, "fn.querymonitor.output.file.tag");
		if (tag == null) {
			tag = "CSS";
		}

		long interval = getLong(props, "fn.querymonitor.report.interval", 60);
		long maxEntries = getLong(props, "fn.querymonitor.report.max.entries", 3600);

		boolean queryCacheEnabled = getBoolean(props, "fn.querymonitor.enable.query.cache");
		boolean cqcCacheEnabled = getBoolean(props, "fn.querymonitor.enable.continuation.cache");
		boolean srchCacheEnabled = getBoolean(props, "fn.querymonitor.enable.searchable.cache");
		boolean srchCacheDetailEnabled = getBoolean(props, "fn.querymonitor.enable.searchable.cache.detail");
		boolean luceReaderEnabled = getBoolean(props, "fn.querymonitor.enable.search");
		boolean socketIOEnabled = getBoolean(props, "fn.querymonitor.enable.socket.io");
		boolean testIOEnabled = getBoolean(props,"fn.querymonitor.enable.io.test");
		boolean verboseLogEnabled = getBoolean(props,"fn.querymonitor.enable.verbose.log");

		// With every report off, no thread starts and no output file is created.
		if (!queryCacheEnabled && !cqcCacheEnabled && !srchCacheEnabled && !luceReaderEnabled && 
				!socketIOEnabled && !testIOEnabled && !srchCacheDetailEnabled && !verboseLogEnabled) {
			return false;
		}
		
		// The buffer is assigned before the flag is set, so a log call that sees the flag as true
		// always finds a list to add to.
		if (verboseLogEnabled) {
			exLog = new ArrayList<String>();
			verboseLoggingEnabled.set(true);
		}
				
		String testIODirectory = null;
		if (testIOEnabled) {
			testIODirectory = getString(props,"fn.querymonitor.test.io.path");
			// Test IO needs a target directory, so the test is turned off when none is configured.
			if (testIODirectory == null) {
				testIOEnabled = false;
			}
		}
		
		ConsoleOut("output path=" + path + ", file tag=" + tag + ", interval= " + interval + " seconds, max entries=" + maxEntries +
				", query cache enabled=" + queryCacheEnabled + ", continuation cache enabled=" + cqcCacheEnabled +
				", searchable cache enabled=" + srchCacheEnabled + ", search enabled=" + luceReaderEnabled + ", socket io enabled="+socketIOEnabled +
				", testIOEnabled=" + testIOEnabled + ", srchCacheDetailEnabled=" + srchCacheDetailEnabled + ", test io path="+testIODirectory);
		
		// maxEntries is narrowed to int here, while the interval stays in seconds and the
		// constructor converts it.
		QueryMonitor m = new QueryMonitor(path,interval,(int)maxEntries,tag,queryCacheEnabled,cqcCacheEnabled,srchCacheEnabled,luceReaderEnabled,socketIOEnabled,testIOEnabled,testIODirectory,verboseLogEnabled,srchCacheDetailEnabled);
		m.start();
		return true;
	}

	/**
	 * Lets callers skip building log text while verbose logging is off.
	 */
	public static boolean verboseEnabled() {
		return verboseLoggingEnabled.get();
	}
	
	/**
	 * Calls made while the flag is false are dropped. Each line starts with a timestamp including
	 * the zone offset and the calling thread id, and is appended under verboseLogLock, which
	 * processVerboseLog also holds while it drains. A fresh SimpleDateFormat is built on each call
	 * because instances of that class are not thread-safe and log runs on many threads.
	 */
	public static void log(String txt) {
		if (verboseLoggingEnabled.get()) {
			String line = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date(System.currentTimeMillis())) + " " + Thread.currentThread().getId() + " " + txt;
			synchronized(verboseLogLock) {
				exLog.add(line);
			}
		}
	}
	
	/**
	 * Performs a single compare-and-set, which succeeds only if target still holds the value read.
	 * Example: with target at 5, a candidate of 9 sets it to 9 and a candidate of 3 leaves it at
	 * 5. If another thread changes target between the get and the set, this candidate is not
	 * applied.
	 */
	public static void replaceIfGreater(AtomicLong target, long candidate) {
		long curval = target.get();
		if (candidate > curval) {
			target.compareAndSet(curval, candidate);
		}
	}
	
	/**
	 * Returns the trimmed value, so " 120 " becomes "120", or null when the key is missing or its
	 * value is not a String.
	 */
	private static String getString(Properties props, String key) {
		Object o = props.get(key);
		if (o != null && o instanceof String) {
			return ((String)o).trim();
		}
		return null;
	}

	/**
	 * Only "true" in any letter case counts; a missing key, or a value such as "yes" or "1", gives
	 * false.
	 */
	private static boolean getBoolean(Properties props, String key) {
		String v = getString(props, key);
		if (v != null && v.compareToIgnoreCase("true") == 0) {
			return true;
		}
		return false;
	}

	/**
	 * A missing key yields defaultValue, and a present non-numeric value throws
	 * NumberFormatException, which startMonitor catches.
	 */
	private static long getLong(Properties props, String key, long defaultValue) {
		String v = getString(props, key);
		if (v != null) {
			return Long.parseLong(v);
		}
		return defaultValue;
	}

	private static void ConsoleOut(String txt) {
		System.out.println("Query Monitor: " + txt);
	}

	
	/**
	 * Used by the report methods that run on the monitor thread, while log builds its own
	 * formatter.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	
	/**
	 * Per-report state. rid selects the report method in run and filename is fixed at
	 * construction, while file, fout and writer stay null until the first write opens them.
	 */
	private static class MonResource {
		protected MonResource(int rid, String filename) {
			this.rid = rid;
			this.filename = filename;
		}
		protected int rid = 0;
		protected String filename = null;
		protected File file = null;
		protected FileOutputStream fout = null;
		protected BufferedWriter writer = null;
		protected String testIODirectory=null;
	}

	/**
	 * The order of this list is the order in which reports are written within each pass, and the
	 * constructor fixes it.
	 */
	private LinkedList<MonResource> resources = new LinkedList<MonResource>();
	private String outputPath = null;
	private String tag = null;
	private long intervalMs = 0;
	private int maxEntries = 0;
	
	/**
	 * run compares rid against these ids, so the values only need to be distinct.
	 */
	private static final int resourceId_QueryCache = 0;
	private static final int resourceId_ContinuationCache = 1;
	private static final int resourceId_SearchablesCache = 2;
	private static final int resourceId_IndexReader = 3;
	private static final int resourceId_SocketIO = 4;
	private static final int resourceId_SearchablesCacheDetail = 5;
	private static final int resourceId_TestIO = 98;
	private static final int resourceId_VerboseLog = 99;
	
	/**
	 * Adds one MonResource per enabled flag, test IO first and verbose log last, each named
	 * through fmtPath. No file is opened here.
	 */
	public QueryMonitor(String outputPath,long intervalSeconds,int maxEntries,String tag,
			boolean queryCacheEnabled,
			boolean cqcCacheEnabled,
			boolean srchCacheEnabled,
			boolean luceReaderEnabled,
			boolean socketIOEnabled,
			boolean testIOEnabled,
			String testIODirectory,
			boolean verboseLogEnabled,
			boolean srchCacheDetailEnabled) {
		
		this.outputPath = outputPath;
		this.tag = tag;
		// Example: 60 seconds becomes 60000 ms, the sleep between passes.
		this.intervalMs = intervalSeconds * 1000;
		this.maxEntries = maxEntries;
		
		if (testIOEnabled) {
			String filepath = fmtPath("testio");
			MonResource r = new MonResource(resourceId_TestIO, filepath);
			r.testIODirectory = testIODirectory;
			resources.add(r);
		}
		
		if (queryCacheEnabled) {
			String filepath = fmtPath("querycache");
			MonResource r = new MonResource(resourceId_QueryCache, filepath);
			resources.add(r);
		}
		
		if (cqcCacheEnabled) {
			String filepath = fmtPath("continuationcache");
			MonResource r = new MonResource(resourceId_ContinuationCache, filepath);
			resources.add(r);
		}
		
		if (srchCacheEnabled) {
			String filepath = fmtPath("searchablecache");
			MonResource r = new MonResource(resourceId_SearchablesCache, filepath);
			resources.add(r);
		}
		
		if (srchCacheDetailEnabled) {
			String filepath = fmtPath("searchable");
			MonResource r = new MonResource(resourceId_SearchablesCacheDetail, filepath);
			resources.add(r);			
		}
		
		if (luceReaderEnabled) {
			String filepath = fmtPath("search");
			MonResource r = new MonResource(resourceId_IndexReader, filepath);
			resources.add(r);
		}

		if (socketIOEnabled) {
			String filepath = fmtPath("socketio");
			MonResource r = new MonResource(resourceId_SocketIO, filepath);
			resources.add(r);
		}
		
		if (verboseLogEnabled) {
			String filepath = fmtPath("cssverbose");
			MonResource r = new MonResource(resourceId_VerboseLog, filepath);
			resources.add(r);						
		}
	}

	/**
	 * Each pass writes every report in list order and then sleeps intervalMs, and first marks pass
	 * zero so that each report writes its CSV header once. Each row shows the values the counters
	 * hold at that moment.
	 */
	public void run() {
		for (int i=0; i<maxEntries; i++) {			
			boolean first = i == 0;
			for (int ii=0; ii<resources.size(); ii++) {
				MonResource r = resources.get(ii);
				
				if (r.rid == resourceId_QueryCache) {
					processQueryCache(r,first);
				}
				else if (r.rid == resourceId_ContinuationCache) {
					processContinuationCache(r,first);
				}
				else if (r.rid == resourceId_SearchablesCache) {
					processSearchablesCache(r,first);
				}
				else if (r.rid == resourceId_VerboseLog) {
					processVerboseLog(r,first);
				}
				else if (r.rid == resourceId_IndexReader) {
					processIndexReader(r,first);
				}
				else if (r.rid == resourceId_SocketIO) {
					processSocketIO(r,first);
				}
				else if (r.rid == resourceId_TestIO) {
					testIO(r,first);
				}
				else if (r.rid == resourceId_SearchablesCacheDetail) {
					processSearchables(r,first);
				}				
			}
			
			// An interrupt only cuts the current sleep short, and the loop carries on with the
			// next pass.
			try { Thread.sleep(intervalMs); } catch (Exception e) {}		
		}

		// The flag is cleared first so log stops adding lines, and the buffer is then cleared
		// under the lock. Lines buffered since the last pass are dropped, not written.
		verboseLoggingEnabled.set(false);
		synchronized(verboseLogLock) {
			if (exLog != null) {
				exLog.clear();
			}
		}

		// Runs only after all passes are done, so no report writes to a file after it is closed.
		for (int ii=0; ii<resources.size(); ii++) {
			MonResource r = resources.get(ii);
			close(r);
		}
	}

	/**
	 * Counters updated elsewhere and read by processQueryCache. Time totals are in nanoseconds and
	 * are converted on output.
	 */
	public static AtomicInteger queriesAbandoned = new AtomicInteger(0);
	public static AtomicInteger queriesRejected = new AtomicInteger(0);
	public static AtomicLong abandonedBytes = new AtomicLong(0);
	public static AtomicInteger cacheCleared = new AtomicInteger(0);
	public static AtomicInteger idxUpdatedCount = new AtomicInteger(0);
	public static AtomicLong timeInSyncBlock = new AtomicLong(0);
	public static AtomicInteger syncBlockCount = new AtomicInteger(0);
	public static AtomicLong objectsRemoved = new AtomicLong(0);
	public static AtomicLong cachedResultCount = new AtomicLong(0);
	public static AtomicInteger evictExecCount = new AtomicInteger(0);
	
	/**
	 * Builds one CSV row that mixes live values from the query manager's cache with the static
	 * counters above. The columns must stay in the same order as the header.
	 */
	private void processQueryCache(MonResource r,boolean first) {
		if (first) {
			write(r,"timestamp,current.cache.size,cached.query.count,cached.result.count,cache.requests,cache.hit,cache.miss,cache.cleared,index.updated,"
					+ "sync.block.count,time.in.sync.block,objects.removed,abandoned.queries,abandoned.bytes,rejected.queries,eviction.exec.count");
		}
		QueryManager qm =	GlobalSystem.getSingleInstance().getQueryManager();
		write(r,dateFormat.format(new Date(System.currentTimeMillis())) +
				"," + qm.getQueryCache().currentSizeOfCache.get() + 
				"," + qm.getQueryCache().getMainCache().size() +  
				"," + cachedResultCount.get() + 
				"," + qm.getQueryCache().getCacheRequests().get() + 
				"," + qm.getQueryCache().getCacheHit().get() + 
				"," + qm.getQueryCache().getCacheMiss().get() + 
				"," + cacheCleared.get() + 
				"," + idxUpdatedCount.get() + 
				"," + syncBlockCount.get() + 
				"," + nanoToMilli(timeInSyncBlock.get()) + 
				"," + objectsRemoved.get() +				
				"," + queriesAbandoned.get() +
				"," + abandonedBytes.get() +
				"," + queriesRejected.get() +				
				"," + evictExecCount.get() );
	}
	
	
	/**
	 * Continuation cache counters. cqcTimeInEvict holds nanoseconds.
	 */
	public static AtomicLong cqcMaxSize = new AtomicLong(0);
	public static AtomicLong cqcCurrentSize = new AtomicLong(0);	
	public static AtomicLong cqcItemsAdded = new AtomicLong(0);
	public static AtomicLong cqcCacheHit = new AtomicLong(0);
	public static AtomicLong cqcCacheMiss = new AtomicLong(0);
	public static AtomicInteger cqcEvictExecCount = new AtomicInteger(0);
	public static AtomicLong cqcTimeInEvict = new AtomicLong(0);
	public static AtomicLong cqcItemsRemoved = new AtomicLong(0);
	
	/**
	 * Writes one row per pass from static counters only, with the eviction time converted to
	 * milliseconds.
	 */
	private void processContinuationCache(MonResource r,boolean first) {
		if (first) {
			write(r,"timestamp,max.size,current.size,items.added,cache.hit,cache.miss,eviction.exec.count,items.removed,time.in.eviction");
		}
		write(r,dateFormat.format(new Date(System.currentTimeMillis())) +
				"," + cqcMaxSize.get() +
				"," + cqcCurrentSize.get() +
				"," + cqcItemsAdded.get() + 
				"," + cqcCacheHit.get() + 
				"," + cqcCacheMiss.get() + 				
				"," + cqcEvictExecCount.get() + 
				"," + cqcItemsRemoved.get() + 
				"," + nanoToMilli(cqcTimeInEvict.get()));
				
	}
	
	
	/**
	 * Searchable cache counters. Fields with Duration in the name hold nanoseconds, and the Max
	 * fields can be raised through replaceIfGreater.
	 */
	public static AtomicLong srchUpdateLastTimeUsed = new AtomicLong(0);
	public static AtomicLong srchGetDuration = new AtomicLong(0);
	public static AtomicLong srchGetHit = new AtomicLong(0);
	public static AtomicLong srchGetFailures = new AtomicLong(0);
	public static AtomicLong srchGetStaleHit = new AtomicLong(0);
	public static AtomicLong srchGetExecCount = new AtomicLong(0);
	public static AtomicLong srchStartOpenThread = new AtomicLong(0);
	public static AtomicLong srchCreateObject = new AtomicLong(0);
	public static AtomicLong srchCreateDuration = new AtomicLong(0);
	public static AtomicLong srchMaxCreateDuration = new AtomicLong(0);
	public static AtomicLong srchCreateFailures = new AtomicLong(0);
	public static AtomicLong srchWaitOpenDuration = new AtomicLong(0);
	public static AtomicLong srchMaxWaitOpenDuration = new AtomicLong(0);
	public static AtomicLong srchWaitOpenCount = new AtomicLong(0);
	public static AtomicLong srchWaitRefreshDuration = new AtomicLong(0);
	public static AtomicLong srchMaxWaitRefreshDuration = new AtomicLong(0);
	public static AtomicLong srchWaitRefreshCount = new AtomicLong(0);
	public static AtomicLong srchEvictObjects = new AtomicLong(0);
	public static AtomicLong srchEvictDuration = new AtomicLong(0);
	public static AtomicLong srchCloseCount = new AtomicLong(0);
	public static AtomicLong srchCloseDuration = new AtomicLong(0);
	public static AtomicLong srchCacheFullWarnings = new AtomicLong(0);
	public static AtomicLong srchStaleObjectsAdded = new AtomicLong(0);
	public static AtomicLong srchStaleObjectsObtained = new AtomicLong(0);
	public static AtomicLong srchStaleObjectsRemoved = new AtomicLong(0);
		
	
	/**
	 * Cache and stale sizes come live from the SearchableCache singleton, and every other column
	 * comes from the counters above, in header order.
	 */
	private void processSearchablesCache(MonResource r,boolean first) {
		if (first) {
			write(r,"timestamp,current.size,stale.size,update.last.time.used,get.exec.count,get.duration,get.hits,get.stale.hits,get.failures,start.open.thread,create.object,"
					+ "create.duration,max.create.duration,create.failures,wait.open.count,wait.open.duration,max.wait.open.duration,wait.refresh.count,wait.refresh.duration,max.wait.refresh.duration,"
					+ "evict.objects,evict.duration,close.count,close.duration,cache.full.warnings,stale.add,stale.get,stale.remove");
		}
		SearchableCache sc = SearchableCache.getInstance();
		write(r,dateFormat.format(new Date(System.currentTimeMillis()))
				 + "," + sc.getCacheSize()
				 + "," + sc.getStaleSize()				 
				 + "," + srchUpdateLastTimeUsed.get()
				 + "," + srchGetExecCount.get()
				 + "," + nanoToMilli(srchGetDuration.get())
				 + "," + srchGetHit.get()
				 + "," + srchGetStaleHit.get()
				 + "," + srchGetFailures.get()
				 + "," + srchStartOpenThread.get()
				 + "," + srchCreateObject.get()
				 + "," + nanoToMilli(srchCreateDuration.get())
				 + "," + nanoToMilli(srchMaxCreateDuration.get())
				 + "," + srchCreateFailures.get()
				 + "," + srchWaitOpenCount.get()
				 + "," + nanoToMilli(srchWaitOpenDuration.get()) 
				 + "," + nanoToMilli(srchMaxWaitOpenDuration.get())
				 + "," + srchWaitRefreshCount.get()
				 + "," + nanoToMilli(srchWaitRefreshDuration.get())
				 + "," + nanoToMilli(srchMaxWaitRefreshDuration.get())
				 + "," + srchEvictObjects.get()
				 + "," + nanoToMilli(srchEvictDuration.get())
				 + "," + srchCloseCount.get()
				 + "," + nanoToMilli(srchCloseDuration.get())
				 + "," + srchCacheFullWarnings.get()
				 + "," + srchStaleObjectsAdded.get()
				 + "," + srchStaleObjectsObtained.get()
				 + "," + srchStaleObjectsRemoved.get()
				);
	}
	
	/**
	 * Null unless verbose logging was enabled at startup, and accessed only while holding
	 * verboseLogLock.
	 */
	private static ArrayList<String> exLog = null;
	private static AtomicBoolean verboseLoggingEnabled = new AtomicBoolean(false);
	/**
	 * This object serves only as the monitor that log, processVerboseLog and run hold while
	 * touching exLog.
	 */
	private static String verboseLogLock = "e1684809-dde3-47d9-bd53-3c8be2d8f939";
	
	/**
	 * Copies and clears the buffer while holding the lock, then writes outside it, so disk writes
	 * do not block callers of log. The writer is flushed only after the last line of the batch. No
	 * header is written, and an empty batch writes nothing and leaves the file unopened.
	 */
	private void processVerboseLog(MonResource r,boolean first) {
		ArrayList<String> curLog = new ArrayList<String>();
		synchronized(verboseLogLock) {
			for (int i1=0; i1<exLog.size(); i1++) {
				curLog.add(exLog.get(i1));
			}
			exLog.clear();
		}
		
		for (int i=0; i<curLog.size(); i++) {
			boolean flush = i == (curLog.size()-1);
			write(r,curLog.get(i),flush);
		}
	}
	
	
	/**
	 * Index reader counters for opens, closes, the two search kinds and query parsing. Durations
	 * are in nanoseconds.
	 */
	public static AtomicLong luceIROpened = new AtomicLong(0);
	public static AtomicLong luceIROpenedDuration = new AtomicLong(0);
	public static AtomicLong luceIROpenedMaxDuration = new AtomicLong(0);
	
	public static AtomicLong luceIRCISSearch = new AtomicLong(0);
	public static AtomicLong luceIRCISSearchDuration = new AtomicLong(0);
	public static AtomicLong luceIRCISSearchMaxDuration = new AtomicLong(0);
	public static AtomicLong luceIRCISSearchExceptions = new AtomicLong(0);
	
	public static AtomicLong luceIRClosed = new AtomicLong(0);
	public static AtomicLong luceIRClosedDuration = new AtomicLong(0);
	public static AtomicLong luceIRClosedMaxDuration = new AtomicLong(0);
	
	public static AtomicLong luceIRSBSearch = new AtomicLong(0);
	public static AtomicLong luceIRSBSearchDuration = new AtomicLong(0);
	public static AtomicLong luceIRSBSearchMaxDuration = new AtomicLong(0);
	
	public static AtomicLong luceIRSBSearchSorted = new AtomicLong(0);
	public static AtomicLong luceIRSBSearchDurationSorted = new AtomicLong(0);
	public static AtomicLong luceIRSBSearchMaxDurationSorted = new AtomicLong(0);

	public static AtomicLong luceQueryParse = new AtomicLong(0);
	public static AtomicLong luceQueryParseDuration = new AtomicLong(0);
		
	/**
	 * Writes counts next to their total and maximum durations, converted to milliseconds, in
	 * header order.
	 */
	private void processIndexReader(MonResource r,boolean first) {
		if (first) {
			write(r,"timestamp,index.open,index.open.duration,max.index.open.duration,"
					+ "index.cis.search,index.cis.search.duration,max.index.cis.search.duration,search.cis.exceptions,"
					+ "index.close,index.close.duration,max.index.close.duration,"
					+ "index.sb.search,index.sb.search.duration,index.sb.max.search.duration,"
					+ "index.sb.search.sorted,index.sb.search.sorted.duration,index.sb.max.search.sorted.duration,queries.parsed,query.parse.duration");
		}
		write(r,dateFormat.format(new Date(System.currentTimeMillis())) +
				"," + luceIROpened.get() + 
				"," + nanoToMilli(luceIROpenedDuration.get()) + 
				"," + nanoToMilli(luceIROpenedMaxDuration.get()) + 
				"," + luceIRCISSearch.get() + 
				"," + nanoToMilli(luceIRCISSearchDuration.get()) + 
				"," + nanoToMilli(luceIRCISSearchMaxDuration.get()) + 
				"," + luceIRCISSearchExceptions.get() + 
				"," + luceIRClosed.get() + 
				"," + nanoToMilli(luceIRClosedDuration.get()) + 
				"," + nanoToMilli(luceIRClosedMaxDuration.get()) +
				"," + luceIRSBSearch.get() + 
				"," + nanoToMilli(luceIRSBSearchDuration.get()) + 
				"," + nanoToMilli(luceIRSBSearchMaxDuration.get()) + 
				"," + luceIRSBSearchSorted.get() + 
				"," + nanoToMilli(luceIRSBSearchDurationSorted.get()) + 
				"," + nanoToMilli(luceIRSBSearchMaxDurationSorted.get()) +
				"," + luceQueryParse.get() +
				"," + nanoToMilli(luceQueryParseDuration.get())
				);		
	}
	
	/**
	 * Socket counters for header reads and sends, with durations in nanoseconds.
	 */
	public static AtomicLong sockGetHeaders = new AtomicLong();
	public static AtomicLong sockGetHeadersDuration = new AtomicLong();
	public static AtomicLong sockGetHeadersMaxDuration = new AtomicLong();
	public static AtomicLong sockSend = new AtomicLong(0);
	public static AtomicLong sockSendDuration = new AtomicLong(0);
	public static AtomicLong sockSendMaxDuration = new AtomicLong(0);
	
	/**
	 * One row per pass, giving each count followed by its total and maximum time in milliseconds.
	 */
	private void processSocketIO(MonResource r,boolean first) {
		if (first) {
			write(r,"timestamp,get.headers,get.headers.duration,max.get.headers.duration,send,send.duration,max.send.duration");
		}
		write(r,dateFormat.format(new Date(System.currentTimeMillis())) +
				"," + sockGetHeaders.get() + 
				"," + nanoToMilli(sockGetHeadersDuration.get()) + 
				"," + nanoToMilli(sockGetHeadersMaxDuration.get()) +
				"," + sockSend.get() +
				"," + nanoToMilli(sockSendDuration.get()) +
				"," + nanoToMilli(sockSendMaxDuration.get()));
	}
	
	/**
	 * Snapshot of one cache entry as returned by copyMainCacheObjects. lastUseTime is epoch
	 * milliseconds, which are formatted as a date on output.
	 */
	public static class qmSearchable {
		public String name = null;
		public int numberOfWaitingRequests = 0;
		public long lastUseTime = 0;
		public String status = null;
	}
	/**
	 * Pass counter shared by all monitor instances. It tells passes apart because every row of one
	 * pass carries the same timestamp.
	 */
	private static AtomicLong srchDetailIteration = new AtomicLong(0);
	/**
	 * Writes one row per cached entry, each with the shared timestamp and sequence number. A null
	 * list writes no rows for that pass.
	 */
	private void processSearchables(MonResource r,boolean first) {
		if (first) {
			write(r,"timestamp,sequence,index.name,waiting.requests,last.use.time,status");
		}
		String ts = dateFormat.format(new Date(System.currentTimeMillis()));
		long it = srchDetailIteration.getAndIncrement();
		ArrayList<qmSearchable> ls = SearchableCache.getInstance().copyMainCacheObjects();
		if (ls != null) {
			for (int i=0; i<ls.size(); i++) {
				write(r,ts + "," + it + "," + ls.get(i).name + "," + ls.get(i).numberOfWaitingRequests + ","+ dateFormat.format(new Date(ls.get(i).lastUseTime)) + "," + ls.get(i).status); 
			}
		}
	}
	
	
	/**
	 * Acts only on the first pass, timing how long it takes to create, write, read and delete a
	 * file of 1024 blocks of 51200 bytes, which is 52,428,800 bytes.
	 */
	private void testIO(MonResource r,boolean first) {
		if (!first) {
			return;
		}
		
		// The nanoTime suffix makes a clash with an existing file unlikely.
		String filepath = r.testIODirectory + File.separator + "qmiotest" + System.nanoTime();
		File f = new File(filepath);
		
		int _blocks = 1024;
		int _blockSize = 50*1024;
		write(r,"filename: " + filepath + ", data size: " + _blocks * _blockSize); 
		
		
		try {
			long startTm = System.nanoTime();
			boolean created = f.createNewFile();
			long elpTm = System.nanoTime() - startTm;
			write(r,"create file: " + nanoToMilli(elpTm));
			// createNewFile returns false for an existing file, so a file that is already there is
			// never overwritten or deleted.
			if (!created) {
				write(r,"WARNING: existing file, test not performed");
				return;
			}
		}
		catch (Exception e) {
			write(r,"create file failed: " + e.getLocalizedMessage());
			return;
		}
		
		
		// Fills the block with the repeating byte values 0 through 99, then 0 again.
		byte[] buf = new byte[_blockSize];
		byte ch = 0;
		for (int i=0; i<buf.length; i++) {
			buf[i] = ch++;
			if (ch > 99) {
				ch = 0;
			}
		}
		
		
		// Cleared when the write step fails, which skips the read step.
		boolean readOK = true;
		FileOutputStream out = null;
		try {
			long startTm = System.nanoTime();
			out = new FileOutputStream(f);
			for (int i=0; i<_blocks; i++) {
				out.write(buf);
				out.flush();
			}
			out.flush();
			out.close();
			// Set to null after closing so the finally block does not close the stream again.
			out = null;
			long elpTm = System.nanoTime() - startTm;
			write(r,"write file : " + nanoToMilli(elpTm)); 
		}
		catch (Exception e) {
			readOK = false;
			write(r,"write file failed: " + e.getLocalizedMessage());
		}
		finally {
			if (out != null) { try{out.close();}catch(Exception e){} }
			
		}
		
		if (readOK) {
			FileInputStream in = null;
			try {
				long startTm = System.nanoTime();
				int totalBytesRead = 0;
				int totalReads = 0;
				in = new FileInputStream(f);
				while (true) {
					// Each read fills at most one 51200-byte block, so a complete file gives a
					// size of 52428800 bytes, and the reads counter shows how many calls that
					// took.
					int bytesR = in.read(buf);
					if (bytesR < 0) {
						in.close();
						long elpTm = System.nanoTime() - startTm;
						write(r,"read file  : " + nanoToMilli(elpTm) + ", size: " + totalBytesRead + ", reads: " + totalReads); 
						break;
					}
					totalBytesRead += bytesR;
					totalReads += 1;
				}
			}
			catch (Exception e) {
				write(r,"read file failed: " + e.getLocalizedMessage());
			}
			finally {
				if (in != null) { try{in.close();}catch(Exception e){} }
			}
		}
		
		try {
			long startTm = System.nanoTime();
			// File.delete reports failure by returning false, so the catch only covers thrown
			// errors such as SecurityException.
			f.delete();
			long elpTm = System.nanoTime() - startTm;
			write(r,"delete file: " + nanoToMilli(elpTm));
		}
		catch (Exception e) {
			write(r,"delete file failed: " + e.getLocalizedMessage());
		}
	}
	
	/**
	 * Splits the value into whole milliseconds and a remainder. For example, 2500 ns gives 0 and
	 * 2500, which becomes "0.002500".
	 */
	private String nanoToMilli(long ns) {
		long m1 = ns/1000000;
		long m2 = ns % 1000000;
		// fractional part is padded to six digits so that e.g. 1050000 ns reads as 1.050000
		String frac = Long.toString(m2);
		while (frac.length() < 6) {
			frac = "0" + frac;
		}
		String ms = m1 + "." + frac;
		return ms;		
	}
	
	/**
	 * Example: with outputPath /srv/log and tag CSS, the path becomes
	 * /srv/log/querycache-CSS-<epoch millis>.csv.
	 */
	private String fmtPath(String rtype) {
		return outputPath+File.separator+rtype+"-"+tag+"-"+System.currentTimeMillis()+".csv";
	}
	
	/**
	 * Flushes after every line, so rows reach the file while the thread sleeps.
	 */
	private void write(MonResource r, String txt) {
		write(r,txt,true);
	}
	
	/**
	 * Opens the file on first use and replaces any file of the same name, using the platform
	 * default charset. If opening fails, the message is printed, the write below then fails and is
	 * reported too, and that line is lost.
	 */
	private void write(MonResource r, String txt, boolean flush) {
		if (r.writer == null) {
			
			r.file = new File(r.filename);		
			try {
				r.fout = new FileOutputStream(r.file);
				r.writer = new BufferedWriter(new OutputStreamWriter(r.fout));
			}
			catch (Exception e) {
				ConsoleOut("Failed to create log file: " + r.filename + " : " + e.getLocalizedMessage());
			}
			
		}
		try {
			r.writer.write(txt);
			r.writer.newLine();
			if (flush) {
				r.writer.flush();
			}
		}
		catch (Exception e) {
			ConsoleOut("Failed to write log file: " + r.filename + " : " + e.getLocalizedMessage());
		}
	}
	/**
	 * Closes the underlying stream rather than the BufferedWriter. Every write path ends with a
	 * writer flush, so no buffered text is lost. A report that never wrote has no stream, and the
	 * exception this causes is caught and printed.
	 */
	private void close(MonResource r) {
		try {
			r.fout.flush();
			r.fout.close();
		}
		catch (Exception e) {
			ConsoleOut("Failed to close log file: " + r.filename + " : " + e.getLocalizedMessage());
		}
	}
	
}
