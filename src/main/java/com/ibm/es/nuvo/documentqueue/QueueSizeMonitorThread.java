/*
 * Periodically samples document-queue counters, query counts, merge, batch and block-cache figures
 * and JVM and operating-system figures, and writes each sample to the monitor logger as one
 * comma-separated line. The same pass also pushes a subset of these values to named meters on the
 * listener. The run loop waits while the configured frequency is 0, writes a configuration header
 * and a column-title line once, then calls reportQueueSize on each pass and sleeps for the
 * configured number of seconds. getQueuesCurrentState builds a multi-line snapshot of most of the
 * same values on demand, apart from the loop. stopQueueMonitor sets a volatile flag that the loop
 * checks.
 */
package com.ibm.es.nuvo.documentqueue;

import com.filenet.pch.Listener;
import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.ecmts.common.config.validation.ValidationException;
import com.ibm.es.nuvo.bufferCache.BlockCache;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.indexer.CustomConcurrentMergeScheduler;
import com.ibm.es.nuvo.inyo.ingest.BatchInfo;
import com.ibm.es.nuvo.inyo.ingest.DocIngestHandler;
import com.ibm.es.nuvo.inyo.search.SelectionHandler;
import com.ibm.es.nuvo.inyo.search.parallel.ConcurrentSearchExecutionManager;
import com.ibm.es.nuvo.inyo.util.InyoException;
import com.ibm.es.nuvo.inyo.util.InyoUtil;
import com.ibm.es.nuvo.inyo.util.OOMEShutDown;
import com.ibm.es.nuvo.logging.XMLLogRecordFormatter;
import com.ibm.es.nuvo.util.VersionUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.util.Enumeration;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.ObjectName;

/**
 * 
 * Monitoring Title Line Legend
 * Time(sec) - [Timestamp]
 * Total number of processed documents - [Counter] 
 * Total size of processed documents (KB) - [Counter] 
 * Total number of add requests that failed - [Counter] 
 * Total number of successful add requests
 * Total size of successful add requests (KB)
 * Total number of delete requests that failed 
 * Total number of successful delete requests
 * Documents in the input queue - [Gauge] 
 * Input queue size (in bytes) - [Gauge] 
 * Documents in the output queue - [Gauge] 
 * Output queue size (in bytes) in bytes - [Gauge] 
 * Documents waiting for preprocessing - [Gauge] 
 * Documents currently in preprocessing - [Gauge] 
 * Documents waiting for indexing - [Gauge]
 * Documents currently being indexed - [Gauge]
 * Number of concurrent queries - [Gauge] 
 * Total number of queries - [Counter] 
 * Used Heap Memory (MB) - [Gauge]
 * Thread count - [Gauge]
 * System Load - [Gauge]
 * Open File Descriptors of the process - [Gauge]
 * Free Physical Memory - [Gauge]
 * Batches being preprocessed / indexed
 * Active Merges - [Gauge]
 * Merge Size in MB - [Gauge]
 * Percentage of the file system block cache that is filled with file blocks - [Gauge]
 * Concurrent Mode Queries Running
 * Total Concurrent Mode Queries Run
 * Total Concurrent Mode Queries Requested
 * Concurrent Mode Active Threads
 * 
 * This class is responsible for monitoring the document queues size.
 * This is done by logging the queues status every "x" seconds. 
 *
 */
public class QueueSizeMonitorThread extends Thread
{
	
	/**
	 * For collecting diagnostic information into the application log file
	 */
    private static final Logger s_logger = Logger.getLogger(QueueSizeMonitorThread.class.getName()+"Logger");
    
    /**
     * Receives the header and every data line at CONFIG level, so the CONFIG level must be enabled
     * on this logger for the report to appear; diagnostics go to s_logger instead.
     */
    protected static final Logger monitor = Logger.getLogger( QueueSizeMonitorThread.class.getName());
	
	/**
	 * Volatile so that a call to stopQueueMonitor from another thread is seen by the loop in run.
	 */
	private volatile boolean stop = false;
    /**
     * Monitoring-frequency value that means monitoring is switched off.
     */
    private int IDLE_TO = 0;
    /**
     * Seconds between re-reads of the frequency setting while monitoring is off.
     */
    private int IDLE_SLEEP_TO = 30;    
    public static int restPort = 9000;
    private static boolean restStarted = false;
    /**
     * Target of the named meters set in reportQueueSize; it stays null when the constructor's
     * ValidationException is caught.
     */
    Listener listener = null;
	
