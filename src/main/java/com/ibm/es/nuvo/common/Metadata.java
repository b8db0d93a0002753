package com.ibm.es.nuvo.common;

import com.ibm.es.nuvo.util.StringUtils;
import com.ibm.es.nuvo.util.XMLTagger;
import com.ibm.es.nuvo.util.parser.ParseException;
import com.ibm.es.nuvo.util.parser.ParseTree;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds document metadata. Metadata are simple string key-value pairs, just like HTTP headers. 
 * 
 * <p>
 * The values are kept in separate parts, one for each {@link Type}:
 * crawler fields, crawler implicit fields, crawler metadata, parser metadata,
 * indexing metadata and non-tokenized indexing metadata.
 * 
 * <p>
 * Values added without a type go to the crawler fields until
 * {@link #fix()} is called, and to the parser metadata afterwards. Once the
 * metadata are fixed, only parser metadata may be added by type.
 */
public class Metadata implements Serializable{

	/**
	 * Changing this value makes previously Java-serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 4231690817414255157L;
	
	// Crawler metadata
	private static final String ATTR_CRAWLER_FIELDS	= "fields";	
	private static final String ATTR_CRAWLER_METADATA = "crawler";
	private static final String ATTR_INDEXING_METADATA = "indexing";
	private static final String ATTR_INDEXING_NOTOKENS_METADATA  = "indexingNoTokens";
	// Crawler implicit fields
	private static final String ATTR_IMPLICIT_FIELDS = "implicit";
	// Parser metadata
	private static final String ATTR_PARSER_METADATA = "parser";
	
	public enum Type{CrawlerFields,CrawlerImplicit,CrawlerMetadata,ParserMetadata, IndexingMetadata, IndexingNonTokenizedMetadata}
	
	public static final String ELEM_METADATA  = "metadata";
	
	private MetadataPart crawlerFields;
	private MetadataPart crawlerImplicitFields;
	/**
	 * This part is set here, the others in the no-argument constructor. The copy constructor
	 * relies on both having run before its putAll calls.
	 */
	private MetadataPart crawlerMetadata = new MetadataPart();
	private MetadataPart indexingMetadata;
	private MetadataPart indexingNoTokenMetadata;
	private boolean 	fixed;
	private MetadataPart parserMetadata;
	
	/**
	 * Falls back to CRLF when the line.separator property is not set.
	 */
	private static final String NL = System.getProperty("line.separator", "\r\n");
	
	/**
	 * One serializer is shared by all instances. It creates empty Metadata objects and fills them
	 * using the paths set up by prepareParseTree.
	 */
	private static MetadataSerializer<Metadata> serializer = new MetadataSerializer<Metadata>() {
		
		protected Metadata createInstance() {
			return new Metadata();
		}
		
		protected void prepareParseTree(ParseTree tree) {
			Metadata.prepareParseTree("", tree);
		}
		
		protected void writeTo(Metadata obj, XMLTagger tagger) {
			obj.writeTo(tagger);
		}
	};
	
	/**
	 * Deserializes metadata from their XML serialization.
	 * 
	 * @param is Stream with the XML serialization
	 * @return The deserialized metadata
	 * @throws ParseException
	 */
	public static Metadata deserialize(InputStream is) throws ParseException {
		return Metadata.serializer.deserialize(is);
	}
	
	/**
	 * Sets the XML schema reduction definition.
	 * 
	 * @param parentPath
	 * @param tree
	 */
	public static void prepareParseTree(String parentPath, ParseTree tree) {
		// Builds the element path under the parent. For example, "doc" gives "doc/metadata/" and
		// "" gives "/metadata/".
		if (!parentPath.endsWith("/")) {
			parentPath += "/";
		}
		parentPath = parentPath + Metadata.ELEM_METADATA + "/";
		MetadataPart.prepareParseTree(parentPath, tree);
		ACL.prepareParseTree(parentPath, tree);
	}
	
	public static void serialize(OutputStream os, Metadata metadata) throws IOException {
		Metadata.serializer.serialize(os, metadata);
	}
	

	public Metadata() {
		this.crawlerImplicitFields = new MetadataPart();
		this.crawlerFields = new MetadataPart();
		this.parserMetadata = new MetadataPart();
		this.indexingMetadata = new MetadataPart();
		this.indexingNoTokenMetadata = new MetadataPart();
		this.fixed = false;
	}

	/**
	 * Copy metadata. Shallow coping.
	 * 
	 * @param metadata
	 *            To be copied.
	 */
	public Metadata(Metadata metadata) {
		// this() must run first so that every part exists before putAll. The fixed flag is not
		// copied, so the copy always starts unfixed even if the source was fixed.
		this();
		this.crawlerMetadata.putAll(metadata.crawlerMetadata);
		this.indexingMetadata.putAll(metadata.indexingMetadata);
		this.indexingNoTokenMetadata.putAll(metadata.indexingNoTokenMetadata);
		this.crawlerImplicitFields.putAll(metadata.crawlerImplicitFields);
		this.crawlerFields.putAll(metadata.crawlerFields);
		this.parserMetadata.putAll(metadata.parserMetadata);
	}
	
	/**
	 * Adds a boolean field to this metadata.
	 * 
	 * @param key Name of the field
	 * @param value Field value
	 */
	public void add(String key, boolean value) {
		this.getPart(null).add(key, value);
	}

	/**
	 * Adds a boolean field to this metadata.
	 * 
	 * @param key Name of the field
	 * @param value Field value
	 * @param textValue The same value as the {@code value} but in a text form that
	 * can later be used to display the value.
	 */
	public void add(String key, boolean value, String textValue) {
		this.getPart(null).add(key, value, textValue);
	}
	
	/**
	 * Adds a date field to this metadata.
	 * 
	 * @param key Name of the field
	 * @param value Field value
	 */
	public void add(String key, Date value) {
		this.getPart(null).add(key, value);
	}

	/**
	 * Adds a date field to this metadata.
	 * 
	 * @param key Name of the field
	 * @param value Field value
	 * @param textValue The same value as the {@code value} but in a text form that
	 * can later be used to display the value.
	 */
	public void add(String key, Date value, String textValue) {
		this.getPart(null).add(key, value, textValue);
	}

	/**
	 * Adds a double field to this metadata.
	 * 
	 * @param key Name of the field
	 * @param value Field value
	 */
	public void add(String key, double value) {
		this.getPart(null).add(key, value);
	}

	/**
	 * Adds a double field to this metadata.
	 * 
	 * @param key Name of the field
	 * @param value Field value
	 * @param textValue The same value as the {@code value} but in a text form that
	 * can later be used to display the value.
	 */
	public void add(String key, double value, String textValue) {
		this.getPart(null).add(key, value, textValue);
	}

	/**
	 * Adds a long field to this metadata.
	 * 
	 * @param key Name of the field
	 * @param value Field value
	 */
	public void add(String key, long value) {
		this.getPart(null).add(key, value);
	}

	/**
	 * Adds a long field to this metadata.
	 * 
	 * @param key Name of the field
	 * @param value Field value
	 * @param textValue The same value as the {@code value} but in a text form that
	 * can later be used to display the value.
	 */
	public void add(String key, long value, String textValue) {
		this.getPart(null).add(key, value, textValue);
	}

	/**
	 * Adds a string field to this metadata.
	 * 
	 * @param key Name of the field
	 * @param value Field value text value
	 */
	public void add(String key, String value) {
		this.getPart(null).add(key, value);
	}

	
	
	// Adding to the part selected by the type
	
	public void add(Type type, String key, boolean value) {
		this.getPart(type).add(key,value);
	}

	/**
	 * Adds a boolean field to this metadata.
	 * 
	 * @param key Name of the field
	 * @param value Field value
	 * @param textValue The same value as the {@code value} but in a text form that
	 * can later be used to display the value.
	 */
	public void add(Type type, String key, boolean value, String textValue) {
		this.getPart(type).add(key, value, textValue);
	}
	
	/**
	 * Adds a date field to this metadata.
	 * 
	 * @param key Name of the field
	 * @param value Field value
	 */
	public void add(Type type, String key, Date value) {
		this.getPart(type).add(key, value);
	}

	/**
	 * Adds a date field to this metadata.
	 * 
	 * @param key Name of the field
	 * @param value Field value
	 * @param textValue The same value as the {@code value} but in a text form that
	 * can later be used to display the value.
	 */
	public void add(Type type, String key, Date value, String textValue) {
		this.getPart(type).add(key, value, textValue);
	}

	/**
	 * Adds a double field to this metadata.
	 * 
	 * @param key Name of the field
	 * @param value Field value
	 */
	public void add(Type type, String key, double value) {
		this.getPart(type).add(key, value);
	}

	/**
	 * Adds a double field to this metadata.
	 * 
	 * @param key Name of the field
	 * @param value Field value
	 * @param textValue The same value as the {@code value} but in a text form that
	 * can later be used to display the value.
	 */
	public void add(Type type, String key, double value, String textValue) {
		this.getPart(type).add(key, value, textValue);
	}

	/**
	 * Adds a long field to this metadata.
	 * 
	 * @param key Name of the field
	 * @param value Field value
	 */
	public void add(Type type, String key, long value) {
		this.getPart(type).add(key, value);
	}

	/**
	 * Adds a long field to this metadata.
	 * 
	 * @param key Name of the field
	 * @param value Field value
	 * @param textValue The same value as the {@code value} but in a text form that
	 * can later be used to display the value.
	 */
	public void add(Type type, String key, long value, String textValue) {
		this.getPart(type).add(key, value, textValue);
	}

	/**
	 * Adds a string field to this metadata.
	 * 
	 * @param key Name of the field
	 * @param value Field value text value
	 */
	public void add(Type type, String key, String value) {
		this.getPart(type).add(key, value);
	}
	
	/**
	 * Checks if there is a field identified by the {@code key}.
	 * 
	 * @param key Key to check
	 * @return {@code true} if the value exists, otherwise {@code false}
	 */
	public boolean contains(String key) {
		// True if the key is present in any part, regardless of which part get() would read it
		// from.
		return this.parserMetadata.contains(key) || this.crawlerMetadata.contains(key)
				|| this.indexingMetadata.contains(key) || this.indexingNoTokenMetadata.contains(key)
				|| this.crawlerImplicitFields.contains(key)
				|| this.crawlerFields.contains(key);
	}
	
	/**
	 * Gets the metadata container named by the serialization attribute.
	 * 
	 * @param type The attribute name of the metadata container.
	 * @return The container, or {@code null} if the name is unknown
	 */
	public MetadataPart createMetadata(String type) {
		// These names must match the attribute names that writeTo passes to each part. If the two
		// disagree, a part written out cannot be found again by its name.
		if (Metadata.ATTR_CRAWLER_METADATA.equals(type)) {
			return this.crawlerMetadata;
		} else if (Metadata.ATTR_IMPLICIT_FIELDS.equals(type)) {
			return this.crawlerImplicitFields;
		} else if (Metadata.ATTR_INDEXING_METADATA.equals(type)) {
			return this.indexingMetadata; 
		} else if (Metadata.ATTR_INDEXING_NOTOKENS_METADATA.equals(type)) {
			return this.indexingNoTokenMetadata;
		} else if (Metadata.ATTR_CRAWLER_FIELDS.equals(type)) {
			return this.crawlerFields;
		} else if (Metadata.ATTR_PARSER_METADATA.equals(type)) {
			return this.parserMetadata;
		} else {
			return null;
		}
	}
	
	
	public List<Map.Entry<String, String>> entries() {
		// Entries are listed in part order, crawler first and parser last. Duplicate keys across
		// parts are kept, which differs from the lookup order of get().
		List<Map.Entry<String, String>> list = this.crawlerMetadata.entries();
		list.addAll(this.indexingMetadata.entries());
		list.addAll(this.indexingNoTokenMetadata.entries());
		list.addAll(this.crawlerImplicitFields.entries());
		list.addAll(this.crawlerFields.entries());
		list.addAll(this.parserMetadata.entries());
		
		return list;
	}
	
	/**
	 * Marks the metadata as fixed. Afterwards, untyped values go to the parser
	 * metadata and only parser metadata may be added by type.
	 */
	public void fix() {
		// Nothing in this class clears the flag, so fixing is one-way for this instance.
		this.fixed = true;
	}
	
	/**
	 * Gets the part that {@code set} writes to: the parser metadata once
	 * fixed, otherwise the crawler metadata.
	 * 
	 * @return The part to write to
	 */
	private MetadataPart getMetadataPart() {
		// Untyped set writes to the crawler metadata before fix(). Untyped add writes to the
		// crawler fields instead, so a value set and a value added under the same key end up in
		// different parts.
		if (this.fixed) {
			return this.parserMetadata;
		} else {
			return this.crawlerMetadata;
		}
	}
	
	public MetadataPart getMetadataPart(Type type){
		// Switching on a null type throws NullPointerException.
		switch(type){
		case CrawlerFields: return this.crawlerFields;
		case CrawlerImplicit: return this.crawlerImplicitFields;
		case CrawlerMetadata: return this.crawlerMetadata;
		case IndexingMetadata: return this.indexingMetadata;
		case IndexingNonTokenizedMetadata: return this.indexingNoTokenMetadata;
		case ParserMetadata: return this.parserMetadata;
		// Unreachable while every Type constant has a case above.
		default: return null;
		}
	}
	
	/**
	 * The given part is stored as is, with no copy. Passing null leaves that field null, and later
	 * calls that touch every part would then throw NullPointerException.
	 */
	public void replaceMetadataPart(Type type, MetadataPart metadata){
		switch(type){
		case CrawlerFields: this.crawlerFields = metadata; break;
		case CrawlerImplicit: this.crawlerImplicitFields = metadata; break;
		case CrawlerMetadata: this.crawlerMetadata = metadata; break;
		case IndexingMetadata: this.indexingMetadata = metadata; break;
		case IndexingNonTokenizedMetadata: this.indexingNoTokenMetadata = metadata; break;
		case ParserMetadata: this.parserMetadata = metadata; break;
		}		
	}
	
	/**
	 * Routes every add. A typed add after fix() throws IllegalArgumentException unless the type is
	 * ParserMetadata. An untyped add (null type) goes to the crawler fields before fix() and to
	 * the parser metadata after it. This is not the part the untyped set methods use; see
	 * getMetadataPart().
	 */
	private MetadataPart getPart(Type type) {
		if (type != null) {
			// The fixed check runs before the switch, so after fix() a typed add fails before any
			// part is chosen. Only ParserMetadata gets through.
			if (this.fixed && !type.equals(Type.ParserMetadata)){
				throw new IllegalArgumentException("This metadata has already been fixed.");
			}
			switch(type){
			case CrawlerFields : return this.crawlerFields;
			case CrawlerImplicit : return this.crawlerImplicitFields;
			case CrawlerMetadata : return this.crawlerMetadata;
			case IndexingMetadata : return this.indexingMetadata;
			case IndexingNonTokenizedMetadata : return this.indexingNoTokenMetadata;
			case ParserMetadata : return this.parserMetadata;
			}
		}
		// Reached only for a null type, because every enum constant returns from the switch above.
		if (this.fixed) {
			return this.parserMetadata;
		} else {
			return this.crawlerFields;
		}
	}
	
	public boolean isEmpty(){
		// True only when all six parts are empty.
		return this.parserMetadata.isEmpty() && this.crawlerMetadata.isEmpty() && this.indexingMetadata.isEmpty()
		&& this.indexingNoTokenMetadata.isEmpty() && this.crawlerImplicitFields.isEmpty() && this.crawlerFields.isEmpty(); 	
	}

	/**
	 * Gets the set of keys in the metadata.
	 * 
	 * @return Keys
	 */
	public Set<String> keySet() {
		// A HashSet merges keys that appear in several parts, so this set can be smaller than
		// size().
		Set<String> keys = new HashSet<String>();
		keys.addAll(this.crawlerMetadata.keySet());
		keys.addAll(this.indexingMetadata.keySet());
		keys.addAll(this.indexingNoTokenMetadata.keySet());
		keys.addAll(this.crawlerImplicitFields.keySet());
		keys.addAll(this.crawlerFields.keySet());
		keys.addAll(this.parserMetadata.keySet());
		return keys;
	}
	

	/**
	 * 
	 * Sets a boolean metadata. The old value will be replaced.
	 * 
	 * @param key
	 * @param value
	 */
	public void set(String key, boolean value) {
		this.getMetadataPart().set(key, value);
	}

	/**
	 * Sets a boolean field to this metadata. The old value will be replaced.
	 * 
	 * @param key Name of the field
	 * @param value Field value
	 * @param textValue The same value as the {@code value} but in a text form that
	 * can later be used to display the value.
	 */
	public void set(String key, boolean value, String textValue) {
		this.getMetadataPart().set(key, value, textValue);
	}
	
	/**
	 * Sets a date field to this metadata. The old value will be replaced.
	 * 
	 * @param key Name of the field
	 * @param value Field value
	 */
	public void set(String key, Date value) {
		this.getMetadataPart().set(key, value);
	}

	/**
	 * Sets a date field to this metadata. The old value will be replaced.
	 * 
	 * @param key Name of the field
	 * @param value Field value
	 * @param textValue The same value as the {@code value} but in a text form that
	 * can later be used to display the value.
	 */
	public void set(String key, Date value, String textValue) {
		this.getMetadataPart().set(key, value, textValue);
	}

	/**
	 * Sets a double field to this metadata. The old value will be replaced.
	 * 
	 * @param key Name of the field
	 * @param value Field value
	 */
	public void set(String key, double value) {
		this.getMetadataPart().set(key, value);
	}

	/**
	 * Sets a double field to this metadata. The old value will be replaced.
	 * 
	 * @param key Name of the field
	 * @param value Field value
	 * @param textValue The same value as the {@code value} but in a text form that
	 * can later be used to display the value.
	 */
	public void set(String key, double value, String textValue) {
		this.getMetadataPart().set(key, value, textValue);
	}

	/**
	 * Sets a long field to this metadata. The old value will be replaced.
	 * 
	 * @param key Name of the field
	 * @param value Field value
	 */
	public void set(String key, long value) {
		this.getMetadataPart().set(key, value);
	}

	/**
	 * Sets a long field to this metadata. The old value will be replaced.
	 * 
	 * @param key Name of the field
	 * @param value Field value
	 * @param textValue The same value as the {@code value} but in a text form that
	 * can later be used to display the value.
	 */
	public void set(String key, long value, String textValue) {
		this.getMetadataPart().set(key, value, textValue);
	}

	/**
	 * Sets a String field to this metadata. The old value will be replaced.
	 * 
	 * @param key Name of the field
	 * @param value Field value text value
	 */
	public void set(String key, String value) {
		this.getMetadataPart().set(key, value);
	}
	
	/**
	 * Gets the value of a field, looking in the parser metadata first.
	 * 
	 * @param key Name of the field
	 * @return The value, or {@code null} if there is none
	 */
	public String get(String key) {
		// Parts are searched in a fixed order: parser, crawler, indexing, non-tokenized indexing,
		// implicit fields, crawler fields. The first non-null value wins, so a parser value hides
		// a crawler value with the same key.
		String value = this.parserMetadata.get(key);
		if (value == null) {
			value = this.crawlerMetadata.get(key);
		}
		if (value == null) {
			value = this.indexingMetadata.get(key);
		}
		if (value == null) {
			value = this.indexingNoTokenMetadata.get(key);
		}
		if (value == null) {
			value = this.crawlerImplicitFields.get(key);
		}
		if (value == null) {
			value = this.crawlerFields.get(key);
		}
		return value;
	}
	

	/**
	 * Returns the known languages as a list of formatted language names,
	 * or {@code null} if none are set.
	 */
	public List<String> getLanguagesList() {
		String valuesList = this.get("KnownLanguage");
		ArrayList<String> valuesArrayList = new ArrayList<String>();
		// Returns null only when the field is absent. A value made only of blanks and separators
		// gives an empty list.
		if (valuesList == null) return null;
		// For example, "en; ;fr" splits into three pieces; the blank one is dropped, so two
		// formatted languages are returned.
		String[] valuesArray = valuesList.split(";");
		for (int i = 0; i < valuesArray.length; i++) {
			if (valuesArray[i] != null && !valuesArray[i].trim().equals("")) {
				valuesArrayList.add(StringUtils.formatLanguage(valuesArray[i]));
			}
		}
		return valuesArrayList;
	}
	
	/**
	 * Returns the non-blank semicolon-separated values of a field,
	 * or {@code null} if the field is not set.
	 */
	public String[] getList(final String key) {
		String valuesList = this.get(key);
		ArrayList<String> valuesArrayList = new ArrayList<String>();
		if (valuesList == null) return null;
		// For example, "a;;b; " gives ["a", "b"]. Empty and whitespace-only pieces are skipped,
		// but kept pieces are not trimmed.
		String[] valuesArray = valuesList.split(";");
		for (int i = 0; i < valuesArray.length; i++) {
			if (valuesArray[i] != null && !valuesArray[i].trim().equals("")) {
				valuesArrayList.add(valuesArray[i]);
			}
		}
		// Returns null when the field is absent and an empty array when it holds only blanks, so
		// callers must handle both.
		return valuesArrayList.toArray(new String[0]);
	}
	
	/**
	 * @return The number of fields stored in this container.
	 */
	public int size(){
		// Counts the fields of each part separately. A key stored in two parts counts twice here
		// but appears once in keySet().
		return this.parserMetadata.size() + this.crawlerMetadata.size() + this.indexingMetadata.size()
		+ this.indexingNoTokenMetadata.size() +
		this.crawlerImplicitFields.size() + this.crawlerFields.size();
	}
	
	public String toString(){				
		StringBuffer sb = new StringBuffer(128);
			
		// The indexing parts are appended right after the crawler metadata with no label or line
		// break between them.
		sb.append("CrawlerMetadata : ").append(this.crawlerMetadata.toString())
		.append(this.indexingMetadata.toString())
		.append(this.indexingNoTokenMetadata.toString()).append(NL)
		.append("CrawlerImplicitFields : ").append(this.crawlerImplicitFields).append(NL)
		.append("CrawlerFields : ").append(this.crawlerFields).append(NL)
		.append("ParserMetadata : ").append(this.parserMetadata);
		
		return sb.toString();
	}
	
	/**
	 * Each part is written under its own attribute name inside one metadata element. Keep these
	 * names in step with createMetadata.
	 */
	public void writeTo(XMLTagger tagger) {
		tagger.startElement(ELEM_METADATA);
		this.crawlerMetadata.writeTo(tagger, Metadata.ATTR_CRAWLER_METADATA);
		this.indexingMetadata.writeTo(tagger, Metadata.ATTR_INDEXING_METADATA);
		this.indexingNoTokenMetadata.writeTo(tagger, Metadata.ATTR_INDEXING_NOTOKENS_METADATA);
		this.crawlerImplicitFields.writeTo(tagger, Metadata.ATTR_IMPLICIT_FIELDS);
		this.crawlerFields.writeTo(tagger, Metadata.ATTR_CRAWLER_FIELDS);
		this.parserMetadata.writeTo(tagger, Metadata.ATTR_PARSER_METADATA);
		tagger.endElement(ELEM_METADATA);
	}

	/**
	 * Sums the sizes reported by each part. The total is an int, as are the part sizes.
	 */
	public int getMemorySize() {
		int size = crawlerFields.gettMemorySize();
		size += crawlerImplicitFields.gettMemorySize(); 
		size += crawlerMetadata.gettMemorySize();
		size += parserMetadata.gettMemorySize();
		size += indexingMetadata.gettMemorySize();
		size += indexingNoTokenMetadata.gettMemorySize();
		return size;
	}
}
