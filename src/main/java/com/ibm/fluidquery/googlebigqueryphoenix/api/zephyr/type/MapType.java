/*
 * Provides a shared singleton of a ScalarSubtype subclass with no added behavior.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type;

public class MapType extends ScalarSubtype {
    public static final MapType INSTANCE = new MapType();
}

// End MapType.java
