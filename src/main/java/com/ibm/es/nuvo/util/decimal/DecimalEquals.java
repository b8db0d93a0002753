package com.ibm.es.nuvo.util.decimal;

/**
 * The <code>DecimalEquals</code> class represents a condition in a search where the value of the Decimal
 * must be a value equal to the value specified.
 * 
 */
public class DecimalEquals extends DecimalCondition {

	private Decimal value;
	
	/**
	 * Constructs a new DecimalEquals condition.
	 * @param value The equal value.
	 */
	public DecimalEquals(Decimal value) {
		this.value = value;
	}

	/**
	 * Checks that the value of the Decimal passed in is equal to the value in this class.
	 * @param decimal The decimal value to use in the check.
     * @return <code>true</code> if the Decimal passed in has the same value as the value in this class.
	 */
	public boolean check(Decimal decimal) {
		// DateTimeDecimal and plain Decimal values are only equal when both sides are the same
		// kind, because compareTo returns -2 for mixed kinds.
		return (value.equals(decimal));
	}

	/**
	 * Equality based on all its attributes.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof DecimalEquals) {
			// Equality is decided by the operand value only.
			return (this.value.equals(((DecimalEquals) o).value));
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
		return operand + "=" + value.toString();
	}
}
