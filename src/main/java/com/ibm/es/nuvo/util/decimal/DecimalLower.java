package com.ibm.es.nuvo.util.decimal;

/**
 * The <code>DecimalLower</code> class represents a condition in a search where the value of the Decimal
 * must be a value greater than the lower value specified. If the lower value was set as inclusive then
 * the value can also equal the lower value.
 * 
 */
public class DecimalLower extends DecimalCondition {

	private Decimal lower;
	private int compValue;
	
	/**
	 * Constructs a Decimal lower range condition.
	 * @param lower The lower value.
	 * @param inclusive True if the lower value is inclusive and false if exclusive.
	 */
	public DecimalLower(Decimal lower, boolean inclusive) {
		this.lower = lower;
		// compareTo of the lower bound against the candidate must be <= 0 when inclusive or <= -1
		// when exclusive. A DateTimeDecimal bound against another kind gives -2, which passes
		// either way.
		this.compValue = inclusive ? 0 : -1;
	}

	/**
	 * Checks that the value of the Decimal passed in is greater than the lower value in this class.
	 * @param decimal The decimal value to use in the check.
     * @return <code>true</code> if the Decimal passed in has a value greater than the value in this class.
	 */
	public boolean check(Decimal decimal) {
		// The comparison runs in the bound's direction, lower.compareTo(candidate), not the other
		// way round.
		return lower.compareTo(decimal) <= compValue;
	}

	/**
	 * Equality based on all its attributes.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof DecimalLower) {
			// The inclusive flag is not part of equality or the hash, so >= and > with the same
			// bound compare equal.
			return (this.lower.equals(((DecimalLower) o).lower));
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
		hash = 31 * hash + (lower == null ? 0 : lower.hashCode());
		return hash;
	}

	/**
	 * Returns a string representation of the condition using an operand string to define the element.
	 */
	@Override
	public String toString(String operand) {
		return operand + (compValue == 0 ? ">=" : ">") + lower.toString();
	}
}