	/**
	 * The queues data . This class provides information about them
	 */
	private QueuesData queuesData;
	
	/**
	 * Names the platform OperatingSystem MBean, which is queried for the OpenFileDescriptorCount
	 * and FreePhysicalMemorySize attributes; it stays null if creation throws.
	 */
	ObjectName objName = null;
	
    /**
     * Public integer identifiers for the reported values; from 2 to 16 they match the title
     * columns when the time column counts as 1.
     */
    public static final int NumberOfProcessedDocuments               = 2;
    public static final int SizeOfProcessedDocuments                 = 3;
    public static final int FailedAddRequests                        = 4;
    public static final int SuccessfulAddRequests                    = 5;
    public static final int SizeOfSuccessfulAddRequests              = 6;
    public static final int FailedDeleteRequests                     = 7;
    public static final int SuccessfullDeleteRequests                = 8;
    public static final int DocumentsInTheInputQueue                 = 9;
    public static final int DocumentsInputQueueSize                  = 10;
    public static final int DocumentsInTheOutputQueue                = 11;
    public static final int DocumentsOutputQueueSize                 = 12;
    public static final int DocumentsWaitProcess                     = 13;
    public static final int DocumentsProcess                         = 14;
    public static final int DocumentsWaitIndex                       = 15;
    public static final int DocumentsIndex                           = 16;
    public static final int MemoryUsage                              = 17;
    public static final int ConcurrentQueries                        = 18;
    public static final int TotalQueries                             = 19;
    public static final int ThreadCount                              = 20;
    public static final int SystemLoad                               = 21;
    public static final int OpenFD                                   = 22;
    public static final int FreePM                                    = 23; 

    public static final int Batch                                     = 24; 

	/**
	 * Constructor
	 * @param queuesData
	 * @param name
	 * @param waitTimeSec
	 * @throws FileNotFoundException 
	 */
	public QueueSizeMonitorThread(QueuesData queuesData, String name, int waitTimeSec, String installPath) throws FileNotFoundException
	{
		super(name);
		
		this.queuesData = queuesData;
		
		try 
		{
			// A ValidationException here is swallowed, so the thread is still built and the
			// listener field keeps its null value.
			this.listener = new Listener( "ECMTS", CFG.System().getVersion(), null, installPath, null, true );
		} catch ( ValidationException e1 ) {
		}
		try {
			// Any Throwable is only logged at info level, so construction goes on without the
			// MBean name.
			this.objName = new ObjectName("java.lang:type=OperatingSystem");
		} catch (Throwable t) {
			s_logger.info("Exception while initializing object name: " + ExtendedException.getFormattedText(t));
		}
	}
	
