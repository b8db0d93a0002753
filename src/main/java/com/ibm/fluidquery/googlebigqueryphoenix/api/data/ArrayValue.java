/*
 * Holds an ordered list of DataValue items that may include null slots, and writes them as a JSON
 * array in list order, with items unnamed and null slots written as JSON null.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.data;

import java.util.ArrayList;
import java.util.List;

public abstract class ArrayValue extends DataValue {
	
	List<DataValue> items;
	
	ArrayValue(String name) {
		super(name);
		items = new ArrayList<>();
	}
	
	ArrayValue(String name, int capacity) {
		super(name);
		this.items = new ArrayList<>(capacity);
	}
	
	public void add(DataValue item) {
		addAt(item, false);
	}
	
	/**
	 * Returns the slot used: with withHoles, the first null slot, otherwise the end; for [a, null,
	 * c], addAt(x, true) sets slot 1 and returns 1, while addAt(x, false) appends and returns 3.
	 */
	public int addAt(DataValue item, boolean withHoles) {
		int index = items.size();
		if (withHoles) {
			// Reuse the first empty slot, if any
			for (int i=0;i<index;i++) {
				if (null == items.get(i)) {
					index = i;
					break;
				}
			}
		}
		
		if (index == items.size())
			items.add(item);
		else
			items.set(index, item);
		return index;
	}
	
	public DataValue get(int index) {
		return items.get(index);
	}
	
	public List<DataValue> getItems() {
		return items;
	}
	
	public int size() {
		return items.size();
	}
	
	public StringBuilder appendJson(StringBuilder sb,boolean includeName) {
		if (includeName)
			appendNamedJson(sb);
		sb.append('[');
		boolean first = true;
		for (DataValue item : items) {
			if (first)
				first = false;
			else
				sb.append(',');
			if (item == null)
				sb.append("null");
			else
				item.appendJson(sb, false);
		}
		sb.append(']');
		return sb;
	}


}
