package com.ibm.fluidquery.googlebigqueryphoenix.api.io;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;

/**
 * The StAX factories that read and write the schema map files.
 */
public final class XmlFactories {

    private XmlFactories() {
    }

    /**
     * newFactory gives a new instance per call, so settings made on one factory do not reach
     * another.
     */
    public static XMLInputFactory createXmlInputFactory() {
        return XMLInputFactory.newFactory();
    }

    public static XMLOutputFactory createXmlOutputFactory() {
        return XMLOutputFactory.newFactory();
    }
}
