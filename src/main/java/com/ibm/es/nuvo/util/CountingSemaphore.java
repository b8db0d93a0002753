/*
 * Lets one thread block until a fixed number of notifyFinished calls have happened, optionally
 * collecting one object from each notifier. Waiter and notifiers synchronize on the
 * notificationObjects vector, which serves as both the lock and the result list.
 */
package com.ibm.es.nuvo.util;

public class CountingSemaphore {

    private volatile int notifiesNeeded = 0;
    private volatile java.util.Vector<Object> notificationObjects = null;

    public CountingSemaphore(int numberOfNotifiesNeeded) {
        notifiesNeeded = numberOfNotifiesNeeded;
        notificationObjects = new java.util.Vector<Object>();
    }

    public void waitForAllNotifiers() throws InterruptedException {
        synchronized (notificationObjects) {
            // The loop rechecks the count after every wake-up; a count at or below zero releases
            // the waiter.
            while (notifiesNeeded > 0) {
                notificationObjects.wait();
            }
        }
    }

    public void notifyFinished() {
        notifyFinished(null);
    }

    public void notifyFinished(Object objectForWaiter) {
        synchronized (notificationObjects) {
            if (objectForWaiter != null) {
                notificationObjects.add(objectForWaiter);
            }

            // Each call lowers the count by one, whether or not an object was supplied.
            notifiesNeeded--;
            notificationObjects.notify();
        }
    }

    public java.util.Vector<Object> getNotificationObjects() {
        return notificationObjects;
    }
}
