package com.ibm.es.nuvo.ilel.markup.index;

import java.io.IOException;

/**
 * A generic tag writer that provides the payload of a tag for the index.
 * 
 */
public abstract class MarkupTagWriter {

	String name;
	int start;
	/**
	 * -1 means the end position is not yet set; payload methods check for it.
	 */
	int end = -1;
	int id;
	
	static final String ILLEGAL_END_MESSAGE = "Illegal value for token end positoin";
	
	private static final String copyright = "Examplesoft Confidential OCO Source Materials \u00a9 Copyright Examplesoft Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Examplesoft Corp.";
	
	/**
	 * Constructs a markup tag.
	 * 
	 * @param name
	 *            the name of the XML tag
	 * @param start
	 *            the start position in the index
	 * @param id
	 *            the ID in the index
	 */
	public MarkupTagWriter(String name, int start, int id) {
		this.name = name;
		this.start = start;
		this.id = id;
	}

	/**
	 * Returns the name of the XML tag or attribute.
	 * @return the name of the tag or attribute
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Returns the start position of the tag.
	 * @return the start position
	 */
	int getStart() {
		return start;
	}

	/**
	 * Sets the end position of the tag.
	 * @param end the end position
	 */
	public void setEnd(int end) throws MarkupIndexException {
		// The field is assigned before the check, so it keeps the bad value even when the
		// exception is thrown.
		this.end = end;
		if (this.end < start)
			throw new MarkupIndexException(ILLEGAL_END_MESSAGE);
	}

	/**
	 * Returns the payload for this element. This is specific to the type.
	 * @return the payload
	 */
	public abstract byte[] getPayload() throws IOException;
	
	/**
	 * Renames this tag to the wildcard name.
	 */
	public void toWildcard() {
		// This changes the tag in place, unlike the element's wildcard copy.
		name = "*";
	}

}
