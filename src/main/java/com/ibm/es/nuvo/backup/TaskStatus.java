package com.ibm.es.nuvo.backup;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

/**
 * Defines an object to allow a thread that performs a task, such as a backup,
 * to share status and managing information with other threads. For example,
 * the thread may provide feedback so that the user can see the progress of
 * the task, or the thread may receive interrupt requests to terminate prematurely.
 */
public class TaskStatus
    implements Cloneable, Interruptible {

    /**
     * Declaration order matters: requestExecutionState allows only a step to the next constant.
     */
    public enum ExecutionState {
        Uninitialized,
        Initializing,
        Initialized,
        Starting,
        Running,
        Stopping,
        Stopped
    };


    /**
     * Construct a TaskStatus with the execution state set to Uninitialized.
     */
    public TaskStatus () {
        this(ExecutionState.Uninitialized);
    }

    /**
     * Construct a TaskStatus with the specified execution state.
     */
    public TaskStatus (ExecutionState executionState) {
        this.executionState = executionState;
    }

    /**
     * Sets the execution state if the transition is valid; otherwise, does not make the change.
     * This method performs the transition/validity check atomically.
     *
     * @throws ExtendedException if the transition is not valid
     */
    public synchronized void requestExecutionState (ExecutionState newState)
        throws ExtendedException {
        // Only a single forward step by ordinal is allowed, e.g. Running to Stopping; skipping a
        // state, repeating it or going back throws.
        if (newState.ordinal() - executionState.ordinal() != 1) {
            throw new ExtendedException(new Message("X0042W.BNR", newState.toString(), executionState.toString()));
        }

        setExecutionStateInternal(newState);
    }

    @Override
    public TaskStatus clone () {
        TaskStatus taskStatus = null;

        try {
            // Shallow copy: the clone shares the interruptibles list and the throwable with the
            // original.
            taskStatus = (TaskStatus)super.clone();
        } catch (CloneNotSupportedException cnse) {
            // ignore exception because can't occur since this class is Cloneable
        }

        return taskStatus;
    }

    /**
     * @return current execution state
     */
    public synchronized ExecutionState getExecutionState () {
        return executionState;
    }

    /**
     * @return percent complete, truncated to an integer
     */
    public int getPercentComplete () {
        if (numberOfSubtasks <= 0) {
            return 0;
        }

        // Truncates toward zero; e.g. 3 of 8 done gives 37. Done counts above the total give more
        // than 100.
        return (int)((1.0F - ((float)numberOfSubtasks - (float)numberOfSubtasksDone)/(float)numberOfSubtasks)*100.0);
    }

    /**
     * @return throwable previously recorded from task's thread. See setThrowable.
     */
    public Throwable getThrowable () {
        return throwable;
    }

    /**
     * @param increment amount to increment the counter
     */
    public void incrementSubtasksDoneSoFar (int increment) {
        // Not synchronized, so concurrent increments from several threads can be lost.
        numberOfSubtasksDone += increment;
    }

    @Override
    public boolean isInterruptRequested () {
        return interruptRequested;
    }

    /**
     * @return true if the thread has done execution
     */
    public synchronized boolean isThreadDone () {
        return threadDone;
    }

    /**
     * Record the throwable only if one has not already been recorded from the
     * task thread. This method should be called instead of setThrowable if the
     * thread is doing cleanup after a previous exception.
     *
     * @param newThrowable new value to be stored only if throwable not already recorded
     * @returns the already recorded throwable, or null if none had been recorded
     */
    public synchronized Throwable recordFirstThrowable (Throwable newThrowable) {
        // Returns the previous value, which is null when this call stored the throwable.
        return (throwable == null) ? setThrowablePrivate(newThrowable) : throwable;
    }

    /**
     * Register an Interruptible so that it can be interrupted along with the running
     * thread when setInterruptRequested is called. The TaskStatus refers to the
     * Interruptible using a weak reference.
     *
     * @param interruptible instance of interruptible to be interrupted
     */
    public void registerInterruptible (Interruptible interruptible) {
        if (interruptible == null) {
            return;
        }

        // Guarded by its own lock rather than this object, while setInterruptRequested walks the
        // list under the object monitor.
        synchronized (interruptiblesLock) {
            if (interruptibles == null) {
                interruptibles = new LinkedList<WeakReference<Interruptible> >();
            }

            interruptibles.add(new WeakReference<Interruptible>(interruptible));
        }
    }

    /**
     * Unregister an Interruptible. This method should be called before the
     * Interruptible becomes elibible for garbage collection; note that
     * since this class refers to the Interruptible with a weak reference,
     * calling this method is necessary only if the application is sensitive
     * to how long the class' instance references Interruptible's it has been
     * registered with.
     *
     * @param interruptible instance of interruptible to be interrupted
     */
    public void unregisterInterruptible (Interruptible interruptible) {
        if (interruptible == null) {
            return;
        }

        synchronized (interruptiblesLock) {
            if (interruptibles == null) {
                return;
            }

            for (int j = 0; j < interruptibles.size(); j++) {
                WeakReference<Interruptible> w = interruptibles.get(j);

                // Compares by identity and removes only the first match; cleared references are
                // never purged here.
                if (w.get() == interruptible) {
                    interruptibles.remove(j);
                    break;
                }
            }
        }
    }

    /**
     * A "blind" set of execution-state that only should be used by an agent
     * for which there is no risk of different execution threads making
     * conflicting state-change requests.
     *
     * @param newExecutionState
     * @return previously stored value
     */
    public synchronized ExecutionState setExecutionState (ExecutionState newExecutionState) {
        ExecutionState oldExecutionState = executionState;
        setExecutionStateInternal(newExecutionState);
        return oldExecutionState;
    }

    @Override
    public synchronized boolean setInterruptRequested (boolean newInterruptFlagValue) {

        boolean oldInterruptRequested = interruptRequested;
        interruptRequested = newInterruptFlagValue;

        // Only a request to interrupt is forwarded; clearing the flag leaves registered objects
        // interrupted.
        if (interruptRequested && (interruptibles != null)) {
            for (int j = 0; j < interruptibles.size(); j++) {
                Interruptible interruptible = interruptibles.get(j).get();

                if (interruptible != null) {
                    interruptible.setInterruptRequested(true);
                }
            }
        }

        return oldInterruptRequested;
    }

    /**
     * @param number establishes the work scope so that percent complete can be tracked
     */
    public void setNumberOfSubtasksToBeDone (int number) {
        numberOfSubtasks = number;
    }

    /**
     * Record a throwable from the task's thread, such as a BackupAgent's
     * BackupThread; if the task's thread generates an exception, this method
     * allows the calling application to be notified when done.
     *
     * @param newThrowable throwable to be stored
     * @return old value of throwable
     */
    public synchronized Throwable setThrowable (Throwable newThrowable) {
        return setThrowablePrivate(newThrowable);
    }

    /**
     * @param yesno update to thread done variable
     */
    public synchronized void setThreadDone (boolean yesno) {
        threadDone = yesno;
    }

    @Override
    public String toString () {
        StringBuilder sb = new StringBuilder("TaskStatus(");
        sb.append(executionState).append(",");
        sb.append(interruptRequested ? "int" : "").append(",");
        sb.append(numberOfSubtasksDone).append("/");
        sb.append(numberOfSubtasks).append(",");
        sb.append(throwable).append(")");
        return sb.toString();
    }

    private void setExecutionStateInternal (ExecutionState newState) {
        executionState = newState;
    }

    public Throwable setThrowablePrivate (Throwable newThrowable) {
        Throwable oldThrowable = throwable;
        throwable = newThrowable;
        return oldThrowable;
    }


    private ExecutionState executionState;
    private boolean interruptRequested;
    private LinkedList<WeakReference<Interruptible> > interruptibles;
    private Object interruptiblesLock = new Object();
    private Throwable throwable;
    private int numberOfSubtasks;
    private int numberOfSubtasksDone;
    private boolean threadDone;
    private static final String copyright = "Example Vendor Confidential OCO Source Materials \u00a9 Copyright Example Vendor 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";
}
