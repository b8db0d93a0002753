package com.ibm.fluidquery.googlebigqueryphoenix.api.type;

/**
 * How character values compare: with or without regard to case.
 */
public final class Collation {

    private final boolean caseSensitive;

    Collation(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public int compare(String a, String b) {
        // Null arguments throw. The case-insensitive form folds case char by char, so "abc" and
        // "ABC" compare equal.
        return caseSensitive ? a.compareTo(b) : a.compareToIgnoreCase(b);
    }
}
