package com.ibm.es.nuvo.util.threadpool;

/**
 * Receives the object returned by Task.getEvent when a task finishes.
 */
public interface TaskEventListener {

    /** handle the event notification */
    public abstract void update(Object event);

}
