package com.ibm.es.nuvo.ilel.markup.index;

import com.ibm.es.nuvo.ilel.markup.util.Vint8;

import java.io.IOException;

/**
 * An element writer that also keeps character offsets and is sorted according to character end offset,
 * start offset and ID.
 *
 */
public class MarkupAnnotationWriter extends MarkupTagWriter implements Comparable<MarkupAnnotationWriter> {

	private int startCharOffset;
	private int endCharOffset;

	private static final String copyright = "Examplesoft Confidential OCO Source Materials \u00a9 Copyright Examplesoft Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Examplesoft Corp.";

	/**
	 * Constructs a element writer for annotations.
	 * 
	 * @param name
	 *            the name of the tag
	 * @param start
	 *            the start position in the index
	 * @param id
	 *            the ID in the index
	 * @param charOffsetStart
	 *            the character start offset of the tag
	 * @param charOffsetEnd
	 *            the character end offset of the tag
	 */
	public MarkupAnnotationWriter(String name, int start, int id, int charOffsetStart,
			int charOffsetEnd) {

		super(name, start, id);
		this.startCharOffset = charOffsetStart;
		this.endCharOffset = charOffsetEnd;
	}

	/**
	 * Returns the payload for annotations, which is ID and length.
	 * 
	 * @return the payload
	 */
	@Override
	public byte[] getPayload() throws IOException {

		// The end position must have been set through setEnd before the payload can be built; -1
		// marks it as unset.
		if (end == -1)
			throw new IOException("Illegal value for token end positoin - payload unavailable");

		// Ten bytes hold two encoded values; the result is trimmed to the bytes actually written.
		byte[] buffer = new byte[10];
		int offset = 0;
		offset += Vint8.encode(id, buffer, offset);
		// The second value is the length in positions, for example start 4 and end 9 give 5.
		offset += Vint8.encode(end - start, buffer, offset);
		byte[] ret = new byte[offset];
		System.arraycopy(buffer, 0, ret, 0, offset);
		return ret;
	}

	public int getStartCharOffset() {
		return startCharOffset;
	}

	public int getEndCharOffset() {
		return endCharOffset;
	}

	/**
	 * Compare two MarkupAnnotationWriter objects by character end offset. If ends
	 * are equal, compare by character start offset and if those are equal, compare by id.
	 * @param instance the object to compare to
	 * @return standard compare returns
	 */
	@Override
	public int compareTo(MarkupAnnotationWriter instance) {
		
		// Differences are used as compare results, so offsets and IDs far apart enough to overflow
		// an int would order wrongly.
		if (endCharOffset != instance.endCharOffset)
			return endCharOffset - instance.endCharOffset;
		else if (startCharOffset != instance.startCharOffset)
			return startCharOffset - instance.startCharOffset;
		else
			return id - instance.id;
	}

	/**
	 * Return a string with the writer contents.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(30);
		sb.append("MarkupAnnotationWriter ").append(name).append('(').append(id).append(")[")
			.append(start).append(',').append(end).append("]").append("{")
			.append(startCharOffset).append(',').append(endCharOffset).append("}");
		return sb.toString();
	}

}
