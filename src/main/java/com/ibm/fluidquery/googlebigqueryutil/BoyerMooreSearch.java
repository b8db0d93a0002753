package com.ibm.fluidquery.googlebigqueryutil;

import java.util.Arrays;

/**
 * Boyer-Moore-Horspool search: after a mismatch the window moves by the distance from the last
 * occurrence, in the pattern, of the element under the window's end (chars are grouped by their
 * low byte, which keeps every shift safe). Returns the index of the first match, or -1.
 */
public class BoyerMooreSearch implements UtilSearchStrategy {

    @Override
    public int indexOfChars(char[] source, char[] pattern, int startingIndex) throws ConversionException {
        int m = pattern.length;
        // An empty pattern matches at the start, clamped to 0, or gives -1 when the start lies
        // past the end. For example, start 5 in a 5-char source gives 5.
        if (m == 0)
            return startingIndex <= source.length ? Math.max(startingIndex, 0) : -1;
        int[] shift = new int[256];
        Arrays.fill(shift, m);
        for (int j = 0; j < m - 1; j++)
            shift[pattern[j] & 0xFF] = m - 1 - j;
        int i = Math.max(startingIndex, 0);
        while (i <= source.length - m) {
            int j = m - 1;
            while (j >= 0 && source[i + j] == pattern[j])
                j--;
            if (j < 0)
                return i;
            i += shift[source[i + m - 1] & 0xFF];
        }
        return -1;
    }

    @Override
    public int indexOfBytes(byte[] source, byte[] pattern, int startingIndex) throws ConversionException {
        return searchBytes(source, pattern, Math.max(startingIndex, 0), source.length);
    }

    /** Index of the first match of pattern within source[from..to), or -1. */
    public int searchBytes(byte[] source, byte[] pattern, int from, int to) throws ConversionException {
        int m = pattern.length;
        if (m == 0)
            return from <= to ? from : -1;
        int[] shift = new int[256];
        Arrays.fill(shift, m);
        for (int j = 0; j < m - 1; j++)
            shift[pattern[j] & 0xFF] = m - 1 - j;
        int i = from;
        // Only source[from..to) is read, so to must not exceed source.length.
        while (i <= to - m) {
            int j = m - 1;
            while (j >= 0 && source[i + j] == pattern[j])
                j--;
            if (j < 0)
                return i;
            i += shift[source[i + m - 1] & 0xFF];
        }
        return -1;
    }
}
