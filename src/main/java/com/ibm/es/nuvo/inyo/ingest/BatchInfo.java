package com.ibm.es.nuvo.inyo.ingest;

import java.text.NumberFormat;
import java.util.concurrent.atomic.AtomicLong;

/*
* Users and open batch information.
*/
public abstract class BatchInfo {
	
	
		/**
	 * Batch state
	 */
	protected static String [] STATES = {"I", "L"}; 
	//initial
	protected static final int STATE_INITIAL = 0;
	//last document sent
	protected static final int STATE_LAST_DOCUMENT_SENT = 1;


	/**
	 * Collection ID
	 */
	protected String collectionId;

	/**
	 * Batch ID
	 */
	protected Integer batchId;
	
	/**
	 * Batch Size
	 */
	protected AtomicLong batchSizeBytes;

	/**
	 * User locale information
	 */
	protected String locale;
	
	/**
	 * Client ID 
	 */
	protected Integer clientId;
	
	/**
	 * Last time an action was done on the batch, used to recognize idle batch than is
	 * not closed.
	 */
	protected volatile long lastActionTime;
	
	/**
	 * Batch state, use the constants defined to refer to the state.
	 */
	protected volatile int state;

	/**
	 * Time the Batch was created
	 */
	protected volatile long creationTime;
	
	protected volatile boolean taskErrorSupported = true;
	
	/**
	 * Size unit boundary, in raw units: below 10240 bytes the size is printed in bytes, below
	 * 10240 KB in K, and so on. For example, 20480 bytes prints as "20K".
	 */
	private static final int UNIT_THRESHOLD = 1024*10; //10K
	
		
	protected NumberFormat numberFormatter;
	
	volatile boolean isStuckBatchWarningSent;
	
	/**
	 * lastActionTime starts at creation, so a batch that never receives an action still ages
	 * toward the idle timeout.
	 */
	public BatchInfo(String colID, Integer batchID, Integer clientId, String locale, boolean taskErrorSupported) {
		collectionId = colID;
		batchId = batchID;
		batchSizeBytes = new AtomicLong(0);
		this.clientId = clientId;
		this.locale = locale;
		this.state = STATE_INITIAL;
		this.creationTime = System.currentTimeMillis();
		this.lastActionTime = System.currentTimeMillis();
		this.isStuckBatchWarningSent = false; //Used to only send one warning per batch.
		this.taskErrorSupported = taskErrorSupported;
		
		// A per-instance formatter, because NumberFormat is not thread-safe. Grouping is off and
		// output is capped at two decimals, so 1536.5 KB prints as "1536.5K" and not "1,536.5".
		numberFormatter = NumberFormat.getInstance();
		numberFormatter.setGroupingUsed(false);
		numberFormatter.setMaximumFractionDigits(2);
	}
	
	public long getCreationTime() {
		return creationTime;
	}
	
	public String getCollectionId() {
		return collectionId;
	}

	public Integer getBatchId() {
		return batchId;
	}

	public String getLocale() {
		return locale;
	}

	public Integer getClientId() {
		return clientId;
	}

	
	public Long getLastActionTime() {
		return Long.valueOf(lastActionTime);
	}
	
	
	public void setActionTime(long actionTime) {
		this.lastActionTime = actionTime;
	}
	
	public void addToBatchSize(long docSize) {
		batchSizeBytes.addAndGet(docSize);
	}
	
	public boolean isStuckBatchWarningSent() {
		return isStuckBatchWarningSent;
	}
	
	public void markStuckBatchWarningSent() {
		isStuckBatchWarningSent = true;
	}
	
	/**
	 * state must stay 0 or 1, since it indexes STATES directly. Any other value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public String getState() {
		return STATES[state];
	}
	
	/**
	 * Moves the batch to state "L" and refreshes lastActionTime, so the idle clock restarts from
	 * the final document.
	 */
	public void updateLastDucumentRecieved() {
		state = STATE_LAST_DOCUMENT_SENT;
		lastActionTime = System.currentTimeMillis();
	}
	
	public boolean isTaskErrorSupported() {
		return taskErrorSupported;
	}
	
	public abstract int getNumberOfDocument();
	
	public abstract String getBatchInfoAsString(int maxNumOfDocIDsToPrint);
	
	/**
	 * The unit is chosen on the value after each division. 15,000,000 bytes is 14648.4 KB, which
	 * is not under 10240, so it is divided again and prints "14.31M". Anything at or above 10240
	 * MB prints in G with no further cap.
	 */
	protected String getPrintableBatchSize() {
		long batchSize = batchSizeBytes.get();
		if (batchSize < UNIT_THRESHOLD)
			return batchSize + "B";
		
		// Divides by 1024.0 rather than 1024 so the fraction survives for the formatter.
		double inKB = batchSize / 1024.0;
		if (inKB < UNIT_THRESHOLD)
			return numberFormatter.format(inKB) + "K";
		
		double inMB = inKB / 1024.0;
		if (inMB < UNIT_THRESHOLD)
			return numberFormatter.format(inMB) + "M";
		
		double inGB = inMB / 1024.0;
		return numberFormatter.format(inGB) + "G";
	}
	
	public abstract String getBatchDescription();
	
}
