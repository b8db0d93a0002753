package com.ibm.es.nuvo.ilel.markup.index;

import com.ibm.es.nuvo.ilel.markup.util.Vint8;

import java.io.IOException;

/**
 * An attribute writer for writing XML attributes to the index.
 *
 */
public class MarkupAttributeWriter extends MarkupTagWriter {

	private static final String copyright = "Examplesoft Confidential OCO Source Materials \u00a9 Copyright Examplesoft Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Examplesoft Corp.";
	
	/**
	 * Constructs an attribute writer
	 * @param name the token name
	 * @param start the start position
	 * @param id the ID
	 * @param end the end position
	 */
	public MarkupAttributeWriter(String name, int start, int id, int end) {
		super(name, start, id);
		this.end = end;
	}

	/**
	 * Returns the payload for attributes, which is ID and length.
	 * @return the payload
	 */
	@Override
	public byte[] getPayload() throws IOException {
		
		// Unlike elements, attributes get their end in the constructor, so no unset check is done
		// before the length is computed.
		byte[] buffer = new byte[10];
		int offset = 0;
		offset += Vint8.encode(id, buffer, offset);
		// The payload has only ID and length, so a reader finds no depth and reports -1.
		offset += Vint8.encode(end - start, buffer, offset);
		byte[] ret = new byte[offset];
		System.arraycopy(buffer, 0, ret, 0, offset);
		return ret;
	}

	/**
	 * Return a string with the writer contents.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(30);
		sb.append("MarkupAttributeWriter ").append(name).append('(').append(id).append(")[")
			.append(start).append(',').append(end).append(']');
		return sb.toString();
	}
	
}
