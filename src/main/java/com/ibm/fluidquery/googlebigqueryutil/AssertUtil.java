package com.ibm.fluidquery.googlebigqueryutil;

import java.util.ArrayList;
import java.util.List;

/**
 * Internal consistency checks, and the debug logger of a connection: a false condition is a
 * programming error and raises an IllegalStateException with the message; an instance holds the
 * targets that debug output goes to.
 */
public class AssertUtil {

    private static String footprint = "$Revision$";

    private final List<LogTarget> targets = new ArrayList<LogTarget>();

    /**
     * Unlike the assert statement, this always runs, whatever the JVM's -ea setting.
     */
    public static void check(String message, boolean condition) {
        if (!condition)
            throw new IllegalStateException(message);
    }

    public static void assertTrue(String message, boolean condition) {
        check(message, condition);
    }

    /**
     * Targets are kept in the order added, with duplicates kept.
     */
    public void addLogTarget(LogTarget target) {
        targets.add(target);
    }
}
