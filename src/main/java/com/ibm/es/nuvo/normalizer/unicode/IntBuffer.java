/*
 * A growable int array, appended to like a StringBuilder. It grows to double plus two, or to the
 * needed size if that is larger, and toIntArray copies out the first length values.
 */
package com.ibm.es.nuvo.normalizer.unicode;

class IntBuffer {
	private static final String copyright =
		"Examplesoft Confidential " +
		"OCO Source Materials " +
		"\u00A9 Copyright Examplesoft Ltd. 2006, 2012.  " +
		" US Government Users Restricted Rights - " +
		"Use, duplication or disclosure restricted " +
		"by GSA ADP Schedule Contract with Examplesoft Ltd.";

	/**
	 * Only the first count slots hold data; the rest is spare capacity.
	 */
	private int[] value;	
    private int count;
    
    {
    	this.count=0;
    }
    
    IntBuffer() {
    	this(16);	
    }
    
    IntBuffer(int capacity) {
    	this.value=new int[capacity];
    }
    
    public IntBuffer append(int i) {
		this.ensureCapacity(this.count+1);
		this.value[count]=i;
		this.count++;
		return this;
		
	}
	public IntBuffer append(int[] data) {
		int newSize = this.count + data.length;
		this.ensureCapacity(newSize);
		System.arraycopy(data, 0, this.value, this.count, data.length);
		this.count = newSize;
		return this;
	}
	private void ensureCapacity(int min) {
		if (min>this.value.length) {
			int twice = (this.value.length << 1) + 2;
			int[] temp = new int[(min > twice) ? min : twice];
			System.arraycopy(this.value, 0, temp, 0, this.count);
			this.value = temp;
		}
	}
	/**
	 * Only the array's capacity bounds the index, not length.
	 */
	public int intAt(int index) {
		return this.value[index];
	}
	public void setIntAt(int index, int v) {
		this.value[index]=v;
	}
	
	
	public int length() {
		return this.count;
	}
	
	/**
	 * Lengthening exposes slots holding zero or earlier values. Shortening keeps the array, so
	 * later appends overwrite the old values.
	 */
	public void setLength(int length) {
		this.ensureCapacity(length);
		this.count=length;
	}
	
	public int[] toIntArray() {
		int[] buffer = new int[this.count];
		System.arraycopy(this.value, 0, buffer, 0, this.count);
		return buffer;		
	}

}
