/*
 * Represents a decimal number as a long scaled by a power of ten, so the number equals value
 * divided by 10^shift. The double constructor picks the scale from a requested precision, backs
 * off when the scaled value would overflow a long, and strips trailing zeros. toByteArray and
 * fromByteArray convert to and from a compact form: a header byte holding sign and shift, then the
 * magnitude in big-endian order. compareTo aligns the two scales before comparing, and equals
 * relies on it.
 */
package com.ibm.es.nuvo.util.decimal;

import com.ibm.es.nuvo.inyo.util.InyoUtil;
import com.ibm.es.nuvo.util.datetime.IndexableDate;

import java.util.Date;

public class NumericDecimal extends Decimal {

    private static final long serialVersionUID = 2933974236478327854L;
    private static final String copyright =
            "Examplesoft Confidential OCO Source Materials \u00a9 Copyright Examplesoft Inc. 2006, 2012. " +
            "  US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA " +
            "ADP Schedule Contract with Examplesoft Inc.";


    /**
     * Powers of ten from 10^0 to 10^15, indexed by shift. This covers shifts 0 through 15, the
     * range the 4-bit header of toByteArray can carry.
     */
    protected static long[] shiftFactors = new long[16];
    static {
        long factor = 1;
        for (int i = 0; i < 16; ++i) {
            shiftFactors[i] = factor;
            factor *= 10;
        }
    }


    private long value;
    private int shift;


    public NumericDecimal(long value) {
        this.value = value;
        this.shift = 0;
    }

    public NumericDecimal(long value, int shift) {
        this.value = value;
        this.shift = shift;
    }

    public NumericDecimal(Date date) {
        // Seconds since the epoch. The division truncates, dropping milliseconds.
        this.value = date.getTime() / 1000l;
        this.shift = 0;
    }

    public NumericDecimal(double value) {
        this(value, 15);
    }

    public NumericDecimal(double value, int precision) {
        if (precision > 15) {
            throw new IllegalArgumentException();
        }
        long longValue = Math.round(value * Math.pow(10, precision));
        // Math.round saturates to these bounds when the scaled value is too large for a long, so
        // reaching either one means the precision must shrink.
        if (longValue == Long.MAX_VALUE || longValue == Long.MIN_VALUE) {
            if (value <= Long.MAX_VALUE && value >= Long.MIN_VALUE) {
                if (value > 0) {
                    // Largest number of decimal digits that still keeps value times 10^precision
                    // within a long.
                    precision = (int) Math.floor(Math.log10(Long.MAX_VALUE / value));
                } else if (value < 0) {
                    precision = (int) Math.floor(Math.log10(Long.MIN_VALUE / value));
                } else {
                    precision = 0;
                }
                longValue = Math.round(value * Math.pow(10, precision));
            } else if (value > Long.MAX_VALUE) {
                longValue = Long.MAX_VALUE;
                precision = 0;
            } else if (value < Long.MIN_VALUE) {
                longValue = Long.MIN_VALUE;
                precision = 0;
            }
        }
        // Strips trailing zeros so each number gets its smallest scale. For example, 2.5 at
        // precision 15 rounds to 2500000000000000 and ends as 25 with shift 1.
        while (precision > 0 && (longValue % 10) == 0) {
            longValue /= 10;
            --precision;
        }
        this.value = longValue;
        this.shift = precision;
        super.value = longValue;
        super.shift = precision;
    }

    @Override
    public long longValue() {
        // Integer division truncates toward zero, so 25 with shift 1 gives 2.
        return value / shiftFactors[shift];
    }

    @Override
    public double doubleValue() {
        return value / Math.pow(10, shift);
    }

    @Override
    public byte[] toByteArray() {
        boolean negative = value < 0;
        long posValue = negative ? -value : value;
        // Minimal byte count for the magnitude. 25 has 59 leading zeros and 59 / 8 is 7, so it
        // needs one byte; zero needs none and encodes as the header alone.
        int valueBytes = 8 - Long.numberOfLeadingZeros(posValue) / 8;
        byte[] bytes = new byte[valueBytes + 1];
        // Bit 7 holds the sign and the low four bits hold the shift. The magnitude follows, most
        // significant byte first.
        bytes[0] = (byte) ((negative ? 0x80 : 0x00) | (shift & 0x0F));
        for (int i = 0; i < valueBytes; ++i) {
            bytes[valueBytes - i] = (byte) (posValue & 0x00FF);
            posValue >>= 8;
        }
        return bytes;
    }

    public static Decimal fromByteArray(byte[] bytes, int length) {
        byte header = bytes[0];
        int shift = (header & 0x0F);
        boolean negative = (header & 0x80) != 0;
        long value = 0;
        // length counts the header byte, so bytes 1 to length-1 hold the magnitude.
        for (int i = 1; i < length; ++i) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        if (negative) {
            value = -value;
        }

        return new NumericDecimal(value, shift);
    }

    @Override
    public int compareTo(Decimal otherDecimal) {
        int retVal;
        if (otherDecimal instanceof NumericDecimal) {
            NumericDecimal other = (NumericDecimal) otherDecimal;
            double thisValue;
            double otherValue;
            // Scales up the operand with the smaller shift. For example, 25 with shift 1 against 3
            // with shift 0 compares 25 with 30 and returns -1.
            if (this.shift < other.shift) {
                thisValue = (double) this.value * shiftFactors[other.shift - this.shift];
                otherValue = other.value;
            } else {
                thisValue = this.value;
                otherValue = (double) other.value * shiftFactors[this.shift - other.shift];
            }
            retVal = thisValue > otherValue ? 1 : (thisValue < otherValue ? -1 : 0);
        } else {
            // -2 signals a Decimal that is not a NumericDecimal.
            retVal = -2;
        }

        return retVal;
    }

    @Override
    public boolean equals(Decimal other) {
        if (this == other) {
            return true;
        }
        // Numeric equality regardless of scale, so 25 with shift 1 equals 250 with shift 2.
        return compareTo(other) == 0;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof NumericDecimal) {
            return equals((NumericDecimal) other);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 31 * hash + InyoUtil.longToHash(value);
        hash = 31 * hash + this.shift;
        for (int i = 0; i < shiftFactors.length; ++i) {
            hash = 31 * hash + InyoUtil.longToHash(shiftFactors[i]);
        }

        return hash;
    }

    @Override
    public String toString() {
        if (shift == 0) {
            return Long.toString(value);
        }
        StringBuilder builder = new StringBuilder();
        long val = value;
        if (val < 0 && val != Long.MIN_VALUE) {
            val = -val;
            builder.append('-');
        }
        // Example: -1205 with shift 2 appends "-12", then 100 + 5 gives "105". Its leading 1
        // becomes the period, yielding "-12.05".
        long shiftFactor = shiftFactors[this.shift];
        builder.append(Long.toString(val / shiftFactor));
        int periodPos = builder.length();
        // prefixing with shiftFactor keeps the leading zeros of the fraction; its leading '1' becomes the period
        builder.append(Long.toString(shiftFactor + (val % shiftFactor)));
        builder.setCharAt(periodPos, '.');
        return builder.toString();
    }

	
	public IndexableDate indexableDateValue() {
		return null;
	}
}
