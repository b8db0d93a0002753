package com.ibm.fluidquery.googlebigqueryphoenix.sql;

/**
 * Root of the engine's objects that can be written as XML elements.
 */
public interface XmlElement {
}
