package com.ibm.fluidquery.googlebigqueryphoenix.api.type;

public class NumberParser {
    public static int parseInt(char[] data, int offset, int length) {
        int result = 0;
        int limit = offset + length;
        boolean negative = false;
        if (offset < limit) {
            if ((char)data[offset] == '-') {
                negative = true;
                offset++;
            } else {
                if ((char)data[offset] == '+') {
                    offset++;
                }
            }
        }
        while (offset < limit) {
            char ch = (char)data[offset++];
            if (ch < '0' || ch > '9') {
                break;
            }
            result *= 10;
            result += (negative)
                ? ('0' - ch)
                : (int)(ch - '0');
        }
        return result;
    }

    public static long parseLong(char[] data, int offset, int length) {
        long result = 0L;
        int limit = offset + length;
        boolean negative = false;
        if (offset < limit) {
            if ((char)data[offset] == '-') {
                negative = true;
                offset++;
            } else {
                if ((char)data[offset] == '+') {
                    offset++;
                }
            }
        }
        while (offset < limit) {
            char ch = (char)data[offset++];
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