	/* 
	 * (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run ()
	{
		try {
			// Blocks before the header is written while monitoring is off, re-reading the setting
			// every 30 seconds (30000 ms).
			while (CFG.System().getMonitorQueuesFrequency().intValue() == IDLE_TO) 
			{
				Thread.sleep(IDLE_SLEEP_TO * 1000);
			}
			
			// The header and title line are written once per thread, before the first data line.
			printTitle();
		} catch (Throwable exception) {
			s_logger.warning("Error printing title line into Queue Status Monitoring log file "+new InyoException(exception).getFormattedText(true));	
			// Any failure in the wait or the header, an interrupt during the idle sleep included,
			// ends the thread before any sample is taken.
			return;
		} 
		
		try {
			while (!stop)
			{
				boolean printedExceptionWarning = false;
			    initRest();
				try 
				{
					// IOExceptions and other Throwables are only logged, so one failed sample does
					// not end the loop.
					reportQueueSize();
				}
				catch (IOException exception)	
				{
					if (!printedExceptionWarning) 
					{
						printedExceptionWarning = true;
						
						s_logger.warning("IOException while printing into Queue Status Monitoring log file "+new InyoException(exception).getFormattedText(true));	
					}	
				} catch (OutOfMemoryError e) {
					// An OutOfMemoryError is handed to the shutdown helper instead of being logged
					// like other failures.
					OOMEShutDown.shutDown(e);
				}	catch (Throwable exception) {
					if (!printedExceptionWarning) {
						printedExceptionWarning = true;
						
						s_logger.warning("Exception while printing into Queue Status Monitoring log file "+new InyoException(exception).getFormattedText(true));
					}
				}
				
				try 
				{
					// The frequency is read again on every pass, so a configuration change takes
					// effect at the next sleep; the value is in seconds, for example 60 gives
					// 60000 ms.
					// A frequency of IDLE_TO (0) turns monitoring off again; the thread then polls
					// the setting every IDLE_SLEEP_TO seconds until it changes.
					int frequency = CFG.System().getMonitorQueuesFrequency().intValue();
					while (frequency == IDLE_TO && !stop)
					{
						Thread.sleep(IDLE_SLEEP_TO * 1000);
						frequency = CFG.System().getMonitorQueuesFrequency().intValue();
					}
					// When the flag is set during the idle wait, the inner loop exits with
					// frequency 0, so this sleep of 0 ms returns at once and the outer check ends
					// the loop. A negative frequency makes Thread.sleep throw
					// IllegalArgumentException, which is not caught here and ends the thread.
					Thread.sleep((frequency * 1000));
				} 
				catch (InterruptedException exception) 
				{
					// An interrupt during any sleep ends the thread at once, without waiting for
					// the stop flag.
					return;
				} 
			}
		} catch (OutOfMemoryError e) {
			// Catches an OutOfMemoryError raised outside the per-pass handler, for example while
			// reading the frequency.
			OOMEShutDown.shutDown(e);
		}
	}

	/**
	 * @throws IOException
	 */
	private void printTitle() throws IOException
	{			
		monitor.config("Server version:"+VersionUtils.getServerVersion());
		monitor.config("");
		monitor.config("Queue data:");
		
		// If one of the limit reads throws, the limit lines after it are skipped, but the header
		// continues.
		try
		{
			monitor.config("Maximum number of documents:"+CFG.System().getDocumentQueueSize());
			monitor.config("Input queue - maximum memory:"+CFG.System().getInputQueueMemorySize());
			monitor.config("Output queue - maximum memory:"+CFG.System().getOutputQueueMemorySize());
		}
		catch (ValidationException e)
		{	
		}
		
		monitor.config("");		
		// The column order here must match the order of the appends in reportQueueSize, since
		// readers of the log match values to titles only by position.
		monitor.config("Time(sec)," +
				"Total number of processed documents," +
				"Total size of processed documents (KB)," +
				"Total number of add requests that failed,"+ 
				"Total number of successful add requests," +		
				"Total size of successful add requests (KB)," +
				"Total number of delete requests that failed,"+
				" Total number of successful delete requests," +
				"Documents in the input queue,"+
				"Input queue size (in bytes),"	+
				"Documents in the output queue," +
				"Output queue size (in bytes)," +
				"Documents waiting for preprocessing," +
				"Documents currently in preprocessing," +
				"Documents waiting for indexing," +
				"Documents currently being indexed," +
				"Number of concurrent queries," +
				"Total number of queries," +
				"Used Heap Memory (MB)," +
				"Thread Count," +
				"System Load," +
				"Open File Descriptors," +
				"Free Physical Memory," +
				"Batches," +
				"Active Merges," +
				"Merge size (MB)," +
				"Block Cache Used Percentage," +
				"Concurrent Mode Queries Running," +
				"Total Concurrent Mode Queries Run," +
				"Total Concurrent Mode Queries Requested," +
				"Concurrent Mode Active Threads");
	}
	
