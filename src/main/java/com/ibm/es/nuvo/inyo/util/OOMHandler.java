package com.ibm.es.nuvo.inyo.util;

import com.ibm.ecmts.common.config.api.CFG;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * Class that periodically checks the free heap and calls a callback method
 * when it drops below a minimum. This can be used to attempt to
 * prevent an "out of memory error" from occurring instead of simply reacting to the error after
 * it has occurred. 
 *
 */
public class OOMHandler implements Runnable
{
    /**
     * Polls heap usage on its own thread instead of relying on JMX notifications; stops after
     * calling the callback once.
     */
    private static final Logger s_logger = Logger.getLogger(OOMHandler.class.getName());
    
    /**
     * Default interval in seconds, used when the configured value is below 1.
     */
    private static final int MemCheckTaskSleepTime = 30;

    /* Interval in milliseconds between heap checks. */
    private long memCheckInterval = MemCheckTaskSleepTime * 1000;

    /* Callback called when the free heap drops below the minimum. */
    private final OOMCallback oOMCallback;

    private volatile boolean stop = false;

    /**
     * Zero or less disables monitoring in run.
     */
    long minBytesLeftInHeapToRunCallback;

    public OOMHandler(final int minMegabytesLeftInHeapToRunCallback,
            final OOMEShutDown oOMEShutDown)
    {
        // Widened to long before multiplying, e.g. 100 MB becomes 104857600 bytes.
        this.minBytesLeftInHeapToRunCallback = 1024L * 1024L
                * minMegabytesLeftInHeapToRunCallback;

        this.oOMCallback = oOMEShutDown;

    }

    public void stop()
    {
        this.stop = true;
    }

    @Override
    public void run()
    {
        if (this.minBytesLeftInHeapToRunCallback < 1)
        {
            s_logger.info("Not listening for \"approaching out of memory\" situations in the heap");
            return;
        }

        Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
        boolean firstPass = true;
        while (!this.stop)
        {
            // The interval is read from configuration on every pass, so a changed value takes
            // effect at the next loop.
            final int interval = CFG.System().getHeapMemCheckIntervalSec();
            if (interval < 1)
            {
                s_logger.warning("The heap memory check frequency"
                        + " (heapMemCheckIntervalSec) has been configured"
                        + " below the allowed minimum of 1 second."
                        + " The default value of " + MemCheckTaskSleepTime
                        + " seconds will be used.");
                this.memCheckInterval = MemCheckTaskSleepTime * 1000;
            }
            else
            {
                // Multiplied as int before widening; a configured interval above about 2147483
                // seconds overflows.
                this.memCheckInterval = interval * 1000;
            }
            
            final MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
            // If the heap maximum is undefined, getMax gives -1 and the free figure below is
            // negative, which would trigger the callback.
            final long maxMem = memoryMXBean.getHeapMemoryUsage().getMax();
            final long maximumHeapToUseInBytes = maxMem - this.minBytesLeftInHeapToRunCallback;
            if (firstPass)
            {
                s_logger.info("Maximum megabytes of heap available for use"
                        + " before server shuts down is approximately "
                        + bytesToMegabytes(maximumHeapToUseInBytes)
                        + " megabytes out of a total of "
                        + bytesToMegabytes(maxMem)
                        + " megabytes (approximately "
                        + ((maximumHeapToUseInBytes * 1.0F) / maxMem) * 100F
                        + "% available to be used) leaving approximately "
                        + bytesToMegabytes(this.minBytesLeftInHeapToRunCallback)
                        + " megabytes for the OOM callback monitoring method to operate.");
                firstPass = false;
            }

            final long usedMem = memoryMXBean.getHeapMemoryUsage().getUsed();
            long currentHeapFree = maxMem - usedMem;

            if (s_logger.isLoggable(Level.FINE))
            {
                s_logger.fine("MemoryMXBean heap memory usage: "
                        + memoryMXBean.getHeapMemoryUsage()
                        + ", memCheckInterval: " + this.memCheckInterval
                        + ", minBytesLeftInHeapToRunCallback: "
                        + this.minBytesLeftInHeapToRunCallback
                        + ", maximumHeapToUseInBytes: "
                        + maximumHeapToUseInBytes + ", currentHeapFree: "
                        + currentHeapFree);
            }
            if (s_logger.isLoggable(Level.FINEST))
            {
                s_logger.finest(OOMEShutDown.getCurrentMemorySituation());
            }

            // A low reading right after allocation may be only garbage, so a full collection is
            // forced and the heap measured again before acting.
            if (currentHeapFree < this.minBytesLeftInHeapToRunCallback)
            {
                System.gc();

                currentHeapFree = memoryMXBean.getHeapMemoryUsage().getMax()
                        - memoryMXBean.getHeapMemoryUsage().getUsed();
                if (s_logger.isLoggable(Level.FINE))
                {
                    s_logger.fine("After GC currentHeapFree: "
                            + currentHeapFree
                            + ", MemoryMXBean heap memory usage: "
                            + memoryMXBean.getHeapMemoryUsage());

                }
                if (currentHeapFree < this.minBytesLeftInHeapToRunCallback)
                {
                    s_logger.warning("Running low on heap space."
                            + " Calling the Out Of Memory Error callback method"
                            + " in an attempt to prevent an Out Of Memory Error"
                            + " from occurring");
                    // stop is set before the callback so the loop ends and the callback is never
                    // called twice, even if the callback returns.
                    stop();

                    this.oOMCallback.callback();
                }
                // Still low but above the limit after GC, the check is repeated after half the
                // interval, e.g. 15 s for the 30 s default.
                try
                {
                    if (!this.stop)
                    {
                        // Wait half of  memCheckInterval before re checking
                        Thread.sleep(this.memCheckInterval / 2);
                    }
                }
                catch (InterruptedException e)
                {
                    // Ignore
                }
            }
            else
            {
                try
                {
                    Thread.sleep(this.memCheckInterval);
                }
                catch (InterruptedException e)
                {
                    // Ignore
                }
            }
        }
    }

    /**
     * Callback called when running low on heap space.
     */
    public interface OOMCallback
    {
        /**
         * Method to be called when running low on heap space in an effort to
         * prevent an Out of Memory Error
         */
        public void callback();
    }

    /**
     * Converts the supplied number of bytes into an approximation of the number
     * of megabytes those bytes represent
     * 
     * @param numberOfBytes
     *            The number of bytes to calculate the approximate equivalent
     *            megabytes of
     */
    private static int bytesToMegabytes(final long numberOfBytes)
    {
        // Integer division truncates toward zero.
        return (int) (numberOfBytes / 1024 / 1024);
    }
}
