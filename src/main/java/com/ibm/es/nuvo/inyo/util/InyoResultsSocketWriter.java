/*
 * Sends search result envelopes to a client DataOutputStream, to a CacheResultBuffer, or to both,
 * and keeps an idle client connection open with keep-alive messages. Each write method first sends
 * the pending response header once, then builds or takes an envelope and hands the same bytes to
 * whichever sinks are still enabled; flush sends the terminator to each sink. A failure on one
 * sink disables only that sink, and the writer goes on with the other, so a call reports false
 * once the failed sink was the only one left. The run loop shares the instance monitor and
 * lastWriteTimeMS with the write methods, and stops once flush marks streaming done, setDone is
 * called, or the client fails.
 */
package com.ibm.es.nuvo.inyo.util;

import com.ibm.ecmts.client.api.HighlightResult;
import com.ibm.es.nuvo.cache.CacheResultBuffer;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes search results to a client stream and/or a cache buffer, and runs a keep-alive
 * loop for the client connection.
 */
public class InyoResultsSocketWriter extends InyoResultsWriter implements Runnable
{
    private static final String copyright = "IBM Confidential OCO Source Materials "
            + "\u00a9 Copyright IBM Corp. 2006, 2012.   US Government Users Restricted Rights - Use, "
            + "duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    private static final String sourceClass = InyoResultsSocketWriter.class.getName();
    private final static Logger s_logger = Logger.getLogger(sourceClass);

    private final static long KEEP_ALIVE_PERIOD_MS = (long)(180000);    // 3 minutes

    /**
     * Client stream; a null stream leaves client streaming off from construction on.
     */
    private DataOutputStream out;

    /**
     * True while cache writes are enabled; cleared for good by handleErrorInCache.
     */
    private boolean storeData;

    private CacheResultBuffer buffer;

    /**
     * The header is sent lazily by the first write or flush, and this flag is cleared after that
     * attempt even if it failed, so the header is never resent.
     */
    private boolean toWriteHeader;

    /**
     * Sticky error flags; getStatusFromError combines them with which sinks remain enabled.
     */
    private boolean errorInClient;
    private boolean errorInCache;

    private boolean toWriteScore;

    /**
     * Running total of writeNoFlush return values since the last flush; once it passes 1024 the
     * result writes flush the stream and reset it to 0.
     */
    private int written;

    /**
     * Time of the last flush, header, error response, terminator or keep-alive sent to the client;
     * run measures idleness from it, so data written without a flush does not count as activity.
     */
    private long lastWriteTimeMS;

    /**
     * Milliseconds; setKeepAliveIntervalSecs replaces the default.
     */
    private long keepAlivePeriod = KEEP_ALIVE_PERIOD_MS;

    /**
     * Envelope holder reused by write1 and write3; write2 replaces it with the caller's object.
     */
    private InyoResult result;

    /**
     * Client sink switch; starts true only with a non-null stream and is cleared by
     * handleErrorInClient.
     */
    private boolean streamToClient;

    /**
     * Tells run to stop; starts true without a client so run returns at once, and is set after a
     * successful terminator in flush.
     */
    private boolean streamingDone;
    
    /**
     * Search request tag - used for tracing/debug
     */
    private int srTag;
    
    /**
     * The tag only appears in log messages.
     */
    public void setSearchRequestTag (int srTag)
    {
    	this.srTag = srTag;
    	return;
    }
    
    public InyoResultsSocketWriter(DataOutputStream out)
    {
        this(out, null);
    }

    /**
     * Either argument may be null, and a null argument leaves the matching sink disabled for this
     * writer's whole life; with both null, nothing is written and the status-returning writes
     * return true.
     */
    protected InyoResultsSocketWriter(DataOutputStream out, CacheResultBuffer buffer)
    {
        InyoTracer.entering(sourceClass, "InyoResultsWriter");
        
        this.out = out;

        toWriteHeader = true;
        errorInClient = false;
        errorInCache = false;
        toWriteScore = false;

        expired = 0;
        // Starting at 4 rather than 0 means the first flush happens once the returned totals add
        // up to more than 1020, not 1024.
        written = 4;
        lastWriteTimeMS = System.currentTimeMillis();

        result = new InyoResult();
        
        this.buffer = buffer;

        storeData = false;
        streamToClient = false; 

        streamingDone = true;
       
        // If buffer is null, then there is no data to be cached.
        // Otherwise, we have a buffer so we have something to cache so set storeData to true.
        if (this.buffer != null) {
            storeData = true;
        }

        // If out is null, then we are not streaming to client.
        // Otherwise, set to true since we are streaming to client.
        if (this.out != null) {
            streamToClient = true;
            streamingDone = false;
        }
        
        InyoTracer.exiting(sourceClass, "InyoResultsWriter");
    }

