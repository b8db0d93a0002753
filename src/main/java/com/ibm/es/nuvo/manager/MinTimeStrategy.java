/*
 * Extends the random strategy with short-lived priority collections. A collection reported while
 * it has no open indexer is recorded with its arrival time. Once the open-indexer count reaches
 * the configured limit, such collections are served before the inherited concurrent choice.
 * getNextTask tries a ready waiting task first, then the priority collection with the longest
 * queue, then the parent's pick. The map is pruned of timed-out or now-active entries on each new
 * collection and on each priority lookup.
 */
package com.ibm.es.nuvo.manager;

import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.es.nuvo.documentqueue.DocumentQueue;
import com.ibm.es.nuvo.indexer.DocumentIndexer;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MinTimeStrategy extends RandomStrategy implements IStrategy {

    /**
     * Collections waiting for an indexer, keyed by collection id, each holding the time it was
     * recorded.
     */
    protected ConcurrentHashMap<String, PriorityCollection> priorityCollections = new ConcurrentHashMap<String, PriorityCollection>();

    /**
     * Age in ms after which a priority entry is dropped, read once when the strategy is built.
     */
    private int queuePriorityCollectionTimeoutMS = CFG.System()
            .getQueuePriorityCollectionTimeoutMS();

    /**
     * Open-indexer count at which priority collections start to be preferred.
     */
    private int maxConcurrentIndexingCollections = CFG.System()
            .getMaxConcurrentIndexingCollections();

    public MinTimeStrategy(int concurrentIndexes,
            DocumentQueue outputDocumentQueue, DocumentIndexer documentIndexer,
            DocumentQueue inputDocumentQueue) {

        super(concurrentIndexes, outputDocumentQueue, documentIndexer,
                inputDocumentQueue);
    }

    @Override
    public synchronized IndexerTask getNextTask(IndexerTask task) {

        // first of all if there's a waiting task that is ready
        // then handle that one
        removeTask(task);
        // The caller's previous task goes to removeTask before a new one is chosen; the whole
        // method is synchronized on the strategy.
        IndexerTask retTask=getNextReadyWaitingTask();
        // otherwise take the priority collection with the
        // largest number of documents in the queue
        if(retTask==null)
        	retTask = getNextPriorityTask(task);
        if (retTask == null)
            retTask = getNextTaskConcurrent(task);
        if (retTask != null)
            activeTasks.add(retTask);
        return retTask;

    }

    @Override
    protected void handleNewCollection(String collectionId) {
        // A collection that already has an open indexer gets no entry. Otherwise put replaces any
        // earlier entry for the same id, which restarts its timeout.
        if (!documentIndexer.getActiveCollections().contains(collectionId)) {
            PriorityCollection pc = new PriorityCollection(collectionId);
            priorityCollections.put(collectionId, pc);
            updatePriorityCollections();
        }
    }

    private void updatePriorityCollections() {
        long currentTime = System.currentTimeMillis();
        PriorityCollection pr = null;

        List<String> collectionsToRemove = new ArrayList<String>();
        Enumeration<PriorityCollection> e = priorityCollections.elements();

        while (e.hasMoreElements()) {
            pr = e.nextElement();
            String collectionID = pr.getName();
            // An entry is kept only while it is younger than the timeout and its collection is
            // still without an open indexer; once either is no longer true, it is removed.
            if (currentTime - pr.getStartTime() < queuePriorityCollectionTimeoutMS
                    && !documentIndexer.getActiveCollections().contains(
                            collectionID)) {
                continue;
            }

            collectionsToRemove.add(collectionID);
        }

        // Removal happens after the enumeration. Example: with a 60000 ms timeout, an entry
        // recorded 70000 ms ago is removed even if its collection is still inactive.
        for (String collectionToRemove : collectionsToRemove) {
            priorityCollections.remove(collectionToRemove);
        }
    }

    // getting next Task out of priority collections
    // priority collections expire after queuePriorityCollectionTimeoutMS
    // they are only used once maxConcurrentIndexingCollections indexers are open
    private IndexerTask getNextPriorityTask(IndexerTask currentTask) {
        int numberOfPriorityCollections = priorityCollections.size();
        if (numberOfPriorityCollections == 0)
            return null;

        // Below the limit no priority task is made; for example, with a limit of 4 and 3 open
        // indexers this returns null.
        if (documentIndexer.numberOfOpenIndexers() < maxConcurrentIndexingCollections)
            return null;

        updatePriorityCollections();
        int maxDocs = 0;
        String maxCollection = null;
        PriorityCollection pr = null;

        Enumeration<PriorityCollection> e = priorityCollections.elements();
        while (e.hasMoreElements()) {
            pr = e.nextElement();
            String currentCollection = pr.getName();
            int numberOfDocs = outputDocumentQueue
                    .getNumberOfDocsPerCollection(currentCollection);
            // Strict greater-than keeps the first collection seen on ties, and because maxDocs
            // starts at 0 it never picks an empty queue. Example: A with 3 docs and B with 5 gives
            // B.
            if (numberOfDocs > maxDocs) {
                maxDocs = numberOfDocs;
                maxCollection = currentCollection;
            }
        }
        if (maxCollection != null) {
            // we found queue longer than 0
            return new DocumentIndexerTask(maxCollection, documentIndexer,
                    outputDocumentQueue, inputDocumentQueue);
        }

        return null;
    }

    private void getAllActiveCollections(Set<String> activeCollections) {
        Iterator<IndexerTask> iter = activeTasks.iterator();
        while (iter.hasNext()) {
            IndexerTask currentTask = iter.next();
            String currentCollection = currentTask.getCollectionId();
            activeCollections.add(currentCollection);
        }
    }

    /**
     * True only until a pruning pass drops the entry.
     */
    public boolean isPriorityCollection(String collectionName) {
        return priorityCollections.containsKey(collectionName);
    }

    /**
     * Collection id plus the millisecond creation time that the timeout check compares against.
     */
    static class PriorityCollection {
        private String name;

        private long startTime;

        public PriorityCollection(String name) {
            setName(name);
            setStartTime(System.currentTimeMillis());
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public long getStartTime() {
            return startTime;
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }
    }
}
