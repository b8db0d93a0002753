package com.ibm.es.nuvo.inyo.util;

import com.ibm.ecmts.client.api.HighlightResult;
import com.ibm.es.nuvo.cache.CacheResultBuffer;

import java.io.DataOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base class for writers of result data to a client socket and/or a cache buffer.
 */
public abstract class InyoResultsWriter 
{
    private static final String sourceClass = InyoResultsWriter.class.getName();

    protected boolean profile;

    protected boolean debug;

    protected long expired;

    protected long version;

	/**
	 * Atomic so isDone can read it without locking; setDone still locks so that notify is legal.
	 */
	protected AtomicBoolean done;
    
    {
    	done = new AtomicBoolean(false);	// Initialize each instance
    }

    /**
     * This method buffers the data for write or writes it immediately
     * @param buff the buffer containing data to be sent
     * @param len the length of the data in the buffer
     * @param score the score of the hit
     * @param summary the summary of the hit
     * @param highlight the highlight result of the hit
     * @param doIgnoreIOException whether I/O errors towards the client are ignored
     * @return <code> true </code> if no error
     */
    public abstract boolean write(byte[] buff, int len, short score, String summary,
                    HighlightResult highlight, boolean doIgnoreIOException);

    public abstract void write(Exception ex);
  
    public abstract void write(Exception ex, boolean justSignal);
    
    public abstract boolean write(SelectivityInfo selectivity);
    
    public abstract void flush(boolean doIgnoreIOException);

    /**
     * 
     * @param out - the output stream
     * @return new instance of <code>InyoResultsSocketWriter</code>
     */
    public static InyoResultsSocketWriter getInstanceWithStreamToClient( DataOutputStream out)
    {
        return new InyoResultsSocketWriter(out);
    }
    
    /**
     * 
     * @param buffer - the target buffer
     * @return new instance of <code>InyoResultsSocketWriter</code>
     */
    public static InyoResultsSocketWriter getInstanceWithStreamToCache ( CacheResultBuffer buffer)
    {
        return new InyoResultsSocketWriter(buffer);
    }
    
    /**
     * 
     * @param out - the output stream
     * @param buffer - the target buffer
     * @return new instance of <code>InyoResultsSocketWriter</code>
     */
    public static InyoResultsSocketWriter getInstanceWithStreamToClientAndCache(DataOutputStream out, 
            CacheResultBuffer buffer)
    {
        return new InyoResultsSocketWriter(out, buffer);
    }
     
    public boolean isProfile()
    {
        return profile;
    }

    public void setProfileState(boolean val)
    {
        InyoTracer.entering(sourceClass, "setProfileState");

        profile = val;

        InyoTracer.exiting(sourceClass, "setProfileState");
    }

    public void setDebugState(boolean val)
    {
        InyoTracer.entering(sourceClass, "setDebugState");
        debug = val;
        InyoTracer.exiting(sourceClass, "setDebugState");
    }
    
    public boolean getDebugState()
    {
        return debug;
    }

    /**
     * Total nanoseconds spent in profiled writes; it grows only while profile is true.
     */
    public long getProfileInfo()
    {
        InyoTracer.entering(sourceClass, "getProfileInfo");

        return expired;
    }

    public void setVersion(long version) {

    	this.version = version;
	}

	public long getVersion() {
		return version;
	}

	public boolean isDone() {
		return done.get();
	}

	// Marks the writer done and wakes a thread waiting on this instance.
	public synchronized void setDone() {
		done.set(true);
		notify();
	}
}
