/*
 * Holds a named, ordered list of Option entries, read from and written to an OptionSet element
 * with one Option child per entry. Lookups go by index, value or label and return null when
 * nothing matches.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import java.util.ArrayList;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class OptionSet extends FieldKey {

	protected ArrayList<Option> options;

	public OptionSet() {
		options = new ArrayList<Option>();
	}

	protected void readXml(XMLStreamReader xmlReader) throws XMLStreamException {
		name = xmlReader.getAttributeValue(null, "name");

		int eventType = xmlReader.next();
		// Loops until the OptionSet's own end tag: each Option.readXml stops on its child's end
		// tag, and the next() call below moves past it, so that tag doesn't end this loop.
		while (eventType != XMLStreamConstants.END_ELEMENT) {
			if (eventType == XMLStreamConstants.START_ELEMENT) {
				// Any child element other than Option throws XMLStreamException.
				xmlReader.require(XMLStreamConstants.START_ELEMENT, null, "Option");
				Option opt = new Option();
				opt.readXml(xmlReader);
				options.add(opt);
			}
			eventType = xmlReader.next();
		}
	}

	void writeXml(
			/* not null */
			XMLStreamWriter out)
			throws XMLStreamException {
		out.writeStartElement("OptionSet");
		out.writeAttribute("name", name);
		int size = options.size();
		for (int i = 0; i < size; i++) {
			Option opt = options.get(i);
			opt.writeXml(out);
		}
		out.writeEndElement();
	}

	public int getOptionCount() {
		return options.size();
	}

	public Option getOptionAt(int idx) {
		Option ret = null;
		int nCount = getOptionCount();
		if (nCount > 0) {
			// Out-of-range indices, including negative ones, give null instead of throwing.
			if (idx >= 0 && idx < nCount)
				ret = options.get(idx);
		}
		return ret;
	}

	public Option findByValue(String val) {
		boolean bFound = false;
		Option ret = null;

		int nCount = getOptionCount();
		// Linear scan that stops at the first match, so with duplicate values the earliest option
		// wins; ret is reset to null when nothing matches.
		for (int idx = 0; !bFound && idx < nCount; idx++) {
			ret = getOptionAt(idx);
			String testVal = ret.getValue();
			if (testVal.equals(val)) {
				bFound = true;
			}
		}
		if (!bFound)
			ret = null;
		return ret;
	}

	public Option findByLabel(String lbl) {
		boolean bFound = false;
		Option ret = null;

		int nCount = getOptionCount();
		// Same first-match scan as findByValue, compared on labels.
		for (int idx = 0; !bFound && idx < nCount; idx++) {
			ret = getOptionAt(idx);
			String testVal = ret.getLabel();
			if (testVal.equals(lbl)) {
				bFound = true;
			}
		}

		if (!bFound)
			ret = null;
		return ret;
	}

	public void addOption(/* not null */Option opt) {
		// No duplicate check: an option whose value already exists is appended, and findByValue
		// still returns the earlier one.
		options.add(opt);
	}

}
