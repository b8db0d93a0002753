package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs the engine's periodic tasks, such as flushing log entries, on one daemon thread.
 */
public final class TaskScheduler
{
    private static final TaskScheduler INSTANCE = new TaskScheduler();

    /**
     * All tasks share one thread, so a long run delays the others. The thread is a daemon, so it
     * does not keep the JVM alive.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "engine-tasks");
        t.setDaemon(true);
        return t;
    });

    private TaskScheduler() {
    }

    public static TaskScheduler getInstance() {
        return INSTANCE;
    }

    /**
     * Runs a task after a delay, then again and again.
     *
     * @param delay milliseconds before the first run
     * @param period milliseconds between runs
     * @param task the task
     * @param fixedDelay true to count the period from the end of a run, false from its start
     */
    public ScheduledFuture<?> schedule(long delay, long period, Runnable task, boolean fixedDelay) {
        // Runs of one task never overlap. At a fixed rate, a run that overruns its period is
        // followed at once by the next. A run that throws ends all later runs.
        return fixedDelay ? executor.scheduleWithFixedDelay(task, delay, period, TimeUnit.MILLISECONDS)
                : executor.scheduleAtFixedRate(task, delay, period, TimeUnit.MILLISECONDS);
    }
}
