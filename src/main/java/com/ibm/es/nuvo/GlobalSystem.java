package com.ibm.es.nuvo;

import com.ibm.ecmts.common.config.api.AllSystemProperties;
import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.ecmts.constructor.ConstructorsRepository;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.configuration.ConfigurationManager;
import com.ibm.es.nuvo.documentqueue.DocumentLockExpirationWatchDog;
import com.ibm.es.nuvo.documentqueue.DocumentQueue;
import com.ibm.es.nuvo.documentqueue.QueueSizeMonitorThread;
import com.ibm.es.nuvo.documentqueue.QueuesData;
import com.ibm.es.nuvo.documentqueue.WarningWatchDogThread;
import com.ibm.es.nuvo.indexer.DocumentIndexer;
import com.ibm.es.nuvo.indexer.IndexerMonitor;
import com.ibm.es.nuvo.inyo.common.CustomServiceManager;
import com.ibm.es.nuvo.inyo.common.InyoServer;
import com.ibm.es.nuvo.inyo.ingest.DocIngestHandler;
import com.ibm.es.nuvo.inyo.search.QueryManager;
import com.ibm.es.nuvo.inyo.util.InyoConstants;
import com.ibm.es.nuvo.inyo.util.InyoUtil;
import com.ibm.es.nuvo.manager.DocumentPreparationManager;
import com.ibm.es.nuvo.manager.IndexManager;
import com.ibm.es.nuvo.parser.transform.TransformationService;
import com.ibm.es.nuvo.tokenizer.TokenizerPool;
import com.ibm.es.nuvo.tokenizer.service.TokenizerManager;
import com.ibm.es.nuvo.util.threadpool.TaskPool;

