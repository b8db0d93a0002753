/*
 * Keeps up to a fixed number of StreamBuffers in a bounded ArrayBlockingQueue for reuse. acquire
 * polls without blocking and creates a new buffer when the queue is empty. release offers without
 * blocking and drops the buffer when the queue is full. Hit, creation and discard counts are kept
 * for FINE-level log records.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.sql.lib;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.AsyncLogBuilder;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StreamBufferPool {
 
 static final int DEFAULT_CAPACITY = 10;
 
 static final int BUFFER_SIZE = 32 * 1024;

 static Logger LOGGER = Logger.getLogger("datadirect.cloud.common");

 final ArrayBlockingQueue<StreamBuffer> pool;
 
 final int bufferSize;
 
 private int poolHits;

 private int buffersCreated;

 private int buffersDiscarded;



 public StreamBufferPool(int capacity, int bufferSize) {
  this.pool = new ArrayBlockingQueue<StreamBuffer>(capacity);
  this.bufferSize = bufferSize;
 }
 
 public StreamBuffer acquire() {
  // poll returns null at once on an empty queue instead of waiting, so a caller never blocks here.
  StreamBuffer buffer = pool.poll();
  if (buffer == null) {
   buffer = new StreamBuffer(bufferSize);
   buffersCreated++;
   if (LOGGER.isLoggable(Level.FINE)) {
    final AsyncLogBuilder out = new AsyncLogBuilder(LOGGER);
    out.withName("buffer created");
    logStats(out);
    out.log(Level.FINE, "StreamBuffer.getBigBuffer");
   }
  } else {
   poolHits++;
  }
  return buffer;
 }

 public void release(StreamBuffer buffer) {
  // A full queue rejects the offer, and the buffer is left for garbage collection; the pool does
  // not call StreamBuffer.release itself.
  if (!pool.offer(buffer)) {
   buffersDiscarded ++;
   if (LOGGER.isLoggable(Level.FINE)) {
    final AsyncLogBuilder out = new AsyncLogBuilder(LOGGER);
    out.withName("buffer discarded");
    logStats(out);
    out.withField("bytes", Integer.valueOf(buffer.getBuffer().length));
    out.log(Level.FINE, "StreamBuffer.putBigBuffer");
   }
  }
 }
 
 private void logStats(final AsyncLogBuilder log) {
  log.withField("poolHits", Integer.valueOf(poolHits));
  log.withField("buffersCreated", Integer.valueOf(buffersCreated));
  log.withField("buffersDiscarded", Integer.valueOf(buffersDiscarded));
 }
 
}
