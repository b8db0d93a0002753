package com.ibm.es.nuvo.inyo.util;

import com.ibm.es.nuvo.GlobalSystem;
import com.ibm.es.nuvo.bufferCache.BlockCache;
import com.ibm.es.nuvo.cache.SearchableCache;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.inyo.common.CustomServiceManager;
import com.ibm.es.nuvo.inyo.common.InyoServer;
import com.ibm.es.nuvo.jvm.JvmSupportManager;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

/**
 * 
 * Class that shuts the server down in response to an out of memory error
 * or a potential out of memory situation.
 *
 */
public class OOMEShutDown implements OOMHandler.OOMCallback
{

    /**
     * Callback used by OOMHandler; shutdown runs at most once per JVM because the guard flag is
     * static.
     */
    private static final Logger s_logger =
        Logger.getLogger(OOMEShutDown.class.getName());
    
    private static final String newLine = System.getProperty("line.separator");
    
    /**
     * Static and atomic, so concurrent callers from a monitor thread and an OutOfMemoryError catch
     * block still shut down only once.
     */
    private static final AtomicBoolean shutDownCalledAlready = new AtomicBoolean(false);
    
    public OOMEShutDown()
    {
    }

    @Override
    public void callback()
    {
        try
        {
            /* An OutOfMemoryError has not occurred yet. */
            shutDown(false);
        }
        catch(OutOfMemoryError oOME)
        {
            /*
             * An OutOfMemoryError was thrown while shutting down.
             */
            s_logger.severe("OutOfMemoryError while shutting down in OOMEShutDown.callback(): " +
                            ExtendedException.getFormattedText(oOME));
            
            // The error is rethrown after logging so the caller's thread still sees it.
            throw oOME;
        }
    }
    
    /**
     * Public method available to catch blocks for OutOfMemoryErrors so that shut down logic
     * can be carried out directly after the error is caught.
     * 
     * @param oOME The OutOfMemoryError that was thrown
     */
    public static void shutDown(final OutOfMemoryError oOME)
    {
        try
        {
            s_logger.severe("OOMEShutDown.shutDown() received shutdown request after OutOfMemoryError: " +
                            ExtendedException.getFormattedText(oOME));

            /* An OutOfMemoryError was recently thrown. */
            shutDown(true);
        }
        catch(OutOfMemoryError oOME1)
        {
            /*
             * Another OutOfMemoryError was thrown when an OutOfMemoryError was already
             * being handled and an attempt was being made to shutdown gracefully.
             */
            s_logger.severe("OutOfMemoryError while shutting down in OOMEShutDown.shutDown(): " +
                            ExtendedException.getFormattedText(oOME1));
            
            // The second error is rethrown; the first one was only logged.
            throw oOME1;
        }
    }
    
    /**
     * @param oOMEOccured Whether or not an OutOfMemoryError has been thrown.
     *                    False means running out of heap space is possible
     *                    True means an OutOfMemoryError has been thrown.
     */
    private static void shutDown(final boolean oOMEOccured)
    {
        // The first caller wins; later callers only log, whether or not an OutOfMemoryError
        // occurred.
        if(shutDownCalledAlready.compareAndSet(false, true))
        {
            s_logger.warning(getCurrentMemorySituation());
            
            if(!InyoUtil.isSolaris())
            {
                try
                {
                    // The Java dump is skipped on Solaris, and any failure is only logged so that
                    // shutdown still proceeds.
                    JvmSupportManager.getJvmSupportInterface().takeJavaDump();
                }
                catch(Exception e)
                {
                    s_logger.warning("Failed to generate a Java core(stack trace)" +
                                     ExtendedException.getFormattedText(e));
                }
            }
            
            if(oOMEOccured)
            {
                s_logger.severe("An Out Of Memory Error was thrown. The server is shutting down.");
                        
                // Only after an actual OutOfMemoryError is memory freed and new work refused
                // before the shutdown; a potential situation goes straight to shutdown.
                prepareForShutDownBecauseOfOOME();
                
                try
                {
                    // Both branches pass the same arguments; only the preceding preparation
                    // differs.
                    GlobalSystem.getSingleInstance().shutdown(true, true, null, Locale.getDefault(), true, true);
                }
                catch(InterruptedException e)
                {
                    s_logger.severe("InterruptedException while shutting down (1) in OOMEShutDown.shutDown(): " +
                                    ExtendedException.getFormattedText(e));
                }
            }
            else
            {
                s_logger.warning("A potential out of memory situation has been detected. The server is shutting down.");
                
                try
                {
                    GlobalSystem.getSingleInstance().shutdown(true, true, null, Locale.getDefault(), true, true);
                }
                catch(InterruptedException e)
                {
                    s_logger.severe("InterruptedException while shutting down (2) in OOMEShutDown.shutDown(): " +
                                    ExtendedException.getFormattedText(e));
                }
            }
        }
        else
        {
            if(oOMEOccured)
            {
                s_logger.severe("An Out Of Memory Error was thrown. " +
                                "The server already started to shut down.");
            }
            else
            {
                s_logger.warning("A potential out of memory situation was detected. " +
                                 "The server already started to shut down.");
            }
        }
    }