import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The server's central object: it holds the document queues, the preparation and index managers,
 * the query manager, the tokenizer pools and the configuration manager, and keeps the batches
 * that failed with a task error.
 * <p>
 * Every part is made when it is first asked for, so the command-line tools can reach the
 * configuration manager (and whatever else they need) without a running server. {@link Startup}
 * calls {@link #start(boolean, Runnable)} to start the server's threads, and {@link #shutdown} stops them.
 */
public class GlobalSystem
{
    private static final String s_className = GlobalSystem.class.getName();
    private static final Logger s_logger = Logger.getLogger(s_className);

    private static final String INPUT_QUEUE_NAME = "input";
    private static final String PREPARED_QUEUE_NAME = "output";
    private static final int TASK_POOL_THREADS = 2;
    /** How often, and after how long, batches that failed with a task error are forgotten */
    private static final long TASK_ERROR_CLEANUP_INTERVAL_MS = 60 * 1000;
    private static final long TASK_ERROR_RETENTION_MS = 10 * 60 * 1000;

    /**
     * Created on the first getSingleInstance call, under the class lock.
     */
    private static GlobalSystem singleInstance = null;

    /**
     * Both values are taken when the single instance is constructed.
     */
    private final long startTime = System.currentTimeMillis();
    private final String initialClasspath = System.getProperty("java.class.path");

    private ConfigurationManager configurationManager;
    private DocumentQueue documentQueue;
    private DocumentQueue preparedDocumentQueue;
    private DocumentPreparationManager documentPreparationManager;
    private IndexManager indexManager;
    private IndexerMonitor indexerMonitor;
    private QueryManager queryManager;
    private TokenizerManager tokenizerManager;
    private TaskPool taskPool;
    private QueueSizeMonitorThread queueMonitorThread;
    private WarningWatchDogThread warningWatchDog;
    private DocumentLockExpirationWatchDog expirationWatchDog;
    private boolean started = false;
    private volatile boolean shuttingDown = false;
    private Runnable releaseLock = null;

    /** batches that failed with a task error, with the time of the error */
    private final Map<Integer, Long> taskErrorBatches = new ConcurrentHashMap<Integer, Long>();

    private GlobalSystem()
    {
    }

    public static synchronized GlobalSystem getSingleInstance()
    {
        if (singleInstance == null)
        {
            singleInstance = new GlobalSystem();
        }
        return singleInstance;
    }

    /**
     * Starts the server's threads: document preparation, indexing, the queue watch dogs and, if
     * asked for, the queue size monitor.
     *
     * @param monitorQueues true to start the queue size monitor
     * @param releaseConfigurationLock run at shutdown, before the process exits
     */
    public synchronized void start(boolean monitorQueues, Runnable releaseConfigurationLock) throws ExtendedException
    {
        // A second call returns at once and keeps the releaseLock of the first call.
        if (started)
        {
            return;
        }
        // This is set before anything that can fail, so a shutdown after a failed start still
        // releases the lock.
        releaseLock = releaseConfigurationLock;
        // The configuration, pools and managers are created before any thread starts. The two
        // managers also create both queues.
        getConfigurationManager();
        getTaskPool();
        getTokenizerManager();
        getQueryManager();
        getIndexManager();
        getDocumentPreparationManager();

        try
        {
            expirationWatchDog = new DocumentLockExpirationWatchDog(getDocumentQueue(), getPreparedDocumentQueue(), "DocumentLockExpirationWatchDog");
        }
        catch (Exception e)
        {
            throw new ExtendedException("Cannot create the document expiration watch dog", e);
        }
        // These are daemon threads so they do not keep the process alive on their own.
        expirationWatchDog.setDaemon(true);
        expirationWatchDog.start();

        QueuesData queuesData = new QueuesData(getDocumentQueue(), getPreparedDocumentQueue());
        warningWatchDog = new WarningWatchDogThread(queuesData, "WarningWatchDogThread");
        warningWatchDog.setDaemon(true);
        warningWatchDog.start();

        // The monitor is always created, even when it is not started, because doShutdown calls
        // stopQueueMonitor on it.
        getQueueMonitorThread();
        if (monitorQueues)
        {
            queueMonitorThread.start();
        }

        documentPreparationManager.run();
        indexManager.run();
        // This is set only after both managers run. doShutdown relies on it to know that the
        // managers and watch dogs exist.
        started = true;
    }

    public synchronized ConfigurationManager getConfigurationManager()
    {
        if (configurationManager == null)
        {
            configurationManager = new ConfigurationManager();
        }
        return configurationManager;
    }

    public synchronized DocumentQueue getDocumentQueue()
    {
        if (documentQueue == null)
        {
            AllSystemProperties system = CFG.System();
            documentQueue = new DocumentQueue(system.getDocumentQueueSize(), memorySize(true), true, INPUT_QUEUE_NAME,
                system.getPushIntoQueueTimeoutSec());
        }
        return documentQueue;
    }

    public synchronized DocumentQueue getPreparedDocumentQueue()
    {
        if (preparedDocumentQueue == null)
        {
            AllSystemProperties system = CFG.System();
            preparedDocumentQueue = new DocumentQueue(system.getDocumentQueueSize(), memorySize(false), false,
                PREPARED_QUEUE_NAME, system.getPushIntoQueueTimeoutSec());
        }
        return preparedDocumentQueue;
    }

    private static int memorySize(boolean input)
    {
        try
        {
            AllSystemProperties system = CFG.System();
            return InyoUtil.convertMemorySizeToInt(input ? system.getInputQueueMemorySize() : system.getOutputQueueMemorySize());
        }
        catch (Exception e)
        {
            s_logger.warning("Queue memory size not configured: " + e);
            return 0;
        }
    }

    public synchronized IndexManager getIndexManager()
    {
        if (indexManager == null)
        {
            AllSystemProperties system = CFG.System();
            indexManager = new IndexManager(system.getNumberOfIndexerThreads(), system.getMaxConcurrentIndexingCollections(),
                getPreparedDocumentQueue(), getDocumentQueue());
        }
        return indexManager;
    }

    public DocumentIndexer getDocumentIndexer()
    {
        return getIndexManager().getDocumentIndexer();
    }

    public synchronized IndexerMonitor getIndexerMonitor()
    {
        if (indexerMonitor == null)
        {
            indexerMonitor = new IndexerMonitor(getDocumentIndexer());
        }
        return indexerMonitor;
    }

    public synchronized DocumentPreparationManager getDocumentPreparationManager()
    {
        if (documentPreparationManager == null)
        {
            AllSystemProperties system = CFG.System();
            documentPreparationManager = new DocumentPreparationManager(system.getNumberOfPreprocessingThreads(),
                system.getMaxConcurrentIndexingCollections(), system.getQueuePriorityCollectionTimeoutMS(),
                Boolean.TRUE.equals(system.getEnablePriorityStrategy()), getDocumentQueue(), getPreparedDocumentQueue());
        }
        return documentPreparationManager;
    }

    public synchronized QueryManager getQueryManager()
    {
        if (queryManager == null)
        {
            queryManager = new QueryManager();
        }
        return queryManager;
    }

    public synchronized TokenizerManager getTokenizerManager()
    {
        if (tokenizerManager == null)
        {
            tokenizerManager = new TokenizerManager();
        }
        return tokenizerManager;
    }

    public TokenizerPool getTokenizerPool()
    {
        return getTokenizerManager().getTokenizerPool();
    }

    public TokenizerPool getRuntimeTokenizerPool()
    {
        return getTokenizerManager().getRuntimeTokenizerPool();
    }

    public TokenizerPool getLanguageRecognizerPool()
    {
        return getTokenizerManager().getLanguageRecognizerPool();
    }

    public synchronized TaskPool getTaskPool()
    {
        if (taskPool == null)
        {
            taskPool = new TaskPool(TASK_POOL_THREADS);
        }
        return taskPool;
    }

    public synchronized QueueSizeMonitorThread getQueueMonitorThread()
    {
        if (queueMonitorThread == null)
        {
            QueuesData queuesData = new QueuesData(getDocumentQueue(), getPreparedDocumentQueue());
            String installPath = null;
            try
            {
                installPath = CFG.System().getInstallPath();
                queueMonitorThread = new QueueSizeMonitorThread(queuesData, "QueueSizeMonitorThread", 0, installPath);
            }
            catch (Exception e)
            {
                throw new IllegalStateException("Cannot create the queue size monitor for " + installPath, e);
            }
            queueMonitorThread.setDaemon(true);
        }
        return queueMonitorThread;
    }

    /**
     * @return the class path the server was started with
     */
    public String getInitialClasspath()
    {
        return initialClasspath;
    }

    public Date getServerStartTime()
    {
        return new Date(startTime);
    }

    /**
     * @return when the server started, in milliseconds since the epoch
     */
    public long getStartTime()
    {
        return startTime;
    }

    /**
     * Fails every open batch of the collection with a task error.
     */
    public void setTaskError(String collectionId, Message message, Throwable cause)
    {
        Map<Integer, ?> batches = DocIngestHandler.getBatchesPerCollection(collectionId);
        // Without open batches the error is only logged. Nothing is dropped from the queues.
        if (batches == null || batches.isEmpty())
        {
            s_logger.warning("Task error without an open batch in collection " + collectionId + ": "
                + message.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
            return;
        }
        for (Integer batchId : batches.keySet())
        {
            setTaskError(collectionId, batchId, message, cause);
        }
    }

    /**
     * Fails a batch with a task error: the documents of the batch that wait in the queues are
     * dropped, documents of the batch that arrive later are refused, and the client is told.
     * Batches whose client does not support task errors are left alone.
     */
    public void setTaskError(String collectionId, Integer batchId, Message message, Throwable cause)
    {
        // A null batch id is only logged, like a batch whose client takes no task errors.
        if (batchId == null || !DocIngestHandler.isTaskErrorSupported(batchId))
        {
            s_logger.warning("Task error for batch " + batchId + " of collection " + collectionId + ", which takes no task errors: "
                + message.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
            return;
        }
        // put returns null only the first time a batch fails, so the queues are cleared once per
        // batch. The time is replaced on every call, so retention counts from the latest error.
        if (taskErrorBatches.put(batchId, Long.valueOf(System.currentTimeMillis())) == null)
        {
            s_logger.severe("Task error for batch " + batchId + " of collection " + collectionId + ": "
                + message.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
            DocumentQueue.setTaskErrorBatch(batchId);
            getDocumentQueue().removeNonCheckedOutDocs(collectionId, batchId);
            getPreparedDocumentQueue().removeNonCheckedOutDocs(collectionId, batchId);
        }
        // A null cause stays null, and an Exception is passed as it is. Any other Throwable, such
        // as an Error, is wrapped with the message.
        Exception exception = (cause == null || cause instanceof Exception) ? (Exception) cause : new ExtendedException(message, cause);
        DocIngestHandler.setTaskErrorBatch(collectionId, batchId, message, exception);
    }

    public boolean isTaskErrorBatch(Integer batchId)
    {
        // The null check is needed because ConcurrentHashMap.containsKey throws on a null key.
        return batchId != null && taskErrorBatches.containsKey(batchId);
    }

    /**
     * Forgets the batches that failed with a task error long enough ago and are no longer open.
     *
     * @return when to clean up next, in milliseconds since the epoch
     */
    public long cleanupTaskErrorBatches()
    {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<Integer, Long>> it = taskErrorBatches.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<Integer, Long> entry = it.next();
            // For example, a batch that failed at 0 ms is kept at least until 600 001 ms, and
            // after that for as long as DocIngestHandler still returns processed batch info for
            // it.
            if (now - entry.getValue().longValue() > TASK_ERROR_RETENTION_MS
                && DocIngestHandler.getProcessedBatchInfo(entry.getKey()) == null)
            {
                // Removing through the iterator of a ConcurrentHashMap does not throw
                // ConcurrentModificationException.
                it.remove();
                DocumentQueue.removeTaskErrorBatch(entry.getKey());
            }
        }
        return now + TASK_ERROR_CLEANUP_INTERVAL_MS;
    }

    /**
     * Fails with a task error every open batch that still has documents in the queues, which
     * drops those documents (used when the server must stop at once, e.g. out of memory).
     */
    public static void clearQueuesAndSetTaskErrors(GlobalSystem globalSystem)
    {
        // A collection listed by both queues is handled twice. The second setTaskError does not
        // clear the queues again but notifies DocIngestHandler again.
        Vector<String> collections = new Vector<String>();
        globalSystem.getDocumentQueue().getAllCollections(collections);
        globalSystem.getPreparedDocumentQueue().getAllCollections(collections);
        Message message = new Message("I0011E.CANNOT_PROCESS_DOCUMENT_SHUTDOWN_PENDING");
        for (String collectionId : collections)
        {
            Map<Integer, ?> batches = DocIngestHandler.getBatchesPerCollection(collectionId);
            // Collections without batches are skipped silently, unlike setTaskError(String,
            // Message, Throwable).
            if (batches != null)
            {
                for (Integer batchId : batches.keySet())
                {
                    globalSystem.setTaskError(collectionId, batchId, message, null);
                }
            }
        }
    }

    /**
     * Shuts the server down. New requests are refused at once; a shutdown thread then stops the
     * document preparation and indexing (closing the indexes), the listeners and the other
     * services, releases the configuration lock and ends the process. The call returns before
     * that, so that a client asking for the shutdown still gets its reply.
     *
     * @param stopListeners stop the socket listeners
     * @param closeIndexes stop the preparation and index managers, closing the indexes
     * @param requester who asks for the shutdown (for the log), may be null
     * @param locale the locale of the messages
     * @param stopServices stop the query manager, transformation service and constructors
     * @param exit end the process when done
     */
    public void shutdown(final boolean stopListeners, final boolean closeIndexes, Object requester, final Locale locale,
        final boolean stopServices, final boolean exit) throws InterruptedException
    {
        synchronized (this)
        {
            // Only the first call shuts down. Later calls return at once without waiting for it to
            // finish.
            if (shuttingDown)
            {
                return;
            }
            shuttingDown = true;
        }
        s_logger.info(new Message("G0386I.SERVER_SHUTTING_DOWN").getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE)
            + ((requester == null) ? "" : " (" + requester + ")"));
        // Requests are refused before the shutdown thread starts, so nothing new arrives while the
        // managers stop.
        InyoServer.stopAcceptingNewRequests();
        Thread shutdownThread = new Thread("Server shutdown")
        {
            @Override
            public void run()
            {
                doShutdown(stopListeners, closeIndexes, stopServices, exit);
            }
        };
        shutdownThread.start();
    }

    private void doShutdown(boolean stopListeners, boolean closeIndexes, boolean stopServices, boolean exit)
    {
        try
        {
            if (closeIndexes && started)
            {
                // the preparation threads are told to stop, then waited for; the indexer threads
                // are told to stop and the indexes are closed at once
                documentPreparationManager.stop(true);
                documentPreparationManager.stop(false);
                indexManager.stop(true);
                expirationWatchDog.stopWatchDog();
                warningWatchDog.stopQueueMonitor();
                // This is not null here, since start always creates the monitor before started is
                // set.
                queueMonitorThread.stopQueueMonitor();
            }
            if (stopListeners)
            {
                CustomServiceManager.getInstance().stopService();
                CustomServiceManager.getInstance().stopSecuredService();
            }
            if (stopServices)
            {
                // These services are created only when first asked for, so they may not exist.
                if (queryManager != null)
                {
                    queryManager.destroy();
                }
                if (taskPool != null)
                {
                    taskPool.shutdown();
                }
                TransformationService.terminate();
                ConstructorsRepository.shutdown();
            }
        }
        catch (Throwable t)
        {
            s_logger.log(Level.SEVERE, "Error while shutting down: " + ExtendedException.getFormattedText(t));
        }
        finally
        {
            s_logger.info(new Message("G0387I.SERVER_STOPPED").getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
            // The configuration lock is released before the process ends.
            if (releaseLock != null)
            {
                releaseLock.run();
            }
            if (exit)
            {
                // The exit status is 0 even when an error was logged above.
                System.exit(0);
            }
        }
    }
}
