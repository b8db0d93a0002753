package com.ibm.es.nuvo.cache;

import com.ibm.es.nuvo.common.ExtendedException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * CacheResultBuffer contains all the results that search coordinator put into
 * it (from Result buffer). It can be filled over a long period of time. In case
 * of two iterators accessing the result buffer, an iterator that has read all
 * results added so far waits in busy waiting for the next ones.
 */
public class CacheResultBuffer {

	private static final Logger s_logger = Logger.getLogger(CacheResultBuffer.class.getName());

	/**
	 * Message output stream - used for sending messages
	 */
	private ByteArrayOutputStream message;
	/**
	 * Header message
	 */
	private byte[] headerMessage;

	/**
	 * Terminator message
	 */
	private byte[] terminatorMessage;

	/**
	 * Error message
	 */
	private byte[] errorMessage;

	/**
	 * Exception message
	 */
	private ExtendedException exception;

	/**
	 * Number of search result messages added after the header
	 */
	private AtomicInteger numberOfMessages;

	/**
	 * Signal the first case - the header is read
	 */
	private AtomicBoolean headerReady;

	/**
	 * Signal the end of search result, the terminator
	 */
	private AtomicBoolean terminatorReady;

	/**
	 * Signal the error, error message is ready
	 */
	private AtomicBoolean errorReady;

	/**
	 * Signal the error, the message is in the stream
	 */
	private boolean error;

	/**
	 * Signal if the message is terminator message
	 */
	private boolean terminator;
	/**
	 * Has the reference to the instance of the object that have the reference to
	 * the CacheResultBuffer
	 */
	private QueryCacheObject queryCacheObject;

	/**
	 * Store the search results as array of byte arrays
	 */
	private ArrayList<byte[]> searchResultsByteArray;

	/**
	 * Size in byte
	 */
	private long sizeInByte;

	/**
	 * false if the error is only signaled to the cache and not sent to the
	 * client
	 */
	private boolean shouldSendError;

	/**
	 * number of open iterators by the iterator_*) calls
	 */
	private AtomicInteger numberOfOpenIterators;

	/**
	 * Constructor.
	 * 
	 * @param queryCacheObject
	 *          is cache object keeping this result buffer
	 */
	public CacheResultBuffer(final QueryCacheObject queryCacheObject) {
          // Readers go by numberOfMessages, not by the list size, when deciding which results
          // exist.
          searchResultsByteArray = new ArrayList<byte[]>();
          numberOfMessages = new AtomicInteger(0);
          headerReady = new AtomicBoolean(false);
          terminatorReady = new AtomicBoolean(false);
          errorReady = new AtomicBoolean(false);
          this.queryCacheObject = queryCacheObject;
          this.sizeInByte = 0;
          this.shouldSendError = true;
          this.numberOfOpenIterators = new AtomicInteger(0);
	}

	/**
	 * Get the stored search results.
	 * 
	 * @return list of the search results
	 */	
	public ArrayList<byte[]> getSearchResultsByteArray() {
		return this.searchResultsByteArray;
	}
	

	/**
	 * Add next record to the result buffer
	 * 
	 * @param len
	 *          number of bytes of last message
	 */
	public void addNextData(final byte[] result, int len) {
		/*
		 * Create a copy of the array
		 */
		byte[] clone = new byte[len];
		// Only the first len bytes are kept, so the caller may reuse its buffer after this call.
		System.arraycopy(result, 0, clone, 0, len);
		/*
		 * Add result to the Arraylist
		 */
		searchResultsByteArray.add(clone);
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.finer("before sizeInByte=" + sizeInByte + ", len=" + len);
		}

