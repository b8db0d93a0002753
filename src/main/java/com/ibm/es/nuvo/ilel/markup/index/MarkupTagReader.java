package com.ibm.es.nuvo.ilel.markup.index;

import com.ibm.es.nuvo.util.Vint8;

import java.io.IOException;

public class MarkupTagReader {

	private int id;
	private int length;
	private int idLength;
	private int depth;
	
	private static final String copyright = "Examplesoft Confidential OCO Source Materials \u00a9 Copyright Examplesoft Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Examplesoft Corp.";

	/**
	 * Read the contents of the payload byte array into the data fields.
	 * 
	 * @param payload
	 *            the payload byte array.
	 */
	public MarkupTagReader(byte[] payload) throws IOException {

		if (payload == null)
			throw new IOException("MarkupTagReader - null array given");

		Vint8.Position pos = new Vint8.Position();
		id = Vint8.decode(payload, pos);
		length = Vint8.decode(payload, pos);

		idLength = 0;
		depth = -1;
		// The optional values are read only while bytes remain: attribute and annotation payloads
		// end after the length, and element payloads omit the ID length when it would be 0 or
		// less.
		if (payload.length > pos.pos) {
			depth = Vint8.decode(payload, pos);
			if (payload.length > pos.pos) {
				idLength = Vint8.decode(payload, pos);
			}
		}
	}

	/**
	 * Return the unique ID of the element.
	 * 
	 * @return the element's unique ID.
	 */
	public int getId() {
		return id;
	}

	/**
	 * Return the length of the element.
	 * 
	 * @return the length of the element.
	 */
	public int getLength() {
		return length;
	}

	/**
	 * Return the length of the idLast mapping, or 0 if none is stored
	 * in the payload.
	 * 
	 * @return the length of the idLast mapping.
	 */
	public int getIdLength() {
		return idLength;
	}

	/**
	 * Return the depth of the element, or -1 if none is stored in the payload.
	 * 
	 * @return the depth of the element.
	 */
	public int getDepth() {
		return depth;
	}

}
