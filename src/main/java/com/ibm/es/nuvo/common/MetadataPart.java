package com.ibm.es.nuvo.common;

import com.ibm.es.nuvo.util.DateParser;
import com.ibm.es.nuvo.util.XMLTagger;
import com.ibm.es.nuvo.util.decimal.Decimal;
import com.ibm.es.nuvo.util.parser.ParseException;
import com.ibm.es.nuvo.util.parser.ParseTree;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * Stores metadata properties for a given object. Several values may be
 * stored on the same key.
 * 
 */
public class MetadataPart implements Serializable {

    private static final long serialVersionUID = 1408095905503253783L;

    private final static String copyright = "Acme Confidential OCO Source Materials \u00a9 Copyright Acme Ltd. 2006, 2012. " +
                                            "  US Government Users Restricted Rights - Use, duplication or disclosure " +
                                            "restricted by GSA ADP Schedule Contract with Acme Ltd.";

    /**
     * LinkedHashMap keeps keys in first-insertion order, so writeTo, keyValues and entries list
     * keys in the order they were first stored.
     */
    private Map<String, Values> values;

    private final static String MetadataPartElement = "metadatapart";
	private final static String TypeAttribute = "type";
	
	private final static String PropertyElement = "property";
    private final static String[] ElementPropertyAttributes = new String[] {"name", "value", "numeric"};
    private final static String[] ElementPropertyAttributesDefaults = new String[] {"", "", ""};
    
	// Estimated memory held by the stored values
    private int memorySize = 0;

	/**
	 * One serializer is shared by all instances; its tagger and parser pools are guarded by their
	 * own locks.
	 */
	private static MetadataSerializer<MetadataPart> serializer = new MetadataSerializer<MetadataPart>(){
		@Override
		protected MetadataPart createInstance() {
			return new MetadataPart();
		}

		@Override
		protected void prepareParseTree(ParseTree tree) {
			MetadataPart.prepareParseTree("", tree);
		}

		@Override
		protected void writeTo(MetadataPart obj, XMLTagger tagger) {
			obj.writeTo(tagger, null);
		}
	};
	
	/**
	 * Registers the XML rules for reading a MetadataPart under parentPath. A trailing slash is
	 * added if missing, so "" gives the paths "/metadatapart" and "/metadatapart/property".
	 */
	public static void prepareParseTree(String parentPath, ParseTree tree){
		if (!parentPath.endsWith("/"))
			parentPath += "/";
		tree.addSetSubcomponent(parentPath + MetadataPartElement, "createMetadata", new String[] {TypeAttribute}, new String[] {null});
		
		parentPath += MetadataPartElement + "/";
		// Each property element calls addFromXML with its name, value and numeric attributes. A
		// missing attribute arrives as "".
		tree.addCallMethod(parentPath + PropertyElement, "addFromXML", ElementPropertyAttributes, ElementPropertyAttributesDefaults);
	}

	/**
	 * Writes one property element per stored value, so a key holding three values gives three
	 * elements with the same name. The type attribute is written only when type is non-null.
	 */
	public void writeTo(XMLTagger tagger, String type){
		tagger.openStartElement(MetadataPartElement);
		if (type != null){
			tagger.writeAttr(TypeAttribute, type);
		}
		tagger.closeTag();
		
		for (Map.Entry<String, Value> curEntry : keyValues()){
			tagger.openStartElement(PropertyElement);
			tagger.writeAttr(ElementPropertyAttributes[0], curEntry.getKey().toString());
			Value value = curEntry.getValue();
			tagger.writeAttr(ElementPropertyAttributes[1], value.toString());
			// The numeric attribute is written only when a numeric value is set; addFromXML reads
			// it back on parse.
			if (value.getNumericValue() != null)
				tagger.writeAttr(ElementPropertyAttributes[2], value.getNumericValue().toString());
			tagger.closeEndElementTag();
		}
		
	    tagger.endElement(MetadataPartElement);
	}

