package com.ibm.es.nuvo.util.decimal;

/**
 * The <code>DecimalRange</code> class represents a condition in a search where the value of the Decimal
 * must be a value greater than the lower value specified and be a value less than the upper value
 * specified. If the boundary values were set as inclusive then the value can also equal the boundary value.
 * 
 */
public class DecimalRange extends DecimalCondition {

	private DecimalLower lower;
	private DecimalUpper upper;
	
	/**
	 * Constructs a Decimal range condition.
	 * @param lower The lower value.
	 * @param lowerInclusive True if the lower value is inclusive and false if exclusive.
	 * @param upper The upper value.
	 * @param upperInclusive True if the upper value is inclusive and false if exclusive.
	 */
	public DecimalRange(Decimal lower, boolean lowerInclusive, Decimal upper, boolean upperInclusive) {
		// Each bound keeps its own inclusiveness. A lower bound greater than the upper bound means
		// no value can pass.
		this.lower = new DecimalLower(lower, lowerInclusive);
		this.upper = new DecimalUpper(upper, upperInclusive);
	}

	/**
	 * Checks that the value of the Decimal passed in is greater than the lower value in this class 
	 * and a value less than the upper value in this class.
	 * @param decimal The decimal value to use in the check.
     * @return <code>true</code> if the Decimal passed in has a value between the values in this class.
	 */
	public boolean check(Decimal decimal) {
		// Both bounds must hold, and each is checked in the bound's own compareTo direction.
		return (lower.check(decimal) && upper.check(decimal));
	}

	/**
	 * Equality based on all its attributes.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof DecimalRange) {
			// Equality delegates to DecimalLower and DecimalUpper.
			return (this.lower.equals(((DecimalRange) o).lower)
					&& (this.upper.equals(((DecimalRange) o).upper)));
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
		hash = 31 * hash + (upper == null ? 0 : upper.hashCode());
		return hash;
	}

	/**
	 * Returns a string representation of the condition using an operand string to define the element.
	 */
	@Override
	public String toString(String operand) {
		// The lower condition's text is used as the operand in the upper condition's text, so both
		// bounds appear in one string.
		return upper.toString(lower.toString(operand));
	}
}
