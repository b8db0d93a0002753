package com.ibm.es.nuvo.util.decimal;

/**
 * The <code>DecimalCondition</code> abstract class describes methods that must be implemented
 * by Decimal condition values. Subclasses of DecimalCondition include DecimalEquals, DecimalRange
 * and DecimalNotEquals.
 * 
 */
public abstract class DecimalCondition {

	/**
	 * Checks the value of the Decimal passed in to see if it is valid based on the condition defined.
	 * @param decimal The decimal value to check.
     * @return <code>true</code> if the condition is valid otherwise <code>false</code>.
	 */
	public abstract boolean check(Decimal decimal);
	
	/**
	 * Returns a string representation of the condition using the operand string to define the element.
	 */
	public abstract String toString(String operand);
	
	/**
	 * Equality based on all its attributes.
	 */
	public abstract boolean equals(Object o);

}