		sizeInByte += len;
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.finer("after sizeInByte=" + sizeInByte);
		}

		/*
		 * Add size to the cache object
		 */
		queryCacheObject.addSize(len);
		// The count is incremented last, so readers only see a result once it is in the list.
		numberOfMessages.incrementAndGet();
	}

	/**
	 * Returns the current number of search results for the active search
	 * 
	 * @return number of search results
	 */
	public int getSearchResults() {
		return searchResultsByteArray.size();
	}

	/**
	 * Create the stream the header message is written to
	 * 
	 * @return data output stream
	 * 		Stream to keep the header
	 */
	public DataOutputStream sendHeader() {
		// The caller writes the header into this stream, then calls signalHeaderReady, which reads
		// and clears it.
		message = new ByteArrayOutputStream();
		return new DataOutputStream(message);
	}

	/**
	 * Signal to the cache that the header message is ready
	 */
	public void signalHeaderReady() {
		byte[] messageByteArray = message.toByteArray();
		int len = messageByteArray.length;
		headerMessage = new byte[len];
		System.arraycopy(messageByteArray, 0, headerMessage, 0, len);
		message = null;
		
		// The object base size is added once, together with the header, to both this size and the
		// cache object size.
		int baseSize = queryCacheObject.getObjectBaseSize();
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.finer("before sizeInByte=" + sizeInByte + ", len=" + len + "\u00ef\u00bc\u008cbase size=" + baseSize);
		}

		sizeInByte += len;
		queryCacheObject.addSize(len);
		sizeInByte += baseSize;
		queryCacheObject.addSize(queryCacheObject.getObjectBaseSize());

		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.finer("after sizeInByte=" + sizeInByte);
		}
		// The flag is set last, so waiting iterators never see it before headerMessage is
		// assigned.
		headerReady.set(true);
	}

	/**
	 * Signal that the error message is ready
	 */
	public void signalErrorReady() {
		byte[] messageByteArray = message.toByteArray();
		int len = messageByteArray.length;
		errorMessage = new byte[len];
		System.arraycopy(messageByteArray, 0, errorMessage, 0, len);
		message = null;
		
		sizeInByte += len;
		// This replaces the cache object size with the local total instead of adding to it.
		queryCacheObject.setSizeBytes(sizeInByte);

		errorReady.set(true);
	}

	/**
	 * Keep the terminator message and mark the cache object as finished
	 */
	public void signalTerminatorReady() {
		byte[] messageByteArray = message.toByteArray();
		int len = messageByteArray.length;
		terminatorMessage = new byte[len];
		System.arraycopy(messageByteArray, 0, terminatorMessage, 0, len);
		message = null;
		sizeInByte += len;
		
		// The total size is set before the object is marked finished.
		queryCacheObject.setSizeBytes(sizeInByte);
		terminatorReady.set(true);
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.finer("calling setFinished - cached object sizeInByte=" + sizeInByte);
		}

		/*
		 * Signal end of search results
		 */
		queryCacheObject.setFinished();
	}

	/**
	 * Get a concrete search result by using the index
	 * 
	 * @param index
	 *          The requested index
	 * @return The search result, or null if it doesn't exist
	 */
	public byte[] getResult(int index) {
		// Bounded by the published count, so a result still being added is reported as null.
		if ((index >= 0) && (index < numberOfMessages.get())) {
			return searchResultsByteArray.get(index);
		} else {
			return null;
		}
	}
	

	/**
	 * Iterator for all results in the cache buffer
	 * 
	 * @return Iterator
	 *   iterator	
	 */
	public CacheResultBufferIterator iteratorForAllResutls() {

		/*
		 * Mark the cache object as used
		 */
		queryCacheObject.setLastUseTime();
		// Every iterator raises the reference count and must be closed to lower it again.
		numberOfOpenIterators.incrementAndGet();
		return new CacheResultBufferIterator(0, -1);
	}
	
	/**
	 * Iterator for set of results in the cache buffer
	 * 
	 * @param start
	 *          Start result
	 * @param numberOfResults
	 *          Return results
	 * 
	 * @return Iterator
	 * 
	 */
	public CacheResultBufferIterator iteratorForSetOfResutls(int start, int numberOfResults) {
		
		/*
		 * Mark the cache object as used
		 */
		queryCacheObject.setLastUseTime();
		numberOfOpenIterators.incrementAndGet();
		return new CacheResultBufferIterator(start, numberOfResults);
	}

	/**
	 * If the error happened, than the client should get something to set as an
	 * exception
	 * 
	 * @param ex
	 *        Exception
	 * @param justSignal
	 * 					if justSignal should just be signaled to cache, the exception is not sent to the client
	 * @return
	 *          Stream from the exception	 
	 */
	public DataOutputStream addException(final Exception ex, final boolean justSignal) {
		/*
		 * Stream used for storing the error message
		 */
		message = new ByteArrayOutputStream();
		DataOutputStream storeOutput = new DataOutputStream(message);

		// Other exceptions are wrapped, so getException always returns an ExtendedException after
		// an error.
		if (ex instanceof ExtendedException) {
			exception = (ExtendedException) ex;
		} else {
			exception = new ExtendedException(ex);
		}
		// The error flag is set here, but iterators wait for errorReady, which is set only after
		// signalErrorReady.
		error = true;
		
		/*
		 * When only signaled, the error message is not sent to the client
		 */
		
		if(justSignal) {
			// With justSignal, iterators stop at the error without returning the error message.
			shouldSendError = false;
		}
		queryCacheObject.addException();
		return storeOutput;
	}

	/**
	 * Returns true if the error happened
	 * 
	 * @return True if the error happened
	 */
	public boolean isError() {
		return error;
	}

	/**
	 * Create the stream the terminator message is written to and mark the end
	 * of the search results
	 * 
	 * @return data output stream
	 * 		Stream to keep the terminator
	 */
	public DataOutputStream sendTerminator() {
		message = new ByteArrayOutputStream();
		DataOutputStream storeOutput = new DataOutputStream(message);
		terminator = true;
		return storeOutput;
	}

	/**
	 * @return size in bytes of all the results
	 */
	public long getSizeInByte() {
		return sizeInByte;
	}

	/**
	 * Method used to set size in byte
	 * 
	 * @param sizeInByte
	 *          Size in bytes
	 */
	public void setSizeInByte(final long sizeInByte) {
		this.sizeInByte = sizeInByte;
	}

	/**
	 * This method is reducing the iterator reference count - it is called from
	 * the client
	 */
	public void closeIterator() {
		numberOfOpenIterators.decrementAndGet();
	}
	
	/**
	 * This method is returning the number of iterators values
	 * 	
	 * @return number of iterators
	 */
	public int getIteratorReferenceCount() {
		return numberOfOpenIterators.get();
	}

	/**
	 * Get Exception from cache buffer
	 * 
	 * @return Extended exception
	 */		
	public ExtendedException getException() {
		return exception;
	}

	/**
	 *  Set version number to the cache object
	 *  
	 *  @param version
	 *         Version number
	 * 
	 */
	public void setVersion(long version) {
		queryCacheObject.setVersion(version);
	}
	
	/**
	 * Cache result buffer iterator; it can be created before all the results
	 * are added and waits for the missing ones
	 */
	public class CacheResultBufferIterator implements Iterator<byte[]> {
		/**
		 * When a iterator is waiting for the data (for the first nextMessage)
		 */
		private static final long BUZY_WAIT_TIME_MS = 10;

		/**
		 * Index of the first result to return
		 */
		private int start;
		/**
		 * Maximum number of results to return, -1 for all
		 */
		private int numberOfResults;

		/**
		 * It is the position of the last read results. If the pos = -1, then it was
		 * not started and it should wait for the first search result.
		 */
		private int pos;

		/**
		 * True if the header is sent
		 */
		private boolean sendHeader;

		/**
		 * True if the terminator is sent
		 */
		private boolean sendTerminator;

		/**
		 * The number of returned result
		 */
		private int numberOfReturnedResults;

		/**
		 * The value of this field is true when we sent the error message
		 */
		private boolean sendError;

		/**
		 * The message to be returned by next()
		 */
		private byte[] nextMessage;

		/**
		 * Constructor.
		 * 
		 * @param startParam
		 *          Start of results
		 * @param numberOfResultsParam
		 *          Max. number of results
		 */
		public CacheResultBufferIterator(final int startParam,
				final int numberOfResultsParam) {
			this.start = startParam;
			// A negative start is treated as 0, and numberOfResults of -1 means all results.
			if (this.start < 0) {
				this.start = 0;
			}
			this.numberOfResults = numberOfResultsParam;
			pos = -1;
			sendHeader = false;
			sendTerminator =  false;
			numberOfReturnedResults = 0;
			sendError = false;
		}

		/**
		 * Close the cache buffer iterator
		 * 
		 */
		public void close() {
			closeIterator();
		}

		/**
		 * Return true if there is results ready
		 * 
		 * @return True if there is results ready
		 */
		@Override
		public boolean hasNext() {

			if (nextMessage != null) {
				return true;
			}
			if (error && !sendError) {
				return getError();
			} else if (error) {
				return false;
			} else if (!sendHeader) {
				waitForMessageHeader();
				if (headerReady.get()) {
					sendHeader = true;
					// The first result returned will be the one at index start. With start 5 and
					// numberOfResults 3, results 5, 6 and 7 are returned, then the terminator.
					pos = start - 1;
					nextMessage = headerMessage;
					return true;
				}
				// The header wait ended only because an error is ready.
				return getError();
			} else {
				waitForNextMessage();
				if (errorReady.get()) {
					return getError();
				} else if (!theEnd()) {
					return getNextSearchResult();
				} else if (theEnd() && !sendTerminator) {
					waitForMessageTerminate();
					if (terminatorReady.get()) {
						sendTerminator = true;
						// pos moves past the last result so that later calls report the end.
						pos++;
						nextMessage = terminatorMessage;
						return true;
					}
					return getError();
				} else {
					return false;
				}
			}
		}

		/**
		 * Wait until the next message is ready, if the desired message is the index
		 * is bigger
		 */
		private void waitForNextMessage() {
			while (isEmpty() && !theEnd() && !errorReady.get()) {
				try {
					Thread.sleep(BUZY_WAIT_TIME_MS);
				} catch (final InterruptedException ex) {
					// The interrupt is cleared and waiting goes on, so the loop ends only on data,
					// end or error.
					Thread.interrupted();
				}
			}
		}

		/**
		 * Returns true if the terminator is not set and no unread result is
		 * available yet
		 */
		private boolean isEmpty() {
			// Once the terminator stream exists, no more results can arrive, so the buffer never
			// counts as empty.
			if (!terminator) {
				if (pos + 1 >= numberOfMessages.get()) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Returns the next  message, should be called after hasNext is called and
		 * it returned true
		 * 
		 * @return the next message in the buffer
		 */
		public byte[] next() {
			// Only a message prepared by hasNext is returned, so calling next twice in a row
			// throws.
			if (nextMessage != null) {
				byte[] currentNext = nextMessage;
				nextMessage = null;
				return currentNext;
			} else {
				throw new NoSuchElementException("Iterator doesn't have next");
			}
		}

		/*
		 * Waits for the error message and sets it as the next message
		 * 
		 * @return true if the error message should be sent
		 */
		private boolean getError() {
			waitForMessageError();
			// The error is marked as handled even when it is not sent, so hasNext returns false
			// afterwards.
			sendError = true;
			
			if(!shouldSendError) {
				return false;
			}
			
			nextMessage = errorMessage;
			return true;
		}
 
		/*
		 * Helping method to make sure that the header is ready
		 */
		private void waitForMessageHeader() {
			while (!headerReady.get() && !errorReady.get()) {
				try {
					Thread.sleep(BUZY_WAIT_TIME_MS);
				} catch (final InterruptedException ex) {
					Thread.interrupted();
				}
			}
		}

		/*
		 * Helping method to make sure that the error is ready
		 */
		private void waitForMessageError() {
			// This waits with no limit until signalErrorReady is called.
			while (!errorReady.get()) {
				try {
					Thread.sleep(BUZY_WAIT_TIME_MS);
				} catch (final InterruptedException ex) {
					Thread.interrupted();
				}
			}
		}
		
		/*
		 * Helping method to make sure that the terminator is ready
		 */
		private void waitForMessageTerminate() {
			while (!terminatorReady.get() && !errorReady.get()) {
				try {
					Thread.sleep(BUZY_WAIT_TIME_MS);
				} catch (final InterruptedException ex) {
					Thread.interrupted();
				}
			}

		}

		/*
		 * Return true if there are no more search results to return
		 */
		private boolean theEnd() {
			// With -1, the limit becomes the final result count once the terminator has been
			// started.
			if (terminator && numberOfResults == -1) {
				numberOfResults = numberOfMessages.get();
			}
			/*
			 * If the last message has been read
			 */
			if (terminator && pos + 1 >= numberOfMessages.get()) {
				return true;
			}
			if (numberOfReturnedResults >= numberOfResults) {
				if (numberOfResults == -1) {
					return false;
				} else {
					return true;
				}
			}
			return false;
		}

		/*
		 * Sets the next search result as the next message if it is available
		 */
		private boolean getNextSearchResult() {
			int nextPos = pos + 1;
			/*
			 * No element is ready yet
			 */
			if (isEmpty() || nextPos >= numberOfMessages.get()) {
				return false;
			}
      // If the list does not yet hold the element, no result is reported this time.
      try {
        nextMessage = searchResultsByteArray.get(nextPos);
        pos = nextPos;
        numberOfReturnedResults++;
        return true;
    } catch (IndexOutOfBoundsException e) {
      return false;
    }
		}

		/**
		 * This method is not implemented - remove the current element is not
		 * possible in this model
		 */
		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
}
