package com.ibm.fluidquery.phoenix.logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers the name of the thread behind each log record's thread id, so that a log formatter
 * can show the name even when the record is published from another thread.
 */
public final class ThreadNameMapper {

    /**
     * Static and shared by every thread. The map is concurrent so that put and get from different
     * threads need no locking. No entry is ever removed.
     */
    private static final Map<Integer, String> NAMES = new ConcurrentHashMap<>();

    private ThreadNameMapper() {
    }

    public static void put(int threadId, String name) {
        NAMES.put(threadId, name);
    }

    /**
     * The name last recorded for the thread id, or null.
     */
    public static String get(int threadId) {
        return NAMES.get(threadId);
    }
}
