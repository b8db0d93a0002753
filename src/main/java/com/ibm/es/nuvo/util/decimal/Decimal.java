package com.ibm.es.nuvo.util.decimal;

import com.ibm.es.nuvo.inyo.util.InyoUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.Date;

/**
 * The <code>Decimal</code> class describes a numeric value stored as a long.
 * 
 */
public class Decimal implements Serializable {

	private static final long serialVersionUID = 2558110036076270934L;

	public static final int DEFAULT_PRECISION = 15;
	
	// Values containing the value of this Decimal.
	protected long value;
	protected int shift;

	/**
	 * Creates a new Decimal.
	 */
	public Decimal() {
		
	}
	
	/**
	 * Converts a long into a Decimal.
	 * @param value Long to convert to a Decimal.
	 */
	public Decimal(long value) {
		this.value = value;
		this.shift = 0;
	}
	
	/**
	 * Creates a new Decimal.
	 * @param value Stores the Decimal value multiplied by 10 to the power of shift. For example, 
	 *              the value 1.253687 would be stored as 1253687.
	 * @param shift Stores the number of decimal digits of the value.
	 */
	public Decimal(long value, int shift) {
		this.value = value;
		this.shift = shift;
	}

	/**
	 * Creates a new Decimal holding the seconds of the date specified by the argument.
	 * @param date The specified date.
	 */
	public Decimal(Date date) {
		// Milliseconds are truncated toward zero to whole seconds.
		this.value = date.getTime() / 1000L;
		this.shift = 0;
	}
	
	/**
	 * Converts a double into a Decimal using the default precision.
	 * @param value Double value.
	 */
	public Decimal(double value) {
		// Store the decimal left shifted by default decimal precision.
		int precision = DEFAULT_PRECISION;
		// Scales the value by 10^15 and then strips trailing zeros, so 1.25 is stored as value 125
		// with shift 2. Large magnitudes overflow the long range during scaling.
		long longValue = Math.round(value * Math.pow(10.0, precision));
		while ((precision > 0) 
				&& ((longValue % 10) == 0)) {
			longValue /= 10;
			precision--;
		}
		
		this.value = longValue;
		this.shift = precision;
	}
	
	/**
	 * Converts a double into a Decimal.
	 * @param value Double value.
	 * @param precision The number of decimal digits to keep.
	 */
	public Decimal(double value, int precision) {
		// shiftFactors only covers shifts 0 to 15, so a larger precision would index past its end.
		if (precision > DEFAULT_PRECISION) {
			throw new IllegalArgumentException();
		}
		
		// Store the decimal left shifted by the decimal precision specified.
		long longValue = Math.round(value * Math.pow(10.0, precision));
		while ((precision > 0) 
				&& ((longValue % 10) == 0)) {
			longValue /= 10;
			precision--;
		}

		this.value = longValue;
		this.shift = precision;
	}	
	
	/**
	 * Parses a string representation of a double in the form of <code>[-]ddd.ddd</code> to a <code>Decimal</code>.
	 * A <code>NumberFormatException</code> is thrown if the string is not a numeric value.
	 * @param value 
	 * @return Decimal object.
	 * @throws NumberFormatException
	 */
	public static Decimal parseDecimal(String value) throws NumberFormatException {
		return parseDecimal(value, DEFAULT_PRECISION);
	}	
	
	/**
	 * Parses a string representation of a double in the form of <code>[-]ddd.ddd</code> to a Decimal 
	 * using the decimal precision specified. A <code>NumberFormatException</code> is thrown if the 
	 * string is not a numeric value.
	 * @param value The string value to convert to a Decimal..
	 * @param precision The decimal precision to use.
	 * @return Decimal object.
	 * @throws NumberFormatException
	 */
	public static Decimal parseDecimal(String value, int precision) throws NumberFormatException {
		try {
			// Parse as a long value returning a Decimal with shift 0.
			return new Decimal(Long.parseLong(value));
		} catch (NumberFormatException e) {
			// Parse as a double returning a Decimal with the shift specified.
			return new Decimal(Double.parseDouble(value), precision);
		}
	}