    protected InyoResultsSocketWriter(CacheResultBuffer buffer)
    {
        this(null, buffer);
    }

    // All entries to this function must be guarded by synchronized against the instance!
    @Override
    public synchronized boolean write(byte[] buff, int len, short score, String summary,
            HighlightResult highlight, boolean doIgnoreIOException)
    {
        // Builds the hit's envelope into the reused InyoResult, writes it to the client without
        // flushing, and appends the same bytes to the cache. A client error disables the stream
        // unless doIgnoreIOException is set and the failure is an IOException or wraps one; an
        // ignored error leaves the stream enabled for later writes.
        InyoTracer.entering(sourceClass, "write1");

        if (s_logger.isLoggable(Level.FINER))
        	s_logger.finer("write1 - buff=" + buff.length + ", len=" + len + ", profile="
                + profile + ", toWriteHeader=" + toWriteHeader + ", storeData=" + storeData
                + ", streamToClient=" + streamToClient);

        // For Profiling
        long t0 = 0;
        if (profile)
        {
            t0 = System.nanoTime();
        }

        boolean status = true;

        if (toWriteHeader)
        {
            // Once the header makes status false it stays false, because getStatusFromError is
            // consulted below only while status is still true.
            status = writeHeader();
        }

        result.buildResultEnvelope(buff, len, score, summary, highlight);
                
        byte[] sendBuff = result.getResult();
        int sendLen = result.getResultLen();
        
        if (s_logger.isLoggable(Level.FINER))
        	s_logger.finer("write1 - sendBuff=" + sendBuff.length + ", sendLen=" + sendLen);

        if (streamToClient)
        {
            try
            {
                written += InyoSocketUtil.writeNoFlush(out, sendBuff, sendLen);

                // Example: with written at 900, a return of 200 makes 1100, which is over 1024, so
                // the stream is flushed, the count reset and the keep-alive clock restarted.
                if (written > 1024) // if > 1K write, flush the buffer
                {
                    out.flush();
                    written = 0;
                    lastWriteTimeMS = System.currentTimeMillis();
                    s_logger.finer("Socket flush ["+srTag+']');
                }
            }
            catch (InyoException ex)
            {
                Throwable e = ex.getCause();
                if (e instanceof IOException && doIgnoreIOException)
                {
                    // just let this one go
                }
                else
                {
                    handleErrorInClient(ex);
                }
            }
            catch (IOException ex)
            {
                if (doIgnoreIOException)
                {
                    // just let this one go
                }
                else
                {
                    handleErrorInClient(new InyoException(ex));
                }
            }
        }

        if (storeData)
        {
        	if (s_logger.isLoggable(Level.FINER))
        		s_logger.finer("write1 calling addNextData- sendBuff=" + sendBuff.length +", sendLen="+ sendLen);
        	// The cache still gets the envelope when the client write in this same call failed.
        	buffer.addNextData(sendBuff, sendLen);
        }

        if (status)
        {
            status = getStatusFromError();
        }

        // For Profiling
        if (profile)
        {
            // Only write1 and write2 add their elapsed nanoseconds; getProfileInfo returns the
            // total.
            expired += System.nanoTime() - t0;
        }

        InyoTracer.exiting(sourceClass, "write1");

        return status;
    }

