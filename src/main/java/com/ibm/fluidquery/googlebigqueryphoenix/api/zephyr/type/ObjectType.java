/*
 * Provides a shared singleton of an ObjectSubtype subclass with no added behavior.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type;

public class ObjectType extends ObjectSubtype {
    public static final ObjectType INSTANCE = new ObjectType();
}

// End ObjectType.java
