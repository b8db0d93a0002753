/*
 * Hands out two shared, immutable Collation instances, so repeated calls for the same case rule
 * return the same object.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.type;

/**
 * The two collations of character types.
 */
public final class CollationFactory {

    /**
     * Both are built once, when the class loads.
     */
    private static final Collation CASE_SENSITIVE = new Collation(true);
    private static final Collation CASE_INSENSITIVE = new Collation(false);

    private CollationFactory() {
    }

    public static Collation caseSensitive() {
        return CASE_SENSITIVE;
    }

    public static Collation caseInsensitive() {
        return CASE_INSENSITIVE;
    }
}
