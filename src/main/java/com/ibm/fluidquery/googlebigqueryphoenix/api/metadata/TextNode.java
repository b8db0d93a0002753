package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Named text read from the element text of an XML element.
 */
public class TextNode extends FieldKey
{
	static String footprint="$Revision$";
    private String text;
	
	void readXml(XMLStreamReader reader) throws XMLStreamException
	{
		name = reader.getAttributeValue(null, "name");
		// getElementText moves the reader to the element's end tag, so the name attribute has to
		// be read first.
		text = reader.getElementText();
	}
	
	public String getText()
	{
		return text;
	}
}
