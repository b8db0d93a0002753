package com.ibm.es.nuvo.manager;

import com.ibm.es.nuvo.documentqueue.DocumentQueue;
import com.ibm.es.nuvo.indexer.DocumentIndexer;

import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Vector;

/**
 * Multithreading Strategy
 * 
 * <p>
 * It picks randomly one collection out of the collections in the output
 * document queue that have no waiting task and are not held by an active
 * task which does not allow multiple instances.
 * 
 * @see   IStrategy 
 */
public class RandomStrategy
  implements IStrategy
{

  protected List<IndexerTask> activeTasks;
  protected List<IndexerTask> waitingTasks;
  DocumentQueue inputDocumentQueue;
  DocumentQueue outputDocumentQueue;
  DocumentIndexer documentIndexer;
  Random generator;

  /**
   * Constructor.
   * 
   * @param concurrentIndexes   multithreading number of processes
   * @param outputDocumentQueue
   */
  public RandomStrategy(int concurrentIndexes, DocumentQueue outputDocumentQueue, DocumentIndexer documentIndexer, DocumentQueue inputDocumentQueue) {
    activeTasks = new Vector<IndexerTask>(concurrentIndexes);
    waitingTasks = new Vector<IndexerTask>();
    this.outputDocumentQueue = outputDocumentQueue;
    this.inputDocumentQueue = inputDocumentQueue;
    this.documentIndexer = documentIndexer;
    generator = new Random();
  }

  /**
   * Implements IStrategy::getNextTask()
   * @see IStrategy#getNextTask(IndexerTask)
   */
  public synchronized IndexerTask getNextTask(IndexerTask activeTask) {
    // The finished task leaves activeTasks first, so its collection stops blocking waiting tasks.
    removeTask( activeTask );
    // Waiting tasks take priority over picking a new collection from the queue.
    IndexerTask nextTask = getNextReadyWaitingTask();
    if (nextTask == null) {
        nextTask = getNextTaskConcurrent(activeTask);
      }
    if (nextTask != null) {
      // The returned task is recorded as active here, which makes isCollectionActive and
      // filterNonMultipleInstancesTasks see it on later calls.
      activeTasks.add( nextTask );
    }
    return nextTask;
  }

  /**
   * Implements IStrategy::removeTask()
   * @see IStrategy#removeTask(IndexerTask)
   */
  public synchronized void removeTask(IndexerTask activeTask) {
    if (activeTask != null) {
      activeTasks.remove( activeTask );
    }
  }

  /**
   * Implements getNextTaskConcurrent. Must be synchronized to avoid
   * that several concurrent threads select the same collection.
   */
  protected synchronized IndexerTask getNextTaskConcurrent(IndexerTask activeTask) {
    IndexerTask nextTask = getNextTextIndexerTaskConcurrent(activeTask);
    if (nextTask != null) {
    // A single-instance task for a collection that is already active is parked in waitingTasks,
    // and the caller gets nothing this round.
    if (!nextTask.isMultiInstances() && isCollectionActive( nextTask.getCollectionId() ) ) {
      waitingTasks.add( nextTask );
      return null;
      }
      return nextTask;
    }
    return null;
  }

  protected boolean isCollectionActive(String collectionId) {
    for (Iterator<IndexerTask> iterator = activeTasks.iterator(); iterator.hasNext(); ) {
      IndexerTask anActiveTask = iterator.next();
      if (anActiveTask.getCollectionId().equals(collectionId)) {
        return true;
      }
    }
    return false;
  }

  protected IndexerTask getNextReadyWaitingTask() {
    IndexerTask nextTask = null;
    // The loop does not stop at a match, so the last ready task in the list is the one picked.
    for (int i=0; i<waitingTasks.size(); i++) {
      IndexerTask task = waitingTasks.get(i);
      if (!isCollectionActive( task.getCollectionId())) {
        nextTask = task;
      }
    }
    if (nextTask != null) {
      waitingTasks.remove( nextTask );
    }
    return nextTask;
  }
  
  /**
   * Selects randomly a collection from the output document queue, skipping
   * collections with waiting tasks or held by single-instance active tasks.
   * If none is left, the current task may be kept while it is not too idle.
   */
  protected IndexerTask getNextTextIndexerTaskConcurrent(IndexerTask activeTask) {
    Vector<String> candidateCollections = new Vector<String>();
    outputDocumentQueue.getAllCollections( candidateCollections );
    filterWaitingTasks(candidateCollections);
    filterNonMultipleInstancesTasks(candidateCollections);
    // Collections with a waiting task, or held by a single-instance active task, have already been
    // removed from the candidates.
    if (candidateCollections.size() > 0) {
      String newCollection = randomPick( candidateCollections );
      handleNewCollection(newCollection);
      return new DocumentIndexerTask(newCollection, documentIndexer, outputDocumentQueue, inputDocumentQueue);
    } else if (activeTask != null) {
      if( activeTask instanceof DocumentIndexerTask ){
        DocumentIndexerTask task = (DocumentIndexerTask) activeTask;
        if (task.getIdleCount() <= 10 && getWaitingTask( activeTask.getCollectionId() ) == null) {
          return activeTask;
        }
      }
    }
    return null;
  }

  /**
   * Hook for subclasses, called before a task for a freshly picked collection is created; it does
   * nothing here.
   */
  protected void handleNewCollection(String newCollection) {
  }

  protected void filterWaitingTasks(Vector<String> candidates) {
    for (Iterator<IndexerTask> iterator = waitingTasks.iterator(); iterator.hasNext(); ) {
      IndexerTask wTask = iterator.next();
      // Vector.remove drops only the first occurrence of the id.
      candidates.remove(wTask.getCollectionId());
    }
  }

  protected void filterNonMultipleInstancesTasks(Vector<String> candidates) {
    for (Iterator<IndexerTask> iterator = activeTasks.iterator(); iterator.hasNext(); ) {
      IndexerTask aTask = iterator.next();
      if (!aTask.isMultiInstances()) {
        candidates.remove(aTask.getCollectionId());
      }
    }
  }

  protected String randomPick(Vector<String> set) {
    if (set.size() == 0) {
      return null;
    } else if (set.size() == 1) {
      return set.elementAt(0);
    } else {
      // nextInt gives 0 to size-1 with equal odds, e.g. three candidates give index 0, 1 or 2.
      int pick = generator.nextInt(set.size());
      return set.elementAt(pick);
    }
  }

  protected IndexerTask getWaitingTask(String collectionId) {
    if (waitingTasks.size() == 0) {
      return null;
    } else {
      for (Iterator<IndexerTask> iterator = waitingTasks.iterator(); iterator.hasNext(); ) {
        IndexerTask wTask = iterator.next();
        if (wTask.getCollectionId().equals(collectionId)) {
          return wTask;
        }
      }
    }
    return null;
  }

  /**
   * Implements IStrategy::addWaitingTask.
   * @see IStrategy#addWaitingTask(IndexerTask)
   */
  public void addWaitingTask(IndexerTask task){
    waitingTasks.add(task);
  }

}
