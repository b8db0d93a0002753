/*
 * Turns SAX content events into calls on a StAX XMLStreamWriter, which writes UTF-8 text into a
 * BlockTempBuffer that getInputStream exposes for reading. Namespace mappings reported by
 * startPrefixMapping are queued on a stack and written as declarations on the next element that
 * startElement opens. endDocument closes the document and flushes the writer so the buffered text
 * reaches the output stream. XML stream errors are wrapped in SAXException.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Stack;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

import com.ibm.fluidquery.googlebigqueryutil.BlockTempBuffer;

public class XmlStreamWriterHandler implements ContentHandler
{
    public static String footprint = "$Revision$";

    BlockTempBuffer buffer;

    private XMLStreamWriter writer = null;
    /**
     * Holds prefix and URI entries pushed in pairs, prefix first, and is drained by the next
     * startElement.
     */
    private final Stack namespaceStack;

    XmlStreamWriterHandler()
    {
        buffer = new BlockTempBuffer();
        OutputStream out = buffer.getOutputStream();

        // The text is encoded as UTF-8, matching the XML declaration.
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(out, StandardCharsets.UTF_8);

        try
        {
			XMLOutputFactory factory = XMLOutputFactory.newInstance();
            writer =  factory.createXMLStreamWriter(outputStreamWriter);
        }
        catch (Exception e)
        {
            // writer stays null
        }
        namespaceStack = new Stack();
    }

    public InputStream getInputStream()
    {
        return buffer.getInputStream();
    }

    // ---------- SAX event handlers start here ----------

    @Override
    public void endDocument() throws SAXException
    {
        try
        {
            writer.writeEndDocument();
            // Without this flush, text still held by the writer and the UTF-8 encoder might not
            // reach the buffer before it is read.
            writer.flush();
        }
        catch (XMLStreamException e)
        {
            throw new SAXException(e);
        }
    }

    @Override
    public void startDocument() throws SAXException
    {
        try
        {
            writer.writeStartDocument();
        }
        catch (XMLStreamException e)
        {
            throw new SAXException(e);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        try
        {
            writer.writeCharacters(ch, start, length);
        }
        catch (XMLStreamException e)
        {
            throw new SAXException(e);
        }
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
    {
        // Ignorable whitespace is written as ordinary character data, so it is kept in the output.
        characters(ch, start, length);
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException
    {
        // nothing to do
    }

    @Override
    public void skippedEntity(String name) throws SAXException
    {
        try
        {
            // A skipped entity is written back as an entity reference using its name.
            writer.writeEntityRef(name);
        }
        catch (XMLStreamException e)
        {
            throw new SAXException(e);
        }
    }

    @Override
    public void setDocumentLocator(Locator locator)
    {
        //Ignore
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException
    {
        try
        {
            writer.writeProcessingInstruction(target, data);
        }
        catch (XMLStreamException e)
        {
            throw new SAXException(e);
        }
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException
    {
        // hold on to the mapping until the next startElement call
        if (prefix.equals("xml")) // XMLConstants.XML_NS_PREFIX
            return; 

        if (prefix == null)
        {
            prefix = "";
        }

        // Pushing the prefix before the URI means startElement pops the URI first and then the
        // prefix.
        namespaceStack.add(prefix);
        namespaceStack.add(uri);
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException
    {
        try
        {
            // StAX closes the most recently opened element, so the names passed in are not needed.
            writer.writeEndElement();
        }
        catch (XMLStreamException e)
        {
            throw new SAXException(e);
        }
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException
    {
        try
        {
            // Declarations and attributes must be written right after the start tag, which is why
            // the queued namespaces are drained here. Example: mappings ("a","u1") then ("","u2")
            // pop as u2 with an empty key, giving the default namespace, then u1 with a, giving
            // prefix a.
            writer.writeStartElement(getPrefix(qName), localName, namespaceURI);

            // write out the namespaces that were established at startPrefixMapping

            while (namespaceStack.size() != 0)
            {
                String value = (String) namespaceStack.pop();
                String key = (String) namespaceStack.pop();

                if (key.length() == 0) // default namespace
                {
                    // setDefaultNamespace binds the URI for later writes, and
                    // writeDefaultNamespace emits the xmlns attribute on this element.
                    writer.setDefaultNamespace(value);
                    writer.writeDefaultNamespace(value);
                }
                else
                {
                    writer.setPrefix(key, value);
                    writer.writeNamespace(key, value);
                }
            }

            writeAttributes(attributes);
        }
        catch (XMLStreamException e)
        {
            throw new SAXException(e);
        }
    }

    /**
     * Each attribute's prefix is taken from its qualified name and written with its URI, local
     * name and value.
     */
    private void writeAttributes(Attributes attr) throws XMLStreamException
    {
        for (int i = 0; i < attr.getLength(); i++)
        {
            String qualifiedName = attr.getQName(i);
            String prefix = getPrefix(qualifiedName);
            writer.writeAttribute(prefix, attr.getURI(i), attr.getLocalName(i), attr.getValue(i));
        }
    }

    private String getPrefix(String qname)
    {
        // For "ns:item" this returns "ns"; for "item", with no colon, it returns an empty string.
        int colon = qname.indexOf(':');

        if (colon == -1)
        {
            return "";
        }

        return qname.substring(0, colon);
    }
}