    // All entries to this function must be guarded by synchronized against the instance!
    public synchronized boolean write(InyoResult result, boolean doIgnoreIOException)
    {
        InyoTracer.entering(sourceClass, "write2");

        if (s_logger.isLoggable(Level.FINER))
        	s_logger.finer("write2 - profile=" + profile + ", toWriteHeader=" + toWriteHeader
                + ", storeData=" + storeData + ", streamToClient=" + streamToClient);

        // For Profiling
        long t0 = 0;
        if (profile)
        {
            t0 = System.nanoTime();
        }

        boolean status = true;

        if (toWriteHeader)
        {
            status = writeHeader();
        }

        // From here on the writer's own result field refers to the caller's object, so a later
        // write1 or write3 builds its envelope into that object.
        this.result = result;
        
        byte[] sendBuff = this.result.getResult();
        int sendLen = this.result.getResultLen();
        
        if (s_logger.isLoggable(Level.FINER))
        	s_logger.finer("write2 - sendBuff="+sendBuff.length+", sendLen="+sendLen);
        
        if (streamToClient)
        {
            try
            {
                written += InyoSocketUtil.writeNoFlush(out, sendBuff, sendLen);
                if (written > 1024) // if > 1K write, flush the buffer
                {
                    out.flush();
                    written = 0;
                    lastWriteTimeMS = System.currentTimeMillis();
                    s_logger.finer("Socket flush ["+srTag+']');
                }
            }
            catch (InyoException ex)
            {
                Throwable e = ex.getCause();
                if (e instanceof IOException && doIgnoreIOException)
                {
                    // just let this one go
                }
                else
                {
                    handleErrorInClient(ex);
                }
            }
            catch (IOException ex)
            {
                if (doIgnoreIOException)
                {
                    // just let this one go
                }
                else
                {
                    handleErrorInClient(new InyoException(ex));
                }
            }
        }

        if (storeData)
        {
        	if (s_logger.isLoggable(Level.FINER))
        		s_logger.finer("write2 calling addNextData - sendBuff="+sendBuff.length +", sendLen="+sendLen);
            buffer.addNextData(sendBuff, sendLen);
        }

        if (status)
        {
            status = getStatusFromError();
        }

        // For Profiling
        if (profile)
        {
            expired += System.nanoTime() - t0;
        }

        InyoTracer.exiting(sourceClass, "write2");

        return status;
    }

    // All entries to this function must be guarded by synchronized against the instance!
    @Override
    public synchronized boolean write(SelectivityInfo selectivity)
    {
        InyoTracer.entering(sourceClass, "write3");

        if (s_logger.isLoggable(Level.FINER))
        	s_logger.finer("write3 - toWriteHeader=" + toWriteHeader + ", storeData=" + storeData
                + ", streamToClient=" + streamToClient);

        boolean status = true;

        if (toWriteHeader)
        {
            status = writeHeader();
        }

        result.buildSelectivityEnvelope(selectivity);
        
        byte[] sendBuff = result.getResult();
        int sendLen = result.getResultLen();
        
        if (s_logger.isLoggable(Level.FINER))
        	s_logger.finer("write3 - sendBuff="+sendBuff.length+", sendLen="+sendLen);

        if (streamToClient)
        {
            try
            {
                // Adds to the running count without checking the 1024 threshold, so these bytes
                // are not flushed here; only InyoException is caught, with no option to ignore I/O
                // errors.
                written += InyoSocketUtil.writeNoFlush(out, sendBuff, sendLen);
            }
            catch (InyoException ex)
            {
                handleErrorInClient(ex);
            }
        }

        if (storeData)
        {
        	if (s_logger.isLoggable(Level.FINER))
        		s_logger.finer("write3 calling addNextData - sendBuff=" + sendBuff.length + ", sendLen=" + sendLen);
            buffer.addNextData(sendBuff, sendLen);
        }

        if (status)
        {
            status = getStatusFromError();
        }

        InyoTracer.exiting(sourceClass, "write3");

        return status;
    }

    // All entries to this function must be guarded by synchronized against the instance!
    public synchronized boolean write(StatusStructure result)
    {
        // Sends only the header if still pending, then reports status; no envelope is written.
        InyoTracer.entering(sourceClass, "write4");

        if (s_logger.isLoggable(Level.FINER))
        	s_logger.finer("write4 - toWriteHeader=" + toWriteHeader);

        boolean status = true;

        if (toWriteHeader)
        {
            status = writeHeader();
        }

        if (status)
        {
            status = getStatusFromError();
        }

        InyoTracer.exiting(sourceClass, "write4");

        return status;
    }