	public static void serialize(OutputStream os, MetadataPart metadata) throws IOException {
		serializer.serialize(os, metadata);
	}
	
	public static MetadataPart deserialize(InputStream is) throws ParseException {
		return serializer.deserialize(is);
	}
	
    /** Create an empty MetadataPart. */
    public MetadataPart() {
        values = new LinkedHashMap<String, Values>();
    }

    /**
     * Set a key to the given Value.
     * 
     * @param key
     * @param value
     */
    public void set(String key, Value value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            return;
        }
        
        // set replaces every value on the key. The estimate drops the old Values' figure and adds
        // the new value's length.
        Values v;
        if ((v = values.get(key)) != null)
        	memorySize -= v.gettMemorySize();
		memorySize += value.length();
        
        values.put(key, new Values(value));
    }

    /**
     * Set a key to the given String value.
     * 
     * @param key
     * @param value
     */
    public void set(String key, String value) {
        if (value == null) {
            return;
        }
        set(key, new Value(value));
    }

    /**
     * Set a key to the given boolean value. The object's String representation
     * is set accordingly, and the numeric value is set to 0 or 1.
     * 
     * @param key
     * @param value
     */
    public void set(String key, boolean value) {
        set(key, createValue(value, null));
    }

    /**
     * Set a key to the given (boolean, String) pair.
     * 
     * @param key
     * @param value
     */
    public void set(String key, boolean value, String textValue) {
        set(key, createValue(value, textValue));
    }

    /**
     * Set a key to the given Date value. The object's String representation is
     * set accordingly, and the numeric value is set from the date.
     * 
     * @param key
     * @param value
     */
    public void set(String key, Date value) {
        set(key, createValue(value, null));
    }

    /**
     * Set a key to the given (Date, String) pair.
     * 
     * @param key
     * @param value
     */
    public void set(String key, Date value, String textValue) {
        set(key, createValue(value, textValue));
    }

    /**
     * Set a key to the given double value. The object's String representation
     * is set accordingly, and the numeric value is set to a Decimal
     * representation with a precision of 15.
     * 
     * @param key
     * @param value
     */
    public void set(String key, double value) {
        set(key, createValue(value, null));
    }

    /**
     * Set a key to the given (double, String) pair. The numeric value is set to
     * a Decimal representation with a precision of 15.
     * 
     * @param key
     * @param value
     */
    public void set(String key, double value, String textValue) {
        set(key, createValue(value, textValue));
    }

    /**
     * Set a key to the given long value. The value is set as the object's
     * String value, and as the numeric value.
     * 
     * @param key
     * @param value
     */
    public void set(String key, long value) {
        set(key, createValue(value, null));
    }

    /**
     * Set a key to the given (long, String) pair. The value is set as the
     * numeric value.
     * 
     * @param key
     * @param value
     */
    public void set(String key, long value, String textValue) {
        set(key, createValue(value, textValue));
    }

    /**
     * Remove an entry from the MetadataPart.
     * 
     * @param key
     */
    public void remove(String key) {
        // Removing an absent key leaves the memory estimate unchanged.
        Values existing = values.get(key);
        if (existing != null)
            memorySize -= existing.gettMemorySize();
        values.remove(key);
    }

    public void add(String key, Value value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            return;
        }
        
		// Adds the value's character length to the estimate. For example, "abc" adds 3.
		memorySize += value.length();

        // The first value for a key creates its Values holder; later values are appended, keeping
        // their order.
        Values values = this.values.get(key);
        if (values == null) {
            values = new Values(value);
            this.values.put(key, values);
        } else {
            values.add(value);
        }
    }

    /**
     * Add the given String value (duplicate keys are allowed).
     * 
     * @param key
     * @param value
     */
    public void add(String key, String value) {
        if (value == null) {
            return;
        }
        add(key, new Value(value));
    }
    
    /**
     * Add the given String value with an optional numeric value (duplicate
     * keys are allowed).
     * 
     * @param key
     * @param value
     */
    public void addFromXML(String key, String value, String numeric) {
        if (value == null) {
            return;
        }
        
        Value val = new Value(value);
        // A blank or whitespace-only numeric attribute is ignored. A numeric that fails to parse
        // is dropped silently and the value is kept as text only.
        if (numeric != null && numeric.trim().length() > 0){
			try {
				val.setNumericValue(Decimal.parseDecimal(numeric));
			} catch (Throwable e) {
			}
        }
        
        add(key, val);
		memorySize += values.get(key).gettMemorySize();
    }

    /**
     * Add the given boolean value. The object's String representation is set
     * accordingly, and the numeric value is set to 0 or 1 (duplicate keys are
     * allowed).
     * 
     * @param key
     * @param value
     */
    public void add(String key, boolean value) {
        add(key, createValue(value, null));
		memorySize += values.get(key).gettMemorySize();
    }

    /**
     * Add the given (boolean, String) pair (duplicate keys are allowed).
     * 
     * @param key
     * @param value
     */
    public void add(String key, boolean value, String textValue) {
        add(key, createValue(value, textValue));
		memorySize += values.get(key).gettMemorySize();
    }

    /**
     * Add the given Date value. The object's String representation is set
     * accordingly, and the numeric value is set from the date (duplicate keys
     * are allowed).
     * 
     * @param key
     * @param value
     */
    public void add(String key, Date value) {
        if (value == null) {
            return;
        }
        add(key, createValue(value, null));
		memorySize += values.get(key).gettMemorySize();
    }

    /**
     * Add the given (Date, String) pair (duplicate keys are allowed).
     * 
     * @param key
     * @param value
     */
    public void add(String key, Date date, String textValue) {
        if (date == null) {
            return;
        }
        add(key, createValue(date, textValue));
		memorySize += values.get(key).gettMemorySize();
    }

    /**
     * Add the given double value. The object's String representation is set
     * accordingly, and the numeric value is set to a Decimal representation
     * with a precision of 15 (duplicate keys are allowed).
     * 
     * @param key
     * @param value
     */
    public void add(String key, double value) {
        add(key, createValue(value, null));
		memorySize += values.get(key).gettMemorySize();
    }

    /**
     * Add the given (double, String) pair. The numeric value is set to a
     * Decimal representation with a precision of 15 (duplicate keys are
     * allowed).
     * 
     * @param key
     * @param value
     */
    public void add(String key, double value, String textValue) {
        add(key, createValue(value, textValue));
		memorySize += values.get(key).gettMemorySize();
    }

    /**
     * Add the given long value. The object's String representation is set
     * accordingly, and the numeric value is set to the same value (duplicate
     * keys are allowed).
     * 
     * @param key
     * @param value
     */
    public void add(String key, long value) {
        add(key, createValue(value, null));
		memorySize += values.get(key).gettMemorySize();
    }

    /**
     * Add the given (long, String) pair. The numeric value is set to the long
     * value (duplicate keys are allowed).
     * 
     * @param key
     * @param value
     */
    public void add(String key, long value, String textValue) {
        add(key, createValue(value, textValue));
		memorySize += values.get(key).gettMemorySize();
    }

    /**
     * Get the object's String value given a key.
     * 
     * @param key
     * @return object's String value
     */
    public String get(String key) {
        // Returns only the first value stored on the key, or null if the key is absent.
        Values values = this.values.get(key);
        return values != null ? values.getFirstValue().toString() : null;
    }

    /**
     * Get the object's String value given a key. In case there is no object
     * stored on the given key, the default value is returned.
     * 
     * @param key
     * @param defaultValue
     *            the default
     * @return object's String value, or defaultValue if no object in MetadataPart
     */
    public String get(String key, String defaultValue) {
        String ret = get(key);
        return ret != null ? ret : defaultValue;
    }

    /**
     * Get the values for the given key.
     * 
     * @param key
     * @return a copy of the values, or null if the key is absent
     */
    public List<Value> getValues(String key) {
        Values values = this.values.get(key);
        // Returns a copy, so changes to the returned list do not reach the stored values.
        return values != null ? new ArrayList<Value>(values.getValues()) : null;
    }

    /**
     * Put all the other MetadataPart's entries into this MetadataPart's entries.
     * 
     * @param other
     */
    public void putAll(MetadataPart other) {
        // Other's values are appended to any values already on the same key rather than replacing
        // them. Each value is copied with Value(Value), which shares the text and Decimal
        // references.
        for (Map.Entry<String, Value> entry : other.keyValues()) {
        	Values existing = values.get(entry.getKey());
        	if (existing != null)
        		memorySize -= existing.gettMemorySize();
            add(entry.getKey(), new Value(entry.getValue()));
			memorySize += values.get(entry.getKey()).gettMemorySize();
        }
    }

    /**
     * Return the key set (without duplicates).
     * 
     * @return key set
     */
    public Set<String> keySet() {
        return values.keySet();
    }

    /**
     * Check if this MetadataPart contains any key-value pairs.
     * 
     * @return true if no key is stored
     */
    public boolean isEmpty() {
        return values.isEmpty();
    }

    /**
     * Check if the given key exists in this MetadataPart.
     * 
     * @param key
     * @return true if items on that key exists, false otherwise
     */
    public boolean contains(String key) {
        return values.containsKey(key);
    }

    /**
     * Get all the entries in the MetadataPart.
     * 
     * @return all entries in the MetadataPart
     */
    public List<Map.Entry<String, String>> entries() {
        // Flattens to one entry per value, so a key with two values appears twice.
        ArrayList<Map.Entry<String, String>> list = new ArrayList<Map.Entry<String, String>>();
        for (Map.Entry<String, Values> entry : this.values.entrySet()) {
            Values values = entry.getValue();
            values.addTo(list, entry.getKey());
        }
        return list;
    }

    /**
     * Get all entries, including the entries' values. The elements are returned
     * as Value objects.
     * 
     * @return all entries, including the entries' values.
     */
    public List<Map.Entry<String, Value>> keyValues() {
        ArrayList<Map.Entry<String, Value>> list = new ArrayList<Map.Entry<String, Value>>();
        for (Map.Entry<String, Values> entry : this.values.entrySet()) {
            Values values = entry.getValue();
            values.addAll(list, entry.getKey());
        }
        return list;
    }

    /**
     * Return the number of entries (e.g. duplicate keys counts >1).
     * 
     * @return number of entries (e.g. duplicate keys counts >1).
     */
    public int size() {
        // Counts values, not keys. For example, two keys holding 1 and 3 values give 4.
        int size = 0;
        for (Values values : this.values.values()) {
            size += values.size();
        }
        return size;
    }

    private static final Value createValue(boolean value, String text) {
        if (text == null) text = Boolean.toString(value);
        Value v = new Value(text);
        v.setNumericValue(new Decimal(value ? 1L : 0L));
        return v;
    }

    private static final Value createValue(Date value, String text) {
    	// A null date yields null, which set and add then ignore.
    	if (value == null)
    		return null;
        if (text == null) text = DateParser.format(value);
        Value v = new Value(text);
        v.setNumericValue(new Decimal(value));
        return v;
    }

    private static final Value createValue(double value, String text) {
        if (text == null) text = Double.toString(value);
        Value v = new Value(text);
        // The Decimal keeps 15 digits of precision for the double.
        v.setNumericValue(new Decimal(value, 15));
        return v;
    }

    private static final Value createValue(long value, String text) {
        if (text == null) text = Long.toString(value);
        Value v = new Value(text);
        v.setNumericValue(new Decimal(value));
        return v;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(64);
        sb.append("Metadata : ").append(values.toString());
        return sb.toString();
    }
	
    /**
     * Returns an estimation of the memory size of this object.
	 * 
     * @return estimation of the memory size of this object.
     */
	public int gettMemorySize() {
		return memorySize;
	}
	
    /**
     * Minimal key/value pair used to hand out flattened views.
     */
    private static class Entry<T> implements Map.Entry<String, T> {
        private String key;

        private T value;

        Entry(String key, T value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public T getValue() {
            return value;
        }

        public T setValue(T value) {
            T prev = this.value;
            this.value = value;
            return prev;
        }

        public String toString() {
            return key + "," + value;
        }
    }

    /**
     * Holds the values of one key. A single value sits in `value`. Once a second value arrives,
     * both move into `values` and `value` becomes null, so at most one of the two fields is
     * non-null.
     */
    private static class Values implements Serializable {
		private static final long serialVersionUID = 3856434686606276834L;
		
		private Value value;

        private List<Value> values;
        
		// Estimated memory held by the values of this key
        private int memorySize = 0;

        Values(Value value) {
            this.value = value;
			memorySize += value.length();
        }

        /**
         * The length is added only while in single-value mode. Once the list exists, further
         * additions leave this estimate unchanged.
         */
        void add(Value value) {
			if (this.value != null)
				memorySize += value.length();
				
            if (values == null) {
                if (this.value == null) {
                    this.value = value;
                    return;
                }
                values = new ArrayList<Value>();
                values.add(this.value);
                this.value = null;
            }
            values.add(value);
        }

        Value getFirstValue() {
            if (value != null)
                return value;
            else if (values != null)
                return values.get(0);
            else
                return null;
        }

        /**
         * For a single value this returns a new list, but in list mode it returns the live
         * internal list.
         */
        List<Value> getValues() {
            if (value != null) {
                List<Value> ret = new ArrayList<Value>();
                ret.add(value);
                return ret;
            } else if (values != null)
                return values;
            else
                return null;
        }

        void addTo(List<Map.Entry<String, String>> list, String myName) {
            if (values != null) {
                for (Value value : values) {
                    list.add(new Entry<String>(myName, value.toString()));
                }
            } else if (value != null) {
                list.add(new Entry<String>(myName, value.toString()));
            }
        }

        void addAll(List<Map.Entry<String, Value>> list, String myName) {
            if (values != null) {
                for (Value value : values) {
                    list.add(new Entry<Value>(myName, value));
                }
            } else if (value != null) {
                list.add(new Entry<Value>(myName, value));
            }
        }

        int size() {
            if (values != null)
                return values.size();
            else
                return value != null ? 1 : 0;
        }

        public String toString() {
            if (value != null)
                return value.toString();
            else if (values != null)
                return values.toString();
            else
                return "(null)";
        }
		
        public int gettMemorySize() {
			return memorySize;
		}
        
    }

    /**
     * Text plus an optional Decimal numeric form; numericValue stays null unless set.
     */
    public static class Value implements CharSequence, Serializable {

		private static final long serialVersionUID = 6211269453990486171L;
        private CharSequence charValue;

        private Decimal numericValue;

        Value(CharSequence cs) {
            charValue = cs;
        }

        /**
         * The copy shares the same CharSequence and Decimal objects.
         */
        Value(Value value) {
            this.charValue = value.charValue;
            this.numericValue = value.numericValue;
        }

        public char charAt(int index) {
            return charValue.charAt(index);
        }

        public int length() {
            return charValue.length();
        }

        public CharSequence subSequence(int start, int end) {
            return charValue.subSequence(start, end);
        }

        public Decimal getNumericValue() {
            return numericValue;
        }

        public void setNumericValue(Decimal value) {
            numericValue = value;
        }

        public String toString() {
            return charValue.toString();
        }
    }

}