	private static long[] shiftFactors = new long[DEFAULT_PRECISION + 1];
	
	static {
		long factor = 1;
		for (int i = 0; i < DEFAULT_PRECISION + 1; ++i) {
			shiftFactors[i] = factor;
			factor *= 10;
		}
	}
	
	/**
	 * Returns the value of this <code>Decimal</code> as a long (by dropping any digits to the right of the point). 
	 * @return As long.
	 */
	public long longValue() {
		// Long division truncates toward zero, so -1.7 gives -1.
		return value / shiftFactors[shift];
	}

	/**
	 * Returns the value of this <code>Decimal</code> as a double. 
	 * @return As double.
	 */
	public double doubleValue() {
		return value / Math.pow(10.0, shift);
	}
	
	/**
	 * Returns a byte array that represents this <code>Decimal</code> with the first byte containing the shift value. 
	 * @return Byte array.
	 */
	public byte[] toByteArray() {
		// This routine flattens the Decimal into a byte array where the first byte
		//   contains the sign bit and the shift value and the remaining bytes contain
		//   the absolute value.
		
		// Determine whether it is a negative or positive number.
		boolean negative = value < 0;
		// Long.MIN_VALUE stays negative when negated.
		long posValue = negative ? -value : value;
		
		// Determine the number of bytes required to hold the number.
		int valueBytes = 8 - Long.numberOfLeadingZeros(posValue) / 8;
		
		// Create a byte array large enough to store this number plus one byte
		// for the shift info.
		byte[] bytes = new byte[valueBytes + 1];
		
		// Save the shift value in the first byte. If the value is negative, set the
		// high order bit to a "1" otherwise to a "0".
		bytes[0] = (byte) ((negative ? 128 : 0) | (shift & 15)); 
		
		// Begin with the end of the value and work toward the front. Store in bytes starting
		// from the end.
		for (int i = 0; i < valueBytes; ++i) {
			bytes[valueBytes - i] = (byte) (posValue & 255);
			posValue >>= 8;
		}

		return bytes;
	}

	/**
	 * Returns a <code>Decimal</code> representing the byte array representation. 
	 * @return Decimal.
	 */
	public static Decimal fromByteArray(byte[] bytes) {
		return fromByteArray(bytes, bytes.length);
	}	

	/**
	 * Returns a <code>Decimal</code> representing the byte array representation  up to the length
	 * specified. 
	 * @return Decimal.
	 */
	public static Decimal fromByteArray(byte[] bytes, int length) {
		byte header = bytes[0];

		// Bits 4 to 6 choose the decoder: 0 for a plain decimal, 1 for a datetime. Any other
		// indicator returns null.
		int indicator = (header & 0x70) >> 4; // 1110000 for mask decimal indicator
		
		Decimal decimal = null;
		
		switch (indicator) {
		case 0: // decimal
			decimal = NumericDecimal.fromByteArray(bytes, length);
			break;
		case 1: // dateTime
			decimal = DateTimeDecimal.fromByteArray(bytes, length);
			break;
		default:
			break;
		}
	    
		return decimal;
	}
	
