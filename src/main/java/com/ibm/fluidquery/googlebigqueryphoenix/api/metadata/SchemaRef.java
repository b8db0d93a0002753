/*
 * Captures the name attribute of the element under the reader and advances to the first following
 * end tag, which is its own when it has no child elements.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class SchemaRef extends FieldKey {
	static String footprint = "$Revision$";

	void parse(XMLStreamReader reader) throws XMLStreamException {
		this.name = reader.getAttributeValue(null, "name");
		int eventType = reader.next();
		while (eventType != XMLStreamReader.END_ELEMENT) {
			eventType = reader.next();
		}
	}
}
