package com.ibm.es.nuvo.backup;

/**
 * Classes implementing this interface provide an interface for setting an interrupt
 * request when they are executing a time-consuming task. This allows a user to make
 * a best-effort to stop the execution of the task.
 */
public interface Interruptible {

    /**
     * @return true if an interrupt has been requested; otherwise returns false
     */
    public boolean isInterruptRequested();

    /**
     * @param newInterruptRequestedValue the new value
     * @return previously set value of interrupt requested flag
     */
    public boolean setInterruptRequested(boolean newInterruptRequestedValue);
}
