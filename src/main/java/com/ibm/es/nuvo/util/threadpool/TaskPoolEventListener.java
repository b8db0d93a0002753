package com.ibm.es.nuvo.util.threadpool;

/**
 * Receives the events passed to TaskPool.notifyListeners.
 */
public interface TaskPoolEventListener {

    /** implement the event message to handle events */
    public abstract void update(Object event);

}
