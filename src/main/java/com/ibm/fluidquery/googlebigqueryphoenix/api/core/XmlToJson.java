package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;

/**
 * Converts an XML document into an equivalent JSON document.
 * <p>
 * Elements become members named after the element (with its namespace prefix, if any), attributes
 * become members whose names start with '@', and leaf elements become strings, or null when they
 * have no text. A node whose children all share one name that matches its own name is written as
 * an array of the children's values; a node with repeated child names is written as an array of
 * single-member objects; any other node is written as an object.
 */
class XmlToJson
{
    /**
     * Null for a leaf; writeJson uses this to choose between text output and structured output.
     */
    private LinkedList<XmlToJson> children;
    private String name;
    private String text;
    /**
     * Names of the children while every child has had the same name, or while none has repeated;
     * it becomes null once two different names are present and one of them repeats.
     */
    private HashSet<String> seenNames;
    private boolean hasRepeats;

    /**
     * Transform XML content into a JSON document.
     *
     * @param input the XML source document for transformation
     * @return an array of bytes representing the JSON document.
     */
    public static byte[] toJsonBytes(final InputStream input)
    {
        XmlToJson root;

        XMLInputFactory factory = XMLInputFactory.newFactory();
        // Turns off external entity resolution while the document is parsed.
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        try
        {
            XMLStreamReader reader = factory.createXMLStreamReader(input);
            root = parseElement(reader);
            // Closing the reader does not close the input stream.
            reader.close();
        }
        catch (XMLStreamException e)
        {
            // XML parse errors are rethrown as Phoenix I/O errors.
            throw PhoenixError.ioError(new IOException(e));
        }

        ByteBuilder buffer = new ByteBuilder();
        root.writeJson(buffer);
        return buffer.toByteArray();
    }

    private static XmlToJson parseElement(final XMLStreamReader reader) throws XMLStreamException
    {
        //Create a virtual root node to hold all elements parsed from this stream
        XmlToJson root = new XmlToJson();
        XmlToJson current = root;
        Deque<XmlToJson> stack = new ArrayDeque<>();
        StringBuilder buffer = new StringBuilder();

        //Loop over the input XML document's elements, building a hierarchy of XmlToJson nodes to
        //reflect the document's element and text structure
        loop:while (true)
        {
            switch (reader.next())
            {
                case XMLStreamConstants.START_ELEMENT:
                    //Prepare to read the new element's text
                    buffer.setLength(0);

                    //Descend to a child node for this element's content
                    stack.push(current);
                    current = current.addChild(reader.getPrefix(), reader.getLocalName(), null);

                    //Attributes are distinguished by prepending a special character, '@'
                    for (int i = 0; i < reader.getAttributeCount(); i++)
                    {
                        // Each attribute is named with its own prefix, if any.
                        current.addChild(reader.getAttributePrefix(i), '@' + reader.getAttributeLocalName(i), reader.getAttributeValue(i));
                    }
                    break;

                case XMLStreamConstants.CHARACTERS:
                case XMLStreamConstants.CDATA:
                case XMLStreamConstants.SPACE:
                    buffer.append(reader.getText());
                    break;

                case XMLStreamConstants.END_ELEMENT:
                    //Store this element's text
                    if (buffer.length() > 0)
                    {
                        // Whitespace-only content is kept as text too, since SPACE events are also
                        // appended.
                        current.text = buffer.toString();
                        buffer.setLength(0);
                    }

                    //Pop back from this element's child back to its parent
                    current = stack.pop();
                    break;

                case XMLStreamConstants.END_DOCUMENT:
                    break loop;
            }
        }

        return root;
    }

    private XmlToJson addChild(final String prefix, String name, final String text)
    {
        if (!TextUtils.isEmpty(prefix))
        {
            //Attributes are distinguished from elements by a prepended character, '@'
            if (name.charAt(0) == '@')
                name = String.format("@%s:%s", prefix, name.substring(1));
            else
                name = prefix + ':' + name;
        }

        //Ensure we have a place to store children
        if (children == null)
            children = new LinkedList<>();

        //If no repeated names have been detected so far, track children names to detect repeats
        if (!hasRepeats && seenNames == null)
            seenNames = new HashSet<>();

        if (seenNames != null)
        {
            //Detect when this node has more than one child with the same name
            if (seenNames.contains(name))
            {
                // Example: children a, a keep seenNames {a}, but a, b, a drop it to null, and it
                // is never rebuilt.
                hasRepeats = true;

                //Keep tracking names only while all children share a single name
                if (seenNames.size() > 1)
                    seenNames = null;
            }
        }

        //If names are still tracked, record this child's name
        if (seenNames != null)
            seenNames.add(name);

        //Store this child node
        XmlToJson node = new XmlToJson();
        node.name = name;
        node.text = text;
        children.add(node);

        return node;
    }

