package com.ibm.es.nuvo.util.decimal;

/**
 * The <code>DecimalNotInRange</code> class represents a condition in a search where the value of the Decimal
 * must lie outside the range given by the lower and upper values. If a boundary value was set as inclusive
 * then that boundary belongs to the range and is therefore excluded.
 * 
 */
public class DecimalNotInRange extends DecimalCondition {

	private DecimalLower lower;
	private DecimalUpper upper;
	
	/**
	 * Constructs a Decimal not in range condition.
	 * @param lower The lower value.
	 * @param lowerInclusive True if the lower value is inclusive and false if exclusive.
	 * @param upper The upper value.
	 * @param upperInclusive True if the upper value is inclusive and false if exclusive.
	 */
	public DecimalNotInRange(Decimal lower, boolean lowerInclusive, Decimal upper, boolean upperInclusive) {
		// The bounds are swapped and their inclusiveness inverted, so the value passes if it lies
		// above the upper bound or below the lower bound. An inclusive range boundary becomes an
		// exclusive outer condition, so the boundary value itself fails.
		this.lower = new DecimalLower(upper, !upperInclusive);
		this.upper = new DecimalUpper(lower, !lowerInclusive);
	}

	/**
	 * Checks that the value of the Decimal passed in is above the upper value or below the lower value
	 * of the range.
	 * @param decimal The decimal value to use in the check.
     * @return <code>true</code> if the Decimal passed in does not have a value between the values in this class.
	 */
	public boolean check(Decimal decimal) {
		// Either side alone satisfies the condition. An empty or inverted range makes the lower
		// and upper conditions overlap, so every value passes.
		return (lower.check(decimal) || upper.check(decimal));
	}

	/**
	 * Equality based on all its attributes.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof DecimalNotInRange) {
			return (this.lower.equals(((DecimalNotInRange) o).lower)
					&& (this.upper.equals(((DecimalNotInRange) o).upper)));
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
		// The text shows the outer conditions, the upper-side condition first and then the
		// lower-side one.
		return upper.toString(lower.toString(operand));
	}
}
