package com.ibm.fluidquery.googlebigqueryutil;

/**
 * A blocking FIFO shared between threads. All access goes through this object's monitor.
 */
public class MessageQueue {
    private static String footprint = "$Revision$";

    ObjectQueue queue;

    /**
     * A blocking queue for passing typeless messages between threads.
     */
    public MessageQueue() {
        queue = new ObjectQueue();
    }

    /**
     * Pick the oldest element from the queue. Blocks if no elements are available.
     *
     * @return an object on the queue, null if a null message was sent to the queue.
     */
    public synchronized Object take() throws InterruptedException {
        while (queue.isEmpty())
            wait();
        return queue.dequeue();
    }

    /**
     * A unique sentinel, so callers can tell a timeout apart from a real null message.
     */
    public static final Object TIMEOUT = new Object();

    /**
     * Pick the oldest element from the queue. Blocks for timeout milliseconds if no elements are
     * available.
     *
     * @return an object on the queue, TIMEOUT if the queue was empty after timeout milliseconds.
     */
    public synchronized Object poll(long timeout) throws InterruptedException {
        if (!queue.isEmpty()) return queue.dequeue();
        long start = System.currentTimeMillis();
        // Loops because wait can wake without a message; the remaining time is recomputed on each
        // pass. A timeout of zero or less returns at once.
        for (long elapsed = 0; elapsed < timeout; elapsed = System.currentTimeMillis() - start) {
            wait(timeout - elapsed);
            if (!queue.isEmpty()) break;
        }
        return queue.isEmpty()? TIMEOUT: queue.dequeue();
    }

    /**
     * @return true if the queue is empty.
     */
    public synchronized boolean isEmpty() {
        return queue.isEmpty();
    }

    /**
     * Put an element onto the queue. If you just want the other end to stop waiting,
     * you can sendEndMarker() instead.
     */
    public synchronized void send(Object newMessage) {
        queue.addElement(newMessage);
        // A single notify is enough because each message feeds exactly one waiting taker.
        notify();
    }

    /**
     * Send an end marker. Causes the other end to stop waiting on the queue without throwing an exception.
     */
    public final void sendEndMarker() {
        send(null);
    }
}
