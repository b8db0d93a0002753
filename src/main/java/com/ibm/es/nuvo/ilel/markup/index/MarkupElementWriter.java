package com.ibm.es.nuvo.ilel.markup.index;

import com.ibm.es.nuvo.ilel.markup.util.Vint8;

import java.io.IOException;

/**
 * An element writer that also stores ID-mapping information.
 *
 */
public class MarkupElementWriter extends MarkupTagWriter {

	private int idLast = -1;
	private int depth;
	
	protected static final String ILLEGAL_ID_LAST_MESSAGE = "Illegal value for last descendat ID";
	
	private static final String copyright = "Examplesoft Confidential OCO Source Materials \u00a9 Copyright Examplesoft Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Examplesoft Corp.";
	
	/**
	 * Constructs a element writer for XML tags.
	 * @param name the name of the XML tag
	 * @param start the start position in the index
	 * @param id the ID in the index
	 * @param depth the depth of the XML tag
	 */
	public MarkupElementWriter(String name, int start, int id, int depth) throws MarkupIndexException {
		
		super(name, start, id);
		this.depth = depth;
	}
	
	/**
	 * Returns the payload for elements, which is ID, length, depth and, if positive, idLast-id-1.
	 * @return the payload
	 */
	@Override
	public byte[] getPayload() throws IOException {

		// Both the end position and idLast must be set before the payload can be built.
		if (end == -1)
			throw new IOException(ILLEGAL_END_MESSAGE + " - payload unavailable");
		if (idLast == -1)
			throw new IOException(ILLEGAL_ID_LAST_MESSAGE + " - payload unavailable");
	
		// Twenty bytes hold up to four encoded values; the result is trimmed to the bytes actually
		// written.
		byte[] buffer = new byte[20];
		int offset = 0;
		offset += Vint8.encode(id, buffer, offset);
		offset += Vint8.encode(end - start, buffer, offset);
		offset += Vint8.encode(depth, buffer, offset);
		// For example id 5 and idLast 9 give 3; a node with at most one descendant gives 0 or
		// less, and nothing is written.
		int idLength = idLast - id - 1;
		// Leaving this value out lets the reader report 0, since it reads it only when bytes
		// remain.
		if (idLength > 0)
			offset += Vint8.encode(idLength, buffer, offset);

		byte[] ret = new byte[offset];
		System.arraycopy(buffer, 0, ret, 0, offset);
		return ret;
	}

	/**
	 * Sets the last ID in the subtree for this ID.
	 * 
	 * @param idLast the last descendant ID of this node, not smaller than its own ID
	 */
	public void setIdLast(int idLast) throws MarkupIndexException {
		this.idLast = idLast;
		// The field is assigned before the check, so it keeps the bad value even when the
		// exception is thrown.
		if (this.idLast < id)
			throw new MarkupIndexException(ILLEGAL_ID_LAST_MESSAGE);
	}
	
	/**
	 * Returns a copy of this element with the wildcard name.
	 * @return a wildcard copy
	 */
	public MarkupElementWriter wildcardCopy() throws MarkupIndexException {
		// The copy has the same ID, positions, depth and idLast, so it differs from this element
		// only in its name.
		MarkupElementWriter copy = new MarkupElementWriter("*", start, id, depth);
		copy.setEnd(end);
		copy.setIdLast(idLast);
		return copy;
	}
	
	/**
	 * Return a string with the writer contents.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(30);
		sb.append("MarkupElementWriter ").append(name).append('(').append(id).append(',').append(idLast).append(")[")
			.append(start).append(',').append(end).append(']').append(depth);
		return sb.toString();
	}

}
