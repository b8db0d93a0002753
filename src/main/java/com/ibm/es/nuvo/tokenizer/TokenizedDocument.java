/*
 * Loads per-field TokenVectors from a Lucene Document's "_tokens" field into a map keyed by field
 * name, and exposes them for lookup, printing and closing. readDocument builds the object and then
 * calls loadTokenVectors, which reads from one stream entries that are each a field name followed
 * by that field's serialized vector. The map keeps insertion order, so getFieldNames and toString
 * list fields in the order they were loaded. Java serialization uses its own layout: the Document,
 * an entry count, then a UTF key and a vector per entry.
 */
package com.ibm.es.nuvo.tokenizer;

import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.util.Vint8;
import com.ibm.es.nuvo.util.stream.DocumentFieldInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.document.Document;

/**
 * This class is responsible for dealing with the loading/saving of TokenVectors
 * to TokenizedDocuments objects.
 *
 */
public class TokenizedDocument implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String copyright = "Example Corp Confidential OCO Source Materials © Copyright Example Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	
	private Map<String, TokenVector> fieldMap;
	protected Document doc;
	
	protected TokenizedDocument(Document doc) {
		// A LinkedHashMap keeps field names in load order rather than hash order.
		this( doc, new LinkedHashMap<String, TokenVector>() );
	}
	
	protected TokenizedDocument(Document doc, Map<String, TokenVector> fieldMap) {
		this.doc = doc;
		this.fieldMap = fieldMap;
	}
	
	public TokenVector getField( String field ) {
		return fieldMap.get(field);
	}
	
	/**
	 * The key set is backed by the map, so removing a name through it also removes that field's
	 * vector.
	 */
	public Set<String> getFieldNames() {
		return fieldMap.keySet();
	}
	
	public Document getDocument() {
		return doc;
	}
	
	/**
	 * Returns the live map, not a copy, so subclasses can add or remove vectors directly.
	 */
	protected Map<String, TokenVector> getFieldMap() {
		return fieldMap;
	}
	
	
	/**
	 * Uses required = true, so a document without a "_tokens" field raises TokenizerException
	 * instead of giving an empty result.
	 */
	public static final TokenizedDocument readDocument( Document doc ) throws IOException, TokenizerException {
		return readDocument(doc, true);
	}


	public static final TokenizedDocument readDocument( Document doc, boolean required ) throws IOException, TokenizerException {
		// A null document is rejected here, before loadTokenVectors would dereference it.
		if( doc == null ) {
			throw new IllegalArgumentException();
		}
		TokenizedDocument tokenizedDocument = new TokenizedDocument(doc);
		tokenizedDocument.loadTokenVectors(required);
		return tokenizedDocument;
	}
	
	
	/**
	 * Performs the actual task of parsing the token field.
	 * @param required True if the token field is expected to be available
	 * @throws TokenizerException
	 */
	protected void loadTokenVectors( boolean required ) throws IOException, TokenizerException {
		// With no "_tokens" field and required false, the method returns and leaves the map empty.
		if( doc.getFieldable("_tokens") == null ) {
			if( required ) {
				throw new TokenizerException(new Message("P5003I.NO_TOKENS_FIELD"));
			}
			else {
				return;
			}
		}
		InputStream in = new DocumentFieldInputStream(doc, "_tokens");
		StringBuffer buffer = new StringBuffer();
		int fieldLength = Vint8.decode(in);
		// A decoded length of zero ends the list of entries, and so does a negative one.
		while( fieldLength > 0) {
			// The buffer is reused for every entry, so it must be emptied before each name is
			// read.
			buffer.setLength(0);
			for( int i = 0; i < fieldLength; i++ ) {
				int hi = in.read();
				int lo = in.read();
				// Each name character is stored as two bytes, high byte first; for example, hi
				// 0x00 and lo 0x41 give 'A'.
				buffer.append((char)(hi<<8|(lo&0xFF)));
			}
			TokenVector tokenVector = new TokenVector();
			// The vector's bytes follow its name in the same stream, so deserialize must consume
			// exactly one vector before the next name length is decoded.
			tokenVector.deserialize(in);
			
			String fieldName = buffer.toString();
			// A repeated field name replaces the earlier vector but keeps its first position in
			// the order.
			fieldMap.put(fieldName, tokenVector);
			
			// Start over
			fieldLength = Vint8.decode(in);
		}
		in.close();
	}


	/**
	 * Closes all token vectors of this document.
	 */
	public void close() {
		// Null values are skipped, since a map passed to the two-argument constructor may hold
		// them.
		Iterator<TokenVector> it = fieldMap.values().iterator();
		while( it.hasNext() ) {
			TokenVector curTokenVector = it.next();
			if( curTokenVector != null )
				curTokenVector.close();
		}
	}
	
	/**
	 * Returns a string representation of the document/field names
	 * @return The string
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		Iterator names = fieldMap.keySet().iterator();
		while( names.hasNext() ) {
			String name = (String)names.next();
			TokenVector tokens = getField(name);
			// Each field becomes one line, two spaces then "<name> " then the vector's text, or
			// "null".
			sb.append("  <").append(name).append("> ").append(tokens == null ? "null" : tokens.toString()).append("\n");
		}
		return sb.toString();
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(doc);
		// readObject reads in exactly this order: Document, count, then a key and a vector for
		// each entry.
		out.writeInt(fieldMap.size());
		for( Map.Entry<String, TokenVector> entry : fieldMap.entrySet() ) {
			out.writeUTF(entry.getKey());
			entry.getValue().serialize(out);
		}
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		doc = (Document) in.readObject();
		int len = in.readInt();
		// The map is always rebuilt as a LinkedHashMap, whatever map type was in use before
		// serialization.
		fieldMap = new LinkedHashMap<String, TokenVector>();
		for( int i = 0; i < len; i++ ) {
			String key = in.readUTF();
			TokenVector tv = new TokenVector();
			tv.deserialize(in);
			fieldMap.put(key, tv);
		}
	}
	
	
	public void nullifyFieldsMap() {
		// Assigns a new empty map instead of clearing the old one, so a map obtained earlier from
		// getFieldMap keeps its entries.
		fieldMap = new LinkedHashMap<String, TokenVector>();
	}
}
