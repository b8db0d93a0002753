/*
 * Wraps a StAX XMLStreamWriter to produce indented XML: writeStartElement, writeEmptyElement and
 * writeEndElement write a newline plus one tab per nesting level before the tag, tracked in depth.
 * Callers must call start before any write, pair each start element with one of the end methods so
 * depth returns to zero, and call finish last to end, flush and close the document.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import com.ibm.fluidquery.googlebigqueryphoenix.api.io.BaseAdapter;

import java.io.OutputStream;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * XML document writer class. Supports formatted output to an 
 * XMLStreamWriter by providing helper methods to write XML text. 
 * It also manages the indentation level based upon element nesting.
 * The default XMLStreamWriter doesn't write line breaks, so some 
 * need to be provided.
 */
public abstract class XmlWriter {
	static String footprint = "$Revision$";

	/**
	 * Entry n is a newline followed by n tabs; depth must stay between 0 and 7 or the lookup
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private static final String[] INDENTS = {
			"\n",
			"\n\t",
			"\n\t\t",
			"\n\t\t\t",
			"\n\t\t\t\t",
			"\n\t\t\t\t\t",
			"\n\t\t\t\t\t\t",
			"\n\t\t\t\t\t\t\t" };

	protected XMLStreamWriter writer;
	private int depth;

	public XmlWriter() {
	}

	public void start(OutputStream dst) throws XMLStreamException {
		// The writer comes from the BaseAdapter factory and encodes its output as UTF-8.
		this.writer = BaseAdapter.createXmlOutputFactory().createXMLStreamWriter(dst, "UTF-8");
		this.writer.writeStartDocument();
	}

	public void setDefaultNamespace(String ns) throws XMLStreamException {
		this.writer.setDefaultNamespace(ns);
	}

	public void writeNamespace(String prefix, String uri) throws XMLStreamException {
		this.writer.writeNamespace(prefix, uri);
	}

	public void writeStartElement(String name) throws XMLStreamException {
		this.writer.writeCharacters(INDENTS[this.depth]);
		this.writer.writeStartElement(name);
		this.depth++;
	}

	/**
	 * Closes the current element without indent and newline.
	 * @throws XMLStreamException 
	 */
	public void writeEndElementRaw() throws XMLStreamException {
		// Used when content should stay on the closing tag's line; depth is still decremented so
		// later indents stay right.
		this.depth--;
		this.writer.writeEndElement();
	}

	public void writeEndElement() throws XMLStreamException {
		// Depth drops before the indent so the closing tag lines up with its start tag: a start
		// written at depth 1 gets one tab, and so does its end.
		this.depth--;
		this.writer.writeCharacters(INDENTS[this.depth]);
		this.writer.writeEndElement();
	}

	public void writeEndElementWithoutIndent() throws XMLStreamException {
		this.depth--;
		this.writer.writeEndElement();
	}

	public void writeEmptyElement(String name) throws XMLStreamException {
		// Empty elements add no nesting, so depth is left unchanged.
		this.writer.writeCharacters(INDENTS[this.depth]);
		this.writer.writeEmptyElement(name);
	}

	public void writeAttribute(String name, String value) throws XMLStreamException {
		this.writer.writeAttribute(name, value);
	}

	public void writeAttribute(String prefix, String namespace, String localName, String value) throws XMLStreamException {
		this.writer.writeAttribute(prefix, namespace, localName, value);
	}

	public void writeNamespacedBooleanAttribute(String prefix, String namespace, String localName, boolean value) throws XMLStreamException {
		String strval = value ? "true" : "false";
		this.writer.writeAttribute(prefix, namespace, localName, strval);
	}

	public void writeNamespacedIntAttribute(String prefix, String namespace, String localName, int value) throws XMLStreamException {
		this.writer.writeAttribute(prefix, namespace, localName, Integer.toString(value));
	}

	public void writeIntAttribute(String name, int value) throws XMLStreamException {
		this.writer.writeAttribute(name, Integer.toString(value));
	}

	public void writeBooleanAttribute(String name, boolean value) throws XMLStreamException {
		String strval = value ? "true" : "false";
		this.writer.writeAttribute(name, strval);
	}

	public void writeCharacters(String chars) throws XMLStreamException {
		this.writer.writeCharacters(chars);
	}

	/**
	 * Under the StAX contract closing the stream writer does not close the underlying
	 * OutputStream, so the caller still owns dst.
	 */
	public void finish() throws XMLStreamException {
		this.writer.writeEndDocument();
		this.writer.flush();
		this.writer.close();
	}
}