	/**
	 * Writes information about the queues into the queue log file
	 * 
	 * @throws IOException
	 */
	private void reportQueueSize() throws IOException
	{
	    
		// Collects one comma-separated data line; the values are appended in the same order as the
		// title columns.
		StringBuilder str = new StringBuilder(200);
				
		// A Throwable anywhere in this block stops the remaining appends, but the partial line is
		// still logged at the end, so such a line has fewer columns than the title.
		try
		{
			long							totalDocsProcessed;
			long							totalMemProcessed;
			long                            totalNumOfFailedAddedDocs;
			long                            totalNumOfSuccessfullyAddedDocs;
			long                            totalSizeOfSuccessfullyAddedDocs;
			long                            totalNumOfFailedDelDocs;
			long                            totalNumOfSuccessfulyDelDocs;
			int								inputQDocs;
			long							inputQMem;
			int								inputQCheckedOutDocs;
			int								ouputQDocs;
			long							ouputQMem;
			int								ouputQCheckedOutDocs;
			int								concurrentQueries;
			long							totalQueries;
			long							usedHeapMemory;
			int								activeMerges;
			long							mergesSizeMB;
            int                             concurrentModeQueriesRunning;
            long                            concurrentModeQueriesRun;
            long                            concurrentModeQueriesRequested;
            int                             concurrentModeActiveThreads;
			
			totalDocsProcessed = queuesData.getTotalDocsProcessed();
			// Integer division turns bytes into whole KB, for example 5000 bytes gives 4 KB.
			totalMemProcessed = queuesData.getTotalMemProcessedInput() / 1024;
			totalNumOfFailedAddedDocs = queuesData.getTotalNumberOfFailedAddedDocs();
			totalNumOfSuccessfullyAddedDocs = queuesData.getTotalNumberOfSuccessfullyAddedDocs();
			totalSizeOfSuccessfullyAddedDocs = queuesData.getTotalSizeOfSuccessfullyAddedDocs() / 1024 ;
			totalNumOfFailedDelDocs = queuesData.getTotalNumberOfFailedDelDocs();
			totalNumOfSuccessfulyDelDocs = queuesData.getTotalNumberOfSuccessfullyDelDocs();
			inputQDocs = queuesData.getNumbetOfDocumentsInInputQueue();
			inputQMem = queuesData.getQueueMemorySizeInput();
			inputQCheckedOutDocs = queuesData.getNumberOfCheckedOutDocsInput();
			ouputQDocs = queuesData.getNumbetOfDocumentsInOutputQueue();
			ouputQMem = queuesData.getQueueMemorySizeOutput();
			ouputQCheckedOutDocs = queuesData.getNumberOfCheckedOutDocsOutput();
			concurrentQueries = SelectionHandler.getNumConcurrentQueries();
			totalQueries = SelectionHandler.getNumTotalQueries();
			// Heap bytes are divided twice by 1024 and truncated to whole MB, for example
			// 3,145,727 bytes gives 2 MB.
			usedHeapMemory = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed() / 1024 / 1024;
			activeMerges = CustomConcurrentMergeScheduler.getTotalNumMerges();
			mergesSizeMB = CustomConcurrentMergeScheduler.getTotalMergeSizeBytes() / 1024 / 1024;
            concurrentModeQueriesRunning       = ConcurrentSearchExecutionManager.numOfRunningQueries();
            concurrentModeQueriesRun           = ConcurrentSearchExecutionManager.totalNumOfQueriesRun();
            concurrentModeQueriesRequested     = ConcurrentSearchExecutionManager.totalNumOfQueriesRequested();
            // When no instance exists, 0 is reported as the number of active threads.
            concurrentModeActiveThreads        = ((ConcurrentSearchExecutionManager.getInstance() != null) ? ConcurrentSearchExecutionManager.getInstance().numOfActiveThreads() : 0);
			
			str.append(XMLLogRecordFormatter.getStandardDate());
			str.append(',');
			
			str.append(totalDocsProcessed);
			str.append(',');
			// Only some columns are also pushed to listener meters, each looked up by its display
			// name.
			listener.lookupMeter("Total number of processed documents").setValue(totalDocsProcessed);
			
			str.append(totalMemProcessed);
			str.append(',');
			listener.lookupMeter("Total size of processed documents").setValue(totalMemProcessed);
		
			str.append(totalNumOfFailedAddedDocs);
			str.append(',');
			
			str.append(totalNumOfSuccessfullyAddedDocs);
			str.append(',');	
			
			str.append(totalSizeOfSuccessfullyAddedDocs);
			str.append(',');		
					
			str.append(totalNumOfFailedDelDocs);
			str.append(',');	
			
			str.append(totalNumOfSuccessfulyDelDocs);
			str.append(',');	
			
			str.append(inputQDocs);
			str.append(',');
			listener.lookupMeter("Documents in input queue").setValue(inputQDocs);
			
			str.append(inputQMem);
			str.append(',');
			listener.lookupMeter("Input queue size (in bytes)").setValue (inputQMem);
			
			str.append(ouputQDocs);
			str.append(',');
			listener.lookupMeter("Documents in the output queue").setValue(ouputQDocs);
			
			str.append(ouputQMem);
			str.append(',');
			listener.lookupMeter("Output queue size (in bytes)").setValue(ouputQMem);
			
			// Documents waiting for preprocessing are those in the input queue that are not
			// checked out, for example 10 queued with 4 checked out gives 6.
			str.append(inputQDocs - inputQCheckedOutDocs);
			str.append(',');
			listener.lookupMeter("Documents waiting for preprocessing").setValue(inputQDocs - inputQCheckedOutDocs);
						
			// Documents in preprocessing are those checked out of the input queue minus those
			// already in the output queue, for example 4 checked out with 3 in the output queue
			// gives 1.
			str.append(inputQCheckedOutDocs - ouputQDocs);
			str.append(',');
			listener.lookupMeter("Documents currently in preprocessing").setValue(inputQCheckedOutDocs - ouputQDocs);
			
			// Documents waiting for indexing are those in the output queue that are not checked
			// out, for example 3 in the queue with 1 checked out gives 2.
			str.append(ouputQDocs - ouputQCheckedOutDocs);
			str.append(',');
			listener.lookupMeter("Documents waiting for indexing").setValue(ouputQDocs - ouputQCheckedOutDocs);
			
			str.append(ouputQCheckedOutDocs);
			str.append(',');
			listener.lookupMeter("Documents currently being indexed").setValue(ouputQCheckedOutDocs);
			
			str.append(concurrentQueries);
			str.append(',');
		
			str.append(totalQueries);
			str.append(',');
			
			str.append(usedHeapMemory);
			str.append(',');
			
			str.append(ManagementFactory.getThreadMXBean().getThreadCount());
			str.append(',');
			
			// The load average is truncated to an int, for example 2.7 gives 2; the platform's
			// negative value for an unavailable average appears as -1.
			str.append(new Double(ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage()).intValue());
			str.append(',');
			
			// On non-Windows systems, the count is the number of output lines from lsof for this
			// process. The pid is the part of the runtime name before '@'. Any failure is
			// swallowed and leaves the count at 0 or at the lines read so far.
			int openFD = 0;
			if (!InyoUtil.isWindows()) {
    			try {
    				String pid = ManagementFactory.getRuntimeMXBean().getName();
    				pid = pid.substring(0, pid.indexOf("@"));
    				Process p = Runtime.getRuntime().exec("lsof -p "+pid);
    				BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(),"UTF-8"));
    				String line = null;
    				while ((line = in.readLine()) != null) {
    					openFD++;
    				}
    			} catch (Throwable t) {
    			}
			}
			