    // All entries to this function must be guarded by synchronized against the instance!
    @Override
    public synchronized void write(Exception ex)
    {
        // Delegates with justSignal false, so the error is also sent to the client.
        write(ex, false);
    }

    // All entries to this function must be guarded by synchronized against the instance!
    @Override
    public synchronized void write(Exception ex, boolean justSignal)
    {
        InyoTracer.entering(sourceClass, "write5");

        // One wrapped exception serves as the error response for both sinks.
        InyoException exception = new InyoException(ex);

        if (s_logger.isLoggable(Level.FINER))
        	s_logger.finer("write5 - justSignal=" + justSignal + ", storeData=" + storeData
                + ", streamToClient=" + streamToClient);

        // With justSignal set the client gets nothing, while the cache below still records the
        // exception and receives the flag itself.
        if (streamToClient && !justSignal)
        {
            try
            {
                InyoSocketUtil.sendResponse(out, exception);
                lastWriteTimeMS = System.currentTimeMillis();
                s_logger.finer("Socket flush ["+srTag+']');
            }
            catch (InyoException e)
            {
                handleErrorInClient(e);
            }
        }

        if (storeData)
        {
            try
            {
                InyoSocketUtil.sendResponse(buffer.addException(ex, justSignal), exception);
                // The error is signalled only after its response has been written into the stream
                // that addException returned.
                buffer.signalErrorReady();
            }
            catch (InyoException e)
            {
                handleErrorInCache(e);
            }
        }

        InyoTracer.exiting(sourceClass, "write5");
    }

    // All entries to this function must be guarded by synchronized against the instance!
    @Override
    public synchronized void flush(boolean doIgnoreIOException)
    {
        if (s_logger.isLoggable(Level.FINER))
        	s_logger.finer("toWriteHeader=" + toWriteHeader + ", storeData=" + storeData
                + ", streamToClient=" + streamToClient);

        // The header's status is not used here; a header failure still marks the sink's error
        // flag.
        if (toWriteHeader)
        {
            writeHeader();
        }

        if (streamToClient)
        {
            try
            {
                InyoSocketUtil.sendTerminator(out);
             	lastWriteTimeMS = System.currentTimeMillis();
             	s_logger.finer("Socket flush ["+srTag+']');
             	
            	// Only a successful terminator ends the keep-alive loop this way; notify wakes run
            	// at once instead of at the end of its timed wait. If sendTerminator throws and
            	// the error is recorded, run sees errorInClient at its next timed wake-up.
            	streamingDone = true;
                notify();
            }
            catch (InyoException ex)
            {
                // An error is recorded unless ignoring was asked for and its cause is an
                // IOException; a null cause is always recorded.
                if (!doIgnoreIOException
                        || ex.getCause() == null
                        || !(ex.getCause() instanceof IOException))
                {
                	handleErrorInClient(ex);
                }
            }
        }

        if (storeData)
        {
            try
            {
                InyoSocketUtil.sendTerminator(buffer.sendTerminator());
                if (s_logger.isLoggable(Level.FINER))
                	s_logger.finer("calling signalTerminatorReady - SizeInByte=" + buffer.getSizeInByte());
                // Readiness is signalled only after the terminator has been written into the
                // stream that buffer.sendTerminator returned.
                buffer.signalTerminatorReady();
            }
            catch (InyoException ex)
            {
                if (!doIgnoreIOException
                        || ex.getCause() == null
                        || !(ex.getCause() instanceof IOException))
                {
                	handleErrorInCache(ex);
                }
            }
        }
    }

    public void writeScore(boolean val)
    {
        toWriteScore = val;
    }

    private boolean writeHeader()
    {
        // Sends the response header to each enabled sink and then clears toWriteHeader whatever
        // the outcome.
        InyoTracer.entering();

        boolean statusClient = true;
        boolean statusCache = true;
        boolean status = true;

        if (streamToClient)
        {
            try
            {
                InyoSocketUtil.sendResponse(out);
            	
            	// Update last write time.
            	lastWriteTimeMS = System.currentTimeMillis();
            	s_logger.finer("Socket flush ["+srTag+']');
            }
            catch (InyoException ex)
            {
                handleErrorInClient(ex);
                statusClient = false;
            }
        }
        if (storeData)
        {
            try
            {
                InyoSocketUtil.sendResponse(buffer.sendHeader());
                buffer.signalHeaderReady();
            }
            catch (InyoException ex)
            {
                handleErrorInCache(ex);
                statusCache = false;
            }
        }

        toWriteHeader = false;
        status = getStatusFromError();
        // False when both sinks failed here or when getStatusFromError reports that the only
        // enabled sink failed; e.g. client-only with a failing header gives errorInClient true and
        // storeData false, so false.
        if (!statusCache && !statusClient)
        {
            status = false;
        }
        InyoTracer.exiting();

        return status;
    }

