package com.ibm.es.nuvo.inyo.util;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;

/**
 * 
 * Class that puts a listener in place to respond to out of memory
 * situations and attempts to call a callback method. This can be used to attempt to
 * prevent an "out of memory error" from occurring instead of simply reacting to the error after
 * it has occurred. 
 *
 */
public class OOMEHandler implements NotificationListener
{
    /**
     * Listens to JMX memory notifications and calls the callback once a heap pool's usage after
     * collection crosses the set threshold.
     */
    private static final Logger s_logger =
        Logger.getLogger(OOMEHandler.class.getName());
    
    /** Minimum number of bytes left in the heap at which the callback method should be called. */
    private final long minimumNumberOfBytesLeftInHeapToRunCallbackMethod;
    
    /**
     * Callback method to call when an attempt is made to shutdown the server before an out of memory
     * error can occur.
     */
    private final OOMECallback oOMECallback;
    
    /**
     * SoftReference that the garbage collector clears under memory pressure; the callback
     * is only called once it has been cleared.
     */
    private final Reference<byte[]> reference = new SoftReference<byte[]>(new byte[1]);
    
    /**
     * The requested number of bytes left in the heap must be smaller than this fraction
     * of a pool's maximum size for the pool to be listened to.
     */
    private static final double POOL_SIZE_PERCENTAGE_MIN = 0.1;
    
    /**
     * The megabyte value is widened to long before multiplying so large values do not overflow
     * int; zero or a negative value turns listening off in listen.
     */
    public OOMEHandler(final int minimumNumberOfMegabytesLeftInHeapToRunCallbackMethod,
                       final OOMECallback oOMECallback)
    {
        // Example: 50 becomes 50 * 1024 * 1024 = 52428800 bytes.
        this.minimumNumberOfBytesLeftInHeapToRunCallbackMethod = 1024L * 1024L *
                                                                 minimumNumberOfMegabytesLeftInHeapToRunCallbackMethod;
        this.oOMECallback = oOMECallback;
    }
    
    /**
     * This method causes the handler to start listening for out of memory conditions.
     * This method should only be called once in the application's lifetime.
     */
    public void listen()
    {
        // Listeners are not created on Solaris.
        if(this.minimumNumberOfBytesLeftInHeapToRunCallbackMethod >= 1 &&
                       ! InyoUtil.isSolaris())
        {
            // Only pools that support collection usage thresholds and belong to the heap are given
            // a threshold; all pools are still logged.
            boolean listeningToAtLeastOneMemoryPool = false;
            final List<MemoryPoolMXBean> pools = ManagementFactory.getMemoryPoolMXBeans();
            final StringBuilder sb = new StringBuilder("MemoryPoolMXBean information: \n");
            for(final MemoryPoolMXBean pool : pools)
            {
                sb.append("pool=" +
                          pool.getName() +
                          ", type=" +
                          pool.getType() +
                          ", usage=" +
                          pool.getUsage().toString() +
                          "\n");
                
                if(pool.isCollectionUsageThresholdSupported() && pool.getType() == MemoryType.HEAP)
                {
                    // getMax can be -1 when undefined; the threshold is then negative, the
                    // comparison fails and the pool is skipped.
                    final long maxPoolSize = pool.getUsage().getMax();
                    
                    // Example: a 1024 MB pool gives a limit of 102.4 MB, so asking for 50 MB
                    // leaves a threshold at 974 MB, while asking for 200 MB skips the pool.
                    final long threshold = (long) (POOL_SIZE_PERCENTAGE_MIN * maxPoolSize);
                    
                    if(this.minimumNumberOfBytesLeftInHeapToRunCallbackMethod < threshold)
                    {
                        final long maximumHeapToUseInBytes = maxPoolSize - this.minimumNumberOfBytesLeftInHeapToRunCallbackMethod;

                        // The JVM compares usage after a collection with this value and emits
                        // MEMORY_COLLECTION_THRESHOLD_EXCEEDED when it is crossed.
                        pool.setCollectionUsageThreshold(maximumHeapToUseInBytes);
                        
                        listeningToAtLeastOneMemoryPool = true;
                        
                        if(s_logger.isLoggable(Level.FINE))
                        {
                            s_logger.fine("Maximum megabytes of heap available for use" +
                                          " before server shuts down is approximately " +
                                          bytesToMegabytes(maximumHeapToUseInBytes) +
                                          " megabytes out of a total of " +
                                          bytesToMegabytes(maxPoolSize) +
                                          " megabytes (approximately " +
                                          ((maximumHeapToUseInBytes * 1.0F) / pool.getUsage().getMax()) * 100F +
                                          "% available to be used) leaving approximately " +
                                          bytesToMegabytes(this.minimumNumberOfBytesLeftInHeapToRunCallbackMethod) + 
                                          " megabytes for the given callback method");
                        }
                    }
                    else
                    {
                        s_logger.info(new StringBuilder().append("OOMEHandler will not listen to the ").append(pool.getType().toString())
                                      .append(" - ").append(pool.getName())
                                      .append(" memory pool because its maximum size is ").append(bytesToMegabytes(maxPoolSize))
                                      .append(" megabytes and the threshold requested is ")
                                      .append(bytesToMegabytes(this.minimumNumberOfBytesLeftInHeapToRunCallbackMethod))
                                      .append(" megabytes. The maximum allowed threshold is ").append(POOL_SIZE_PERCENTAGE_MIN * 100)
                                      .append("% of the heap's size (approximately ").append(bytesToMegabytes((long) (maxPoolSize * POOL_SIZE_PERCENTAGE_MIN)))
                                      .append(" megabytes).").toString());
                    }
                }
            }
            s_logger.info(sb.toString());
            
            // Add the listener to the memory bean
            if(listeningToAtLeastOneMemoryPool)
            {
                // One listener on the memory bean covers every pool given a threshold above; it is
                // not added when none was, since no notification could come.
                final MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
                
                final NotificationEmitter emitter = (NotificationEmitter) memoryMXBean;
                
                // Adding again on a second listen call would register this handler twice, which is
                // why listen is meant to run only once.
                emitter.addNotificationListener(this, null, null);
            }
        }
        else
        {
            s_logger.info("Not listening for \"approaching out of memory\" situations in the heap");
        }
    }
    
    @Override
    public void handleNotification(final Notification notification,
                                   final Object handback)
    {
        // The callback fires only after the soft reference has been cleared, meaning the collector
        // was short enough of memory to drop it; since it is never restored, every later threshold
        // notification also calls the callback.
        if(notification.getType().equals(MemoryNotificationInfo.MEMORY_COLLECTION_THRESHOLD_EXCEEDED) &&
           this.reference.get() == null)
        {
            s_logger.warning("Running low on heap space. Calling the Out Of Memory Error callback method in an attempt to prevent an Out Of Memory Error from occurring");
           
            this.oOMECallback.callback();
        }
    }
    
    /**
     * Callback called when running low on heap space.
     *
     */
    public interface OOMECallback
    {
        /**
         * Method to be called when running low on heap space in an effort to prevent an Out of Memory Error
         */
        public void callback();
    }
    
    /**
     * Converts the supplied number of bytes into an approximation of the number of megabytes
     * those bytes represent
     * 
     * @param numberOfBytes The number of bytes to calculate the approximate
     *                       equivalent megabytes of
     */
    private static int bytesToMegabytes(final long numberOfBytes)
    {
        // Integer division truncates, e.g. 52428799 bytes gives 49.
        return (int) (numberOfBytes / 1024 / 1024);
    }
}
