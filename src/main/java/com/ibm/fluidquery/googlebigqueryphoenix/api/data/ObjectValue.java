/*
 * Keeps named DataValues in a LinkedHashMap keyed by each value's own name, so iteration and JSON
 * output follow first insertion order. Values are added with put, putIfNotNull or putOrRemove,
 * found by exact name or by regular expression, and written as a JSON object whose members carry
 * their names.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.data;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class ObjectValue extends DataValue implements Iterable<Map.Entry<String,DataValue>> {

	protected LinkedHashMap<String,DataValue> entries;
	
	ObjectValue(String name) {
		super(name);
		this.entries = new LinkedHashMap<>();
	}
	
	ObjectValue(String name, int capacity) {
		super(name);
		this.entries = new LinkedHashMap<>(capacity);
	}
	
	public int size() {
		return entries.size();
	}
	
	@Override
	public Iterator<Map.Entry<String, DataValue>> iterator() {
		return entries.entrySet().iterator();
	}
	
	public DataValue get(String key) {
		DataValue value;
		// A key that starts with a tilde and is longer than one char is treated as a regex on
		// value names; a lone tilde is looked up as a literal key.
		if (key.startsWith("~") && key.length() != 1) {
			value = findByPattern(key.substring(1));
		} else {
			value = entries.get(key);
		}
		return value;
	}
	
	public DataValue findByPattern(String pattern) {
		Pattern p =  Pattern.compile(pattern);
		for (DataValue dv : entries.values()) {
			if (dv != null) { 
				// matches needs the whole name to match, and the first match in insertion order
				// wins; an invalid pattern throws PatternSyntaxException.
				if (p.matcher(dv.name).matches()) {
					return dv;
				}
			}
		}
		return null;
	}

	public void putOrRemove(DataValue v)
	{
		if (v instanceof NullValue)
			entries.remove(v.name);
		else
			entries.put(v.name, v);
	}

	public void put(DataValue v)
	{
		entries.put(v.name, v);
	}

	public void putIfNotNull(DataValue v)
	{
		if (v != null)
		{
			entries.put(v.name, v);
		}
	}

	@Override
	public StringBuilder appendJson(StringBuilder sb,boolean named) {
		if (named)
			appendNamedJson(sb);
		sb.append('{');
		
		boolean first = true;
		for (DataValue dv : entries.values()) {
			if (first)
				first = false;
			else
				sb.append(',');
			if (dv == null)
				sb.append("null");
			else
				dv.appendJson(sb, true);
		}
		sb.append('}');
		return sb;
	}
	
	/**
	 * The copy is shallow: the new MapValue holds the same value objects, each keyed by its own
	 * name.
	 */
	public MapValue copy()
	{
		MapValue mv = new MapValue(name);
		for (DataValue dv : entries.values())
		{
			mv.entries.put(dv.name, dv);
		}
		return mv;
	}

	public void remove(String name)
	{
		entries.remove(name);
	}
	
	

}
