package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

/**
 * CPU time spent by the threads that work for a request context, summed by kind of work
 * (1: read-ahead page fetches).
 */
public class RequestStatistics {

    private final long[] cpuTime = new long[2];

    /**
     * Synchronized because several threads add to the same counters; kind must be 0 or 1.
     */
    public synchronized void addCpuTime(int kind, long nanos) {
        cpuTime[kind] += nanos;
    }
}