			// A count of 0, from Windows, a failed command or no output, falls back to the MBean
			// attribute. Values that are not numeric are ignored.
			if (openFD == 0) {
				AttributeList list = ManagementFactory.getPlatformMBeanServer().getAttributes(objName, new String[]{"OpenFileDescriptorCount"});
				if (list != null && list.size() > 0) {
					for (Attribute attr : list.asList()) {
						try {
							openFD = Integer.valueOf(attr.getValue().toString());
						} catch (NumberFormatException nfe) {
						}
					}
				}
			}
			// Only a positive count is sent to the meter; otherwise -1 is written to mark the
			// value as unknown.
			if (openFD > 0) {
				listener.lookupMeter("Open file descriptors").setValue(openFD);
			} else {
				openFD = -1;
			}
			
			str.append(openFD);
			str.append(',');
			
			AttributeList list = ManagementFactory.getPlatformMBeanServer().getAttributes(objName, new String[]{"FreePhysicalMemorySize"});
			// The string "-1" is written when the attribute is not returned. If several attributes
			// came back, the last one would win.
			Object freePM = "-1";
			if (list != null && list.size() > 0) {
				for (Attribute attr : list.asList()) {
					freePM = attr.getValue();
				}
			} 
			
			str.append(freePM);
      
			str.append(',');
			// With no batches the column is 0. Otherwise each batch's text is appended with no
			// separator between batches, and batches whose info is null are skipped and not
			// counted.
			int batchCount = 0;
			Enumeration<Integer> batches = DocIngestHandler.getBatchProcessingKeys();
			if (!batches.hasMoreElements()) {
				str.append(0);
			}
			while (batches.hasMoreElements()) {
				Integer batchId = batches.nextElement();
				BatchInfo info = DocIngestHandler.getProcessedBatchInfo(batchId);
				
				if (info != null) {
					batchCount++;
					str.append(info.getBatchInfoAsString(queuesData.getNumberOfDocumentsPerBatchInput(info.getBatchId().intValue())));
				}
			}
			
			str.append(',');
			listener.lookupMeter("Batches in progress").setValue(batchCount);
			