    /**
     * Attempts to clear out some of the most likely causes of out of memory errors
     * and stops accepting new work before the server is shut down.
     */
    private static void prepareForShutDownBecauseOfOOME()
    {
        // Services are stopped and queues cleared before the caches are emptied, so new requests
        // do not refill the caches that are about to be freed.
        final GlobalSystem globalSystem = GlobalSystem.getSingleInstance();
        
        /* Wipe out the query cache. */
        globalSystem.getQueryManager().clearQueryCache();

        /* Stop service so no more requests can come in. */
        try
        {
            CustomServiceManager.getInstance().stopService();
        }
        catch(ExtendedException e)
        {
            s_logger.severe("ExtendedException was thrown when stopService was called from OOMEShutDown.prepareForShutDownBecauseOfOOME(): " +
                             ExtendedException.getFormattedText(e));
        }

        /* Stop secured service if using it. */
        try
        {
            CustomServiceManager.getInstance().stopSecuredService();
        }
        catch(ExtendedException e)
        {
            s_logger.severe("ExtendedException was thrown when stopSecuredService was called from OOMEShutDown.prepareForShutDownBecauseOfOOME(): " +
                             ExtendedException.getFormattedText(e));
        }
        
        // Listeners are stopped above and this stops the server taking new requests, so no further
        // work is started while memory is scarce.
        InyoServer.stopAcceptingNewRequests();
        
        globalSystem.getDocumentPreparationManager().stop(true);
        
        globalSystem.getIndexManager().stop(true);
        
        GlobalSystem.clearQueuesAndSetTaskErrors(globalSystem);
        
        /*
         * Set the flag that lets the indexer know that it is time to close.
         */
        try
        {
            // Only the pending flag is set; the indexer closes on its own.
            globalSystem.getDocumentIndexer().setShutdownPending(true);
        }
        catch(InterruptedException e)
        {
            s_logger.severe("InterruptedException was throwns when setShutdownPending was called from OOMEShutDown.prepareForShutDownBecauseOfOOME(): " +
                             ExtendedException.getFormattedText(e));
        }

        /*
         * Wipe out the SearchableCache so it does not hold on to the heap.
         */
        SearchableCache.getInstance().destroyAll();
        
        /*
         * Clear the query cache one more time.
         */
        globalSystem.getQueryManager().clearQueryCache();
        
        /*
         * Clear the block cache since that may be one of the bigger users of the heap.
         */
        if(BlockCache.getInstance() != null)
        {
            // The block cache is optional, so it is cleared only when an instance exists.
            BlockCache.getInstance().clear();
        }
        s_logger.info("Out Of Memory Error pre-shutdown procedure was completed successfully");
    }
    
    /**
     * @return Approximate details on current memory situation
     */
    public static String getCurrentMemorySituation()
    {
        // Collects usage, peak and collection figures per pool for the shutdown warning and FINEST
        // logging; the threshold fields are read only where supported, since the JMX bean does not
        // allow reading them otherwise.
        final StringBuilder stringBuilder = new StringBuilder("Memory Pool Information:");

        final List<MemoryPoolMXBean> pools = ManagementFactory.getMemoryPoolMXBeans();
        
        for(final MemoryPoolMXBean pool : pools)
        {
            stringBuilder.append(newLine +
                                 "\tPool=" +
                                 pool.getName() +
                                 ", type=" +
                                 pool.getType());
            
            if(pool.getUsage() != null)
            {
                stringBuilder.append(", usage=" +
                                     pool.getUsage().toString());
            }
            
            if(pool.getPeakUsage() != null)
            {
                stringBuilder.append(", peak usage=" +
                                     pool.getPeakUsage().toString());
            }
            
            if(pool.getCollectionUsage() != null)
            {
                stringBuilder.append(", collection usage=" +
                                     pool.getCollectionUsage().toString());
            }
            
            stringBuilder.append(", collection usage threshold suported=" +
                                 pool.isCollectionUsageThresholdSupported());
            
            if(pool.isCollectionUsageThresholdSupported())
            {
                stringBuilder.append(", collection usage threshold exceeded=" +
                                     pool.isCollectionUsageThresholdExceeded() +
                                     
                                     ", collection usage threshold count=" +                
                                     pool.getCollectionUsageThresholdCount() +
                                     
                                     ", collection usage threshold=" +
                                     pool.getCollectionUsageThreshold());
            }
        }

        return stringBuilder.toString();
    }
}