    private void writeJson(final ByteBuilder buffer)
    {
        // Text on an element that also has children or attributes is not written.
        if (children == null)
        {
            //A leaf node: write either its string content or null if it has no content
            if (text != null)
                writeQuoted(buffer, text);
            else
                buffer.appendByte((byte)'n').appendByte((byte)'u').appendByte((byte)'l').appendByte((byte)'l');
        }
        else
        {
            // Example: <items><item/><item/></items> becomes [null,null], with the child names
            // left out.
            if (matchesSingleKey(name, seenNames))
            {
                //All children share one name matching this node's name: write an array of the
                //children's values
                buffer.appendByte((byte)'[');

                boolean firstParse = true;
                for (XmlToJson child : children)
                {
                    if (firstParse)
                        firstParse = false;
                    else
                        buffer.appendByte((byte)',');

                    child.writeJson(buffer);
                }

                buffer.appendByte((byte)']');
            }
            else if (hasRepeats)
            {
                //Repeated child names: write an array of single-member objects to keep every child
                buffer.appendByte((byte)'[');

                boolean firstName = true;
                for (XmlToJson child : children)
                {
                    if (firstName)
                        firstName = false;
                    else
                        buffer.appendByte((byte)',');

                    buffer.appendByte((byte)'{');
                    writeQuoted(buffer, child.name);
                    buffer.appendByte((byte)':');

                    child.writeJson(buffer);
                    buffer.appendByte((byte)'}');
                }

                buffer.appendByte((byte)']');
            }
            else
            {
                buffer.appendByte((byte)'{');

                //Write each child's name and recursively write their contents (children)
                boolean firstName = true;
                for (XmlToJson child : children)
                {
                    if (firstName)
                        firstName = false;
                    else
                        buffer.appendByte((byte)',');

                    writeQuoted(buffer, child.name);
                    buffer.appendByte((byte)':');

                    child.writeJson(buffer);
                }

                buffer.appendByte((byte)'}');
            }
        }
    }

    private static boolean matchesSingleKey(String label, Set<String> keys)
    {
        String key = label;
        if (key == null)
            return false;

        if (keys == null || keys.size() != 1)
            return false;

        return namesMatch(key, keys.iterator().next());
    }

    static boolean namesMatch(String label, String field)
    {
        //The label starts with the whole field name, as "itemList" with "item"
        if (field.length() >= 4 && label.startsWith(field))
            return true;

        //Otherwise compare the singular form of the label with the field name
        String singular = Inflector.toSingular(label.toLowerCase());
        return singular.equalsIgnoreCase(field.toLowerCase());
    }

    private void writeQuoted(ByteBuilder buffer, CharSequence text)
    {
        buffer.appendByte((byte)'"');
        for (int i = 0, end = text.length(); i < end; i++)
        {
            char ch = text.charAt(i);
            if (ch == '\n')
                buffer.appendChar('\\').appendChar('n');
            else if (ch == '\r')
                buffer.appendChar('\\').appendChar('r');
            else if (ch == '\t')
                buffer.appendChar('\\').appendChar('t');
            else if (ch < ' ')
            {
                final byte[] UESCAPE = { '\\', 'u', '0', '0', '0', '0' };
                UESCAPE[4] = (byte)(ch < 0x10 ? '0' : '1');
                char c = (char)(ch & 0x0F);
                UESCAPE[5] = (byte)(c < 10 ? '0' + c : 'A' + (c - 10));
                buffer.appendBytes(UESCAPE);
            }
            else if (ch < 0x80)
            {
                if (ch == '"' || ch == '\\') buffer.appendChar('\\');
                buffer.appendByte((byte)ch);
            }
            else
            {
                // Non-ASCII characters are encoded by ByteBuilder.appendChar.
                buffer.appendChar(ch);
            }
        }

        buffer.appendByte((byte)'"');
    }
}
