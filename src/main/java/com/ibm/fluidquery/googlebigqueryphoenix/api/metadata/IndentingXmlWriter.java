/*
 * Decorates another XMLStreamWriter so its output is pretty-printed: each call is forwarded to the
 * delegate, and start and empty element calls first emit a newline plus one tab per open element.
 * The depth counter rises after each start element and falls before each end element, so a closing
 * tag lines up with its opening tag. Text written through writeCharacters sets a flag that keeps
 * the next end tag on the same line, so start a, start b, text x, end, end gives
 * "\n<a>\n\t<b>x</b>\n</a>".
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import java.util.ArrayList;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class IndentingXmlWriter implements XMLStreamWriter {
    /**
     * Shared by all instances: entry l is a newline followed by l tabs, so indent(l) hands back a
     * ready string instead of building one per element.
     */
    private static ArrayList<String> indents = new ArrayList<String>(10);
    static {
        // Seeds entries 0 to 14: the builder starts as a lone newline and gains one tab after each
        // add, giving "\n", "\n\t" and so on up to fourteen tabs.
        StringBuilder sb = new StringBuilder(10).append('\n');
        for (int i = 0; i < 15; i++) {
            indents.add(sb.toString());
            sb.append('\t');
        }
    }

    /**
     * Returns the newline-plus-tabs string for nesting level l, growing the shared list first when
     * l is beyond it; a negative level, as after more end calls than start calls, reaches
     * indents.get with a negative index and throws IndexOutOfBoundsException.
     */
    private static String indent(int l) {
        if(l >= indents.size()) {
            // Extends from the last entry; e.g. with 15 entries and l = 16 it copies the
            // fourteen-tab string and appends entries 15 and 16, one more tab each.
            StringBuilder sb = new StringBuilder(indents.get(indents.size() - 1));
            while(indents.size() <= l) {
                sb.append('\t');
                indents.add(sb.toString());
            }
        }
        // Checks that entry l has exactly l tabs after its newline; runs only when assertions are
        // enabled.
        assert indents.get(l).length()-1 == l;
        return indents.get(l);
    }

    /**
     * Elements opened through this wrapper and not yet closed; starts at 0, so the root element is
     * preceded by a bare newline.
     */
    private int depth;
    private final XMLStreamWriter delegate;
    /**
     * True once text has gone out through writeCharacters since the last end tag; cleared only in
     * writeEndElement, so text anywhere since then, even before a child element, suppresses the
     * next end tag's indent.
     */
    private boolean wroteText;

    public IndentingXmlWriter(XMLStreamWriter delegate) {

        this.delegate = delegate;
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamWriter#close()
     */
    @Override
    public void close() throws XMLStreamException {
        delegate.close();
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamWriter#flush()
     */
    @Override
    public void flush() throws XMLStreamException {
        delegate.flush();
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamWriter#getNamespaceContext()
     */
    @Override
    public NamespaceContext getNamespaceContext() {
        return delegate.getNamespaceContext();
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamWriter#getPrefix(java.lang.String)
     */
    @Override
    public String getPrefix(String uri) throws XMLStreamException {
        return delegate.getPrefix(uri);
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamWriter#getProperty(java.lang.String)
     */
    @Override
    public Object getProperty(String name) throws IllegalArgumentException {
        return delegate.getProperty(name);
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamWriter#setDefaultNamespace(java.lang.String)
     */
    @Override
    public void setDefaultNamespace(String uri) throws XMLStreamException {
        delegate.setDefaultNamespace(uri);
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamWriter#setNamespaceContext(javax.xml.namespace.NamespaceContext)
     */
    @Override
    public void setNamespaceContext(NamespaceContext context) throws XMLStreamException {
        delegate.setNamespaceContext(context);
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamWriter#setPrefix(java.lang.String, java.lang.String)
     */
    @Override
    public void setPrefix(String prefix, String uri) throws XMLStreamException {
        delegate.setPrefix(prefix, uri);
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamWriter#writeAttribute(java.lang.String, java.lang.String)
     */
    @Override
    public void writeAttribute(String localName, String value) throws XMLStreamException {
        // Attributes, like namespaces and the other plain forwards, get no whitespace: characters
        // written here would end the open start tag before the attribute.
        delegate.writeAttribute(localName, value);
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamWriter#writeAttribute(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void writeAttribute(String namespaceURI, String localName, String value) throws XMLStreamException {
        delegate.writeAttribute(namespaceURI, localName, value);
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamWriter#writeAttribute(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void writeAttribute(String prefix, String namespaceURI, String localName, String value)
        throws XMLStreamException
    {
        delegate.writeAttribute(prefix, namespaceURI, localName, value);
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamWriter#writeCData(java.lang.String)
     */
    @Override
    public void writeCData(String data) throws XMLStreamException {
        // CDATA, like comments and entity references, leaves wroteText alone, so an end tag right
        // after it still goes on its own indented line.
        delegate.writeCData(data);
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamWriter#writeCharacters(java.lang.String)
     */
    @Override
    public void writeCharacters(String text) throws XMLStreamException {
        // Marks that the element now holds text, so its end tag is not pushed onto a new line,
        // which would add whitespace to that text.
        wroteText = true;
        delegate.writeCharacters(text);
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamWriter#writeCharacters(char[], int, int)
     */
    @Override
    public void writeCharacters(char[] text, int start, int len) throws XMLStreamException {
        wroteText = true;
        delegate.writeCharacters(text, start, len);
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamWriter#writeComment(java.lang.String)
     */
    @Override
    public void writeComment(String data) throws XMLStreamException {
        delegate.writeComment(data);
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamWriter#writeDTD(java.lang.String)
     */
    @Override
    public void writeDTD(String dtd) throws XMLStreamException {
        delegate.writeDTD(dtd);
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamWriter#writeDefaultNamespace(java.lang.String)
     */
    @Override
    public void writeDefaultNamespace(String namespaceURI) throws XMLStreamException {
        delegate.writeDefaultNamespace(namespaceURI);
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamWriter#writeEmptyElement(java.lang.String)
     */
    @Override
    public void writeEmptyElement(String localName) throws XMLStreamException {
        // An empty element is indented like a start tag but leaves depth unchanged, since no end
        // call follows it.
        delegate.writeCharacters(indent(depth));
        delegate.writeEmptyElement(localName);
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamWriter#writeEmptyElement(java.lang.String, java.lang.String)
     */
    @Override
    public void writeEmptyElement(String namespaceURI, String localName) throws XMLStreamException {
        delegate.writeCharacters(indent(depth));
        delegate.writeEmptyElement(namespaceURI, localName);
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamWriter#writeEmptyElement(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void writeEmptyElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
        delegate.writeCharacters(indent(depth));
        delegate.writeEmptyElement(prefix, localName, namespaceURI);
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamWriter#writeEndDocument()
     */
    @Override
    public void writeEndDocument() throws XMLStreamException {
        delegate.writeEndDocument();
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamWriter#writeEndElement()
     */
    @Override
    public void writeEndElement() throws XMLStreamException {
        // Decrements first so the closing tag is indented at the same level as its opening tag.
        depth--;
        // After text the end tag follows it directly; resetting the flag lets the enclosing
        // element's end tag be indented again.
        if(wroteText) {
            wroteText = false;
        } else {
            delegate.writeCharacters(indent(depth));
        }
        delegate.writeEndElement();
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamWriter#writeEntityRef(java.lang.String)
     */
    @Override
    public void writeEntityRef(String name) throws XMLStreamException {
        delegate.writeEntityRef(name);
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamWriter#writeNamespace(java.lang.String, java.lang.String)
     */
    @Override
    public void writeNamespace(String prefix, String namespaceURI) throws XMLStreamException {
        delegate.writeNamespace(prefix, namespaceURI);
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamWriter#writeProcessingInstruction(java.lang.String)
     */
    @Override
    public void writeProcessingInstruction(String target) throws XMLStreamException {
        delegate.writeProcessingInstruction(target);
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamWriter#writeProcessingInstruction(java.lang.String, java.lang.String)
     */
    @Override
    public void writeProcessingInstruction(String target, String data) throws XMLStreamException {
        delegate.writeProcessingInstruction(target, data);
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamWriter#writeStartDocument()
     */
    @Override
    public void writeStartDocument() throws XMLStreamException {
        delegate.writeStartDocument();
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamWriter#writeStartDocument(java.lang.String)
     */
    @Override
    public void writeStartDocument(String version) throws XMLStreamException {
        delegate.writeStartDocument(version);
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamWriter#writeStartDocument(java.lang.String, java.lang.String)
     */
    @Override
    public void writeStartDocument(String encoding, String version) throws XMLStreamException {
        delegate.writeStartDocument(encoding, version);
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamWriter#writeStartElement(java.lang.String)
     */
    @Override
    public void writeStartElement(String localName) throws XMLStreamException {
        // The indent goes through the delegate, not this.writeCharacters, so it never sets
        // wroteText.
        delegate.writeCharacters(indent(depth));
        delegate.writeStartElement(localName);
        // Raised after the tag is written so the element's children sit one tab deeper.
        depth++;
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamWriter#writeStartElement(java.lang.String, java.lang.String)
     */
    @Override
    public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException {
        delegate.writeCharacters(indent(depth));
        delegate.writeStartElement(namespaceURI, localName);
        depth++;
    }

    /* (non-Javadoc)
     * @see javax.xml.stream.XMLStreamWriter#writeStartElement(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void writeStartElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
        delegate.writeCharacters(indent(depth));
        delegate.writeStartElement(prefix, localName, namespaceURI);
        depth++;
    }
}
