package com.ibm.es.nuvo.ilel.markup.util;

/**
 * Simple expandable stack implemented (array-based) which stores integers. 
 *
 */

public class IntStack {
	
	int[] stack;
	int index = 0;
	int capacity = INITIAL_STACK_CAPACITY;
		
	public IntStack() {
		stack = new int[capacity]; 
	}
	
	/**
	 * Pop a value off the stack. Return -1 if stack is emtpy
	 */
	public int pop() {
		// Because -1 also signals an empty stack, callers cannot tell a pushed -1 apart from
		// popping an empty stack.
		if (index <1) {
			return -1;
		} 
		return stack[--index];
	}
	
	/**
	 * Push a value onto the stack
	 */
	public void push(final int value) {
		// Growth happens when one slot is still free, so with capacity 100 the array doubles to
		// 200 just before the 100th value is written, and the write never runs past the end.
		if (index == capacity - 1) { //expand array if near full
			int temp[] = new int[capacity*2];
			for (int i = 0; i < index; i++) {
				temp[i] = stack[i];
			}
			stack = temp;
			capacity = capacity * 2;
		}
		stack[index++] = value;
	}
	
	/**
	 * The array keeps its grown size; only the count is reset, so old values remain in the array
	 * until they are overwritten.
	 */
	public void clear() {
		index = 0;
	}
	
	private static int INITIAL_STACK_CAPACITY = 100;
	
	private static final String copyright = "Example Vendor Confidential OCO Source Materials \u00A9 Copyright Example Vendor 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";
	
}
