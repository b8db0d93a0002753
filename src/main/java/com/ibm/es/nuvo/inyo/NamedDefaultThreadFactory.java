/*
 * Wraps the JVM's default thread factory so each thread it creates gets a caller-chosen name
 * prefix and, optionally, the daemon flag; a null prefix is replaced by a fixed default after a
 * warning is logged.
 */
package com.ibm.es.nuvo.inyo;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Logger;

public class NamedDefaultThreadFactory implements ThreadFactory {
   private static final String className = NamedDefaultThreadFactory.class.getName();
   private static final Logger s_logger = Logger.getLogger(className);
   
   private static final String DEFAULT_THREAD_POOL_NAME_PREFIX = "[DEFAULT THREAD NAME PREFIX]";
   
   private final String threadNamePrefix;
   /**
    * Delegating to the default factory keeps its thread group, normal priority and numbered names;
    * only the name and daemon flag are changed afterwards.
    */
   private final ThreadFactory threadFactory = Executors.defaultThreadFactory();
   private final boolean isDaemon;
   
   public NamedDefaultThreadFactory(final String threadNamePrefix) {
     this(threadNamePrefix, false);
   }
   public NamedDefaultThreadFactory(final String threadNamePrefix, boolean isDaemon) {
     if (threadNamePrefix != null) {
       this.threadNamePrefix = threadNamePrefix;
     } else {
        s_logger.warning("Prefix for the thread names to be used by the thread factory " + 
           "is null, using the default prefix " +
           DEFAULT_THREAD_POOL_NAME_PREFIX + ".");
        this.threadNamePrefix = DEFAULT_THREAD_POOL_NAME_PREFIX;       
     }
     this.isDaemon = isDaemon;
   }
 
   @Override
   public Thread newThread(final Runnable r) {
      Thread thread = threadFactory.newThread(r);
      // E.g. prefix "indexer" and default name "pool-1-thread-3" give "indexer_pool-1-thread-3".
      thread.setName(threadNamePrefix + "_" + thread.getName());
      // Set only when true, because default-factory threads are already non-daemon.
      if (isDaemon) {
    	  thread.setDaemon(isDaemon);
      }
      return thread;
   }   
 }
