package com.ibm.es.nuvo.util.decimal;

import com.ibm.es.nuvo.inyo.util.InyoUtil;
import com.ibm.es.nuvo.util.datetime.IndexableDate;

/**
 * The <code>DateTimeDecimal</code> class describes a datetime value stored as a Decimal.
 * 
 */
public class DateTimeDecimal extends Decimal {

	private static final long serialVersionUID = -6796028048874589230L;

	// Contains the values of this object.
	private IndexableDate indexableDate;
		
	/**
	 * Creates a DateTimeDecimal object from an IndexableDate.
	 * @param indexableDate The IndexableDate object.
	 */
	public DateTimeDecimal(IndexableDate indexableDate) {
		this.indexableDate = indexableDate;
	}

	/**
	 * Compares this <code>DateTimeDecimal</code> with the specified <code>Decimal</code>.
	 * @param other The Decimal to which this <code>DateTimeDecimal</code> is to be compared.
	 * @return The value <code>0</code> if this is numerically equal to other; a value less 
	 *         than <code>0</code> if this is numerically less than other; a value greater 
	 *         than <code>0</code> if this is numerically greater the other. A value of <code>-2</code>
	 *         will be returned if other is not a DateTimeDecimal. 
	 */
	@Override
	public int compareTo(Decimal other) {
		if (other instanceof DateTimeDecimal) {
			DateTimeDecimal otherDec = (DateTimeDecimal) other;

			// Get the number value for this object.
			long thisNumber = indexableDate.getNumber();
			long thisFraction = indexableDate.getFraction();
			boolean thisLastMomentOfDay = indexableDate.isLastMomentOfDay();
			
			// Get the number value for the other object.
			long otherNumber = otherDec.indexableDate.getNumber();
			long otherFraction = otherDec.indexableDate.getFraction();
			boolean otherLastMomentOfDay = otherDec.indexableDate.isLastMomentOfDay();

			// Perform the numeric comparision.
			if (thisNumber > otherNumber) {
				return 1;
			} else if (thisNumber < otherNumber) {
				return -1;
			} else if (thisFraction > otherFraction) {
				return 1;
			} else if (thisFraction < otherFraction) {
				return -1;
			} else if (thisLastMomentOfDay == otherLastMomentOfDay) {
				return 0;
			} else if (thisLastMomentOfDay && !otherLastMomentOfDay) {
				return -1;
			} else {
				return 1;
			}
		} else {
			// Any non-datetime value returns -2, so equals and the range conditions treat mixed
			// kinds as unequal.
			return -2;
		}
	}

	/**
	 * Returns a double value for this Decimal. DateTimeDecimals are unable to return 
	 * a double so <code>0.0</code> is always returned.
	 * @return As double.
	 */
	@Override
	public double doubleValue() {
		return 0.0;
	}

	/**
	 * Checks equality with the specified <code>Decimal</code>.
	 * @param other The other <code>Decimal</code>. 
	 * @return true if this is equal to other.
	 */
	@Override
	public boolean equals(Decimal other) {
		if (this == other) { // same instance
			return true;
		}

		return compareTo(other) == 0;
	}

	/**
	 * Checks equality of the specified object to this <code>DateTimeDecimal</code>.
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
	 * Returns a hash code for this decimal.
	 * @return Hash code.
	 */
	@Override
	public int hashCode() {
		int hash = 7;
		hash = 31 * hash + InyoUtil.longToHash(indexableDate.getNumber());	
		hash = 31 * hash + InyoUtil.longToHash(indexableDate.getFraction());	
		hash = 31 * hash + (indexableDate.isLastMomentOfDay() ? 1 : 0);
		
		return hash;
	}

	/**
	 * Returns a long value for this Decimal. DateTimeDecimals are unable to return 
	 * a long so <code>0</code> is always returned.
	 * @return As long.
	 */
	@Override
	public long longValue() {
		return 0;
	}

	/**
	 * Return the IndexableDate object behind the DateTimeDecimal object.
	 * @return The IndexableDate object.
	 */
	public IndexableDate indexableDateValue() {
		return indexableDate;
	}

	/**
	 * Returns a byte array that represents this value, with a header byte holding
	 * the datetime length and the last-moment-of-day flag.
	 * @return Byte array.
	 */
	public byte[] toByteArray() {
		// Get the number and the fraction.
		long dateTime = indexableDate.getNumber();
		long fraction = indexableDate.getFraction();
		
		// Determine the number of bytes required to hold the number portion.
		int dateTimeBytes = 8 - Long.numberOfLeadingZeros(indexableDate.getNumber()) / 8;

		// Determine the number of bytes required to hold the fractional portion.
		int fractionalBytes = 8 - Long.numberOfLeadingZeros(indexableDate.getFraction()) / 8;

		// Create a byte array large enough to store this number plus one byte
		// for the header.
		int valueBytes = dateTimeBytes + fractionalBytes;					
		byte[] bytes = new byte[valueBytes + 1];
		
		// Save the datetime indicator and dateTime length so the value can be read back
		// from the number of bytes required.
		bytes[0] = (byte) ((dateTimeBytes | 16) & 0x1f); 
		if (indexableDate.isLastMomentOfDay()) {
			bytes[0] = (byte) ((dateTimeBytes | 144) & 0xff); 
		}

		// Begin with the end of the value and work toward the front. Store in bytes starting
		// from the end.
		for (int i = dateTimeBytes; i > 0; --i) {
			bytes[i] = (byte) (dateTime & 0xff);
			dateTime >>= 8;
		}		
		
		// Begin with the end of the value and work toward the front. Store in bytes starting
		// from the end.
		for (int i = valueBytes; i > dateTimeBytes; --i) {
			bytes[i] = (byte) (fraction & 0xff);
			fraction >>= 8;
		}		

		return bytes;		
	}
	
	/**
	 * Return a DateTimeDecimal object from the byte array.
	 * 
	 * @param bytes byte array
	 * @param length length
	 * @return DateTimeDecimal object
	 */
	public static DateTimeDecimal fromByteArray(byte[] bytes, int length) {
		byte header = bytes[0];

		IndexableDate indexableDate = new IndexableDate();

		// The fraction's length is not stored, so length must be the exact size of the encoded
		// value.
		int dateTimeLength = header & 0x0F;

		long dateTimeValue = 0;
		for (int i = 1; i < dateTimeLength + 1; i++) {
			dateTimeValue = dateTimeValue << 8 | bytes[i] & 0xff;
		}

		long fractionValue = 0;
		for (int i = dateTimeLength + 1; i < length; i++) {
			fractionValue = fractionValue << 8 | bytes[i] & 0xff;
		}

		boolean lastMommentOfDay = false;
		int tmpInt = header & 0x80;
		tmpInt >>= 7;
		if (tmpInt == 1) {
			lastMommentOfDay = true;
		}
		
		indexableDate.setLastMomentOfDay(lastMommentOfDay);
		indexableDate.setNumber(dateTimeValue);
		indexableDate.setFraction(fractionValue);

		return new DateTimeDecimal(indexableDate);
	}
	
	/**
	 * Returns a string value for this Decimal.
	 * @return As string.
	 */
	public String toString() {
		return String.valueOf(indexableDate.getNumber()) + "." +  String.valueOf(indexableDate.getFraction());
	}
}
