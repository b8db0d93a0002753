/*
 * Declares a shared singleton of an ObjectSubtype subclass that adds no behavior.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type;

public class ConnectionStringParser extends ObjectSubtype {
    public static final ConnectionStringParser INSTANCE = new ConnectionStringParser();
}

// End ConnectionStringParser.java
