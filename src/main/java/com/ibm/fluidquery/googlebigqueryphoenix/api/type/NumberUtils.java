/*
 * Helpers for turning numbers into text and text into numbers. The default locale's separators are
 * captured once when the class loads. scaleString inserts an implied decimal point, the parse
 * methods read signed integers in any radix up to 36 through digitValue, and toPaddedString,
 * ordinal and toHex format values for display.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.type;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

public class NumberUtils {

    private static final char decimalSeparator;
    private static final char groupingSeparator;

    static {
        // Separators come from the default locale's number format when it is a DecimalFormat. A
        // zero char, meaning no symbols were read, falls back to '.'.
        NumberFormat format = NumberFormat.getNumberInstance();
        char decsep = (char) 0, grpsep = (char) 0;
        DecimalFormatSymbols info = null;
        if (format instanceof DecimalFormat) {
            info = ((DecimalFormat) format).getDecimalFormatSymbols();
        }
        if (info != null) {
            decsep = info.getDecimalSeparator();
            grpsep = info.getGroupingSeparator();
        }
        if (decsep == (char) 0) decsep = '.';
        if (grpsep == (char) 0) grpsep = '.';

        decimalSeparator = decsep;
        groupingSeparator = grpsep;
    }

    public static char getDecimalSeparator() {
        return decimalSeparator;
    }

    public static char getGroupingSeparator() {
        return groupingSeparator;
    }

    /**
     * Treats num as an unscaled integer string and shifts the point left by scale digits: "12345"
     * with scale 2 gives "123.45", or "123,45" when the separator is ','. Empty input yields "0"
     * unless scale is 0, and text that BigDecimal cannot parse throws NumberFormatException.
     */
    public static String scaleString(CharSequence num, int scale, char decimalSeparator, boolean trim) {
        if (num.length() == 0) {
            if (scale == 0) return num.toString();
            return "0";
        }
        String ret;
        if (scale == 0) {
            ret = num.toString();
        } else {
            ret = new BigDecimal(num.toString()).movePointLeft(scale) //
                    .toPlainString();
        }
        if (decimalSeparator != '.') {
            ret = ret.replace('.', decimalSeparator);
        }
        // Trimming drops trailing zeros and then a bare separator, so "5.00" becomes "5" and
        // "1.2300" becomes "1.23". A result with no separator, such as "100", is left alone
        // because sep is -1.
        if (trim) {
            int sep = ret.indexOf(decimalSeparator);
            while (sep > 0 && ret.charAt(ret.length() - 1) == '0') {
                ret = ret.substring(0, ret.length() - 1);
            }
            if (ret.length() > 0 && ret.charAt(ret.length() - 1) == decimalSeparator) {
                ret = ret.substring(0, ret.length() - 1);
            }
        }
        return ret;
    }

    /**
     * With english set, 0 to 10 are spelled out. Otherwise, and above 10, the suffix follows the
     * last digit, with 11 to 13 taking "th", so 22 gives "22nd" and 12 gives "12th".
     */
    public static String ordinal(int ordinal, boolean english) {
        if (english) {
            switch (ordinal) {
                case 0:
                    return "zeroth";
                case 1:
                    return "first";
                case 2:
                    return "second";
                case 3:
                    return "third";
                case 4:
                    return "fourth";
                case 5:
                    return "fifth";
                case 6:
                    return "sixth";
                case 7:
                    return "seventh";
                case 8:
                    return "eighth";
                case 9:
                    return "nineth";
                case 10:
                    return "tenth";
                default:
                    break;
            }
        }
        switch (ordinal) {
            case 11:
                return "11th";
            case 12:
                return "12th";
            case 13:
                return "13th";
        }
        switch (ordinal % 10) {
            case 1:
                return Integer.toString(ordinal) + "st";
            case 2:
                return Integer.toString(ordinal) + "nd";
            case 3:
                return Integer.toString(ordinal) + "rd";
            default:
                return Integer.toString(ordinal) + "th";
        }
    }

    /**
     * Indexed by minDigits when the value is zero. Entries 0 and 1 are both "0", so zero always
     * prints at least one digit.
     */
    public static String[] zeroStrings = {"0", "0", "00", "000", "0000", "00000",
            "000000", "0000000", "00000000",};

    /**
     * parse decimal number
     */
    public static final int parseInt(CharSequence text) {
        if (text == null) return 0;
        return parseIntRange(10, text, 0, text.length());
    }

    /**
     * parse number in the given radix; up to radix 36 letters are digits
     */
    public static final int parseIntRadix(int radix, CharSequence text) {
        if (text == null) return 0;
        return parseIntRange(radix, text, 0, text.length());
    }

    /**
     * parse a decimal number starting at offset.
     */
    public static final int parseIntFrom(CharSequence text, int offset) {
        if (text == null) return 0;
        // Passing length minus offset makes end equal the text length, so parsing runs to the end.
        return parseIntRange(10, text, offset, text.length() - offset);
    }

    /**
     * Skips leading spaces and tabs, reads one optional sign, then accumulates digits until the
     * first char that is not a digit of the radix. A negative len means to the end of text, and
     * end is clamped to the text length, so "  -42x" gives -42 and text with no digits gives 0.
     * Overflow wraps in int arithmetic without error.
     */
    public static final int parseIntRange(int radix, CharSequence text,
                                          int off, int len) {
        if (text == null) return 0;
        int end = len < 0 ? text.length() : off + len, res = 0, sign = 0;

        if (end > text.length()) end = text.length();
        while (off < end && (text.charAt(off) == ' ' || text.charAt(off) == '\t')) off++;
        if (off < end) {
            char ch = text.charAt(off);
            if (ch == '+' || ch == '-') {
                sign = ch == '-' ? -1 : 1;
                off++;
            }
        }
        while (off < end) {
            char dc = text.charAt(off++);
            int v = NumberUtils.digitValue(dc);
            if (v < 0 || v >= radix) {
                break;
            }
            res = res * radix + v;
        }
        if (sign == -1) res = -res;
        return res;
    }

    /**
     * parse a number in the given radix as a long.
     */
    public static final long parseLongRadix(int radix, CharSequence text) {
        if (text == null) return 0;
        int end = text.length(), off = 0;
        long res = 0, sign = 0;

        while (off < end && (text.charAt(off) == ' ' || text.charAt(off) == '\t')) off++;
        if (off < end) {
            char ch = text.charAt(off);
            if (ch == '+' || ch == '-') {
                sign = ch == '-' ? -1 : 1;
                off++;
            }
        }
        while (off < end) {
            char dc = text.charAt(off++);
            int v = NumberUtils.digitValue(dc);
            if (v < 0 || v >= radix) {
                break;
            }
            res = res * radix + v;
        }
        if (sign == -1) res = -res;
        return res;
    }

    /**
     * convert the value to a string padded to a minimum number of digits.
     * A negative radix yields upper case letters.
     */
    public static String toPaddedString(int value, int radix, int minDigits) {
        // optimize the normal case
        if (value == 0 && minDigits < zeroStrings.length) {
            return zeroStrings[minDigits];
        }

        // Create a char buffer, filled from right to left
        int bufLen = 33;
        // Digits are written from the right end of the buffer, and 33 slots hold the 32 binary
        // digits of an int plus a sign. For example, 255 with radix -16 and minDigits 4 gives
        // "00FF".
        int i = bufLen;
        char buf[] = new char[bufLen];

        boolean negative = value < 0;
        if (negative) value = -value;

        String digits;
        if (radix < 0) {
            digits = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
            radix = -radix;
        } else {
            digits = "0123456789abcdefghijklmnopqrstuvwxyz";
        }
        while (value > 0) {
            int ch = value % radix;
            value = (value - ch) / radix;
            buf[--i] = digits.charAt(ch);
        }

        while (bufLen - i < minDigits) {
            buf[--i] = '0';
        }

        if (negative) {
            buf[--i] = '-';
        }

        return new String(buf, i, bufLen - i);
    }

    /**
     * Limits digitValue to hex: 'F' gives 15, while 'g' gives 16 and so returns -1.
     */
    public static final int hexDigit(char ch) {
        int d = digitValue(ch);
        return d > 15 ? -1 : d;
    }

    public static final int digitValue(char ch) {
        if (ch >= '0' && ch <= '9') return ch - '0';
        if (ch >= 'A' && ch <= 'Z') return ch - 'A' + 10;
        if (ch >= 'a' && ch <= 'z') return ch - 'a' + 10;
        return -1;
    }

    /**
     * Each nibble is masked with 15, so negative bytes still index the table: (byte) -1 gives
     * "FF".
     */
    public static final String toHex(byte b) {
        return new String(new char[]{"0123456789ABCDEF".charAt((b >> 4) & 15),
                "0123456789ABCDEF".charAt(b & 15), });
    }
}