			str.append(activeMerges);
			str.append(',');
			listener.lookupMeter("Active merges").setValue(activeMerges);
			str.append(mergesSizeMB);
			str.append(',');
			listener.lookupMeter("Merge size(MB)").setValue(mergesSizeMB);

			// Gathering the block-cache figure is timed; more than 1000 ms adds a warning to
			// s_logger.
			long startCollectingBufferCacheStats = System.currentTimeMillis();
			try {
				BlockCache blockCache = BlockCache.getInstance();
				// A cache size of 1 or less reports "0" instead of the ratio.
				if (blockCache != null && blockCache.getCacheSize() > 1) {
					str.append(blockCache.getRatioItemsInCache());
				} else {
					str.append("0");
				}
			} catch (Throwable t) {
				// A failure is logged at severe level, and the column is left empty while the rest
				// of the line is still built.
				s_logger.severe("Throwable while collecting block cache statistics: " + ExtendedException.getFormattedText(t));
			}
			long timeCollectingBufferCacheStatsMS = System.currentTimeMillis()-startCollectingBufferCacheStats;
			if (timeCollectingBufferCacheStatsMS>1000) {
				s_logger.warning("Warning: Collecting block cache statistics took "+ timeCollectingBufferCacheStatsMS +" ms");
			}
			
