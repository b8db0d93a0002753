package com.ibm.fluidquery.googlebigqueryphoenix.api;

/**
 * Checks of conditions that hold unless the driver itself is wrong; a failed check throws
 * IllegalStateException.
 */
public final class Assertions {

    private Assertions() {
    }

    public static void check(boolean condition) {
        // A failed check without a message reports "internal error".
        check(condition, "internal error");
    }

    public static void check(boolean condition, String message) {
        if (!condition) {
            // Unchecked, so callers need not declare it.
            throw new IllegalStateException(message);
        }
    }
}
