package com.ibm.fluidquery.googlebigqueryutil;

import java.io.PrintStream;

/**
 * Destination of a debug logger's output; by default standard output.
 */
public class LogTarget {

    private final PrintStream out;

    public LogTarget() {
        this(System.out);
    }

    public LogTarget(PrintStream out) {
        this.out = out;
    }

    public PrintStream getStream() {
        return out;
    }
}
