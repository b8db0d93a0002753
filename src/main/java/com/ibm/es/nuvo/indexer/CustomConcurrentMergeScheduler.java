package com.ibm.es.nuvo.indexer;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.index.ConcurrentMergeScheduler;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.MergePolicy;

/**
 * This class adds performance debugging code, plus correct exception mgmt code
 * to Lucene's default Concurrent Merge Scheduler class.
 */
public class CustomConcurrentMergeScheduler extends ConcurrentMergeScheduler
{
	private static String s_className = CustomConcurrentMergeScheduler.class.getName();
	private static final Logger s_logger = Logger.getLogger(s_className);

	/**
	 * Used only to label log messages, so one scheduler instance belongs to one index.
	 */
	String indexName;
	AtomicInteger numMerges = new AtomicInteger(0); // per collection data
	/**
	 * Static counters are shared by every scheduler instance and so sum over all collections.
	 */
	static AtomicInteger totalNumMerges = new AtomicInteger(0);
	static AtomicLong totalMergeSizeBytes = new AtomicLong(0);

	public CustomConcurrentMergeScheduler(String indexName)
	{
		this.indexName = indexName;
		// Merge threads run at lowest priority so merging yields CPU to other work.
		this.setMergeThreadPriority(Thread.MIN_PRIORITY);
	}

	public int getNumMerges()
	{
		return numMerges.get();
	}

	/**
	 * Override super's handle merge exception method, so that we can write a
	 * better FFDC (e.g. user-friendly exception message, collection name, etc;
	 * the user-friendly message is only used if the merge exception is due to
	 * corruption)
	 * 
	 * TLDR: if lucene merge threads were to get a corrupted collection (
	 * {@link CorruptIndexException} or {@link IndexOutOfBoundsException} (which
	 * is the result of a corrupted terms dict offsets file)), then the error
	 * message would be useless. So we write out our own error message, and then
	 * call lucene's error handler normally
	 */
	@Override
	protected void handleMergeException(Throwable exc)
	{
		// Corruption may surface as IndexOutOfBoundsException rather than CorruptIndexException,
		// so both get the collection-corrupted message.
		if (exc instanceof CorruptIndexException
				|| exc instanceof IndexOutOfBoundsException)
		{
			Message msg = new Message("I0001E.COLLECTION_CORRUPTED");
			msg.addArgument(indexName);
			ExtendedException ee = new ExtendedException(msg, exc);
			s_logger.log(Level.SEVERE, ee.getFormattedText(true));
		} else
		{
			String message = "Index \"" + indexName
					+ "\" hit exception in time of merge";
			ExtendedException e = new ExtendedException(exc);
			s_logger.severe(message + e.getFormattedText(true));
		}
		// call up the hierarchy
		super.handleMergeException(exc);
	}

	/**
	 * Extends super's {@link ConcurrentMergeScheduler#doMerge(OneMerge)} by
	 * adding performance debugging information.
	 */
	@Override
	protected void doMerge(MergePolicy.OneMerge merge) throws IOException
	{
		// Starts at zero so the finally block subtracts nothing from the global size total if
		// totalBytesSize throws before the value is read.
		long mergeSizeBytes = 0;
		try
		{
			// Counters are raised before the merge and lowered in finally, so they always return
			// to their prior values even when the merge fails; they count merges in progress, not
			// merges done.
			totalNumMerges.incrementAndGet();
			numMerges.incrementAndGet();
			mergeSizeBytes = merge.totalBytesSize();
			totalMergeSizeBytes.addAndGet(mergeSizeBytes);
			// Integer division truncates, so a 1.5 MB merge prints as 1 MB and anything under 1 MB
			// prints as 0.
			String mergeSizePrintableString = Long.toString((mergeSizeBytes / 1024 / 1024));
			// When we log only high-level messages (no debugging) we only want
			// to see large merges
			final int MERGE_LOG_VISUAL_THRESHOLD = (100 * 1024 * 1024);
			// 100 * 1024 * 1024 = 104857600 bytes; merges above this log at INFO, smaller ones
			// only when FINE is enabled.
			if (mergeSizeBytes > MERGE_LOG_VISUAL_THRESHOLD)
			{
				s_logger.info("Index \"" + indexName
						+ "\" big merge starting (" + mergeSizePrintableString
						+ " MB). Number of merges=" + numMerges);
			} else if (s_logger.isLoggable(Level.FINE))
			{
				s_logger.fine("Index \"" + indexName + "\" merge starting ("
						+ mergeSizePrintableString + " MB). Number of merges="
						+ numMerges);
			}
			long startTime = System.currentTimeMillis();
			super.doMerge(merge);
			long endTime = System.currentTimeMillis();
			// Only logged on success; a failed merge skips this line and goes straight to finally.
			s_logger.info("Index \"" + indexName + "\" merge took "
					+ (endTime - startTime) + " milliseconds. Number of merges="
					+ numMerges + ". Merge Size: " + mergeSizePrintableString + " MB.");
		} finally
		{
			numMerges.decrementAndGet();
			totalNumMerges.decrementAndGet();
			totalMergeSizeBytes.addAndGet(-mergeSizeBytes);
		}
	}

	/**
	 * This is a runtime utility function, for debug purposes. It exposes the
	 * total instantaneous number of merges over all collections
	 * 
	 * @return the number of merges currently running over all collections
	 * @see CustomConcurrentMergeScheduler
	 */
	public static int getTotalNumMerges()
	{
		return totalNumMerges.get();
	}

	/**
	 * This is a runtime utility function, for debug purposes. It exposes the
	 * sum total of the sizes of all merges that are occurring over all
	 * collections
	 *
	 * @return the total size in bytes of the merges currently running
	 * @see CustomConcurrentMergeScheduler
	 */
	public static long getTotalMergeSizeBytes()
	{
		return totalMergeSizeBytes.get();
	}

}
