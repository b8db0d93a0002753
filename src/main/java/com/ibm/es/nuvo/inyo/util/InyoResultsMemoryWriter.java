/*
 * Buffers one segment's search results in memory between a thread calling write and a reader
 * calling getNextResult, and forwards exceptions to the shared MuxInyoResultsWriter tagged with
 * the segment ID. The queue is bounded by bytes, not entries: resultQueueSize holds the summed
 * wrapper sizes and is compared with MEMORY_WRITER_LIMIT_BYTES. A fair lock with two conditions
 * lets writers wait for space and readers wait for results. Each wait times out after 10 seconds
 * to re-check the done flag and mux.isDone, so neither side stays blocked once the search ends.
 * setDone ends the exchange and may drop queued results.
 */
package com.ibm.es.nuvo.inyo.util;

import com.ibm.ecmts.client.api.HighlightResult;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.inyo.search.parallel.ConcurrentSearchExecutionManager;
import com.ibm.es.nuvo.inyo.search.parallel.MuxInyoResultsWriter;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InyoResultsMemoryWriter extends InyoResultsWriter
{
  private final static String sourceClass = InyoResultsMemoryWriter.class.getName();
  private final static Logger s_logger = Logger.getLogger(sourceClass);

  private ConcurrentLinkedQueue<InyoResultWrapper> resultQueue;
  private AtomicLong resultQueueSize;               // Total size of the results in the resultQueue
  private MuxInyoResultsWriter mux;
  private final int segmentID;
  private int currentDocId;                         // Used for debugging purposes
  /**
   * Taken from the mux and used only in log messages.
   */
  private final int srTag;

  final Lock lock = new ReentrantLock(true);
  final Condition availableStorage = lock.newCondition();        // notFull   conditional
  final Condition availableResults = lock.newCondition();        // notEmpty  conditional
  
  /**
   * 
   * @param segmentID
   * @param muxWriter
   */
  public InyoResultsMemoryWriter(int segmentID, MuxInyoResultsWriter muxWriter)
  { 
    resultQueue = new ConcurrentLinkedQueue<InyoResultWrapper>();
    resultQueueSize = new AtomicLong(0);
    this.mux = muxWriter;
    this.srTag = muxWriter.getSRTag();
    this.segmentID = segmentID;
    
    if (s_logger.isLoggable(Level.FINER))
    { s_logger.finer("Constructed InyoResultsMemoryWriter for segment " 
                     + segmentID + ". Result queue memory limitation is set to " 
                     + ConcurrentSearchExecutionManager.MEMORY_WRITER_LIMIT_BYTES + " bytes. ["  
                     + srTag + "]");
    }
  }

  public boolean hasMoreResults()
  { 
    // Before done this reports true even with an empty queue, so the next getNextResult may block
    // or return null.
    if (!done.get()) return true;
    else             return !resultQueue.isEmpty();
  }

  public InyoResultWrapper getNextResult()  
  {  
    InyoResultWrapper res = null;
    
    lock.lock();
    try
    {       
      // Counts timed-out waits only; a log line is written on the 1st, 7th, 13th timeout and so
      // on, reporting 10, 70, 130 seconds.
      int awaitLoopCount = 0;

      while(resultQueue.isEmpty())
      {
        // While there are no results in the queue and the reader is still searching, wait for results
        if (!done.get() && !mux.isDone()) 
        { try                
          { if (!availableResults.await(10, TimeUnit.SECONDS) && ((awaitLoopCount++)%6==0))
            { if (s_logger.isLoggable(Level.FINER)) s_logger.finer("InyoResultsMemoryWriter.getNextResults still awaiting availableResults condition after " 
                                    + (awaitLoopCount * 10) + " seconds. SegmentId: " + segmentID + ", DocId: " + currentDocId + " [" + srTag + "]");
            }
          } 
          catch(InterruptedException e) 
          { s_logger.severe(ExtendedException.getFormattedText(e));
            // An interrupt is only logged; the loop goes on and re-checks the queue and the done
            // flags.
            e.printStackTrace();
          }
        }
        else 
        { // When the reader is done and there are no results, signal any waiting writers and return null
          // A null return tells the reader the segment has no more results; one waiting writer is
          // woken so it can re-check the done flags too.
          availableStorage.signal();
          return null;
        }
      } //while 

      // The size subtracted is the same fixed value write added. If the total drops to the limit
      // or below, one writer is woken: with a 1000-byte limit, polling a 300-byte result from a
      // 1200-byte total leaves 900 and signals.
      if ((res = resultQueue.poll()) != null)
      { if (resultQueueSize.addAndGet(-res.getSizeInBytes()) <= ConcurrentSearchExecutionManager.MEMORY_WRITER_LIMIT_BYTES)
        { availableStorage.signal();   
        }  
      }
    }
    finally
    { lock.unlock();
    }
    return res;
  }


  /** This method serves as our cleanup method
   * 
   */
  public void setDone(boolean doneWithError, boolean cleanResults)
  { if (!done.get())
    { lock.lock();
      // Only the first call acts. With cleanResults the queue and its byte total are reset
      // together, so a reader finds the queue empty and returns null; one waiter on each condition
      // is then woken to re-check done.
      try
      { done.set(true);
        if (cleanResults) 
        { resultQueue.clear();
          resultQueueSize.set(0);  
        }
        availableResults.signal();
        availableStorage.signal();
      }
      finally
      { lock.unlock();
      }
      if (s_logger.isLoggable(Level.FINER))
      { s_logger.finer("InyoResultsMemoryWriter for segment " + segmentID + 
          " is done (cleanResults=" + cleanResults + "). " + '[' + srTag + ']'); 
      }
    }
  }

  public int getNumberOfResultsInQueue()
  { return resultQueue.size();
  }

  /* ---------------------------------------------- */
  /* -- Implementing inherited abstract methods --- */
  /* ---------------------------------------------- */

  @Override
  public boolean write( byte[] buff, int len, short score, String summary, HighlightResult highlight, boolean doIgnoreIOException)
  { 
    // After done nothing is queued, and false tells the caller the result was not accepted.
    if (done.get()) return false; 
    
    long t0 = 0;
    if (profile) t0 = System.nanoTime();
    
    // Build an InyoResult
    InyoResult result = new InyoResult();
    // The envelope is built before the lock is taken, keeping the encoding work outside the
    // section shared with the reader.
    result.buildResultEnvelope(buff, len, score, summary, highlight);
    result.setLuceneDocId(currentDocId);  // For debugging purposes
    InyoResultWrapper resultWrapper = new InyoResultWrapper(result, doIgnoreIOException);
    long resultSize = resultWrapper.getSizeInBytes();      
    lock.lock();
    try
    { 
      // A result smaller than the limit waits until it fits. Example: with a 1000-byte limit and
      // 800 bytes queued, a 300-byte result waits until the reader drains the total to 700 or
      // less.
      if (resultSize < ConcurrentSearchExecutionManager.MEMORY_WRITER_LIMIT_BYTES)
      { 
        int awaitLoopCount = 0;
        while (resultQueueSize.get() + resultSize > ConcurrentSearchExecutionManager.MEMORY_WRITER_LIMIT_BYTES)  
        {
          // While there is no more room in the queue, wait for storage space to become available (unless reader is done).
          if (!done.get() && !mux.isDone())
          { try  
            { if (!availableStorage.await(10, TimeUnit.SECONDS) && ((awaitLoopCount++)%6==0))        
              { if (s_logger.isLoggable(Level.FINER)) 
                { s_logger.finer("InyoResultsMemoryWriter.write still awaiting for available queue space after " + (awaitLoopCount * 10) + 
                                     " seconds. SegmentId: " + segmentID + ", DocId: " + currentDocId + " result queue size: " + resultQueueSize.get()
                                     + ", result size: " + resultSize + " memory writer limit: " + ConcurrentSearchExecutionManager.MEMORY_WRITER_LIMIT_BYTES
                                     + " [" + srTag + "]"); 
                }
              }
            } catch(InterruptedException e) 
            { // Just report out
              s_logger.severe(ExtendedException.getFormattedText(e));
              e.printStackTrace();
            }
          }
          else 
          { // When the reader is done - signal any waiting readers and return false
            availableResults.signal();
            // The result is dropped when the search ends while it waits for space.
            return false;
          }
        }  
      }  
      else 
      { // The result is larger than the total memory writer limit
        // A result at or above the limit is queued without waiting, so the total can go over the
        // limit until the reader drains it.
        s_logger.warning("InyoResultsMemoryWriter got a result of size " + resultSize + " bytes where the memory writer " + 
                         "limit is "+ ConcurrentSearchExecutionManager.MEMORY_WRITER_LIMIT_BYTES + " bytes. " + 
                         '[' + srTag + ']');
      }              
      resultQueueSize.addAndGet(resultSize);         
      resultQueue.add(resultWrapper);       
      availableResults.signal();   
    }
    finally
    { lock.unlock();
    }
  
    // Time spent in write, including any wait for space, is added to expired in nanoseconds.
    if (profile) expired += ( (System.nanoTime() - t0) ); 
    
    return true;
  }

  @Override
  public void write(Exception ex) { mux.addException(ex, false, segmentID); }

  @Override
  public void write(Exception ex, boolean justSignal) { mux.addException(ex, justSignal, segmentID); }

  @Override
  public boolean write(SelectivityInfo selectivity) { return false; }

  /**
   * There is nothing to flush because results stay in memory until the reader polls them.
   */
  @Override
  public void flush(boolean doIgnoreIOException) { return; }


  /* ---------------------------------------------- */
  /* ------------- Inner classes ------------------ */
  /* ---------------------------------------------- */

  public class InyoResultWrapper 
  { private InyoResult result;
    private boolean doIgnoreIOException;
    private long sizeInBytes;

    public InyoResultWrapper( InyoResult res, boolean ignore )
    { this.result = res;
      this.doIgnoreIOException = ignore;
      // The size is fixed at construction so write and getNextResult add and subtract the same
      // number; a null result counts as 1 byte.
      this.sizeInBytes = (res != null ? res.getResultSizeInBytes() : 0) 
                         + 1                                              // Approximation for (doIgnoreIOException) boolean
                         ; 
    }

    public InyoResult getInyoResult()
    { return this.result;
    }

    public boolean getIgnoreIOException()
    { return this.doIgnoreIOException;
    }

    public long getSizeInBytes()
    { return this.sizeInBytes;
    }
  }

  /* ---------------------------------------------- */
  /* ---------- Getters and Setters  -------------- */
  /* ---------------------------------------------- */
  public void setCurrentDocId(int currentDocId)
  { this.currentDocId = currentDocId;
  }
  
  public MuxInyoResultsWriter getMux()
  { return this.mux;
  }
}
