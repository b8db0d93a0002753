/*
 * Finds the first index at or after startingIndex where the pattern matches, trying each start and
 * comparing element by element; chars and bytes use the same loop.
 */
package com.ibm.fluidquery.googlebigqueryutil;

/**
 * Searches by trying each start index in turn; used for single-element patterns.
 */
public class BruteForceSearch implements UtilSearchStrategy {

    @Override
    public int indexOfChars(char[] source, char[] pattern, int startingIndex) throws ConversionException {
        // A negative start counts as 0, and the bound leaves room for the whole pattern, so an
        // empty pattern returns the start if it is within the length and a pattern longer than the
        // source returns -1.
        outer:
        for (int i = Math.max(startingIndex, 0); i <= source.length - pattern.length; i++) {
            // Continuing outer abandons this start at the first mismatching element.
            for (int j = 0; j < pattern.length; j++)
                if (source[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    @Override
    public int indexOfBytes(byte[] source, byte[] pattern, int startingIndex) throws ConversionException {
        outer:
        for (int i = Math.max(startingIndex, 0); i <= source.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (source[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }
}
