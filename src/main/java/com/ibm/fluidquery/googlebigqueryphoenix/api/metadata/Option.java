/*
 * Holds one choice of an option set: a stored value, a display label and whether it is selected by
 * default, read from and written to an empty Option element. writeXml omits a label equal to the
 * value and writes the default flag only when it is true; readXml fills a missing label from the
 * value, so the two round-trip. Both read methods leave the reader on the next END_ELEMENT.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class Option extends FieldKey {

	@SuppressWarnings("unused")
	private static String footprint = "$Revision$";

	private String value;
	private String label;
	private boolean defaultSelected;

	/**
	 * Copies value, label and the default flag only; the inherited name stays as it is.
	 */
	public void copyFrom(/* not null */Option from) {
		value = from.getValue();
		label = from.getLabel();
		defaultSelected = from.isDefaultSelected();
	}

	/**
	 * Unlike readXml, a missing label stays null here and is not replaced by the value.
	 */
	protected void readOptionAttributes(XMLStreamReader xmlReader) throws XMLStreamException {
		value = xmlReader.getAttributeValue(null, "value");
		label = xmlReader.getAttributeValue(null, "label");
		final String s_defaultvalue = xmlReader.getAttributeValue(null, "defaultValue");
		defaultSelected = false;
		if (s_defaultvalue != null)
			defaultSelected = Boolean.parseBoolean(s_defaultvalue);

		int eventType = xmlReader.getEventType();
		while (eventType != XMLStreamConstants.END_ELEMENT) {
			eventType = xmlReader.next();
		}
	}

	protected void readXml(XMLStreamReader xmlReader) throws XMLStreamException {
		value = xmlReader.getAttributeValue(null, "value");
		label = xmlReader.getAttributeValue(null, "label");
		if (label == null) {
			label = value;
		}
		// A missing or unparsable-as-true attribute leaves the option not selected by default.
		defaultSelected = readBooleanAttribute(xmlReader, null, "defaultValue", false);

		int eventType = xmlReader.getEventType();
		while (eventType != XMLStreamConstants.END_ELEMENT) {
			eventType = xmlReader.next();
		}
	}

	void writeXml(
			/* not null */XMLStreamWriter out)
			throws XMLStreamException {
		out.writeEmptyElement("Option");
		out.writeAttribute("value", value);
		// value must be non-null because equals is called on it; the label is skipped when it only
		// repeats the value.
		if (label != null && !value.equals(label))
			out.writeAttribute("label", label);
		if (defaultSelected)
			out.writeAttribute("defaultValue", "true");
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public boolean isDefaultSelected() {
		return defaultSelected;
	}

	public void setDefaultSelected(boolean defaultSelected) {
		this.defaultSelected = defaultSelected;
	}

}
