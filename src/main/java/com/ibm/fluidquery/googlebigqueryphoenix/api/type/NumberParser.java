/*
 * Parses decimal integers from a slice of a char array, leniently: an optional leading sign, then
 * digits up to the first non-digit.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.type;

public class NumberParser {
    /**
     * Negative numbers are accumulated downwards so that Integer.MIN_VALUE fits: "-2147483648"
     * reaches -2147483640 and then subtracts 8. Parsing stops without error at the first
     * non-digit, so "-12x" gives -12, and an empty slice or a lone sign gives 0.
     */
    public static int parseInt(char[] data, int offset, int length) {
        int result = 0;
        int limit = offset + length;
        boolean negative = false;
        if (offset < limit) {
            if (data[offset] == '-') {
                negative = true;
                offset++;
            } else {
                if (data[offset] == '+') {
                    offset++;
                }
            }
        }
        while (offset < limit) {
            char ch = data[offset++];
            if (ch < '0' || ch > '9') {
                break;
            }
            result *= 10;
            result += (negative)
                ? ('0' - ch)
                : (ch - '0');
        }
        return result;
    }

    /**
     * Same rules as parseInt, with long arithmetic.
     */
    public static long parseLong(char[] data, int offset, int length) {
        long result = 0L;
        int limit = offset + length;
        boolean negative = false;
        if (offset < limit) {
            if (data[offset] == '-') {
                negative = true;
                offset++;
            } else {
                if (data[offset] == '+') {
                    offset++;
                }
            }
        }
        while (offset < limit) {
            char ch = data[offset++];
            if (ch < '0' || ch > '9') {
                break;
            }
            result *= 10L;
            result += (negative)
                ? ('0' - ch)
                : (long)(ch - '0');
        }
        return result;
    }
}
