package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.RowNavigator;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.ResultMetadata;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Hands the rows of a statement to a consumer in batches while the statement still reads them:
 * first the metadata, then one navigator a batch. The consumer can cancel; the reader stops at
 * the next batch.
 */
public class SqlProfiler
{
    /** Measures the CPU time of the threads that read rows. */
    public static final ThreadMXBean THREAD_MX_BEAN = ManagementFactory.getThreadMXBean();

    private final int batchSize;
    private final BlockingQueue<Object> queue;
    private volatile boolean canceled;
    private Object work;

    /**
     * @param batchSize the rows of a batch
     * @param queueSize the batches that may wait for the consumer
     */
    public SqlProfiler(int batchSize, int queueSize) {
        this.batchSize = batchSize;
        // Bounded: once queueSize items wait, put blocks the reader, so a slow consumer holds the
        // reader back.
        this.queue = new LinkedBlockingQueue<Object>(queueSize);
    }

    /** Starts the hand-off of the rows of the given work. */
    public void begin(Object work) {
        this.work = work;
    }

    public void enqueue(ResultMetadata metadata) {
        put(metadata);
    }

    public void enqueue(RowNavigator rows) {
        put(rows);
    }

    private void put(Object item) {
        // After a cancel, items are dropped instead of queued, so the reader never blocks on a
        // queue nobody drains.
        if (canceled) {
            return;
        }
        try {
            queue.put(item);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and treats the interrupt as a cancel, so later puts
            // return at once.
            Thread.currentThread().interrupt();
            canceled = true;
        }
    }

    /** The next item for the consumer: the metadata first, then the batches. */
    public Object take() throws InterruptedException {
        // Blocks until an item is queued. Cancel queues nothing that would wake a waiting
        // consumer.
        return queue.take();
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void cancel() {
        canceled = true;
        // Clearing frees room, so a reader blocked in put completes that one put, which may leave
        // one item queued. The flag stops any further items.
        queue.clear();
    }

    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public String toString() {
        return String.valueOf(work);
    }
}
