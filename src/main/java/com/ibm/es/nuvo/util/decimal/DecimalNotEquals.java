package com.ibm.es.nuvo.util.decimal;

/**
 * The <code>DecimalNotEquals</code> class represents a condition in a search where the value of the Decimal
 * must not be a value equal to the value specified.
 * 
 */
public class DecimalNotEquals extends DecimalCondition {

	private Decimal value;
	
	/**
	 * Constructs a new DecimalNotEquals condition.
	 * @param value The not equal value.
	 */
	public DecimalNotEquals(Decimal value) {
		this.value = value;
	}

	/**
	 * Checks that the value of the Decimal passed in is not equal to the value in this class.
	 * @param decimal The decimal value to use in the check.
     * @return <code>true</code> if the Decimal passed in does not have the same value as the value in this class.
	 */
	public boolean check(Decimal decimal) {
		// A DateTimeDecimal bound against a non-datetime value gives -2, which counts as not
		// equal.
		return this.value.compareTo(decimal) != 0;
	}

	/**
	 * Equality based on all its attributes.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof DecimalNotEquals) {
			// Equality and the hash depend only on the excluded value.
			return (this.value.equals(((DecimalNotEquals) o).value));
		} else {
			return false;
		}
	}

	/**
	 * Returns a hash code for this object.
	 * @return Hash code.
	 */
	@Override
	public int hashCode() {
		int hash = 7;
		hash = 31 * hash + (value == null ? 0 : value.hashCode());
		return hash;
	}

	/**
	 * Returns a string representation of the condition using an operand string to define the element.
	 */
	@Override
	public String toString(String operand) {
		return operand + "!=" + value.toString();
	}
}