	/**
	 * Compares this <code>Decimal</code> with the specified <code>Decimal</code>.
	 * @param other The Decimal to which this <code>Decimal</code> is to be compared.
	 * @return The value <code>0</code> if this is numerically equal to other; a value less 
	 *         than <code>0</code> if this is numerically less than other; a value greater 
	 *         than <code>0</code> if this is numerically greater the other. 
	 */
	public int compareTo(Decimal other) {
		// Get the current value of this decimal.
		long thisValue;
		
		// Get the current value of the other decimal.
		long otherValue;
		
		// Determine whether the shifts are different.
		if (shift < other.shift) {
			// Shift this value left bringing it into line with the other.
			long factor = shiftFactors[other.shift - shift];
			if ((value > Long.MAX_VALUE / factor) || (value < Long.MIN_VALUE / factor)) {
				// The shifted value lies beyond the long range, so its sign decides.
				return value > 0 ? 1 : -1;
			}
			thisValue = value * factor;
			otherValue = other.value;
		} else {
			// Shift the other value left bringing it into line with the this.
			long factor = shiftFactors[shift - other.shift];
			if ((other.value > Long.MAX_VALUE / factor) || (other.value < Long.MIN_VALUE / factor)) {
				// The shifted value lies beyond the long range, so its sign decides.
				return other.value > 0 ? -1 : 1;
			}
			thisValue = value;
			otherValue = other.value * factor;
		}
		
		// Perform the numeric comparision.
		return thisValue > otherValue ? 1 : thisValue < otherValue ? -1 : 0;
	}
	
	/**
	 * Checks equality with the specified <code>Decimal</code>.
	 * @param other The other <code>Decimal</code>. 
	 * @return true if this is equal to other.
	 */	
	public boolean equals(Decimal other) {
		if (this == other) { // same instance
			return true;
		}

		return compareTo(other) == 0;
	}

	/**
	 * Returns a hash code for this decimal.
	 * @return Hash code.
	 */
	@Override
	public int hashCode() {
		int hash = 7;
		hash = 31 * hash + InyoUtil.longToHash(value);	
		hash = 31 * hash + shift;
		
		// Adding the constant shiftFactors contents does not change the fact that the hash depends
		// only on value and shift. So 1.0 (10, 1) and 1 (1, 0) compare equal yet hash differently.
		for (int i = 0; i < shiftFactors.length; i++) {
			hash = 31 * hash + InyoUtil.longToHash(shiftFactors[i]);
		}
		
		return hash;
	}
	
	/**
	 * Checks equality of the specified object to this <code>Decimal</code>.
	 * @param other The other <code>Object</code>. 
	 * @return True if this is equal to other. False if this is not equal to other or
	 *         the other object is not a subclass of <code>Decimal</code>.
	 */	
	@Override
	public boolean equals(Object other) {
		if (other instanceof Decimal) {
			return equals((Decimal) other);
		} else {
			return false;
		}
	}
	
	/**
	 * Returns a string representation of this decimal in the form of <code>[-]ddd.ddd</code>.
	 * @return String representation.
	 */
	@Override
	public String toString() {
		if (shift == 0) {
			return Long.toString(value);
		}
		
		StringBuilder builder = new StringBuilder();
		
		long val = value;
		if ((value < 0) && (value != Long.MIN_VALUE)) {
			val = -val;
			builder.append('-');
		}
		
		long shiftFactor = shiftFactors[shift];
		builder.append(Long.toString(val / shiftFactor));
		
		// Adding the shift factor keeps the leading zeros of the fraction; its leading '1' becomes the point.
		int periodPos = builder.length();
		// For example, with val 1205 and shift 2, the factor 100 plus the remainder 5 gives "105".
		// The leading '1' is replaced by the point, producing "12.05".
		builder.append(Long.toString(shiftFactor + val % shiftFactor));
		builder.setCharAt(periodPos, '.');
		
		return builder.toString();
	}

	public static void main(String[] args) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		
		while (true) {
			String value = reader.readLine();
			if ((value == null) || (value.length() == 0)) {
				return;
			}
			
			if (value.startsWith("compare")) {
				int blank = value.indexOf(" ", 8);
				String val1 = value.substring(8, blank);
				String val2 = value.substring(blank + 1);
				
				Decimal dec1 = parseDecimal(val1, 10);
				Decimal dec2 = parseDecimal(val2, 10);
				
				System.out.println("compare(" + dec1 + ", " + dec2 + ") = " + dec1.compareTo(dec2));
			} else {
				System.out.println(fromByteArray(parseDecimal(value, 10).toByteArray()));
			}
		}
	}
}