    private boolean getStatusFromError()
    {
        // Example: with both sinks enabled and the client failing, errorInClient is true but
        // storeData is still true, so writes keep returning true and go on filling the cache.
        if (errorInClient && !storeData)
        {
            return false;
        }
        else if (errorInCache && !streamToClient)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    private void handleErrorInClient(InyoException ex)
    {
        // Clearing streamToClient skips the stream in every later write, and errorInClient ends
        // the keep-alive loop.
        errorInClient = true;
        streamToClient = false;
        s_logger.log(Level.SEVERE, ex.getFormattedText(true));
    }

    private void handleErrorInCache(InyoException ex)
    {
        errorInCache = true;
        // Clearing storeData skips the cache in every later write and stops setVersion from
        // forwarding to the buffer.
        storeData = false;
        s_logger.log(Level.SEVERE, ex.getFormattedText(true));
    }

    @Override
    public void setVersion(long version)
    {
        this.version = version;
        // Forwarded only while cache writing is still enabled.
        if (storeData)
        {
            buffer.setVersion(version);
        }
    }

    // Keep-alive loop: sends a keep-alive message whenever nothing was written for keepAlivePeriod
    @Override
	public synchronized void run() {
		// Meant to run on its own thread; wait releases the monitor, so the synchronized write
		// methods can proceed while this loop sleeps.
		InyoTracer.entering(sourceClass, "run");
		s_logger.finer("Starting KeepAlive thread ["+srTag+"].");

		// For a cache-only writer streamingDone starts true, so the loop body never runs.
		while (!errorInClient && !isDone() && !streamingDone) {

			long msSinceLastWrite = System.currentTimeMillis()
					- lastWriteTimeMS;

			// Example: with the default 180000 ms period and 50000 ms since the last send, nothing
			// is sent and the wait below lasts 130000 ms; once 180000 ms or more have passed a
			// keep-alive is sent and the next wait lasts a full period.
			if (msSinceLastWrite >= keepAlivePeriod) {
				writeKeepAlive();
				msSinceLastWrite = 0;
			}

			try {
				// A write that does not notify does not wake this early. Each wake-up checks the
				// elapsed time again, so an early wake just shortens the wait. If keepAlivePeriod
				// is 0 or less, wait still gets at least 1 ms.
				wait(Math.max(1, keepAlivePeriod - msSinceLastWrite));
			} catch (InterruptedException e) {
			}
		}
		
		s_logger.finer("Exiting KeepAlive thread ["+srTag+"].");
		
		InyoTracer.exiting(sourceClass, "run");
	}

    public void setKeepAliveIntervalSecs(long keepAliveInterval) {
		// Seconds to milliseconds, e.g. 30 gives 30000.
		keepAlivePeriod = keepAliveInterval * 1000;
	}
    
	/**
	 * Called from run while the monitor is held; Java monitors are reentrant, so synchronized here
	 * does not block. A SocketException or InyoException disables the client sink and so ends the
	 * loop.
	 */
	private synchronized void writeKeepAlive()
    {
        InyoTracer.entering(sourceClass, "writeKeepAlive");

        try
        {
            // No streamToClient check is needed here: run only calls this while streamingDone and
            // errorInClient are false, which implies a non-null stream.
            InyoSocketUtil.sendResponse(InyoConstants.STATUS_SEARCH_KEEP_ALIVE, out);
            lastWriteTimeMS = System.currentTimeMillis();
            s_logger.finer("Sent keepAlive ["+srTag+']');
        }
        catch (SocketException e)
        {
            handleErrorInClient(new InyoException(e));
        }
        catch (InyoException e)
        {
            handleErrorInClient(e);
        }

        InyoTracer.exiting(sourceClass, "writeKeepAlive");
    }

}
