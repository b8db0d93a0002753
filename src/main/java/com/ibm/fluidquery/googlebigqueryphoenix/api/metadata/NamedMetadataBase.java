/*
 * Base for mapping elements that carry a mapped name, adding StAX helpers that test whether the
 * reader sits on a start tag with a given local name.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import javax.xml.stream.XMLStreamReader;

public abstract class NamedMetadataBase implements MetaHandler {
    protected String mappedName;

    public String getMappedName() {
        return this.mappedName;
    }

    public void setMappedName(String mappedName) {
        this.mappedName = mappedName;
    }

    /**
     * The event type is checked first because XMLStreamReader.getLocalName throws
     * IllegalStateException on events other than start and end tags.
     */
    protected static boolean isStartElementNamed(XMLStreamReader reader, String name) {
        if (reader.getEventType() == XMLStreamReader.START_ELEMENT) {
            return reader.getLocalName().equals(name);
        } else {
            return false;
        }
    }


    protected static boolean isStartElementNamedAny(XMLStreamReader reader, String... names) {
        if (reader.getEventType() == XMLStreamReader.START_ELEMENT) {
            String local = reader.getLocalName();
            for (String name : names) {
                if (local.equals(name))
                    return true;
            }
            return false;
        } else {
            return false;
        }
    }
}
