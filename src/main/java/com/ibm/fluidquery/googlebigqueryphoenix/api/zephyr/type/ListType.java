/*
 * Provides a shared singleton of a StringType subclass with no added behavior.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type;

public class ListType extends StringType {
    public static final ListType INSTANCE2 = new ListType();
}

// End ListType.java
