package com.ibm.fluidquery.googlebigqueryutil;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * This class is used to maintain a pool of ResizableBuffer objects.
 * Instead of creating and garbage collecting these objects, a code location
 * can acquire a buffer from the pool and release the ResizableBuffer object
 * to the pool when it is done.
 * 
 * The buffers are held in a bounded ArrayBlockingQueue, together with the
 * bufferSize used for newly created buffers.
 *
 */
public class BufferPool {

  public static final int DEFAULT_CAPACITY = 10;

  public static final int DEFAULT_BUFFER_SIZE = 32768;

  /**
   * Bounded queue: at most capacity idle buffers are kept; the queue is thread-safe but the
   * counters below are not.
   */
  final ArrayBlockingQueue<ResizableBuffer> buffers;

  final int bufferSize;
  
  private int poolHits;
  private int buffersCreated;
  private int buffersDiscarded;

  public BufferPool(int capacity, int bufferSize) {
    this.buffers = new ArrayBlockingQueue<ResizableBuffer>(capacity);
    this.bufferSize = bufferSize;
  }
  

  /**
   * Obtain a ResizableBuffer from the pool.
   * If there are no buffers in the pool, a new one will be created.
   * @return a buffer from the pool or a newly created one
   */
  public ResizableBuffer acquire() {
    // Never blocks; an empty pool creates a new buffer at bufferSize.
    ResizableBuffer buf = buffers.poll();
    if (buf == null) {
      buf = new ResizableBuffer(bufferSize);
      buffersCreated++;
    }
    else
      poolHits++;
    return buf;
  }
  
  /**
   * Return a ResizableBuffer object back to the pool for reuse.
   * If the pool is full, the buffer is discarded.
   * @param buffer the buffer to return to the pool.
   */
  public void release(ResizableBuffer buffer) {
    // offer fails when the pool is full; the buffer is then left to the garbage collector and
    // counted as discarded.
    if (!buffers.offer(buffer)) {
      buffersDiscarded++;
    }
  }
  
  /**
   * Get a string containing the pool statistics. These numbers can be used to tune
   * the capacity of the pool. 
   * 
   * @return the pool hits, buffers created and buffers discarded
   */
  public String getStatistics() {
    StringBuilder sb = new StringBuilder();
    sb.append("poolHits=").append(poolHits).append(";");
    sb.append("buffersCreated=").append(buffersCreated).append(";");
    sb.append("buffersDiscarded=").append(buffersDiscarded);
    return sb.toString();
  }
}