            str.append(',');
            str.append(concurrentModeQueriesRunning);
            str.append(',');
            str.append(concurrentModeQueriesRun);
            str.append(',');
            str.append(concurrentModeQueriesRequested);
            str.append(',');
            str.append(concurrentModeActiveThreads);            
		}
		catch (Throwable exception)
		{
			s_logger.warning("Exception while collecting Queue Status: "+new InyoException(exception).getFormattedText(true));
		}
	
		// The line is written even when collection failed part-way, as noted above.
		monitor.config(str.toString());
	}
	
	public void stopQueueMonitor ()
	{
		// The loop sees the flag only between passes or during the idle wait; a sleep already in
		// progress is not cut short, so stopping can take up to one frequency period.
		stop = true;
	}
	
	public static synchronized void initRest( ) 
	{
	}
	
    /**
     * Builds a multi-line report, with a CRLF before each field and the same derived queue figures
     * as reportQueueSize. It does not update the listener meters or write to the monitor logger,
     * and it leaves out batches, block cache and concurrent-mode figures. The system load is shown
     * as the raw double.
     */
    public String getQueuesCurrentState() 
    {
        StringBuilder str = new StringBuilder(200);
        str.append("ECMTS MONITOR INFORMATION\n-------------------------");
        try
        {
            long totalDocsProcessed;
            long totalMemProcessed;
            int  concurrentQueries;
            long totalNumOfFailedAddedDocs;
            long totalNumOfSuccessfullyAddedDocs;
            long totalSizeOfSuccessfullyAddedDocs;
            long totalNumOfFailedDelDocs;
            long totalNumOfSuccessfulyDelDocs;
            int  inputQDocs;
            long inputQMem;
            int  inputQCheckedOutDocs;
            int  ouputQDocs;
            long ouputQMem;
            int  ouputQCheckedOutDocs;
            long totalQueries;
            long usedHeapMemory;
            int  activeMerges;
            long mergesSizeMB;
            
            totalDocsProcessed = queuesData.getTotalDocsProcessed();
            totalMemProcessed = queuesData.getTotalMemProcessedInput() / 1024;
            totalNumOfFailedAddedDocs = queuesData.getTotalNumberOfFailedAddedDocs();
            totalNumOfSuccessfullyAddedDocs = queuesData.getTotalNumberOfSuccessfullyAddedDocs();
            totalSizeOfSuccessfullyAddedDocs = queuesData.getTotalSizeOfSuccessfullyAddedDocs() / 1024 ;
            totalNumOfFailedDelDocs = queuesData.getTotalNumberOfFailedDelDocs();
            totalNumOfSuccessfulyDelDocs = queuesData.getTotalNumberOfSuccessfullyDelDocs();
            inputQDocs = queuesData.getNumbetOfDocumentsInInputQueue();
            inputQMem = queuesData.getQueueMemorySizeInput();
            inputQCheckedOutDocs = queuesData.getNumberOfCheckedOutDocsInput();
            ouputQDocs = queuesData.getNumbetOfDocumentsInOutputQueue();
            ouputQMem = queuesData.getQueueMemorySizeOutput();
            ouputQCheckedOutDocs = queuesData.getNumberOfCheckedOutDocsOutput();
            concurrentQueries = SelectionHandler.getNumConcurrentQueries();
            totalQueries = SelectionHandler.getNumTotalQueries();
            usedHeapMemory = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed() / 1024 / 1024;
            activeMerges = CustomConcurrentMergeScheduler.getTotalNumMerges();
            mergesSizeMB = CustomConcurrentMergeScheduler.getTotalMergeSizeBytes() / 1024 / 1024;
            
            str.append("\r\n    Total number of processed documents = " + totalDocsProcessed);  
            str.append("\r\n    Total size of processed documents (KB) = " + totalMemProcessed);        
            str.append("\r\n    Total number of add requests that failed = " + totalNumOfFailedAddedDocs);   
            str.append("\r\n    Total number of successful add requests = " + totalNumOfSuccessfullyAddedDocs);             
            str.append("\r\n    Total size of successful add requests (KB) = "+ totalSizeOfSuccessfullyAddedDocs);
            str.append("\r\n    Total number of delete requests that failed = " + totalNumOfFailedDelDocs);     
            str.append("\r\n    Total number of successful delete requests = " + totalNumOfSuccessfulyDelDocs);
            str.append("\r\n    Documents in input queue = " + inputQDocs);
            str.append("\r\n    Input queue size (in bytes) = " + inputQMem);  
            str.append("\r\n    Documents in the output queue = " + ouputQDocs);
            str.append("\r\n    Output queue size (in bytes) = " + ouputQMem);
            str.append("\r\n    Documents waiting for preprocessing = " + (inputQDocs - inputQCheckedOutDocs));   
            str.append("\r\n    Documents currently in preprocessing = " + (inputQCheckedOutDocs- ouputQDocs));       
            str.append("\r\n    Documents waiting for indexing = " + (ouputQDocs - ouputQCheckedOutDocs));
            str.append("\r\n    Documents currently being indexed = " + ouputQCheckedOutDocs);
            str.append("\r\n    Number of concurrent queries = " + concurrentQueries);
            str.append("\r\n    Total number of queries = " + totalQueries);                
            str.append("\r\n    Used heap memory = " + usedHeapMemory);
            str.append("\r\n    Thread Count = " + ManagementFactory.getThreadMXBean().getThreadCount());
            str.append("\r\n    System Load = " + ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage());
            
            int openFD = 0;
            if (!InyoUtil.isWindows()) {
    			try {
    				String pid = ManagementFactory.getRuntimeMXBean().getName();
    				pid = pid.substring(0, pid.indexOf("@"));
    				Process p = Runtime.getRuntime().exec("lsof -p "+pid);
    				BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(),"UTF-8"));
    				String line = null;
    				while ((line = in.readLine()) != null) {
    					openFD++;
    				}
    			} catch (Throwable t) {
    			}
    		}
			if (openFD == 0) {
				AttributeList list = ManagementFactory.getPlatformMBeanServer().getAttributes(objName, new String[]{"OpenFileDescriptorCount"});
				if (list != null && list.size() > 0) {
					for (Attribute attr : list.asList()) {
						try {
							openFD = Integer.valueOf(attr.getValue().toString());
						} catch (NumberFormatException nfe) {
						}
					}
				}
			}
			// Zero or negative counts are shown as -1, as in reportQueueSize.
			if (!(openFD > 0)) {
				openFD = -1;
			}
			str.append("\r\n    Open file descriptors = " + openFD);
			
			AttributeList list = ManagementFactory.getPlatformMBeanServer().getAttributes(objName, new String[]{"FreePhysicalMemorySize"});
			Object freePM = "-1";
			if (list != null && list.size() > 0) {
				for (Attribute attr : list.asList()) {
					freePM = attr.getValue();
				}
			} 
			str.append("\r\n    Free Physical Memory = " + freePM);		
            
            str.append("\r\n    Active merges = " + activeMerges); 
            str.append("\r\n    Merge size(MB) = " + mergesSizeMB);          
        }
        catch (Throwable exception)
        {
            s_logger.warning("Exception while collecting Queue Status: "+new InyoException(exception).getFormattedText(true));
        }
    
        // On a Throwable, the text gathered so far is returned after the warning is logged.
        return str.toString();       
    }
     
}
