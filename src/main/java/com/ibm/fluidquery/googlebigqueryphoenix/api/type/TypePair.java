package com.ibm.fluidquery.googlebigqueryphoenix.api.type;

/**
 * An unordered pair of type ordinals, the key of the common-type table: (a, b) and (b, a) are
 * the same pair.
 */
final class TypePair {

    private final int low;
    private final int high;

    /**
     * Ordering the pair here lets equals and hashCode agree for (a, b) and (b, a): (3, 1) and (1,
     * 3) both hash to 34.
     */
    TypePair(int first, int second) {
        this.low = Math.min(first, second);
        this.high = Math.max(first, second);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TypePair && ((TypePair) other).low == low && ((TypePair) other).high == high;
    }

    @Override
    public int hashCode() {
        return low * 31 + high;
    }
}
